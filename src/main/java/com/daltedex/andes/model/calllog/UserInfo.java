/*
 * Holds a user's profile: ids, phone, nickname, avatar path, gender, constellation, a rate count,
 * one EchoTagData and an ordered tag list. The constructor copies the given tag array into a new
 * ArrayList. Later changes to that array therefore do not reach this object, and a null array
 * yields an empty list. isTagEmpty checks only the single echoTagData, not sortedTagList.
 */
package com.daltedex.andes.model.calllog;

import com.daltedex.andes.model.basic.EchoTagData;

import java.util.ArrayList;

public class UserInfo {
    /**
     * Constants numbered 0 to 3 for user types. No field in this class holds one.
     */
    public static final int USER_TYPE_ORDINARY_STRANGER = 0;
    public static final int USER_TYPE_CONTACT_MATE = 1;
    public static final int USER_TYPE_ECHO_STRANGER = 2;
    public static final int USER_TYPE_ECHO_MATE = 3;

    public String phoneNumber;
    public String userId;
    public String nickName;
    public String avatarImagePath;
    public String gender;
    public String constellation;
    public EchoTagData echoTagData;
    public int rateCount;
    public ArrayList<String> sortedTagList;

    public UserInfo(String userId, String nickName, String phoneNumber, String avatarImagePath,
                    String gender, String constellation, String[] sortedTagList, int rateCount, EchoTagData echoTagData) {
        this.userId = userId;
        this.nickName = nickName;
        this.phoneNumber = phoneNumber;
        this.avatarImagePath = avatarImagePath;
        this.gender = gender;
        this.constellation = constellation;
        this.sortedTagList = new ArrayList<>();
        if (sortedTagList != null) {
            for (String tag : sortedTagList) {
                this.sortedTagList.add(tag);
            }
        }
        this.rateCount = rateCount;
        this.echoTagData = echoTagData;
    }

    public boolean isTagEmpty() {
        return (echoTagData == null || echoTagData.isEmpty());
    }

    /**
     * Prints rateCount inside quotes like the string fields, and prints sortedTagList in its list
     * form or as null.
     */
    public String toString() {
        return "UserInfo{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatarImagePath='" + avatarImagePath + '\'' +
                ", echoTagData='" + echoTagData + '\'' +
                ", gender='" + gender + '\'' +
                ", rateCount='" + rateCount + '\'' +
                ", sortedTagList='" + (sortedTagList == null ? null : sortedTagList.toString()) + '\'' +
                '}';
    }
}
