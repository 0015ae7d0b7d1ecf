/*
 * One tappable cell in a floating window that stands for either a single user or a group call,
 * chosen by mKey. The constructor inflates the layout and fills in the name and avatar. A single
 * id gets its friend's contact; any other key gets the group's name, member count and member
 * avatars. The avatar is replaced by a video icon while a live video session for the key is
 * playing. A touch listener turns raw events into click, move and long-press callbacks on
 * CellInterface. Through FlowWindowModelManager's shared pressed key, only one cell handles a
 * gesture at a time: each press sets the key and clears it on up or cancel.
 */
package com.daltedex.andes.conversation;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;

public class FlowWindowCell
{
    private static final String TAG = "FlowWindowCell";

    public interface CellInterface
    {
        void doClick(String pKey);

        void onActionDown(String pKey, MotionEvent pEvent);

        void onActionUp(String pKey, MotionEvent pEvent);

        void onActionCancel(String pKey, MotionEvent pEvent);

        void onActionMoved(String pKey, MotionEvent pEvent);

        void doLongPressed(String key, boolean isLongPressDraggable);

        void endLongPressed(String key, boolean isLongPressDraggable);
    }

    private String mKey;
    private CellInterface mCallback;

    private View mRootView;
    private TextView mNameView;
    private CircleView mBGView;
    private ContactPhotoView mPhoto;
    private GroupAvatar mMultiPhoto;
    private TextView mFlowCountTextView;

    /**
     * Serves both as the long-press delay and as the click limit, in milliseconds. An up 150 ms
     * after down, without moving, calls doClick. An up at 300 ms finds that doLong has already
     * run, so doLongPressed fires and then endLongPressed. The field is static, so all cells share
     * it.
     */
    private static int LONG_PRESS_TIME = 200;
    /**
     * Only passed to the callbacks as isLongPressDraggable; doLong fires whatever its value.
     */
    private boolean mLongPressEnabled = true;
    /**
     * Movement threshold in pixels, tested on each axis separately.
     */
    private int mStandardMoveDistance = DimentionUtil.getDimen(R.dimen.flow_window_cell_move_size);
    /**
     * Set on down and cleared on move-past-threshold, up and cancel. doLong checks it, so a long
     * press that has been called off does nothing even if the runnable still runs.
     */
    private boolean mIsLongClick = false;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the cell, and the
     * long-press runnables run there.
     */
    private Handler mHandler = new Handler();

    public FlowWindowCell(String key, CellInterface cInterface)
    {
        mKey = key;
        mCallback = cInterface;

        // The layout must be inflated first, because initData writes into its views.
        initLayout();
        initData();

        mRootView.setOnTouchListener(mTouchListener);
    }

    private void initLayout()
    {
        mRootView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.window_flow_cell);
        mNameView = (TextView) mRootView.findViewById(R.id.flow_name);
        mBGView = (CircleView) mRootView.findViewById(R.id.flow_bg);
        mBGView.setColor(SkinManager.getInst().getColor(R.color.white));
        mBGView.setShadowColor(SkinManager.getInst().getColor(R.color.common_bar_backgroundcolor),
                DimentionUtil.getDimen(R.dimen.flow_window_shadow_width));

        mPhoto = (ContactPhotoView) mRootView.findViewById(R.id.photo_layout);
        mFlowCountTextView = (TextView) mRootView.findViewById(R.id.flow_count);

