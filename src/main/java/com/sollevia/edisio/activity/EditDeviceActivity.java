package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.edisio.fragment.EditDeviceFragment;

/**
 * Hosts an EditDeviceFragment; the fragment sets RESULT_OK and finishes this activity once the
 * device is saved.
 */
public class EditDeviceActivity extends BaseEasylinkActivity {

    private static final String ARG_DEVICE = "ARG_DEVICE";

    public static Intent newIntent(Context context, Device device) {
        Intent i = new Intent(context, EditDeviceActivity.class);
        i.putExtra(ARG_DEVICE, device);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.devices_title_edit);

        if (savedInstanceState == null) {
            Device device = getIntent().getParcelableExtra(ARG_DEVICE);
            getSupportFragmentManager().beginTransaction().add(R.id.content, EditDeviceFragment.newInstance(device)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
