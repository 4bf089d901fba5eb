/*
 * Shows one thermostat's status and lets the user change its mode, target temperature and timeout.
 * A loader polls the status through ThermostatStatusExecutor, and onLoadFinished stores each good
 * result in mThermostatStatus before updateUi redraws the screen. User actions change
 * mThermostatStatus in place and send it with setThermostatStatus through mAsyncTaskManager.
 * Holiday and manual timeouts are picked in date and time dialog fragments that target this
 * fragment. Polling is paused while a dialog is open and resumed when it closes, and the chosen
 * delay goes out through SetTimeoutExecutor, which adds it to the device's current timestamp.
 */
package com.sollevia.edisio.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import com.st.edisio.R;
import com.sollevia.chacondio.api.loader.AsyncTaskManager;
import com.sollevia.chacondio.api.model.DateTime;
import com.sollevia.chacondio.api.model.Response;
import com.sollevia.chacondio.api.model.Thermostat;
import com.sollevia.chacondio.api.model.ThermostatStatus;
import com.sollevia.chacondio.api.provider.EasylinkProvider;
import com.sollevia.edisio.loader.EasyLinkLoader;
import com.sollevia.edisio.loader.EasyLinkLoaderCallback;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own date, time, cancel and dismiss listener. onDateSet and onTimeSet receive the
 * picked values, onCancel restores the checked mode, and onDismiss restarts polling.
 */
