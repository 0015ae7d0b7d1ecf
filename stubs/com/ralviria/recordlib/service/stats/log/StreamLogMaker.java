// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// makes one log line (JSON) for each stream event and hands it to the log listener.
package com.ralviria.recordlib.service.stats.log;

import android.content.Context;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.OnLogEventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamLogMaker {
    private static final StreamLogMaker sInstance = new StreamLogMaker();
    private volatile OnLogEventListener mListener;

    public static StreamLogMaker getInstance() {
        return sInstance;
    }

    public void setOnLogEventListener(OnLogEventListener listener) {
        mListener = listener;
    }

    public void makeStartLog(KSYStreamerConfig config, String uuid, String streamId, Context context,
                             KSYStreamer streamer, String hostIp) {
        JSONObject log = base("start", config, uuid, streamId);
        put(log, "host_ip", hostIp);
        put(log, "version", streamer.getVersion());
        put(log, "width", streamer.getActualWidth());
        put(log, "height", streamer.getActualHeight());
        send(log);
    }

    public void makeStopLog(KSYStreamerConfig config, String uuid, String streamId, Context context,
                            int code, int uploadedKBytes, long encodedFrames, int droppedFrames) {
        JSONObject log = base("stop", config, uuid, streamId);
        put(log, "code", code);
        put(log, "uploaded_kb", uploadedKBytes);
        put(log, "encoded_frames", encodedFrames);
        put(log, "dropped_frames", droppedFrames);
        send(log);
    }

    public void makeErrorLog(KSYStreamerConfig config, String uuid, String streamId, Context context,
                             int code, String hostIp) {
        JSONObject log = base("error", config, uuid, streamId);
        put(log, "code", code);
        put(log, "host_ip", hostIp);
        send(log);
    }

    public void makeDnsLog(KSYStreamerConfig config, String uuid, String streamId, Context context,
                           String localDnsIp, int dnsParseTime, int connectTime) {
        JSONObject log = base("dns", config, uuid, streamId);
        put(log, "local_dns_ip", localDnsIp);
        put(log, "dns_parse_time", dnsParseTime);
        put(log, "connect_time", connectTime);
        send(log);
    }

    public void makeEventLog(KSYStreamerConfig config, String event) {
        JSONObject log = base("event", config, null, null);
        put(log, "event", event);
        send(log);
    }

    private JSONObject base(String type, KSYStreamerConfig config, String uuid, String streamId) {
        JSONObject log = new JSONObject();
        put(log, "type", type);
        put(log, "time", System.currentTimeMillis());
        put(log, "uuid", uuid);
        put(log, "stream_id", streamId);
        put(log, "url", config == null ? null : config.getUrl());
        put(log, "model", DeviceInfo.getInstance().mModel);
        put(log, "os", DeviceInfo.getInstance().mOsVersion);
        return log;
    }

    private static void put(JSONObject log, String key, Object value) {
        try {
            log.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void send(JSONObject log) {
        OnLogEventListener listener = mListener;
        if (listener != null) {
            listener.onLogEvent(new StringBuffer(log.toString()));
        }
    }
}
