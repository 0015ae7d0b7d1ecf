/*
 * Supplies one peer's message rows to a ListView. It reads them through a DBFlow FlowCursorList
 * ordered newest first and presents them oldest first. While someone is talking live in this
 * peer's call, an extra in-memory row is appended after the stored rows. Change callbacks from the
 * chat message and async voice managers are filtered by peer id and call notifyDataSetChanged,
 * which refreshes the cursor and recomputes which rows show a timestamp before redrawing.
 * onDismiss closes the cursor and makes shouldPauseAnimation report true.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltedex.andes.actionmanager.asyncmessage.IAsyncVoiceUIListener;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.chatmessage.IChatMessageChangeListener;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uiwidget.DynamicLoadingView;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.list.FlowCursorList;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageAdapter extends BaseAdapter implements IChatMessageChangeListener,
        DynamicLoadingView.IAnimationController, IAsyncVoiceUIListener{
    private static final String TAG = "ChatMessageAdapter";
    /**
     * A row gets a timestamp header when it is more than this gap after the last row that had one.
     */
    private static final long SHOW_TIMESTAMP_DURATION = 5 * 60 * 1000; // 5 minutes.
    /**
     * Any itemLimit of zero or less adds no LIMIT clause.
     */
    public static final int CHAT_MESSAGE_ITEM_UNLIMIT_COUNT = -1;

    private final Context mContext;
    private final String mPeerId;

    /**
     * Rows in descending timestamp order, so cursor index 0 is the newest.
     */
    private FlowCursorList<ChatMessageMetaInfo> mMessageMetaInfoList;
    /**
     * Synthetic live-listening row that is not saved to the database; non-null only while a talk
     * is in progress for this peer.
     */
    private ChatMessageMetaInfo mCurrentTalkingItem;
    /**
     * Sender id to display name, filled lazily by getDisplayName and never cleared.
     */
    private HashMap<String, String> mIdToDisplayNameMap;
    /**
     * One flag per stored row, indexed by list position, oldest first.
     */
    private ArrayList<Boolean> mShowTimestampItemIndexList;

    private int mItemLimit;
    private boolean mEnableTimestampDisplay;
    private boolean mShouldPauseAnimation = false;

    public ChatMessageAdapter(Context context, String peerId) {
        // Defaults: no row limit and timestamps shown.
        this(context, peerId, CHAT_MESSAGE_ITEM_UNLIMIT_COUNT, true);
    }

    public ChatMessageAdapter(Context context,
                              String peerId,
                              int itemLimit,
                              boolean enableTimestampDisplay) {
        mContext = context;
        mPeerId = peerId;
        mCurrentTalkingItem = null;
        mIdToDisplayNameMap = new HashMap<>();
        mItemLimit = itemLimit;
        mEnableTimestampDisplay = enableTimestampDisplay;

        mMessageMetaInfoList = new FlowCursorList<>(true, getSelectClause());
        updateShowTimestampIndexList();
    }

    /**
     * Descending by timestamp, so a limit keeps the newest rows: a limit of 20 loads the 20 most
     * recent.
     */
    private Where<ChatMessageMetaInfo> getSelectClause() {
        Where<ChatMessageMetaInfo> where = new Select()
                .from(ChatMessageMetaInfo.class)
                .where(ChatMessageMetaInfo_Table.peerId.is(mPeerId))
                .orderBy(ChatMessageMetaInfo_Table.timestamp, false);
        if (mItemLimit > 0) {
            where.limit(mItemLimit);
        }
        return where;
    }

    @Override
    public int getCount() {
        // The live row, when present, counts as one more item.
        int count = mMessageMetaInfoList.getCount();
        if (mCurrentTalkingItem != null) {
            count++;
        }

        return count;
    }

    @Override
    public ChatMessageMetaInfo getItem(int position) {
        int dataCount = mMessageMetaInfoList.getCount();
        ChatMessageMetaInfo item;
        if (mCurrentTalkingItem == null) {
            item = mMessageMetaInfoList.getItem(dataCount - 1 - position);
        } else {
            if (position == dataCount) {
                item = mCurrentTalkingItem;
            } else {
                item = mMessageMetaInfoList.getItem(dataCount - 1 - position);
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows are added.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every recycled view is cast to ChatMessageItemView, the only view type this adapter
        // creates.
        ChatMessageItemView itemView = (ChatMessageItemView)convertView;
        if (itemView == null) {
            itemView = new ChatMessageItemView(mContext, this);
        }
        ChatMessageMetaInfo messageMetaInfo = getItem(position);
        String displayName;
        // message type 1 is a system notice
        if (messageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_GROUP_NOTICE) {
            displayName = mContext.getResources().getString(R.string.chat_system_notice);
        } else {
            displayName = getDisplayName(messageMetaInfo.senderId);
        }

        // The live row's position equals the stored count, which is outside the timestamp list, so
        // it gets no timestamp.
        itemView.updateItemView(messageMetaInfo, needShowTimestamp(position), displayName);
        return itemView;
    }

    /**
     * A missing or empty cached name triggers a lookup whose result is then cached; a name that is
     * empty is looked up again on each call.
     */
    private String getDisplayName(String id) {
        String displayName = mIdToDisplayNameMap.get(id);
        if (TextUtils.isEmpty(displayName)) {
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(id);
            displayName = userMetaInfo.getDisplayName();
            mIdToDisplayNameMap.put(id, displayName);
        }
        return displayName;
    }

    private boolean needShowTimestamp(int position) {
        // The bounds check also covers the live row's position.
        return mEnableTimestampDisplay && position >= 0 && position < mShowTimestampItemIndexList.size() ?
                 mShowTimestampItemIndexList.get(position) : false;
    }

    @Override
    public void notifyDataSetChanged() {
        // Refresh the cursor first, then the timestamp flags, then call super, so views are
        // rebound against current data.
        mMessageMetaInfoList.refresh();
        updateShowTimestampIndexList();
        super.notifyDataSetChanged();
    }

    @Override
    public void onTalkStatusChange(String peerId, String talkerId, boolean isListeningOrTalking) {
        TLog.d(TAG, String.format("onTalkStatusChange: peerId = [%s], talkerId = [%s], isListeningOrTalking = [%s]",
                peerId, talkerId, isListeningOrTalking));
        if (TextUtils.equals(peerId, mPeerId)) {
            boolean notifyDataChange = false;
            if (mCurrentTalkingItem == null && isListeningOrTalking) {
                mCurrentTalkingItem = new ChatMessageMetaInfo();
                mCurrentTalkingItem.timestamp = System.currentTimeMillis();
                mCurrentTalkingItem.peerId = peerId;
                mCurrentTalkingItem.senderId = talkerId;
                mCurrentTalkingItem.messageType = ChatMessageType.MESSAGE_TYPE_REALTIME_LISTENING;
                notifyDataChange = true;
            } else if (mCurrentTalkingItem != null && !isListeningOrTalking) {
                mCurrentTalkingItem = null;
                notifyDataChange = true;
            }
            if (notifyDataChange) {
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onChatMessageChanged(String peerId, String talkerId) {
        if (TextUtils.equals(peerId, mPeerId)) {
            TLog.d(TAG, String.format("onChatMessageChanged: peerId = [%s], talkerId = [%s]", peerId, talkerId));
            notifyDataSetChanged();
        }
    }

    /**
     * Walks rows from oldest to newest, reading cursor index dataSize - i - 1, and marks a row
     * when its timestamp is more than five minutes after the last marked row. Starting
     * lastTimestamp at minus five minutes marks the first row whenever its timestamp is positive.
     * For rows at minutes 0, 3, 6 and 12, the flags are true, false, true, true.
     */
    private void updateShowTimestampIndexList() {
        int dataSize = mMessageMetaInfoList.getAll().size();
        TLog.d(TAG, "updateShowTimestampIndexList: dataSize = " + dataSize);
        mShowTimestampItemIndexList = new ArrayList<>(dataSize);
        int lastShowTimestampIndex = -1;
        long lastTimestamp = -SHOW_TIMESTAMP_DURATION;
        for (int i = 0; i < dataSize; i++) {
            boolean show = false;
            if (i > lastShowTimestampIndex) {
                long currentTimestamp = mMessageMetaInfoList.getItem(dataSize - i - 1).timestamp;
                if (currentTimestamp - lastTimestamp > SHOW_TIMESTAMP_DURATION) {
                    show = true;
                    lastShowTimestampIndex = i;
                    lastTimestamp = currentTimestamp;
                }
            }
            mShowTimestampItemIndexList.add(i, show);
        }
    }

    public void onDismiss() {
        // Called from the activity's onDestroy; the cursor is closed after this.
        mShouldPauseAnimation = true;
        mMessageMetaInfoList.close();
    }

    @Override
    public boolean shouldPauseAnimation() {
        return mShouldPauseAnimation;
    }

    @Override
    public void onDownloadAsyncVoiceStarted(PeerInfo peerInfo, String dataId) {
        if (TextUtils.equals(peerInfo.peerId, mPeerId)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadAsyncVoiceFinished(PeerInfo peerInfo, String dataId, int errorCode) {
        if (TextUtils.equals(peerInfo.peerId, mPeerId)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onUploadAsyncVoiceStarted(PeerInfo peerInfo, String dataId) {
        if (TextUtils.equals(peerInfo.peerId, mPeerId)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onUploadAsyncVoiceFinished(PeerInfo peerInfo, String dataId, int errorCode) {
        if (TextUtils.equals(peerInfo.peerId, mPeerId)) {
            // Upload completion redraws only when errorCode is not 200; a 200 result causes no
            // redraw from this callback.
            if (errorCode != 200) {
                notifyDataSetChanged();
            }
        }
    }
}
