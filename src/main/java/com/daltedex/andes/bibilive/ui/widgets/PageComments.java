/*
 * Shows live comments in a ListView by registering itself with BiBiLiveManager as a comment
 * listener during construction. It inserts each delivered batch into its
 * LiveCommentDisplayAdapter. It stays registered until onDestroy is called, so the owner has to
 * call it when the page goes away. The room id is only stored and returned, and showing the page
 * does nothing.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.daltedex.andes.bibilive.control.BiBiLiveManager;
import com.daltedex.andes.bibilive.control.ILiveCommentChangeListener;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class PageComments extends FrameLayout implements ILiveCommentChangeListener, ILivePage{
    private static final String TAG = "PageComments";

    private ListView mCommentList;
    private LiveCommentDisplayAdapter mDisplayAdapter;

    private String mLiveRoomId;

    public PageComments(Context context) {
        super(context);
        setupContent();
    }

    public PageComments(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContent();
    }

    public PageComments(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    private void setupContent() {
        inflate(getContext(), R.layout.page_comments, this);

        mDisplayAdapter = new LiveCommentDisplayAdapter(getContext());
        mCommentList = (ListView) findViewById(R.id.comment_listview);
        mCommentList.setAdapter(mDisplayAdapter);

        // Registration happens once per construction; onDestroy is the only place it is undone.
        BiBiLiveManager.getInst().registerCommentChangeListener(this);
    }

    @Override
    public void updateLiveId(String liveRoomId) {
        mLiveRoomId = liveRoomId;
    }

    @Override
    public String getLiveId() {
        return mLiveRoomId;
    }

    public void onDestroy() {
        BiBiLiveManager.getInst().unregisterCommentChangeListener(this);
    }

    private void scrollToBottom() {
        mCommentList.requestLayout();
        // Posting defers the selection until after the pending layout pass, when the list has laid
        // out its rows.
        mCommentList.post(new Runnable() {
            public void run() {
                mCommentList.setSelection(mCommentList.getBottom());
            }
        });
    }


    @Override
    public void onLiveCommentChanged(ArrayList<BiBiCommentItem> commentList, boolean initComment) {
        // An initial batch is dropped when comments are already displayed, so a repeated initial
        // delivery does not duplicate them; non-initial batches are always inserted.
        if (initComment && mDisplayAdapter.getCount() > 0) {
            TLog.w(TAG, "onLiveCommentChanged: ignore initComment");
        } else {
            mDisplayAdapter.insertComment(commentList);
        }
    }

    @Override
    public void onShown() {

    }
}
