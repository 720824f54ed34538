/*
 * Converts between byte arrays and single-line Base64 text with Android's Base64, passing null
 * through unchanged in both directions.
 */
package com.nd.smartcan.commons.util.crypto;

import android.util.Base64;

/**
 * Text form of binary values (Base64 without line breaks), e.g. of encrypted fields.
 */
public final class CodecUtils {

    private CodecUtils() {
    }

    /**
     * Null gives null.
     */
    public static String encode(byte[] data) {
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Malformed Base64 text makes Base64.decode throw IllegalArgumentException.
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }
}
