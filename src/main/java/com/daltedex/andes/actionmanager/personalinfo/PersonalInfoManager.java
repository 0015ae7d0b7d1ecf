/*
 * Process-wide holder of the user's own profile (nickname, gender, avatar, constellation, rate
 * count, tags), cached in fields and mirrored in preferences. Setters do not change the fields
 * directly; each starts a PersonalInfoUploadTask whose outcome reaches the inner main callback. On
 * success that callback writes the preference and the field, pushes the profile into the host's
 * UserMetaInfo, then passes the result to registered listeners. One upload task per field type is
 * tracked, so a newer value cancels an older upload, and other uploads can read in-flight values.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.statistics.StatisticsUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PersonalInfoManager {
    private static final String TAG = "PersonalInfoManager";

    private static PersonalInfoManager sInst;

    private String mNickname;
    private String mGenderId;
    private String mAvatarInfo;
    private String mConstellationId;
    private int mRateCount;
    private ArrayList<String> mSortedTagList;

    private PersonalInfoUploadMainCallback mUploadMainCallback;
    /**
     * Indexed by task type, with one slot each for types 0 to 3; a type's slot is replaced on
     * every doSetPersonalInfo call.
     */
    private PersonalInfoUploadTask[] mUploadTasks;
    private UpdatePersonalTagTask mUpdatePersonalTagTask;

    /**
     * Lazily created singleton; synchronized so two threads cannot each build an instance and load
     * preferences twice.
     */
    public static synchronized PersonalInfoManager getInst() {
        if (sInst == null) {
            sInst = new PersonalInfoManager();
        }

        return sInst;
    }

    private PersonalInfoManager() {
        loadPersonalInfoFromPrefs();

        mUploadMainCallback = new PersonalInfoUploadMainCallback();
        mUploadTasks = new PersonalInfoUploadTask[PersonalInfoUploadTask.TASK_TYPE_UPDATE_PERSONAL_TAGS];
    }

    /**
     * Only the four string fields count; rate count and tags are not required.
     */
    public boolean hasCompleteInfo() {
        return !TextUtils.isEmpty(mNickname) && !TextUtils.isEmpty(mGenderId) && !TextUtils.isEmpty(mAvatarInfo) &&
                !TextUtils.isEmpty(mConstellationId);
    }


    public void loadPersonalInfoFromPrefs() {
        mNickname = PrefUtil.getKeyString("personal_nickname", "");
        mGenderId = PrefUtil.getKeyString("personal_sex", "");
        mAvatarInfo = PrefUtil.getKeyString("personal_avatar_path", "");
        mConstellationId = PrefUtil.getKeyString("personal_constellation", "");
        mRateCount = PrefUtil.getKeyInt("personal_rate_count", 0);
        mSortedTagList = new ArrayList<>();
        // Tags are stored as one semicolon-joined string, so a stored value of a;;b; loads as [a,
        // b] and an empty string loads as an empty list.
        String[] tagArr = PrefUtil.getKeyString("personal_sorted_tag_list", "").split(";");
        for (String tag : tagArr) {
            if (!TextUtils.isEmpty(tag)) {
                mSortedTagList.add(tag);
            }
        }

        TLog.d(TAG, String.format("loadPersonalInfoFromPrefs: mNickname=[%s], mGenderId=[%s], mAvatarInfo=[%s]",
                mNickname, mGenderId, mAvatarInfo));
    }

    public void registerUploadCallback(IPersonalInfoUploadCallback callback) {
        mUploadMainCallback.registerUploadCallback(callback);
    }

    public void unregisterUploadCallback(IPersonalInfoUploadCallback callback) {
        mUploadMainCallback.unregisterUploadCallback(callback);
    }

    public String getNickname() {
        return mNickname;
    }

    public String getGenderId() {
        return mGenderId;
    }

    public String getAvatarInfo() {
        return mAvatarInfo;
    }

    public String getConstellationId() {
        return mConstellationId;
    }

    public int getRateCount() {
        return mRateCount;
    }

    public ArrayList<String> getSortedTagList() {
        return mSortedTagList;
    }

    public void setNickname(String nickname) {
        doSetPersonalInfo(PersonalInfoUploadTask.TASK_TYPE_UPLOAD_NICK_NAME, nickname);
    }

    public void setGender(String genderId) {
        doSetPersonalInfo(PersonalInfoUploadTask.TASK_TYPE_UPLOAD_GENDER, genderId);
    }

    public void setAvatarInfo(String avatarInfo) {
        doSetPersonalInfo(PersonalInfoUploadTask.TASK_TYPE_UPLOAD_AVATAR, avatarInfo);
    }

    public void setConstellation(String constellationId) {
        doSetPersonalInfo(PersonalInfoUploadTask.TASK_TYPE_UPLOAD_CONSTELLATION, constellationId);
    }

    /**
     * Any unfinished tag update is cancelled before a new one starts, so only the latest tag
     * change keeps running.
     */
    public void updateTag(String tagStr, int tagOperation) {
        if (mUpdatePersonalTagTask != null && mUpdatePersonalTagTask.getStatus() != AsyncTask.Status.FINISHED) {
            mUpdatePersonalTagTask.cancel(true);
        }
        mUpdatePersonalTagTask = new UpdatePersonalTagTask(tagStr,tagOperation);
        mUpdatePersonalTagTask.execute(tagStr);
    }

    /**
     * Fields stay unchanged here; they are only written when the task reports success through
     * mUploadMainCallback.
     */
    private void doSetPersonalInfo(int taskType, String uploadContent) {
        TLog.d(TAG, String.format("doSetPersonalInfo: taskType=[%d], content = [%s]", taskType, uploadContent));

        // Cancelling first keeps one upload per type. A cancelled AsyncTask skips onPostExecute,
        // so the older value never reaches the callback.
        cancelUploadTask(taskType);
        PersonalInfoUploadTask task = new PersonalInfoUploadTask(taskType, uploadContent, mUploadMainCallback);
        mUploadTasks[taskType] = task;
        task.startTask();
    }

    public void cancelUploadTask(int taskType) {
        PersonalInfoUploadTask task = mUploadTasks[taskType];
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            TLog.d(TAG, String.format("cancelUploadTask: cancel running task: [%d]", taskType));
            task.cancel(true);
        }
    }

    /**
     * Any status other than FINISHED counts as running, which includes a task still PENDING
     * because its checks failed before execute.
     */
    public boolean isUploadTaskRunning(int taskType) {
        PersonalInfoUploadTask task = mUploadTasks[taskType];
        return task != null && (task.getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * Lets one upload send another field's pending value instead of the saved one. It falls back
     * to uploadedResult when no task of that type is running or when that task's result is not yet
     * set.
     */
    public String getUploadingResult(int taskType, String uploadedResult) {
        PersonalInfoUploadTask task = mUploadTasks[taskType];
        return isUploadTaskRunning(taskType) && task.getUploadResult() != null ? task.getUploadResult() : uploadedResult;
    }

    /**
     * Copies the cached profile into the host user's UserMetaInfo, saves it, and notifies both
     * this process and the peer process. Nothing happens when no meta info exists for the host.
     */
    public void onPersonInfoChanged() {
        String hostUserId = ContactManager.getInst().getHostUserId();
        Context appContext = TPApplication.getAppContext();
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(hostUserId);
        if (userMetaInfo != null) {
            // Compared before the fields are overwritten, since afterwards the two nicknames would
            // always match.
            boolean nickNameChange = !TextUtils.equals(mNickname, userMetaInfo.userNickname);
            userMetaInfo.userAvatarPath = mAvatarInfo;
            userMetaInfo.userGender = mGenderId;
            userMetaInfo.userNickname = mNickname;
            userMetaInfo.constellation = mConstellationId;
            userMetaInfo.save();
            UserMetaInfoManager.getInst().onNotifiedDataChange();
            UserMetaInfoManager.getInst().notifyPeerProcessDataChange();

            StatisticsUtil.uploadUserProfile();

            // Only a changed nickname restarts the VoIP service with the nickname update action.
            if (nickNameChange) {
                MicroCallService.startVoipService(appContext, "com.daltedex.andes.voip.action.UPDATE_NICKNAME", null);
            }
        }
    }

    /**
     * The single callback given to every upload task. It updates the manager's state first, then
     * forwards each event to the registered listeners in registration order.
     */
    private class PersonalInfoUploadMainCallback implements IPersonalInfoUploadCallback {
        private ArrayList<IPersonalInfoUploadCallback> mUploadCallbackList = new ArrayList<>();

        public PersonalInfoUploadMainCallback() {
        }

        /**
         * Null and duplicate registrations are ignored, so each listener is notified once per
         * event.
         */
        public void registerUploadCallback(IPersonalInfoUploadCallback callback) {
            if (callback != null && !mUploadCallbackList.contains(callback)) {
                mUploadCallbackList.add(callback);
            }
        }

        public void unregisterUploadCallback(IPersonalInfoUploadCallback callback) {
            if (callback != null && mUploadCallbackList.contains(callback)) {
                mUploadCallbackList.remove(callback);
            }
        }

        @Override
        public void onUploadPersonalInfoStart(int taskType) {
            TLog.d(TAG, String.format("onUploadPersonalInfoStart: taskType=[%d]", taskType));

            for (IPersonalInfoUploadCallback callback : mUploadCallbackList) {
                callback.onUploadPersonalInfoStart(taskType);
            }
        }

        @Override
        public void onUploadPersonalInfoFinished(int taskType, int resultCode, String uploadResult) {
            TLog.d(TAG, String.format("onUploadTaskFinished: taskType=[%d], errorCode=[%d], result=[%s]",
                    taskType, resultCode, uploadResult));

            // On success the preference and the field are written together, so a later
            // loadPersonalInfoFromPrefs returns the same value.
            if (resultCode == PersonalInfoUploadTask.ERROR_CODE_SUCCESS) {
                switch (taskType) {
                    case PersonalInfoUploadTask.TASK_TYPE_UPLOAD_NICK_NAME:
                        PrefUtil.setKey("personal_nickname", uploadResult);
                        mNickname = uploadResult;
                        break;
                    case PersonalInfoUploadTask.TASK_TYPE_UPLOAD_AVATAR:
                        PrefUtil.setKey("personal_avatar_path", uploadResult);
                        mAvatarInfo = uploadResult;
                        break;
                    case PersonalInfoUploadTask.TASK_TYPE_UPLOAD_GENDER:
                        PrefUtil.setKey("personal_sex", uploadResult);
                        mGenderId = uploadResult;
                        break;
                    case PersonalInfoUploadTask.TASK_TYPE_UPLOAD_CONSTELLATION:
                        PrefUtil.setKey("personal_constellation", uploadResult);
                        mConstellationId = uploadResult;
                        break;
                    // Tag results persist nothing here but still trigger onPersonInfoChanged.
                    case PersonalInfoUploadTask.TASK_TYPE_UPDATE_PERSONAL_TAGS:
                    default:
                        break;
                }
                onPersonInfoChanged();
            } else {
                // A failed avatar upload deletes the file at the path of the avatar crop URI.
                if (taskType == PersonalInfoUploadTask.TASK_TYPE_UPLOAD_AVATAR) {
                    Uri uri = PersonalInfoUtils.getUriForAvatarCrop();
                    File temRecordFile = new File(uri.getPath());
                    temRecordFile.delete();
                }
            }

            // Listeners run after the state update, so getters called from them already return the
            // new value.
            for (IPersonalInfoUploadCallback callback : mUploadCallbackList) {
                callback.onUploadPersonalInfoFinished(taskType, resultCode, uploadResult);
            }
        }
    }

	/**
	 * Walks the name one char at a time, counting a char as 2 when its UTF-8 form is three bytes
	 * and as 1 otherwise. It cuts the string just before the char that pushes the total past 20.
	 */
	public String getLimitNickName(String nickname) {
		int displayLen = 0;
		int length = nickname.length();
		for (int i = 0; i < length; i++) {
			String charStr = nickname.substring(i, i + 1);
			try {
				// three-byte UTF-8 characters count double
				if (charStr.getBytes("utf-8").length == 3) {
					displayLen = displayLen + 2;
				} else {
					displayLen++;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// For example, eleven three-byte chars reach 20 after the tenth, and the eleventh
			// makes 22, so the result is the first ten chars; twenty ASCII chars stay whole.
			if (displayLen > 20) {
				nickname = nickname.substring(0, i);
				break;
			}
		}
		return nickname;
	}
}
