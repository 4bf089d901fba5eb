/*
 * Models one radio frame exchanged with devices, as parsed from or written back to a hex string.
 * fromRawBuffer splits an incoming frame into fields, make builds an outgoing frame for a device,
 * and toString serialises the fields back in the same byte layout. Unset fields keep their empty
 * defaults, which isEmpty checks for.
 */
package com.sollevia.chacondio.api.model;

import com.sollevia.chacondio.api.util.HexUtils;

import java.util.Arrays;

public class RFBuffer {
    private static final String EMPTY_DEVICE_ID = "0000000000";
    private static final String EMPTY_PRODUCT_ID = "00000000";

    private String mDeviceId = EMPTY_DEVICE_ID;
    private String mProductId = EMPTY_PRODUCT_ID;
    public byte mButtonId;
    private Device.Model mModel = Device.Model.NULL;
    private byte mBatteryLevel;
    private byte mMaxRepeat;
    private byte mRepeatCount;
    private Device.Command mCommand = Device.Command.NULL;
    private byte[] mData;

    public static RFBuffer fromRawBuffer(final String rawBuffer) {
        RFBuffer buffer = new RFBuffer();
        // Needs at least 20 hex digits (10 bytes); shorter or null input returns the all-default
        // buffer. Layout: bytes 0-4 device id, 0-3 product id, byte 4 button, then model, battery,
        // max repeat, repeat count, opcode, and any trailing bytes as data.
        if (rawBuffer != null && rawBuffer.length() >= 20) {
            byte[] bytes = HexUtils.hexStringToByteArray(rawBuffer);
            buffer.mDeviceId = rawBuffer.substring(0, 10);
            buffer.mProductId = rawBuffer.substring(0, 8);
            buffer.mButtonId = bytes[4];
            buffer.mModel = Device.Model.fromId(bytes[5]);
            buffer.mBatteryLevel = bytes[6];
            buffer.mMaxRepeat = bytes[7];
            buffer.mRepeatCount = bytes[8];
            buffer.mCommand = Device.Command.fromOpCode(bytes[9]);
            buffer.mData = bytes.length > 10 ? Arrays.copyOfRange(bytes, 10, bytes.length) : null;
        }
        return buffer;
    }

    public static RFBuffer make(final Device device, final Device.Command cmd, final byte... data) {
        RFBuffer buffer = new RFBuffer();
        buffer.mDeviceId = device.getId();
        // Outgoing frames carry fixed header values; product and button ids stay at their
        // defaults.
        buffer.mModel = Device.Model.EASYLINK;
        buffer.mBatteryLevel = 33;
        buffer.mMaxRepeat = 2;
        buffer.mRepeatCount = 0;
        buffer.mCommand = cmd;
        buffer.mData = data;
        return buffer;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getProductId() {
        return mProductId;
    }

    public byte getButtonId() {
        return mButtonId;
    }

    public Device.Model getModel() {
        return mModel;
    }

    public int getBatteryLevel() {
        // Raw levels 17..30 map linearly onto 0..100 and are clamped; e.g. raw 23 gives (6*100)/13
        // = 46, and the 33 used by make gives 100.
        return Math.max(Math.min((mBatteryLevel - 17)*100/13, 100), 0);
    }

    public byte getMaxRepeat() {
        return mMaxRepeat;
    }
    public byte getRepeatCount() {
        return mRepeatCount;
    }

    public Device.Command getCommand() {
        return mCommand;
    }

    public byte[] getData() {
        return mData;
    }

    public boolean isEmpty() {
        return EMPTY_DEVICE_ID.equals(mDeviceId) && EMPTY_PRODUCT_ID.equals(mProductId) &&
                mModel == Device.Model.NULL && mBatteryLevel == 0 && mMaxRepeat == 0 && mRepeatCount == 0 &&
                mCommand == Device.Command.NULL && mData == null;
    }

    @Override
    public String toString() {
        // Device id first, then five header bytes in hex, then data; product and button ids are
        // not written separately because they sit inside the device id.
        return String.format("%s%s%s", mDeviceId,
                              new String(HexUtils.encodeHex(mModel.getId(), mBatteryLevel, mMaxRepeat, mRepeatCount, mCommand.getOpCode())),
                              (mData != null ? new String(HexUtils.encodeHex(mData)) : ""));
    }
}
