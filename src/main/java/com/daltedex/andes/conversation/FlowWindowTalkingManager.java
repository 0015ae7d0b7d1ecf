/*
 * Shows a small circular floating window over other apps while the user talks in a conversation
 * identified by a key. showTalkingPopup records the key, positions the window and adds a layout
 * holding an inflated avatar view, either one contact photo or a group avatar.
 * updateTalkingPopupState swaps that content for a pulsing wave circle, a highlighted disc and an
 * icon. removeTalkingPopup takes the window down, clears the key and stops the wave animation. The
 * window params, views and showing flag are created once and reused across calls.
 */
package com.daltedex.andes.conversation;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.ui.widgets.chatpanel.WaveCircleView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;

import java.util.Random;

public class FlowWindowTalkingManager implements WaveCircleView.IValueProvider {
	private final String TAG = "FlowWindowTalkingManager";

	private WindowManager.LayoutParams mWindowManagerLayout;
	private WindowManager mWindowManager;

	/**
	 * True between a successful addView and a successful removeView; it keeps the same layout from
	 * being added twice and gates removal.
	 */
	private boolean mShowTalkingPopup = false;
	private String mCurrentKey = ""; // key is the id of the conversation that
										// user is talking in

	private RelativeLayout mContentLayout;
	private View mTalkingView;
	private WaveCircleView mWaveCircleView;

