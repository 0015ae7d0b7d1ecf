/*
 * Classifies the characters of a search query by scanning it one char at a time: ASCII letters
 * after lower-casing, decimal digits, and chars in the CJK Unified Ideographs block 0x4E00–0x9FFF.
 * needEngineSearch combines only the letter and digit tests, so a query made only of Chinese
 * characters or punctuation, such as "张三", returns false.
 */
package com.daltedex.andes.utils;

/**
 * What a search query holds: letters, digits, Chinese characters.
 */
public class SearchUtil {

    public static boolean isChineseChar(char c) {
        return c >= 0x4E00 && c <= 0x9FFF;
    }

    public static boolean hasLetterInput(String query) {
        for (int i = 0; i < query.length(); i++) {
            char c = Character.toLowerCase(query.charAt(i));
            // Only a–z count, so accented or other-script letters do not make the query a letter
            // query.
            if (c >= 'a' && c <= 'z') {
                return true;
            }
        }
        return false;
    }

    public static boolean isQueryContainDigit(String query) {
        for (int i = 0; i < query.length(); i++) {
            if (Character.isDigit(query.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isQueryContainsChinese(String query) {
        for (int i = 0; i < query.length(); i++) {
            if (isChineseChar(query.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The name engine matches letters (names, pinyin) and digits. */
    public static boolean needEngineSearch(String query) {
        return hasLetterInput(query) || isQueryContainDigit(query);
    }
}
