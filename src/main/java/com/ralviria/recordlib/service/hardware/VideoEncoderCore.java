/*
 * Sets up and starts a constant-bitrate "video/avc" MediaCodec encoder that takes frames through
 * an input surface rather than byte buffers, with the frame rate and key-frame interval taken from
 * the config. The interval rounds to the nearest second: 2500 ms gives (2500 + 500) / 1000 = 3,
 * and 1400 ms gives 1. getInputSurface exposes the surface for rendering into the encoder.
 */
package com.ralviria.recordlib.service.hardware;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;

import java.io.IOException;

@TargetApi(18)

public class VideoEncoderCore extends EncoderBase {
    private static final String VIDEO_MIME_TYPE = "video/avc";

    // encoder / muxer state
    private Surface inputSurface;

    public VideoEncoderCore(int width, int height,
                            int bitrate, KSYStreamerConfig config, Muxer muxer) throws IOException {
        super();
        this.muxer = muxer;
        bufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
        // interval is configured in milliseconds, rounded here to whole seconds
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (config.getIFrameInterval() + 500)/1000);
        encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        try {
            // The input surface has to be made between configure and start; a failure is only
            // logged, leaving getInputSurface returning null.
            inputSurface = encoder.createInputSurface();
        }catch (Exception e){
            Log.e("VideoEncoderCore","Create InputSurface failed");
        }
        encoder.start();
        trackIndex = -1;
    }

    public Surface getInputSurface() {
        return inputSurface;
    }
}
