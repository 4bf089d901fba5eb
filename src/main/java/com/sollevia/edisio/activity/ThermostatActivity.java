package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.edisio.fragment.AddThermalFragment;
import com.sollevia.edisio.fragment.ThermostatFragment;

/**
 * Shows a ThermostatFragment for a single thermostat, using its name as the toolbar title, or an
 * AddThermalFragment for a new one.
 */
public class ThermostatActivity extends BaseEasylinkActivity {

    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    private static final String ARG_NEW_THERMOSTAT_ID = "ARG_NEW_THERMOSTAT_ID";

    /**
     * Use this to build the intent so the extra key matches the one onCreate reads.
     */
    public static Intent newIntent(Context context, Thermostat thermostat) {
        Intent i = new Intent(context, ThermostatActivity.class);
        i.putExtra(ARG_THERMOSTAT, thermostat);
        return i;
    }

    /**
     * Adds a thermostat under the given id; the activity finishes with RESULT_OK once it is saved.
     */
    public static Intent newAddIntent(Context context, int newId) {
        Intent i = new Intent(context, ThermostatActivity.class);
        i.putExtra(ARG_NEW_THERMOSTAT_ID, newId);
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
        bar.setTitle(thermostat != null ? thermostat.getName() : getString(R.string.action_add_thermostat));

        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            Fragment f = thermostat != null ? ThermostatFragment.newInstance(thermostat)
                    : AddThermalFragment.newInstance(getIntent().getIntExtra(ARG_NEW_THERMOSTAT_ID, 0));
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
