/*
 * Binds a list of CustomRingItem songs to list rows that show the song name, an icon glyph and a
 * chosen marker. A row is inflated through SkinManager only when no recycled view is passed in.
 * The text, colour and visibility are then set again on every call, so a recycled row never keeps
 * the look of its last position. The position doubles as the item id.
 */
package com.daltedex.andes.ui.activity.customring;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.List;

public class CustomRingAdapter extends BaseAdapter {
	
	private Context mContex;
	/**
	 * The caller keeps the same list reference, so any change to it must be followed by
	 * notifyDataSetChanged before the list shows it.
	 */
	private List<CustomRingItem> mItems;
	
	
	public CustomRingAdapter(Context context, List<CustomRingItem> items){
		this.mContex = context;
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
			convertView = SkinManager.getInst().inflate(mContex, R.layout.custom_ring_item_layout);
			convertView.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
		}
		
		//set layout
		CustomRingItem itemInfo = mItems.get(position);
		
		TextView nameText = (TextView)convertView.findViewById(R.id.ring_item_name_text);
		nameText.setText(itemInfo.getName());
		
		TextView iconText = (TextView)convertView.findViewById(R.id.ring_item_icon);
		iconText.setTypeface(TouchPalTypeface.ICON2);
		
		TextView chooseText = (TextView)convertView.findViewById(R.id.ring_item_choose_icon);
		chooseText.setTypeface(TouchPalTypeface.ICON1);
		
		// The name column gets the screen width minus 350 pixels; on a 1080-pixel-wide screen that
		// is 730 pixels.
		int padding = 350;
		int width = ScreenSizeUtil.getScreenSize().widthPixels-padding;
		nameText.setWidth(width);
		
		// A STOP row shows the marker and the highlight colour only if it is the song already set.
		// Any other status, such as PLAYING, always gets both.
		if (itemInfo.getStatus() == CustomRingItem.STOP) {
			chooseText.setVisibility(View.INVISIBLE);
			
			//existing song is highlighted
			if(itemInfo.getIsExistSong()){
				nameText.setTextColor(mContex.getResources().getColor(R.color.andes_highlight));
				chooseText.setVisibility(View.VISIBLE);
			} else {	//other songs are dimmed
				nameText.setTextColor(mContex.getResources().getColor(R.color.black_transparency_500));
			}
		} else {
			nameText.setTextColor(mContex.getResources().getColor(R.color.andes_highlight));
			chooseText.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
}
