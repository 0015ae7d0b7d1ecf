/*
 * Adds or removes one profile tag on the server in the background. On success it applies the same
 * change to the ";"-separated tag list in preferences and has PersonalInfoManager reload from
 * preferences. The tag and the task type are fixed when the task is built, and the arguments
 * passed to execute are ignored.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.os.AsyncTask;

import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 用于更新用户个性化标签信息到服务器的异步任务，负责添加/删除用户个性化标签
 */
public class UpdatePersonalTagTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "UpdatePersonalTagTask";

    public static final int TASK_TYPE_DELETE = 0;
    public static final int TASK_TYPE_ADD = 1;

    private final String mTagContent;
    private final int mTaskType;

    public UpdatePersonalTagTask(String tagContent, int taskType) {
        this.mTagContent = tagContent;
        this.mTaskType = taskType;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        boolean isSuccess = false;
        //APIs request response whether updating process successed or not
        switch (mTaskType) {
            case TASK_TYPE_DELETE:
                isSuccess = NetEngine.getInst().updateProfileTag(mTagContent,TASK_TYPE_DELETE);
                break;
            case TASK_TYPE_ADD:
                isSuccess = NetEngine.getInst().updateProfileTag(mTagContent, TASK_TYPE_ADD);
                break;
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        TLog.d(TAG, "onPostExecute: isSuccess = " + isSuccess);
        if (isSuccess) {
            String records = PrefUtil.getKeyString("personal_sorted_tag_list", "");
            ArrayList<String> tempArrayList = new ArrayList<>();
            // Splitting "" would give one empty entry, so an empty record becomes an empty array
            // instead.
            String[] result = records.isEmpty() ? new String[0] : records.split(";");
            Collections.addAll(tempArrayList, result);
            if (mTaskType == TASK_TYPE_ADD) {
                // Adding does not check for an existing entry, so a tag can appear twice; removing
                // drops only the first match.
                tempArrayList.add(mTagContent);
            } else if (mTaskType == TASK_TYPE_DELETE) {
                tempArrayList.remove(mTagContent);
            }
            PrefUtil.setKey("personal_sorted_tag_list", TextUtils.join(";", tempArrayList));
            //刷新标签缓存
            PersonalInfoManager.getInst().loadPersonalInfoFromPrefs();
        }
    }


}
