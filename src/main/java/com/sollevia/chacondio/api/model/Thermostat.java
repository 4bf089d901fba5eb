/*
 * Holds one thermostat's settings: id, name, type, optional sensor, clamped adjustment and delay,
 * a list of receiver device ids, and a grid of planification slots, four per day for seven days,
 * built by the constructor. toMap flattens receivers and slots into delimited strings through
 * makeReceiversString and makePlanificationSlotsString, while writeToParcel and the private Parcel
 * constructor carry the same state in one fixed field order. PlanificationSlot keeps a time as
 * minutes since midnight plus a single value used either as temperature or as mode, and Type maps
 * the numeric type to a name resource.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.api.R;
import com.sollevia.common.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Thermostat implements Parcelable {

    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        @Override
        public Thermostat createFromParcel(Parcel source) {
            return new Thermostat(source);
        }

        @Override
        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };
    /**
     * Slots per day; seven days times four gives the 28 slots the constructor builds.
     */
    public static final int NB_PLANIFICATION_GROUP = 4;

    public static final int DELAY_MIN = 0;
    public static final int DELAY_MAX = 60;

    public static final double ADJUST_MIN = -6.0;
    public static final double ADJUST_MAX = 6.0;

    private int mId;
    private String mName;
    private Type mType;
    private ArrayList<PlanificationSlot> mPlanificationSlots;

    private String mSensor;
    private double mAdjust;
    private int mDelay;

    /**
     * Clamps into [0, 60], e.g. 75 becomes 60 and -5 becomes 0.
     */
    public void setDelay(int delay) {
        this.mDelay = Math.min(Math.max(delay, DELAY_MIN), DELAY_MAX);
    }

    /**
     * Clamps into [-6.0, 6.0], e.g. 7.5 becomes 6.0 and -8.0 becomes -6.0.
     */
    public void setAdjust(double adjust) {
        this.mAdjust = Math.min(Math.max(adjust, ADJUST_MIN), ADJUST_MAX);
    }

    private ArrayList<String> mReceivers;

    /**
     * Slots are stored day-major: index = day * 4 + group, so day 2 group 1 is slot 9.
     * getPlanificationSlot relies on this layout.
     */
    public Thermostat() {
        mReceivers = new ArrayList<String>();
        mPlanificationSlots = new ArrayList<PlanificationSlot>(7 * NB_PLANIFICATION_GROUP);
        // Each slot gets its day number up front with time 0 (00:00) and value 0, so encoding
        // works before any slot is edited.
        for (int day = 0; day < 7; day++) {
            for (int group = 0; group < NB_PLANIFICATION_GROUP; group++) {
                mPlanificationSlots.add(new PlanificationSlot(day));
            }
        }
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getSensor() {
        return mSensor;
    }

    public void setSensor(String sensor) {
        this.mSensor = sensor;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }


    /**
     * Read-only view over the live list: callers cannot modify it, but later changes made through
     * addReceiver and the others show up in it.
     */
    public List<String> getReceivers() {
        return Collections.unmodifiableList(mReceivers);
    }

    /**
     * Skips ids already present, so this path keeps receivers unique; setReceivers copies its
     * input as given, duplicates included.
     */
    public void addReceiver(String deviceId) {
        if (!mReceivers.contains(deviceId)) {
            mReceivers.add(deviceId);
        }
    }

    public void clearReceivers() {
        mReceivers.clear();
    }

    public void setReceivers(Collection<String> devicesId) {
        mReceivers.clear();
        mReceivers.addAll(devicesId);
    }

    public void removeReceiver(String deviceId) {
        mReceivers.remove(deviceId);
    }

    public double getAdjust() {
        return mAdjust;
    }

    public int getDelay() {
        return mDelay;
    }

    /**
     * Both indices are checked before the lookup; day 6 group 3 gives 6*4+3 = 27, the last of the
     * 28 slots.
     */
    public PlanificationSlot getPlanificationSlot(int day, int group) {
        if (group < 0 || group >= NB_PLANIFICATION_GROUP) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "group %d is not in range [0,%d]", group, NB_PLANIFICATION_GROUP));
        }
        if (day < 0 || day > 6) {
            throw new IllegalArgumentException(String.format(Locale.getDefault(),
                    "day %d is not in range [0,6]", day));
        }
        return mPlanificationSlots.get(day * NB_PLANIFICATION_GROUP + group);
    }

    /**
     * Null and the empty-device id both count as having no sensor.
     */
    public boolean hasSensor() {
        return mSensor != null && !Device.EMPTY_DEVICE_ID.equals(mSensor);
    }

    /**
     * Requires a type other than NONE and at least one receiver.
     */
    public boolean isUsed() {
        return mType != Type.NONE && mReceivers.size() > 0;
    }

    /*
     * Converters
     */
    private String makeReceiversString() {
        StringBuilder sb = new StringBuilder();
        if (mReceivers != null) {
            Iterator<String> it = mReceivers.iterator();
            while (it.hasNext()) {
                String deviceId = it.next();
                sb.append(deviceId);
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins every slot's encoding with ";" in day-major order, each as day,HH:MM,value, e.g. day 2
     * at 07:05 with value 19 gives "2,07:05,19".
     */
    private String makePlanificationSlotsString() {
        StringBuilder sb = new StringBuilder();
        if (mPlanificationSlots != null) {
            Iterator<PlanificationSlot> it = mPlanificationSlots.iterator();
            while (it.hasNext()) {
                PlanificationSlot slot = it.next();
                slot.encode(sb);
                if (it.hasNext()) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Expects a type to be set, since its numeric value is read directly; the type goes out as
     * that number, not its name.
     */
    public void toMap(Map<String, Object> params) {
        params.put("id", getId());
        params.put("name", getName());
        params.put("type", getType().mValue);
        params.put("sensor", getSensor());
        params.put("delay", getDelay());
        params.put("adjust", getAdjust());
        params.put("receivers", makeReceiversString());
        params.put("plans", makePlanificationSlotsString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the private Parcel constructor; slots go as a typed list so their count
     * travels with them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mName);
        ParcelUtils.writeEnum(dest, this.mType);
        dest.writeString(this.mSensor);
        dest.writeDouble(this.mAdjust);
        dest.writeInt(this.mDelay);
        dest.writeStringList(this.mReceivers);
        dest.writeTypedList(this.mPlanificationSlots);
    }

    private Thermostat(Parcel in) {
        this.mId = in.readInt();
        this.mName = in.readString();
        this.mType = ParcelUtils.readEnum(in, Type.class);
        this.mSensor = in.readString();
        this.mAdjust = in.readDouble();
        this.mDelay = in.readInt();
        this.mReceivers = in.createStringArrayList();
        // The slot list is rebuilt from the parcel, so its size is whatever was written rather
        // than a fresh grid.
        this.mPlanificationSlots = in.createTypedArrayList(PlanificationSlot.CREATOR);
    }

    /*
     * Planification Slot
     */
    public static class PlanificationSlot implements Parcelable {

        private int mDay;

        /**
         * Minutes since midnight, 0 to 1439; e.g. 07:30 is stored as 450.
         */
        private int mTime;

        /**
         * One field serves as both temperature and mode value, so setTemperature and setMode
         * overwrite each other.
         */
        private int mValue;

        public PlanificationSlot(int day) {
            mDay = day;
        }

        public PlanificationSlot() {
        }

        /**
         * "07:30" yields 450; text without exactly one colon leaves the time unchanged, and
         * non-numeric parts make Integer.parseInt throw NumberFormatException.
         */
        public void setTime(String time) {
            String[] tms = time.split(":");
            if (tms.length == 2) {
                setTime(Integer.parseInt(tms[0]), Integer.parseInt(tms[1]));
            }
        }

        /**
         * An out-of-range hour or minute is ignored and the previous time kept.
         */
        public void setTime(int hour, int minute) {
            if (hour >= 0 && minute >= 0 && hour < 24 && minute < 60) {
                this.mTime = hour * 60 + minute;
            }
        }

        /**
         * Zero-padded, so 450 minutes formats as "07:30".
         */
        public String getTime() {
            return String.format("%02d:%02d", getHour(), getMinute());
        }

        public int getHour() {
            return mTime / 60;
        }

        public int getMinute() {
            return mTime % 60;
        }

        public int getTemperature() {
            return mValue;
        }

        public void setTemperature(int temperature) {
            setValue(temperature);
        }

        public ThermostatStatus.Mode getMode() {
            return ThermostatStatus.Mode.fromValue(mValue);
        }

        public void setMode(ThermostatStatus.Mode mode) {
            setValue(mode.getValue());
        }

        public void setValue(int value) {
            this.mValue = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes day,HH:MM,value; makePlanificationSlotsString in the outer class is its only
         * caller.
         */
        private void encode(StringBuilder sb) {
            sb.append(mDay);
            sb.append(',');
            sb.append(getTime());
            sb.append(',');
            sb.append(mValue);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mDay);
            dest.writeInt(this.mTime);
            dest.writeInt(this.mValue);
        }

        private PlanificationSlot(Parcel in) {
            this.mDay = in.readInt();
            this.mTime = in.readInt();
            this.mValue = in.readInt();
        }

        public static final Creator<PlanificationSlot> CREATOR = new Creator<PlanificationSlot>() {
            @Override
            public PlanificationSlot createFromParcel(Parcel source) {
                return new PlanificationSlot(source);
            }

            @Override
            public PlanificationSlot[] newArray(int size) {
                return new PlanificationSlot[size];
            }
        };
    }

    /*
    * Type
    */
    public static enum Type {

        NONE(0, R.string.thermostat_type_none),

        NORMAL(1, R.string.thermostat_type_normal),

        PILOT(2, R.string.thermostat_type_pilot);

        private int mValue;
        private int mNameResId;

        Type(int value, int nameResId) {
            mValue = value;
            mNameResId = nameResId;
        }

        /**
         * Unknown values fall back to NONE rather than failing.
         */
        public static Type fromValue(int value) {
            for (Type type : Type.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            return NONE;
        }

        public int getNameResId() {
            return mNameResId;
        }

        public String getName(Context context) {
            return context.getString(mNameResId);
        }
    }
}
