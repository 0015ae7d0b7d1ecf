/*
 * Places a hidden header above a ListView. Pulling down while the list is at its top reveals the
 * header, and releasing far enough fires a jump callback. init inflates the header and hides it
 * with a negative top margin; the first layout records the header's height and attaches this view
 * as the list's touch listener, so setListView must be called before that layout. onTouch tracks
 * the drag, moves the header and the list directly with setTop and setBottom, and animates the
 * icon's rotation, alpha and background colour. On release it either calls the listener or starts
 * HideHeaderTask to slide the header back, and callers use finishJumping to hide the header after
 * a jump.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class PullDownView extends LinearLayout implements View.OnTouchListener {
    /**
     * Pixels moved per progress step in HideHeaderTask; negative because the header moves upward.
     */
    public static final int SCROLL_SPEED = -20;

    public interface PullToJumpListener {
        void onJump();
    }

    /**
     * PULL means the header is not yet far enough down, RELEASE means letting go now jumps, and
     * FINISHED is idle.
     */
    public static final int STATUS_PULL_TO_JUMP = 0;
    public static final int STATUS_RELEASE_TO_JUMP = 1;
    public static final int STATUS_JUMPING = 2;
    public static final int STATUS_JUMP_FINISHED = 3;

    private View header;
    private ListView listView;
    private TextView description;
    private TextView mIcon;

    /**
     * Negative header height, the top margin that keeps the header fully out of sight.
     */
    private int hideHeaderHeight;
    private int touchSlop;
    private int currentStatus = STATUS_JUMP_FINISHED;
    /**
     * Lets updateHeaderView change the text only when the state actually changes.
     */
    private int lastStatus = currentStatus;
    /**
     * Raw screen Y where the current pull started; the drag distance is measured from here.
     */
    private float yDown;
    private boolean loadOnce;
    private boolean ableToPull;
    private boolean mPullEnabled = true;

    private PullToJumpListener mListener;
    private ViewGroup.MarginLayoutParams headerLayoutParams;

    public PullDownView(Context context) {
        super(context);
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        header = SkinManager.getInst().inflate(context, R.layout.pull_to_jump);
        description = (TextView) header.findViewById(R.id.description);
        mIcon = (TextView) header.findViewById(R.id.icon);
        mIcon.setText("1");
        mIcon.setTypeface(TouchPalTypeface.ICON1);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        addView(header, 0);
        headerLayoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        // Hides the header before the first layout using the configured refresh height; onLayout
        // later replaces this with the header's measured height.
        headerLayoutParams.topMargin = -DimentionUtil.getDimen(R.dimen.pull_down_refresh_height);
        header.setLayoutParams(headerLayoutParams);
    }

    public void setListView(ListView list) {
        listView = list;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs once, on the first changed layout, because the header's height is only known after
        // it has been measured.
        if (changed && !loadOnce) {
            hideHeaderHeight = -header.getHeight();
            headerLayoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
            headerLayoutParams.topMargin = hideHeaderHeight;
            // If no list has been set by now, no touch listener is attached and pulling never
            // starts.
            if (listView != null)
                listView.setOnTouchListener(this);
            loadOnce = true;
        }
    }

    /**
     * Returns true to consume the event only while a pull is in progress; otherwise the list
     * handles it normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mPullEnabled) {
            setIsAbleToPull(event);
        }
        else {
            ableToPull = false;
        }
        // The pull path runs only on API 11 and above, where View.setTop, setBottom, setRotation
        // and setAlpha exist.
        if (ableToPull && Build.VERSION.SDK_INT >= 11) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    yDown = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float yMove = event.getRawY();
                    int distance = (int) (yMove - yDown);
                    // Upward moves while the header is already hidden are left to the list so it
                    // can scroll.
                    if (distance <= 0 && headerLayoutParams.topMargin <= hideHeaderHeight) {
                        return false;
                    }
                    // Moves shorter than the system touch slop count as taps or jitter.
                    if (distance < touchSlop) {
                        return false;
                    }
                    if (currentStatus != STATUS_JUMPING) {
                        if (Build.VERSION.SDK_INT < 11) {
                            if (headerLayoutParams.topMargin > 0) {
                                currentStatus = STATUS_RELEASE_TO_JUMP;
                            } else {
                                currentStatus = STATUS_PULL_TO_JUMP;
                            }
                            headerLayoutParams.topMargin = (distance / 2) + hideHeaderHeight;
                            if (headerLayoutParams.topMargin > 10) {
                                headerLayoutParams.topMargin = 10;
                            }
                            header.setLayoutParams(headerLayoutParams);
                        } else {
                            int bgHeight = DimentionUtil.getDimen(R.dimen.pull_down_refresh_height);
                            // The state is judged from the header's position before this move is
                            // applied, so it reflects the previous event.
                            if (header.getBottom() >= DimentionUtil.getDimen(R.dimen.pull_down_refresh_height)) {
                                currentStatus = STATUS_RELEASE_TO_JUMP;
                            } else {
                                currentStatus = STATUS_PULL_TO_JUMP;
                            }
                            // Halving the drag gives resistance, and the cap stops at the header
                            // height: with a 200 px header, a 500 px finger drag gives 250, capped
                            // to 200.
                            distance = distance / 2;
                            if (distance > bgHeight) distance = bgHeight;

                            // The icon and text stay invisible for the first half of the header.
                            // With a 200 px header and distance 150, startAngle is 50, so rotation
                            // is 50 × 2.5 × 360 / 200 = 225° and alpha is 100 / 200 = 0.5; at 200
                            // this reaches 450° and full opacity.
                            int showHintMinHeight = bgHeight / 2;
                            int startAngle = distance - showHintMinHeight;
                            if (startAngle < 0)
                                startAngle = 0;
                            if (startAngle >= 0) {
                                mIcon.setRotation((float) startAngle * 2.5f * 360f / (float) bgHeight);
                                mIcon.setAlpha((float) (startAngle * 2) * 1f / (float) bgHeight);
                                description.setAlpha((float) (startAngle * 2) * 1f / (float) bgHeight);
                            }

                            header.setBackgroundColor(calculateHeaderBackgroundColor((float) distance * 1f / (float) bgHeight));
                            // Positions are set directly rather than through layout params; the
                            // header's bottom and the list's top both follow distance, so the list
                            // slides down with the header.
                            header.setTop(distance - DimentionUtil.getDimen(R.dimen.pull_down_refresh_height));
                            header.setBottom(distance);
                            listView.setTop(distance);
                        }
                    }
                    break;
                // Any action other than down or move, such as up or cancel, ends the pull.
                default:
                    if (currentStatus == STATUS_RELEASE_TO_JUMP) {
                        // Needs a listener set through setOnJumpListener; the state is not reset
                        // here, and finishJumping resets it.
                        mListener.onJump();
                    } else if (currentStatus == STATUS_PULL_TO_JUMP) {
                        new HideHeaderTask().execute();
                    }
                    break;
            }
            if (currentStatus == STATUS_PULL_TO_JUMP
                    || currentStatus == STATUS_RELEASE_TO_JUMP) {
                updateHeaderView();
                // A cancelled copy of the event is sent so the list abandons any press or scroll
                // it began during this gesture.
                MotionEvent lvEvent = MotionEvent.obtain(event);
                lvEvent.setAction(MotionEvent.ACTION_CANCEL);
                listView.onTouchEvent(lvEvent);
                lastStatus = currentStatus;
                return true;
            }
        }
        return false;
    }

    public void setOnJumpListener(PullToJumpListener l) {
        mListener = l;
    }

    public void finishJumping() {
        currentStatus = STATUS_JUMP_FINISHED;
        new HideHeaderTask().execute();
    }

    /**
     * Pulling is allowed when the list's first visible item is at position 0 with its top flush,
     * or when the list has no children; otherwise any shown header snaps back and pulling is
     * turned off.
     */
    private void setIsAbleToPull(MotionEvent event) {
        View firstChild = listView.getChildAt(0);
        if (firstChild != null) {
            int firstVisiblePos = listView.getFirstVisiblePosition();
            if (firstVisiblePos == 0 && firstChild.getTop() == 0) {
                // yDown is reset only when the state first becomes pullable, so a drag that
                // scrolled the list to its top measures distance from that point rather than from
                // the original touch.
                if (!ableToPull) {
                    yDown = event.getRawY();
                }
                ableToPull = true;
            } else {
                if (Build.VERSION.SDK_INT < 11) {
                    if (headerLayoutParams.topMargin != hideHeaderHeight) {
                        headerLayoutParams.topMargin = hideHeaderHeight;
                        header.setLayoutParams(headerLayoutParams);
                    }
                } else {
                    if (header.getBottom() != 0) {
                        header.setTop(-DimentionUtil.getDimen(R.dimen.pull_down_refresh_height));
                        header.setBottom(0);
                        listView.setTop(0);
                    }
                }
                ableToPull = false;
            }
        } else {
            ableToPull = true;
        }
    }

    /**
     * Only the PULL and RELEASE states have texts; other states keep the current text.
     */
    private void updateHeaderView() {
        if (lastStatus != currentStatus) {
            if (currentStatus == STATUS_PULL_TO_JUMP) {
                description.setText(TPApplication.getAppContext()
                        .getString(R.string.pull_to_coninue));
            } else if (currentStatus == STATUS_RELEASE_TO_JUMP) {
                description.setText(TPApplication.getAppContext()
                        .getString(R.string.pull_to_release));
            }
        }
    }

    /**
     * Slides the header back up in steps of SCROLL_SPEED. doInBackground computes each position
     * and publishes it, onProgressUpdate applies each step, and onPostExecute applies the final
     * position. For a header bottom at 130 it publishes 110, 90, 70, 50, 30 and 10, then ends at
     * 0.
     */
    class HideHeaderTask extends TAsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            int topMargin;
            if (Build.VERSION.SDK_INT < 11) {
                topMargin = headerLayoutParams.topMargin;
                while (true) {
                    topMargin = topMargin + SCROLL_SPEED;
                    if (topMargin <= hideHeaderHeight) {
                        topMargin = hideHeaderHeight;
                        break;
                    }
                    publishProgress(topMargin);
                }
            } else
            {
                topMargin = header.getBottom();
                while (true) {
                    topMargin = topMargin + SCROLL_SPEED;
                    if (topMargin <= 0) {
                        topMargin = 0;
                        break;
                    }
                    publishProgress(topMargin);
                }
            }
            // Clearing ableToPull makes the next setIsAbleToPull call record a fresh yDown.
            ableToPull = false;
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            if (Build.VERSION.SDK_INT < 11) {
                headerLayoutParams.topMargin = topMargin[0];
                header.setLayoutParams(headerLayoutParams);
            } else
            {
                // The top stays at minus the refresh height while the bottom shrinks, and the
                // list's top follows the bottom.
                header.setTop(-DimentionUtil.getDimen(R.dimen.pull_down_refresh_height));
                header.setBottom(topMargin[0]);
                listView.setTop(topMargin[0]);
            }

        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            if (Build.VERSION.SDK_INT < 11) {
                headerLayoutParams.topMargin = topMargin;
                header.setLayoutParams(headerLayoutParams);
            } else
            {
                header.setTop(topMargin - DimentionUtil.getDimen(R.dimen.pull_down_refresh_height));
                header.setBottom(topMargin);
                listView.setTop(topMargin);
            }
            // Returns the view to idle, whether the hide was started by a short release or by
            // finishJumping.
            currentStatus = STATUS_JUMP_FINISHED;
        }
    }

    /**
     * When pulling is disabled, onTouch clears ableToPull and passes every event through to the
     * list.
     */
    public void setPullEnabled(boolean enable) {
        mPullEnabled = enable;
    }

    /**
     * Keeps the skin colour's RGB and scales its alpha by percentage, which callers keep between 0
     * and 1; for example alpha 0xCC with 0.5 gives 102 (0x66) in the top byte.
     */
    public static int calculateHeaderBackgroundColor(float percentage) {
        int color = SkinManager.getInst().getColor(R.color.pull_down_background);
        // unsigned shift so alpha values of 0x80 and above stay positive
        int alpha = (int) ((color >>> 24) * percentage) << 24;
        color = color & 0x00ffffff;
        color = alpha | color;
        return color;
    }

}
