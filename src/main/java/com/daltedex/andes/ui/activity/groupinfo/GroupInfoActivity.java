/*
 * Shows the info page for either a group or a one-to-one chat, chosen by whether the launching
 * intent carries a group id. processIntent fills the member id list and group name, then appends
 * the ADD_FRIEND sentinel as the last entry whenever a list exists; the member panel and its click
 * handlers rely on that when counting members or forwarding the real ids. initLayout then stacks
 * panels into the scroll layout with the member panel first, and the change callbacks later
 * replace that first child in place. Listener registration follows the group flag and is undone in
 * onDestroy, and results from the add-member and custom ring screens come back through
 * onActivityResult.
 */
package com.daltedex.andes.ui.activity.groupinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.model.metainfo.CustomRingMetaInfo;
import com.daltedex.andes.model.metainfo.IGroupMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingActivity;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.ui.widgets.group.GroupInfoPanel;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.CustomRingUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class GroupInfoActivity extends TPBaseActivity implements IGroupMetaInfoChangeListener,
		IUserMetaInfoChangeListener {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQUEST_CODE_FOR_ADD = 1;
	public static final int REQUEST_CODE_FOR_CUSTOM_RING = 2;
	/**
	 * Intent extra keys shared with the member list, add, and name edit screens.
	 */
	public static final String GROUP_MEMBER_TITLE =  "group_member_title";
	public static final String GROUP_MEMBER_LIST_ADDED = "group_member_list_added";
	public static final String INTENT_EXTRA_GROUPID = "intent_extra_groupid";
    public static final String GROUP_NAME_EXTRA = "group_name_extra";
	public static final String GROUP_MEMBER_ID_LIST = "group_member_normalized_list";
	/**
	 * Sentinel id appended as the last member entry; it renders as the add-members tile instead of
	 * a contact.
	 */
	public static final String ADD_FRIEND = "add_friend";

	private static final String TAG = "GroupInfoActivity";
	private String mGroupName;
    private TextView mGroupNameView;
	private boolean mIsGroup;
	/**
	 * Member ids in display order, with ADD_FRIEND as the final element once processIntent has
	 * run; it becomes null when a one-to-one intent carries no id list extra.
	 */
	private ArrayList<String> mMemberIdList = new ArrayList<>();
    private String mGroupId;
	/**
	 * Set by getMemberInfoView while the member panel is built and read at the end of
	 * getMemberPanel to decide whether the silent-member tip is shown.
	 */
	private boolean mHasSilentMember;

	private LinearLayout mRootView;
	private TextView mSongTextView;
	/**
	 * Non-null only when a custom ring record exists for the one-to-one peer; the ring row is
	 * built only in that case, and onActivityResult writes into it.
	 */
	private CustomRingMetaInfo mCustomRingInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.d(TAG, "onCreate.....");
		// These flags let the page appear over the lock screen and dismiss a non-secure keyguard.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags =
		params.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							   WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        View layout = SkinManager.getInst().inflate(this, R.layout.group_info_layout);
        setContentView(layout);
		mRootView = (LinearLayout)findViewById(R.id.scroll_layout);
		ScreenSizeUtil.initStatusBarBackground(this);
		// processIntent must run before initLayout because every panel reads mIsGroup, mGroupId,
		// mGroupName and mMemberIdList.
		processIntent(getIntent());
		initLayout();
		// User meta info changes matter in both modes, while group meta info is subscribed to only
		// for a group and released under the same condition in onDestroy.
		UserMetaInfoManager.getInst().registerInfoChangeListener(this);
		if (mIsGroup) {
			GroupMetaInfoManager.getInst().registerInfoChangeListener(this);
		}
		// Added after initLayout, so the button sits below all panels and the member panel stays
		// at child index 0 for refreshMemberPanel.
		addDebugButton();
	}

	/**
	 * Appends a transparent button whose text is the room and sentence id of the newest stored
	 * message for this peer, or nothing when no message exists.
	 */
	private void addDebugButton() {
		Button debugButton = new Button(this);
		debugButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		debugButton.setText(getSentenceRoomIdDisplayContent());
		debugButton.setTextColor(getResources().getColor(R.color.grey_450));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = 0;
		layoutParams.rightMargin = 0;
		mRootView.addView(debugButton,layoutParams);
	}

	/**
	 * Picks the peer id to query: the group id for a group, otherwise the first listed member that
	 * differs from the host user id; if none differs, the value stays mGroupId.
	 */
	private String getSentenceRoomIdDisplayContent() {
    	String content = "";
    	String peerId = mGroupId;
    	if(!mIsGroup && mMemberIdList != null && mMemberIdList.size() > 0){
    		for (String member : mMemberIdList) {
				if (!TextUtils.equals(ContactManager.getInst().getHostUserId(), member)) {
					peerId = member;
					break;
				}
			}
		}
		// Newest message for the peer: sorted by timestamp descending and limited to one row, so
		// querySingle returns the latest or null.
		ChatMessageMetaInfo latestChatMessageMetaInfo = SQLite.select()
			.from(ChatMessageMetaInfo.class)
			.where(ChatMessageMetaInfo_Table.peerId.is(peerId))
			.orderBy(ChatMessageMetaInfo_Table.timestamp, false)
			.limit(1)
			.querySingle();
		if (latestChatMessageMetaInfo != null) {
			// Produces "roomId:sentenceId", for example room 12 and sentence 7 give "12:7"; with
			// no row the empty string is returned.
			content = String.format("%s:%s", latestChatMessageMetaInfo.roomId, latestChatMessageMetaInfo.sentenceId);
		}
		return content;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismisses the floating chat panel window unless ScreenStateUtil reports the chat panel
		// activity as current.
		if (!ScreenStateUtil.isChatPanelActivity()) {
			FlowWindowModelManager.getInst().dismissChatPanelWindow();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TLog.d(TAG, "onDestroy");
		// Removes the listeners added in onCreate and onNewIntent so callbacks stop reaching a
		// destroyed activity.
		UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
		if (mIsGroup) {
			GroupMetaInfoManager.getInst().unregisterInfoChangeListener(this);
		}
	}
	
	@Override
	@Instrumented
	protected void onNewIntent(Intent intent){
	    VdsAgent.onNewIntent(this, intent);
	    super.onNewIntent(intent);
	    TLog.d(TAG, "onNewIntent = " + intent);
	    // Unregistering before processIntent matters because the new intent may switch mIsGroup;
	    // the check must use the old flag so the earlier registration is released.
	    if (mIsGroup) {
	        GroupMetaInfoManager.getInst().unregisterInfoChangeListener(this);
	    }
	    processIntent(intent);
	    if (mIsGroup) {
	        GroupMetaInfoManager.getInst().registerInfoChangeListener(this);
	    }
	    // Every panel is rebuilt from the new intent, because initLayout only adds views and would
	    // otherwise stack a second copy.
	    mRootView.removeAllViews();
		initLayout();
	}
	
	private void processIntent(Intent intent) {
		// An empty or missing group id means a one-to-one page whose members come from the
		// GROUP_MEMBER_ID_LIST extra.
		mGroupId = intent.getStringExtra(INTENT_EXTRA_GROUPID);
        mIsGroup = !TextUtils.isEmpty(mGroupId);

        if (mIsGroup) {
            GroupCallInterface iface =  MicroCallActionManager.getInst().getGroupCallInterface(mGroupId);
			// When no group call interface exists, mMemberIdList and mGroupName keep their earlier
			// values.
			if (iface != null) {
				mMemberIdList = sortMemberIdList(mGroupId);
				mGroupName = iface.getDisplayName();
			}
        } else {
            mMemberIdList = intent.getStringArrayListExtra(GROUP_MEMBER_ID_LIST);
        }

		// The sentinel goes last so that size() - 1 is the real member count and subList(0, size()
		// - 1) drops only the sentinel.
		if(mMemberIdList != null) {
			mMemberIdList.add(ADD_FRIEND);
		}
	}

	/***
	 * Active members first, then silent members, each sorted by display name;
	 * the host user is placed first within each part.
	 */
	private ArrayList<String> sortMemberIdList(String groupId) {
		// Returns an empty list when the group has no call interface, so the panel then shows only
		// the add tile.
		GroupCallInterface iface =  MicroCallActionManager.getInst().getGroupCallInterface(groupId);
		ArrayList<String> resultList = new ArrayList<>();

		if (iface != null) {
			final IGroupMember[] allMemberList = iface.getAllMembers();
			ArrayList<IGroupMember> offlineMemberList = new ArrayList<>();
			ArrayList<IGroupMember> activeMemberList = new ArrayList<>();
			// Null entries in the member array are skipped; isSilent splits the rest into the two
			// groups.
			for (IGroupMember member : allMemberList) {
				if (member == null) {
					continue;
				}
				if (member.isSilent()) {
					offlineMemberList.add(member);
				} else {
					activeMemberList.add(member);
				}
			}
            // Each part is sorted on its own, so every active member precedes every silent one
            // whatever the names.
            activeMemberList = sortMemberByDisplayName(activeMemberList);
			offlineMemberList = sortMemberByDisplayName(offlineMemberList);
            for (IGroupMember member : activeMemberList) {
                resultList.add(member.getId());
            }
			for (IGroupMember member : offlineMemberList) {
				resultList.add(member.getId());
			}
		}
		return resultList;
	}

	/**
	 * Sorts the given list in place with mComparator, then copies it into a new list with the host
	 * user moved to index 0.
	 */
	private ArrayList<IGroupMember> sortMemberByDisplayName(ArrayList<IGroupMember> input) {
		ArrayList<IGroupMember> output = new ArrayList<>();
		String hostId = ContactManager.getInst().getHostUserId();
		Collections.sort(input, mComparator);
		for (IGroupMember member : input) {
			if (TextUtils.equals(member.getId(), hostId)) {
				// Example: sorted [Amy, Host, Zed] builds [Amy], then [Host, Amy], then [Host,
				// Amy, Zed]; the rest keep their sorted order.
				output.add(0, member);
			} else {
				output.add(member);
			}
		}
		return output;
	}

	/**
	 * Orders members by the sort key of their display name, placing '#' keys last and breaking
	 * ties with a Chinese-locale Collator; names are fetched from UserMetaInfoManager on every
	 * comparison.
	 */
	private Comparator<IGroupMember> mComparator = new Comparator<IGroupMember>() {
		@Override
		public int compare(IGroupMember object1, IGroupMember object2) {
			UserMetaInfo userMetaInfo1 = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(object1.getId());
			UserMetaInfo userMetaInfo2 = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(object2.getId());
			String displayName1 = userMetaInfo1.getDisplayName();
			String displayName2 = userMetaInfo2.getDisplayName();

			// '#' is passed as the fallback key, and the branches below always sort that key after
			// every other key.
			char c1 = ContactUtil.getStringSortKey(displayName1, '#');
			char c2 = ContactUtil.getStringSortKey(displayName2, '#');


			TLog.d(TAG, "displayName1 = " + displayName1 + ", displayName2 = " + displayName2);
			TLog.d(TAG, "sortKey1 = " + c1 + ", sortKey2 = " + c2);

			// Same key: two null names are equal, a null name sorts before a non-null one, and two
			// names fall through to the Collator.
			if (c1 == c2) {
				if(displayName1 == null && displayName2 == null){
					return 0;
				}
				if(displayName1 != null) {
					if (displayName2 == null){
						return 1;
					}
					return Collator.getInstance(Locale.CHINA).compare(displayName1, displayName2);
				}
				return -1;
			} else {
				// Example: keys 'A' and '#' return -1, so the '#' member goes last; keys 'B' and
				// 'A' reach the final branch and return 1.
				if (c1 == '#') {
					return 1;
				} else if (c2 == '#') {
					return -1;
				} else {
					return c1 >= c2 ? 1 : -1;
				}
			}

		}
	};

	/**
	 * The member panel and custom ring row come first in both modes; the one-to-one page then adds
	 * the blacklist panel, while a group adds edit and settings panels between dividers.
	 */
	private void initLayout() {
		initHeadView();
		initMemberPanel();
		initCustomRingView();
		if ( !mIsGroup ) {
			initBlackList();
		} else {
			addDivideView();
			initEditPanel();
			addDivideView();
			initSettingPanel();			
		}
	}

	private void initHeadView() {
		// The head bar is looked up from the inflated layout rather than added to mRootView, so
		// rebuilding mRootView leaves it alone.
		AndesNormalHeadBar headBar = ((AndesNormalHeadBar) findViewById(R.id.head_bar));
		headBar.setBackClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
		if (mIsGroup) {
			headBar.setTitle(getString(R.string.group_info_title));
		} else {
			headBar.setTitle(getString(R.string.group_info_title_2));
		}
	}
	
	private void initMemberPanel() {
		mRootView.addView(getMemberPanel(), LayoutParaUtil.wrapVertical());
	}

	/**
	 * Builds the custom ring row only for a one-to-one page that has a member id at index 1 and a
	 * stored ring record for it.
	 */
	private void initCustomRingView() {
			if(!mIsGroup) {
				String memberId = null;

				// The list still ends with the sentinel here, so size > 2 means at least two real
				// ids, and index 1 is the second one.
				if (mMemberIdList.size() > 2) {
					memberId = mMemberIdList.get(1);
				}

				if(memberId!=null) {
					mCustomRingInfo = CustomRingUtil.getCustomRingFromDB(memberId);
					if (memberId != null && mCustomRingInfo != null) {
						UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(memberId);

						RelativeLayout itemLayout = new RelativeLayout(this);
						itemLayout.setBackgroundResource(R.drawable.call_log_item_bg);
						RelativeLayout.LayoutParams itemLayoutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.base_list_item_height));

						LinearLayout linearLayout = new LinearLayout(this);
						RelativeLayout.LayoutParams linearLayoutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

						//提示语
						TextView tipsTextView = new TextView(this);
						tipsTextView.setTextColor(getResources().getColor(R.color.contact_list_item_main_color));
						tipsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_5));
						tipsTextView.setText(getString(R.string.ring_tang_user_setting));
						tipsTextView.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
						tipsTextView.setGravity(Gravity.BOTTOM);
						tipsTextView.setLines(1);
						tipsTextView.setMaxLines(1);
						LinearLayout.LayoutParams tipsTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
						linearLayout.addView(tipsTextView, tipsTextViewLayoutParams);

						//歌曲名称
						mSongTextView = new TextView(this);
						mSongTextView.setTextColor(getResources().getColor(R.color.black_transparency_500));
						mSongTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_6));
						mSongTextView.setGravity(Gravity.TOP);
						mSongTextView.setSingleLine(true);
						mSongTextView.setEllipsize(TextUtils.TruncateAt.END);
						// The song label width is the screen width minus 350 pixels; on a
						// 1080-pixel-wide screen that gives 730, and longer names end with an
						// ellipsis.
						int width = ScreenSizeUtil.getScreenSize().widthPixels - 350;
						mSongTextView.setWidth(width);
						mSongTextView.setPadding(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), 0, 0, 0);
						if (mCustomRingInfo != null && !TextUtils.isEmpty(mCustomRingInfo.ringName)) {
							mSongTextView.setText(mCustomRingInfo.ringName);
						} else {
							mSongTextView.setText(getString(R.string.custom_ring_not_set));
						}
						LinearLayout.LayoutParams songTextViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1.0f);
						linearLayout.addView(mSongTextView, songTextViewLayoutParams);
						itemLayout.addView(linearLayout, linearLayoutLayoutParams);

						//设置图标
						TextView setIconView = new TextView(this);
						setIconView.setTextColor(getResources().getColor(R.color.andes_highlight));
						setIconView.setText("Z");
						setIconView.setTypeface(TouchPalTypeface.ICON1);
						setIconView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						setIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_7));
						setIconView.setPadding(0, 0, DimentionUtil.getDimen(R.dimen.custom_ring_set_text_padding_right), 0);
						RelativeLayout.LayoutParams setIconViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						setIconViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						setIconViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
						itemLayout.addView(setIconView, setIconViewLayoutParams);

						itemLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							@Instrumented
							public void onClick(View v) {
								VdsAgent.onClick(this, v);
								UsageUtils.record("/UI/CUSTOM_RING/", "CHAT_PANEL_ENTER", "CLICK");
								Intent intent = new Intent(GroupInfoActivity.this, CustomRingActivity.class);
								// The current ring path is sent so CustomRingActivity can start
								// from it; its answer comes back under
								// REQUEST_CODE_FOR_CUSTOM_RING.
								intent.putExtra("ringPath", mCustomRingInfo == null ? null : mCustomRingInfo.ringPath);
								startActivityForResult(intent, REQUEST_CODE_FOR_CUSTOM_RING);
							}
						});
						mRootView.addView(itemLayout, itemLayoutLayoutParams);

					}
				}
			}
	}

    /**
     * Lays the member tiles out five per row with even gaps, then for a group adds an all-members
     * row and the silent-member tip.
     */
    private GroupInfoPanel getMemberPanel() {
    	// Reset before the loop because getMemberInfoView only ever sets it to true; the flag is
    	// read after the loop.
    	mHasSilentMember = false;
		GroupInfoPanel panel = new GroupInfoPanel(this);
		TextView extra = null;
		if ( mIsGroup ) {
			extra = panel.addLabel(getString(R.string.group_info_member), getString(R.string.group_info_member_tips), SkinManager.getInst().getColor(R.color.black_transparency_350));
		} else {
			panel.addLabel(getString(R.string.group_info_member));
		}
		
		final int MEMBER_COUNT_PER_LINE = 5; 
		// Gap between the five tiles: for example width 1080, padding 40 and tile 150 give (1080 -
		// 80 - 750) / 4 = 62 pixels.
		int photoDivideSize = (ScreenSizeUtil.getScreenSize().widthPixels - 
				DimentionUtil.getDimen(R.dimen.group_info_standard_padding) * 2 -
				DimentionUtil.getDimen(R.dimen.group_info_item_height) * MEMBER_COUNT_PER_LINE)/(MEMBER_COUNT_PER_LINE - 1);
		LinearLayout layout = new LinearLayout(this);
		// Each row starts with a spacer as wide as the side padding.
		layout.addView(new View(this), new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), ViewGroup.LayoutParams.MATCH_PARENT));

		for (int i = 0; i < mMemberIdList.size(); i++) {
			layout.addView(getMemberInfoView(mMemberIdList.get(i)), new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_item_height), DimentionUtil.getDimen(R.dimen.group_info_person_height)));
			// A gap follows every tile, including the last one in a row.
			layout.addView(new View(this), photoDivideSize, ViewGroup.LayoutParams.MATCH_PARENT); 
			// A row is flushed after every fifth tile or after the last entry; with seven entries
			// the rows close at i = 4 and i = 6.
			if (i % MEMBER_COUNT_PER_LINE == MEMBER_COUNT_PER_LINE -1 || i == mMemberIdList.size() - 1) {
				panel.addExtraView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_person_height)));
				layout = new LinearLayout(this);
				layout.addView(new View(this), new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_standard_padding), ViewGroup.LayoutParams.MATCH_PARENT));
			}
			Log.d(TAG, "getMemberPanel: ID: " + mMemberIdList.get(i));
			Log.d(TAG, "isInBlackList: " + UserMetaInfoManager.getInst().isInBlackList(mMemberIdList.get(i)) );
		}

		if ( mIsGroup ) {
			 // The count excludes the trailing ADD_FRIEND sentinel, so three members plus the
			 // sentinel show 3.
			 panel.addNormalItem(getString(R.string.group_info_all_members, mMemberIdList.size() - 1), "" , true, new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// list start from 0, end before size() -1
					ArrayList<String> normalizedList = new ArrayList<String>(mMemberIdList.subList(0, mMemberIdList.size() - 1));
					Intent it = new Intent(GroupInfoActivity.this, GroupMemberListActivity.class);
					it.putStringArrayListExtra(GROUP_MEMBER_ID_LIST, normalizedList);
					it.putExtra(GROUP_MEMBER_TITLE, getString(R.string.group_info_all_members, mMemberIdList.size() - 1));
					startActivity(it);
				}
				 
			});
            // extra is non-null here because it was set by addLabel in the same group branch; the
            // tip is visible only if a silent member was found while building tiles.
            extra.setVisibility(View.GONE);
			if(mHasSilentMember){
				extra.setVisibility(View.VISIBLE);
			}
		}

		return panel;
	}

    /**
     * Builds one tile of photo and name; its click action depends on whether the id is the
     * sentinel, the stored account user, a friend, or a non-friend.
     */
    private View getMemberInfoView(final String memberId) {
    	View.OnClickListener onClickListener = null;
    	
		LinearLayout layout = new LinearLayout(this);
		ContactPhotoView photoView = new ContactPhotoView(this);
		String name = "";
		
		if (ADD_FRIEND.equals(memberId)) {
			onClickListener = new View.OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Forwards the member ids without the sentinel and waits for a
					// REQUEST_CODE_FOR_ADD result.
					ArrayList<String> normalizedList = new ArrayList<String>(mMemberIdList.subList(0, mMemberIdList.size() - 1));
					Intent it = new Intent(GroupInfoActivity.this, GroupAddActivity.class);
					it.putStringArrayListExtra(GROUP_MEMBER_ID_LIST, normalizedList);
					it.putExtra(INTENT_EXTRA_GROUPID, mGroupId);
					startActivityForResult(it, REQUEST_CODE_FOR_ADD);
					UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_INVITE", "CLICK");
				}
			};
			
			name = getString(R.string.group_info_add_friends);
			photoView.setTextIcon("5", SkinManager.getInst().getColor(R.color.black_transparency_50));
		} else {
			final ContactItem contact = ContactManager.getInst().getFriendByUserId(memberId);
			UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(memberId);
			name = userMetaInfo.getDisplayName();
			Log.d(TAG, "getMemberInfoView: name = " + name);
			String remAlias = "";
			// Alias passed to the add-friend dialog: the contact name when set, else the user
			// nickname, else empty.
			if (TextUtils.isEmpty(userMetaInfo.contactName)) {
				if (TextUtils.isEmpty(userMetaInfo.userNickname)) {
					remAlias ="";
				} else {
					remAlias = userMetaInfo.userNickname;
				}
			} else {
				remAlias = userMetaInfo.contactName;
			}
			if(mIsGroup){
				// Searches the group members for this id; a silent member gets a disabled photo
				// and raises mHasSilentMember, and if the group has no call interface the photo
				// gets no contact item.
				GroupCallInterface iface = MicroCallActionManager.getInst().getGroupCallInterface(mGroupId);
				if (iface != null) {
					IGroupMember[] memberList = iface.getAllMembers();
					IGroupMember member = null;
					for (IGroupMember userMember : memberList) {
						if (TextUtils.equals(userMember.getId(), memberId)) {
							member = userMember;
							break;
						}
					}
					if (member != null && member.isSilent()) {
						mHasSilentMember = true;
						photoView.setContactItemDisabled(contact);
					} else {
						photoView.setContactItem(contact);
					}
				}
			}else{
				photoView.setContactItem(contact);
			}
			// The stored account user gets no click listener, so tapping one's own tile does
			// nothing.
			if ( !memberId.equals(PrefEssentialUtil.getKeyString("account_user_id", "")) ) {
				// Friend status is checked by the contact's normalized number rather than by the
				// member id.
				boolean isFriend = ContactManager.getInst().hasFriend(contact.getNormalizedNumber());
				final String memberName = remAlias;
				if(!isFriend) {
					onClickListener = new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							// A non-friend tile opens a dialog for adding the member as a friend
							// or putting them on the blacklist.
							DialogUtils.showAddFriendsOrBlackListDialog(GroupInfoActivity.this, memberId, memberName, null,
									contact.getAvatarPath(), null);
						}
					};
				} else {
					onClickListener = new View.OnClickListener() {
						@Override
						@Instrumented
						public void onClick(View v) {
							VdsAgent.onClick(this, v);
							Intent intent = new Intent(GroupInfoActivity.this, ChatPanelActivity.class);
							// A friend tile opens a single-peer chat panel for that member.
							PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, memberId);
							intent.putExtra("peer_info", peerInfo);
							startActivity(intent);
						}
					};
				}
			}
		}
		
		// Vertical stack: top padding spacer, square photo, then the centered name with padding
		// above and below.
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new View(this), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_photo_padding)));
		layout.addView(photoView, new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.group_info_item_height), DimentionUtil.getDimen(R.dimen.group_info_item_height)));
		TextView nameView = new TextView(this);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_7_5));
		nameView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
		nameView.setText(name);
		nameView.setGravity(Gravity.CENTER);
		nameView.setPadding(0, DimentionUtil.getDimen(R.dimen.group_info_photo_name_padding), 0, DimentionUtil.getDimen(R.dimen.group_info_photo_padding));
		layout.addView(nameView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		if (onClickListener != null) {
			layout.setOnClickListener(onClickListener);
		}
		
		return layout;
	}
	
	private void initEditPanel() {
    	mRootView.addView(getGroupNameInfoPanel(), LayoutParaUtil.wrapVertical());
        mRootView.addView(getGroupSharePanel(), LayoutParaUtil.wrapVertical());
    }
    
    private GroupInfoPanel getGroupNameInfoPanel() {
        final GroupInfoPanel panel = new GroupInfoPanel(this);
        panel.addLabel(getString(R.string.group_info_edit));
        // Group ids starting with "public" get no name row, so mGroupNameView is not assigned and
        // onGroupMetaInfoChange does not set the name there.
        if(!mGroupId.startsWith("public")){
			mGroupNameView = panel.addNormalItem(getString(R.string.group_info_name), mGroupName, true, new View.OnClickListener() {
                @Override
				@Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent it = new Intent(GroupInfoActivity.this, GroupNameEditActivity.class);
                    it.putExtra(GROUP_NAME_EXTRA, mGroupName);
                    it.putExtra(INTENT_EXTRA_GROUPID, mGroupId);
                    startActivity(it);
                }
            });
        }
     	   
        return panel;
    }
    
    private GroupInfoPanel getGroupSharePanel() {
    	GroupInfoPanel panel = new GroupInfoPanel(this);
		panel.addNormalItem(getString(R.string.group_info_share), "",true, new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Opens the invite share dialog for this group id and records the click for usage
				// statistics.
				ShareUtil.showInviteShareDialog(GroupInfoActivity.this, mGroupId, false, null, "ADD_TO_FRIEND_SHARE");
				UsageUtils.record("/UI/PAGE_GROUP_SETTING/", "BUTTON_SEND_GROUP_INVITE", "CLICK");
			}
		});
		return panel;
	}
    
    private void initSettingPanel() {

    	GroupInfoPanel panel = new GroupInfoPanel(this);
		panel.addLabel(getString(R.string.group_info_setting));
		// Initial state comes from the chat message manager, and each toggle writes the new mode
		// back for this group.
		panel.addCheckBoxItem(
                getResources().getString(R.string.checkbox_enable_group_member_online_notification),
                StateEngine.getInst().getChatMessageManager().isMemberInNotificationMode(mGroupId),
				new CompoundButton.OnCheckedChangeListener() {
            @Override
            @Instrumented
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VdsAgent.onCheckedChanged(this, buttonView, isChecked);
                StateEngine.getInst().getChatMessageManager().updateMemberOnlineDisturbMode(mGroupId, isChecked);
                buttonView.setChecked(isChecked);
            }
        } ) ;

        // The quit row asks for confirmation first; its text is recolored once the row is added.
        TextView tv = panel.addNormalItem(getString(R.string.group_info_quit), new View.OnClickListener() {
            @Override
			@Instrumented
            public void onClick(View v) {
            	VdsAgent.onClick(this, v);
            	final TDialog dialog = TDialog.getDefaultDialog(GroupInfoActivity.this, 2, null, getString(R.string.group_info_quit_confirm));
            	dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						// The quit request is sent before the dialog is dismissed and the page
						// finished, so it goes out even though the activity closes at once.
						MicroCallActionManager.getInst().quitGroup(mGroupId, null);
						dialog.dismiss();
						finish();						
					}
				});
            	dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {					
					@Override
					@Instrumented
					public void onClick(View view) {
						VdsAgent.onClick(this, view);
						dialog.dismiss();
					}
				});
            	dialog.setTitleVisible(false); 
            	dialog.show();
            }
        });
        tv.setTextColor(SkinManager.getInst().getColor(R.color.incoming_topbar_hangup_color));
        mRootView.addView(panel, LayoutParaUtil.wrapVertical());
    }

    private void initBlackList() {

    	// Index 1 of the list is taken as the peer whose blacklist state this panel shows and
    	// changes.
    	final String userID = mMemberIdList.get(1);
		GroupInfoPanel blackListPanel = new GroupInfoPanel(this);
		blackListPanel.addLabel( getString(R.string.group_info_setting));
		blackListPanel.addCheckBoxItem(getResources().getString(R.string.group_add_black_list),
				UserMetaInfoManager.getInst().isInBlackList(userID), new CompoundButton.OnCheckedChangeListener() {
			@Override
			@Instrumented
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				VdsAgent.onCheckedChanged(this, buttonView, isChecked);
				String peerId = userID;
				// Removing happens at once with a toast, while adding goes through a confirmation
				// dialog; each runs only when the current state differs from the toggle.
				if (!isChecked) {
					if (UserMetaInfoManager.getInst().isInBlackList(peerId)) {
						BlackListManager.getInst().removeBlackList(peerId);
						Toast toast = Toast.makeText(GroupInfoActivity.this, R.string.group_remove_black_list_confirmed, Toast.LENGTH_SHORT);
						VdsAgent.showToast(toast);
					}
				} else {
					if (!UserMetaInfoManager.getInst().isInBlackList(peerId)) {
						BlackListManager.getInst().showAddBlackListDialog(GroupInfoActivity.this, peerId);
					}
				}
				// After either action the box is set to whatever isInBlackList reports now, not to
				// the raw toggle value.
				buttonView.setChecked(UserMetaInfoManager.getInst().isInBlackList(userID));
			}
		} ) ;

		mRootView.addView(blackListPanel, LayoutParaUtil.wrapVertical());

	}
    
	/**
	 * Adds a blank spacer followed by a thin colored line, both full width.
	 */
	private void addDivideView() {
		mRootView.addView(new View(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_photo_padding)));
		View view = new View(this);
		view.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
		mRootView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_divide_height)));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER from the add screen closes a one-to-one page; a group page stays and
		// picks up new members through onGroupMetaInfoChange.
		if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
			switch (requestCode) {
			case REQUEST_CODE_FOR_ADD:
				if ( !mIsGroup ) {
					finish();
				}
				break;
			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == REQUEST_CODE_FOR_CUSTOM_RING) { // return from custom ring activity
				// A missing ringChange extra counts as changed, so the name and path extras are
				// applied.
				boolean isChanged = data.getBooleanExtra("ringChange", true);
				if (isChanged) {// ring change
					String name = data.getStringExtra("ringName");
					String path = data.getStringExtra("ringPath");
					// mCustomRingInfo and mSongTextView exist here because the ring row, the only
					// way to start this request, is built only when the record is non-null.
					mCustomRingInfo.ringName = name;
					mCustomRingInfo.ringPath = path;
					CustomRingUtil.updateCustomRingToDB(mCustomRingInfo);
					mSongTextView.setText(name);
				}
			}
		}
	}

	private void refreshMemberPanel() {
		// Index 0 is the member panel because initLayout adds it first; the new panel is inserted
		// at the same position so the order below it is kept.
		mRootView.removeViewAt(0);
		mRootView.addView(getMemberPanel(), 0, LayoutParaUtil.wrapVertical());
	}

	@Override
	public void onGroupMetaInfoChange() {
		TLog.d(TAG, "onGroupMetaInfoChange");
		// The list is rebuilt from the group call interface and the sentinel appended again before
		// the panel is redrawn.
		mMemberIdList = sortMemberIdList(mGroupId);
		mMemberIdList.add(ADD_FRIEND);
		// The name row exists only for groups whose id does not start with "public".
		if (mGroupNameView != null) {
			GroupCallInterface iface = MicroCallActionManager.getInst().getGroupCallInterface(mGroupId);
			if (iface != null) {
				mGroupName = iface.getDisplayName();
				mGroupNameView.setText(mGroupName);
			}
		}
		refreshMemberPanel();

	}

	@Override
	public void onUserMetaInfoUpdateStarted() {

	}

	@Override
	public void onUserMetaInfoUpdateFinished() {

	}

	@Override
	public void onUserMetaInfoChanged() {
		TLog.d(TAG, "onUserMetaInfoChanged");
		// A group refreshes only its member panel, while a one-to-one page clears and rebuilds
		// member, ring and blacklist panels.
		if (mIsGroup) {
			refreshMemberPanel();
		} else {
			// Clearing first avoids duplicates, since each init method only appends views to
			// mRootView.
			mRootView.removeAllViews();
			initMemberPanel();
			initCustomRingView();
			initBlackList();
		}
	}
}
