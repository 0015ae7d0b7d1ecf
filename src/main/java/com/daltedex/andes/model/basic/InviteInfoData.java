/*
 * Describes what an invite resolves to: a type string plus the group id, user id, live id and user
 * info that go with it. All fields are public and set once by the constructor.
 */
package com.daltedex.andes.model.basic;

import com.daltedex.andes.model.calllog.UserInfo;

public class InviteInfoData {

    /**
     * Constants for the type field. The constructor stores any string without checking it against
     * them.
     */
    public static final String QUERY_CODE_TYPE_GROUP = "group";
    public static final String QUERY_CODE_TYPE_USER = "user";
    public static final String QUERY_CODE_TYPE_LIVE = "live";

    public String groupid;
    public String type;
    public String userid;
    public String liveId;
    public UserInfo userInfo;

    /**
     * The argument order puts type first, then groupid, userid and liveId, which differs from the
     * field declaration order.
     */
    public InviteInfoData(String type, String groupid, String userid, String liveId, UserInfo info) {
        this.type = type;
        this.groupid = groupid;
        this.userid = userid;
        this.liveId = liveId;
        this.userInfo = info;
    }

    public String toString() {
        return "InviteInfoData{" +
                "groupid='" + groupid + '\'' +
                ", type='" + type + '\'' +
                ", userid='" + userid + '\'' +
                ", liveId='" + liveId + '\'' +
                ", userInfo=" + userInfo +
                '}';
    }
}
