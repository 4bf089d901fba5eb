/*
 * Shows the discovery layout. Unlike subclasses of BaseEasylinkActivity, it runs no Easylink check
 * on creation.
 */
package com.sollevia.edisio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.st.edisio.R;

public class DiscoveryActivity extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_discovery);
    }
}
