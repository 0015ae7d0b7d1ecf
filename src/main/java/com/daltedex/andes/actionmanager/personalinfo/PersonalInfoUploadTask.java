/*
 * Uploads one profile field as an AsyncTask, identified by a task type that also indexes the
 * manager's task slots. startTask checks connectivity and, for nicknames, the format; a failed
 * check is reported straight to the callback without running the task. The avatar type decodes a
 * local image, sends it as base64 and keeps the returned id. The other types resend the full
 * profile with this task's field replaced. onPostExecute refreshes the avatar cache signature
 * where relevant and reports the result code.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.IRequestInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.TextUtils;

import java.util.HashMap;

public class PersonalInfoUploadTask extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "PersonalInfoUploadTask";

    /**
     * Values 0 to 3 double as indices into PersonalInfoManager's upload task array.
     */
    public static final int TASK_TYPE_UPLOAD_AVATAR = 0;
    public static final int TASK_TYPE_UPLOAD_GENDER = 1;
    public static final int TASK_TYPE_UPLOAD_NICK_NAME = 2;
    public static final int TASK_TYPE_UPLOAD_CONSTELLATION = 3;
    public static final int TASK_TYPE_UPDATE_PERSONAL_TAGS = 4;

    /**
     * Result codes passed to onUploadPersonalInfoFinished; only ERROR_CODE_SUCCESS leads the
     * manager to save the value.
     */
    public static final int ERROR_CODE_SUCCESS = 200;
    public static final int ERROR_CODE_FAILED = 400;
    public static final int ERROR_CODE_EMPTY_CONTENT = 401;
    public static final int ERROR_CODE_LENGTH_EXCEED = 402;
    public static final int ERROR_CODE_POOR_NETWORK = 403;

    private final IPersonalInfoUploadCallback mUploadCallback;
    private final String mUploadContent;
    private final int mTaskType;
    /**
     * Null until doInBackground sets it; the manager reads it for in-flight values and saves it on
     * success.
     */
    private String mUploadResult;

    public PersonalInfoUploadTask(int taskType, String uploadContent, IPersonalInfoUploadCallback uploadCallback) {
        mTaskType = taskType;
        mUploadContent = uploadContent;
        mUploadCallback = uploadCallback;
        mUploadResult = null;
    }

    public int getTaskType() {
        return mTaskType;
    }

    public String getUploadContent() {
        return mUploadContent;
    }

    public String getUploadResult() {
        return mUploadResult;
    }

    /**
     * Must be called instead of execute so that the checks run. An AsyncTask can only be executed
     * once, so each upload needs a new instance.
     */
    public void startTask() {
        TLog.d(TAG, "startTask: mTaskType=[%d]", mTaskType);

        int resultCode = checkNetwork();
        if (resultCode == ERROR_CODE_SUCCESS) {
            resultCode = checkFormat();
            if (resultCode == ERROR_CODE_SUCCESS) {
                execute(mUploadContent);
                return;
            }
        }

        // A failed check skips onUploadPersonalInfoStart and reports synchronously, with the
        // original content as the result.
        mUploadCallback.onUploadPersonalInfoFinished(mTaskType, resultCode, mUploadContent);
    }

    private int checkNetwork() {
        NetworkUtil.NetworkType type = NetworkUtil.getNetworkType();
        if (type == NetworkUtil.NetworkType.TYPE_NO_CONNECTION) {
            return ERROR_CODE_POOR_NETWORK;
        }

        return ERROR_CODE_SUCCESS;
    }

    private int checkFormat() {
        int result = ERROR_CODE_SUCCESS;

        if (mTaskType == TASK_TYPE_UPLOAD_NICK_NAME) {
            if (TextUtils.isEmpty(mUploadContent)) {
                result = ERROR_CODE_EMPTY_CONTENT;
            } else if (mUploadContent.length() > 20) {
                result = ERROR_CODE_LENGTH_EXCEED;
            }
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doInBackground, so listeners see the start before any
        // network work begins.
        mUploadCallback.onUploadPersonalInfoStart(mTaskType);
    }

    @Override
    protected Integer doInBackground(String... params) {
        boolean isSuccess = false;

        if (mTaskType == TASK_TYPE_UPLOAD_AVATAR) {
            String localAvatarPath = params[0];
            Bitmap circleBitmap = BitmapFactory.decodeFile(localAvatarPath);
            if (circleBitmap == null) {
                isSuccess = false;
            } else {
                // bitmap --> base64
                String headerString = BitmapUtil.toStringBase64(circleBitmap);
                String result = NetEngine.getInst().pushTalkUploadHead(headerString);
                if (!TextUtils.isEmpty(result)) {
                    // Drops the first eight characters of the reply, the length of the netfile-
                    // prefix; an empty remainder counts as a failure.
                    mUploadResult = result.substring("netfile-".length());
                    if (!TextUtils.isEmpty(mUploadResult)) {
                        isSuccess = true;
                    }
                }
            }
        } else {
            // Each field comes from a running upload of that type when one exists, so concurrent
            // uploads of different fields do not send each other's old values.
            PersonalInfoManager manager = PersonalInfoManager.getInst();
            String nickName = manager.getUploadingResult(TASK_TYPE_UPLOAD_NICK_NAME, manager.getNickname());
            String genderId = manager.getUploadingResult(TASK_TYPE_UPLOAD_GENDER, manager.getGenderId());
            String avatarImagePath = manager.getUploadingResult(TASK_TYPE_UPLOAD_AVATAR, manager.getAvatarInfo());
            String constellationId = manager.getUploadingResult(TASK_TYPE_UPLOAD_CONSTELLATION, manager.getConstellationId());

            switch (mTaskType) {
                case TASK_TYPE_UPLOAD_NICK_NAME:
                    nickName = mUploadContent;
                    break;
                case TASK_TYPE_UPLOAD_GENDER:
                    genderId = mUploadContent;
                    break;
                case TASK_TYPE_UPLOAD_CONSTELLATION:
                    constellationId = mUploadContent;
                    break;
            }

            // Set before the network call, so other uploads can see this value through
            // getUploadingResult while the request is pending.
            mUploadResult = mUploadContent;
            isSuccess = NetEngine.getInst().uploadUserInfo(nickName, genderId, avatarImagePath, constellationId);
        }

        TLog.d(TAG, String.format("doInBackground: mUploadResult=[%s], mTaskType=[%d]", mUploadResult, mTaskType));
        return isSuccess ? ERROR_CODE_SUCCESS : ERROR_CODE_FAILED;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        super.onPostExecute(errorCode);

        TLog.d(TAG, "onPostExecute: mTaskType=[%d]", mTaskType);
        // For avatar tasks, the cached image signature is refreshed and the outcome is recorded
        // before the callback runs, whatever the result.
        if (mTaskType == TASK_TYPE_UPLOAD_AVATAR) {
            updateAvatarSignature();
            recordUploadAvatarResult(errorCode == ERROR_CODE_SUCCESS);
        }

        mUploadCallback.onUploadPersonalInfoFinished(mTaskType, errorCode, mUploadResult);

    }

    /**
     * A new timestamp signature makes Glide treat the request for the uploaded avatar as changed.
     * Nothing happens when no request is registered for it.
     */
    private void updateAvatarSignature() {
        IRequestInfo requestInfo = GlideImageLoader.getRequestHelper().getRequestInfo(mUploadResult);
        if (requestInfo != null) {
            String signature = "" + System.currentTimeMillis();
            requestInfo.updateRequestSignature(signature);
            requestInfo.notifyRequestSignatureChange();
        }
    }

    /**
     * Records the network class and SUCCESS or FAILED under the upload avatar usage path.
     */
    private void recordUploadAvatarResult(boolean isSuccess) {
        HashMap<String, Object> extrasMap = new HashMap<>();
        extrasMap.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
        extrasMap.put("RESULT", isSuccess ? "SUCCESS" : "FAILED");

        UsageUtils.record("/UI/UPLOAD_AVATAR/", "RESULT", extrasMap);
    }
}
