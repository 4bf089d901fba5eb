package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 24-hour time picker that opens on the current time and reports the choice to the fragment that
 * shows it on its child fragment manager (its parent fragment).
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Implemented by the fragment that shows the picker.
     */
    public interface OnTimeSet {
        /**
         * Takes the same arguments as the platform listener, so the value is passed through
         * unchanged.
         */
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opens on the device's current local hour and minute, not on a value passed in.
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
    }

    /**
     * The parent must implement OnTimeSet, or the cast throws when a time is set.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Both callers show the picker on their child fragment manager, so the parent is the one to tell.
        ((OnTimeSet) getParentFragment()).onTimeSet(view, hourOfDay, minute);
    }
}
