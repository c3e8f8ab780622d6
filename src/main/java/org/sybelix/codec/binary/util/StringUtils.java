package org.sybelix.codec.binary.util;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    private static IllegalStateException newIllegalStateException(String charsetName, UnsupportedEncodingException e) {
        return new IllegalStateException(charsetName + ": " + e);
    }

    public static String newStringUtf8(byte[] bytes) {
        return newString(bytes, "UTF-8");
    }

    public static String newString(byte[] bytes, String charsetName) {
        // Null input gives null rather than an exception.
        if (bytes == null) {
            return null;
        } else {
            try {
                return new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                // The checked charset failure is rethrown unchecked. The message joins the charset
                // name and the cause text.
                throw newIllegalStateException(charsetName, e);
            }
        }
    }
}
