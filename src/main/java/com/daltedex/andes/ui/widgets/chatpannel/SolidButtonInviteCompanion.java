/*
 * Handles a chat panel button that, depending on the current peer, either shows the dialog from
 * DialogUtils.showAddEchoMateDialog or opens GroupInfoActivity with the peer's details, recording
 * a usage event per peer type. The peer used on click is the one stored by onPeerInfoUpdated in
 * the base class. updatePeerInfo only changes the glyph shown.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.ui.activity.groupinfo.GroupInfoActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;

import java.util.ArrayList;

public class SolidButtonInviteCompanion extends SolidButtonBase {

    public SolidButtonInviteCompanion(Context context) {
        super(context);
    }

    public SolidButtonInviteCompanion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidButtonInviteCompanion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static final String TAG = "SolidButtonInviteCompanion";

    private IChatPanelClickReaction mChatPanelClickReaction;

    public void setChatPanelClickReaction(IChatPanelClickReaction chatPanelClickReaction) {
        mChatPanelClickReaction = chatPanelClickReaction;
    }

    @Override
    protected void init(){
        super.init();
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_speaker_color));
        textContent.setTypeface(TouchPalTypeface.ICON1);
        textContent.setText("5");
    }

    @Override
    void onClickButton(){
        // Unlike the hang-up button, the reaction is notified before it can cancel, so
        // onClickReaction runs even when shouldRespondWidgetClick then returns false.
        if (mChatPanelClickReaction != null) {
            mChatPanelClickReaction.onClickReaction();
            if(!mChatPanelClickReaction.shouldRespondWidgetClick()){
                return;
            }
        }

        Context context = getContext();
        if(mPeerInfo != null) {
            // Peers for which ContactUtil.isEchoSeekMate is true get the dialog instead of the
            // activity, whatever their type.
            if(ContactUtil.isEchoSeekMate(mPeerInfo.peerId)){
                DialogUtils.showAddEchoMateDialog(context);
            }else{
                Intent it = new Intent(context, GroupInfoActivity.class);

                if (mPeerInfo.peerType == 0) {
                    // A peerType 0 peer is passed as a two-member list: the account id from
                    // preferences, or an empty string if unset, followed by the peer id.
                    ArrayList<String> members = new ArrayList<>();
                    members.add(PrefEssentialUtil.getKeyString("account_user_id", ""));
                    members.add(mPeerInfo.peerId);
                    it.putStringArrayListExtra("group_member_normalized_list", members);
                    UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_SINGLE", "CLICK");
                } else if (mPeerInfo.peerType == 1) {
                    it.putExtra("intent_extra_groupid", mPeerInfo.peerId);
                    UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_GROUP", "CLICK");
                }
                // This flag lets startActivity work when the view's context is not an Activity. A
                // peer of any other type still opens the activity, but with no extras.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        }

    }

    /**
     * Only the glyph changes here; mPeerInfo is not updated. Type 0 picks between two glyphs by
     * isEchoSeekMate, every other type shares one glyph, and null restores the glyph set in init.
     */
    public void updatePeerInfo(PeerInfo updatePeerInfo) {
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        if (updatePeerInfo != null) {
            if (updatePeerInfo.peerType == 0) {
                if(ContactUtil.isEchoSeekMate(updatePeerInfo.peerId)) {
                    textContent.setText("j");
                }else{
                    textContent.setText("5");
                }
            } else {
                textContent.setText("F");
            }
        } else {
            textContent.setText("5");
        }
    }

}
