/*
 * Thin wrappers around android.util.Base64. encode always emits a single line with no breaks.
 * encodeWebSafe switches to the URL-safe alphabet and can drop the '=' padding. decode turns the
 * platform's IllegalArgumentException into the checked Base64DecoderException, so callers must
 * handle bad input.
 */
package com.android.vending.util;

/**
 * Base64 on top of android.util.Base64, without line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /** Web-safe alphabet ('-' and '_'); without padding unless doPadding. */
    public static String encodeWebSafe(byte[] data, boolean doPadding) {
        // NO_WRAP keeps this output on one line, as in encode. For example, two input bytes give
        // three characters when doPadding is false, and four ending in '=' when it is true.
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding) {
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(data, flags);
    }

    /**
     * DEFAULT flags expect the standard alphabet. The rethrown exception carries only the
     * platform's message and not the original cause.
     */
    public static byte[] decode(String source) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
