package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.st.edisio.R;
import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.edisio.fragment.StatusFragment;

import java.util.EnumSet;

/**
 * Shows a StatusFragment filtered by features and/or room, titled with the room's name.
 */
public class StatusActivity extends BaseEasylinkActivity {

    /**
     * The extras are the fragment's own arguments (StatusFragment.makeArgs); either filter may be
     * null.
     */
    public static Intent newIntent(Context context, EnumSet<Device.Feature> features, Room room) {
        Intent i = new Intent(context, StatusActivity.class);
        i.putExtras(StatusFragment.makeArgs(features, room));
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
        Room room = getIntent().getParcelableExtra(StatusFragment.ARG_ROOM_FILTER);
        bar.setTitle(room.getName());

        if (savedInstanceState == null) {
            StatusFragment f = StatusFragment.newInstance(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content, f).commit();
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
