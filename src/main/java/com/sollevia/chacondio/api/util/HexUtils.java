package com.sollevia.chacondio.api.util;

/**
 * Conversions between bytes and hex text, two digits per byte, high nibble first.
 */
public class HexUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
        // hide me
    }

    /**
     * Accepts upper and lower case; "" gives an empty array. A trailing odd digit is ignored.
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // "a7" gives (10 << 4) | 7 = 167, stored as (byte) -89.
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) | Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    /**
     * Uppercase, zero-padded: (byte) -15 gives "F1".
     */
    public static char[] encodeHex(byte... data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // >> sign-extends a negative byte, so the mask keeps only the high nibble: -15 >> 4 is
            // -1, and -1 & 0x0F is 15, giving 'F'.
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return out;
    }
}
