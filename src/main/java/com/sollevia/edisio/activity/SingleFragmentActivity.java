package com.sollevia.edisio.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;

/**
 * A screen that hosts one fragment under the toolbar, as DeviceActivity does; Up finishes it.
 */
public abstract class SingleFragmentActivity extends BaseEasylinkActivity {

    /**
     * Read in onCreate after the toolbar is installed, on every creation including recreation, so
     * it must work from state such as intent extras.
     */
    protected abstract CharSequence getScreenTitle();

    /**
     * Called on first creation only; after recreation the fragment manager restores the fragment.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide both the toolbar id and the R.id.content container used below.
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getScreenTitle());

        // After recreation the fragment manager has already restored the fragment, so adding again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, createFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent, so the user returns to whichever
            // screen started this one.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
