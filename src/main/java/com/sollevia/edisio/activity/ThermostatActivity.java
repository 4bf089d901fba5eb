package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.edisio.fragment.ThermostatFragment;

/**
 * Shows a ThermostatFragment for a single thermostat, using its name as the toolbar title.
 */
public class ThermostatActivity extends BaseEasylinkActivity {

    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";

    /**
     * Use this to build the intent so the extra key matches the one onCreate reads.
     */
    public static Intent newIntent(Context context, Thermostat thermostat) {
        Intent i = new Intent(context, ThermostatActivity.class);
        i.putExtra(ARG_THERMOSTAT, thermostat);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        Thermostat thermostat = getIntent().getParcelableExtra(ARG_THERMOSTAT);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(thermostat.getName());

        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            ThermostatFragment f = ThermostatFragment.newInstance(thermostat);
            getSupportFragmentManager().beginTransaction().add(R.id.content, f).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }
}
