/*
 * Accept button of the incoming-call top bar. setupActionItem styles the icon and the label, and
 * onClick answers a single-user call or joins a group, then asks the controller to dismiss the bar
 * for the same peer. For a single user, an echo stranger is promoted to echo mate before the
 * answer is counted in usage stats.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import android.content.Context;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;

public class ButtonConfigAnswer extends IncomingBarButtonConfig {
	private static final String TAG = "ButtonConfigAnswer";

	private IIncomingTopBarController mTopBarController;

	public ButtonConfigAnswer(PeerInfo peerInfo, IIncomingTopBarController topBarController) {
		super(peerInfo);
		mTopBarController = topBarController;
	}

	@Override
	public void setupActionItem(TextView iconHolder, TextView textHolder) {
		Context context = TPApplication.getAppContext();
		iconHolder.setTypeface(TouchPalTypeface.ICON1);
		// Glyph text drawn in the ICON1 typeface. Its color comes from a state list, so it can
		// follow the view's state.
		iconHolder.setText("u");
		iconHolder.setTextColor(context.getResources().getColorStateList(R.color.accept_call_bg));
		textHolder.setText(context.getResources().getString(R.string.incoming_call_topbar_text_accept));
	}

	@Override
	public void onClick() {
		TLog.d(TAG, "onClick: peerInfo = " + mPeerInfo);
		// peer type 0 is a single user, 1 is a group
		if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
			// recordEchoMateInfo runs before the type check below, so a stranger is already stored
			// as ECHO_MATE when checked. The check still passes because ECHO_MATE is one of the
			// three echo types.
			MicroCallActionManager.getInst().answer(mPeerInfo.peerId, null);
			recordEchoMateInfo(mPeerInfo.peerId);
			UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mPeerInfo.peerId);
			boolean isEchoType = userMetaInfo != null
					&& (userMetaInfo.userType == UserType.USER_TYPE_ECHO_STRANGER
					|| userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE
					|| userMetaInfo.userType == UserType.USER_TYPE_ECHO_MATE);
			if (isEchoType) {
				UsageUtils.record("/UI/ECHO_SEEKING/", "ANSWER_ECHO_CALL", "SHOW");
			}
		} else if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
			MicroCallActionManager.getInst().joinGroup(mPeerInfo.peerId, null);
		}
		// Dismissal is requested for any peer type, even one that matched neither branch, as long
		// as a controller was given.
		if(mTopBarController != null) {
			mTopBarController.dismissTopBar(mPeerInfo);
		}
	}

	/**
	 * Only ECHO_STRANGER changes: the record is saved, then both change notifications go out. A
	 * missing record or any other type leaves everything as it is.
	 */
	private void recordEchoMateInfo(String userId) {
		UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
		if(userMetaInfo != null && userMetaInfo.userType == UserType.USER_TYPE_ECHO_STRANGER) {
			userMetaInfo.userType = UserType.USER_TYPE_ECHO_MATE;
			userMetaInfo.save();
			UserMetaInfoManager.getInst().onNotifiedDataChange();
			UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
		}
	}
}
