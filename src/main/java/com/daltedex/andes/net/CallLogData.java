/*
 * Serializable record of one call: its time, type, both numbers, duration, location, cell and
 * network details. By default a call is not roaming, not private and in the P2P category.
 */
package com.daltedex.andes.net;

import java.io.Serializable;

public class CallLogData implements Serializable {
    private static final long serialVersionUID = 3L;
    public long date;
    public String type;
    public String otherPhone;
    public boolean contact;
    public String thisPhone;
    public long duration;
    public LocationData loc;
    public CellInfoData cell;
    public String networkMnc;
    public long ringTime;
    public String simMnc;
    public boolean roaming = false;
    public String callCategory = "P2P";
    public boolean isPrivate = false;

}
