// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the state every hardware-path encoder has.
package com.ralviria.recordlib.service.hardware;

import android.media.MediaCodec;

public class EncoderBase {
    protected Muxer muxer;
    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex;
}
