/*
 * Holds the app's permission name strings as constants, so code can refer to these permissions by
 * field instead of literal.
 */
package com.daltedex.walkietalkie;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.daltedex.walkietalkie.permission.C2D_MESSAGE";
        public static final String walkietalkie="getui.permission.GetuiService.com.daltedex.walkietalkie";
        public static final String MIPUSH_RECEIVE="com.daltedex.walkietalkie.permission.MIPUSH_RECEIVE";
    }
}
