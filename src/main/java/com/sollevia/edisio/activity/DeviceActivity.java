/*
 * Shows one device in a DeviceFragment, with the device name as the toolbar title and an up button
 * that closes the screen. Callers build the launch intent with newIntent, which carries the ID and
 * name as extras.
 */
package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.edisio.fragment.DeviceFragment;

public class DeviceActivity extends BaseEasylinkActivity {

    private static final String ARG_DEVICE_ID = "ARG_DEVICE_ID";
    private static final String ARG_DEVICE_NAME = "ARG_DEVICE_NAME";

    public static Intent newIntent(Context context, String deviceId, String deviceName) {
        Intent i = new Intent(context, DeviceActivity.class);
        i.putExtra(ARG_DEVICE_ID, deviceId);
        i.putExtra(ARG_DEVICE_NAME, deviceName);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        String deviceId = getIntent().getStringExtra(ARG_DEVICE_ID);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getIntent().getStringExtra(ARG_DEVICE_NAME));

        // On recreation the fragment manager restores the fragment already in R.id.content. Adding
        // it only on a fresh start avoids a second copy.
        if (savedInstanceState == null) {
            DeviceFragment f = DeviceFragment.newInstance(deviceId);
            getSupportFragmentManager().beginTransaction().add(R.id.content, f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity instead of navigating to a declared parent, which
                // returns to whatever screen launched it.
                finish();
                return true;
        }
        return false;
    }
}
