/*
 * Holds the last reported state of one device channel and exposes it through typed readers. The
 * raw status arrives as hex and is kept as bytes; sensors also use the double, boolean and long
 * slots. Each Reader subclass interprets the same DeviceStatus for one device kind: switches,
 * dimmers and shutters read a two-byte slot per channel, doors read the first byte, RGB dimmers
 * the first three. The Parcelable support lets the object cross Android component boundaries, with
 * read and write kept in one field order.
 */
package com.sollevia.chacondio.api.model;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollevia.chacondio.api.R;
import com.sollevia.chacondio.api.util.ColorUtils;
import com.sollevia.chacondio.api.util.HexUtils;

import java.util.Locale;

public class DeviceStatus implements Parcelable {
    private String mDeviceId;
    private int mChannelId;
    private byte[] mStatus;
    private double mDouble;
    private boolean mBoolean;
    private long mLong;

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        // The channel id is the fifth decoded byte of the id, so the id must hold at least ten hex
        // digits; e.g. an id ending in "02" gives channel 2.
        mChannelId = HexUtils.hexStringToByteArray(deviceId)[4];
    }

    public int getChannelId() {
        return mChannelId;
    }

    public byte[] getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        // Status text is hex; each pair of digits becomes one byte of the array the readers index
        // into.
        mStatus = HexUtils.hexStringToByteArray(status);
    }

    public void setDouble(double value) {
        mDouble = value;
    }

    public double getDouble() {
        return mDouble;
    }

    public void setBoolean(boolean value) {
        mBoolean = value;
    }

    public boolean getBoolean() {
        return mBoolean;
    }

    public void setLong(long value) {
        mLong = value;
    }

    public long getLong() {
        return mLong;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, since a Parcel is read back
        // positionally; the boolean travels as a single byte.
        dest.writeString(mDeviceId);
        dest.writeInt(mChannelId);
        dest.writeByteArray(mStatus);
        dest.writeDouble(mDouble);
        dest.writeByte(mBoolean ? (byte) 1 : (byte) 0);
        dest.writeLong(mLong);
    }

    public DeviceStatus() {
    }

    /**
     * Reads in the same order writeToParcel wrote; mChannelId is restored directly rather than
     * re-derived from the id.
     */
    private DeviceStatus(Parcel in) {
        mDeviceId = in.readString();
        mChannelId = in.readInt();
        mStatus = in.createByteArray();
        mDouble = in.readDouble();
        mBoolean = in.readByte() != 0;
        mLong = in.readLong();
    }

    public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>() {
        public DeviceStatus createFromParcel(Parcel source) {
            return new DeviceStatus(source);
        }

        public DeviceStatus[] newArray(int size) {
            return new DeviceStatus[size];
        }
    };

    /**
     * Base for the typed views; it holds a replaceable reference to a DeviceStatus so one reader
     * can be reused across updates via setDeviceStatus.
     */
    public static class Reader {
        protected DeviceStatus mDeviceStatus;

        public Reader(DeviceStatus deviceStatus) {
            setDeviceStatus(deviceStatus);
        }

        public void setDeviceStatus(DeviceStatus deviceStatus) {
            mDeviceStatus = deviceStatus;
        }

        public int getChannelIndex() {
            // Channel ids start at 1; the index is clamped to 0..3, so channel 1 gives 0, channel
            // 0 gives 0 and channel 6 gives 3.
            int channelIndex = mDeviceStatus.getChannelId()-1;
            return Math.max(Math.min(3, channelIndex), 0);
        }

        public byte[] getData() {
            return mDeviceStatus.getStatus();
        }
    }

    /**
     * Extends SwitchReader, so a dimmer also answers isOn from the same per-channel slot.
     */
    public static class DimmerReader extends SwitchReader {
        public DimmerReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public int getDimmerValue() {
            // Level is the second byte of the channel's pair: for channel 2, index 1, that is
            // data[3].
            return getData()[getChannelIndex() * 2 + 1];
        }
    }

    public static class SwitchReader extends Reader {
        public SwitchReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public boolean isOn() {
            // State is the first byte of the channel's pair; any value of 1 or more counts as on,
            // while zero and negative bytes count as off.
            return getData()[getChannelIndex() * 2] >= 1;
        }
    }

    public static class ShutterReader extends Reader {
        public ShutterReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public int getPosition() {
            // Position is the second byte of the channel's pair, read as a signed byte.
            return getData()[getChannelIndex() * 2 + 1];
        }

        public int getPositionSmallDrawableResId() {
            ShutterPosition position = ShutterPosition.fromPosition(getPosition());
            // A null match yields 0 instead of a resource id.
            return position != null ? position.getSmallDrawableResId() : 0;
        }

        public int getPositionDrawableResId() {
            ShutterPosition position = ShutterPosition.fromPosition(getPosition());
            return position != null ? position.getDrawableResId() : 0;
        }

        public int getPositionBigDrawableResId() {
            ShutterPosition position = ShutterPosition.fromPosition(getPosition());
            return position != null ? position.getBigDrawableResId() : 0;
        }

        public ShutterMotorStatus getStatus() {
            return ShutterMotorStatus.fromValue(getData()[getChannelIndex() * 2]);
        }

        public enum ShutterMotorStatus {
            STOPPED(0),
            FORWARD(1),
            BACKWARD(2);

            private int mValue;

            ShutterMotorStatus(int value) {
                mValue = value;
            }

            /**
             * Any byte that is not 0, 1 or 2 falls back to STOPPED rather than null.
             */
            public static ShutterMotorStatus fromValue(byte value) {
                for(ShutterMotorStatus status : values()) {
                    if(status.mValue == value) {
                        return status;
                    }
                }
                return STOPPED;
            }
        }

        /**
         * Each constant spans an inclusive range of positions, with -1 meaning that bound is open:
         * CLOSE takes everything up to 4, MIDDLE 5 to 95, OPEN 96 and above.
         */
        public enum ShutterPosition {
                 //  lo   hi         small                         normal                                   big
            CLOSE(-1,   4, R.drawable.ico_shutter_position_close_small, R.drawable.ico_shutter_position_close,     R.drawable.ico_shutter_position_close_big),
            MIDDLE( 5,  95, R.drawable.ico_shutter_position_middle_small, R.drawable.ico_shutter_position_middle, R.drawable.ico_shutter_position_middle_big),
            OPEN   (96,  -1,  R.drawable.ico_shutter_position_open_small,  R.drawable.ico_shutter_position_open,    R.drawable.ico_shutter_position_open_big);


            private final int mLowValue;
            private final int mHighValue;

            private final int mSmallDrawableResId;
            private final int mDrawableResId;
            private final int mBigDrawableResId;

            ShutterPosition(int lowValue, int highValue, int smallDrawableResId, int drawableResId, int bigDrawableResId) {
                mLowValue = lowValue;
                mHighValue = highValue;
                mSmallDrawableResId = smallDrawableResId;
                mDrawableResId = drawableResId;
                mBigDrawableResId = bigDrawableResId;
            }

            public static ShutterPosition fromPosition(int position) {
                for(ShutterPosition shutterPosition : values()) {
                    // Constants are tested in declaration order and the first whose bounds hold
                    // wins; e.g. 50 fails CLOSE's upper bound of 4 and matches MIDDLE.
                    if((shutterPosition.mLowValue == -1 || shutterPosition.mLowValue <= position) &&
                       (shutterPosition.mHighValue == -1 || shutterPosition.mHighValue >= position)) {
                        return shutterPosition;
                    }
                }
                return null;
            }

            public int getSmallDrawableResId() {
                return mSmallDrawableResId;
            }

            public int getDrawableResId() {
                return mDrawableResId;
            }

            public int getBigDrawableResId() {
                return mBigDrawableResId;
            }
        }
    }

    public static class DoorReader extends Reader {
        public enum DoorStatus {
            UNKNOWN(0, R.string.status_door_unknown),
            OPENED(2, R.string.status_door_opened),
            CLOSED(1, R.string.status_door_closed);

            private final byte mValue;
            private final int mTextResId;

            DoorStatus(int value, int textResId) {
                mValue = (byte)value;
                mTextResId = textResId;
            }

            /**
             * Only 1 (closed) and 2 (opened) name a real state; every other byte, including 0,
             * returns UNKNOWN.
             */
            public static DoorStatus fromValue(byte value) {
                for(DoorStatus status : values()) {
                    if(status.mValue == value) {
                        return status;
                    }
                }
                // error
                return UNKNOWN;
            }

            public int getTextResId() {
                return mTextResId;
            }

            public String getText(Context context) {
                return context.getString(mTextResId);
            }
        }

        public DoorReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public DoorStatus getStatus() {
            // A door has one state, so only byte 0 is read and the channel index is ignored.
            return DoorStatus.fromValue(getData()[0]);
        }
    }

    public static class RGBDimmerReader extends Reader {
        public RGBDimmerReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public int getColor() {
            byte[] data = getData();
            // Bytes 0, 1 and 2 are red, green and blue as percentages scaled to 0..255; e.g. 50
            // gives 0.5 * 255 = 127 after truncation.
            final float r = (data[0]/100.0f);
            final float g = (data[1]/100.0f);
            final float b = (data[2]/100.0f);
            return Color.rgb((int)(r*0xFF), (int)(g*0xFF), (int)(b*0xFF));
        }

        public boolean isOn() {
            return ColorUtils.luminance(getColor()) > 0;
        }
    }

    /**
     * Temperature readers ignore the status bytes and use the double, long and boolean slots set
     * separately.
     */
    public static class TemperatureReader extends Reader {
        public TemperatureReader(DeviceStatus deviceStatus) {
            super(deviceStatus);
        }

        public double getTemperature() {
            return mDeviceStatus.getDouble();
        }

        public String getTemperatureString() {
            // Two decimals in the default locale plus a degree sign, so 21.5 gives "21.50°" (or
            // "21,50°" where a comma is the decimal mark).
            return String.format(Locale.getDefault(), "%.2f\u00b0", getTemperature());
        }

        public long getLastUpdateTimestamp() {
            return mDeviceStatus.getLong() * 1000L; // in seconds; from seconds to milliseconds
        }

        public boolean isActive() {
            return mDeviceStatus.getBoolean();
        }

        public static String getNoValueTemperatureString(Context context) {
            return context.getString(R.string.temperature_sensor_no_value);
        }
    }
}
