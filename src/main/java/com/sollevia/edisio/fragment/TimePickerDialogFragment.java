/*
 * Wraps a 24-hour TimePickerDialog, opened on the hours and minutes passed to newInstance, in a
 * DialogFragment. The chosen time is delivered straight to the target fragment as the dialog's
 * OnTimeSetListener. Dismiss and cancel are passed on to that target as well. The caller must set
 * a target fragment before showing the dialog.
 */
package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.st.edisio.R;

/**
 * 24-hour time picker (used for a duration) reporting the choice to the target fragment, which
 * must implement OnTimeSetListener.
 */
public class TimePickerDialogFragment extends DialogFragment {
    /**
     * The class's full name, offered as the tag to show the dialog under.
     */
    public static final String TAG = TimePickerDialogFragment.class.getName();

    private static final String ARG_HOURS = "ARG_HOURS";
    private static final String ARG_MINUTES = "ARG_MINUTES";

    /**
     * The hours and minutes become the dialog's starting time; they are kept in the arguments so
     * they survive recreation.
     */
    public static TimePickerDialogFragment newInstance(int hours, int minutes) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_HOURS, hours);
        args.putInt(ARG_MINUTES, minutes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The target fragment is cast to the listener without a check, so a target that does not
        // implement OnTimeSetListener throws ClassCastException. The final true selects 24-hour
        // mode.
        return new TimePickerDialog(getActivity(), R.style.HeatingDialogTheme,
                (TimePickerDialog.OnTimeSetListener) getTargetFragment(), args.getInt(ARG_HOURS), args.getInt(ARG_MINUTES), true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismiss and cancel are forwarded only when the target implements the matching listener.
        if (getTargetFragment() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getTargetFragment()).onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Same pattern as onDismiss: the cancel reaches the target only if it implements
        // OnCancelListener.
        if (getTargetFragment() instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) getTargetFragment()).onCancel(dialog);
        }
    }
}
