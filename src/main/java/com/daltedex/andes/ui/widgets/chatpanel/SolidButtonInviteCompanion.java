/*
 * A chat-panel icon button that opens group info for the current peer on click, or shows an
 * add-mate dialog for a special contact. updatePeerInfo picks the glyph from the peer's type, and
 * onClickButton acts on mPeerInfo, which is inherited from SolidButtonBase. An optional click
 * reaction runs first and can stop the rest of the click.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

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

import java.util.ArrayList;

public class SolidButtonInviteCompanion extends SolidButtonBase {

    private static final String TAG = "SolidButtonInviteCompanion";

    /**
     * Optional hook. When it is null, every click goes on to the navigation logic.
     */
    private IChatPanelClickReaction mChatPanelClickReaction;

    public SolidButtonInviteCompanion(Context context) {
        super(context);
    }

    public SolidButtonInviteCompanion(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidButtonInviteCompanion(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChatPanelClickReaction(IChatPanelClickReaction chatPanelClickReaction) {
        this.mChatPanelClickReaction = chatPanelClickReaction;
    }

    /**
     * Left empty, so any delegate passed here is discarded.
     */
    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
    }

    @Override
    protected void init() {
        super.init();

        // Runs after super.init(). The view with this id is cast to a TextView and shows a single
        // glyph.
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);

        textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_speaker_color));
        // In the icon typeface, the text strings set on this view are drawn as icon glyphs.
        textContent.setTypeface(TouchPalTypeface.ICON1);
        // Initialize icon of the component.
        textContent.setText("5");
    }

    @Override
    void onClickButton() {
        // The reaction is notified before anything else. If it declines, the click ends here.
        if (mChatPanelClickReaction != null) {
            mChatPanelClickReaction.onClickReaction();
            if (!mChatPanelClickReaction.shouldRespondWidgetClick()) {
                return;
            }
        }

        Context context = getContext();

        // Without a peer, a click does nothing beyond the reaction.
        if (mPeerInfo == null) {
            return;
        }

        // This check comes before the peer-type check, so a matching peer of any type gets the
        // dialog instead of the activity.
        if (ContactUtil.isEchoSeekMate(mPeerInfo.peerId)) {
            DialogUtils.showAddEchoMateDialog(context);
        } else {
            Intent it = new Intent(context, GroupInfoActivity.class);

            // PeerInfo.peerType = 0 is single peer; 1 is group peer;
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                ArrayList<String> members = new ArrayList<>();
                members.add(PrefEssentialUtil.getKeyString("account_user_id", ""));
                members.add(mPeerInfo.peerId);
                it.putStringArrayListExtra("group_member_normalized_list", members);

                UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_SINGLE", "CLICK");
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                it.putExtra("intent_extra_groupid", mPeerInfo.peerId);

                UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_GROUP", "CLICK");
            }

            // Lets startActivity work even when the view's context is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }

    }

    public void updatePeerInfo(PeerInfo peerInfo) {
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);

        // Glyph mapping: single and isEchoSeekMate gives "j", other single peers give "5", any
        // non-single peer gives "F", and null gives "5".
        if (peerInfo != null) {
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                if (ContactUtil.isEchoSeekMate(peerInfo.peerId)) {
                    textContent.setText("j"); // Add icon;
                } else {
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
