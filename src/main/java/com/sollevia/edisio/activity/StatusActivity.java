package com.sollevia.edisio.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sollevia.chacondio.api.model.Device;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.edisio.fragment.StatusFragment;

import java.util.EnumSet;

/**
 * Shows a StatusFragment filtered by features and/or room, titled with the room's name.
 */
public class StatusActivity extends SingleFragmentActivity {

    /**
     * The extras are the fragment's own arguments (StatusFragment.makeArgs); the features may be
     * null, the room names the screen.
     */
    public static Intent newIntent(Context context, EnumSet<Device.Feature> features, Room room) {
        Intent i = new Intent(context, StatusActivity.class);
        i.putExtras(StatusFragment.makeArgs(features, room));
        return i;
    }

    @Override
    protected CharSequence getScreenTitle() {
        // The room is read from the same extras the fragment receives, under StatusFragment's own
        // key.
        Room room = getIntent().getParcelableExtra(StatusFragment.ARG_ROOM_FILTER);
        return room.getName();
    }

    @Override
    protected Fragment createFragment() {
        // The whole extras bundle becomes the fragment's arguments, so callers must build the
        // intent with newIntent for the keys to match.
        return StatusFragment.newInstance(getIntent().getExtras());
    }
}
