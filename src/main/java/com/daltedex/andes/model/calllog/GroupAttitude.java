/*
 * Three int codes, 0 to 2, for a group attitude. Nothing in this class stores or checks them.
 */
package com.daltedex.andes.model.calllog;

public class GroupAttitude {
    public static final int OPEN_TO_RECEIVE = 0;
    public static final int AVOID_DISTURBING = 1;
    public static final int QUIT = 2;
}
