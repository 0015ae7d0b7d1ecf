/*
 * Ties a camera encoder, a microphone encoder and an RTMP muxer wrapper into one streaming object
 * and forwards most settings to them. Both encoders are built in the constructor and share the
 * muxer, so the stats getters read the muxer directly. Image processing runs through a filter
 * chain in one of two modes. Normally, beauty settings go to the chain. Once filterActive is set,
 * by a watermark or by the first raw frame from the player, a pair of filters is placed at chain
 * steps 0 and 1, and the step-1 filter is also given to the encoder as its output filter.
 * disableFilter and reset return to the normal mode.
 */
package com.ralviria.recordlib.service.hardware;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.EffectGroupFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.FilterChain;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.TextureFlipFilter;
import com.ralviria.recordlib.service.streamer.EncoderControl;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;

public class StreamerCore implements KSYMediaPlayer.OnVideoRawDataListener {
    private MuxerWrapper muxer;
    protected boolean recording;
    protected CameraEncoder encoder;
    protected MicrophoneEncoder audioEncoder;
    private KSYStreamerConfig config;
    private OnStatusListener statusListener;
    private OnAudioRawDataListener audioRawDataListener;
    private OnBgmMixerListener bgmMixerListener;
    private OnPipMixerListener pipMixerListener;
    private FilterChain filterChain;
    private boolean filterActive;
    private KSYImageFilter outputFilter;
    private KSYImageFilter inputFilter;
    private int videoWidth;
    private int videoHeight;
    private OnPreviewFrameListener previewFrameListener = null;
    /**
     * False means the next player frame switches into raw mode instead of being fed to the
     * renderer.
     */
    private volatile boolean rawDataReady = false;
    private int beautyLevel = 0;           // 美颜等级
    /**
     * Set for the front camera only when the config does not request front mirroring; the back
     * camera is never flipped.
     */
    private boolean frontMirror = false;   // 前置镜像
    /**
     * These levels are only read when a filter pair is built, so their setters take effect on the
     * next rebuild.
     */
    private float smoothLevel = 0.6f;        // 磨皮强度
    private float whitenLevel = 0.6f;        // 美白强度
    private float ruddyLevel = 0.4f;         // 红润强度
    private float sharpenLevel = 0.4f;        // 锐化强度

    /**
     * statusListener is still null here, so the encoder gets a real listener only through a later
     * setStatusListener.
     */
    public StreamerCore(KSYStreamerConfig config) throws IOException {
        muxer = new MuxerWrapper(config, Muxer.FORMAT.RTMP);
        initEncoders(config);
        filterChain = new FilterChain();
        encoder.setStatusListener(statusListener);

    }

    private void initEncoders(KSYStreamerConfig config) throws IOException {
        encoder = new CameraEncoder(config, muxer);
        audioEncoder = new MicrophoneEncoder(config, muxer);
        encoder.setPreviewFrameListener(previewFrameListener);
        this.config = config;
        recording = false;
    }

    public void setMuxerParam(int key) {
        muxer.setParam(key);
    }

    /**
     * The mirror flag is recomputed on each resume from the current camera; for example, a front
     * camera with front mirroring configured gives false, so the output filter is not flipped.
     */
    public void resume() {
        encoder.resume();
        audioEncoder.resume();
        if (outputFilter != null) {
            frontMirror = CameraSharedData.isFrontCamera ? !config.isFrontCameraMirror() : false;
            if (outputFilter instanceof EffectGroupFilter) {
                ((EffectGroupFilter) outputFilter).setFlipped(frontMirror);
            } else if (outputFilter instanceof TextureFlipFilter) {
                ((TextureFlipFilter) outputFilter).setFlipped(frontMirror);
            }
        }
    }

    public void setAudioVolume(float val) {
        if (audioEncoder != null) {
            audioEncoder.setVolume(val);
        }
    }

    public void setVideoFps(int fps) {
        encoder.setVideoFps(fps);
        muxer.setVideoFps(fps);
    }

    /**
     * The bitmap goes to both the encoder and its renderer; the renderer draws it as an overlay
     * while recording.
     */
    public void setWatermark(Bitmap bmp) {
        if (encoder != null) {
            encoder.setOverlay(bmp);
            encoder.getRenderer().setOverlay(bmp);
        }
    }

