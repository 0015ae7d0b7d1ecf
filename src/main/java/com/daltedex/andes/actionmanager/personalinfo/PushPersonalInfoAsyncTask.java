/*
 * Uploads edited personal info in the background while a spinning loading view is shown. On
 * success it saves the in-memory PersonalInfo to preferences and closes the activity. On failure
 * it reloads PersonalInfo from preferences and shows a notification dialog. Both UI steps run only
 * if the activity is still reachable.
 */
package com.daltedex.andes.actionmanager.personalinfo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfo;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.walkietalkie.R;

import java.lang.ref.WeakReference;

public class PushPersonalInfoAsyncTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Weak references let the view and activity be collected if the screen goes away while the
	 * request is running.
	 */
	private final WeakReference<ImageView> loadingView;
	private final WeakReference<Activity> curActivity;

	public PushPersonalInfoAsyncTask(ImageView imageView, Activity activity) {
		loadingView = new WeakReference<>(imageView);
		curActivity = new WeakReference<>(activity);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Rotates around the view's centre at a linear rate, one full turn per 1000 ms, repeating
		// until cleared in onPostExecute.
		RotateAnimation rt = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);//创建旋转动画效果
		rt.setInterpolator(new LinearInterpolator());
		rt.setRepeatMode(Animation.RESTART);
		rt.setRepeatCount(Animation.INFINITE);
		rt.setDuration(1000);
		if (curActivity.get() != null) {
			loadingView.get().setVisibility(View.VISIBLE);
			loadingView.get().startAnimation(rt);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// The caller must pass at least three strings; they are forwarded to the network call in
		// the same order.
		Boolean res = NetEngine.getInst().pushTalkUserInfo(params[0], params[1], params[2]);//上传修改后的个人信息
		return res;
	}

	@Override
	protected void onPostExecute(Boolean b) {
		super.onPostExecute(b);
		if (curActivity.get() != null) {
			loadingView.get().clearAnimation();
			loadingView.get().setVisibility(View.GONE);
			// On success, PersonalInfo is synced to preferences. On failure, the sync goes the
			// other way, from preferences into PersonalInfo.
			if (b) {
				PersonalInfo.getInst().syncToPrefs();
				curActivity.get().finish();
			} else {
				PersonalInfo.getInst().syncFromPrefs();
				Context context = loadingView.get().getContext();
				String content = context.getString(R.string.save_failed_notification);
				String ok = context.getString(R.string.ok);
				DialogUtils.showNotificationDialog(context, content, ok);
			}
		}
	}
}
