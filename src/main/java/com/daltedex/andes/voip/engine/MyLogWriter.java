/*
 * Receives PJSIP log entries and writes each message to the app log under the PJSIP tag. A null
 * entry, a null message or an exception while reading the entry is turned into a fixed text, so a
 * log line is written in every case.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.voip.util.LogUtil;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

/**
 * pjsip的Log到Java类重定向Log写入
 */
class MyLogWriter extends LogWriter {
    private final static String LOG_TAG = "PJSIP";

    @Override
    public void write(LogEntry entry) {
        String msgStr = "";

        try {
            if(entry != null) {
                msgStr = new String(entry.getMsg());
            } else {
                msgStr = "MyLogWriter: LogEntry is null!";
            }
        } catch (Exception e) {
            msgStr = "MyLogWriter Exception: " + e.getMessage();
        }

        if(msgStr == null) {
            msgStr = "MyLogWriter: msg is null!";
        }

        LogUtil.i(LOG_TAG, msgStr);
    }
}
