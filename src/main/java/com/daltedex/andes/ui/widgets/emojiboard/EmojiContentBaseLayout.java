/*
 * Abstract base for emoji content panels in the chat panel. It keeps the latest PeerInfo in
 * mPeerInfo for subclasses to read, and subclasses must report their current group id.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;

public abstract class EmojiContentBaseLayout extends LinearLayout implements IChatPanelWidget, AbsEmojiView.EmojiViewInterface {
    protected PeerInfo mPeerInfo;

    public EmojiContentBaseLayout(Context context) {
        super(context);
    }

    public EmojiContentBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiContentBaseLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This setter and the onPeerInfoUpdated callback overwrite the same field, so whichever runs
     * last wins.
     */
    public void updatePeerInfo(PeerInfo peerInfo) {
        this.mPeerInfo = peerInfo;
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        this.mPeerInfo = peerInfo;
    }

    public abstract String currentGroupId();
}
