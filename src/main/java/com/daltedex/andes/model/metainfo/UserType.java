/*
 * Integer codes that classify a user; the shifted expressions are ordinary constants, for example
 * 1 << 2 is 4.
 */
package com.daltedex.andes.model.metainfo;

/**
 * 定义用户类型
 */
public class UserType {
    public static final int USER_TYPE_ORDINARY_STRANGER = 0;

    public static final int USER_TYPE_CONTACT_MATE = 1;

    /**
     * Evaluates to 4; with the literal 6 and the deprecated values 2, 3, 5 and 7 below, every code
     * in this class is distinct.
     */
    public static final int USER_TYPE_HOST_USER = 1 << 2;

    public static final int USER_TYPE_CONTACT_ANDES = 6;

    public static final int USER_TYPE_ECHO_SEEK_INVITER = 8;

    public static final int USER_TYPE_ECHO_SEEK_INVITEE = 9;

    @Deprecated
    public static final int USER_TYPE_ECHO_STRANGER = 1 << 1;

    @Deprecated
    public static final int USER_TYPE_ECHO_MATE = 1 << 1 | 1;

    @Deprecated
    public static final int USER_TYPE_CONTACT_ECHO_MATE = 1 << 2 | 1;

    @Deprecated
    public static final int USER_TYPE_CONTACT_ANDES_ECHO = 1 << 2 | 1 << 1 | 1;
}
