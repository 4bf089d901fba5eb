package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.edisio.fragment.DevicesFragment;

/**
 * Hosts a DevicesFragment, where the devices can be reordered. Back and Up first let the fragment
 * leave sort mode, which saves a changed order; only a second press leaves the screen.
 */
public class DevicesActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, DevicesActivity.class);
    }

    @Override
    protected CharSequence getScreenTitle() {
        return getString(R.string.devices_title_sort);
    }

    @Override
    protected Fragment createFragment() {
        return DevicesFragment.newInstance();
    }

    /**
     * True when the fragment left sort mode (and started saving the order), so the press is used up.
     */
    private boolean fragmentHandledBack() {
        // Assumes the fragment in R.id.content is a DevicesFragment; anything else fails the cast.
        return ((DevicesFragment) getSupportFragmentManager().findFragmentById(R.id.content)).onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (!fragmentHandledBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes through the same check as Back, so it also leaves sort mode first.
        if (item.getItemId() == android.R.id.home && fragmentHandledBack()) {
            return true;
        }
        // Other items, and Up once sort mode is left, get the default handling.
        return super.onOptionsItemSelected(item);
    }
}
