package com.sollevia.edisio.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.sollevia.edisio.fragment.LoginFragment;

/**
 * Hosts the cloud sign-in; like DiscoveryActivity it does not check for an easylink.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Added only on first creation; after recreation the fragment manager restores it, and
        // adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LoginFragment()).commit();
        }
    }
}
