/*
 * Extends a scenario with a weekday schedule, an optional hour and minute, a weather trigger with
 * a byte array of values, an e-mail flag and at most one device action per device id, and turns
 * that state into request fields or a Parcel. toMap relies on the private encoders daysToString
 * and actionsToString and on weatherValuesToString, while parseDays and parseWeatherValues fill
 * the same state back from those string forms. writeToParcel and the Parcel constructor must
 * handle fields in one fixed order after the superclass part. Weather and Day supply the fixed
 * choices, and Action pairs a device id with a command.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.util.HexUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScenarioDetail extends Scenario implements Parcelable {

    /**
     * Size of the weather value array a new instance starts with; parseWeatherValues can swap in
     * an array of another length.
     */
    private static final int MAX_VALUES = 8;

    private boolean mEmailNotification;

    private EnumSet<Day> mDays;

    private int mHour;
    private int mMinute;
    private boolean mTimeEnabled;

    private Weather mWeather;
    private byte[] mWeatherValues;

    /**
     * Keyed by device id, so each device has at most one action; LinkedHashMap keeps insertion
     * order, which fixes the order seen by actionsToString, getActions and the Parcel.
     */
    private LinkedHashMap<String, Action> mActions;


    /**
     * Starts with weather OFF, eight zeroed weather values, no days and no actions, so the
     * encoders never meet a null collection on a fresh instance.
     */
    public ScenarioDetail() {
        mWeather = Weather.OFF;
        mWeatherValues = new byte[MAX_VALUES];

        mDays = EnumSet.noneOf(Day.class);
        mActions = new LinkedHashMap<>();
    }

    /**
     * Flips membership of one day, so toggling MONDAY twice leaves the set as it was.
     */
    public void toggleDay(Day day) {
        if (mDays.contains(day)) {
            mDays.remove(day);
        } else {
            mDays.add(day);
        }
    }

    public boolean hasDay(Day day) {
        return mDays.contains(day);
    }

    public boolean hasDays() {
        return mDays.size() > 0;
    }

    /**
     * Adds each day whose position in the string holds '1', with positions following Day
     * declaration order from SUNDAY; e.g. "0100010" adds MONDAY and FRIDAY. Days already in the
     * set are kept, not cleared, and the string may hold at most seven characters, one per Day
     * constant.
     */
    public void parseDays(String days) {
        int len = days.length();
        Day[] allDays = Day.values();
        for (int i = 0; i < len; i++) {
            if (days.charAt(i) == '1') {
                mDays.add(allDays[i]);
            }
        }
    }

    /**
     * Inverse of parseDays: always seven characters in declaration order, so MONDAY plus FRIDAY
     * gives "0100010".
     */
    private String daysToString() {
        StringBuilder sb = new StringBuilder();
        for (Day day : Day.values()) {
            sb.append(mDays.contains(day) ? "1" : "0");
        }
        return sb.toString();
    }


    /**
     * index must lie within the current array, which has eight slots unless parseWeatherValues
     * replaced it.
     */
    public byte getWeatherValue(int index) {
        return mWeatherValues[index];
    }

    public void setWeatherValue(int index, byte value) {
        mWeatherValues[index] = value;
    }

    /**
     * Replaces the whole array with the hex-decoded bytes rather than copying into the existing
     * one, so valid indices then follow the decoded length.
     */
    public void parseWeatherValues(String values) {
        mWeatherValues = HexUtils.hexStringToByteArray(values);
    }

    /**
     * Hex text of every byte in the array, the form toMap sends under "dt".
     */
    public String weatherValuesToString() {
        return new String(HexUtils.encodeHex(mWeatherValues));
    }

    public Weather getWeather() {
        return mWeather;
    }

    public void setWeather(Weather weather) {
        mWeather = weather;
    }

    public boolean hasEmailNotification() {
        return mEmailNotification;
    }

    public void setEmailNotification(boolean emailNotification) {
        mEmailNotification = emailNotification;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public boolean isTimeEnabled() {
        return mTimeEnabled;
    }

    public void setTimeEnabled(boolean timeEnabled) {
        mTimeEnabled = timeEnabled;
    }

    /**
     * The enclosing class may read the private field directly; a second action for the same device
     * replaces the first but keeps the first one's position in the iteration order.
     */
    public void addAction(Action action) {
        mActions.put(action.mDeviceId, action);
    }

    public void removeAction(Action action) {
        mActions.remove(action.mDeviceId);
    }

    public void removeAction(String deviceId) {
        mActions.remove(deviceId);
    }

    public void removeAllActions() {
        mActions.clear();
    }

    public boolean hasActionForDevice(Device device) {
        return hasActionForDevice(device.getId());
    }

    public boolean hasActionForDevice(String deviceId) {
        return mActions.containsKey(deviceId);
    }

    public Action getActionForDevice(String deviceId) {
        return mActions.get(deviceId);
    }

    public Action getActionForDevice(Device device) {
        return getActionForDevice(device.getId());
    }

    /**
     * Keeps the input collection's order and returns only devices with no action in this scenario.
     */
    public List<Device> filterDevicesWithNoAction(Collection<Device> devices) {
        List<Device> res = new ArrayList<Device>();
        for (Device device : devices) {
            if (!hasActionForDevice(device)) {
                res.add(device);
            }
        }
        return res;
    }

    public void addAllActions(Collection<Action> actions) {
        for (Action action : actions) {
            addAction(action);
        }
    }

    /**
     * Returns a new list, so adding or removing items there leaves the map untouched, though the
     * Action objects themselves are the same ones.
     */
    public List<Action> getActions() {
        return new ArrayList<Action>(mActions.values());
    }

    /**
     * Emits each action as deviceId,opCode with "|" between entries and none after the last;
     * actions for devices A and B give "A,<opA>|B,<opB>", and an empty map gives "".
     */
    private String actionsToString() {
        StringBuilder sb = new StringBuilder();
        Iterator<Action> it = mActions.values().iterator();
        while (it.hasNext()) {
            Action action = it.next();
            sb.append(action.getDeviceId()).append(",").append(action.getCommand().getOpCode());
            if (it.hasNext()) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    /**
     * Adds these fields after the superclass entries; flags go out as "1" or "0" and weather as
     * its id, not its ordinal.
     */
    @Override
    public void toMap(Map<String, Object> map) {
        super.toMap(map);
        map.put("day", daysToString());
        map.put("hr", getHour());
        map.put("mt", getMinute());
        map.put("tg", isTimeEnabled() ? "1" : "0");
        map.put("tp", getWeather().getId());
        map.put("em", hasEmailNotification() ? "1" : "0");
        map.put("dt", weatherValuesToString());
        map.put("dev", actionsToString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; weather is stored as its
     * ordinal, with -1 standing for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(mEmailNotification ? (byte) 1 : (byte) 0);
        dest.writeSerializable(mDays);
        dest.writeInt(mHour);
        dest.writeInt(mMinute);
        dest.writeByte(mTimeEnabled ? (byte) 1 : (byte) 0);
        dest.writeInt(mWeather == null ? -1 : mWeather.ordinal());
        dest.writeByteArray(mWeatherValues);
        dest.writeMap(mActions);
    }

    /**
     * Reads in writeToParcel's order; the map is created first because readMap fills an existing
     * map, and Action's class loader lets it rebuild the Action values.
     */
    ScenarioDetail(Parcel in) {
        super(in);
        this.mEmailNotification = in.readByte() != 0;
        this.mDays = (EnumSet<Day>) in.readSerializable();
        this.mHour = in.readInt();
        this.mMinute = in.readInt();
        this.mTimeEnabled = in.readByte() != 0;
        int tmpMWeather = in.readInt();
        // Indexes Weather.values() by ordinal, so this relies on declaration order rather than
        // getId.
        this.mWeather = tmpMWeather == -1 ? null : Weather.values()[tmpMWeather];
        this.mWeatherValues = in.createByteArray();
        this.mActions = new LinkedHashMap<>();
        in.readMap(this.mActions, Action.class.getClassLoader());
    }

    public static final Parcelable.Creator<ScenarioDetail> CREATOR = new Parcelable.Creator<ScenarioDetail>() {
        public ScenarioDetail createFromParcel(Parcel source) {
            return new ScenarioDetail(source);
        }

        public ScenarioDetail[] newArray(int size) {
            return new ScenarioDetail[size];
        }
    };

    /*
  * Weather
  */
    public static enum Weather {
        /**
         * OFF has no quantity text and returns null.
         */
        OFF(0, -120, 120, R.string.weather_off) {
            @Override
            public String getQuantity(Context context, int value) {
                return null;
            }
        },
        TEMPERATURE(1, -120, 120, R.string.weather_temperature, R.string.weather_temperature_max, R.string.weather_temperature_min) {
            @Override
            public String getQuantity(Context context, int value) {
                return context.getString(R.string.weather_temperature_value, value);
            }
        },
        WIND(2, -120, 120, R.string.weather_wind, R.string.weather_wind_max, R.string.weather_wind_min) {
            @Override
            public String getQuantity(Context context, int value) {
                return context.getString(R.string.weather_wind_value, value);
            }
        },
        /**
         * The single label id 0 makes getValuesCount 1 while getValueLabel returns an empty string
         * for it.
         */
        SUNRISE(3, -120, 120, R.string.weather_sunrise, 0) {
            @Override
            public String getQuantity(Context context, int value) {
                // Picks the wording by sign and passes the magnitude, e.g. -15 selects the
                // negative string formatted with 15, and 0 selects the zero string.
                int resId;
                if (value < 0) {
                    resId = R.string.weather_sunrise_value_negative;
                } else if (value > 0) {
                    resId = R.string.weather_sunrise_value_positive;
                } else {
                    resId = R.string.weather_sunrise_value_zero;
                }
                return context.getString(resId, Math.abs(value));
            }
        },
        SUNSET(4, -120, 120, R.string.weather_sunset, 0) {
            @Override
            public String getQuantity(Context context, int value) {
                int resId;
                if (value < 0) {
                    resId = R.string.weather_sunset_value_negative;
                } else if (value > 0) {
                    resId = R.string.weather_sunset_value_positive;
                } else {
                    resId = R.string.weather_sunset_value_zero;
                }
                return context.getString(resId, Math.abs(value));
            }
        };

        private int mId;

        /**
         * -120 and 120 fit in a byte (range -128 to 127), so the casts in the constructor keep
         * these values unchanged.
         */
        private byte mMin;
        private byte mMax;

        private int mTitleResId;
        private int[] mLabelResIds;

        Weather(int id, int min, int max, int titleResId, int... labelResIds) {
            mId = id;

            mMin = (byte) min;
            mMax = (byte) max;

            mTitleResId = titleResId;
            mLabelResIds = labelResIds;
        }

        public int getId() {
            return mId;
        }

        public byte getMin() {
            return mMin;
        }

        public byte getMax() {
            return mMax;
        }

        public String getTitle(Context context) {
            return context.getString(mTitleResId);
        }

        /**
         * OFF passes no labels, so varargs yields an empty array and the count is 0; TEMPERATURE
         * and WIND give 2, SUNRISE and SUNSET 1.
         */
        public int getValuesCount() {
            return mLabelResIds != null ? mLabelResIds.length : 0;
        }

        /**
         * A label id of 0 yields an empty string instead of a resource lookup.
         */
        public String getValueLabel(Context context, int index) {
            int labelResId = mLabelResIds[index];
            return labelResId != 0 ? context.getString(labelResId) : "";
        }

        public abstract String getQuantity(Context context, int value);

        /**
         * Linear search by id; any unknown id falls back to OFF rather than failing.
         */
        public static Weather fromId(int id) {
            for (Weather weather : values()) {
                if (weather.getId() == id) return weather;
            }
            return OFF;
        }
    }

    /*
      * Day
      */
    public static enum Day {
        SUNDAY(0),
        MONDAY(1),
        TUESDAY(2),
        WEDNESDAY(3),
        THURSDAY(4),
        FRIDAY(5),
        SATURDAY(6);

        /**
         * Equals the ordinal for every constant, 0 for SUNDAY up to 6 for SATURDAY.
         */
        private int mIndex;

        Day(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    /*
      * Action
      */
    public static class Action implements Parcelable {

        private String mDeviceId;
        private Device.Command mCommand;

        public void setDeviceId(String deviceId) {
            mDeviceId = deviceId;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public void setCommand(Device.Command command) {
            mCommand = command;
        }

        public Device.Command getCommand() {
            return mCommand;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Command is stored as its ordinal with -1 for null; the private Parcel constructor reads
         * the same two fields in the same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.mDeviceId);
            dest.writeInt(this.mCommand == null ? -1 : this.mCommand.ordinal());
        }

        public Action() {
        }

        private Action(Parcel in) {
            this.mDeviceId = in.readString();
            int tmpMCommand = in.readInt();
            this.mCommand = tmpMCommand == -1 ? null : Device.Command.values()[tmpMCommand];
        }

        public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
            public Action createFromParcel(Parcel source) {
                return new Action(source);
            }

            public Action[] newArray(int size) {
                return new Action[size];
            }
        };

        /**
         * Builds an action in one step; the device id given here is the key addAction stores it
         * under.
         */
        public static Action create(String deviceId, Device.Command command) {
            Action action = new Action();
            action.setCommand(command);
            action.setDeviceId(deviceId);
            return action;
        }
    }


}