public class ThermostatFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    /**
     * The target temperature is clamped to this range, and the plus and minus buttons are disabled
     * when it reaches either end.
     */
    private static final float MIN_TEMPERATURE = 5f;
    private static final float MAX_TEMPERATURE = 35f;
    /**
     * Key under which newInstance stores the thermostat and onCreate reads it back.
     */
    private static final String ARG_THERMOSTAT = "ARG_THERMOSTAT";
    /**
     * The same id is used to create the loader and to look it up again for pause and resume.
     */
    private static final int THERMOSTAT_STATUS_LOADER_ID = 0;
    private Thermostat mThermostat;
    private AsyncTaskManager mAsyncTaskManager;
    private EasyLinkLoaderCallback<ThermostatStatus> mThermostatStatusLoaderCallbacks;
    /**
     * Last status from a successful load, and null until the first one arrives, so the mode
     * listener and the plus and minus buttons do nothing before then. Each later load replaces it,
     * and user edits change it in place.
     */
    private ThermostatStatus mThermostatStatus;
    /**
     * Rebuilt in each onCreateView and set to null in onDestroyView.
     */
    private Holder mHolder;

    /**
     * The thermostat travels in the arguments bundle, so onCreate can read it again when the
     * fragment is recreated.
     */
    public static ThermostatFragment newInstance(Thermostat thermostat) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_THERMOSTAT, thermostat);
        ThermostatFragment fragment = new ThermostatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the mode from the tag that onCreateView put on each button. Checking HOLIDAY always
     * opens the date picker, even when holiday is already active. Any other mode is sent right
     * away, but only if it differs from the current one.
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (mThermostatStatus != null) {
                RadioButton button = (RadioButton) mHolder.mModes.findViewById(checkedId);
                ThermostatStatus.Mode mode = (ThermostatStatus.Mode) button.getTag();
                // The mode is not changed here, and holiday is only sent once a date is picked in
                // onDateSet.
                if (mode == ThermostatStatus.Mode.HOLIDAY) {
                    changeTimeout(mode);
                } else {
                    if (mThermostatStatus.getMode() != mode) {
                        mThermostatStatus.setMode(mode);
                        mAsyncTaskManager.newTask(EasylinkProvider.setThermostatStatus(mThermostatStatus), null);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThermostat = getArguments().getParcelable(ARG_THERMOSTAT);
        mAsyncTaskManager = new AsyncTaskManager(getChildFragmentManager());
        // Keeps a response only when it has data and error is 0. A failed poll leaves the previous
        // status and screen unchanged.
        mThermostatStatusLoaderCallbacks = new EasyLinkLoaderCallback<ThermostatStatus>(getActivity(), getFragmentManager()) {
            @Override
            public void onLoadFinished(Loader<Response<ThermostatStatus>> responseLoader, Response<ThermostatStatus> response) {
                super.onLoadFinished(responseLoader, response);
                if (response.data != null && response.error == 0) {
                    mThermostatStatus = response.data;
                    updateUi();
                }
            }
        };

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = new Bundle();
        // Wrapping getThermostatStatus with ThermostatStatusExecutor means every poll also turns a
        // stored timeout into a delay in seconds.
        args.putParcelable("ARG_CALLABLE", EasylinkProvider.CascadeCallable.create(
                EasylinkProvider.getThermostatStatus(mThermostat.getId()), null, ThermostatStatusExecutor.class));
        args.putLong("ARG_AUTOREFRESH_DELAY", 2000);
        // The refresh delay of 2000 is passed to the loader as an argument, and this fragment's
        // callbacks receive each result.
        getLoaderManager().initLoader(THERMOSTAT_STATUS_LOADER_ID, args, mThermostatStatusLoaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mHolder = new Holder();
        View root = inflater.inflate(R.layout.fragment_thermostat, container, false);
        // Tied to the view's lifetime and paired with onStop in onDestroyView.
        mAsyncTaskManager.onStart(getActivity());

        // A thermostat with a sensor gets the temperature readouts and the plus and minus buttons.
        // Otherwise the switcher shows its next child, and mTemperature, mTargetTemperature, mPlus
        // and mMinus stay null, which the update methods check for.
        if (mThermostat.hasSensor()) {
            mHolder.mTemperature = (TextView) root.findViewById(R.id.temp);
            mHolder.mTargetTemperature = (TextView) root.findViewById(R.id.target_temp);
            mHolder.mState = (ImageView) root.findViewById(R.id.normal_state);
            mHolder.mPlus = (Button) root.findViewById(R.id.plus);
            mHolder.mPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyTargetTemperature(1f);
                }
            });
            mHolder.mMinus = (Button) root.findViewById(R.id.minus);
            mHolder.mMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    modifyTargetTemperature(-1f);
                }
            });
        } else {
            ((ViewSwitcher) root.findViewById(R.id.view_switcher)).showNext();
            mHolder.mState = (ImageView) root.findViewById(R.id.pilot_state);
            mHolder.mPilotMode = (ImageView) root.findViewById(R.id.pilot_mode);
        }
        mHolder.mTimeoutGroup = root.findViewById(R.id.timeout_group);
        mHolder.mTimeoutLabel = (TextView) root.findViewById(R.id.timeout_label);
        mHolder.mTimeoutButton = root.findViewById(R.id.timeout_action);
        mHolder.mTimeoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current mode, and only HOLIDAY or MANUAL open a picker.
                changeTimeout(mThermostatStatus.getMode());
            }
        });
        mHolder.mTimeoutText = (TextView) root.findViewById(R.id.timeout_text);
        mHolder.mModes = (RadioGroup) root.findViewById(R.id.modes);
        // Each button's id is its mode's ordinal, so check(mode.ordinal()) and
        // findViewById(MANUAL.ordinal()) find it. A filler goes between buttons but not after the
        // last one.
        ThermostatStatus.Mode[] modes = ThermostatStatus.Mode.thermostatValues(mThermostat);
        for (int i = 0; i < modes.length; i++) {
            ThermostatStatus.Mode mode = modes[i];
            RadioButton button = (RadioButton) inflater.inflate(R.layout.thermostat_mode, mHolder.mModes, false);
            button.setTag(mode);
            button.setId(mode.ordinal());
            button.setBackgroundResource(mode.getDrawableResId());
            button.setText(mode.getText(getActivity()));
            mHolder.mModes.addView(button);
            if (i != modes.length - 1) {
                View filler = inflater.inflate(R.layout.horizontal_filler, mHolder.mModes, false);
                mHolder.mModes.addView(filler);
            }
        }
        // Attached only after all buttons are added, so building the group does not send anything.
        mHolder.mModes.setOnCheckedChangeListener(mCheckedChangeListener);

        return root;
    }

    /**
     * Adds the step and clamps the result. For example, 34.5 + 1 gives 35.5, which is clamped to
     * 35, and then the plus button is disabled.
     */
    private void modifyTargetTemperature(float modifier) {
        if (mThermostatStatus != null) {
            float newTarget = Math.min(Math.max(mThermostatStatus.getTargetTemperature() + modifier, MIN_TEMPERATURE), MAX_TEMPERATURE);
            mThermostatStatus.setTargetTemperature(newTarget);
            updateTargetTemperatureUi();
            // Changing the target checks the MANUAL button with the listener still attached. If
            // MANUAL was not already checked, onCheckedChanged sends its own setThermostatStatus
            // first; both sends then carry MANUAL, so their order does not matter.
            RadioButton manualMode = (RadioButton) mHolder.mModes.findViewById(ThermostatStatus.Mode.MANUAL.ordinal());
            manualMode.setChecked(true);
            mAsyncTaskManager.newTask(EasylinkProvider.setThermostatStatus(mThermostatStatus), null);
        }
    }

    /**
     * Does nothing for thermostats without a sensor, whose target views are null.
     */
    private void updateTargetTemperatureUi() {
        if (mHolder.mTargetTemperature != null) {
            float target = mThermostatStatus.getTargetTemperature();
            mHolder.mPlus.setEnabled(target < MAX_TEMPERATURE);
            mHolder.mMinus.setEnabled(target > MIN_TEMPERATURE);
            mHolder.mTargetTemperature.setText(getString(R.string.temperature_format, target));
        }
    }

    /**
     * Needs a non-null mThermostatStatus and mHolder, and is called from onLoadFinished. The state
     * icon depends on both the state and the work mode.
     */
    private void updateUi() {
        ThermostatStatus.Mode mode = mThermostatStatus.getMode();
        ThermostatStatus.State state = mThermostatStatus.getState();
        if (mHolder.mTemperature != null) {
            mHolder.mTemperature.setText(getString(R.string.temperature_format, mThermostatStatus.getSensorTemperature()));
        }
        updateTargetTemperatureUi();
        mHolder.mState.setImageResource(state.getDrawableResId(mThermostatStatus.getWorkMode()));
        if (mode != null) {
            if (mHolder.mPilotMode != null) {
                mHolder.mPilotMode.setImageResource(mode.getBigDrawableResId());
            }
            setDisplayedMode(mode);
        }
        updateTimeout(mThermostatStatus);
    }

    /**
     * The listener is removed while checking, so showing the device's mode does not send it back
     * as a user change.
     */
    private void setDisplayedMode(ThermostatStatus.Mode mode) {
        mHolder.mModes.setOnCheckedChangeListener(null);
        mHolder.mModes.check(mode.ordinal());
        mHolder.mModes.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAsyncTaskManager.onStop(getActivity());
        mHolder = null;
    }

    /**
     * getLoader returns null before initLoader has run, and both callers check for that.
     */
    private EasyLinkLoader<ThermostatStatus> getThermostatStatusRefreshLoader() {
        Loader<Response<ThermostatStatus>> loader = getLoaderManager().getLoader(THERMOSTAT_STATUS_LOADER_ID);
        return (EasyLinkLoader<ThermostatStatus>) loader;
    }

    private void pauseThermostatStatusRefreshLoader() {
        EasyLinkLoader<ThermostatStatus> loader = getThermostatStatusRefreshLoader();
        if (loader != null) {
            loader.pause();
        }
    }

    private void resumeThermostatStatusRefreshLoader() {
        EasyLinkLoader<ThermostatStatus> loader = getThermostatStatusRefreshLoader();
        if (loader != null) {
            loader.resume();
        }
    }

    private void changeTimeout(ThermostatStatus.Mode mode) {
        // A poll while the dialog is open would run updateUi and check the device's mode again
        // over the user's choice. onDismiss resumes polling.
        pauseThermostatStatusRefreshLoader();
        if (mode == ThermostatStatus.Mode.HOLIDAY) {
            // In holiday mode the picker starts at now plus the current delay. For example, a
            // delay of 86400 s starts it one day ahead.
            long selectedDate = 0;
            if (mThermostatStatus.getMode() == ThermostatStatus.Mode.HOLIDAY) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, mThermostatStatus.getDelay());
                selectedDate = cal.getTimeInMillis();
            }
            FutureDatePickerDialogFragment datePickerDialogFragment = FutureDatePickerDialogFragment.newInstance(selectedDate);
            datePickerDialogFragment.setTargetFragment(this, 0);
            datePickerDialogFragment.show(getFragmentManager(), FutureDatePickerDialogFragment.TAG);
        } else if (mode == ThermostatStatus.Mode.MANUAL) {
            int hours = 0;
            int minutes = 0;
            if (mThermostatStatus.getMode() == ThermostatStatus.Mode.MANUAL) {
                // The delay is in seconds, so 5400 s gives 1 h 30 min. A delay of 24 h or more
                // shows as 23:59, because the time picker cannot show more.
                hours = mThermostatStatus.getDelay() / 3600;
                if (hours <= 23) {
                    minutes = (mThermostatStatus.getDelay() % 3600) / 60;
                } else {
                    hours = 23;
                    minutes = 59;
                }
            }
            TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(hours, minutes);
            timePickerDialogFragment.setTargetFragment(this, 0);
            timePickerDialogFragment.show(getFragmentManager(), TimePickerDialogFragment.TAG);
        }
    }

    /**
     * Shows the timeout group with its label and formatted delay only for modes that have a
     * timeout, and hides it otherwise.
     */
    private void updateTimeout(ThermostatStatus status) {
        updateTimeout(status.getMode(), status.getDelay());
    }

    private void updateTimeout(ThermostatStatus.Mode mode, int delay) {
        if (mode.hasTimeout()) {
            mHolder.mTimeoutGroup.setVisibility(View.VISIBLE);
            mHolder.mTimeoutLabel.setText(mode.getTimeoutLabelResId());
            mHolder.mTimeoutText.setText(mode.formatTimeout(getActivity(), delay));
        } else {
            mHolder.mTimeoutGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the date fields are set, so the time of day stays at the current clock time.
        // Picking a date two days ahead gives about 172800 s.
        Calendar then = Calendar.getInstance();
        then.set(Calendar.YEAR, year);
        then.set(Calendar.MONTH, monthOfYear);
        then.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        Date now = new Date();
        int delay = (int) ((then.getTimeInMillis() - now.getTime()) / 1000);
        saveTimeout(mThermostatStatus, ThermostatStatus.Mode.HOLIDAY, delay);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The picked time is read as a length of time, not a clock time. For example, 1:30 gives
        // 90 min, which is 5400 s.
        int delay = hourOfDay * 60 + minute;
        delay *= 60;
        saveTimeout(mThermostatStatus, ThermostatStatus.Mode.MANUAL, delay);
    }

    /**
     * The timeout row shows the picked values at once, and the next poll replaces them with the
     * device's values. The bundle keys must match the ones SetTimeoutExecutor reads.
     */
    private void saveTimeout(ThermostatStatus status, ThermostatStatus.Mode mode, int delay) {
        updateTimeout(mode, delay);
        Bundle args = new Bundle();
        args.putLong("delay", delay);
        args.putSerializable("mode", mode);
        args.putParcelable("status", status);
        EasylinkProvider.CascadeCallable<DateTime, Void> cascadeCallable = EasylinkProvider.CascadeCallable.create(EasylinkProvider.getDateTime(),
                args, SetTimeoutExecutor.class);
        mAsyncTaskManager.newTask(cascadeCallable, null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Checks the device's mode again with the listener removed, which undoes a HOLIDAY check
        // that was never confirmed.
        setDisplayedMode(mThermostatStatus.getMode());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        resumeThermostatStatusRefreshLoader();
    }

    /**
     * The first call reads the device's date and time, and the new timeout is its timestamp plus
     * the delay. For example, 1000000 + 5400 gives 1005400. The delay and mode are set on the
     * status from the bundle. If the date and time call fails, the result is null and no status is
     * sent.
     */
    public static class SetTimeoutExecutor implements EasylinkProvider.CascadeExecutor<DateTime, Void> {

        @Override
        public Response<Void> execute(EasylinkProvider.Callable<DateTime> first, Parcelable params, int connectTimeout) {
            Bundle args = (Bundle) params;
            Response<DateTime> dateTimeResponse = first.call(connectTimeout);
            Response<Void> response = null;
            if (dateTimeResponse.error == 0) {
                long delay = args.getLong("delay");
                ThermostatStatus status = args.getParcelable("status");
                ThermostatStatus.Mode mode = (ThermostatStatus.Mode) args.getSerializable("mode");
                status.setTimeout((int) (dateTimeResponse.data.timestampInSeconds + delay));
                status.setDelay((int) delay);
                status.setMode(mode);
                response = EasylinkProvider.setThermostatStatus(status).call(connectTimeout);
            }
            return response;
        }
    }

    /**
     * For modes with a timeout, converts the device's timeout with toCalendar. The delay is then
     * the seconds from the phone's clock to that time, so a timeout one hour ahead gives 3600. The
     * timeout is stored again as that calendar's epoch seconds. If the date and time call fails,
     * the status is returned as the device sent it.
     */
    public static class ThermostatStatusExecutor implements EasylinkProvider.CascadeExecutor<ThermostatStatus, ThermostatStatus> {

        @Override
        public Response<ThermostatStatus> execute(EasylinkProvider.Callable<ThermostatStatus> first, Parcelable params, int connectTimeout) {
            Response<ThermostatStatus> status = first.call(connectTimeout);
            if (status.data != null && status.error == 0 && status.data.getMode().hasTimeout()) {
                Response<DateTime> dateTimeResponse = EasylinkProvider.getDateTime().call(connectTimeout);
                if (dateTimeResponse.data != null && dateTimeResponse.error == 0) {
                    Calendar timeout = dateTimeResponse.data.toCalendar(status.data.getTimeout());
                    Calendar now = Calendar.getInstance();
                    int delay = (int) ((timeout.getTimeInMillis() - now.getTimeInMillis()) / 1000);
                    status.data.setTimeout((int) (timeout.getTimeInMillis() / 1000));
                    status.data.setDelay(delay);
                }
            }
            return status;
        }
    }

    /**
     * The sensor-only views are null for thermostats without a sensor, and mPilotMode is null for
     * thermostats with one.
     */
    private static class Holder {
        private TextView mTemperature;
        private View mTimeoutButton;
        private View mTimeoutGroup;
        private TextView mTimeoutLabel;
        private TextView mTimeoutText;
        private Button mMinus;
        private Button mPlus;
        private TextView mTargetTemperature;
        private ImageView mState;
        private RadioGroup mModes;
        private ImageView mPilotMode;
    }
}
