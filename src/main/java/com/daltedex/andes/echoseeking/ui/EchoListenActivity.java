/*
 * Lets the user pick tags to listen for and sends that choice to the server. A background task
 * loads the tag list and the role info, then builds a pager with six tags per page and a row of
 * page dots. Tags already in the role start selected. Selected ids collect in a shared set through
 * the tag callback, and that set drives the micro button. Pressing the button sends the ids with
 * the role's time window in a second task.
 */
package com.daltedex.andes.echoseeking.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.model.basic.EchoUserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EchoListenActivity extends TPBaseActivity
{
	/**
	 * Tag ids currently selected across all pages. The tag callback fills it, including the
	 * preselected tags reported while the pages are built.
	 */
	private HashSet<String> mSelectHashSet = new HashSet<String>();
	/**
	 * Page dot views in page order, so a pager position indexes its dot directly.
	 */
	private List<CircleView> mIconView = new ArrayList<>();
	/**
	 * Role info loaded by BackgroundTask. It stays null until that task returns, and SetRollTask
	 * sends nothing while it is null.
	 */
	private EchoUserInfo mInfo;
	
	MicroButton mMicroButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(SkinManager.getInst().inflate(this, R.layout.echo_listen_layout));
		ScreenSizeUtil.initStatusBarBackground(this);
		AndesNormalHeadBar headBar = (AndesNormalHeadBar)findViewById(R.id.head_bar);
		headBar.setBackClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		headBar.setTitle(getString(R.string.echo_begin_listen));
		
		initView();
	}
	
	private void initView()
	{
		mMicroButton = (MicroButton)findViewById(R.id.micro_button);
		mMicroButton.setType(MicroButton.TYPE_LISTEN);
		mMicroButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The inner button is enabled only by checkMicroButtonState and the select
				// callback, so a disabled button means no tag has been selected since the page
				// loaded.
				if (!mMicroButton.getButton().isEnabled()) {
					ToastUtil.forceToShowToast(getString(R.string.echo_confide_no_tag_hint),
							DimentionUtil.getDimen(R.dimen.echo_toast_padding));
				} else {
					new SetRollTask().execute();
					// Unselecting does not disable the button, so the set can be empty here; that
					// case is recorded as QUIT_ECHO_GAME.
					if(mSelectHashSet.size() == 0){
						UsageUtils.record("/UI/ECHO_SEEKING/",
								"QUIT_ECHO_GAME", "FROM_BUTTON");
					}else{
						UsageUtils.record("/UI/ECHO_SEEKING/",
								"LISTENER_TAG", mSelectHashSet.size());
					}
				}
			}
		});
		checkMicroButtonState();
		new BackgroundTask().execute();
	}
	
	/**
	 * Splits tags into pages of up to six, each an EchoListenTagItemLayout given the role's tag
	 * ids so matching tags start selected. A page closes at every sixth tag (i % 6 == 5) and at
	 * the last one: with 13 tags, pages close at i = 5, 11 and 12, holding 6, 6 and 1. Building a
	 * page fires onTagSelected for its preselected tags at once. An empty tags array gives no
	 * pages.
	 */
	private List<View> getDataListView(EchoTagData[] tags, String[] tagIds)
	{
		List<View> list = new ArrayList<>();
		List<EchoTagData> dataList = new ArrayList<>();
		List<String> selectIds = new ArrayList<>();
		// The role may have no tag list; the empty list then means nothing starts selected.
		if(tagIds != null) {
			for (String id : tagIds) {
				selectIds.add(id);
			}
		}
		// each page holds up to six tags
		for (int i = 0; i < tags.length; i++) {
			dataList.add(tags[i]);
			if (i == tags.length - 1 || i % 6 == 5) {
				EchoListenTagItemLayout tagLayout = new EchoListenTagItemLayout(TPApplication.getAppContext(),
						dataList, selectIds, mEchoTagSelectInterface);
				list.add(tagLayout);
				dataList = new ArrayList<>();
			}
		}
		return list;
	}
	
	/**
	 * Builds a row of count dots centred on the screen and appends each dot to mIconView.
	 */
	private View getPageIconView(int count)
	{
		LinearLayout linearLayout = new LinearLayout(TPApplication.getAppContext());
		
		// The left spacer centres count icons with count - 1 gaps: a width of 1080, a gap of 20,
		// an icon of 30 and 3 pages give (1080 - 40 - 90) / 2 = 475.
		int startX = (ScreenSizeUtil.getScreenSize().widthPixels - (DimentionUtil.getDimen(R.dimen.emoji_icon_padding) * (count - 1)) - (DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size) * count)) / 2;
		linearLayout.addView(new View(TPApplication.getAppContext()), new ViewGroup.LayoutParams(startX, ViewGroup.LayoutParams.MATCH_PARENT));
		
		for (int i = 0; i < count; ++i)
		{
			CircleView circleView = new CircleView(TPApplication.getAppContext());
			circleView.setColor(SkinManager.getInst().getColor(R.color.echo_page_select_bg_n));
			linearLayout.addView(circleView, new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size), ViewGroup.LayoutParams.MATCH_PARENT));
			linearLayout.addView(new View(TPApplication.getAppContext()), new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.emoji_icon_padding), ViewGroup.LayoutParams.MATCH_PARENT));
			mIconView.add(circleView);
		}
		return linearLayout;
	}
	
	/**
	 * Resets every dot to the unselected colour before one is highlighted.
	 */
	private void clearAllIconViewSelected()
	{
		for (CircleView view : mIconView)
		{
			view.setColor(SkinManager.getInst().getColor(R.color.echo_page_select_bg_n));
		}
	}
	
	private void setIconViewSelected(int index)
	{
		// The size check means a pager with no pages, and so no dots, highlights nothing.
		if (mIconView != null && mIconView.size() > index)
		{
			mIconView.get(index).setColor(SkinManager.getInst().getColor(R.color.echo_page_select_bg_h));
		}
	}
	
	/**
	 * Serves prebuilt page views. Each page object is the view itself, so isViewFromObject
	 * compares by identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
		
		public MyPagerAdapter(List<View> listViews) {
			mListViews = listViews;
		}
		
		@Override
		public int getCount() {
			return mListViews.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}
	}
	private ViewPager.OnPageChangeListener mPageChangeListerner =  new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		}
		
		@Override
		public void onPageSelected(int position) {
			clearAllIconViewSelected();
			// Positions match dot indexes because both counts come from the same tag count.
			mIconView.get(position).setColor(SkinManager.getInst().getColor(R.color.echo_page_select_bg_h));
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		
		}
	};
	
	/**
	 * Receives selection changes from every tag page. Selecting enables the button; unselecting
	 * only removes the id and leaves the button unchanged.
	 */
	private EchoTagClickInterface mEchoTagSelectInterface = new EchoTagClickInterface() {
		@Override
		public void onTagSelected(String tagId, String tagName) {
			mSelectHashSet.add(tagId);
			mMicroButton.setButtonState(true);
		}
		
		@Override
		public void onTagUnSelected(String tagId, String tagName) {
			mSelectHashSet.remove(tagId);
		}
	};
	
	/**
	 * Loads the tags, the role info and the background image off the main thread, then builds the
	 * pager on it. The tags and tagIds fields carry results from doInBackground to onPostExecute.
	 */
	private class BackgroundTask extends TAsyncTask<Void, Void, Bitmap>
	{
		EchoTagData[] tags;
		String[] tagIds;
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			tags = NetEngine.getInst().pushTalkGetTags();
			// mInfo is shared with SetRollTask, which reads and updates it later on its own
			// background thread.
			mInfo = NetEngine.getInst().pushTalkGetRole();
			if (mInfo != null) {
				tagIds = mInfo.tagList;
			}
			return BitmapUtil.getBitmapFromDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_listen_for_bg));
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			ImageView background = (ImageView)findViewById(R.id.background);
			background.setImageBitmap(bitmap);
			background.setAlpha(0.2f);
			if (tags != null)
			{
				LinearLayout ll = (LinearLayout) findViewById(R.id.icon_layout);
				// The page count is tags.length / 6 rounded up: 13 tags give 2 + 1 = 3 dots, and
				// 12 give 2.
				ll.addView(getPageIconView(tags.length % 6 == 0 ? tags.length / 6 : tags.length / 6 + 1));
				LinearLayout pagerLayout = (LinearLayout) findViewById(R.id.pager_layout);
				ViewPager pager = new ViewPager(TPApplication.getAppContext());
				// Building the pages reports preselected tags, so the checkMicroButtonState call
				// below already sees them.
				List<View> listView = getDataListView(tags, tagIds);
				pager.setAdapter(new MyPagerAdapter(listView));
				pager.setCurrentItem(0);
				setIconViewSelected(0);
				pager.setOnPageChangeListener(mPageChangeListerner);
				pagerLayout.addView(pager);
			}
			checkMicroButtonState();
		}
	}
	
	/**
	 * Enables the button only when at least one tag is selected.
	 */
	private void checkMicroButtonState()
	{
		if(mSelectHashSet.size() > 0) {
			mMicroButton.setButtonState(true);
		} else{
			mMicroButton.setButtonState(false);
		}
	}
	
	/**
	 * Confirms a saved selection; its single button just closes the dialog.
	 */
	private void showSuccessDialog() {
		final TDialog dialog = TDialog.getDefaultDialog(this, 1, getString(R.string.bibi_hint),
				getString(R.string.echo_listen_setting_done_title));
		dialog.setPositiveBtnText(getString(R.string.echo_listen_setting_btn_title));
		dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	private class SetRollTask extends TAsyncTask<Void, Void, Integer>{
		/**
		 * Copied when the task is created on the main thread, so later taps do not change what is
		 * sent.
		 */
		private final String[] mSelectedIds = mSelectHashSet.toArray(new String[0]);
		
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = 0;
			if(mInfo != null) {
				// Empty times fall back to the full day, 00:00 to 24:00, and are written back into
				// mInfo.
				if(TextUtils.isEmpty(mInfo.startTime)){
					mInfo.startTime = "00:00";
				}
				if(TextUtils.isEmpty(mInfo.endTime)){
					mInfo.endTime = "24:00";
				}
				ret = NetEngine.getInst().pushTalkSetRole(mInfo.startTime, mInfo.endTime, mSelectedIds);
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer ret) {
			super.onPostExecute(ret);
			// Only a return of 2000 leads to the dialog or the no-item toast, chosen by the set's
			// size at that moment. Any other value, including the 0 returned when mInfo is null,
			// shows the network toast.
			if(ret == 2000 && mSelectHashSet.size() > 0){
				showSuccessDialog();
			}else if(ret != 2000){
				ToastUtil.forceToShowToast(getString(R.string.network_not_reachable_message),
						DimentionUtil.getDimen(R.dimen.echo_toast_padding));
			}else if(ret == 2000 && mSelectHashSet.size() == 0){
				ToastUtil.forceToShowToast(getString(R.string.echo_listen_no_item), DimentionUtil.getDimen(R.dimen.echo_toast_padding));
			}
		}
	}
}
