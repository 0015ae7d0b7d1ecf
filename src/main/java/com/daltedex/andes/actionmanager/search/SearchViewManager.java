/*
 * Drives the contact search panel: it inflates the list layout, runs each query as a
 * LocalSearchTask on a single "ContactSearch" executor, and shows the results. setSearchText
 * clears the list, cancels any pending task and queues a new one. The completion listener then
 * replaces the shared result list and switches between the empty view and the list. SearchAdapter
 * renders each result with a group or contact avatar, a time label and the matched text colored
 * from the hint bytes, and tapping a row opens the chat panel for that peer.
 */
package com.daltedex.andes.actionmanager.search;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.thread.TAsyncQueueExecutor;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.TimeUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;

public class SearchViewManager {
	private final static String TAG = "SearchViewManager";

	/**
	 * Shared by the completion listener, the adapter and the click listener; each row position
	 * indexes into it directly.
	 */
	private ArrayList<SearchResultDisplayInfo> mData;
	private TAsyncQueueExecutor mExecutor;

	// UI
	private View rootView;
	private ListView mListView;
	private SearchAdapter mAdapter;
	private View emptyView;

	/**
	 * The task still pending; null once its results have arrived, so the next search has nothing
	 * to cancel.
	 */
	private LocalSearchTask mLocalSearchTask;

