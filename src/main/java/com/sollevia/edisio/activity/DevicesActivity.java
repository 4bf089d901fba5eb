package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.edisio.fragment.DevicesFragment;

/**
 * Hosts a DevicesFragment, where the devices can be reordered. Back and Up first let the fragment
 * leave sort mode, which saves a changed order; only a second press leaves the screen.
 */
public class DevicesActivity extends BaseEasylinkActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, DevicesActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.devices_title_sort);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, DevicesFragment.newInstance()).commit();
        }
    }

    /**
     * True when the fragment left sort mode (and started saving the order), so the press is used up.
     */
    private boolean fragmentHandledBack() {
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
        switch(item.getItemId()) {
            case android.R.id.home:
                if (!fragmentHandledBack()) {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
