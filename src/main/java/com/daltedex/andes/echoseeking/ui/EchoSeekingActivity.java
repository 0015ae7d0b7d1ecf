/*
 * Runs a search for nearby users from a single screen, started either by a detected blow into the
 * microphone or by a tap, and shows the results in a list under a large header. onCreate puts the
 * UI in its pre-match state and arms a four-second timer that swaps the blow hint for a tap hint.
 * onTriggerMatch starts a sequence of EchoSeekTask rounds, each built with this activity as its
 * result listener, and those rounds report back through onEchoSeekCompleted. Results from all
 * rounds collect in mSortedMatchResultList, the same list instance the adapter displays. When the
 * sequence ends, the list is sorted by distance, shown, and handed to the shared EchoSeekManager.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.echoseeking.EchoSeekManager;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.echoseeking.EchoSeekSwitchTask;
import com.daltedex.andes.echoseeking.EchoSeekTask;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.echoseeking.IEchoSeekResultListener;
import com.daltedex.andes.echoseeking.MatchedEchoUserAdapter;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.BlowDetectionUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LocationUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class EchoSeekingActivity extends TPBaseActivity implements IEchoSeekResultListener, BlowDetectionUtil.IBlowDetectionCallback, EchoSeekManager.IEchoSeekUserInfoAsyncLoadListener {

    private static final String TAG = "EchoSeekingActivity";

    private static final int REQUEST_RECORD_AUDIO = 1001;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1002;

    /**
     * Fewer accumulated results than this makes onEchoSeekCompleted request another round, as long
     * as rounds remain.
     */
    private static final int MIN_SEEK_RESULT_COUNT = 20;
    /**
     * Request ids start at 0, and another round is requested only while the id is below
     * MAX_MATCH_TIMES - 1, so at most three rounds run (ids 0, 1 and 2).
     */
    private static final int MAX_MATCH_TIMES = 3;
    /**
     * Milliseconds, so two minutes; armed in startEchoSeekTask() when the first round starts, and
     * removed at the top of every onEchoSeekCompleted call.
     */
    private static final int ECHO_SEEK_TIMEOUT_THRESHOLD = 120000;

    /**
     * Milliseconds without a trigger before updateUIWhenWaitForBlowTimeout shows the tap-to-match
     * hint instead of the blow hint.
     */
    private static final int MAX_WAIT_FOR_BLOW_THRESHOLD = 4000;

    private WaveAnimationView mWaveAnimationView;

    private ImageView mMatchingHint;
    private ImageView mDottedLineCircleView;
    private RotateAnimation mMatchingAnimation;
    private TextView mMatchedUserAmountHintText;
    private TextView mMatchStateText;

    private ImageView mClickToMatchHint, mBlowHintDot, mBlowHint;

    private RecyclerView mMatchedUserListView;
    private MatchedEchoUserAdapter mMatchedEchoUserAdapter;

    /**
     * This same instance is given to the adapter, so it is changed in place and then followed by
     * notifyDataSetChanged; it is cleared when a new search sequence starts and grows across its
     * rounds.
     */
    private ArrayList<EchoSeekResult> mSortedMatchResultList = new ArrayList<>();
    /**
     * Orders by ascending distance and returns 0 for equal distances; for distances 5 and 3 it
     * returns 1, so the 3 sorts first.
     */
    private Comparator<EchoSeekResult> mDisplayComparator = new Comparator<EchoSeekResult>() {
        @Override
        public int compare(EchoSeekResult lhs, EchoSeekResult rhs) {
            if (lhs.distance == rhs.distance) {
                return 0;
            }
            return lhs.distance > rhs.distance ? 1 : -1;
        }
    };
    private AndesNormalHeadBar mHeadBar;
    private View mHeadView;
    private ImageView mProfileStickerView;

    private EchoSeekTask mEchoSeekTask;
    /**
     * 0 for the first round of a sequence and incremented for each follow-up round; passed to the
     * task as its execute argument.
     */
    private int mEchoSeekTaskRequestId;

    private Handler mHandler = new Handler();
    /**
     * Ends a search that has run too long: the task is cancelled and the normal completion path
     * runs with TIMEOUT, so nothing new is pruned in and the UI completes with whatever earlier
     * rounds collected.
     */
    private Runnable mEchoSeekTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelEchoSeekTask();
            onEchoSeekCompleted(EchoSeekMatchResult.TIMEOUT, null);
        }
    };

    /**
     * Fires once, MAX_WAIT_FOR_BLOW_THRESHOLD after onCreate, unless onTriggerMatch removed it
     * first.
     */
    private Runnable mWaitForBlowRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            updateUIWhenWaitForBlowTimeout();
        }
    };


    /**
     * updateUIBeforeMatching must come after initHeader and initBody, because it touches views
     * those calls look up, including the header views created in initHeadView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");

        setContentView(SkinManager.getInst().inflate(this, R.layout.echo_seeking_layout));
        ScreenSizeUtil.initStatusBarBackground(this);

        initHeader();
        initBody();

        updateUIBeforeMatching();
        updateEchoSeekSwitchSetting();

        // Lets rate-count and tag updates for loaded users refresh the list; this is undone in
        // onDestroy.
        StateEngine.getInst().getEchoSeekManager().registerAsyncLoadListener(this);

        mHandler.postDelayed(mWaitForBlowRunnable, MAX_WAIT_FOR_BLOW_THRESHOLD);

        startBlowHintAnimation();
    }

    /**
     * Drops the blow hint from 80 px above into place with a bounce; setFillAfter keeps it at the
     * final position after the animation ends.
     */
    private void startBlowHintAnimation() {
        TranslateAnimation translateDownAnimation = new TranslateAnimation(0, 0, -80, 0);
        translateDownAnimation.setFillAfter(true);
        translateDownAnimation.setInterpolator(new BounceInterpolator());
        translateDownAnimation.setDuration(this.getResources().getInteger(R.integer.hint_echo_seeking_animation_duration));
        mBlowHint.startAnimation(translateDownAnimation);
    }

    /**
     * Runs EchoSeekSwitchTask with true when the ECHO_SETTING preference is false or has never
     * been set.
     */
    private void updateEchoSeekSwitchSetting() {
        if (PrefUtil.getKeyBoolean("ECHO_SETTING", false) == false) {
            new EchoSeekSwitchTask(true).execute();
        }
    }

    /**
     * Removes both pending runnables so neither can touch the UI after destroy, stops any running
     * round, and clears the results this screen put into the shared manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        mHandler.removeCallbacksAndMessages(null);
        cancelEchoSeekTask();
        StateEngine.getInst().getEchoSeekManager().unregisterAsyncLoadListener(this);
        StateEngine.getInst().getEchoSeekManager().clearEchoSeekResultList();
    }

    /**
     * Only while no results are held are the permission prompt and blow detection restarted, so
     * coming back to a screen with results does neither; after a search that found nobody, the
     * list is empty and both run again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");

        if (mSortedMatchResultList.isEmpty()) {
            checkAndAskForPermission();
            BlowDetectionUtil.startBlowDetection(this);
        }

        updateProfileStickerVisibility();
    }

    /**
     * Paired with the start in onResume, so the microphone is not used while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TLog.d(TAG, "onPause");
        BlowDetectionUtil.stopBlowDetection();
    }

    /**
     * On the first entry an explanation dialog is shown, and tapping it asks for the best last
     * known location; the flag is cleared right after the dialog is shown, not on the tap, so this
     * happens once. On later entries, a notice is shown only when GPS is not enabled.
     */
    private void checkAndAskForPermission() {
        boolean isFirstInEcho = PrefUtil.getKeyBoolean("first_in_echo", true);
        if (isFirstInEcho) {
            DialogUtils.showNotificationDialog(EchoSeekingActivity.this,
                    getResources().getString(R.string.dlg_ask_location_permission_content),
                    getResources().getString(R.string.got_it),
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            LocationUtil.getBestLastKnownLocation();
                        }

                    });
            PrefUtil.setKey("first_in_echo", false);
        } else if (!LocationUtil.checkGPSEnabled()) {
            DialogUtils.showNotificationDialog(this, getResources().getString(R.string.dlg_seems_location_permission_denied),
                    getResources().getString(R.string.got_it));
        }
    }

    private void initBody() {
        mBlowHint = (ImageView) findViewById(R.id.echo_seeking_blow_hint);
        mMatchingHint = (ImageView) findViewById(R.id.echo_seeking_match_hint);
        mBlowHintDot = (ImageView) findViewById(R.id.echo_seeking_blow_hint_dot);
        mClickToMatchHint = (ImageView) findViewById(R.id.echo_seeking_click_to_match);
        // Blow detection is stopped before matching so that a blow during the search cannot
        // trigger it a second time.
        mClickToMatchHint.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                BlowDetectionUtil.stopBlowDetection();
                onTriggerMatch();
                UsageUtils.record("/UI/ECHO_SEEKING/", "TRIGGER_TYPE", "CLICK_BUTTON");
            }
        });

        mMatchedUserListView = (RecyclerView) findViewById(R.id.matched_user_list);
        mMatchedUserListView.setLayoutManager(new LinearLayoutManager(this));
        // Draws a divider strip under every visible child, the header included, spanning the
        // list's inner width with a height of echo_user_item_divider_height.
        mMatchedUserListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(getResources().getColor(R.color.white_transparency_300));
                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();

                int childCount = parent.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = parent.getChildAt(i);

                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The strip starts at the child's bottom edge plus its bottom margin.
                    int top = child.getBottom() + params.bottomMargin;
                    float bottom = top + getResources().getDimensionPixelSize(R.dimen.echo_user_item_divider_height);

                    c.drawRect(left, top, right, bottom, paint);
                }
            }
        });
        // The header view must exist before setHeadView is called, so initHeadView runs between
        // creating the adapter and attaching it.
        mMatchedEchoUserAdapter = new MatchedEchoUserAdapter(this, mSortedMatchResultList);
        initHeadView();
        mMatchedEchoUserAdapter.setHeadView(mHeadView);
        mMatchedUserListView.setAdapter(mMatchedEchoUserAdapter);
    }

    /**
     * Inflates the list header with a height that leaves room for three result rows below it. For
     * example, a 1920 px screen with a 216 px head bar and status bar and 202 px rows gives 1920 -
     * 216 - 606 = 1098 px.
     */
    private void initHeadView() {
        mHeadView = LayoutInflater.from(this).inflate(R.layout.echo_user_item_header, mMatchedUserListView, false);
        int screenHeight = ScreenSizeUtil.getScreenSize().heightPixels;
        int statusHeight = getResources().getDimensionPixelOffset(R.dimen.head_bar_height) + ScreenSizeUtil.getStatusBarHeight();
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.echo_user_item_height)
                + getResources().getDimensionPixelSize(R.dimen.echo_user_item_divider_height);
        // leave room for three result items below the header
        int height = screenHeight - statusHeight - itemHeight * 3;
        mHeadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        View matchHeaderContent = mHeadView.findViewById(R.id.match_state_container);
        if (matchHeaderContent != null) {
            matchHeaderContent.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // A tap on the header starts a search only while there are no results; once
                    // results are shown, the tap does nothing.
                    if (mSortedMatchResultList == null || mSortedMatchResultList.isEmpty()) {
                        BlowDetectionUtil.stopBlowDetection();
                        onTriggerMatch();
                    }
                }
            });
        }
        mDottedLineCircleView = (ImageView) mHeadView.findViewById(R.id.dotted_line_circle);
        AvatarLoadUtils.loadAvatar(this, R.drawable.echo_beforematch, mDottedLineCircleView);
        mMatchStateText = (TextView) mHeadView.findViewById(R.id.match_state_text);
        mMatchedUserAmountHintText = (TextView) mHeadView.findViewById(R.id.matched_user_amount_hint);
        mWaveAnimationView = (WaveAnimationView) mHeadView.findViewById(R.id.wave_animation_view);
        mWaveAnimationView.setupWaveView(4, 0);
        startWaveAnimation();
    }

    /**
     * The action icon opens HostProfileActivity and records that the profile was visited, which
     * keeps the sticker hidden from then on; mProfileStickerView is assigned after the listener
     * because the listener reads it only on a later click.
     */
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
        mHeadBar.setTitle(getString(R.string.echo_title));
        mHeadBar.setActionIcon(TouchPalTypeface.ICON1, "q");
        mHeadBar.setActionClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                PrefUtil.setKey("has_entered_into_echo_profile", true);
                mProfileStickerView.setVisibility(View.INVISIBLE);
                startActivity(new Intent(EchoSeekingActivity.this, HostProfileActivity.class));
            }
        });
        mProfileStickerView = (ImageView) findViewById(R.id.sticker);

    }

    private void updateProfileStickerVisibility() {
        if (shouldShowProfileSticker()) {
            mProfileStickerView.setVisibility(View.VISIBLE);
        } else {
            mProfileStickerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The sticker shows only until the profile has been opened once or the personal info is
     * complete.
     */
    private boolean shouldShowProfileSticker() {
        return !PrefUtil.getKeyBoolean("has_entered_into_echo_profile", false)
                && !EchoUtil.hasCompletedPersonalInfo();
    }

    /**
     * The rotation is reloaded on each call; a linear interpolator gives the dotted circle a
     * constant spin speed.
     */
    private void startMatchingAnimation() {
        mMatchingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
        mMatchingAnimation.setInterpolator(new LinearInterpolator());
        mDottedLineCircleView.startAnimation(mMatchingAnimation);
    }

    private void startWaveAnimation() {
        // Four crest heights are passed in, matching the 4 given to setupWaveView in initHeadView.
        ArrayList<Integer> crestHeightArr = new ArrayList<>();
        crestHeightArr.add(46);
        crestHeightArr.add(54);
        crestHeightArr.add(50);
        crestHeightArr.add(56);
        mWaveAnimationView.startWaveAnimation(crestHeightArr);
    }

    /**
     * Besides stopping the spin, this sets the echo_matched image, and updateUIBeforeMatching also
     * calls it.
     */
    private void stopMatchingAnimation() {
        mDottedLineCircleView.clearAnimation();
        mDottedLineCircleView.setImageResource(R.drawable.echo_matched);
    }

    /**
     * Detection is not stopped here; it is stopped when the search completes, and on pause.
     */
    @Override
    public void onDetectedUserBlow() {
        TLog.d(TAG, "onDetectedUserBlow");
        onTriggerMatch();
        UsageUtils.record("/UI/ECHO_SEEKING/", "TRIGGER_TYPE", "BLOW_MIC");
    }

    /**
     * The wait-for-blow timer is cancelled first so the tap hint cannot appear mid-search. With no
     * connection an error dialog is shown; otherwise the search starts only when
     * ShowDialogAndCheckIfBadNetwork returns false.
     */
    private void onTriggerMatch() {
        TLog.d(TAG, "onTriggerMatch");
        mHandler.removeCallbacks(mWaitForBlowRunnable);
        if (NetworkUtil.getNetworkType() == NetworkUtil.NetworkType.TYPE_NO_CONNECTION) {
            DialogUtils.showNetworkAccessErrorDialog(this, null);
        } else if (!DialogUtils.ShowDialogAndCheckIfBadNetwork(this)) {
            startEchoSeekTask();
            updateUIWhenEchoSeekMatching();
        }
    }

    /**
     * Starts a new sequence: the id goes back to 0 and old results are dropped, so results from
     * earlier searches never mix in, and the timeout is armed.
     */
    private void startEchoSeekTask() {
        mEchoSeekTaskRequestId = 0;
        mSortedMatchResultList.clear();
        startEchoSeekTask(mEchoSeekTaskRequestId);
        mHandler.postDelayed(mEchoSeekTimeoutRunnable, ECHO_SEEK_TIMEOUT_THRESHOLD);
    }

    /**
     * Pre-increment, so the round after id 0 runs with id 1.
     */
    private void continueEchoSeekTask() {
        startEchoSeekTask(++mEchoSeekTaskRequestId);
    }

    /**
     * Any previous round is cancelled before a new one starts, so at most one task is tracked and
     * running from here.
     */
    private void startEchoSeekTask(int echoSeekSeqId) {
        cancelEchoSeekTask();
        mEchoSeekTask = new EchoSeekTask(this);
        mEchoSeekTask.execute(echoSeekSeqId);
    }

    /**
     * Only an unfinished task is cancelled (with interruption) and cleared; a finished task stays
     * referenced until it is replaced.
     */
    private void cancelEchoSeekTask() {
        if (mEchoSeekTask != null && mEchoSeekTask.getStatus() != AsyncTask.Status.FINISHED) {
            mEchoSeekTask.cancel(true);
            mEchoSeekTask = null;
        }
    }

    /**
     * Non-success results, such as TIMEOUT, end the sequence at once. For SUCCESS, for example:
     * round 0 adds 8 non-friends, and 8 < 20 with id 0 < 2, so it continues; round 1 adds 7 for
     * 15, so it continues with id 2; round 2 adds 4 for 19, and id 2 is not below 2, so 19 results
     * are shown. The list is sorted on every call, even when another round follows.
     */
    @Override
    public void onEchoSeekCompleted(EchoSeekMatchResult matchResult, EchoSeekResult[] sortedResultList) {
        TLog.d(TAG, "onEchoSeekCompleted: matchResult = " + matchResult);
        mHandler.removeCallbacks(mEchoSeekTimeoutRunnable);

        boolean isMatchingTaskCompleted = true;
        if (matchResult == EchoSeekMatchResult.SUCCESS) {
            pruneMatchedResult(sortedResultList);
            // keep seeking while there are too few results and retries remain
            if (mSortedMatchResultList.size() < MIN_SEEK_RESULT_COUNT && mEchoSeekTaskRequestId < MAX_MATCH_TIMES - 1) {
                continueEchoSeekTask();
                isMatchingTaskCompleted = false;
            }
        }

        // Collections.sort is stable, so results at equal distance keep the order they arrived in.
        Collections.sort(mSortedMatchResultList, mDisplayComparator);
        // Only the final round updates the UI, stops blow detection, publishes the list to the
        // manager and records the result count.
        if (isMatchingTaskCompleted) {
            updateUIWhenEchoSeekComplete(mSortedMatchResultList);

            BlowDetectionUtil.stopBlowDetection();

            StateEngine.getInst().getEchoSeekManager().addEchoSeekResult(mSortedMatchResultList);
            collectEchoSeekingResult(mSortedMatchResultList.size());
        }
    }

    /**
     * Appends the entries that have user info and are not already friends. A null array only logs
     * a warning and returns false, and entries are not checked against earlier rounds, so a user
     * returned twice is added twice.
     */
    private boolean pruneMatchedResult(EchoSeekResult[] sortedResultList) {
        boolean isAnyMatchedResultAdded = false;
        if (sortedResultList == null) {
            TLog.w(TAG, "pruneMatchedResult: sortedResultList is null!!!");
        } else {
            for (EchoSeekResult echoSeekResult : sortedResultList) {
                if (echoSeekResult.userInfo != null &&
                        canAddToMatchResultList(echoSeekResult.userInfo.userId)) {
                    mSortedMatchResultList.add(echoSeekResult);
                    isAnyMatchedResultAdded = true;
                }
            }
        }
        return isAnyMatchedResultAdded;
    }

    private boolean canAddToMatchResultList(String echoSeekUserId) {
        return !UserMetaInfoManager.getInst().isFriend(echoSeekUserId);
    }

    private void collectEchoSeekingResult(int matchResultCount) {
        UsageUtils.record("/UI/ECHO_SEEKING/", "MATCH_RESULT", matchResultCount);
    }

    /**
     * The list stays disabled until a search completes.
     */
    private void updateUIBeforeMatching() {
        stopMatchingAnimation();
        mMatchStateText.setText(R.string.echo_to_match);
        mMatchStateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_2));
        mMatchedUserAmountHintText.setVisibility(View.INVISIBLE);
        mMatchingHint.setVisibility(View.INVISIBLE);
        mBlowHint.setImageResource(R.drawable.hint_start_echo_seeking);
        mBlowHint.setVisibility(View.VISIBLE);
        mBlowHintDot.setVisibility(View.VISIBLE);
        mClickToMatchHint.setVisibility(View.INVISIBLE);
        mMatchedUserListView.setEnabled(false);
    }

    /**
     * Hides both trigger hints and clears the bounce animation, so the blow hint does not stay
     * visible through fillAfter.
     */
    private void updateUIWhenEchoSeekMatching() {
        mDottedLineCircleView.setImageResource(R.drawable.echo_matching);
        startMatchingAnimation();
        mMatchStateText.setText(R.string.echo_matching_text);
        mMatchStateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_2));
        mBlowHintDot.setVisibility(View.INVISIBLE);
        mClickToMatchHint.setVisibility(View.INVISIBLE);
        mBlowHint.clearAnimation();
        mBlowHint.setVisibility(View.INVISIBLE);
        mMatchingHint.setImageResource(R.drawable.hint_echo_seeking_matching);
        mMatchingHint.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter is notified because the shared list was changed in place. The result count
     * replaces the state text at a larger size, and with zero results the matching hint stays
     * visible but shows the no-one-found image.
     */
    private void updateUIWhenEchoSeekComplete(ArrayList<EchoSeekResult> echoSeekResultList) {
        stopMatchingAnimation();
        mDottedLineCircleView.setImageResource(R.drawable.echo_matched);
        mMatchedUserAmountHintText.setVisibility(View.VISIBLE);
        mMatchedEchoUserAdapter.notifyDataSetChanged();
        mMatchedUserListView.setEnabled(true);
        mMatchStateText.setText(String.valueOf(echoSeekResultList.size()));
        mMatchStateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_sp_40));
        if (echoSeekResultList.size() == 0) {
            mMatchingHint.setImageResource(R.drawable.hint_echo_seeking_no_one_found);
        } else {
            mMatchingHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replaces the blow hint and its dot with the tap-to-match hint; clearAnimation is needed
     * because fillAfter would otherwise keep the dropped-in hint drawn.
     */
    private void updateUIWhenWaitForBlowTimeout() {
        mClickToMatchHint.setVisibility(View.VISIBLE);
        mBlowHintDot.setVisibility(View.INVISIBLE);
        mBlowHint.clearAnimation();
        mBlowHint.setVisibility(View.INVISIBLE);
    }

    /**
     * The whole list is refreshed; userId is only logged.
     */
    @Override
    public void onRateCountUpdated(String userId, int latestRateCount) {
        TLog.d(TAG, "onRateCountUpdated: userId=[%s], latestRateCount=[%d]", userId, latestRateCount);
        mMatchedEchoUserAdapter.notifyDataSetChanged();
    }

    /**
     * As with rate counts, the tag list itself is not used here, and the refresh is for the whole
     * list.
     */
    @Override
    public void onUserTagUpdated(String userId, ArrayList<String> tagList) {
        TLog.d(TAG, "onUserTagUpdated: userId=[%s]", userId);
        mMatchedEchoUserAdapter.notifyDataSetChanged();
    }
}
