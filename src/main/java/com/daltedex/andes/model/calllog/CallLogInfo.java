/*
 * Holds the state of one call log entry, using int codes from CallLogStatus and HostRoleType plus
 * a call type from the TYPE_ constants here.
 */
package com.daltedex.andes.model.calllog;

public class CallLogInfo {

    public static final int TYPE_SINGLE = 0;
    public static final int TYPE_GROUP = 1;

    /**
     * The class has no constructor, so a new instance reads as status 0 (CALLER_CALLING),
     * TYPE_SINGLE and role CALLER until its fields are set.
     */
    public int callLogStatus; // One of CallLogStatus
    public int callType; // TYPE_SINGLE or TYPE_GROUP
    public String callLogIdentifier;
    public long lastTalkTimeStamp;
    public int hostRole; // one of HostRoleType

    @Override
    public String toString() {
        return "CallLogInfo{" +
                "callLogStatus=" + callLogStatus +
                ", callType=" + callType +
                ", callLogIdentifier='" + callLogIdentifier + '\'' +
                ", lastTalkTimeStamp=" + lastTalkTimeStamp +
                ", hostRole=" + hostRole +
                '}';
    }
}
