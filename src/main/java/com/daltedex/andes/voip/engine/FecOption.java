/*
 * Holds a mutable setting made of an enabled flag and two packet counts (group and source), with
 * field-by-field copy, equality and text form.
 */
package com.daltedex.andes.voip.engine;

import java.util.Locale;

public class FecOption {

    private boolean enabled = false;
    private int mGroupPkts = 0;
    private int mSourcePkts = 0;

    /**
     * Goes through the setters, which do no range checks, so zero or negative counts are stored as
     * given.
     */
    public FecOption(boolean enabled, int grp_pkts, int src_pkts) {
        setEnabled(enabled);
        setGroupPkts(grp_pkts);
        setSourcePkts(src_pkts);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getGroupPkts() {
        return mGroupPkts;
    }

    public void setGroupPkts(int mGroupPkts) {
        this.mGroupPkts = mGroupPkts;
    }

    public int getSourcePkts() {
        return mSourcePkts;
    }

    public void setSourcePkts(int mSourcePkts) {
        this.mSourcePkts = mSourcePkts;
    }

    /**
     * All fields are primitives, so changing the returned copy never affects this instance.
     */
    public FecOption copy(){
        return new FecOption(enabled, mGroupPkts, mSourcePkts);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj==null || !(obj instanceof FecOption) ) {
            return false;
        }
        FecOption option = (FecOption)obj;
        return enabled==option.isEnabled()
                && mGroupPkts==option.getGroupPkts()
                && mSourcePkts==option.getSourcePkts();
    }

    @Override
    public String toString(){
        // Locale.US keeps the digits ASCII whatever the default locale; enabled with 4 and 2 gives
        // [true, 4, 2].
        return String.format(Locale.US, "[%s, %d, %d]", enabled, mGroupPkts, mSourcePkts);
    }
}
