/*
 * Carries the group members whose status changed and the set of changed field codes to the UI. The
 * constructor stores both references as given, without copying.
 */
package com.daltedex.andes.actionmanager.engine;

import com.daltedex.andes.voip.IGroupMember;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Wrapper class for passing group status change info to UI
 */

public class GroupStatusChangeInfo {
    public IGroupMember[] changedGroupMembers;
    public HashSet<Integer> changeFields;

    public GroupStatusChangeInfo(IGroupMember[] changedGroupMembers, HashSet<Integer> changeFields) {
        this.changedGroupMembers = changedGroupMembers;
        this.changeFields = changeFields;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for a null member array instead of throwing.
        return "GroupStatusChangeInfo{" +
                "changedGroupMembers=" + Arrays.toString(changedGroupMembers) +
                ", changeFields=" + changeFields +
                '}';
    }
}
