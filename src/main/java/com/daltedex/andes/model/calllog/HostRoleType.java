/*
 * Int codes 0 to 2 for a host role, stored in CallLogInfo.hostRole.
 */
package com.daltedex.andes.model.calllog;

public class HostRoleType {
    public static final int CALLER = 0;
    public static final int CALLEE = 1;
    public static final int GROUP_CHAT = 2;
}
