/*
 * A top bar for the live video panel that shows the room owner's avatar, an audience count and a
 * row of control buttons, and forwards button clicks to an ILivePanelControlDelegate. The back
 * button comes from the inflated layout. The camera, orientation, danmaku and share buttons are
 * created once, and setupComponents clears the container and re-adds a subset of them. The subset
 * depends on the peer type, on whether the host user owns the room, and on orientation. Callers
 * set the delegate first, then drive updates through updateTopBarLayout, which rebuilds only when
 * the incoming state differs from the cached fields.
 */
package com.daltedex.andes.video.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.views.LivePanelControlButton;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LivePanelTopBar extends FrameLayout {
    private static final String TAG = "LivePanelTopBar";

    /**
     * Cached by updateTopBarLayout and read without a null check by setupComponents and
     * updateComponentsVisibility.
     */
    private PeerInfo mPeerInfo;
    /**
     * Written only by updateRecorderAvatar, so a new owner id is stored only when the bar leaves
     * the error placeholder state or updateRecorderAvatar is called directly.
     */
    private String mLiveRoomOwnerId;
    private boolean mIsPortraitOrientation = true;
    /**
     * Flipped only by the danmaku button; updateTopBarLayout never resets it.
     */
    private boolean mIsEnableDanmaku = true;
    private boolean mIsErrorPlaceholderState = true;

    private LinearLayout mControlButtonContainer;
    private LinearLayout mLiveInfoView;
    private ContactPhotoView mRecorderAvatar;
    private TextView mAudienceCountTextView;
    private LivePanelControlButton mBackButton;
    private LivePanelControlButton mOrientationButton;
    private LivePanelControlButton mDanmakuButton;
    private LivePanelControlButton mShareButton;
    private LivePanelControlButton mCameraButton;

    private ILivePanelControlDelegate mLivePanelControlDelegate;

    public LivePanelTopBar(Context context) {
        super(context);
        setupContentView();
    }

    public LivePanelTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView();
    }

    public LivePanelTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView();
    }

    /**
     * Only the back button, info view, avatar, audience text and container come from the layout;
     * the other buttons are built in code and attached later by the setupControlButtonsFor
     * methods.
     */
    private void setupContentView() {
        inflate(getContext(), R.layout.live_panel_top_bar, this);

        mBackButton = (LivePanelControlButton) findViewById(R.id.back_button);
        mBackButton.setButtonContent(TouchPalTypeface.ICON1, "1");
        mBackButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mLivePanelControlDelegate == null) {
                    TLog.w(TAG, "click back-button: mLivePanelControlDelegate is null!!");
                } else {
                    // In landscape the back button does not leave the room. It calls
                    // switchOrientation(false), the same value the orientation button passes when
                    // the bar is currently landscape.
                    if (mIsPortraitOrientation) {
                        mLivePanelControlDelegate.quitLiveRoom();
                    } else {
                        mLivePanelControlDelegate.switchOrientation(false);
                    }
                }
            }
        });
        mBackButton.setRightDividerVisibility(false);

        mLiveInfoView = (LinearLayout) findViewById(R.id.live_info);
        mRecorderAvatar = (ContactPhotoView) findViewById(R.id.recorder_avatar);
        // The click does nothing beyond passing it to VdsAgent.onClick.
        mRecorderAvatar.setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
            }
        });
        mAudienceCountTextView = (TextView) findViewById(R.id.audience_count);

        mControlButtonContainer = (LinearLayout) findViewById(R.id.control_button_container);

        // Kept as fields so each container rebuild reuses these same instances rather than
        // creating new ones.
        mCameraButton = new LivePanelControlButton(getContext());
        mCameraButton.setButtonContent(TouchPalTypeface.ICON1, "W");
        mCameraButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mLivePanelControlDelegate == null) {
                    TLog.w(TAG, "click camera-button: mLivePanelControlDelegate is null!!");
                } else {
                    mLivePanelControlDelegate.switchCamera();
                }
            }
        });

        mOrientationButton = new LivePanelControlButton(getContext());
        mOrientationButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mLivePanelControlDelegate == null) {
                    TLog.w(TAG, "click orientation-button: mLivePanelControlDelegate is null!!");
                } else {
                    // For example, if the delegate reports landscape, this calls
                    // switchOrientation(false) and updateOrientationIcon(true). Any other
                    // orientation value calls switchOrientation(true) and
                    // updateOrientationIcon(false).
                    boolean isCurrentLandscape = (mLivePanelControlDelegate.getCurrentOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mLivePanelControlDelegate.switchOrientation(!isCurrentLandscape);
                    updateOrientationIcon(isCurrentLandscape);
                }
            }
        });
        // Matches the default portrait state before any updateTopBarLayout call.
        updateOrientationIcon(true);

        mDanmakuButton = new LivePanelControlButton(getContext());
        mDanmakuButton.setButtonContent(TouchPalTypeface.ICON2, "K");
        mDanmakuButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                if (mLivePanelControlDelegate == null) {
                    TLog.w(TAG, "click danmaku-button: mLivePanelControlDelegate is null!!");
                } else {
                    // The local flag flips first, so the delegate and the glyph below both see the
                    // new state.
                    mIsEnableDanmaku = !mIsEnableDanmaku;
                    mLivePanelControlDelegate.changeDanmakuState(mIsEnableDanmaku);
                    String iconContent = mIsEnableDanmaku ? "K" : "L";
                    mDanmakuButton.setButtonContent(TouchPalTypeface.ICON2, iconContent);
                }
            }
        });

        mShareButton = new LivePanelControlButton(getContext());
        mShareButton.setButtonContent(TouchPalTypeface.ICON1, "v");
        mShareButton.setButtonClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                // The refer info is "live:" followed by the room id, and the last argument passed
                // is true when the bar is in landscape.
                String inviteReferInfo = "live:" + mLivePanelControlDelegate.getLiveRoomId();
                ShareUtil.showInviteShareDialog(getContext(), inviteReferInfo, false, null, "PAGE_ME_SHARE_TO_FRIEND", !mIsPortraitOrientation);
            }
        });
    }

    public void updateLivePanelControlDelegate(ILivePanelControlDelegate livePanelControlDelegate) {
        mLivePanelControlDelegate = livePanelControlDelegate;
    }

    /**
     * Each argument is compared with its cached value. If nothing differs, the call returns
     * without touching any view.
     */
    public void updateTopBarLayout(PeerInfo peerInfo, String liveRoomOwnerId, boolean isPortraitOrientation,
                                   boolean isErrorPlaceholderState) {
        TLog.d(TAG, "peerInfo = " + peerInfo + ", liveRoomOwnerId = " + liveRoomOwnerId
                + ", isErrorPlaceholderState = " + isErrorPlaceholderState);

        boolean updated = false;
        if (!PeerInfo.equals(peerInfo, mPeerInfo)) {
            updated = true;
            mPeerInfo = peerInfo;
        }

        if (mIsPortraitOrientation != isPortraitOrientation) {
            updated = true;
            mIsPortraitOrientation = isPortraitOrientation;
        }

        if (mIsErrorPlaceholderState != isErrorPlaceholderState) {
            updated = true;
            mIsErrorPlaceholderState = isErrorPlaceholderState;
        }

        // The owner id is compared here but stored only in updateRecorderAvatar. While the bar
        // stays in the error placeholder state, a differing id therefore counts as an update on
        // every call.
        if (!TextUtils.equals(mLiveRoomOwnerId, liveRoomOwnerId)) {
            updated = true;
        }

        if (!updated) {
            TLog.d(TAG, "updateTopBarLayout: updated=[false], return");
            return;
        }

        // The avatar is reloaded only outside the error state, but setupComponents runs in both
        // cases so visibility is always refreshed.
        if (!isErrorPlaceholderState) {
            updateRecorderAvatar(liveRoomOwnerId);
        }
        setupComponents();
    }

    public void updateAudienceCount(int audienceCount) {
        // A negative count hides the view, although the text is still formatted with that value.
        mAudienceCountTextView.setVisibility(audienceCount < 0 ? GONE : VISIBLE);
        String format = getResources().getString(R.string.live_video_panel_audience_count);
        mAudienceCountTextView.setText(String.format(format, audienceCount));
    }

    public void updateRecorderAvatar(String liveRoomOwnerId) {
        // Nothing happens when the id is unchanged. A known friend with a non-zero contact id is
        // drawn from the ContactItem; otherwise the avatar is loaded by user id into the circular
        // photo view.
        if (!TextUtils.equals(liveRoomOwnerId, mLiveRoomOwnerId)) {
            mLiveRoomOwnerId = liveRoomOwnerId;
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(mLiveRoomOwnerId);
            if (contactItem != null && contactItem.getId() != 0) {
                mRecorderAvatar.setContactItem(contactItem);
                mRecorderAvatar.setPhotoTextTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_3));
            } else {
                AvatarLoadUtils.loadAvatarByUserId(getContext(), mLiveRoomOwnerId, mRecorderAvatar.getCircularPhotoView());
            }
        }
    }

    private void setupComponents() {
        // Visibility is applied first. In the error state the buttons are not rebuilt, and the
        // container keeps its previous children while hidden.
        updateComponentsVisibility();

        if (!mIsErrorPlaceholderState) {
            // The viewer counts as the recorder when the stored owner id equals the host user's
            // id.
            boolean isRecorder = TextUtils.equals(mLiveRoomOwnerId, ContactManager.getInst().getHostUserId());
            // A peer type other than live, single or group leaves the container's children
            // unchanged, but the orientation icon below is still resynced.
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_LIVE) {
                if (isRecorder) {
                    setupControlButtonsForBiBiLiveRecorder();
                } else {
                    setupControlButtonsForBibiLiveAudience();
                }
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE
                    || mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                if (isRecorder) {
                    setupControlButtonsForChatLiveRecorder();
                } else {
                    setupControlButtonsForChatLiveAudience();
                }
            }
            // The icon is resynced because the orientation may have changed without the
            // orientation button being clicked.
            updateOrientationIcon(mIsPortraitOrientation);
        }
    }

    private void updateComponentsVisibility() {
        // Single chats hide the live info and avatar with INVISIBLE, so their layout space is
        // kept.
        boolean isSingleChat = mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE;

        mLiveInfoView.setVisibility((!mIsErrorPlaceholderState && !isSingleChat) ? VISIBLE : INVISIBLE);
        mRecorderAvatar.setVisibility((!mIsErrorPlaceholderState && !isSingleChat) ? VISIBLE : INVISIBLE);
        mControlButtonContainer.setVisibility(mIsErrorPlaceholderState ? INVISIBLE : VISIBLE);
    }

    private void setupControlButtonsForChatLiveRecorder() {
        // Each setup method clears the container before adding, because the same button instances
        // are re-added every time and a View can have only one parent.
        mControlButtonContainer.removeAllViews();

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(getControlButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT);

        mControlButtonContainer.addView(mCameraButton, 0, buttonLp);
        pruneControlButtonDividerVisibility();
    }

    private void setupControlButtonsForChatLiveAudience() {
        mControlButtonContainer.removeAllViews();

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(getControlButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT);

        int index = 0;
        mControlButtonContainer.addView(mOrientationButton, index++, buttonLp);

        pruneControlButtonDividerVisibility();
    }

    private void setupControlButtonsForBiBiLiveRecorder() {
        mControlButtonContainer.removeAllViews();

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(getControlButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT);

        int index = 0;
        mControlButtonContainer.addView(mCameraButton, index++, buttonLp);
        pruneControlButtonDividerVisibility();
    }

    private void setupControlButtonsForBibiLiveAudience() {
        mControlButtonContainer.removeAllViews();

        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(getControlButtonWidth(), LinearLayout.LayoutParams.MATCH_PARENT);

        int index = 0;
        // In landscape the order is danmaku, share, orientation; in portrait only share and
        // orientation are added.
        if (!mIsPortraitOrientation) {
            mControlButtonContainer.addView(mDanmakuButton, index++, buttonLp);
        }
        mControlButtonContainer.addView(mShareButton, index++, buttonLp);
        mControlButtonContainer.addView(mOrientationButton, index++, buttonLp);
        pruneControlButtonDividerVisibility();
    }

    /**
     * The width comes from a portrait or landscape dimension resource, truncated to int.
     */
    private int getControlButtonWidth() {
        int buttonWidth;
        if (mIsPortraitOrientation) {
            buttonWidth = (int) getResources().getDimension(R.dimen.bibi_live_control_button_width_portrait);
        } else {
            buttonWidth = (int) getResources().getDimension(R.dimen.bibi_live_control_button_width_landscape);
        }
        return buttonWidth;
    }

    /**
     * Every button gets a right divider except the last one. With three children, i = 0 and 1 show
     * it and i = 2 hides it.
     */
    private void pruneControlButtonDividerVisibility() {
        int count = mControlButtonContainer.getChildCount();
        for (int i = 0; i < count; ++i) {
            View controlButton = mControlButtonContainer.getChildAt(i);
            if (controlButton instanceof LivePanelControlButton) {
                ((LivePanelControlButton) controlButton).setRightDividerVisibility(i != (count - 1));
            }
        }
    }

    private void updateOrientationIcon(boolean isPortrait) {
        String iconContent = (isPortrait) ? "q" : "r";
        mOrientationButton.setButtonContent(TouchPalTypeface.ICON2, iconContent);
    }
}