        mMultiPhoto = (GroupAvatar) mRootView.findViewById(R.id.multi_photo_layout);
    }

    public void setNameVisibility(int visibility)
    {
        mNameView.setVisibility(visibility);
    }

    public void setLongPressEnabled(boolean longPressEnabled)
    {
        mLongPressEnabled = longPressEnabled;
    }

    public boolean isLongPressEnabled()
    {
        return mLongPressEnabled;
    }

    private void initData()
    {

        // If the key is not a single id and has no group interface, the name and avatar views stay
        // as they were.
        if (MicroCallActionManager.getInst().isSingleId(mKey))
        {
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(mKey);
            mNameView.setText(contactItem.getName());
            mPhoto.setContactItem(contactItem);
            mPhoto.setVisibility(View.VISIBLE);
        }
        else
        {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mKey);
            if (groupCallInterface != null)
            {
                mNameView.setText(getGroupName(groupCallInterface.getDisplayName(), groupCallInterface.getAllMembers().length));
                mMultiPhoto.setBgColor(SkinManager.getInst().getColor(R.color.white_transparency_500));
                mMultiPhoto.setPhotoTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_9));
                String[] userIds = GroupMetaInfoManager.getInst().getGroupUserIds(mKey);
                mMultiPhoto.setGroupMembers(userIds);
                mMultiPhoto.setVisibility(View.VISIBLE);
                // Hiding the single photo also undoes setVideoView when updateData rebuilds a
                // group cell.
                mPhoto.setVisibility(View.GONE);
            }
        }
        // This check runs last, so the video icon overrides whichever avatar was just set.
        if (isVideoOn())
        {
            setVideoView();
        }
    }

    private boolean isVideoOn()
    {
        // peer type 0 for a single user, 1 for a group
        int peerType = MicroCallActionManager.getInst().isSingleId(mKey) ? 0 : 1;
        PeerInfo info = new PeerInfo(peerType, mKey);
        VideoLiveSession session = VideoEngine.getInst().getLiveSession(info);
        // Returns false when there is no live session.
        return session != null ? session.isPlayState() : false;
    }

    private String getGroupName(String groupName, int groupSize)
    {
        if (!TextUtils.isEmpty(groupName))
        {
            // For example, "Team" with 4 members becomes "Team(4)". An empty name falls back to
            // the localized default, which takes the size as a string.
            return String.format("%s(%d)", groupName, groupSize);
        }
        else
        {
            return TPApplication.getAppContext().getString(R.string.group_default_name_on_panel, String.valueOf(groupSize));
        }
    }

    public void updateData()
    {
        initData();
    }

    public void updateIconForVideo(boolean switchOn)
    {
        if (switchOn)
        {
            setVideoView();
        }
        else
        {
            // Turning video off rebuilds the avatar through initData, which also resets the name
            // from current data.
            updateData();
        }
    }

    private void setVideoView()
    {
        // Single and group cells look the same while video plays: the photo view shows a red
        // icon-font glyph and the group avatar is hidden.
        mMultiPhoto.setVisibility(View.GONE);
        mPhoto.setVisibility(View.VISIBLE);
        mPhoto.setTextIcon("s", SkinManager.getInst().getColor(R.color.red_500), TouchPalTypeface.ICON2, R.dimen.basic_text_size_II);
    }

    public void updateGroupName(String newName, int size)
    {
        mNameView.setText(getGroupName(newName, size));
    }

    public void updateUserName()
    {
        UserMetaInfo userInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mKey);
        TLog.d(TAG, "updateUserName: userMetaInfo = " + userInfo);
        // The name changes only when meta info exists with a non-empty userId; otherwise the old
        // name stays.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.userId))
        {
            mNameView.setText(userInfo.getDisplayName());
        }
    }

    public void clearCount()
    {
        // Hides only the number view and leaves the dot as it was.
        mFlowCountTextView.setVisibility(View.GONE);
    }

    public void setCount(int count, boolean showNumber)
    {
        // A positive count shows either the number or a dot, hiding the other; zero or less hides
        // both. For example, setCount(3, true) shows "3" with no dot.
        if (count > 0)
        {
            if (showNumber)
            {
                mFlowCountTextView.setVisibility(View.VISIBLE);
                mRootView.findViewById(R.id.dot).setVisibility(View.GONE);
                mFlowCountTextView.setText(String.valueOf(count));
            }
            else
            {
                mRootView.findViewById(R.id.dot).setVisibility(View.VISIBLE);
                mFlowCountTextView.setVisibility(View.GONE);
            }
            mRootView.invalidate();
        }
        else
        {
            mRootView.findViewById(R.id.dot).setVisibility(View.GONE);
            mFlowCountTextView.setVisibility(View.GONE);
        }
    }

    public View getCellRoot()
    {
        return mRootView;
    }

    public void setBackground(Drawable drawable)
    {
        mBGView.setBackgroundDrawable(drawable);
    }

    public void setBackground(int color)
    {
        mBGView.setColor(color);
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener()
    {
        private boolean hasMoved;
        private float startX;
        private float startY;
        private long startTime;

        // Set once doLongPressed has fired. It stops move handling for the rest of the gesture and
        // makes the up event post endLongPressed.
        private boolean mDidLongClick;

        private Runnable doLong = new Runnable()
        {
            @Override
            public void run()
            {
                if (mIsLongClick)
                {
                    mCallback.doLongPressed(mKey, mLongPressEnabled);
                    mDidLongClick = true;
                }
            }
        };

        private Runnable endLong = new Runnable() {
            @Override
            public void run() {
                mCallback.endLongPressed(mKey, mLongPressEnabled);
            }
        };

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            String pressedKey = FlowWindowModelManager.getInst().getConnectWindowManager().getCurrentPressedKey();
            TLog.i(FlowWindowCell.class, "my current key : " + mKey + " pressKey:" + pressedKey);

            // While another cell holds the pressed key, this cell consumes the event and ignores
            // it. An empty or null key means no cell is pressed.
            if (pressedKey != null && pressedKey.length() > 0 && !pressedKey.equals(mKey))
            {
                return true;
            }

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:

                    // Per-gesture state is reset first. The callback then hears the down, the long
                    // press is scheduled, and finally this cell claims the pressed key.
                    hasMoved = false;
                    mIsLongClick = true;
                    startX = event.getX();
                    startY = event.getY();
                    mDidLongClick = false;
                    startTime = System.currentTimeMillis();
                    mCallback.onActionDown(mKey, event);
                    mHandler.postDelayed(doLong, LONG_PRESS_TIME);

                    FlowWindowModelManager.getInst().setCellPressed(true);
                    FlowWindowModelManager.getInst().getConnectWindowManager().setPressedKey(mKey);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After a long press, moves are not forwarded to onActionMoved.
                    if (mDidLongClick)
                    {
                        break;
                    }

                    // Once the threshold is crossed, every later move is forwarded, even small
                    // ones. With a threshold of 10, a move of 6 in x and 8 in y does not count,
                    // because each axis is checked on its own.
                    if (hasMoved || Math.abs(startX - event.getX()) > mStandardMoveDistance ||
                            Math.abs(startY - event.getY()) > mStandardMoveDistance)
                    {
                        mIsLongClick = false;
                        mHandler.removeCallbacks(doLong);
                        hasMoved = true;
                        mCallback.onActionMoved(mKey, event);
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    mIsLongClick = false;
                    // Removing the pending doLong before the checks below means a quick up never
                    // triggers a long press.
                    mHandler.removeCallbacks(doLong);
                    if (hasMoved)
                    {
                        UsageUtils.record("/UI/FLOAT_WINDOW/", "SPEAKER_CELL", "MOVE");
                    }
                    else if (System.currentTimeMillis() - startTime < LONG_PRESS_TIME)
                    {
                        mCallback.doClick(mKey);
                    }
                    // onActionUp is called on every up, whether the gesture was a move, a click or
                    // a long press.
                    mCallback.onActionUp(mKey, event);

                    //mDidLongClick true, the doLong Runnable already called doLongPressed(),
                    //so we should also call endLongPressed() here.
                    if (mDidLongClick)
                    {
                        // Posting runs endLongPressed in a later handler message, after onActionUp
                        // has returned.
                        mHandler.post(endLong);
                    }

                    //在ACTION_UP时，清除标记。
                    FlowWindowModelManager.getInst().setCellPressed(false);
                    FlowWindowModelManager.getInst().getConnectWindowManager().setPressedKey("");
                    break;

                case MotionEvent.ACTION_CANCEL:

                    // Cancel drops the pending long press and clears the pressed marks, with no
                    // click and no usage record.
                    mIsLongClick = false;
                    mHandler.removeCallbacks(doLong);
                    mCallback.onActionCancel(mKey, event);

                    //在ACTION_CANCEL时，清除标记。
                    FlowWindowModelManager.getInst().setCellPressed(false);
                    FlowWindowModelManager.getInst().getConnectWindowManager().setPressedKey("");
                    break;
            }

            // Always returns true, so the view keeps receiving the rest of the gesture.
            return true;
        }
    };
}
