package com.daltedex.andes.echoseeking;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.utils.TextUtils;

public class EchoUtil {
	public static boolean changeToEcho(UserMetaInfo userMetaInfo) {
		boolean update = false;
		switch (userMetaInfo.userType) {
		case 0:
			update = true;
			userMetaInfo.userType = 2;
			break;
		case 1:
			update = true;
			userMetaInfo.userType = 5;
			break;
		case 2:
			update = true;
			userMetaInfo.userType = 5;
			break;
		case 6:
			update = true;
			userMetaInfo.userType = 7;
			break;
		}
		if (update)
			userMetaInfo.save();
		return update;
	}

	public static boolean revertToNormal(UserMetaInfo userMetaInfo) {
		boolean update = false;
		switch (userMetaInfo.userType) {
		case 5:
			update = true;
			userMetaInfo.userType = 1;
			break;
		case 7:
			update = true;
			userMetaInfo.userType = 6;
			break;
		}
		if (update)
			userMetaInfo.save();
		return update;
	}

	public static boolean isEchoUserInfo(int userType) {
		return userType == 5
				|| userType == 7
				|| userType == 3
				|| userType == 2;
	}

	public static boolean hasCompletedPersonalInfo() {
		PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
		String nickName = personalInfoManager.getNickname();
		String constellationId = personalInfoManager.getConstellationId();
		String gender = personalInfoManager.getGenderId();

		return !TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(constellationId) && !TextUtils.isEmpty(gender);
	}
}
