// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// once a second while streaming, hands the upload statistics to the log listener as one log line.
package com.ralviria.recordlib.service.core;

import java.util.TimerTask;

class NetworkStatTask extends TimerTask {

    final KSYStreamer owner;

    NetworkStatTask(KSYStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        if (!owner.isStreaming || owner.mOnLogListener == null) {
            return;
        }
        StringBuffer log = new StringBuffer();
        log.append("{\"type\":\"net\",\"stream_id\":\"").append(owner.mActionID)
                .append("\",\"uploaded_kb\":").append(owner.getUploadedKBytes())
                .append(",\"bitrate\":").append(owner.getCurrentBitrate())
                .append(",\"encoded_frames\":").append(owner.getEncodedFrames())
                .append(",\"dropped_frames\":").append(owner.getDroppedFrameCount())
                .append("}");
        owner.mOnLogListener.onLogEvent(log);
    }
}
