/*
 * Holds one thermostat's reported status: its work mode, state, mode, target and sensor
 * temperatures, timeout and delay. Three nested enums map integer values to labels and icons, and
 * fromValue turns a raw integer back into a constant. A status is built through the constructor
 * plus setters, through ThermostatStatusBuilder, or from a Parcel. toMap copies the fields a
 * client can change into a map. writeToParcel and the Parcel constructor must use the same field
 * order.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.util.DateUtils;
import com.sollevia.common.util.ParcelUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

public class ThermostatStatus implements Parcelable {

    private int mId;
    private WorkMode mWorkMode;
    private State mState;
    private Mode mMode;
    private float mTargetTemperature;
    private float mSensorTemperature;
    private int mTimeout;
    private int mDelay;

    /**
     * Only id, work mode, state and sensor temperature are set here; mode stays null and target,
     * timeout and delay stay 0 until their setters are called.
     */
    public ThermostatStatus(int id, WorkMode workMode, State state, float sensorTemperature) {
        mId = id;
        mWorkMode = workMode;
        mSensorTemperature = sensorTemperature;
        mState = state;
    }

    public int getId() {
        return mId;
    }

    @NonNull
    public WorkMode getWorkMode() {
        return mWorkMode;
    }

    private void setWorkMode(@NonNull WorkMode workMode) {
        mWorkMode = workMode;
    }

    @NonNull
    public Mode getMode() {
        return mMode;
    }

    public void setMode(@NonNull Mode mode) {
        mMode = mode;
    }

    @NonNull
    public State getState() {
        return mState;
    }

    private void setState(@NonNull State state) {
        mState = state;
    }

    public float getTargetTemperature() {
        return mTargetTemperature;
    }

    public void setTargetTemperature(float targetTemperature) {
        mTargetTemperature = targetTemperature;
    }

    public float getSensorTemperature() {
        return mSensorTemperature;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    /*
     * Work mode
     */

    public enum WorkMode {
        /**
         * The integer passed first is the value matched by fromValue and returned by getValue, not
         * the ordinal.
         */
        NONE(0, R.string.thermostat_workmode_none),
        HEATING(1, R.string.thermostat_workmode_heating),
        COOLING(2, R.string.thermostat_workmode_cooling);

        private final int mValue;
        private final int mTextResId;

        private WorkMode(int value, int textId) {
            mValue = value;
            mTextResId = textId;
        }

        /**
         * Scans constants in declaration order and returns the first whose value matches; a value
         * with no match, such as 7, gives null.
         */
        @Nullable
        public static WorkMode fromValue(int value) {
            WorkMode res = null;
            for (WorkMode mode : values()) {
                if (mode.getValue() == value) {
                    res = mode;
                    break;
                }
            }
            return res;
        }

        public int getValue() {
            return mValue;
        }

        @Nullable
        public String getText(Context context) {
            return context.getString(mTextResId);
        }

    }

    /*
     * Mode
     */

    public enum Mode {
        /**
         * Constants are declared out of numeric order (ECO 2, COMFORT 3, NO_FREEZE 1), and
         * values() keeps declaration order, so the lists from thermostatValues and
         * multiSelectionValues follow this order. The arguments are value, label, multi-selection
         * flag, sensor-required flag, timeout label (0 for none) and the small, normal and big
         * icons.
         */
        ECO(2, R.string.thermostat_mode_eco, true, false, 0,
                R.drawable.ico_thermal_mode_eco_small, R.drawable.ico_thermal_mode_eco, R.drawable.ico_thermal_mode_eco_big),
        COMFORT(3, R.string.thermostat_mode_comfort, true, false, 0,
                R.drawable.ico_thermal_mode_comfort_small, R.drawable.ico_thermal_mode_comfort, R.drawable.ico_thermal_mode_comfort_big),
        NO_FREEZE(1, R.string.thermostat_mode_no_freeze, false, false, 0,
                R.drawable.ico_thermal_mode_nofreeze_small, R.drawable.ico_thermal_mode_nofreeze, R.drawable.ico_thermal_mode_nofreeze_big),
        AUTO(4, R.string.thermostat_mode_auto, true, false, 0,
                R.drawable.ico_thermal_mode_auto_small, R.drawable.ico_thermal_mode_auto, R.drawable.ico_thermal_mode_auto_big),
        /**
         * HOLIDAY reads delay as seconds from now and shows the date it ends. For example, a delay
         * of 86400 gives tomorrow's date.
         */
        HOLIDAY(5, R.string.thermostat_mode_holiday, true, false, R.string.thermostat_mode_holiday_timeout_label,
                R.drawable.ico_thermal_mode_holiday_small, R.drawable.ico_thermal_mode_holiday, R.drawable.ico_thermal_mode_holiday_big) {

            // Each HOLIDAY constant keeps one formatter, so the default locale is read once, when
            // the enum class is first initialized.
            private SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            @Override
            public String formatTimeout(Context context, int delay) {
                String timeout;
                // A delay of zero or less shows the no-value text instead of a date.
                if (delay <= 0) {
                    timeout = context.getString(R.string.thermostat_timeout_novalue);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.SECOND, delay);
                    timeout = sdf.format(cal.getTime());
                }
                return timeout;
            }
        },
        /**
         * MANUAL is the only mode flagged as needing a sensor, and it is left out of
         * multi-selection. Its delay is shown as a duration, not as a date.
         */
        MANUAL(6, R.string.thermostat_mode_manual, false, true, R.string.thermostat_mode_manual_timeout_label,
                R.drawable.ico_thermal_mode_manual_small, R.drawable.ico_thermal_mode_manual, R.drawable.ico_thermal_mode_manual_big) {

            @Override
            public String formatTimeout(Context context, int delay) {
                String timeout;
                if (delay <= 0) {
                    timeout = context.getString(R.string.thermostat_timeout_novalue);
                } else {
                    // Turning the positive delay into text is left to DateUtils.formatDuration.
                    timeout = DateUtils.formatDuration(context, delay);
                }
                return timeout;
            }
        },
        OFF(0, R.string.thermostat_mode_off, true, false, 0,
                R.drawable.ico_thermal_mode_off_small, R.drawable.ico_thermal_mode_off, R.drawable.ico_thermal_mode_off_big);

        private final int mValue;
        private final int mTextResId;
        private final boolean mShowInMultiSelection;
        private final boolean mNeedSensor;
        private final int mTimeoutLabelResId;
        private final int mSmallDrawableResId;
        private final int mDrawableResId;
        private final int mBigDrawableResId;

        private Mode(int value, int textResId, boolean showInMultiSelection, boolean needSensor, int timeoutLabelResId,
                     int smallDrawableResId, int drawableResId, int bigDrawableResId) {
            mValue = value;
            mTextResId = textResId;
            mShowInMultiSelection = showInMultiSelection;
            mNeedSensor = needSensor;
            mTimeoutLabelResId = timeoutLabelResId;
            mSmallDrawableResId = smallDrawableResId;
            mDrawableResId = drawableResId;
            mBigDrawableResId = bigDrawableResId;
        }

        /**
         * Works like WorkMode.fromValue: returns null for a value no constant has, such as 9.
         */
        @Nullable
        public static Mode fromValue(int value) {
            Mode res = null;
            for (Mode mode : values()) {
                if (mode.getValue() == value) {
                    res = mode;
                    break;
                }
            }
            return res;
        }

        @NonNull
        public static Mode[] thermostatValues(@NonNull Thermostat thermostat) {
            Mode[] modes;
            if (thermostat.hasSensor()) {
                modes = values();
            } else {
                Collection<Mode> res = new ArrayList<>();
                for (Mode mode : values()) {
                    if (!mode.mNeedSensor) {
                        res.add(mode);
                    }
                }
                // The filtered list keeps declaration order when copied into an array of exactly
                // its size.
                modes = res.toArray(new Mode[res.size()]);
            }
            return modes;
        }

        @NonNull
        public static Mode[] multiSelectionValues() {
            Collection<Mode> res = new ArrayList<>();
            for (Mode mode : values()) {
                if (mode.mShowInMultiSelection) {
                    res.add(mode);
                }
            }
            return res.toArray(new Mode[res.size()]);
        }

        /**
         * The default gives null. Only HOLIDAY and MANUAL override it, and these are the two modes
         * with a nonzero timeout label, so hasTimeout is true exactly when this returns text.
         */
        @Nullable
        public String formatTimeout(Context context, int delay) {
            return null;
        }

        @StringRes
        public int getTimeoutLabelResId() {
            return mTimeoutLabelResId;
        }

        /**
         * A label resource id of 0 marks a mode without a timeout.
         */
        public boolean hasTimeout() {
            return (getTimeoutLabelResId() != 0);
        }

        public int getValue() {
            return mValue;
        }

        @NonNull
        public String getText(@NonNull Context context) {
            return context.getString(mTextResId);
        }

        @DrawableRes
        public int getSmallDrawableResId() {
            return mSmallDrawableResId;
        }

        @DrawableRes
        public int getDrawableResId() {
            return mDrawableResId;
        }

        @DrawableRes
        public int getBigDrawableResId() {
            return mBigDrawableResId;
        }

        /**
         * Each call loads the drawable again from the context's resources.
         */
        public Drawable getSmallDrawable(@NonNull Context context) {
            return context.getResources().getDrawable(mSmallDrawableResId);
        }

        public Drawable getDrawable(@NonNull Context context) {
            return context.getResources().getDrawable(mDrawableResId);
        }

        public Drawable getBigDrawable(@NonNull Context context) {
            return context.getResources().getDrawable(mBigDrawableResId);
        }

    }


    /*
     * State
     */

    public enum State {
        /**
         * The last argument lists the work modes in which the state's icons are shown. OFFLINE,
         * OFF and IDLE have icon ids of 0, so they never have an icon. HEATING shows its icon only
         * in the HEATING work mode, and COOLING only in the COOLING work mode.
         */
        OFFLINE(0, R.string.thermostat_state_offline, 0, 0, EnumSet.allOf(WorkMode.class)),
        OFF(1, R.string.thermostat_state_off, 0, 0, EnumSet.allOf(WorkMode.class)),
        HEATING(2, R.string.thermostat_state_heating, R.drawable.ico_thermal_state_heating_small,
                R.drawable.ico_thermal_state_heating, EnumSet.of(WorkMode.HEATING)),
        COOLING(3, R.string.thermostat_state_cooling, R.drawable.ico_thermal_state_cooling_small,
                R.drawable.ico_thermal_state_cooling, EnumSet.of(WorkMode.COOLING)),
        IDLE(4, R.string.thermostat_state_idle, 0, 0, EnumSet.allOf(WorkMode.class));

        private final int mValue;
        private final int mTextResId;
        private final int mSmallDrawableResId;
        private final int mDrawableResId;
        private final EnumSet<WorkMode> mDrawablesFilter;

        private State(int value, int textResId, int smallDrawableResId, int drawableResId, EnumSet<WorkMode> mDrawablesFilter) {
            mValue = value;
            mTextResId = textResId;
            mSmallDrawableResId = smallDrawableResId;
            mDrawableResId = drawableResId;
            this.mDrawablesFilter = mDrawablesFilter;
        }

        /**
         * Returns null for values outside 0 to 4.
         */
        @Nullable
        public static State fromValue(int value) {
            State res = null;
            for (State state : values()) {
                if (state.getValue() == value) {
                    res = state;
                    break;
                }
            }
            return res;
        }

        public int getValue() {
            return mValue;
        }

        public String getText(Context context) {
            return context.getString(mTextResId);
        }

        @DrawableRes
        public int getSmallDrawableResId(@NonNull WorkMode workMode) {
            // Gives 0 when the work mode is not in this state's filter. For example, HEATING asked
            // with work mode COOLING returns 0 even though it has an icon.
            return mDrawablesFilter.contains(workMode) ? mSmallDrawableResId : 0;
        }

        @DrawableRes
        public int getDrawableResId(@NonNull WorkMode workMode) {
            return mDrawablesFilter.contains(workMode) ? mDrawableResId : 0;
        }

        @Nullable
        public Drawable getSmallDrawable(@NonNull Context context, @NonNull WorkMode workMode) {
            // Goes through the private overload, so a filtered-out or missing icon becomes null
            // rather than a resource lookup.
            return getDrawable(context, getSmallDrawableResId(workMode));
        }

        @Nullable
        public Drawable getDrawable(@NonNull Context context, @NonNull WorkMode workMode) {
            return getDrawable(context, getDrawableResId(workMode));
        }

        @Nullable
        private Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
            // Checking for 0 first keeps the resource lookup from being given an id that was never
            // set.
            return resId != 0 ? context.getResources().getDrawable(resId) : null;
        }

    }

    /**
     * Writes only id, mode value, target temperature, timeout and delay; work mode, state and
     * sensor temperature are not included. The mode must be set first, because its value is read
     * through getMode(). Numbers go in as boxed Integer and Float values.
     */
    public void toMap(Map<String, Object> map) {
        map.put("id", getId());
        map.put("mode", getMode().getValue());
        map.put("t_target", getTargetTemperature());
        map.put("m_timeout", getTimeout());
        map.put("m_delay", getDelay());
    }

    /**
     * Collects the same fields as the status and hands them over in build(). Fields never set keep
     * Java defaults: null for the enums and 0 for the numbers.
     */
    public static class ThermostatStatusBuilder {

        private int mId;
        private WorkMode mWorkMode;
        private State mState;
        private Mode mMode;
        private float mTargetTemperature;
        private float mSensorTemperature;
        private int mTimeout;
        private int mDelay;

        /**
         * Unlike the other setters, this one returns nothing, so it must be called as a separate
         * statement and cannot be part of a call chain.
         */
        public void setId(int id) {
            mId = id;
        }

        @NonNull
        public ThermostatStatusBuilder setWorkMode(@NonNull WorkMode workMode) {
            mWorkMode = workMode;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setMode(@NonNull Mode mode) {
            mMode = mode;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setState(@NonNull State state) {
            mState = state;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setTargetTemperature(float targetTemperature) {
            mTargetTemperature = targetTemperature;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setSensorTemperature(float sensorTemperature) {
            mSensorTemperature = sensorTemperature;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setTimeout(int timeout) {
            mTimeout = timeout;
            return this;
        }

        @NonNull
        public ThermostatStatusBuilder setDelay(int delay) {
            mDelay = delay;
            return this;
        }

        @NonNull
        public ThermostatStatus build() {
            // The constructor takes id, work mode, state and sensor temperature. Mode, target,
            // timeout and delay go through the status's public setters, since the constructor does
            // not take them.
            ThermostatStatus status = new ThermostatStatus(mId, mWorkMode, mState, mSensorTemperature);
            status.setMode(mMode);
            status.setTargetTemperature(mTargetTemperature);
            status.setTimeout(mTimeout);
            status.setDelay(mDelay);
            return status;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here (id, work mode, mode, state, target, sensor, timeout, delay) must match
        // the reads in the Parcel constructor exactly. Reordering one side would put values into
        // the wrong fields.
        dest.writeInt(mId);
        ParcelUtils.writeEnum(dest, mWorkMode);
        ParcelUtils.writeEnum(dest, mMode);
        ParcelUtils.writeEnum(dest, mState);
        dest.writeFloat(mTargetTemperature);
        dest.writeFloat(mSensorTemperature);
        dest.writeInt(mTimeout);
        dest.writeInt(mDelay);
    }

    /**
     * Parcelable needs this public static field to rebuild instances from a Parcel and to create
     * typed arrays.
     */
    public static final Parcelable.Creator<ThermostatStatus> CREATOR = new Parcelable.Creator<ThermostatStatus>() {
        @Override
        public ThermostatStatus createFromParcel(Parcel source) {
            return new ThermostatStatus(source);
        }

        @Override
        public ThermostatStatus[] newArray(int size) {
            return new ThermostatStatus[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them. This is the only path besides
     * the public constructor that sets fields directly.
     */
    private ThermostatStatus(Parcel in) {
        mId = in.readInt();
        mWorkMode = ParcelUtils.readEnum(in, WorkMode.class);
        mMode = ParcelUtils.readEnum(in, Mode.class);
        mState = ParcelUtils.readEnum(in, State.class);
        mTargetTemperature = in.readFloat();
        mSensorTemperature = in.readFloat();
        mTimeout = in.readInt();
        mDelay = in.readInt();
    }

}
