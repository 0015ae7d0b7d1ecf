/*
 * Mutable pair of long counters, rxTol and txTol, that can be set, read, summed from another
 * instance and printed.
 */
package com.daltedex.andes.voip;

public class VoipCallQuality {
    public VoipCallQuality() {

    }

    private long rxTol;
    private long txTol;

    public long getRxTol() {
        return rxTol;
    }

    public void setRxTol(long rxTol) {
        this.rxTol = rxTol;
    }

    public long getTxTol() {
        return txTol;
    }

    public void setTxTol(long txTol) {
        this.txTol = txTol;
    }

    /**
     * Adds the other instance's totals field by field, e.g. {rxTol=1, txTol=2} plus {rxTol=3,
     * txTol=5} gives {rxTol=4, txTol=7}. A null argument changes nothing.
     */
    public void add(VoipCallQuality other) {
        if (other == null) {
            return;
        }
        this.rxTol += other.rxTol;
        this.txTol += other.txTol;
    }

    @Override
    public String toString() {
        return "{"
                + "rxTol=" + this.rxTol
                + ", txTol=" + this.txTol
                + "}";
    }
}
