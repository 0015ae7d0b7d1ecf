/*
 * Lets the user type a new echo tag and hand it back to the calling activity, while a
 * non-interactive picker cycles through preset tags from a string array as a moving example. A
 * timer ticks once a second and hops to the UI thread to move the picker one item further,
 * wrapping at the end; onDestroy cancels it. The clear and confirm buttons show only while the
 * trimmed input is non-empty. Confirm either shows a toast for over-long text or finishes with
 * RESULT_OK and the trimmed text.
 */
package com.daltedex.andes.echoseeking.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.PickerView;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddEchoTagActivity extends Activity {
    /**
     * Upper bound checked on confirm against the length reported by TextUtils.countLength, not
     * against String.length.
     */
    private static final int MAX_TAG_LENGTH = 20;
    private TextView mClearButton;
    private TextView mConfirmButton;
    private AndesNormalHeadBar mHeadBar;
    private EditText mEditTagText;
    private PickerView mPickerView;
    /**
     * Kept so onDestroy can stop the timer; otherwise its thread would keep posting scroll steps
     * to a finished activity.
     */
    private Timer mAutoScroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenSizeUtil.initStatusBarBackground(this);
        setContentView(R.layout.activity_echo_add_tag);

        initHeader();
        initContent();
    }

    @Override
    protected void onDestroy() {
        if (mAutoScroll != null) {
            mAutoScroll.cancel();
        }
        super.onDestroy();
    }

    private void initContent() {
        mPickerView = (PickerView) findViewById(R.id.picker);
        List<String> list = new ArrayList<>();
        String[] array = getResources().getStringArray(R.array.choose_echo_tag);
        for (int i = 0; i < array.length; i++) {
            list.add(array[i]);
        }
        mPickerView.setLabels(list);
        // Starts in the middle of the labels, e.g. index 3 for 7 labels.
        mPickerView.setSelection(list.size() / 2);
        mPickerView.infiniteScroll(this);
        mPickerView.setCycleEnable(true);   //设置是否支持循环滑动
        // Disabled so the user cannot drag it; only the timer moves it.
        mPickerView.setEnabled(false);
        Timer autoScroll = new Timer();
        mAutoScroll = autoScroll;
        autoScroll.schedule(new TimerTask() {
            // Starts at -1 so the first tick, which has zero delay, scrolls to item 0; with 5
            // items the ticks go 0, 1, 2, 3, 4, 0 and so on.
            int index = -1;

            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view work is posted to the UI
                // thread.
                AddEchoTagActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        index++;
                        if (index >= mPickerView.getCount()) {
                            index = 0;
                        }
                        mPickerView.smoothScrollToPosition(mPickerView.getPosition(index));
                    }
                });
            }
        }, 0, 1000);
    }

    private void initHeader() {
        mHeadBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        mHeadBar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        mEditTagText = (EditText) findViewById(R.id.edit_tag_text);
        // Places the cursor after any preset text.
        mEditTagText.setSelection(mEditTagText.getText().length());
        mEditTagText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the cursor pinned at the end after every edit.
                mEditTagText.setSelection(s.length());
                String str = s.toString().trim();
                // Whitespace-only input counts as empty and hides both buttons. The buttons are
                // looked up below, so this relies on no text change happening before they are
                // assigned.
                if (str.isEmpty()) {
                    mConfirmButton.setVisibility(View.INVISIBLE);
                    mClearButton.setVisibility(View.INVISIBLE);

                } else {
                    mConfirmButton.setVisibility(View.VISIBLE);
                    mClearButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mClearButton = (TextView) findViewById(R.id.clear);
        mClearButton.setText("4");
        mClearButton.setTypeface(TouchPalTypeface.ICON1);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mEditTagText.setText("");
            }
        });

        mConfirmButton = (TextView) findViewById(R.id.confirm);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The length check uses the untrimmed text, while the result carries the trimmed
                // text; an over-long tag keeps the screen open with a centered toast.
                if (TextUtils.countLength(mEditTagText.getText()) > MAX_TAG_LENGTH) {
                    ToastUtil.forceToShowToastInCenter
                            (getResources().getString(R.string.tag_out_of_length_toast));
                } else {
                    Intent result = new Intent();
                    // Callers read the tag from the add_tag_content extra.
                    result.putExtra("add_tag_content", mEditTagText.getText().toString().trim());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
    }

}
