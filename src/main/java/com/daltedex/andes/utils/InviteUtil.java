/*
 * Keeps two kinds of invite state. Group-call invites live in a process-wide list that exists only
 * for this session; each is tagged with a local id and found or removed either by its
 * GroupCallInterface or by that id. The invite codes this app made itself are stored in
 * preferences as one comma-joined string, so a code seen again can be recognised as our own. The
 * list methods share the class lock; the code methods go through PrefUtil.
 */
package com.daltedex.andes.utils;

import android.text.TextUtils;

import com.daltedex.andes.model.basic.LocalGroupInviteData;
import com.daltedex.andes.voip.GroupCallInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** Invites of this session: group calls started to share an invite, and the invite codes this app made. */
public class InviteUtil {
    /**
     * Value is the codes joined by commas, e.g. "a1,b2"; it is empty before the first code is
     * saved.
     */
    private static final String KEY_OWN_INVITE_CODES = "own_invite_codes";

    /**
     * Guarded by the class lock, since every method that touches it is static synchronized.
     */
    private static final List<LocalGroupInviteData> sGroupInvites = new ArrayList<>();
    /**
     * Starts at 1 and only grows, so no two entries of one process get the same id.
     */
    private static long sNextLocalId = 1;

    /** Forgets the invite that brought the user into a group. */
    public static void clearInviteInfo() {
        PrefUtil.deleteKey("invite_group_id");
        PrefUtil.deleteKey("invite_user_id");
    }

    public static String getGroupName(String realName, int memberCount) {
        return ShareUtil.getGroupName(realName, memberCount);
    }

    public static void saveLocalGroupInviteData(String groupAction, GroupCallInterface group) {
        // Same as the three-argument form with null SMS numbers.
        saveLocalGroupInviteData(groupAction, null, group);
    }

    public static synchronized void saveLocalGroupInviteData(String groupAction, String[] smsNumbers, GroupCallInterface group) {
        LocalGroupInviteData data = new LocalGroupInviteData();
        data.groupAction = groupAction;
        data.selectForSmsNumbers = smsNumbers;
        data.groupCallInterface = group;
        data.localid = sNextLocalId++;
        sGroupInvites.add(data);
    }

    public static synchronized LocalGroupInviteData getLocalGroupInviteData(GroupCallInterface group) {
        for (LocalGroupInviteData data : sGroupInvites) {
            // Matches by identity (==), not equals, and returns the first match; null when no
            // entry holds this group.
            if (data.groupCallInterface == group) {
                return data;
            }
        }
        return null;
    }

    public static synchronized void removeLocalGroupInviteData(GroupCallInterface group) {
        // Re-entering the class lock is allowed, and only the first entry for the group is
        // removed.
        LocalGroupInviteData data = getLocalGroupInviteData(group);
        if (data != null) {
            sGroupInvites.remove(data);
        }
    }

    public static synchronized void removeLocalGroupInviteData(long localId) {
        // Removing through the iterator avoids a ConcurrentModificationException and drops every
        // entry with this id.
        for (Iterator<LocalGroupInviteData> it = sGroupInvites.iterator(); it.hasNext(); ) {
            if (it.next().localid == localId) {
                it.remove();
            }
        }
    }

    /** Whether the code is one this app made itself (so found on the clipboard it is no invite to us). */
    public static boolean isInviteCodeInRestore(String code) {
        // Exact match on the split parts: with "a1,b2" stored, "b2" is true but "b" is false.
        return !TextUtils.isEmpty(code)
                && Arrays.asList(PrefUtil.getKeyString(KEY_OWN_INVITE_CODES, "").split(",")).contains(code);
    }

    static void saveOwnInviteCode(String code) {
        String codes = PrefUtil.getKeyString(KEY_OWN_INVITE_CODES, "");
        if (!isInviteCodeInRestore(code)) {
            // The first code is stored bare ("" becomes "x"), later ones are appended ("x" becomes
            // "x,y"), and a code already present is not added again.
            PrefUtil.setKey(KEY_OWN_INVITE_CODES, codes.isEmpty() ? code : codes + "," + code);
        }
    }
}
