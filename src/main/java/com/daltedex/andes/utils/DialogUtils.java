/*
 * Static helpers that build and show the app's dialogs: network warnings, plain notices,
 * add-friend and blacklist choices, voice emoticon deletion, chat panel prompts and an audio
 * permission overlay. Most methods get a TDialog, set its texts and click listeners, then call
 * show(). Every click listener first calls the instrumentation hook, and most dismiss their dialog
 * before running any caller callback. The update prompts are not dialogs here: they launch the
 * update activity in a new task. The audio overlay is added straight to the WindowManager and
 * guarded by a static flag, so only one copy can be on screen at a time.
 */
package com.daltedex.andes.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.permission.PermissionGuideGenerator;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;
import com.daltedex.andes.tools.update.AppUpdateActivity;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfoActivity;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.ui.widgets.dialog.TDialogLayout;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class DialogUtils {
	
	private final static String TAG = "DialogUtils";

	/**
	 * Shows an untitled two-button prompt. The positive button opens the system settings screen
	 * and the negative button only dismisses. A null delegate type keeps the dialog's default
	 * window type.
	 */
	public static void showNetworkAccessErrorDialog(Context context, ChatPanelControlDelegateType delegateType) {
		String textContentPositive = context.getString(R.string.chat_panel_dialog_go_to_settings);
		String textContentNegative = context.getString(R.string.chat_panel_dialog_cancel);
		String textContentMessage = context.getString(R.string.chat_panel_dialog_network_access_error);
		final TDialog networkAccessErrorDialog = TDialog.getDefaultDialog(context, 2, null, textContentMessage);
		networkAccessErrorDialog.setPositiveBtnText(textContentPositive);
		networkAccessErrorDialog.setNegativeBtnText(textContentNegative);
		networkAccessErrorDialog.setTitleVisible(false);
		networkAccessErrorDialog.setOnPositiveBtnClickListener(new SetNetworkDialogClickListener(networkAccessErrorDialog));
		networkAccessErrorDialog.setOnNegativeBtnClickListener(new DismissDialogClickListener(networkAccessErrorDialog));
		// For the floating window delegate, the window is raised to a system-level type so it can
		// appear without an activity in front; getWindow() is checked first because setType needs
		// a window.
		if (delegateType == ChatPanelControlDelegateType.FLOAT_WINDOW && networkAccessErrorDialog.getWindow() != null) {
			networkAccessErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		}
		networkAccessErrorDialog.show();
		return;
	}

	/**
	 * Passing a null delegate type skips the floating window branch, so the dialog uses its normal
	 * window type.
	 */
	public static void showNetworkAccessErrorDialog(Context context) {
		showNetworkAccessErrorDialog(context, null);
	}

	/**
	 * A one-button notice that reuses the bad-network text and passes no click callback.
	 */
	public static void showPoorNetworkDialog(Context context) {
		showNotificationDialog(context, context.getString(R.string.bad_network_condition_warning), context.getString(R.string.got_it));
	}

	public static void showNotificationDialog(Context context, String contentMessage, String positiveContent) {
		showNotificationDialog(context, contentMessage, positiveContent, null);
	}

	/**
	 * The positive click dismisses the notice first, then forwards the clicked view to
	 * onClickListener if one was given. Touching outside cancels the notice without calling that
	 * listener.
	 */
	public static void showNotificationDialog(Context context, String contentMessage, String positiveContent, final View.OnClickListener onClickListener) {
		final TDialog notificationDialog = TDialog.getDefaultDialog(context, 1, null, contentMessage);
		notificationDialog.setPositiveBtnText(positiveContent);
		notificationDialog.setTitleVisible(false);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				notificationDialog.dismiss();
				if(onClickListener!=null){
					onClickListener.onClick(v);
				}
			}
		};
		notificationDialog.setOnPositiveBtnClickListener(listener);
		notificationDialog.setCanceledOnTouchOutside(true);
		notificationDialog.show();
	}

	/**
	 * Launches the update activity in a new task, tagged with the startup show type and carrying
	 * the force flag for that activity to read.
	 */
	public static void startupShowUpdateDialog(Activity activity, boolean force) {
		Intent it = new Intent(activity, AppUpdateActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.putExtra("show_type", AppUpdateActivity.SHOWTYPE_STARTUP);
		it.putExtra("force", force);
		activity.startActivity(it);
	}

	public static void showUpdateWeakDialog( Context context) {
		// The weak prompt is opt-in: it launches only when the stored preference is true, and an
		// unset key counts as false. No show_type or force extras are added, unlike the startup
		// launch.
		if(PrefUtil.getKeyBoolean("app_dialog_weak_can_show", false)){
			Intent it = new Intent(context, AppUpdateActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);
		}
	}
	
	/**
	 * Check if network is bad. Without connection, show the network access error dialog;
	 * with no available network, show a bad network notification.
	 */
	public static boolean ShowDialogAndCheckIfBadNetwork(Context context) {
		// The result is true exactly when a dialog was shown, so callers can stop before a network
		// action. A connected state with an available network returns false and shows nothing.
		boolean isPoorNetwork = false;
		NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
		if (networkType == NetworkUtil.NetworkType.TYPE_NO_CONNECTION) {
			showNetworkAccessErrorDialog(context, null);
			isPoorNetwork = true;
		} else {
			if (NetworkUtil.getAvailableNetwork() == null) {
				String content = context.getString(R.string.bad_network_condition_warning);
				String ok = context.getString(R.string.got_it);
				DialogUtils.showNotificationDialog(context, content, ok);
				isPoorNetwork = true;
			}
		}

		return isPoorNetwork;
	}

	/**
	 * Callback from the add-friend dialog, fired only after ContactManager.addFriend reports
	 * success. It receives the phone number as passed in, not its normalized form.
	 */
	public static interface IAddFriendChangeListener{
		void onFriendAdded(String userId, String phoneNumber);
	}

	public static void showAddFriendsDialog(final Context activity, final String userId, final String userName, final String phoneNumber, final String avatarPath, final IAddFriendChangeListener changeListener){
		// A blacklisted user gets an info dialog instead, with the negative button hidden so only
		// the acknowledge button remains. The method returns before any add-friend UI is built.
		if(UserMetaInfoManager.getInst().isInBlackList(userId)){
			final TDialog dialog = TDialog.getDefaultDialog(activity, 2, null, activity.getResources().getString(R.string.should_remove_from_black_list));
			dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					dialog.dismiss();
				}
			});

			dialog.setPositiveBtnText(activity.getResources().getString(R.string.got_it));
			dialog.setTitle(activity.getResources().getString(R.string.can_not_add_friend_when_in_black_list));
			dialog.findViewById(R.id.negativeBtn).setVisibility(View.GONE);
			dialog.show();
			return;
		}
		final TDialog dialog = new TDialog(activity, 2);
		// The layout is inflated through SkinManager so the current skin applies to the edit field
		// and its surroundings.
		View root = SkinManager.getInst().inflate(activity, R.layout.dlg_add_friend);
		dialog.setContentView(root);
		dialog.setTitle(R.string.add_friend_dialog_title);
		final EditText editText = (EditText) root.findViewById(R.id.edit);
		dialog.setPositiveBtnText(R.string.dlg_save);
		// Save starts disabled for an empty or null name; the watcher below enables it once any
		// text is present.
		if(TextUtils.isEmpty(userName)) {
			dialog.setPositiveBtnEnable(false);
		}
		dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
			}
		});
		dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The name saved is whatever is in the edit box at click time, not the original
				// userName. The dialog dismisses after both success and failure, and each outcome
				// is recorded once under the same usage path.
				if (ContactManager.getInst().addFriend(userId, editText.getText().toString(),
						new PhoneNumber(phoneNumber).getNormalized(), avatarPath)) {
					if (changeListener != null) {
						changeListener.onFriendAdded(userId, phoneNumber);
					}
					UsageUtils.record("/UI/ADD_FRIENDS/", "ADD_FRIENDS_FROM_PHONE", "SUCCESS");
				} else {
					UsageUtils.record("/UI/ADD_FRIENDS/", "ADD_FRIENDS_FROM_PHONE", "FAILED");
				}
				dialog.dismiss();
			}
		});
		editText.setText(userName);
		// Puts the cursor after the prefilled name: "Ann" gives index 3, and a null name gives 0,
		// matching the empty box.
		editText.setSelection(userName == null ? 0 : userName.length());
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs on every edit, so clearing the box disables save again and typing one
				// character re-enables it.
				String content = editable.toString();
				if(TextUtils.isEmpty(content)) {
					dialog.setPositiveBtnEnable(false);
				} else {
					dialog.setPositiveBtnEnable(true);
				}
			}
		});
		dialog.show();
		// The keyboard request is posted 998 ms after show(), which gives the newly shown dialog
		// time to attach before showSoftInput targets the edit field.
		ModelManager.getInst().getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);

			}
		}, 998);
	}

	/**
	 * A small menu with two text actions; the second label switches to remove when the user is
	 * already blacklisted. Both actions dismiss this menu before going on, and the add action
	 * opens the full add-friend dialog with the same arguments.
	 */
	public static void showAddFriendsOrBlackListDialog(final Context activity, final String userId, final String userName, final String phoneNumber, final String avatarPath, final IAddFriendChangeListener changeListener) {
		final TDialog dialog = new TDialog(activity, 0);
		dialog.setCanceledOnTouchOutside(true);
		View root = SkinManager.getInst().inflate(activity, R.layout.dlg_choose_add_friend_or_black_list);
		dialog.setContentView(root);
		dialog.hideTitle();

		TextView addFriendText = (TextView) root.findViewById(R.id.add_friend);
		TextView addBlackListText = (TextView) root.findViewById(R.id.add_black_list);
		if (UserMetaInfoManager.getInst().isInBlackList(userId)) {
			addBlackListText.setText(R.string.remove_from_black_list_member);
		}

		addFriendText.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
				showAddFriendsDialog(activity, userId, userName, phoneNumber, avatarPath, changeListener);
			}
		});
		addBlackListText.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
				// Blacklist state is read again at click time rather than reused from when the
				// menu was built. A user who is not listed gets the add-to-blacklist confirmation;
				// a listed user is removed at once and a short toast confirms it.
				if (!UserMetaInfoManager.getInst().isInBlackList(userId)) {
					BlackListManager.getInst().showAddBlackListDialog(activity, userId);
				} else {
					BlackListManager.getInst().removeBlackList(userId);
					Toast toast = Toast.makeText(activity,
							R.string.group_remove_black_list_confirmed,
							Toast.LENGTH_SHORT);
					if (!(toast instanceof Toast)) {
						toast.show();
					} else {
						VdsAgent.showToast(toast);
					}
				}

			}
		});
		dialog.show();
	}

	public static void showAddEchoMateDialog(Context context) {
		String textContentMessage = context.getString(R.string.echo_add_mate_tip);
		ToastUtil.showToast(textContentMessage, false, context);
	}

	/**
	 * A confirmation with the emoticon name formatted into the message. Both buttons dismiss first
	 * and then call their optional listener.
	 */
	public static void showDeleteVoiceEmoticonDialog(Activity activity, String emotcionName,
													 View.OnClickListener positiveBtnClickListener,
													 View.OnClickListener negativeBtnClickListener) {
		String content = String.format(activity.getString(R.string.delete_voice_emoticon_dialog_content), emotcionName);
		final TDialog dialog = TDialog.getDefaultDialog(activity, 2, null, content);
		dialog.setTitleVisible(false);
		dialog.setPositiveBtnText(R.string.ok);
		dialog.setNegativeBtnText(R.string.cancel);
		dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
				if (negativeBtnClickListener != null) {
					negativeBtnClickListener.onClick(v);
				}
			}
		});
		dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
				if (positiveBtnClickListener != null) {
					positiveBtnClickListener.onClick(v);
				}
			}
		});
		dialog.show();
		return;
	}

	// Keeps the audio permission overlay from being added more than once.
	private static boolean sDialogShow = false;
	
	public static interface IDialogListenner{
		public void onClickPositive();
	}
	
	/**
	 * Builds the permission overlay from the application context and adds it directly to the
	 * WindowManager, so it does not depend on any activity. It is not a Dialog, so nothing removes
	 * it except the two close paths below.
	 */
	public static void showAudioFailedDialog(final IDialogListenner listenner) {
		// While the overlay is up, a second call does nothing, and that call's listener is never
		// used.
		if(!sDialogShow){
			TLog.d(TAG, "showAudioFailedDialog ....");
			sDialogShow = true;
			
			Context context = TPApplication.getAppContext();
			final WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams mWindowLayout = new WindowManager.LayoutParams();
			// A system-level window type lets the overlay draw above other apps.
			mWindowLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			mWindowLayout.format = PixelFormat.RGBA_8888;
			// FLAG_NOT_TOUCH_MODAL lets touches outside the overlay's bounds reach the windows
			// behind it.
			mWindowLayout.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			// Top-left gravity with x and y at 0, plus full screen width and available height,
			// makes the overlay cover the screen from the top corner.
			mWindowLayout.gravity = Gravity.LEFT | Gravity.TOP;
			mWindowLayout.width = ScreenSizeUtil.getScreenSize().widthPixels;
			mWindowLayout.height = ScreenSizeUtil.getAvailScreenHeight();
			mWindowLayout.x = 0;
			mWindowLayout.y = 0;	
			
			final WindowManagerLinearLayout  mContentView = new WindowManagerLinearLayout (context);
			// Back is the only key that closes the overlay. It resets sDialogShow before removing
			// the view so a later call can show it again; other keys return false and pass on.
			mContentView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						sDialogShow = false;
						window.removeView(mContentView);
						return true;
					}
					return false;
				}
			});
			
			TDialogLayout dialog = TDialog.inflate(TPApplication.getAppContext(), R.layout.dlg_audio_permission);

			Button negativeBtn = (Button) dialog.findViewById(R.id.negativeBtn);
			negativeBtn.setVisibility(View.GONE);
			
			Button positiveBtn = (Button) dialog.findViewById(R.id.positiveBtn);
			// The settings label and action are used only when a record-audio guide is needed and
			// the keyguard does not restrict it. Otherwise the button only acknowledges.
			final boolean showSetting = PermissionGuideGenerator.needAudioRecordGuide() && !ScreenStateUtil.isKeyguardRestricted();
			if (showSetting) {
				positiveBtn.setText(R.string.audio_permission_dialog_setting);
			} else {
				positiveBtn.setText(R.string.audio_permission_dialog_know);
			}
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// The flag is reset and the view removed for either label. The guide broadcast
					// and the caller's listener run only in the settings case.
					sDialogShow = false;
					
					window.removeView(mContentView);

					if(showSetting) {
						Intent it = new Intent("com.daltedex.andes.permission.audio_guide");
						context.sendBroadcast(it);
						if(listenner!=null){
							listenner.onClickPositive();
						}
					}
				}
			});
			
			TextView tv = (TextView) dialog.findViewById(R.id.title);
			tv.setText(R.string.audio_permission_dialog_title);
			
			
			// The inflated layout fills the key-listening container; that container is what the
			// WindowManager holds and what both close paths remove.
			mContentView.addView(dialog, LayoutParaUtil.fullPara());
			
			window.addView(mContentView, mWindowLayout);
		}
		
	}

	/**
	 * A general chat panel dialog. The positive button is always wired; the negative listener and
	 * text are set only when buttonStyle is 2. The runnables are optional and run after dismiss.
	 */
	public static void showDialogInChatPanel(ChatPanelControlDelegateType delegateType, Context context,
											 String title, String msg, int buttonStyle,
											 String positiveBtnText, String negativeBtnText,
											 final Runnable positiveClickRunnable, final Runnable negativeClickRunnable) {
		final TDialog dialog = TDialog.getDefaultDialog(context, buttonStyle, title, msg);
		dialog.setPositiveBtnText(positiveBtnText);
		dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				dialog.dismiss();
				if(positiveClickRunnable != null) {
					positiveClickRunnable.run();
				}
			}
		});

		if(buttonStyle == 2) {
			dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					dialog.dismiss();
					if(negativeClickRunnable != null) {
						negativeClickRunnable.run();
					}
				}
			});
			dialog.setNegativeBtnText(negativeBtnText);
		}

		// In the floating window case the dialog gets the same system-level window type as the
		// network error dialog.
		if(delegateType == ChatPanelControlDelegateType.FLOAT_WINDOW && dialog.getWindow() != null) {
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		}

		dialog.show();
	}

	/**
	 * Prompts the user to complete personal info. The positive button starts the personal info
	 * screen from the dialog's own context with NEW_TASK, so a non-activity context still works,
	 * and then dismisses.
	 */
	public static void showCompletePersonalInfoDialog(Context context) {
		String textContentMessage = context.getString(R.string.echo_seeking_alert_dialog_complete_personal_info);
		String textContentNegative = context.getString(R.string.echo_seeking_alert_dialog_quit_to_complete);
		String textContentPositive = context.getString(R.string.echo_seeking_alert_dialog_go_to_complete);
		final TDialog remindCompletePersonalInfoDialog = TDialog.getDefaultDialog(context, 2, null, textContentMessage);
		remindCompletePersonalInfoDialog.setPositiveBtnText(textContentPositive);
		remindCompletePersonalInfoDialog.setNegativeBtnText(textContentNegative);
		remindCompletePersonalInfoDialog.setTitleVisible(false);
		remindCompletePersonalInfoDialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent(remindCompletePersonalInfoDialog.getContext(), PersonalInfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				remindCompletePersonalInfoDialog.getContext().startActivity(intent);
				remindCompletePersonalInfoDialog.dismiss();
				return;
			}
		});
		remindCompletePersonalInfoDialog.setOnNegativeBtnClickListener(new DismissDialogClickListener(remindCompletePersonalInfoDialog));
		remindCompletePersonalInfoDialog.show();
	}

	/**
	 * A reusable listener that only dismisses the one dialog it was built with.
	 */
	private static class DismissDialogClickListener implements View.OnClickListener {

		private final TDialog mDialog;

		public DismissDialogClickListener(TDialog dialog) {
			mDialog = dialog;
		}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			mDialog.dismiss();
		}
	}

	/**
	 * Opens the system settings screen through its action string in a new task, then dismisses its
	 * dialog.
	 */
	private static class SetNetworkDialogClickListener implements View.OnClickListener {

		private final TDialog mDialog;

		public SetNetworkDialogClickListener(TDialog dialog) {
			mDialog = dialog;
		}

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			Intent intent = new Intent("android.settings.SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mDialog.getContext().startActivity(intent);
			mDialog.dismiss();
		}
	}
}
