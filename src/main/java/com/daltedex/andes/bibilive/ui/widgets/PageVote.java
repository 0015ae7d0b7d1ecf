/*
 * Hosts a web view that loads the voting page for the current live room, with a LiveVoteJSHandler
 * attached to handle the page's script calls. updateLiveId must be called before onShown, because
 * onShown builds the URL from the stored room id each time the page is shown.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.daltedex.andes.web.AndesWebView;
import com.daltedex.andes.web.jshandlers.LiveVoteJSHandler;
import com.daltedex.walkietalkie.R;

public class PageVote extends FrameLayout implements ILivePage{
    private static final String TAG = "PageVote";

    /**
     * The single %s is replaced by the live room id.
     */
    private static final String VOTE_URL_FORMATTER = "http://live.example/vote.html?live_id=%s";
    private AndesWebView mWebView;

    private String mLiveRoomId;

    public PageVote(Context context) {
        super(context);
        setupContent();
    }

    public PageVote(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContent();
    }

    public PageVote(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    private void setupContent() {
        inflate(getContext(), R.layout.page_vote, this);

        mWebView = (AndesWebView) findViewById(R.id.vote_web_view);
        // The handler is attached once at setup, before any URL is loaded.
        LiveVoteJSHandler jsHandler = new LiveVoteJSHandler(getContext());
        mWebView.setJSHandler(jsHandler);
    }

    @Override
    public void onShown() {
        // Reloads the page on every show; a null room id is formatted as the text "null".
        mWebView.loadUrl(String.format(VOTE_URL_FORMATTER, mLiveRoomId));
    }

    @Override
    public void updateLiveId(String liveId) {
        mLiveRoomId = liveId;
    }

    @Override
    public String getLiveId() {
        return mLiveRoomId;
    }
}
