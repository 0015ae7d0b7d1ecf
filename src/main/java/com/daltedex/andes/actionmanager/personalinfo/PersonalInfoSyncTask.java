/*
 * Fetches the user's profile from the server in the background, then reconciles it on the main
 * thread with PersonalInfoManager's cached values. Fields that differ are written to preferences.
 * The manager then reloads from preferences and republishes the profile, and the optional listener
 * is given the new values.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

public class PersonalInfoSyncTask extends AsyncTask<String, Integer, UserInfo[]> {

    private static final String TAG = "PersonalInfoSyncTask";

    public interface IPersonalInfoSyncResultListener {
        void onPersonalInfoChanged(String nickname, String avatarImagePath,
                String genderId, String constellationId, int rateCount);
    }

    private final IPersonalInfoSyncResultListener mSyncResultListener;

    public PersonalInfoSyncTask(IPersonalInfoSyncResultListener syncResultListener) {
        mSyncResultListener = syncResultListener;
    }

    @Override
    protected void onPostExecute(UserInfo[] userInfoItems) {
        super.onPostExecute(userInfoItems);

        // A null or empty reply leaves preferences, the manager and the listener untouched.
        if (userInfoItems == null || userInfoItems.length <= 0) {
            TLog.w(TAG, "onPostExecute: user info list is empty");
            return;
        }

        boolean isInfoUpdated = false;
        // Only the first returned record is used; any extra records are ignored.
        UserInfo userInfoItem = userInfoItems[0];
        PersonalInfoManager manager = PersonalInfoManager.getInst();
        // android.text.TextUtils.equals treats two nulls as equal, so a field that is null on both
        // sides does not count as a change.
        if (!TextUtils.equals(userInfoItem.nickName, manager.getNickname())) {
            PrefUtil.setKey("personal_nickname", userInfoItem.nickName);
            isInfoUpdated = true;
        }

        if (!TextUtils.equals(userInfoItem.avatarImagePath, manager.getAvatarInfo())) {
            PrefUtil.setKey("personal_avatar_path", userInfoItem.avatarImagePath);
            isInfoUpdated = true;
        }

        if (!TextUtils.equals(userInfoItem.gender, manager.getGenderId())) {
            PrefUtil.setKey("personal_sex", userInfoItem.gender);
            isInfoUpdated = true;
        }

        if (!TextUtils.equals(userInfoItem.constellation, manager.getConstellationId())) {
            PrefUtil.setKey("personal_constellation", userInfoItem.constellation);
            isInfoUpdated = true;
        }

        if (userInfoItem.rateCount != manager.getRateCount()) {
            PrefUtil.setKey("personal_rate_count", userInfoItem.rateCount);
            isInfoUpdated = true;
        }

        // The reload must come before onPersonInfoChanged, because that method copies the
        // manager's fields, not the preferences, into UserMetaInfo.
        if (isInfoUpdated) {
            TLog.d(TAG, "onPostExecute: isInfoUpdated - loadPersonalInfoFromPrefs");
            manager.loadPersonalInfoFromPrefs();
            manager.onPersonInfoChanged();
        }

        // The listener hears nothing when the server values already match the cache.
        if (mSyncResultListener != null && isInfoUpdated) {
            mSyncResultListener.onPersonalInfoChanged(userInfoItem.nickName, userInfoItem.avatarImagePath,
                    userInfoItem.gender, userInfoItem.constellation, userInfoItem.rateCount);
        }
    }

    @Override
    protected UserInfo[] doInBackground(String... params) {
        // execute needs at least two strings, the query content and the query type, in that order.
        String queryContent = params[0];
        String queryType = params[1];

        UserInfo[] searchResultArr = NetEngine.getInst().searchUserInfoDetail(queryContent, queryType);
        return searchResultArr;
    }
}