    public void setWatermarkRect(Bitmap bmp, float x, float y, float w, float h) {
        if (encoder != null) {
            encoder.setOverlayRect(bmp, x, y, w, h);
        }
    }

    public void setWatermarkRectAndAlpha(Bitmap bmp, float x, float y, float w, float h, float alpha) {
        if (encoder != null) {
            encoder.setOverlayRectAndAlpha(bmp, x, y, w, h, alpha);
        }
    }

    public void setPreviewTexture(SurfaceTexture texture, int oesTextureId, int width, int height) {
        encoder.setPreviewTexture(texture, oesTextureId);
    }

    public void setPreviewView(GLSurfaceView view) {
        encoder.setPreviewView(view);
        // Step 1 targets the encoder and step 0 its renderer, matching the steps the filter pairs
        // use.
        filterChain.setTarget(encoder, 1);
        filterChain.setTarget(encoder.getRenderer(), 0);
    }

    /**
     * recording is cleared, so startStreaming must run again after a config reset.
     */
    public void resetConfig(KSYStreamerConfig config) throws IOException {
        encoder.resetConfig(config);
        audioEncoder.reset(config);
        muxer.reset(config, Muxer.FORMAT.RTMP);
        this.config = config;
        recording = false;
    }

    public void setFilter(KSYImageFilter filter) {
        // In raw mode the argument is ignored and a fresh flip pair is built from the current
        // levels; otherwise the filter goes to the chain.
        if (filterActive) {
            frontMirror = CameraSharedData.isFrontCamera ? !config.isFrontCameraMirror() : false;
            inputFilter = new TextureFlipFilter(false, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
            addFilter(inputFilter, 0);
            outputFilter = new TextureFlipFilter(frontMirror, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
            addFilter(outputFilter, 1);
            encoder.setOutputFilter(outputFilter);
        } else {
            if (filterChain == null) {
                throw new IllegalStateException("should set config first");
            }
            filterChain.setFilter(filter);
        }
    }

    public void addFilter(KSYImageFilter filter, int step) {
        if (filterChain == null) {
            throw new IllegalStateException("should set config first");
        }
        filterChain.addFilter(filter, step);
    }

    public void setPreviewFrameListener(OnPreviewFrameListener previewFrameListener) {
        this.previewFrameListener = previewFrameListener;
        if (encoder != null) {
            encoder.setPreviewFrameListener(previewFrameListener);
        }
    }

    public void setStatusListener(OnStatusListener statusListener) {
        this.statusListener = statusListener;
        if (encoder != null) {
            encoder.setStatusListener(statusListener);
        }
        if (audioEncoder != null) {
            audioEncoder.setErrorListener(statusListener);
        }
    }

    public void setCameraListener(EncoderControl cameraListener) {
        encoder.setCameraListener(cameraListener);
    }

    /**
     * Stored only; it reaches the microphone encoder at startStreaming, while the BGM and PiP
     * listeners are also forwarded at once.
     */
    public void setAudioRawDataListener(OnAudioRawDataListener dataListener) {
        this.audioRawDataListener = dataListener;
    }

    public void setBgmMixerListener(OnBgmMixerListener bgmMixerListener) {
        this.bgmMixerListener = bgmMixerListener;
        if (audioEncoder != null) {
            audioEncoder.setBgmMixerListener(bgmMixerListener);
        }
    }

    public void setPipMixerListener(OnPipMixerListener pipMixerListener) {
        this.pipMixerListener = pipMixerListener;
        if (audioEncoder != null) {
            audioEncoder.setPipMixerListener(pipMixerListener);
        }
    }

    public void setMuxerSource(Object dataSrc) {
        muxer.setDataSource(dataSrc);
    }

    public void setMuted(boolean mute) {
        encoder.setMuted(mute);
    }


    /**
     * Listeners are pushed before audio starts so the first buffer sees them, and audio is woken
     * before video streaming starts.
     */
    public void startStreaming() {
        audioEncoder.setAudioRawDataListener(audioRawDataListener);
        audioEncoder.setBgmMixerListener(bgmMixerListener);
        audioEncoder.setPipMixerListener(pipMixerListener);
        recording = true;
        audioEncoder.startRecording();
        encoder.startStreaming();
    }

    public void setSmoothLevel(float level) {
        smoothLevel = level;
    }

    public void setBeautyLevel(int level) {
        if (filterChain == null) {
            throw new IllegalStateException("should set config first");
        }
        // In raw mode a level above zero builds effect-group filters and zero or less builds plain
        // flip filters; otherwise the chain handles the level. beautyLevel is stored so later
        // rebuilds reuse it.
        if (filterActive) {
            frontMirror = CameraSharedData.isFrontCamera ? !config.isFrontCameraMirror() : false;
            if (level > 0) {
                inputFilter = new EffectGroupFilter(false, level, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(inputFilter, 0);
                outputFilter = new EffectGroupFilter(frontMirror, level, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(outputFilter, 1);
            } else {
                inputFilter = new TextureFlipFilter(false, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(inputFilter, 0);
                outputFilter = new TextureFlipFilter(frontMirror, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(outputFilter, 1);
            }
            encoder.setOutputFilter(outputFilter);
            beautyLevel = level;
        } else {
            filterChain.setBeautyLevel(level);
            beautyLevel = level;
        }
    }

    public void enableWatermarkFilter(Bitmap watermark, float x, float y, float w, float h) {
        // Enters raw mode and builds the pair with the watermark rectangle in place of the
        // smoothing levels, choosing the filter type from the stored beautyLevel.
        encoder.setRawVideoEnabled(true);
        filterChain.setRawVideoEnabled(true);
        filterActive = true;
        frontMirror = CameraSharedData.isFrontCamera ? !config.isFrontCameraMirror() : false;
        if (beautyLevel > 0) {
            inputFilter = new EffectGroupFilter(false, beautyLevel, x, y, w, h);
            addFilter(inputFilter, 0);
            outputFilter = new EffectGroupFilter(frontMirror, beautyLevel, x, y, w, h);
            addFilter(outputFilter, 1);
        } else {
            inputFilter = new TextureFlipFilter(false, x, y, w, h);
            addFilter(inputFilter, 0);
            outputFilter = new TextureFlipFilter(frontMirror, x, y, w, h);
            addFilter(outputFilter, 1);
        }
        encoder.setOutputFilter(outputFilter);
        if (encoder != null) {
            encoder.setWatermark(watermark);
            encoder.getRenderer().setWatermark(watermark);
        }
    }

    public boolean switchCamera(boolean facedToUs) {
        return encoder.switchCamera(facedToUs);
    }

    public void stopStreaming() {
        audioEncoder.stopRecording();
        encoder.stopStreaming();
    }

    public void setReverbEnabled(boolean enabled) {
        if (audioEncoder != null) {
            audioEncoder.setReverbEnabled(enabled);
        }
    }

    public void setWhitenLevel(float level) {
        whitenLevel = level;
    }

    public void setReverbLevel(int level) {
        if (audioEncoder != null) {
            audioEncoder.setReverbLevel(level);
        }
    }

    /**
     * Order matters: the output filter leaves the encoder, raw mode is switched off, and only then
     * is setBeautyLevel called, which with filterActive false sends the level to the chain.
     * Clearing rawDataReady makes the next player frame set raw mode up again.
     */
    public void disableFilter() {
        filterActive = false;
        if (outputFilter != null) {
            encoder.removeOutputFilter(outputFilter);
        }
        encoder.setRawVideoEnabled(false);
        filterChain.setRawVideoEnabled(false);
        setBeautyLevel(beautyLevel);
        rawDataReady = false;
        encoder.stopRawVideo();

    }

    public void setRuddyLevel(float level) {
        ruddyLevel = level;
    }

    /**
     * Pausing maps to mute, so audio keeps flowing as silent samples rather than stopping.
     */
    public void setAudioPaused(boolean paused) {
        if (audioEncoder != null) {
            audioEncoder.setMuted(paused);
        }
    }

    public void destroy() {
        encoder.release();
        audioEncoder.release();
        muxer.release();
        filterChain.release();
    }

    public void setAudioMonitor(boolean on) {
        if (audioEncoder != null) {
            audioEncoder.setMonitoring(on);
        }
    }

    public void setSharpenLevel(float level) {
        sharpenLevel = level;
    }

    public void pause() {
        encoder.pause();
        audioEncoder.pause();
    }


    public void setTorch(boolean torch) {
        if (encoder != null) {
            encoder.setTorch(torch);
        }
    }

    public void stopPreview() {
        encoder.stopPreview();
        audioEncoder.resume();
    }

    public boolean isCameraOpened() {
        return encoder.isCameraOpened();
    }

    /**
     * Each stats getter returns 0, or null for the URL, when there is no muxer.
     */
    public int getSentFrames() {
        return muxer != null ? muxer.getSentFrames() : 0;
    }

    public int getDroppedFrames() {
        return muxer != null ? muxer.getDroppedFrames() : 0;
    }

    public int getAudioFrames() {
        return muxer != null ? muxer.getAudioFrames() : 0;
    }

    public int getVideoFrames() {
        return muxer != null ? muxer.getVideoFrames() : 0;
    }

    public float getBufferLevel() {
        return muxer != null ? muxer.getBufferLevel() : 0;
    }

    public long getElapsedTime() {
        return muxer != null ? muxer.getElapsedTime() : 0;
    }

    public String getStreamUrl() {
        return muxer != null ? muxer.getStreamUrl() : null;
    }

    /**
     * Every call, the setup frame included, ends by passing data back to the player through
     * addVideoRawBuffer.
     */
    @Override
    public void onVideoRawDataAvailable(IMediaPlayer iMediaPlayer, byte[] data, int dataSize,
                                        int width, int height, int deviceAngle) {
        // The first frame only sets raw mode up: it builds the filter pair and sizes the encoder
        // and the renderer's background fill, and that frame is not fed itself.
        if (!rawDataReady) {
            encoder.setRawVideoEnabled(true);
            filterChain.setRawVideoEnabled(true);
            filterActive = true;
            frontMirror = CameraSharedData.isFrontCamera ? !config.isFrontCameraMirror() : false;
            if (beautyLevel > 0) {
                inputFilter = new EffectGroupFilter(false, beautyLevel, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(inputFilter, 0);
                outputFilter = new EffectGroupFilter(frontMirror, beautyLevel, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(outputFilter, 1);
            } else {
                inputFilter = new TextureFlipFilter(false, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(inputFilter, 0);
                outputFilter = new TextureFlipFilter(frontMirror, smoothLevel, whitenLevel, ruddyLevel, sharpenLevel);
                addFilter(outputFilter, 1);
            }
            encoder.setOutputFilter(outputFilter);
            videoWidth = width;
            videoHeight = height;
            encoder.setVideoSize(videoWidth, videoHeight);
            encoder.getRenderer().initSizeFilter(videoWidth, videoHeight);
            encoder.getRenderer().setRawVideoMode(true);
            rawDataReady = true;
        } else {
            // Later frames are fed to both the renderer and the encoder only when the renderer has
            // a raw frame receiver.
            if (encoder.getRenderer().getRawFrameReceiver() != null) {
                encoder.getRenderer().getRawFrameReceiver().putFrame(data, dataSize);
                encoder.feedRawFrame(data, dataSize);
            }
        }
        ((KSYMediaPlayer) iMediaPlayer).addVideoRawBuffer(data);
    }

    public CameraProxy getCameraEncoder() {
        return encoder;
    }

    /**
     * Releases the renderer's overlay filter along with pausing the encoder, so a new overlay must
     * be set afterwards.
     */
    public void onPause() {
        if (encoder != null) {
            encoder.onPause();
            encoder.getRenderer().releaseFilters();
        }
    }

    /**
     * Unlike disableFilter, the beauty level is reapplied before the output filter is removed, and
     * the encoder is reset last.
     */
    public void reset() {
        filterActive = false;
        encoder.setRawVideoEnabled(false);
        filterChain.setRawVideoEnabled(false);
        setBeautyLevel(beautyLevel);
        if (outputFilter != null) {
            encoder.removeOutputFilter(outputFilter);
        }
        rawDataReady = false;
        if (encoder != null) {
            encoder.reset();
        }
    }

    public int getNetworkDelay() {
        return muxer != null ? muxer.getNetworkDelay() : 0;
    }

    public int getCacheSize() {
        return muxer != null ? muxer.getCacheSize() : 0;
    }
}
