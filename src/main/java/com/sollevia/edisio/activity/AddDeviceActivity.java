package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.edisio.fragment.AddDeviceFragment;

/**
 * Hosts an AddDeviceFragment; the fragment sets RESULT_OK and finishes this activity once the
 * device is saved.
 */
public class AddDeviceActivity extends BaseEasylinkActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, AddDeviceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.action_add_device);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, AddDeviceFragment.newInstance()).commit();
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
