/*
 * Caches call metadata rows keyed by peer id, loaded from the database when the instance is first
 * created. The map is updated after every save or delete made through this class. Lookups never
 * return null: an unknown peer gives a fresh, unsaved object.
 */
package com.daltedex.andes.voip.model;

import com.daltedex.andes.model.metainfo.PJSIPCallMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PJSIPCallMetaInfoManager {
    private static PJSIPCallMetaInfoManager sInstance;
    public static synchronized PJSIPCallMetaInfoManager getInst() {
        if (sInstance == null) sInstance = new PJSIPCallMetaInfoManager();
        return sInstance;
    }

    private PJSIPCallMetaInfoManager() {
        reloadFromDatabase();
    }

    private HashMap<String, PJSIPCallMetaInfo> mPJSIPCallMetaInfoMap;

    public void reloadFromDatabase() {
        HashMap<String, PJSIPCallMetaInfo> metaInfoHashMap = new HashMap<>();
        List<PJSIPCallMetaInfo> queryRet = SQLite.select().from(PJSIPCallMetaInfo.class).queryList();
        for (PJSIPCallMetaInfo pcmi : queryRet) {
            metaInfoHashMap.put(pcmi.peerId, pcmi);
        }
        TLog.d(getClass(), "reloadFromDatabase: metaInfoHashMap = " + metaInfoHashMap);
        mPJSIPCallMetaInfoMap = metaInfoHashMap;
    }

    public boolean existsPJSIPCall(String peerId) {
        return mPJSIPCallMetaInfoMap.containsKey(peerId);
    }

    /**
     * For an unknown peer the returned object has no peerId set, and changes to it are not cached.
     * Use existsPJSIPCall to tell the two cases apart.
     */
    public PJSIPCallMetaInfo getPJSIPCallMetaInfo(String peerId) {
        PJSIPCallMetaInfo info = mPJSIPCallMetaInfoMap.get(peerId);
        if (info == null) return new PJSIPCallMetaInfo();
        else return info;
    }

    /**
     * Returns a copy of the cached values, so changes to the list leave the cache alone. Order
     * follows the HashMap, which is unspecified.
     */
    public List<PJSIPCallMetaInfo> getAllPJSIPCallMetaInfo() {
        return new ArrayList<>(mPJSIPCallMetaInfoMap.values());
    }

    /**
     * Skips unknown peers and records with a blank peerId.
     */
    public void deletePJSIPCallRecord(String peerId) {
        PJSIPCallMetaInfo pcmi = getPJSIPCallMetaInfo(peerId);
        if (pcmi != null && !TextUtils.isEmpty(pcmi.peerId)) {
            pcmi.delete();
            mPJSIPCallMetaInfoMap.remove(peerId);
        }
    }

    /**
     * The record's own peerId must equal the key. A null pcmi throws NullPointerException at the
     * equality check, before anything is saved.
     */
    public void addOrUpdatePJSIPCallRecord(String peerId, PJSIPCallMetaInfo pcmi) throws IllegalArgumentException {
        if (peerId == null || TextUtils.isEmpty(peerId)) {
            throw new IllegalArgumentException();
        }
        if (!peerId.equals(pcmi.peerId)) {
            throw new IllegalArgumentException();
        }
        pcmi.save();
        mPJSIPCallMetaInfoMap.put(peerId, pcmi);
    }
}
