package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.edisio.fragment.AddThermalFragment;
import com.sollevia.edisio.fragment.ThermostatFragment;

/**
 * Shows a ThermostatFragment for a single thermostat, using its name as the toolbar title, or an
 * AddThermalFragment for a new one.
 */
public class ThermostatActivity extends SingleFragmentActivity {

    /**
     * Which of the two extras is present decides the mode: an existing thermostat, or adding a new
     * one.
     */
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
     * Adds a thermostat under the given id; the activity finishes once it is saved.
     */
    public static Intent newAddIntent(Context context, int newId) {
        Intent i = new Intent(context, ThermostatActivity.class);
        i.putExtra(ARG_NEW_THERMOSTAT_ID, newId);
        return i;
    }

    /**
     * Read from the intent on each call; null means the activity was started with newAddIntent.
     */
    private Thermostat thermostat() {
        return getIntent().getParcelableExtra(ARG_THERMOSTAT);
    }

    @Override
    protected CharSequence getScreenTitle() {
        // Add mode has no name yet, so it falls back to the add-thermostat string.
        return thermostat() != null ? thermostat().getName() : getString(R.string.action_add_thermostat);
    }

    @Override
    protected Fragment createFragment() {
        // Without the id extra, getIntExtra returns 0, so the add fragment then gets id 0.
        return thermostat() != null ? ThermostatFragment.newInstance(thermostat())
                : AddThermalFragment.newInstance(getIntent().getIntExtra(ARG_NEW_THERMOSTAT_ID, 0));
    }
}
