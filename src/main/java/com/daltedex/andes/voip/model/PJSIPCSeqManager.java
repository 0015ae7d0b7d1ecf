/*
 * Keeps SIP CSeq counters for sent and received messages in a database table, and mirrors them in
 * an in-memory map keyed by record type. The constructor loads the map, and each later write saves
 * the record and then updates the map, so the two stay in step. Outgoing values start at 65536 and
 * grow by one per request. An incoming value is stored only when it is larger than the one already
 * kept.
 */
package com.daltedex.andes.voip.model;

import com.daltedex.andes.model.metainfo.PJSIPCSeqRecord;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.util.LogUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.HashMap;
import java.util.List;

public class PJSIPCSeqManager {
    // info related to sent message
    private static final String CSEQ_TYPE_LOCAL_MESSAGE = "message.local";
    // info related to received message
    private static final String CSEQ_TYPE_REMOTE_MESSAGE = "message.remote";
    /**
     * 64 * 1024 = 65536 is the first value returned when no local record is stored.
     */
    private static final int LOCAL_CSEQ_START = 64 * 1024;
    private static PJSIPCSeqManager sInstance;
    /**
     * Creates the instance lazily under the class lock, so the first call also runs the database
     * query in the constructor.
     */
    public static synchronized PJSIPCSeqManager getInst() {
        if (sInstance == null) sInstance = new PJSIPCSeqManager();
        return sInstance;
    }
    private PJSIPCSeqManager() {
        reloadFromDatabase();
    }
    private HashMap<String, PJSIPCSeqRecord> mCSeqMap;

    /**
     * Fills a new map and assigns the field only at the end. If two rows share a recordType, the
     * later row in the query result wins.
     */
    public void reloadFromDatabase() {
        HashMap<String, PJSIPCSeqRecord> cseqHashMap = new HashMap<>();
        List<PJSIPCSeqRecord> queryRet = SQLite.select().from(PJSIPCSeqRecord.class).queryList();
        for (PJSIPCSeqRecord pcr : queryRet) {
            cseqHashMap.put(pcr.recordType, pcr);
        }
        TLog.d(getClass(), "reloadFromDatabase: cseqHashMap = %s", cseqHashMap);
        mCSeqMap = cseqHashMap;
    }

    /**
     * Never returns null. On a miss it returns a new, unsaved record whose recordType is blank,
     * and callers compare recordType with the requested type to tell a stored record from a
     * missing one.
     */
    public PJSIPCSeqRecord getCSeqRecord(String recType) {
        PJSIPCSeqRecord pcr = mCSeqMap.get(recType);
        if (pcr != null) {
            assert pcr.recordType.equals(recType);
            LogUtil.d(getClass(), "getCSeqRecord %s %d", recType, pcr.valueOfCSeq);
        } else {
            pcr = new PJSIPCSeqRecord();
            pcr.recordType = "";
            LogUtil.d(getClass(), "getCSeqRecord %s <not exist>", recType);
        }
        return pcr;
    }

    /**
     * Deletes only a record that is stored. For an unknown type the record from getCSeqRecord has
     * a blank recordType, so nothing happens.
     */
    public void deleteCSeqRecord(String recType) {
        PJSIPCSeqRecord pcr = getCSeqRecord(recType);
        if (pcr != null && !TextUtils.isEmpty(pcr.recordType)) {
            pcr.delete();
            LogUtil.d(getClass(), "deleteCSeqRecord %s", recType);
            mCSeqMap.remove(recType);
        }
    }

    /**
     * Builds a new record instead of changing the cached one. It then replaces the map entry, so
     * any copy a caller got earlier no longer matches the cache.
     */
    public void addOrUpdateCSeqRecord(String recType, int cseqValue) throws IllegalArgumentException {
        if (recType == null || TextUtils.isEmpty(recType)) {
            throw new IllegalArgumentException();
        }
        if (cseqValue <= 0) {
            throw new IllegalArgumentException();
        }

        PJSIPCSeqRecord pcr = new PJSIPCSeqRecord();
        pcr.recordType = recType;
        pcr.valueOfCSeq = cseqValue;
        pcr.save();
        mCSeqMap.put(recType, pcr);
    }

    /**
     * Changes the cached record in place and then saves it. Example: with 65540 stored the call
     * returns 65541; with nothing stored it creates the record and returns 65536.
     */
    public int getCSeqForNewlySentMessage() {
        PJSIPCSeqRecord pcr = getCSeqRecord(CSEQ_TYPE_LOCAL_MESSAGE);
        LogUtil.v(getClass(), "0");
        if (pcr.recordType.equals(CSEQ_TYPE_LOCAL_MESSAGE)) {
            LogUtil.v(getClass(), "1");
            pcr.valueOfCSeq++;
        } else {
            LogUtil.v(getClass(), "2");
            pcr.recordType = CSEQ_TYPE_LOCAL_MESSAGE;
            pcr.valueOfCSeq = LOCAL_CSEQ_START;
            mCSeqMap.put(pcr.recordType, pcr);
        }
        pcr.save();
        LogUtil.d(getClass(), "getCSeqForNewlySentMessage, value: %d", pcr.valueOfCSeq);
        return pcr.valueOfCSeq;
    }

    /**
     * After this, the next sent message starts again at 65536 and the next remote value is
     * accepted whatever its size.
     */
    public void resetCSeq() {
        deleteCSeqRecord(CSEQ_TYPE_LOCAL_MESSAGE);
        deleteCSeqRecord(CSEQ_TYPE_REMOTE_MESSAGE);
    }

    /**
     * @param cseqValue Value of CSeq of a received message.
     * @return True if this value is updated.
     */
    public boolean saveCSeqOfRemoteMessage(int cseqValue) {
        // Example: with 10 stored, 12 is saved and returns true, while 10 or 5 return false and
        // write nothing. The first value after a reset is accepted even if it is zero or negative.
        PJSIPCSeqRecord pcr = getCSeqRecord(CSEQ_TYPE_REMOTE_MESSAGE);
        boolean ret = false;
        if (pcr.recordType.equals(CSEQ_TYPE_REMOTE_MESSAGE)) {
            if (cseqValue > pcr.valueOfCSeq) {
                ret = true;
                pcr.valueOfCSeq = cseqValue;
                pcr.save();
            }
        } else {
            ret = true;
            pcr.recordType = CSEQ_TYPE_REMOTE_MESSAGE;
            pcr.valueOfCSeq = cseqValue;
            pcr.save();
            mCSeqMap.put(pcr.recordType, pcr);
        }
        LogUtil.d(getClass(), "saveCSeqOfRemoteMessage finished, value: %d", pcr.valueOfCSeq);
        return ret;
    }
}
