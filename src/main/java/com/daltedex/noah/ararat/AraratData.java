package com.daltedex.noah.ararat;

/** One kind of data the channel carries: its current result and the one before, for a roll back. */
public class AraratData {
    private String mCurrent;
    private String mPrevious;

    public synchronized String getCurrentResult() {
        return mCurrent;
    }

    public synchronized void setResult(String result) {
        mPrevious = mCurrent;
        mCurrent = result;
    }

    public synchronized void rollBack() {
        mCurrent = mPrevious;
        mPrevious = null;
    }

    public synchronized void clearAllData() {
        mCurrent = null;
        mPrevious = null;
    }
}