	private LocalSearchTask.QueryCompleteListener mCompleteListener = new LocalSearchTask.QueryCompleteListener() {
		@Override
		public void onQueryComplete(ArrayList<SearchResultDisplayInfo> list) {
			mData.clear();
			// Replaces the list with the task's result instead of copying it, so the adapter reads
			// the new list from here on.
			mData = list;
			TLog.d(TAG, "mData.size = " + mData.size());

			for (int i = 0; i < mData.size(); i++) {
				TLog.d(TAG, "\tindex = " + i + ", info = " + mData.get(i));
			}

			if (mData.size() > 0) {
				emptyView.setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
			} else {
				emptyView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.INVISIBLE);
			}

			// Marks that no search is pending, so a later setSearchText does not cancel a task
			// that has already finished.
			mLocalSearchTask = null;
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			VdsAgent.onItemClick(this, parent, view, position, id);
            Context appContext = TPApplication.getAppContext();

            Intent peerIntent = new Intent(appContext, ChatPanelActivity.class);
			// The row's item key is used as the peer id, and its content decides whether a group
			// or a single chat is opened.
			String peerId = mData.get(position).getItemKey();
			// 1 for a group peer, 0 for a friend
			int peerType = (peerId != null && peerId.contains("conference.voip.example")) ? PeerInfo.PEER_TYPE_GROUP : PeerInfo.PEER_TYPE_SINGLE;

            PeerInfo peerInfo = new PeerInfo(peerType, peerId);
            peerIntent.putExtra("peer_info", peerInfo);
            // Needed because the activity is started from the application context, which is not an
            // activity.
            peerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(peerIntent);
		}
	};

	public SearchViewManager() {
		mExecutor = new TAsyncQueueExecutor("ContactSearch");
		prepareData();
		prepareView();
	}

	public View getView() {
		return rootView;
	}

	private void prepareData() {
		mData = new ArrayList<>();
	}

	private void prepareView() {
		rootView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.search_main_panel);
		emptyView = rootView.findViewById(R.id.empty);
		mListView = (ListView) rootView.findViewById(R.id.list);
		mListView.setDivider(null);
		mListView.setFadingEdgeLength(0);
		mListView.setFastScrollEnabled(false);
		mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));
		mAdapter = new SearchAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mItemClickListener);
	}

	public void setSearchText(String str) {
		LocalSearchTask task = new LocalSearchTask(0, str, mCompleteListener);
		// Clears stale rows right away so that old results are not shown while the new query runs.
		mData.clear();
		mAdapter.notifyDataSetChanged();
		// Kill old task
		if (mLocalSearchTask != null) {
			// Cancels the previous search so that its late result cannot overwrite the newer one.
			mLocalSearchTask.cancel();
		}
		mLocalSearchTask = task;
		mExecutor.queueTask(task);
	}

	private class SearchAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row view when the list supplies one and inflates a new one only
			// otherwise.
			if (convertView == null) {
				convertView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.search_list_item);
			}

			if (position == 0) {
                TLog.d(TAG, "getView position=" +  position);
			}

			SearchResultDisplayInfo info = mData.get(position);
			ContactPhotoView contactPhotoView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
			GroupAvatar groupAvatar = (GroupAvatar) convertView.findViewById(R.id.group_avatar);
			TextView time = ((TextView) convertView.findViewById(R.id.search_time));
			View contentLayout = convertView.findViewById(R.id.content_layout);
			TextView contentMain = (TextView) convertView.findViewById(R.id.content_main);
			TextView contentAlt = (TextView) convertView.findViewById(R.id.content_alt);
			TextView main = (TextView) convertView.findViewById(R.id.main);

			// Group or User info
            String peerId = info.getItemKey();
			// An item key containing the conference marker string is treated as a group, the same
			// check the click listener uses.
			boolean isGroup = peerId != null && peerId.contains("conference.voip.example");
            if (isGroup) {
                final String[] memberIds = GroupMetaInfoManager.getInst().getGroupUserIds(peerId);
                groupAvatar.setBgColor(SkinManager.getInst().getColor(R.color.grey_50));
                groupAvatar.setGroupMembers(memberIds);
                groupAvatar.setPhotoTextSize(DimentionUtil.getTextSize(R.dimen.basic_text_size_7));
            } else {
                contactPhotoView.setContactItem(ContactManager.getInst().getFriendByUserId(peerId));
            }
			// Both avatar views stay in the row; only the one that matches the peer type is made
			// visible.
			groupAvatar.setVisibility(isGroup ? View.VISIBLE : View.INVISIBLE);
            contactPhotoView.setVisibility(isGroup ? View.INVISIBLE : View.VISIBLE);

			time.setText(getDateDisplay(info.getLastUpdateTime()));

			// Fill content
			if (info.getHintType() == SearchResultDisplayInfo.HINT_MASK_MAIN) {
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(info.getMainTitle());
				// Each byte pair [start, length] becomes a color span from start to start +
				// length. For example, the hint [2, 3] on "Ann Lee" colors "n L".
				for (int i = 0; i < info.getHintInfo().length; i += 2) {
					ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(SkinManager.getInst().getColor(R.color.search_list_item_highlight));
					spannableStringBuilder.setSpan(
							foregroundColorSpan, info.getHintInfo()[i], info.getHintInfo()[i] + info.getHintInfo()[i + 1]
							, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// When the duplicate-check key matches another contact's name, the alt title is
				// shown under the highlighted main title to tell the two apart; otherwise only the
				// single main line is shown.
				if (ContactManager.getInst().hasDuplicatedName(info.getKerForDuplicateCheck())) {
					contentLayout.setVisibility(View.VISIBLE);
					main.setVisibility(View.GONE);
					contentMain.setText(spannableStringBuilder);
					contentAlt.setText(info.getAltTitle());
				} else {
					contentLayout.setVisibility(View.GONE);
					main.setVisibility(View.VISIBLE);
					main.setText(spannableStringBuilder);
				}
			} else if (info.getHintType() == SearchResultDisplayInfo.HINT_MASK_ALT) {
				contentMain.setText(info.getMainTitle());
				SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(info.getAltTitle());

				// Spans are added only when a hint exists; otherwise the alt title is shown
				// without highlighting.
				if (info.getHintInfo() != null && info.getHintInfo().length > 0) {
					byte[] hint = info.getHintInfo();
					int color = SkinManager.getInst().getColor(R.color.search_list_item_highlight);
					for (int i = 0; i < hint.length; i+=2) {
						ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
						spannableStringBuilder.setSpan(
								foregroundColorSpan, hint[i], hint[i] + hint[i + 1]
								, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// An alt-title match always uses the two-line layout, so the highlighted alt title
				// is visible under the plain main title.
				contentLayout.setVisibility(View.VISIBLE);
				main.setVisibility(View.GONE);
				contentMain.setText(info.getMainTitle());
				contentAlt.setText(spannableStringBuilder);
			}

			return convertView;
		}

		/**
		 * Returns an empty string for 0, "HH:mm" for a time today, the localized "yesterday"
		 * string for yesterday, and "MM-dd" for anything older.
		 */
		private String getDateDisplay(long millis) {
			String time = "";
			if (millis == 0) {
				time = "";
			} else {
				Date date = new Date(millis);
				if (TimeUtils.isToday(date)) {
                    time = TimeUtils.formatTimeInMillisToDate(millis, "HH:mm");
				} else if (TimeUtils.isYesterday(date)) {
					Context context = TPApplication.getAppContext();
					time = context.getString(R.string.call_log_time_status_yesterday);
				} else {
					time = TimeUtils.formatTimeInMillisToDate(millis, "MM-dd");
				}
			}
			return time;
		}
	}
}
