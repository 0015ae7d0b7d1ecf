/*
 * Decides at launch whether to show a four-page first-run guide or go straight to MainActivity,
 * and carries an invite code to MainActivity either way. The code comes from the launching
 * intent's "redeem" query parameter, or, when there is no data URI, from a clipboard text exactly
 * 12 characters long. When the guide runs, a ViewPager shows four prebuilt pages. Each page change
 * updates mCurrentIndex, the bottom indicators and the blended background colour, and starts that
 * page's entry animations. The last page holds a wave view, which is started and stopped around
 * lifecycle and page changes, and a speaker button whose tap clears the first-run preference and
 * leaves for MainActivity.
 */
package com.daltedex.andes;

import android.animation.ArgbEvaluator;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.beepsound.BeepSoundConfig;
import com.daltedex.andes.actionmanager.beepsound.BeepSoundPlayer;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.WaterWaveView;
import com.daltedex.andes.utils.InviteUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.MainActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Most view fields stay null when the guide is skipped, because setStartupView is never called on
 * that path.
 */
public class StartupActivity extends TPBaseActivity {

    private static final String TAG = "StartupActivity";

    private LinearLayout mLogoLayout;

    private ViewPager mViewPager;
    private View mView1;
    private View mView2;
    private View mView3;
    private View mView4;
    private List<View> mViewList;
    private LinearLayout mNavBotom;
    private List<TextView> mBottomNavList;

    /**
     * Written by onPageSelected. Its default of 0 keeps the STARTUP_VIEW_FINAL checks in onPause
     * and onResume false when the guide was skipped and mWaveCircleView was never assigned.
     */
    private int mCurrentIndex;

    /**
     * Filled in setStartupView from the default display; in this class the values are only logged.
     */
    private int mScreeWidth;
    private int mScreenHeight;

    /**
     * Zero-based index of the fourth page, the one holding the wave view and the speaker button.
     */
    static final int STARTUP_VIEW_FINAL = 3;
    private WaterWaveView mWaveCircleView;
    private BeepSoundPlayer mBeepSoundPlayer;

    /**
     * Used only to delay the start of page animations; it is created in onCreate, so its runnables
     * run on the thread that created the activity.
     */
    private Handler mHandler;
    /**
     * Collects views given infinitely repeating blink animations so onDestroy can clear them; as a
     * set, revisiting a page does not add the same view twice.
     */
    private HashSet<View> mAnimationViewList = new HashSet<>();

    private String mInviteCode;

