/*
 * Null-safe string helpers. equals and join pass straight to Android's TextUtils, and countLength
 * measures text for limits where each non-ASCII char weighs two.
 */
package com.daltedex.andes.utils;

import android.text.Editable;

/**
 * String helpers.
 */
public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    public static String join(CharSequence delimiter, Iterable<?> tokens) {
        return android.text.TextUtils.join(delimiter, tokens);
    }

    /** Length of the text where a non-ASCII (e.g. Chinese) character counts as two. */
    public static int countLength(Editable text) {
        int length = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                // For example, "ab张" counts 1 + 1 + 2 = 4; a null text gives 0.
                length += text.charAt(i) < 0x80 ? 1 : 2;
            }
        }
        return length;
    }
}
