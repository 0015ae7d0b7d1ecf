// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// sees (and may replace) each captured microphone buffer.
package com.ralviria.recordlib.service.util.audio;

public interface OnAudioRawDataListener {
    short[] OnAudioRawData(short[] data, int size);
}
