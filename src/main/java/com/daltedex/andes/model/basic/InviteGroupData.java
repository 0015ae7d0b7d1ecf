/*
 * Holds a group id and name together with the UserInfo array of its members. The array is kept as
 * passed, not copied.
 */
package com.daltedex.andes.model.basic;

import com.daltedex.andes.model.calllog.UserInfo;

public class InviteGroupData {
    public String groupid;
    public String groupName;
    public UserInfo[] userInfos;

    public InviteGroupData(String groupid, String groupName, UserInfo[] userInfos){
        this.groupid = groupid;
        this.groupName = groupName;
        this.userInfos = userInfos;
    }
}
