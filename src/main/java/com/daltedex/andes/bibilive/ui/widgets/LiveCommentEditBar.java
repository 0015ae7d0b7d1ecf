/*
 * Comment input bar for a live room. After inflating its layout, it sends the typed text through
 * doSendMessage when either the send button is tapped or the keyboard's send action fires. Input
 * is capped at 100 characters, and a toast appears once the text reaches the cap. Sending uses
 * whatever room id updateLiveRoomId last set, which is null if it was never called. A private
 * adapter turns a string-array resource of quick phrases into fixed-size TextView cells.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.bibilive.control.BiBiLiveManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LiveCommentEditBar extends FrameLayout
{
    private static final String TAG = "LiveCommentEditBar";
    private Button mSendButton;
    private TPEditTextView mEditTextView;
    private Button mQuickIdiomButton;
    private ListView mQuickIdiomListView;
    /**
     * Room the comments are sent to; null until updateLiveRoomId is called.
     */
    private String mLiveRoomId;

    public LiveCommentEditBar(Context context)
    {
        super(context);
        setupContent();
    }

    public LiveCommentEditBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupContent();
    }

    public LiveCommentEditBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    /**
     * Every constructor runs this, so all three inflation paths end with the same views and
     * listeners.
     */
    private void setupContent()
    {
        inflate(getContext(), R.layout.live_comment_edit_bar, this);
        mSendButton = (Button) findViewById(R.id.send_comment_button);
        mSendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View v)
            {
                VdsAgent.onClick(this, v);
                doSendMessage(mEditTextView.getText().toString());
            }
        });

        mEditTextView = (TPEditTextView) findViewById(R.id.comment_edit_text);
        mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the send action is consumed; returning false for any other action leaves it
                // to the editor's default handling.
                if(actionId == EditorInfo.IME_ACTION_SEND)
                {
                    doSendMessage(mEditTextView.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Hard cap of 100 characters; the watcher below checks the same 100 to detect when the cap
        // is reached.
        mEditTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        mEditTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Because the filter stops the text at 100 characters, this fires after any change
                // that leaves the text at the cap.
                if (null != s && s.length() >= 100)
                {
                    ToastUtil.forceToShowToast(getContext().getString(R.string.bibi_live_comment_limitation), 40);
                }
            }
        });
    }

    private void doSendMessage(String inputContent)
    {
        // Empty input is rejected with a toast, nothing is sent, and the field is left as it is.
        if (TextUtils.isEmpty(inputContent))
        {
            ToastUtil.forceToShowToast(getContext().getString(R.string.bibi_live_comment_empty), 30);
        }
        else
        {
            BiBiLiveManager.getInst().sendLiveComment(mLiveRoomId, inputContent);
            // Clearing runs after the send is handed to the manager; the watcher then sees length
            // 0, so no limit toast appears.
            mEditTextView.setText("");
            // hide soft input panel
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The edit field's window token identifies which window's soft keyboard to close.
            inputMethodManager.hideSoftInputFromWindow(mEditTextView.getWindowToken(), 0);
        }
    }

    public void updateLiveRoomId(String liveRoomId)
    {
        mLiveRoomId = liveRoomId;
    }

    public Button getSendButton()
    {
        return mSendButton;
    }

    public TPEditTextView getEditTextView()
    {
        return mEditTextView;
    }

    /**
     * Adapter over the quick-phrase string array, which is read from resources when the adapter
     * instance is created.
     */
    private class QuickIdiomAdapter extends BaseAdapter {
        private String[] mQuickIdiomArray = getResources().getStringArray(R.array.bibi_live_quick_idiom);

        public QuickIdiomAdapter(){
            // Logs each phrase for debugging; this does not change the adapter's data.
            for (int count = 0; count < mQuickIdiomArray.length; ++count) {
                TLog.d(TAG, "mQuickIdiomArray " + mQuickIdiomArray[count]);
            }
        }

        @Override
        public int getCount() {
            return mQuickIdiomArray.length;
        }

        @Override
        public String getItem(int i) {
            return mQuickIdiomArray[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Recycled cells are cast to TextView because this adapter only creates TextViews; on
            // reuse, only the text is rebound.
            TextView itemView = (TextView) convertView;
            if (null == itemView) {
                itemView = new TextView(getContext());
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_6));
                itemView.setTextColor(SkinManager.getInst().getColor(R.color.white));
                itemView.setGravity(Gravity.CENTER);
                // Every cell is a fixed 100 by 100 pixels, whatever the length of its phrase.
                itemView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
            }
            itemView.setText(getItem(i));
            return itemView;
        }
    }
}
