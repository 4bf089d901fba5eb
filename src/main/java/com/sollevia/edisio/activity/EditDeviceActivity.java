/*
 * Opens the edit screen for one device. newIntent stores the Device as a Parcelable extra, and
 * createFragment reads it back under the same key to build the EditDeviceFragment.
 */
package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.edisio.fragment.EditDeviceFragment;

/**
 * Hosts an EditDeviceFragment; the fragment sets RESULT_OK and finishes this activity once the
 * device is saved.
 */
public class EditDeviceActivity extends SingleFragmentActivity {

    private static final String ARG_DEVICE = "ARG_DEVICE";

    public static Intent newIntent(Context context, Device device) {
        Intent i = new Intent(context, EditDeviceActivity.class);
        // Device is put through the Parcelable overload, so it is read back with
        // getParcelableExtra.
        i.putExtra(ARG_DEVICE, device);
        return i;
    }

    @Override
    protected CharSequence getScreenTitle() {
        return getString(R.string.devices_title_edit);
    }

    @Override
    protected Fragment createFragment() {
        // Without the extra, device is null and is passed on as null.
        Device device = getIntent().getParcelableExtra(ARG_DEVICE);
        return EditDeviceFragment.newInstance(device);
    }
}
