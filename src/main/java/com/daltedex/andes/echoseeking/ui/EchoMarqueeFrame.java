/*
 * Splits a set of echo tags across as many stacked marquee rows as fit in the given height, and
 * stops them all together. Each row is a screen-wide, one-line-tall EchoMarqueeView, and the frame
 * keeps a list of them so cancelAllMarquee can reach each row.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class EchoMarqueeFrame extends LinearLayout {

    private ArrayList<EchoMarqueeView> mEchoMarqueeViews = new ArrayList<>();

    public EchoMarqueeFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EchoMarqueeFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EchoMarqueeFrame(Context context, EchoTagData[] echoTagDatas, int height) {
        super(context);
        setOrientation(VERTICAL);
        initView(echoTagDatas, height);
    }

    public void cancelAllMarquee() {
        for (EchoMarqueeView echoMarqueeView : mEchoMarqueeViews) {
            echoMarqueeView.cancelAllMarquee();
        }
    }

    private void initView(EchoTagData[] echoTagDatas, int height) {
        int lineHeight = DimentionUtil.getDimen(R.dimen.echo_label_line_height);
        // Rows are cut evenly and the last row takes the remainder. For example, 10 tags, height
        // 300 and line height 100 give 3 rows with sub 3, so the rows get tags 0-2, 3-5 and 6-9.
        int lineNum = height / lineHeight;
        int sub = echoTagDatas.length / lineNum;
        for (int i = 0; i < lineNum; i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (int j = 0; j < (i == lineNum - 1 ? echoTagDatas.length - i * sub : sub); j++) {
                tags.add(echoTagDatas[i * sub + j].tagName);
                // When the final tag is reached, the current row is added and the method returns,
                // so the row-adding code after the loop runs only for the earlier rows.
                if (i * sub + j == echoTagDatas.length - 1) {
                    EchoMarqueeView marqueeView = new EchoMarqueeView(getContext(), tags, lineHeight);
                    LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ScreenSizeUtil.getScreenSize().widthPixels, lineHeight);
                    addView(marqueeView, l);
                    mEchoMarqueeViews.add(marqueeView);
                    return;
                }
            }
            EchoMarqueeView marqueeView = new EchoMarqueeView(getContext(), tags, lineHeight);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ScreenSizeUtil.getScreenSize().widthPixels, lineHeight);
            addView(marqueeView, l);
            mEchoMarqueeViews.add(marqueeView);
        }
    }

}
