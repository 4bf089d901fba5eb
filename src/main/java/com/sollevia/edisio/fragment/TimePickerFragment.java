package com.sollevia.edisio.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 24-hour time picker that opens on the current time and reports the choice to the fragment that
 * shows it: the parent fragment when shown on a child fragment manager, else the target fragment.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    /**
     * Implemented by the fragment that shows the picker.
     */
    public interface OnTimeSet {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        return new TimePickerDialog(getActivity(), this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The parent comes first: a target set across fragment managers is not restored reliably.
        Fragment listener = getParentFragment();
        if (!(listener instanceof OnTimeSet)) {
            listener = getTargetFragment();
        }
        if (listener instanceof OnTimeSet) {
            ((OnTimeSet) listener).onTimeSet(view, hourOfDay, minute);
        }
    }
}