	/**
	 * Fetched lazily from the application context and cached, so all adds and removes go through
	 * the same manager.
	 */
	private WindowManager getWindowManager() {
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) (TPApplication.getAppContext()
					.getSystemService(Context.WINDOW_SERVICE));
		}
		return mWindowManager;
	}

	/**
	 * Sets up the window params once for the lifetime of this object; each show only changes x and
	 * y.
	 */
	public FlowWindowTalkingManager() {
		if (mWindowManagerLayout == null) {
			mWindowManagerLayout = new WindowManager.LayoutParams();
			mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mWindowManagerLayout.format = 1;
			// The window neither takes key focus nor claims touches outside its bounds, so input
			// outside the circle still reaches the windows behind it.
			mWindowManagerLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			// With left/top gravity, x and y are offsets of the window's top-left corner from the
			// screen's top-left corner.
			mWindowManagerLayout.gravity = Gravity.LEFT | Gravity.TOP;
			mWindowManagerLayout.width = DimentionUtil
					.getDimen(R.dimen.flow_window_talking_circle_size);
			mWindowManagerLayout.height = DimentionUtil
					.getDimen(R.dimen.flow_window_talking_circle_size);
			mWindowManagerLayout.x = 0;
			mWindowManagerLayout.y = 0;
		}
	}

	/**
	 * Builds the avatar content for mCurrentKey, so mCurrentKey must be set before this is called.
	 */
	private RelativeLayout getContentLayout() {
		if (mContentLayout == null) {
			mContentLayout = new RelativeLayout(TPApplication.getAppContext());
			mContentLayout.setLayoutParams(new ViewGroup.LayoutParams(
					DimentionUtil.getDimen(R.dimen.flow_window_talking_circle_size),
					DimentionUtil.getDimen(R.dimen.flow_window_talking_circle_size)));
		}

		// Clearing first detaches the cached talking view, and any wave content from an earlier
		// talk, so it can be added again; a view already attached to a parent cannot be added to
		// another.
		mContentLayout.removeAllViews();

        GroupAvatar multiPhotoView = (GroupAvatar) getTalkingView().findViewById(R.id.multi_photo_layout);
        ContactPhotoView photoView = (ContactPhotoView) getTalkingView().findViewById(R.id.photo_layout);
        // One-to-one keys show the friend's photo; any other key shows the group avatar, which is
        // filled with member ids only when a group call exists for the key.
        if (MicroCallActionManager.getInst().isSingleId(mCurrentKey)) {
            photoView.setContactItem(ContactManager.getInst().getFriendByUserId(mCurrentKey));
            photoView.setVisibility(View.VISIBLE);
            multiPhotoView.setVisibility(View.GONE);
        } else {
            photoView.setVisibility(View.GONE);
            multiPhotoView.setVisibility(View.VISIBLE);
            GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mCurrentKey);
            if (groupCall != null) {
                multiPhotoView.setBgColor(SkinManager.getInst().getColor(R.color.white_transparency_500));
                String[] memberIds = GroupMetaInfoManager.getInst().getGroupUserIds(mCurrentKey);
                multiPhotoView.setGroupMembers(memberIds);
                multiPhotoView.setVisibility(View.VISIBLE);
            }
        }

		mContentLayout.addView(getTalkingView(), LayoutParaUtil.fullPara());
		mContentLayout.setBackgroundColor(SkinManager.getInst().getColor(
				R.color.transparent));
		return mContentLayout;
	}

	/**
	 * Inflated once and reused; the photo text size and the background circle colour are applied
	 * only on that first inflate.
	 */
	private View getTalkingView() {
		if (mTalkingView == null) {
			TLog.d(TAG, "getTalkingView...");
			mTalkingView = SkinManager.getInst().inflate(
					TPApplication.getAppContext(), R.layout.talk_popup);
			((ContactPhotoView) mTalkingView
					.findViewById(R.id.photo_layout))
					.setPhotoTextTextSize(DimentionUtil
							.getDimen(R.dimen.talking_popup_window_text_size));
			((CircleView) mTalkingView
					.findViewById(R.id.talking_popup_bg))
					.setColor(SkinManager.getInst().getColor(
							R.color.white_transparency_500));
		}
		return mTalkingView;
	}

	/**
	 * Switches the popup from the avatar to the talking animation. The wave view is created on the
	 * first call, but the layout is only changed once getContentLayout has created it.
	 */
	private void setTalkingContent() {
		TLog.d(TAG, "setTalkingContent...");
		if (mWaveCircleView == null) {
			mWaveCircleView = new WaveCircleView(TPApplication.getAppContext());
			mWaveCircleView.setValueProvider(this);
			// The wave pulses between half the circle size and 40 px less; getCurrentRadius
			// supplies values inside that band.
			mWaveCircleView.setMaxRadius(DimentionUtil
					.getDimen(R.dimen.flow_window_talking_circle_size) / 2);
			mWaveCircleView.setMinRadius(DimentionUtil
					.getDimen(R.dimen.flow_window_talking_circle_size) / 2 - 40);
		}
		if (mContentLayout != null) {
			mContentLayout.removeAllViews();
			View bg = new View(TPApplication.getAppContext());
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					DimentionUtil
							.getDimen(R.dimen.flow_window_talking_circle_size) - 40,
					DimentionUtil
							.getDimen(R.dimen.flow_window_talking_circle_size) - 40);
			rl.addRule(RelativeLayout.CENTER_IN_PARENT);
			bg.setLayoutParams(rl);
			bg.setBackgroundDrawable(SkinManager.getInst().getDrawable(
					R.drawable.circle_shape_hightlight_talking));
			// In this order the wave is drawn first and the centred disc, 40 px smaller, covers
			// its inner part, leaving the pulse visible around the rim; the icon text is added
			// last so it sits on top.
			mContentLayout.addView(mWaveCircleView, LayoutParaUtil.fullPara());
			mContentLayout.addView(bg, rl);

			TextView tv = new TextView(TPApplication.getAppContext());
			tv.setTextColor(SkinManager.getInst().getColor(
					R.color.white_transparency_700));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					DimentionUtil.getTextSize(R.dimen.basic_text_size_1));
			tv.setTypeface(TouchPalTypeface.ICON1);
			tv.setText("z");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mContentLayout.addView(tv, params);
			mWaveCircleView.startAnimation();
		}
	}

	/**
	 * Centres the window horizontally on x and puts its bottom edge at y: with a 200 px circle,
	 * x=500 and y=800 give a window at left 400, top 600. If the popup is already showing, only
	 * the key and the stored coordinates change, and the shown window stays where it was.
	 */
	public void showTalkingPopup(int x, int y, String key) {
		TLog.d(TAG, "showTalkingPopup...");
		mCurrentKey = key;
		mWindowManagerLayout.x = x - mWindowManagerLayout.width / 2;
		mWindowManagerLayout.y = y - mWindowManagerLayout.height;
		try {
			if (!mShowTalkingPopup) {
				getWindowManager().addView(getContentLayout(), mWindowManagerLayout);
				mShowTalkingPopup = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowTalkingPopup() {
		return mShowTalkingPopup;
	}

	/**
	 * A key matching the current talk moves the popup into its talking state; any other key is
	 * passed to removeTalkingPopup, which checks the key against the current one itself.
	 */
	public void updateTalkingPopupState(String key) {
		TLog.d(TAG, "updateTalkingPopupState...");
		if (mCurrentKey.equals(key)) {
			setTalkingContent();
		} else {
			removeTalkingPopup(key);
		}
	}

	/**
	 * Only the key that opened the popup can close it. A null key throws inside the try and is
	 * swallowed, leaving the popup and its state unchanged.
	 */
	public void removeTalkingPopup(String key) {
		TLog.d(TAG, "removeTalkingPopup...");
		try {
			if (mShowTalkingPopup && key.equals(mCurrentKey)) {
				getWindowManager().removeView(mContentLayout);
				mShowTalkingPopup = false;
				mCurrentKey = "";
				if (mWaveCircleView != null) {
					mWaveCircleView.stopAnimation();
				}
			}
		} catch (Exception e) {
			// errors while removing the popup are ignored
		}
	}

	public String getCurrentKey() {
		return mCurrentKey;
	}

	/**
	 * Returns the radius for the wave view's next frame: half the circle size minus a random 0 to
	 * 39 px. A 200 px circle yields values from 61 to 100, inside the 60 to 100 band set in
	 * setTalkingContent.
	 */
	@Override
	public int getCurrentRadius() {
		Random rand = new Random();
		int random = rand.nextInt(40);
		return DimentionUtil
				.getDimen(R.dimen.flow_window_talking_circle_size) / 2
				- random;
	}
}
