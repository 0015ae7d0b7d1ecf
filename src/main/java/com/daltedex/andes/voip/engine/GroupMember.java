/*
 * Holds one participant of a group call, built from a JSON object with id, phone, status and
 * silent keys, from an id and phone pair, or copied from another member. Later JSON or member
 * snapshots are merged in through update. Update only touches join status and silence, and only
 * when the ids match ignoring case. A member whose id could not be read keeps an empty id, which
 * isNull reports. getId drops everything from the first @ onward, while getUri returns the full
 * id.
 */
package com.daltedex.andes.voip.engine;

import android.text.TextUtils;

import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember implements IGroupMember {

    // Join Status
    public static final int JOIN_STATUS_WAIT = 1;
    public static final int JOIN_STATUS_MEMBER = 2;

    private String mId;
    private String mPhoneNumber;
    /**
     * 0 marks a member whose JSON lacked an id; isWaitState returns false for it.
     */
    private int mJoinStatus;
    private boolean mIsSilent;

    public GroupMember(JSONObject member){
        try {
            mId = member.getString("id");
            mPhoneNumber = member.optString("phone");
            mJoinStatus = 0;
            // Any status other than MEMBER, compared ignoring case, counts as waiting, including a
            // missing key: "member" gives JOIN_STATUS_MEMBER, while "invited" or no status gives
            // JOIN_STATUS_WAIT.
            if("MEMBER".equalsIgnoreCase(member.optString("status"))){
                mJoinStatus = JOIN_STATUS_MEMBER;
            } else {
                mJoinStatus = JOIN_STATUS_WAIT;
            }
            if(member.optBoolean("silent")){
                mIsSilent = true;
            } else {
                mIsSilent = false;
            }
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
            // Means user is invalid.
            mId = "";
            mPhoneNumber = "";
            mJoinStatus = 0;
            mIsSilent = true;
        }
    }

    public GroupMember(GroupMember g){
        if(this.equals(g)){
            return;
        }
        // A rejected source leaves every field of the new member at its default, so mId stays null
        // and isNull returns true.
        if(g.mId == null || g.mPhoneNumber == null){
            LogUtil.e("VOIPENGINE", "Invalid " + g);
            return;
        }
        if(g.mId.isEmpty()){
            LogUtil.e("VOIPENGINE", "Invalid " + g);
            return;
        }
        this.mId = g.mId;
        this.mPhoneNumber = g.mPhoneNumber;
        this.mJoinStatus = g.mJoinStatus;
        this.mIsSilent = g.mIsSilent;
    }

    public GroupMember(String id, String phone) {
        mId = id;
        mPhoneNumber = phone;
        mJoinStatus = JOIN_STATUS_WAIT;
        mIsSilent = false;
    }

    public void update(JSONObject member){
        // check if it is the same user.
        String updateId = "";
        int updateJoinStatus = 0;
        boolean updateIsSilent = false;
        try {
            updateId = member.getString("id");
            if(member.isNull("status") || !"MEMBER".equalsIgnoreCase(member.optString("status"))){
                updateJoinStatus = JOIN_STATUS_WAIT;
            } else {
                updateJoinStatus = JOIN_STATUS_MEMBER;
            }
            if(member.optBoolean("silent")){
                updateIsSilent = true;
            } else {
                updateIsSilent = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing id leaves updateId empty, so the update is dropped unless this member's own id
        // is empty too; the phone number is never changed by either update method.
        if (!mId.equalsIgnoreCase(updateId)) {
            LogUtil.e("VOIPENGINE", "Can't update, different id:" + mId + ", id:" + updateId);
            return;
        }
        mJoinStatus = updateJoinStatus;
        mIsSilent = updateIsSilent;
    }

    public void update(GroupMember g){
        if (!mId.equalsIgnoreCase(g.mId)){
            LogUtil.e("VOIPENGINE", "Can't update, different id:" + mId + ", id:" + g.mId);
            return;
        }
        mJoinStatus = g.mJoinStatus;
        mIsSilent = g.mIsSilent;
    }

    @Override
    public String getPhoneNumber(){
        return mPhoneNumber;
    }

    @Override
    public boolean isSilent(){
        return mIsSilent;
    }

    @Override
    public boolean isWaitState(){
        return mJoinStatus == JOIN_STATUS_WAIT;
    }

    @Override
    public String getId(){
        // For "1001@host" this returns "1001"; an id of just "@" splits into an empty array and
        // yields "".
        String[] Id = mId.split("@");
        if(Id.length > 0) {
            return Id[0];
        } else {
            return "";
        }
    }

    public String getUri(){
        return mId;
    }

    @Override
    public String toString() {
        return "GroupMember{" +
                "mId='" + mId + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mJoinStatus=" + mJoinStatus +
                ", mIsSilent=" + mIsSilent +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupMember that = (GroupMember) o;

        // All four fields take part here and in hashCode, so calling update on a member held in a
        // HashSet or used as a map key changes its hash code.
        if (mJoinStatus != that.mJoinStatus) return false;
        if (mIsSilent != that.mIsSilent) return false;
        if (!mId.equals(that.mId)) return false;
        return mPhoneNumber.equals(that.mPhoneNumber);

    }

    @Override
    public int hashCode() {
        int result = mId.hashCode();
        result = 31 * result + mPhoneNumber.hashCode();
        result = 31 * result + mJoinStatus;
        result = 31 * result + (mIsSilent ? 1 : 0);
        return result;
    }

    public boolean isNull(){
        return TextUtils.isEmpty(this.mId);
    }
}