    public static final String WEB_INVITE_CODE = "redeem"; // the query parameter of the share links (WebConstants)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before lunchActualActivity, which can build the guide and schedule delayed
        // animations.
        mHandler = new Handler();
        // Either forwards to MainActivity and finishes, or builds the guide; no content view is
        // set on the forwarding path.
        lunchActualActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the last page runs the wave animation, so it is paused only when that page is
        // current.
        if (STARTUP_VIEW_FINAL == mCurrentIndex) {
            mWaveCircleView.stopAnimation();
        }
    }

    @Override
    protected void onResume() {
        TLog.i(TAG, "----------onResume");
        super.onResume();
        // Restarts the wave when the user returns to the activity while it shows the last page.
        if (STARTUP_VIEW_FINAL == mCurrentIndex) {
            mWaveCircleView.startAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the endless heart and star blinks started by the first two pages' animations.
        if (null != mAnimationViewList && mAnimationViewList.size() > 0) {
            for (View v : mAnimationViewList) {
                v.clearAnimation();
            }
        }

    }

    private void lunchActualActivity() {
        TLog.d(TAG, "lunch actual activity");

        // An empty string means no invite code and is passed to MainActivity as-is.
        String inviteCode = "";
        // A data URI takes precedence and the clipboard is then not read; if the URI lacks the
        // "redeem" parameter, getQueryParameter returns null, so inviteCode can be null on this
        // path.
        if (null != getIntent() && null != getIntent().getData()) {
            inviteCode = getIntent().getData().getQueryParameter(WEB_INVITE_CODE);
            TLog.i(TAG, "get invite code : " + inviteCode);
        } else {
            //read invite code from clipboard content
            ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            // Each step is checked in turn so an empty clipboard, or a first item with no text,
            // leaves inviteCode empty.
            if (null != clipboard && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null &&
                    clipboard.getPrimaryClip().getItemAt(0) != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                String content = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                TLog.i(TAG, "content:"+content);
                // Only text of exactly 12 characters counts; a 3-character note or a longer URL is
                // ignored.
                if (!TextUtils.isEmpty(content) && content.length() == 12) inviteCode = content;
            }
            // Applies only to the clipboard path; a candidate for which
            // InviteUtil.isInviteCodeInRestore returns true is discarded.
            if (InviteUtil.isInviteCodeInRestore(inviteCode)) {
                inviteCode = "";
            }
        }

        mInviteCode = inviteCode;
        TLog.i(TAG, "invite code : " + inviteCode);
        // The preference defaults to true, so a fresh install shows the guide.
        if (shoudShowGuid()) {
            setStartupView();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("INVITE_CODE", mInviteCode);
            startActivity(intent);
            // Finishing removes this activity so Back from MainActivity does not land here.
            finish();
        }
    }

    private void setStartupView() {
        // The whole guide setup is inside one try; any exception is logged, and the activity keeps
        // whatever was built before it.
        try {
            setContentView(R.layout.activity_startup);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mCurrentIndex = 0;
            mScreeWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
            TLog.i(TAG, "width:" + mScreeWidth + " height:" + mScreenHeight);
            // Shared by the speaker touch handler and playBeepSound, so it must exist before any
            // page animation runs.
            mBeepSoundPlayer = new BeepSoundPlayer();

            mLogoLayout = (LinearLayout)findViewById(R.id.logo_layout);
            //set bottom tab view
            mBottomNavList = new ArrayList<>();
            mNavBotom = (LinearLayout)findViewById(R.id.nav_bottom);
            TextView text1 = (TextView)mNavBotom.findViewById(R.id.startup_text_1);
            TextView text2 = (TextView)mNavBotom.findViewById(R.id.startup_text_2);
            TextView text3 = (TextView)mNavBotom.findViewById(R.id.startup_text_3);
            TextView text4 = (TextView)mNavBotom.findViewById(R.id.startup_text_4);
            mBottomNavList.add(text1);
            mBottomNavList.add(text2);
            mBottomNavList.add(text3);
            mBottomNavList.add(text4);
            mViewPager = (ViewPager)findViewById(R.id.page_viewer);

            // Inflate all the views
            LayoutInflater li = getLayoutInflater();
            // Inflated once with no parent and reused by the adapter. Their visibility persists
            // across visits, which the GONE checks in the page animations rely on to play entry
            // effects only once.
            mView1 = li.inflate(R.layout.startup_screen_01, null, false);
            mView2 = li.inflate(R.layout.startup_screen_02, null, false);
            mView3 = li.inflate(R.layout.startup_screen_03, null, false);
            mView4 = li.inflate(R.layout.startup_screen_04, null, false);
            //add to vp list
            mViewList = new ArrayList<>();
            mViewList.add(mView1);
            mViewList.add(mView2);
            mViewList.add(mView3);
            mViewList.add(mView4);

            // Kept in a field because lifecycle callbacks, the adapter and the page listener all
            // start or stop it.
            mWaveCircleView = (WaterWaveView)mView4.findViewById(R.id.water_wave_view);
            final ImageView speakButtom = (ImageView)mView4.findViewById(R.id.speaker_button_content);
            // The only exit from the guide: it writes false to the first-run key so later launches
            // skip the guide, stops the wave, and forwards the invite code.
            speakButtom.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    PrefUtil.setKey("first_in_default_app", false);
                    mWaveCircleView.stopAnimation();
                    Intent intent = new Intent(StartupActivity.this, MainActivity.class);
                    intent.putExtra("INVITE_CODE", mInviteCode);
                    startActivity(intent);
                    finish();
                }
            });

            // Swaps between pressed and normal images, and on press plays a beep and runs
            // touchAudioPermission. Returning false leaves the event to the view's own handling,
            // which is what still lets the click listener fire on release.
            speakButtom.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            TLog.i(TAG, "onTouch down");
                            //to set speaker button status here
                            speakButtom.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.speaker_button_startup_bg_p));
                            //play bibi sound
                            mBeepSoundPlayer.playBiBi();
                            //touch audio permission
                            touchAudioPermission();
                            break;
                        case MotionEvent.ACTION_UP:
                            TLog.i(TAG, "onTouch up");
                            speakButtom.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.speaker_button_startup_bg_n));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            TLog.i(TAG, "onTouch cancel");
                            speakButtom.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.speaker_button_startup_bg_n));
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });

            // The adapter reads mViewList, so the list must be filled before this call.
            MyPageAdapter adapter = new MyPageAdapter();
            mViewPager.setAdapter(adapter);
            // Start at the first page
            mViewPager.setCurrentItem(0);
            mViewPager.setOnPageChangeListener(onPageChangeListener);

            // Shows the logo for 2000 ms, then reveals the pager and indicators and hides the
            // logo.
            mLogoLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setVisibility(View.VISIBLE);
                    mNavBotom.setVisibility(View.VISIBLE);
                    mLogoLayout.setVisibility(View.GONE);
                }
            }, 2000);
        } catch (Exception e) {
            TLog.e("Startup", e.getMessage(), e);
        }
    }

    //touch audio permission by starting and stopping a short recording
    private void touchAudioPermission() {
        int frequency = 11025;
        int channelConfiguration = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
        try {
            int recBufSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, recBufSize);
            try {
                audioRecord.startRecording();
                audioRecord.stop();
            } finally {
                // In finally, so the recorder is released even when startRecording throws.
                audioRecord.release();
            }
        } catch (IllegalStateException e) {
            TLog.e("Startup", "touchAudioPermission=" + e.getMessage() + ",reason" + e.getCause());
        }
    }

    /**
     * Serves the four prebuilt views. instantiateItem returns the view itself as the page key,
     * which is why isViewFromObject compares by identity.
     */
    class MyPageAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mViewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            TLog.i(TAG, "distory " + position);
            // The wave animation stops when the pager drops the last page.
            if (STARTUP_VIEW_FINAL == position) {
                mWaveCircleView.stopAnimation();
            }
            // The view leaves the container but stays in mViewList, so re-adding it later keeps
            // its state.
            container.removeView(mViewList.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TLog.i(TAG, "show position " + position);
            container.addView(mViewList.get(position));
            //to play animation
            if (position == 0) {
                startAnimationFrame(position);
            }
            return mViewList.get(position);
        }

    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            TLog.i(TAG, "onPageScrolled " + position + " offset " + positionOffset + " offset pixels: " + positionOffsetPixels);
            //blend viewpager background color between pages
            android.animation.ArgbEvaluator argbEvaluator = new android.animation.ArgbEvaluator();
            int evaluate = 0;
            // position is the page at the left of the scroll and positionOffset runs from 0 to 1
            // toward the next page. For example, position 1 at offset 0.5 gives the midpoint of
            // page2_bg and page3_bg, and on page 3 both ends are page4_bg, so the colour holds.
            switch (position) {
                case 0:
                    mViewPager.setBackgroundColor(SkinManager.getInst().getColor(R.color.startup_page1_bg));
                    evaluate = (int)argbEvaluator.evaluate(positionOffset,
                            SkinManager.getInst().getColor(R.color.startup_page1_bg),
                            SkinManager.getInst().getColor(R.color.startup_page2_bg));
                    break;
                case 1:
                    mViewPager.setBackgroundColor(SkinManager.getInst().getColor(R.color.startup_page2_bg));
                    evaluate = (int)argbEvaluator.evaluate(positionOffset,
                            SkinManager.getInst().getColor(R.color.startup_page2_bg),
                            SkinManager.getInst().getColor(R.color.startup_page3_bg));
                    break;
                case 2:
                    mViewPager.setBackgroundColor(SkinManager.getInst().getColor(R.color.startup_page3_bg));
                    evaluate = (int)argbEvaluator.evaluate(positionOffset,
                            SkinManager.getInst().getColor(R.color.startup_page3_bg),
                            SkinManager.getInst().getColor(R.color.startup_page4_bg));
                    break;
                case 3:
                    mViewPager.setBackgroundColor(SkinManager.getInst().getColor(R.color.startup_page4_bg));
                    evaluate = (int)argbEvaluator.evaluate(positionOffset,
                            SkinManager.getInst().getColor(R.color.startup_page4_bg),
                            SkinManager.getInst().getColor(R.color.startup_page4_bg));
                    break;
                default:
                    break;
            }
            // For a position outside 0–3, evaluate stays 0, which is a fully transparent colour.
            mViewPager.setBackgroundColor(evaluate);

        }

        public void onPageSelected(int position) {
            TLog.i(TAG, "onPageSelected " + position);
            //set current index
            mCurrentIndex = position;
            //to stopAnimation
            if (STARTUP_VIEW_FINAL != position) {
                mWaveCircleView.stopAnimation();
            }
            //set bottom navigation
            setNavBottomIcon(position);
            //start animation control by options
            startAnimationFrame(position);
        }

        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * PAGE_1 to PAGE_3 (0–2) and STARTUP_VIEW_FINAL (3) cover the four pages; any other index does
     * nothing.
     */
    private void startAnimationFrame(final int position) {
        switch (position) {
            case PAGE_1:
                playFirstPageAnimation();
                break;
            case PAGE_2:
                playSecondPageAnimation();
                break;
            case PAGE_3:
                playThirdPageAnimation();
                break;
            case STARTUP_VIEW_FINAL:
                mWaveCircleView.stopAnimation();
                mWaveCircleView.startAnimation();
                break;
        }
    }

    /**
     * page1 animation frame
     */
    private void playFirstPageAnimation() {
        // Looked up on every call; because mView1 is reused, their visibility records whether the
        // entry animation has already played.
        final View yellowBoy = mView1.findViewById(R.id.yellow_boy);
        final View blueBoy = mView1.findViewById(R.id.blue_boy);
        final View heartDown = mView1.findViewById(R.id.heart_down);
        final View heartUp = mView1.findViewById(R.id.heart_up);
        final View line = mView1.findViewById(R.id.line);

        // Computed before the blue boy is made visible: 1000 ms on a first visit, so the hearts
        // and line wait for the slide-ins, and 0 ms on later visits.
        long startOffset = 0;
        if (View.GONE == blueBoy.getVisibility()) {
            startOffset += 1000;
        }

        if (View.GONE == yellowBoy.getVisibility()) {
            //direction:right to left
            Animation yellowBoyAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            yellowBoy.setVisibility(View.VISIBLE);
            yellowBoyAnimation.setDuration(500);
            yellowBoyAnimation.setStartOffset(200);
            yellowBoy.startAnimation(yellowBoyAnimation);
        }

        if (View.GONE == blueBoy.getVisibility()) {
            //direction:left to right
            Animation blueBoyAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            blueBoy.setVisibility(View.VISIBLE);
            blueBoyAnimation.setDuration(500);
            blueBoy.startAnimation(blueBoyAnimation);
            //to play beep sound here
            playBeepSound(PAGE_1);
        }
        // Clears any running blink before scheduling a new one, so revisits replace the animation
        // rather than pile up.
        heartDown.clearAnimation();
        // Fades from 0 to 1 over 800 ms and back, forever. Hearts start at startOffset and 200 ms
        // later: 1000 and 1200 ms on a first visit, 0 and 200 ms after that.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(800);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                heartDown.setVisibility(View.VISIBLE);
                heartDown.startAnimation(animation);
            }
        }, startOffset);
        mAnimationViewList.add(heartDown);

        heartUp.clearAnimation();
        final long finalStartOffset2 = startOffset + 200;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(800);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(Animation.INFINITE);
                heartUp.setVisibility(View.VISIBLE);
                heartUp.startAnimation(animation);
            }
        }, finalStartOffset2);
        mAnimationViewList.add(heartUp);

        // The line fades in once over 700 ms at startOffset and is never registered for cleanup,
        // since it does not repeat.
        if (View.GONE == line.getVisibility()) {
            final long finalStartOffset = startOffset;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AlphaAnimation animation = new AlphaAnimation(0f, 1f);
                    animation.setDuration(700);
                    line.setVisibility(View.VISIBLE);
                    line.startAnimation(animation);
                }
            }, finalStartOffset);
        }

    }

    /**
     * page2 animation frame
     */
    private void playSecondPageAnimation() {
        final View leftIcon = mView2.findViewById(R.id.left_icon);
        final View rightIcon = mView2.findViewById(R.id.right_icon);
        final View boy = mView2.findViewById(R.id.boy);
        final View starA = mView2.findViewById(R.id.star_a);
        final View starB = mView2.findViewById(R.id.star_b);
        final View starC = mView2.findViewById(R.id.star_c);

        // 2000 ms on a first visit lets the boy and both icons finish before the stars appear;
        // this must run before the next block makes the boy visible.
        long startOffset = 0;
        if (View.GONE == boy.getVisibility()) {
            startOffset += 2000;
        }

        if (View.GONE == boy.getVisibility()) {
            // The boy rises from one height below his place over 500 ms, with the page's sound on
            // the first visit only.
            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            boy.setVisibility(View.VISIBLE);
            animation.setDuration(500);
            boy.startAnimation(animation);
            //to play beep sound here
            playBeepSound(PAGE_2);
        }

        if (View.GONE == leftIcon.getVisibility()) {
            // The left icon slides in from one width to the left, starting at 200 ms and ending at
            // 1200 ms. The right icon's 1200 ms delay starts it just as the left one finishes.
            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            leftIcon.setVisibility(View.VISIBLE);
            animation.setDuration(1000);
            animation.setStartOffset(200);
            leftIcon.startAnimation(animation);
        }

        if (View.GONE == rightIcon.getVisibility()) {
            Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            rightIcon.setVisibility(View.VISIBLE);
            animation.setDuration(1000);
            animation.setStartOffset(1200);
            rightIcon.startAnimation(animation);
        }
        starA.clearAnimation();
        // Each star gets its own endless 800 ms fade. They are staggered 0, 200 and 400 ms after
        // startOffset: 2000, 2200 and 2400 ms on a first visit.
        final AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);

        final long finalStartOffset = startOffset;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                starA.setVisibility(View.VISIBLE);
                starA.startAnimation(animation);
            }
        }, finalStartOffset);
        mAnimationViewList.add(starA);

        starB.clearAnimation();
        final AlphaAnimation animation2 = new AlphaAnimation(0f, 1f);
        animation2.setDuration(800);
        animation2.setRepeatMode(Animation.REVERSE);
        animation2.setRepeatCount(Animation.INFINITE);
        final long finalStartOffset2 = startOffset + 200;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                starB.setVisibility(View.VISIBLE);
                starB.startAnimation(animation2);
            }
        }, finalStartOffset2);
        mAnimationViewList.add(starB);

        starC.clearAnimation();
        final AlphaAnimation animation3 = new AlphaAnimation(0f, 1f);
        animation3.setDuration(800);
        animation3.setRepeatMode(Animation.REVERSE);
        animation3.setRepeatCount(Animation.INFINITE);
        final long finalStartOffset3 = startOffset + 400;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                starC.setVisibility(View.VISIBLE);
                starC.startAnimation(animation3);
            }
        }, finalStartOffset3);

        mAnimationViewList.add(starC);
    }

    //page3 animation
    private void playThirdPageAnimation() {
        // Nothing on this page repeats, so no view is added to mAnimationViewList. The coin delays
        // are fixed and do not depend on whether this is a first visit.
        final View pig = mView3.findViewById(R.id.pig);
        final View coinDown = mView3.findViewById(R.id.coin_down);
        final View coinCenter = mView3.findViewById(R.id.coin_center);
        final View coinUp = mView3.findViewById(R.id.coin_up);

        // The pig fades in over 800 ms, with the page's sound played only on the first visit.
        if (View.GONE == pig.getVisibility()) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(800);
            pig.setVisibility(View.VISIBLE);
            pig.startAnimation(animation);
            //to play beep sound here
            playBeepSound(PAGE_3);
        }

        if (View.GONE == coinDown.getVisibility()) {
            // Each coin drops from two of its own heights above over 300 ms, accelerating. The
            // three coins start at 300, 400 and 500 ms, and each is guarded on its own visibility.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -2f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    animation2.setDuration(300);
                    animation2.setInterpolator(new AccelerateInterpolator());
                    coinDown.setVisibility(View.VISIBLE);
                    coinDown.startAnimation(animation2);
                }
            }, 300);
        }

        if (View.GONE == coinCenter.getVisibility()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -2f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    animation2.setDuration(300);
                    animation2.setInterpolator(new AccelerateInterpolator());
                    coinCenter.setVisibility(View.VISIBLE);
                    coinCenter.startAnimation(animation2);
                }
            }, 400);
        }

        if (View.GONE == coinUp.getVisibility()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation animation2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -2f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
                    animation2.setDuration(300);
                    animation2.setInterpolator(new AccelerateInterpolator());
                    coinUp.setVisibility(View.VISIBLE);
                    coinUp.startAnimation(animation2);
                }
            }, 500);
        }
    }

    /**
     * Marks indicator i as current when it equals position and all others as next; a position
     * outside 0–3 leaves none marked current.
     */
    private void setNavBottomIcon(int position) {
        for (int i = 0; i < mBottomNavList.size(); i++) {
            final TextView textView = mBottomNavList.get(i);
            if (i == position) {
                textView.setBackgroundResource(R.drawable.startup_current);
            } else {
                textView.setBackgroundResource(R.drawable.startup_next);
            }
        }
    }

    /**
     * if first in guide view
     * @return whether the guide pages should be shown
     */
    private boolean shoudShowGuid() {
        // A missing key counts as a first run; only the speaker button tap writes false.
        return PrefUtil.getKeyBoolean("first_in_default_app", true);
    }

    /**
     * Zero-based indices of the first three pages; the fourth page is STARTUP_VIEW_FINAL.
     */
    private static final int PAGE_1 = 0;
    private static final int PAGE_2 = 1;
    private static final int PAGE_3 = 2;

    /**
     * to play beep sound
     * @param position page index
     */
    private void playBeepSound(final int position) {

        // Stays -1 for any other position; the page animations only call this with PAGE_1 to
        // PAGE_3.
        int resId = -1;
        switch (position) {
            case PAGE_1:
                resId = R.raw.startup_page1;
                break;
            case PAGE_2:
                resId = R.raw.startup_page2;
                break;
            case PAGE_3:
                resId = R.raw.startup_page3;
                break;
        }
        // A fresh config is built on each call, with only voiceResId set before it is handed to
        // the shared player.
        final BeepSoundConfig beepSoundConfig = new BeepSoundConfig();
        beepSoundConfig.voiceResId = resId;
        mBeepSoundPlayer.playBeepSound(beepSoundConfig);
    }
}
