/*
 * String ids for the twelve zodiac signs; each is the lowercase name of the matching
 * ConstellationEnum constant, so ConstellationEnum.getEnum accepts any of them.
 */
package com.daltedex.andes.actionmanager.personalinfo;

public class ConstellationConsts {
    public static final String AQUARIUS = "aquarius";
    public static final String PISCES = "pisces";
    public static final String ARIES = "aries";
    public static final String TAURUS = "taurus";
    public static final String GEMINI = "gemini";
    public static final String CANCER = "cancer";
    public static final String LEO = "leo";
    public static final String VIRGO = "virgo";
    public static final String LIBRA = "libra";
    public static final String SCORPIO = "scorpio";
    public static final String SAGITTARIUS = "sagittarius";
    public static final String CAPRICORN = "capricorn";
}
