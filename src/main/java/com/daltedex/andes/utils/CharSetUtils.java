/*
 * Rejects any text that contains UTF-16 surrogate code units, 0xD800 to 0xDFFF.
 */
package com.daltedex.andes.utils;

public class CharSetUtils {
    public static boolean isAcceptableString(String str) {
        // Empty input is accepted. Any surrogate, even half of a valid pair as in most emoji,
        // makes the result false.
        if (!TextUtils.isEmpty(str)) {
            final int len = str.length();
            for (int i = 0; i < len; i++) {
                char ch = str.charAt(i);
                if (!isAcceptableChar(ch)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isAcceptableChar(char ch) {
        if (ch <= 0xd7ff || ch >= 0xe000) {
            return true;
        }
        return false;
    }
}
