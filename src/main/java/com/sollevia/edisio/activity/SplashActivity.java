/*
 * Shows a splash layout for two seconds, then opens login when no cloud token is stored, or
 * discovery otherwise. moveToNextScreen is static, so other activities such as
 * BaseEasylinkActivity reuse the same routing.
 */
package com.sollevia.edisio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;

import com.st.edisio.R;
import com.sollevia.common.util.DebugLog;
import com.sollevia.edisio.helper.PreferencesHelper;

public class SplashActivity extends ActionBarActivity {
    private static final long SPLASH_TIMEOUT = 2000L;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        DebugLog.d("onResume()");
        super.onResume();

        // Posted on each resume, so the two-second wait restarts whenever the user comes back to
        // this screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToNextScreen(SplashActivity.this);
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onPause() {
        DebugLog.d("onPause()");
        // Clearing all pending callbacks cancels the delayed jump if the screen is left before the
        // timeout.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public static void moveToNextScreen(Activity activity) {
        DebugLog.d("moveToNextScreen()");

        Intent intent = new Intent();
        // CLEAR_TASK together with NEW_TASK discards the existing task, so the destination becomes
        // its root and back cannot return to the calling activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        if(!PreferencesHelper.hasCloudToken(activity)) {
            intent.setClass(activity, LoginActivity.class);
        } else {
            intent.setClass(activity, DiscoveryActivity.class);
        }

        activity.startActivity(intent);
        activity.finish();
    }
}
