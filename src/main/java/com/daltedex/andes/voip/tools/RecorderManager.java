/*
 * Records call audio to an AMR file on external storage, reusing one MediaRecorder. startRecord
 * chooses the microphone source for certain devices and the voice-call source for the rest. If
 * that fails with an exception message, it retries with the microphone. A failure with no message,
 * or a failed retry, sets mStatus to false, which turns recording off for this instance.
 * stopRecord detaches the recorder and stops it on a background thread, so the next start creates
 * a new one.
 */
package com.daltedex.andes.voip.tools;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.util.CallNoteUtil;
import com.daltedex.andes.utils.storage.ExternalStorage;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.util.Locale;

public class RecorderManager {
    private MediaRecorder mMediaRecorder;
    /**
     * Makes sure each toast in this class is shown at most once per instance.
     */
    private boolean mHasShowToast = false;
    /**
     * Output file of the current attempt; it is deleted when the attempt fails.
     */
    private File mFile = null;
    /**
     * Starts true. Once false, startRecord returns false at once without touching the recorder.
     */
    private boolean mStatus = true;

    public static final String TEST_NUMBER = "-6";

    /**
     * Returns true only when recording started. If external storage is not mounted it returns
     * false and leaves all state as it was.
     */
    public boolean startRecord(String number, String normalizePhoneNumber) {
        boolean result = false;
        try {
            if (mStatus == false) {
                if (!mHasShowToast) {
                    ToastUtil.showToast(TPApplication.getAppContext().getString(R.string.call_note_record_not_support));
                    mHasShowToast = true;
                }
                return false;
            }
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (shouldTryDefaultWayRecord()) {
                    tryDefaultWayRecord(number, normalizePhoneNumber);
                } else {
                    tryForthWayRecord(number, normalizePhoneNumber);
                }
                // MediaRecorder must be configured, then prepared, then started, in that order.
                getMediaRecorder().prepare();
                getMediaRecorder().start();
                result = true;
            }
        } catch (Exception e) {
            if (mFile != null)
                mFile.delete();
            mFile = null;

            // An exception with an empty message gets no retry and turns recording off.
            if (TextUtils.isEmpty(e.getMessage())) {
                if (!mHasShowToast) {
                    ToastUtil.showToast(TPApplication.getAppContext().getString(R.string.call_note_record_failed));
                    mHasShowToast = true;
                }
                if (getMediaRecorder() != null)
                    getMediaRecorder().release();
                mStatus = false;
                result = false;
            } else {
                // retry with the microphone source
                try {
                    // tryDefaultWayRecord resets the recorder and builds a new file name before
                    // reconfiguring it.
                    tryDefaultWayRecord(number, normalizePhoneNumber);
                    getMediaRecorder().prepare();
                    getMediaRecorder().start();
                    if (!mHasShowToast) {
                        ToastUtil.showToast(TPApplication.getAppContext().getString(R.string.call_note_record_mono));
                        mHasShowToast = true;
                    }

                    // The record_report preference is set to true after the first microphone
                    // fallback or failed retry, and is written only if it is not already true.
                    if (!PrefUtil.getKeyBoolean("record_report", false)) {
                        PrefUtil.setKey("record_report", true);
                    }
                    result = true;
                } catch (Exception ex) {
                    if (!mHasShowToast) {
                        ToastUtil.showToast(TPApplication.getAppContext().getString(R.string.call_note_record_failed));
                        mHasShowToast = true;
                    }
                    if (mFile != null) {
                        mFile.delete();
                        mFile = null;
                    }

                    if (!PrefUtil.getKeyBoolean("record_report", false)) {
                        PrefUtil.setKey("record_report", true);
                    }
                    if (mMediaRecorder != null) {
                        mMediaRecorder.release();
                        destoryMediaRecorder();
                    }
                    mStatus = false;
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the storage directory is unavailable; in startRecord the following
     * getAbsolutePath then throws, and the catch handles it. mkdir creates only the last directory
     * level.
     */
    public static File getFile(String number, String normalizePhoneNumber) {
        File dir = ExternalStorage.getDirectory(CallNoteUtil.getRecordPath());
        File file = null;
        if (dir != null) {
            if (!dir.exists()) {
                dir.mkdir();
            }

            // Any number longer than eight characters that contains this eight-digit string is
            // reduced to the string itself, in both the number and the normalized number.
            if (number.contains("95105105") && number.length() > 8) {
                number = "95105105";
                normalizePhoneNumber = "95105105";
            }
            long Id = 0L;
            // The name is made of five '$'-separated fields (Id, which is 0, the normalized
            // number, the raw number, the calendar time and an empty field) followed by ".amr".
            String name = String.format("%s$%s$%s$%s$%s.amr", Id, normalizePhoneNumber, number, CallNoteUtil.getCalendarTime(), "");
            file = new File(dir, name);
        }
        return file;
    }

    /**
     * Clears the field before stopping, so a new start gets a fresh recorder while the old one is
     * stopped off the calling thread. The recorder is released even if stop or reset throws.
     */
    public void stopRecord() {
        final MediaRecorder recorder = mMediaRecorder;
        destoryMediaRecorder();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (recorder != null) {
                    try {
                        recorder.stop();
                        recorder.reset();
                        recorder.release();
                    } catch (Exception e) {
                        recorder.release();
                    }
                }
            }
        }).start();
    }

    private void tryForthWayRecord(String number, String normalizePhoneNumber) {
        mFile = RecorderManager.getFile(number, normalizePhoneNumber);
        getMediaRecorder().reset();
        getMediaRecorder().setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
        getMediaRecorder().setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        getMediaRecorder().setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Asks for two channels, which only this voice-call setup does; the microphone setup
        // leaves the default.
        getMediaRecorder().setAudioChannels(2);
        getMediaRecorder().setOutputFile(mFile.getAbsolutePath());
    }

    private MediaRecorder getMediaRecorder() {
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        return mMediaRecorder;
    }

    private void destoryMediaRecorder() {
        mMediaRecorder = null;
    }

    /**
     * Lower-cases with Locale.US so the manufacturer comparison does not depend on the device's
     * default locale.
     */
    private boolean shouldTryDefaultWayRecord() {
        if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("huawei") ||
                "XT1052".equalsIgnoreCase(Build.MODEL)) {
            return true;
        }
        return false;
    }

    private void tryDefaultWayRecord(String number, String normalizePhoneNumber) {
        mFile = RecorderManager.getFile(number, normalizePhoneNumber);
        getMediaRecorder().reset();
        getMediaRecorder().setAudioSource(MediaRecorder.AudioSource.MIC);
        getMediaRecorder().setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        getMediaRecorder().setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        getMediaRecorder().setOutputFile(mFile.getAbsolutePath());
    }

    private static final String[] UNSUPPORT_RECORD = new String[]{
            "Coolpad 9970", "Coolpad 7290", "5910", "LG-P880", "ME863",
    };

    /**
     * Looks for an exact, case-sensitive match of the model string in the list.
     */
    public static boolean isUnsupportRecord() {
        String phoneModel = Build.MODEL;
        for (String s : UNSUPPORT_RECORD) {
            if (s.equals(phoneModel))
                return true;
        }
        return false;
    }

    public boolean isRecordEnable() {
        return mStatus;
    }

    public boolean hasShowToast() {
        return mHasShowToast;
    }

    /**
     * Stops any further toasts from this instance.
     */
    public void setToastShown() {
        this.mHasShowToast = true;
    }
}
