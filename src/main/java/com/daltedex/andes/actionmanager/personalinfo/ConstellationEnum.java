/*
 * Twelve zodiac signs that can be looked up from their names in any letter case.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import java.util.Locale;

public enum ConstellationEnum {
    AQUARIUS,
    PISCES,
    ARIES,
    TAURUS,
    GEMINI,
    CANCER,
    LEO,
    VIRGO,
    LIBRA,
    SCORPIO,
    SAGITTARIUS,
    CAPRICORN;

    /**
     * Unknown names throw IllegalArgumentException; Locale.ROOT keeps the upper-casing independent
     * of the device locale.
     */
    public static ConstellationEnum getEnum(String input) {
        return ConstellationEnum.valueOf(input.toUpperCase(Locale.ROOT));
    }
}
