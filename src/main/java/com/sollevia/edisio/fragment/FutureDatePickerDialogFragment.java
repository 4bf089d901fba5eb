/*
 * Shows a date picker whose earliest selectable day is tomorrow. An optional timestamp argument
 * presets the day shown. The chosen date is delivered to the target fragment, which must implement
 * DatePickerDialog.OnDateSetListener. Dismiss and cancel events are passed on to the target when
 * it implements the matching listener interface.
 */
package com.sollevia.edisio.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.st.edisio.R;

import java.util.Calendar;

public class FutureDatePickerDialogFragment extends DialogFragment {
    /**
     * Public tag for callers that show this dialog through a FragmentManager.
     */
    public static final String TAG = FutureDatePickerDialogFragment.class.getName();

    private static final String ARG_TIMESTAMP = "ARG_TIMESTAMP";

    public static FutureDatePickerDialogFragment newInstance() {
        // 0 means no preset, so the picker opens on tomorrow.
        return newInstance(0);
    }

    public static FutureDatePickerDialogFragment newInstance(long timestamp) {
        FutureDatePickerDialogFragment fragment = new FutureDatePickerDialogFragment();

        Bundle args;
        // Zero or negative timestamps leave the arguments null, and onCreateDialog then falls back
        // to tomorrow.
        if (timestamp > 0) {
            args = new Bundle();
            args.putLong(ARG_TIMESTAMP, timestamp);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts from the current time and becomes midnight at the start of the next day. For
        // example, a call at 15:30 on day N gives day N+1 at 00:00.
        Calendar firstDateInTheFuture = Calendar.getInstance();
        // HOUR_OF_DAY, not the 12-hour HOUR field, so afternoon calls also start from midnight.
        firstDateInTheFuture.set(Calendar.HOUR_OF_DAY, 0);
        firstDateInTheFuture.set(Calendar.MINUTE, 0);
        firstDateInTheFuture.set(Calendar.SECOND, 0);
        firstDateInTheFuture.set(Calendar.MILLISECOND, 0);
        firstDateInTheFuture.add(Calendar.DAY_OF_YEAR, 1);

        // This is the same Calendar object, not a copy. That is fine because firstDateInTheFuture
        // is not changed after this point.
        Calendar selectedDate = firstDateInTheFuture;

        Bundle args = getArguments();
        // A preset timestamp replaces only the day shown. The minimum date is still tomorrow.
        if (args != null && args.containsKey(ARG_TIMESTAMP)) {
            selectedDate = Calendar.getInstance();
            selectedDate.setTimeInMillis(args.getLong(ARG_TIMESTAMP));
        }

        int year = selectedDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the form the DatePickerDialog constructor
        // expects.
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);

        // The target fragment is cast to the date listener, so a target that does not implement it
        // throws ClassCastException here.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.HeatingDialogTheme,
                (DatePickerDialog.OnDateSetListener) getTargetFragment(), year, month, day);

        // Days before tomorrow cannot be picked, whatever the preset says.
        dialog.getDatePicker().setMinDate(firstDateInTheFuture.getTimeInMillis());

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The instanceof check makes forwarding optional. It is also false for a null target, so
        // no cast is tried then.
        if (getTargetFragment() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getTargetFragment()).onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getTargetFragment() instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) getTargetFragment()).onCancel(dialog);
        }
    }
}
