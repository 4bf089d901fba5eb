/*
 * Base activity that sends the user through SplashActivity's routing to login or discovery
 * whenever no Easylink is available.
 */
package com.sollevia.edisio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sollevia.chacondio.api.provider.EasylinkProvider;

public class BaseEasylinkActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass's onCreate still continues after this returns, even when routing has already
        // finished the activity.
        if(EasylinkProvider.getEasylink() == null) {
            SplashActivity.moveToNextScreen(this);
        }
    }


}
