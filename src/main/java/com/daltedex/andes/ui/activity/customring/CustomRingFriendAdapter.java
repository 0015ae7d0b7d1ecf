/*
 * Binds CustomRingFriendItem entries to rows that show the friend's avatar, name and ring name,
 * using a default-ring string when no ring is set. Rows are inflated through SkinManager only when
 * no recycled view is given. Every field, including the enabled state and visibility, is set again
 * on each call, so a recycled row always shows its current item. The list is shared with the
 * activity, which appends to it and then calls notifyDataSetChanged.
 */
package com.daltedex.andes.ui.activity.customring;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.List;

public class CustomRingFriendAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<CustomRingFriendItem> mItems;
	
	public CustomRingFriendAdapter(Context context, List<CustomRingFriendItem> items) {
		mContext = context;
        mItems = items;
    }

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//build the view
		if (convertView == null) {
			convertView = SkinManager.getInst().inflate(mContext, R.layout.custom_ring_friend_list_item);
			convertView.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
		}
		
		//set layout
		TextView mainTxtView;
		ContactPhotoView avatarView;
		View content;
		mainTxtView = (TextView)convertView.findViewById(R.id.list_item_main);
		avatarView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
		content = convertView.findViewById(R.id.root_content);
		TextView contentText, customRingContent;
		contentText = (TextView) content.findViewById(R.id.set_ring_text);
		// The icon glyph comes from the ICON1 typeface, so the font is applied to this text view
		// on every bind.
		contentText.setTypeface(TouchPalTypeface.ICON1);
		
		customRingContent = (TextView) content.findViewById(R.id.custom_ring_text);
		// The ring name gets the screen width minus 350 pixels, the same rule as the song rows in
		// CustomRingAdapter.
		int padding = 350;
		int width = ScreenSizeUtil.getScreenSize().widthPixels-padding;
		customRingContent.setWidth(width);
				
		CustomRingFriendItem friendItemInfo = mItems.get(position);
		// The row is re-enabled and its content made visible, because a recycled view may come
		// from any earlier position.
		convertView.setEnabled(true);
		content.setVisibility(View.VISIBLE);
		
		avatarView.setContactItem(friendItemInfo.getContactItem());
		mainTxtView.setText(friendItemInfo.getUserName());
		mainTxtView.setVisibility(View.VISIBLE);
		
		// isEmpty treats both null and "" as no ring. Friends added from the network have a null
		// ring name, so they show the default-ring text.
		if (!TextUtils.isEmpty(friendItemInfo.getRingName())) {
			customRingContent.setText(friendItemInfo.getRingName());
		} else {
			customRingContent.setText(R.string.ring_tang_default_ring);
		}
		
		return convertView;
	}
}
