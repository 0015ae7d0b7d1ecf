/*
 * Shows AddFriendData entries as a list whose row look and actions depend on each entry's
 * FriendType. The inner adapter and the row click handler both index the shared mDatas list by the
 * same position, and setData swaps that list and notifies the adapter. Tapping a LOCAL row opens a
 * chat with that user. REMOTE rows offer a button that opens the add-friend dialog, which is given
 * the listener passed at construction. NOFRIEND rows offer an invite-share button.
 */
package com.daltedex.andes.ui.activity.addfriends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class AddFriendListView extends ListView
{
    /**
     * Log out put tag
     */
    private static final String TAG = "AddFriendListView";

    /**
     * Backing list for the adapter and the row click handler; replaced wholesale by setData, so
     * positions always refer to the current list.
     */
    private List<AddFriendData> mDatas;

    private FriendAdapter mAdapter;

    /**
     * Only handed on to the add-friend dialog opened from REMOTE rows.
     */
    private DialogUtils.IAddFriendChangeListener mAddFriendChangeListener;

    public AddFriendListView(Context context, ArrayList<AddFriendData> datas, DialogUtils.IAddFriendChangeListener addFriendChangeListener)
    {
        super(context);
        mDatas = datas;
        mAddFriendChangeListener = addFriendChangeListener;
        init();
    }

    private void init()
    {
        setDivider(null);
        setFadingEdgeLength(0);
        setFastScrollEnabled(false);
        // The adapter must exist before setAdapter below; it reads mDatas lazily, so the list
        // passed to the constructor is shown as-is.
        mAdapter = new FriendAdapter();
        // Transparent selector and cache colour hint keep the list from drawing a press highlight
        // or a solid colour behind rows while scrolling.
        setSelector(SkinManager.getInst().getDrawable(R.drawable.transparent));
        setAdapter(mAdapter);
        setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));

        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                VdsAgent.onItemClick(this, parent, view, position, id);
                AddFriendData data = mDatas.get(position);
                // Only existing friends open a chat on row tap; REMOTE and NOFRIEND rows act only
                // through their button.
                if (data.friendType != AddFriendData.FriendType.LOCAL)
                    return;
                final PeerInfo peerInfo= new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, data.userid);
                // An empty user id gives no chat target, so the tap is ignored even for a LOCAL
                // row.
                if (!com.daltedex.andes.utils.TextUtils.isEmpty(data.userid))
                {
                    Context context = TPApplication.getAppContext();
                    Intent intent = new Intent(context, ChatPanelActivity.class);
                    intent.putExtra("peer_info", peerInfo);
                    // Starting an activity from the application context rather than an Activity
                    // requires NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    public void setData(ArrayList<AddFriendData> datas)
    {
        TLog.d(TAG, "setData: datas = " + (datas == null ? null : datas.toString()));
        // A non-null list is copied, so later changes to the caller's list do not reach the
        // adapter until setData is called again; null instead empties the current list in place.
        if (datas != null)
            mDatas = new ArrayList<>(datas);
        else mDatas.clear();
        mAdapter.notifyDataSetChanged();
    }

    private class FriendAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so nothing here can rely on item ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled across friend types, so each type branch below sets the button
            // text, colour, click listener and background, and the row background, to undo
            // whatever the previous type left.
            if (convertView == null)
                convertView = SkinManager.getInst().inflate(getContext(), R.layout.add_friend_list_item);

            final AddFriendData data = mDatas.get(position);
            ContactPhotoView photo = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
            TextView content = (TextView) convertView.findViewById(R.id.content);
            TextView addAction = (TextView) convertView.findViewById(R.id.add);
            // With no name the row shows the cleaned, normalized phone number instead.
            if (com.daltedex.andes.utils.TextUtils.isEmpty(data.name))
                content.setText(PhoneNumberUtil.getCleanedNormalized(data.phoneNumber));
            else
                content.setText(data.name);

            if (data.friendType == AddFriendData.FriendType.LOCAL)
            {
                addAction.setText(getContext().getString(R.string.friend_added));
                addAction.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
                addAction.setOnClickListener(null);
                addAction.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.shape_rectangle_andes_disable));
                // The photo comes from the saved friend matched by normalized phone number.
                photo.setContactItem(ContactManager.getInst().getFriendByNormalized(data.phoneNumber));
                convertView.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.call_log_item_bg));
            }
            else if (data.friendType == AddFriendData.FriendType.REMOTE)
            {
                addAction.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.shape_rectangle_andes_highlight));
                addAction.setText(getContext().getString(R.string.add_friend_action));
                addAction.setTextColor(SkinManager.getInst().getColor(R.color.andes_highlight));
                addAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    @Instrumented
                    public void onClick(View v)
                    {
                        VdsAgent.onClick(this, v);
                        DialogUtils.showAddFriendsDialog(getContext(), data.userid, data.name,
                                PhoneNumberUtil.getCleanedNormalized(data.phoneNumber), data.avatarPath, mAddFriendChangeListener);
                    }
                });

                // Photo priority: avatar path, then a drawable resource id when photoId is
                // positive, then an "o" icon for a nameless entry, else the name's first
                // character; e.g. name "Ana", no avatar, photoId 0 shows "A".
                if (!com.daltedex.andes.utils.TextUtils.isEmpty(data.avatarPath))
                    photo.setImage(data.avatarPath);
                else if (data.photoId > 0)
                {
                    photo.setImage(SkinManager.getInst().getDrawable((int) data.photoId));
                }
                else if (com.daltedex.andes.utils.TextUtils.isEmpty(data.name))
                {
                    // The placeholder background colour is derived from the user id, so the same
                    // user gets the same colour.
                    photo.setTextIcon("o", ContactManager.getInst().getDefaultContactBg(data.userid));
                    photo.setPhotoTextTextSize(DimentionUtil.getTextSize(R.dimen.photo_text_icon_size));
                }
                else
                {
                    photo.setText(data.name.substring(0, 1), ContactManager.getInst().getDefaultContactBg(data.userid));
                    photo.setPhotoTextTextSize(DimentionUtil.getTextSize(R.dimen.photo_text_size));
                }
                // Clears the row background a recycled LOCAL row may have set.
                convertView.setBackgroundDrawable(null);
            }
            else if (data.friendType == AddFriendData.FriendType.NOFRIEND)
            {
                addAction.setText(getContext().getString(R.string.add_friend_invite));
                addAction.setTextColor(SkinManager.getInst().getColor(R.color.invite_color));
                addAction.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    @Instrumented
                    public void onClick(View v)
                    {
                        VdsAgent.onClick(this, v);
                        // The invite goes to a one-element list holding this row's cleaned,
                        // normalized number.
                        ArrayList<String> commingTo = new ArrayList<>();
                        commingTo.add(PhoneNumberUtil.getCleanedNormalized(data.phoneNumber));
                        ShareUtil.showInviteShareDialog(getContext(), null,
                                commingTo, false, "ADD_TO_FRIEND_SHARE");
                    }
                });
                addAction.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.shape_rectangle_andes_invite));

                // A throwaway ContactItem is built from the row's fields so the photo view draws
                // it the same way it draws a saved contact, with the normalized number computed
                // from the raw phone number.
                ContactItem item = new ContactItem(0, data.name, data.phoneNumber,
                        new PhoneNumber(data.phoneNumber).getNormalized(), data.userid, data.photoId, "", 0);
                photo.setContactItem(item);
                convertView.setBackgroundDrawable(null);
            }
            return convertView;
        }
    }
}
