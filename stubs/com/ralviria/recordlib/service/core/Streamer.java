// Stand-in for the streaming library's streamer interface (com.ralviria.recordlib is served by no
// registry): the calls KSYStreamer makes on its software or hardware streamer.
package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

public interface Streamer {
    void enableDebugLog(boolean enable);

    int getActualHeight();

    int getActualWidth();

    CameraProxy getCameraProxy();

    KSYStreamerConfig getConfig();

    int getConnectTime();

    float getCurrentBitrate();

    int getDnsParseTime();

    int getDroppedFrameCount();

    long getEncodedFrames();

    OnStatusListener getOnStatusListener();

    String getRtmpHostIP();

    int getUploadedKBytes();

    void hideBitmap();

    void hidePipBitmap();

    boolean isFrontCamera();

    boolean isTorchSupported();

    void onDestroy();

    void onPause();

    void onResume();

    void setBeautyFilter(int level);

    void setBeautyFilter(KSYImageFilter filter);

    void setBeautyFilter(KSYImageFilter filter, int position);

    void setConfig(KSYStreamerConfig config);

    void setDisplayPreview(GLSurfaceView preview);

    void setEnableCameraMirror(boolean enable);

    void setEnableEarMirror(boolean enable);

    void setEnableReverb(boolean enable);

    void setInitDoneCallbackEnable(boolean enable);

    void setIsSlightBeauty(boolean slight);

    void setLogInterval(int intervalMillis);

    void setMuteAudio(boolean mute);

    void setOnAudioRawDataListener(OnAudioRawDataListener listener);

    void setOnBgmMixerListener(OnBgmMixerListener listener);

    void setOnPipMixerListener(OnPipMixerListener listener);

    void setOnPreviewFrameListener(OnPreviewFrameListener listener);

    void setOnStatusListener(OnStatusListener listener);

    void setPipHeight(float h);

    void setPipPlayer(KSYMediaPlayer player);

    void setPipTopLeftX(float x);

    void setPipTopLeftY(float y);

    void setPipWidth(float w);

    void setReverbLevel(int level);

    void setVoiceVolume(float volume);

    void setWaterMarkLogo(String path, float x, float y, float w, float h, float alpha);

    void setWaterMarkTime(Bitmap bitmap, float x, float y, float size, float alpha);

    void showBitmap(Bitmap bitmap);

    void showPipBitmap(Bitmap bitmap, float x, float y, float w, float h);

    void startPlayer(String path);

    boolean startStream();

    void stopPlayer();

    boolean stopStream(boolean force);

    void switchCamera();

    boolean toggleTorch(boolean on);

    void updateUrl(String url);
}
