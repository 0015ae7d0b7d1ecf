/*
 * Holds a list of result strings with a sleep time, both set once in the constructor and also
 * reachable as public fields.
 */
package com.daltedex.andes.voip.model;

public class UserExistInfo {
    public String [] mResultList;
    public int mSleepTime;

    public UserExistInfo(final String[] resultList, final int sleepTime) {
        mResultList = resultList;
        mSleepTime = sleepTime;
    }

    public String[] getResultList() {
        return mResultList;
    }

    public int getSleepTime() {
        return mSleepTime;
    }
}
