/*
 * Moves a UserMetaInfo between ordinary and echo user types, saving it only when the type changed;
 * also checks for echo types and for a complete personal profile.
 */
package com.daltedex.andes.echoseeking;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.utils.TextUtils;

public class EchoUtil {
	/**
	 * Maps ordinary stranger to echo stranger, contact mate to contact echo mate, echo stranger to
	 * contact echo mate, and contact andes to contact andes echo. Any other type is left as is,
	 * nothing is saved and false is returned.
	 */
	public static boolean changeToEcho(UserMetaInfo userMetaInfo) {
		boolean update = false;
		switch (userMetaInfo.userType) {
		case UserType.USER_TYPE_ORDINARY_STRANGER:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_ECHO_STRANGER;
			break;
		case UserType.USER_TYPE_CONTACT_MATE:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_CONTACT_ECHO_MATE;
			break;
		case UserType.USER_TYPE_ECHO_STRANGER:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_CONTACT_ECHO_MATE;
			break;
		case UserType.USER_TYPE_CONTACT_ANDES:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_CONTACT_ANDES_ECHO;
			break;
		}
		if (update)
			userMetaInfo.save();
		return update;
	}

	/**
	 * Reverses only the two contact echo types; echo strangers and all other types are left
	 * unchanged and false is returned.
	 */
	public static boolean revertToNormal(UserMetaInfo userMetaInfo) {
		boolean update = false;
		switch (userMetaInfo.userType) {
		case UserType.USER_TYPE_CONTACT_ECHO_MATE:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_CONTACT_MATE;
			break;
		case UserType.USER_TYPE_CONTACT_ANDES_ECHO:
			update = true;
			userMetaInfo.userType = UserType.USER_TYPE_CONTACT_ANDES;
			break;
		}
		if (update)
			userMetaInfo.save();
		return update;
	}

	/**
	 * Four types count as echo users, including echo mate, which changeToEcho never produces.
	 */
	public static boolean isEchoUserInfo(int userType) {
		return userType == UserType.USER_TYPE_CONTACT_ECHO_MATE
				|| userType == UserType.USER_TYPE_CONTACT_ANDES_ECHO
				|| userType == UserType.USER_TYPE_ECHO_MATE
				|| userType == UserType.USER_TYPE_ECHO_STRANGER;
	}

	/**
	 * True only when nickname, constellation id and gender id are all non-empty.
	 */
	public static boolean hasCompletedPersonalInfo() {
		PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
		String nickName = personalInfoManager.getNickname();
		String constellationId = personalInfoManager.getConstellationId();
		String gender = personalInfoManager.getGenderId();

		return !TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(constellationId) && !TextUtils.isEmpty(gender);
	}
}
