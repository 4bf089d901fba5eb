/*
 * Reads the room from its arguments in onCreate and shows its current name in an editable field.
 * Save writes the typed name into that room object and sends it to EasylinkProvider.updateRoom.
 * When the task reports success, a local ACTION_REFRESH_ROOMS broadcast goes out. A failed update
 * sends nothing and shows nothing. Cancelling the dialog leaves the room untouched.
 */
package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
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
 * Dialog that renames a room and pushes the change through the target fragment's task manager; the
 * caller must set a target fragment that implements AsyncTaskManagerHolder.
 */
public class EditRoomDialogFragment extends DialogFragment {

    /**
     * Argument key that carries the parcelled room from newInstance to onCreate.
     */
    private static final String ARG_ROOM = "ARG_ROOM";

    private EditText mRoomName;
    /**
     * Room read from the arguments; Save mutates this object and then hands it to the update task.
     */
    private Room mRoom;

    /**
     * Use this factory rather than the constructor, because onCreate reads the room from the
     * arguments and fails without them.
     */
    public static EditRoomDialogFragment newInstance(Room room) {
        EditRoomDialogFragment fragment = new EditRoomDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ROOM, room);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onCreateDialog, which reads mRoom.getName() straight away.
        mRoom = getArguments().getParcelable(ARG_ROOM);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because the dialog builder supplies the parent through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_room, null);
        mRoomName = (EditText) view.findViewById(R.id.room_name);
        mRoomName.setText(mRoom.getName());

        return new AlertDialogPro.Builder(getActivity())
                .setTitle(R.string.action_edit_room)
                .setView(view)
                .setPositiveButton(R.string.btn_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is changed on mRoom before the request runs, so the object
                        // keeps the new name even if the server rejects it.
                        mRoom.setName(mRoomName.getText().toString());
                        ((AsyncTaskManager.AsyncTaskManagerHolder) getTargetFragment()).getAsyncTaskManager().newTask(
                                EasylinkProvider.updateRoom(mRoom),
                                new AsyncTaskManager.OnPostExecute<Void>() {
                                    @Override
                                    public void onPostExecute(Response<Void> result) {
                                        // An error code of 0 means success. Any other code ends
                                        // here silently, with no broadcast and no message.
                                        if (result.error == 0) {
                                            // getActivity() is called when the task completes, not
                                            // when Save is pressed. Only local receivers
                                            // registered for this action are told.
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_REFRESH_ROOMS"));
                                        }
                                    }
                                });
                    }
                })
                .create();
    }
}
