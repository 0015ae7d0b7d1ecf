/*
 * Fetches the user's profile from the server in the background and copies it into PersonalInfo and
 * preferences. The "Me" page header is then refreshed if that page is still alive. Nothing changes
 * when the server returns no results.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltedex.andes.baseframe.PageMe;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfo;
import com.daltedex.andes.utils.PrefUtil;

import java.lang.ref.WeakReference;

public class SearchPersonalInfoAsyncTask extends AsyncTask<String, Integer, UserInfo[]> {
	private final WeakReference<PageMe> pagePerson;

	public SearchPersonalInfoAsyncTask(PageMe activity) {
		pagePerson = new WeakReference<>(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(UserInfo[] userInfos) {
		super.onPostExecute(userInfos);
		// Only the first returned record is used. A null or empty array leaves PersonalInfo,
		// preferences and the header untouched.
		if (userInfos != null && userInfos.length > 0) {
			UserInfo userInfo = userInfos[0];
			// Each field is applied only when it is non-empty, so a blank server value keeps the
			// old local value. A field that is applied updates both PersonalInfo and its
			// preference key.
			if (!TextUtils.isEmpty(userInfo.nickName)) {
				PersonalInfo.getInst().setNickname(userInfo.nickName);
				PrefUtil.setKey("personal_nickname", userInfo.nickName);
			}
			if (!TextUtils.isEmpty(userInfo.avatarImagePath)) {
				PersonalInfo.getInst().setAvatarPath(userInfo.avatarImagePath);
				PrefUtil.setKey("personal_avatar_path", userInfo.avatarImagePath);
			}
			if (!TextUtils.isEmpty(userInfo.gender)) {
				PersonalInfo.getInst().setSex(userInfo.gender);
				PrefUtil.setKey("personal_sex", userInfo.gender);
			}
			if (pagePerson.get() != null) {
				pagePerson.get().initHeaderContent();
			}
		}
	}

	@Override
	protected UserInfo[] doInBackground(String... params) {
		// Expects two string parameters, which are forwarded in order to the search request.
		UserInfo[] userInfos = NetEngine.getInst().pushTalkSearch(params[0], params[1]);//请求个人信息的更新数据
		return userInfos;
	}
}
