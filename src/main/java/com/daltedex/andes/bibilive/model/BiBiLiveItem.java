/*
 * Describes one live broadcast as a mutable record. All fields are filled in a single constructor
 * call from the room id, name, creator, description, tag, a state string, the audience count and a
 * start timestamp.
 */
package com.daltedex.andes.bibilive.model;

import com.daltedex.andes.utils.TextUtils;

public class BiBiLiveItem {

    public String roomId;

    public String liveName;

    public String creator;

    public String description;

    public String tag;

    public boolean isActive;

    public long startTime;

    public int audienceCount;

    public BiBiLiveItem(String roomId, String liveName, String creator,
                        String description, String tag, String activeState, int audienceCount, long timeStamp) {
        this.roomId = roomId;
        this.liveName = liveName;
        this.creator = creator;
        this.description = description;
        this.tag = tag;
        this.audienceCount = audienceCount;
        // The timestamp argument is stored as startTime.
        this.startTime = timeStamp;
        // isActive becomes true only when activeState matches "active" through TextUtils.equals;
        // any other state string leaves the broadcast inactive.
        this.isActive = TextUtils.equals(activeState, "active");
    }

    @Override
    public String toString() {
        return "BiBiLiveItem{" +
                "audienceCount=" + audienceCount +
                ", roomId='" + roomId + '\'' +
                ", liveName='" + liveName + '\'' +
                ", creator='" + creator + '\'' +
                ", description='" + description + '\'' +
                ", tag='" + tag + '\'' +
                ", isActive=" + isActive +
                ", startTime=" + startTime +
                '}';
    }
}
