/*
 * Mutable holder with no constructor, so every field starts as null or 0 until a caller assigns
 * it.
 */
package com.daltedex.andes.model.basic;

import com.daltedex.andes.voip.GroupCallInterface;

public class LocalGroupInviteData {
    public String[] selectForSmsNumbers;
    public GroupCallInterface groupCallInterface;
    public long localid;
    public String groupAction;
}
