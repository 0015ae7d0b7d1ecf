// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// the AAC encoder of the hardware path, a MediaCodec; its output goes to the muxer, which does not
// send it on.
package com.ralviria.recordlib.service.hardware;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

public class AudioEncoderCore {
    private static final String MIME_TYPE = "audio/mp4a-latm";

    public final int sampleRate;
    public final int channelConfig;
    public final MediaCodec encoder;
    private final MuxerWrapper mMuxer;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public AudioEncoderCore(int channels, int bitrate, int sampleRate, MuxerWrapper muxer) throws IOException {
        this.sampleRate = sampleRate;
        this.channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mMuxer = muxer;
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    public MediaCodec getMediaCodec() {
        return encoder;
    }

    /** Takes the encoded output; with endOfStream, until the codec reports the end. */
    public void drainEncoder(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(mBufferInfo, endOfStream ? 10000 : 0);
            if (index >= 0) {
                encoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            }
        }
    }

    public void release() {
        encoder.stop();
        encoder.release();
    }
}
