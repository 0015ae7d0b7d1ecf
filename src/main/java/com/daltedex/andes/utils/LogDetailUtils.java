/*
 * Builds one-line log texts describing group members.
 */
package com.daltedex.andes.utils;

import com.daltedex.andes.voip.IGroupMember;

/**
 * Log texts for engine objects.
 */
public class LogDetailUtils {

    /** "[id(phone: ..., wait: ..., silent: ...), ...]" */
    public static String getDetailedGroupInfo(IGroupMember[] members) {
        // A null array gives "null", and a null member gives "null" in its place.
        if (members == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (IGroupMember member : members) {
            // The length is over 1 once an entry follows "[", so two members give "[a(...),
            // b(...)]".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            if (member == null) {
                sb.append("null");
                continue;
            }
            sb.append(member.getId()).append("(phone: ").append(member.getPhoneNumber())
                    .append(", wait: ").append(member.isWaitState())
                    .append(", silent: ").append(member.isSilent()).append(')');
        }
        return sb.append(']').toString();
    }
}
