/*
 * Carries a configuration reply for one device: which command it answers, keyed by the command's
 * wire string, and its payload decoded from hex into bytes.
 */
package com.sollevia.chacondio.api.model;

import com.sollevia.chacondio.api.util.HexUtils;

public class DeviceConfig {
    public enum Command {
        LIMITS("limits"),
        FIRMWARE_VERSION("fwver");

        private String mValue;

        Command(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Exact, case-sensitive match on the wire string such as "fwver"; null when nothing
         * matches.
         */
        public static Command fromValue(String value) {
            for(Command cmd : values()) {
                if(cmd.getValue().equals(value)) {
                    return cmd;
                }
            }
            return null;
        }
    }

    private String mDeviceId;
    private Command mCommand;
    private byte[] mValues;

    public Command getCommand() {
        return mCommand;
    }

    public void setCommand(Command command) {
        mCommand = command;
    }

    public byte[] getValues() {
        return mValues;
    }

    /**
     * Takes hex text and stores the decoded bytes, so getValues returns binary data rather than
     * the original string.
     */
    public void setValues(String values) {
        mValues = HexUtils.hexStringToByteArray(values);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
