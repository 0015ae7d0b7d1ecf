/*
 * Holds one group: an id, a name, a bit-field attribute, a join time and a member list. The
 * ID_FIELD to SILENT_FIELD constants number fields 1 to 5 and are not used inside this class. The
 * attribute packs bit 0 as silent, bit 1 as one-vs-all, and bits 2 and 3 as a visibility value.
 */
package com.daltedex.andes.model.calllog;

import java.util.ArrayList;

public class GroupInfo {
    public static final int ID_FIELD = 1;
    public static final int NAME_FIELD = 2;
    public static final int ATTIBUTE_FIELD = 3;
    public static final int JOIN_TIMESTAMP_FIELD = 4;
    public static final int SILENT_FIELD = 5;

    public String id;
    public String name;
    public long attribute;

    public long joinTimeStamp;
    public static final long GROUP_ATTRIBUTE_SILENT_MASK = 0x01;
    public static final long GROUP_ATTRIBUTE_ONE_VS_ALL_MASK = 0x02;
    /**
     * Visibility is a two-bit value, not a single flag, so compare attribute &
     * GROUP_ATTRIBUTE_VISIBLE_MASK against the three values below. For example, an attribute of
     * 0x09 gives 0x08, which is VISIBLE_ALL, and 0x09 & 0x01 is also set, so the group is silent
     * as well.
     */
    public static final long GROUP_ATTRIBUTE_VISIBLE_MASK = 0x0C;

    public static final long GROUP_ATTRIBUTE_VISIBLE_UNKNOWN = 0x0;
    public static final long GROUP_ATTRIBUTE_VISIBLE_ONLY_FRD = 0x04;
    public static final long GROUP_ATTRIBUTE_VISIBLE_ALL = 0x08;

    public static final String USER_INFO_SPLITTER = ";";
    /**
     * getUserList returns this list itself, so a caller that changes the returned list changes
     * this group.
     */
    private ArrayList<UserInfo> mUserList = new ArrayList<>();

    public ArrayList<UserInfo> getUserList() {
        return mUserList;
    }

    public GroupInfo(){
        attribute = 0L;
        joinTimeStamp = 0L;
    }


    /**
     * Null users are skipped, but duplicates are not, so the same user can be added twice.
     */
    public void addUser(UserInfo info){
        if (info != null){
            mUserList.add(info);
        }
    }

    /**
     * Removes the first entry equal to info. UserInfo does not override equals, so only the same
     * instance matches.
     */
    public void removeUser(UserInfo info){
        if (info != null){
            mUserList.remove(info);
        }
    }

    /**
     * A group counts as valid only when it has a non-empty id. The name and members are not
     * checked.
     */
    public boolean isValid() {
        return id != null && !id.isEmpty();
    }

    @Override
    public String toString() {
        return "GroupInfo{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", attribute=" + attribute +
                ", joinTimeStamp=" + joinTimeStamp +
                ", mUserList=" + mUserList +
                '}';
    }
}
