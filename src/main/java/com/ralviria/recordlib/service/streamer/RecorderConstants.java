/*
 * Shared constants: stream defaults, resolution presets, integer status codes and filter
 * selectors. The groups reuse small numbers; 0 is the 360P index, the stream-success code, the
 * beauty-off filter and the preview usage, so a value only has meaning within its own group.
 */
package com.ralviria.recordlib.service.streamer;

@SuppressWarnings("WeakerAccess")
public class RecorderConstants {

    /**
     * Not final, so any code can reassign this default at runtime.
     */
    public static String DEFAULT_LIVE_URL = "rtmp://live.example/demo/test";

    public static final int SDK_VERSION = 30;

    /**
     * Preset indexes run 0 to 3 in order of the resolution their names give, so a test such as
     * index >= VIDEO_RESOLUTION_540P picks the upper two.
     */
    public static final int VIDEO_RESOLUTION_360P = 0;
    public static final int VIDEO_RESOLUTION_480P = 1;
    public static final int VIDEO_RESOLUTION_540P = 2;
    public static final int VIDEO_RESOLUTION_720P = 3;

    /**
     * The three pairs differ in shape: 640x480 is 4:3, 864x480 works out to 1.8:1, and 1280x720 is
     * 16:9.
     */
    public static final int RESOLUTION_LOW_WIDTH = 640;
    public static final int RESOLUTION_LOW_HEIGHT = 480;
    public static final int RESOLUTION_MEDIUM_WIDTH = 864;
    public static final int RESOLUTION_MEDIUM_HEIGHT = 480;
    public static final int RESOLUTION_HIGH_WIDTH = 1280;
    public static final int RESOLUTION_HIGH_HEIGHT = 720;

    /**
     * Equal width and height, so this target is square.
     */
    public static final int TARGET_VIDEO_WIDTH = 480;
    public static final int TARGET_VIDEO_HEIGHT = 480;

    public static final int DEFAULT_IFRAME_INTERVAL = 3000;
    public static final int DEFAULT_INIT_VIDEO_BITRATE = 500;
    public static final int DEFAULT_MIN_VIDEO_BITRATE = 200;
    public static final int DEFAULT_MAX_VIDEO_BITRATE = 800;//vbitrate
    public static final int DEFAULT_FRAME_RATE = 15;//framerate
    public static final int DEFAULT_AUDIO_BITRATE = 32;//abitrate
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    public static final int DEFAULT_AUDIO_CHANNELS = 1;

    /**
     * Written in hex but equal to 0. The fatal codes run -1001 to -1010 and the camera and audio
     * codes -2001 to -2003, while the exception codes 5001 and 5002 are positive, so a sign test
     * alone does not find every error.
     */
    public static final int KSYVIDEO_OPEN_STREAM_SUCC = 0x00000;

    public static final int KSYVIDEO_INIT_DONE = 1000;
    public static final int KSYVIDEO_ADJUST_BITRATE = 100;
    public static final int KSYVIDEO_EST_BW_RAISE = 3002;
    public static final int KSYVIDEO_EST_BW_DROP = 3003;
    public static final int KSYVIDEO_FRAME_DATA_SEND_SLOW = 3001;

    // fatal error
    public static final int KSYVIDEO_AUTH_FAILED = -1001;
    public static final int KSYVIDEO_ENCODED_FRAMES_THRESHOLD = -1002;
    public static final int KSYVIDEO_ENCODED_FRAMES_FAILED = -1003;
    public static final int KSYVIDEO_CODEC_OPEN_FAILED = -1004;
    public static final int KSYVIDEO_CODEC_GUESS_FORMAT_FAILED = -1005;
    public static final int KSYVIDEO_CONNECT_FAILED = -1006;
    public static final int KSYVIDEO_CONNECT_BREAK = -1007;
    public static final int KSYVIDEO_AUDIO_INIT_FAILED = -1008;
    public static final int KSYVIDEO_DNS_PARSE_FAILED = -1009;
    public static final int KSYVIDEO_RTMP_PUBLISH_FAILED = -1010;

    public static final int KSYVIDEO_WLD_UPLOAD = 4001;

    // for CAMERA AND RECORD AUDIO
    public static final int KSYVIDEO_OPEN_CAMERA_FAIL = -2001;
    public static final int KSYVIDEO_CAMERA_DISABLED = -2002;
    public static final int KSYVIDEO_AUDIO_PERMISSION_DENIED = -2003;

    // for KSY_PIP
    public static final int KSY_PIP_EXCEPTION = 5001;
    public static final int KSY_RENDER_EXCEPTION = 5002;

    public static final int REFOCUS_DELAY = 8 * 1000;

    /**
     * 美颜接口, 已废弃
     */
    @Deprecated
    public static final int FILTER_BEAUTY = 16;

    // 美颜相关
    public static final int FILTER_BEAUTY_DISABLE = 0;
    /**
     * FILTER_BEAUTY_SOFT shares 16 with the deprecated FILTER_BEAUTY, and FILTER_BEAUTY_ILLUSION
     * shares 18 with the deprecated FILTER_BEAUTY_PLUS, so the old names select the same filters
     * by value.
     */
    public static final int FILTER_BEAUTY_SOFT = 16;
    public static final int FILTER_SKINWHITEN = 17;
    public static final int FILTER_BEAUTY_ILLUSION = 18;
    public static final int FILTER_BEAUTY_DENOISE = 19;

    @Deprecated
    public static final int FILTER_BEAUTY_PLUS = 18;

    // 其他滤镜
    public static final int FILTER_ADD_BLEND = 20;

    //美颜滤镜设置参数的目的
    public static final int FILTER_USAGE_PREVIEW = 0;  //只用于摄像头预览
    public static final int FILTER_USAGE_ENCODE = 1;   //用于摄像头数据编码

}
