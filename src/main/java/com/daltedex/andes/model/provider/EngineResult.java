/*
 * Read-only search result that returns the id, display name, hit bytes and hit type given at
 * construction. It does not compute hit info itself, and it has no secondary text.
 */
package com.daltedex.andes.model.provider;

public class EngineResult implements ISearchResult {
    private long mId;
    private String mName;
    /**
     * The array is stored as passed and returned by `getHitInfo`, so the caller and this object
     * share it.
     */
    private byte[] mHitInfo;
    private int mHitType;

    public EngineResult(long id, String name, byte[] hitInfo, int hitType) {
        mId = id;
        mName = name;
        mHitInfo = hitInfo;
        mHitType = hitType;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getMain() {
        return mName;
    }

    /**
     * The secondary text is an empty string while its tag is null, so callers must handle the two
     * differently.
     */
    @Override
    public String getAlt() {
        //not implemented
        return "";
    }

    @Override
    public String getAltTag() {
        return null;
    }

    @Override
    public byte[] getHitInfo() {
        return mHitInfo;
    }

    public int getHitType() {
        return mHitType;
    }

    /**
     * Always returns false without computing anything; hit info comes only from the constructor.
     */
    @Override
    public boolean calculateHitInfo(String hit, boolean doPinyin) {
        return false;
    }
}
