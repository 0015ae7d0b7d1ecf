/*
 * Lays out one page of up to six tags as a three-row, two-column grid of selectable text cells.
 * Tags whose ids are in the given list start selected and are reported through the callback while
 * the page is built. After that, each tap toggles a cell and reports the new state, using the id
 * stored as the view's tag.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

import java.util.List;

public class EchoListenTagItemLayout extends LinearLayout
{

	public EchoListenTagItemLayout(Context context, List<EchoTagData> tagDatas, List<String> selectedTagIds,
			EchoTagClickInterface selectInterface) {
		super(context);
		mTagDatas = tagDatas;
		mSelectedTagIds = selectedTagIds;
		mSelectInterface = selectInterface;
		setOrientation(VERTICAL);
		initView();
	}

	List<EchoTagData> mTagDatas;
	List<String> mSelectedTagIds;
	EchoTagClickInterface mSelectInterface;
	
	/**
	 * Always creates six cells so every page has the same grid; cells past the data stay invisible
	 * but keep their space.
	 */
	private void initView()
	{
		LinearLayout ll = new LinearLayout(getContext());
		ll.setOrientation(HORIZONTAL);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;
		for (int i = 0; i < 6; i++)
		{
			TextView tv = new TextView(getContext());
			tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.echo_item_tag_drawable));
			tv.setTextColor(getResources().getColorStateList(R.color.echo_tag_item_text_color));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_4));
			tv.setGravity(Gravity.CENTER);
			if (i < mTagDatas.size())
			{
				EchoTagData tagData = mTagDatas.get(i);
				tv.setText(tagData.tagName);
				tv.setTag(tagData.tagId);
				// Reported at once so the owner's selection set matches what is shown before any
				// tap.
				if (mSelectedTagIds.contains(tagData.tagId)) {
					tv.setSelected(true);
					if(mSelectInterface != null) {
						mSelectInterface.onTagSelected(tagData.tagId, tagData.tagName);
					}
				}
			} else
			{
				tv.setVisibility(View.INVISIBLE);
			}
			tv.setOnClickListener(mClickListener);
			LayoutParams taglp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			taglp.weight = 1f;
			taglp.topMargin = DimentionUtil.getDimen(R.dimen.echo_tag_padding);
			// Left cells get a full left margin and half a right one, and right cells the reverse.
			// With a padding of 16, the outer edges get 16 and the two columns meet with 8 + 8 =
			// 16 between them.
			taglp.leftMargin = (DimentionUtil.getDimen(R.dimen.echo_tag_padding)) / (i % 2 == 0 ? 1 : 2);
			taglp.rightMargin = (DimentionUtil.getDimen(R.dimen.echo_tag_padding)) / (i % 2 == 1 ? 1 : 2);
			ll.addView(tv, taglp);
			// A row is complete after each odd index, so the rows hold cells 0-1, 2-3 and 4-5.
			if (i % 2 == 1)
			{
				addView(ll, lp);
				ll = new LinearLayout(getContext());
			}
		}
	}
	
	
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Toggles first, then reports from the new state.
			v.setSelected(!v.isSelected());
			if (mSelectInterface != null) {
				if(v.isSelected()) {
					mSelectInterface.onTagSelected((String)v.getTag(), ((TextView)v).getText().toString());
				}else {
					mSelectInterface.onTagUnSelected((String)v.getTag(), ((TextView)v).getText().toString());
				}
			}
		}
	};
}
