// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// picks the focus, anti-banding and white-balance modes the camera supports.
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

import java.util.List;

public class CameraParams {
    public static String focusMode;

    public static void updateFocusMode(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            return;
        }
        params.setFocusMode(focusMode);
    }

    public static void updateAntibanding(Camera.Parameters params) {
        List<String> modes = params.getSupportedAntibanding();
        if (modes != null && modes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
    }

    public static void updateWhiteBalance(Camera.Parameters params) {
        List<String> modes = params.getSupportedWhiteBalance();
        if (modes != null && modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }
}
