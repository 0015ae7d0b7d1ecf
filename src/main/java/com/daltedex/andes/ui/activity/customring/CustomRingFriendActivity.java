/*
 * A screen listing friends with the ring set for each of them, where the user can pick a new ring
 * for one friend. It observes a CustomRingFriendViewManager, which appends to mRingFriendItems in
 * two rounds: local items first (FRIENDS_DATA_INIT), then network additions
 * (FRIENDS_DATA_CHANGED), and the second round also switches between the list and the no-friend
 * view. Tapping a row stores its index and opens CustomRingActivity for a result. onActivityResult
 * then writes the returned name and path into that item, saves it to the database and refreshes
 * the adapter.
 */
package com.daltedex.andes.ui.activity.customring;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.CustomRingUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CustomRingFriendActivity extends TPBaseActivity implements Observer {
	/**
	 * This is the request code for the ring picker. onActivityResult acts on any RESULT_OK
	 * whatever the code.
	 */
	public final static int PICK_SONG = 0;
	
	private CustomRingFriendViewManager mCustomRingManager;
	
	private ListView mListView;
	private TextView mRingInviteMore;
	
	private View mNoFriendView;
	
	/**
	 * The adapter shares this list by reference. It only grows, through addAll in update.
	 */
	private List<CustomRingFriendItem> mRingFriendItems;
	private CustomRingFriendAdapter mAdapter;
	/**
	 * Opens the invite page in WebActivity. Both the invite-more text and the no-friend text use
	 * this listener.
	 */
	private View.OnClickListener mInviteClickListner = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Intent intent = new Intent(CustomRingFriendActivity.this, WebActivity.class);
            intent.putExtra("url", "http://share.example/invite/invite_card.html");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		@Instrumented
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			VdsAgent.onItemClick(this, adapterView, view, i, l);
			// Stored so that onActivityResult knows which entry of mRingFriendItems to update when
			// the picker returns.
			mCurrentIndex = i;
			final CustomRingFriendItem friendInfo = mRingFriendItems.get(i);
			final Intent intent = new Intent(CustomRingFriendActivity.this, CustomRingActivity.class);
			// Passes the friend's current ring path to the picker. The path is null for friends
			// added from the network step, since they are built without a ring.
			intent.putExtra("ringPath", friendInfo.getRingPath());
			startActivityForResult(intent, PICK_SONG);
		}
	};
	
	private int mCurrentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The list is created before initView because the adapter built there keeps this exact
		// reference.
		mRingFriendItems = new ArrayList<CustomRingFriendItem>();
		setContentView(R.layout.custom_ring_friend_laytout);
        ScreenSizeUtil.initStatusBarBackground(this);

        initView();
    }

    private void initView() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setBackClickListener(mClickListener);
        headBar.setTitle(getString(R.string.ring_config));

        mCustomRingManager = new CustomRingFriendViewManager(this);
        // The observer is registered here, before onResume starts loading, so the first
        // notification reaches this activity.
        mCustomRingManager.addObserver(this);

        mListView = (ListView) findViewById(R.id.custom_ring_friends_list_view);
        mAdapter = new CustomRingFriendAdapter(CustomRingFriendActivity.this, mRingFriendItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mRingInviteMore = (TextView) findViewById(R.id.ring_tang_invite_more);
        mRingInviteMore.setOnClickListener(mInviteClickListner);

        mNoFriendView = findViewById(R.id.ring_tang_no_friend_layout);
        TextView txt = (TextView) mNoFriendView.findViewById(R.id.ring_tang_no_friend);
        String noFriendText = getString(R.string.ring_tang_no_friend);
        String inviteText = getString(R.string.ring_tang_no_friend_invite);
        String blurb = noFriendText + inviteText;

        SpannableStringBuilder style=new SpannableStringBuilder(blurb);
        // The colour span covers only the invite part, from the index where inviteText starts to
        // the end of blurb. For example, with a 10-character noFriendText and a 6-character
        // inviteText, the span runs from 10 to 16.
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.andes_highlight)),blurb.indexOf(inviteText),blurb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt.setText(style);
        txt.setOnClickListener(mInviteClickListner);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Loading runs only while the list is empty. update appends, so a reload on every resume,
        // such as on return from the picker, would add the same friends again.
        if (mRingFriendItems.size() == 0) {
        	mCustomRingManager.initInviteFriends();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			// The default is true, so a result that carries no "ringChange" extra counts as a
			// change.
			boolean isChanged = intent.getBooleanExtra("ringChange", true);
			if (isChanged) {
				String name = intent.getStringExtra("ringName");
				String path = intent.getStringExtra("ringPath");
				// mCurrentIndex was set in the row click just before the picker was launched.
				CustomRingFriendItem itemInfo = mRingFriendItems.get(mCurrentIndex);
				itemInfo.setCustomRing(name, path);
				CustomRingUtil.updateCustomRingToDB(itemInfo);
				
				//update view
				mAdapter.notifyDataSetChanged();
				UsageUtils.record("/UI/CUSTOM_RING/", "CUSTOM_RING_SET", "SUCCESS");
			}
		}
	}
	
	/**
	 * Handles the head bar; only the back button does anything, and it closes the screen.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.back: {
                    finish();
                    break;
                }
                default:
                    break;
            }
        }
    };

	@Override
	public void update(Observable observable, Object data) {
		// Each notification from the manager carries a NotifyData, so the payload is cast
		// directly.
		CustomRingFriendViewManager.NotifyData notifyData = (CustomRingFriendViewManager.NotifyData)data;
		switch (notifyData.getStatus()) {
		case CustomRingFriendViewManager.NotifyData.FRIENDS_DATA_INIT:
			// The local round only appends and refreshes. Visibility is left to the network round,
			// which the manager always starts next.
			this.mRingFriendItems.addAll(notifyData.getItems());
			mAdapter.notifyDataSetChanged();

			break;
		case CustomRingFriendViewManager.NotifyData.FRIENDS_DATA_CHANGED:
			this.mRingFriendItems.addAll(notifyData.getItems());
            mAdapter.notifyDataSetChanged();
            // This choice is made after both rounds have appended. If both came back empty, the
            // no-friend view replaces the list. The invite-more text is hidden in both cases.
            if (mRingFriendItems.size() == 0) {
                mRingInviteMore.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mNoFriendView.setVisibility(View.VISIBLE);
            } else {
                mRingInviteMore.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                mNoFriendView.setVisibility(View.GONE);
            }

			break;
		}
		
	}
}
