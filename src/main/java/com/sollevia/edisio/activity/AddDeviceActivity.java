package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.st.edisio.R;
import com.sollevia.edisio.fragment.AddDeviceFragment;

/**
 * Hosts an AddDeviceFragment; the fragment sets RESULT_OK and finishes this activity once the
 * device is saved.
 */
public class AddDeviceActivity extends SingleFragmentActivity {

    /**
     * Carries no extras; start it for a result to learn that the device was saved.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, AddDeviceActivity.class);
    }

    @Override
    protected CharSequence getScreenTitle() {
        return getString(R.string.action_add_device);
    }

    @Override
    protected Fragment createFragment() {
        // A new fragment with no arguments.
        return AddDeviceFragment.newInstance();
    }
}
