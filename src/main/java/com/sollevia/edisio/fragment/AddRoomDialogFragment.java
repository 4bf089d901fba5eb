/*
 * Shows a dialog with one text field for naming a new room. The room id passed to newInstance
 * travels in the arguments bundle and is read back in onCreate, and onCreateDialog binds
 * mRoomName, so the Save handler relies on both having run. On Save it builds a Room from that id
 * and the typed name and runs EasylinkProvider.addRoom through the target fragment's
 * AsyncTaskManager, so the caller sets a target fragment before showing the dialog. A zero error
 * code then sends a local "ACTION_REFRESH_ROOMS" broadcast.
 */
package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.alertdialogpro.AlertDialogPro;
import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Room;
import com.sollevia.chacondio.api.provider.EasylinkProvider;

/**
 * A fragment for displaying a dialog with an empty {@link EditText} that allows the user to enter
 * a new name for a room.
 *
 */
public class AddRoomDialogFragment extends DialogFragment {

    /**
     * Key for the room id in the arguments bundle, which the framework keeps when it re-creates
     * the fragment.
     */
    private static final String ARG_NEW_ROOM_ID = "ARG_NEW_ROOM_ID";

    private EditText mRoomName;
    private int mNewRoomId;

    public static AddRoomDialogFragment newInstance(final int newRoomId) {
        final AddRoomDialogFragment fragment = new AddRoomDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_NEW_ROOM_ID, newRoomId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the id from the arguments rather than a field set in newInstance keeps it
        // available after the system re-creates the dialog.
        mNewRoomId = getArguments().getInt(ARG_NEW_ROOM_ID);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The parent is null because the dialog builder supplies the container for this view.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_room, null);
        mRoomName = (EditText) view.findViewById(R.id.room_name);
        return new AlertDialogPro.Builder(getActivity()).setTitle(R.string.action_add_room).setView(view)
            .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The name is taken as typed with no check, so an empty name is sent as is.
                    final Room room = new Room();
                    room.setId(mNewRoomId);
                    room.setName(mRoomName.getText().toString());

                    // The target fragment must implement AsyncTaskManager.AsyncTaskManagerHolder;
                    // any other target fails with a ClassCastException when Save is pressed.
                    Fragment targetFragment = getTargetFragment();
                    ((AsyncTaskManager.AsyncTaskManagerHolder) targetFragment).getAsyncTaskManager().newTask(EasylinkProvider.addRoom(room), new AsyncTaskManager.OnPostExecute<Void>() {
                        @Override
                        public void onPostExecute(Response<Void> result) {
                            // Only a zero error code counts as success; on failure no broadcast is
                            // sent and the room list is not reloaded.
                            if (result.error == 0) {
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_REFRESH_ROOMS"));
                            }
                        }
                    });
                }
            })
            .create();
    }
}
