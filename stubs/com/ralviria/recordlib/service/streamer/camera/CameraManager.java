// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// opens the camera and chooses its preview settings for the stream.
package com.ralviria.recordlib.service.streamer.camera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.streamer.camera.wrapper.CameraWrapper;

import java.util.List;

public class CameraManager {
    /** Stream sizes (long side x short side) for the config's video resolution 0..3. */
    private static final int[][] RESOLUTIONS = {{640, 360}, {856, 480}, {960, 540}, {1280, 720}};

    public static void applyConfig(KSYStreamerConfig config) {
        CameraSharedData.isFrontCamera = config.getDefaultFront();
    }

    public static void applyDefaultParameters(Camera.Parameters params) {
        params.setPreviewFormat(ImageFormat.NV21);
    }

    public static CameraWrapper openCamera(Context context, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm != null && dpm.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        CameraIdFinder.getInstance().releaseCamera();
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraHardwareException(e);
        }
        if (camera == null) {
            throw new CameraHardwareException(null);
        }
        CameraIdFinder.getInstance().setOpenCamera(camera);
        return new CameraWrapper(camera);
    }

    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static int getActivityOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    /** The range reaching the highest frame rate, the widest of those; null without ranges. */
    public static int[] getBestFpsRange(List<int[]> ranges) {
        int[] best = null;
        if (ranges != null) {
            for (int[] range : ranges) {
                if (best == null || range[1] > best[1] || (range[1] == best[1] && range[0] < best[0])) {
                    best = range;
                }
            }
        }
        return best;
    }

    /**
     * The smallest supported preview size covering the stream size (else the largest one); it is
     * set on params.
     */
    public static Camera.Size getBestPreviewSize(KSYStreamerConfig config, Camera.Parameters params) {
        int[] target = RESOLUTIONS[Math.max(0, Math.min(RESOLUTIONS.length - 1, config.getVideoResolution()))];
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            if (largest == null || size.width * size.height > largest.width * largest.height) {
                largest = size;
            }
            if (size.width >= target[0] && size.height >= target[1]
                    && (best == null || size.width * size.height < best.width * best.height)) {
                best = size;
            }
        }
        if (best == null) {
            best = largest;
        }
        params.setPreviewSize(best.width, best.height);
        return best;
    }
}
