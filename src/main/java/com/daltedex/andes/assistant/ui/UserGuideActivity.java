/*
 * Shows one full-screen translucent guide overlay, picked by the GUIDE_INDEX extra and built in
 * code rather than from a layout file. Indices 1 to 3 show a single image, and 2 and 3 add a hint
 * line. Indices 4 and 5 mock up a bottom tab and a list row, with pointer images and a caption.
 * Any tap on the overlay stops the beep player and finishes, and a home or recent-apps broadcast
 * also finishes it. onDestroy tells UserGuideActionHelper to hide the guide, which clears the
 * guide flag held by the chat panel activity.
 */
package com.daltedex.andes.assistant.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class UserGuideActivity extends TPBaseActivity {

    public static final String GUIDE_INDEX = "guide_index";
    /**
     * Extra key for the contact whose row guide 4 shows.
     */
    public static final String CONTACT_UID = "contactUserID";

    /**
     * Used only by getContactView; null or empty leaves the mock contact row without a photo
     * contact or name.
     */
    private String mContactUserId = null;

    /**
     * Set by getContentView during onCreate for indices 4 and 5. Only then does onPause stop the
     * beep player.
     */
    private boolean mIsLastUserGuide = false;

    private HomeKeyReceiver mHomeKeyReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // A missing extra falls back to guide 1. Values outside 1 to 5 hit the empty default and
        // give a dark overlay with no content that still closes on tap.
        int index = intent.getIntExtra(GUIDE_INDEX, 1);
        mContactUserId = intent.getStringExtra(CONTACT_UID);

        setContentView(getContentView(index));
    }

    @Override
    protected void onPause() {

        // Earlier guides leave the beep playing on pause; a tap still stops it through
        // mOnClickListener.
        if (mIsLastUserGuide) {
            StateEngine.getInst().getBeepSoundPlayer().stopPlay();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered at most once per instance and unregistered in onDestroy.
        if (mHomeKeyReceiver == null) {
            mHomeKeyReceiver = new HomeKeyReceiver(new IHomeKeyCallback() {
                @Override
                public void pressHomeKey() {
                    // Home and recent-apps both just close the overlay, and onDestroy then reports
                    // the hide.
                    finish();
                }

                @Override
                public void pressRecentAppKey() {
                    finish();
                }
            });
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(mHomeKeyReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHomeKeyReceiver != null) {
            unregisterReceiver(mHomeKeyReceiver);
        }
        // Runs however the screen finished (tap, home, recent apps or system), so registered
        // delegates always learn that the guide is gone.
        UserGuideActionHelper.getIns().hideUserGuide();
        super.onDestroy();
    }


    /**
     * Attached only to the root layout. Taps on child views reach it only when those children
     * don't consume the click themselves.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stopping before finish means a tap silences the beep for every index, not just the
            // last guides.
            StateEngine.getInst().getBeepSoundPlayer().stopPlay();
            finish();
        }
    };

    private View getContentView(int index) {

        LinearLayout.LayoutParams mainLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(mainLP);

        // Case 5 falls through into the empty default, so it behaves as if it had a break.
        switch (index) {
            case 1:
                showUserGuide01(rootLayout);
                break;
            case 2:
                showUserGuide02(rootLayout);
                break;
            case 3:
                showUserGuide03(rootLayout);
                break;
            case 4:
                mIsLastUserGuide = true;
                showUserGuide04(rootLayout);
                break;
            case 5:
                mIsLastUserGuide = true;
                showUserGuide05(rootLayout);
            default:
        }

        // The translucent black is applied to the root, so the whole screen is dimmed behind the
        // guide content.
        rootLayout.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_600));
        // Any tap on the dimmed area closes the guide.
        rootLayout.setOnClickListener(mOnClickListener);
        return rootLayout;
    }

    private void showUserGuide01( LinearLayout rootLayout ) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_01));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The image spans the full width and is pushed down by a per-guide top margin dimension.
        lp.setMargins(0, DimentionUtil.getDimen(R.dimen.new_user_guilde_01_margin_top), 0, 0);
        imageView.setLayoutParams(lp);

        rootLayout.addView(imageView);
    }

    private void showUserGuide02(LinearLayout rootLayout) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_02));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DimentionUtil.getDimen(R.dimen.new_user_guilde_02_margin_top), 0, 0);
        imageView.setLayoutParams(lp);

        rootLayout.addView(imageView);
        // A top margin of 0 puts the hint directly under the image in the vertical root.
        addGuideText(rootLayout, R.string.chat_panel_click_to_initiate_call_hint, 0);
    }

    private void showUserGuide03(LinearLayout rootLayout) {
        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_03));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, DimentionUtil.getDimen(R.dimen.new_user_guilde_03_margin_top), 0, 0);
        imageView.setLayoutParams(lp);

        rootLayout.addView(imageView);
        // Same pattern as guide 2 with its own image, margin and hold-to-talk hint.
        addGuideText(rootLayout, R.string.chat_panel_hold_to_talk_hint, 0);

    }

    private void showUserGuide04(LinearLayout rootLayout) {

        // A RelativeLayout lets the mock views and pointer images be placed at absolute spots
        // through margins rather than stacked.
        RelativeLayout relativeLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(lp);

        View discoverView = getDiscoverView();
        discoverView.setId(R.id.main);
        RelativeLayout.LayoutParams lpRL2 =
                new RelativeLayout.LayoutParams(ScreenSizeUtil.getScreenSize().widthPixels / 4, DimentionUtil.getDimen(R.dimen.tail_bar_height));

        lpRL2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        // A left margin of half the screen width puts the tab in the third quarter; on a 1080 px
        // wide screen it spans x 540 to 810.
        lpRL2.setMargins(ScreenSizeUtil.getScreenSize().widthPixels / 2, 0, 0, 0);
        discoverView.setLayoutParams(lpRL2);


        View contactView = getContactView();
        contactView.setId(R.id.main_content);
        RelativeLayout.LayoutParams lpRl3 =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.contact_list_item_height));
        // The mock contact row is a full-width list-item-height strip, pushed down by its own
        // guide dimension.
        lpRl3.setMargins(0, DimentionUtil.getDimen(R.dimen.new_user_guilde_04_02_margin_top), 0, 0);
        contactView.setLayoutParams(lpRl3);

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_04_01));
        RelativeLayout.LayoutParams lpRL = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The pointer image's left edge sits at a quarter of the width, and its top is the
        // available height less two tail-bar heights less 10 px. With 1800 px available and a 150
        // px bar that gives 1800 - 300 - 10 = 1490.
        lpRL.setMargins(ScreenSizeUtil.getScreenSize().widthPixels / 4, ScreenSizeUtil.getAvailScreenHeight() - DimentionUtil.getDimen(R.dimen.tail_bar_height) * 2 - 10, 0, 0);
        imageView.setLayoutParams(lpRL);

        ImageView imageView2 = new ImageView(this);
        imageView2.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_04_02));
        RelativeLayout.LayoutParams lpRL4 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The second image is placed from two fixed dimensions, not from the screen size.
        lpRL4.setMargins(DimentionUtil.getDimen(R.dimen.new_user_guilde_04_margin_left), DimentionUtil.getDimen(R.dimen.new_user_guilde_04_margin_bottom), 0, 0);
        imageView2.setLayoutParams(lpRL4);
        // Children are drawn in the order added, so both pointer images are drawn over the mock
        // tab and contact row.
        relativeLayout.addView(discoverView);
        relativeLayout.addView(contactView);
        relativeLayout.addView(imageView);
        relativeLayout.addView(imageView2);
        // The caption's top margin is the row's top margin plus the row height, which aims the
        // text just below the mock contact row.
        addGuideText(relativeLayout, R.string.user_guide_talk_to_friend, DimentionUtil.getDimen(R.dimen.new_user_guilde_04_02_margin_top) + DimentionUtil.getDimen(R.dimen.contact_list_item_height));

        rootLayout.addView(relativeLayout);
    }

    /**
     * Same layout as guide 4, except that an add-friend row replaces the contact row, with its own
     * margins, second image and caption.
     */
    private void showUserGuide05( LinearLayout rootLayout  ) {

        RelativeLayout relativeLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        relativeLayout.setLayoutParams(lp);

        // The tab mock is sized and placed exactly as in guide 4: a quarter width at a half-width
        // left offset.
        View discoverView = getDiscoverView();
        discoverView.setId(R.id.main);
        RelativeLayout.LayoutParams lpRL2 =
                new RelativeLayout.LayoutParams(ScreenSizeUtil.getScreenSize().widthPixels / 4,
                        DimentionUtil.getDimen(R.dimen.tail_bar_height));
        lpRL2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        lpRL2.setMargins(ScreenSizeUtil.getScreenSize().widthPixels / 2, 0, 0, 0);
        discoverView.setLayoutParams(lpRL2);

        View friendView = getAddFriendView();
        RelativeLayout.LayoutParams lpRL3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DimentionUtil.getDimen(R.dimen.contact_list_item_height));
        lpRL3.setMargins(0, DimentionUtil.getDimen(R.dimen.new_user_guilde_05_01_margin_top), 0, 0);
        friendView.setLayoutParams(lpRL3);

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_04_01));
        RelativeLayout.LayoutParams lpRL = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Same pointer position as guide 4, using the same first image.
        lpRL.setMargins(ScreenSizeUtil.getScreenSize().widthPixels / 4, ScreenSizeUtil.getAvailScreenHeight() - DimentionUtil.getDimen(R.dimen.tail_bar_height) * 2 - 10, 0, 0);
        imageView.setLayoutParams(lpRL);

        ImageView imageView2 = new ImageView(this);
        imageView2.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.bibi_assis_05_02));
        RelativeLayout.LayoutParams lpRL4 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRL4.setMargins(DimentionUtil.getDimen(R.dimen.new_user_guilde_04_margin_left), DimentionUtil.getDimen(R.dimen.new_user_guilde_05_margin_bottom), 0, 0);
        imageView2.setLayoutParams(lpRL4);
        // The friend row is added first here, so the tab mock is drawn over it wherever they
        // overlap.
        relativeLayout.addView(friendView);
        relativeLayout.addView(discoverView);
        relativeLayout.addView(imageView);
        relativeLayout.addView(imageView2);
        // As in guide 4, the caption is offset by the row's top margin plus its height.
        addGuideText(relativeLayout, R.string.user_guide_add_friends, DimentionUtil.getDimen(R.dimen.new_user_guilde_05_01_margin_top) + DimentionUtil.getDimen(R.dimen.contact_list_item_height));

        rootLayout.addView(relativeLayout);
    }

    /**
     * Adds a full-width, centered white caption at the given top margin. A margin of 0 places it
     * right after the previous child in a vertical LinearLayout.
     */
    private void addGuideText(ViewGroup parent, int textId, int topMargin) {
        TextView text = new TextView(this);
        text.setText(textId);
        text.setTextColor(SkinManager.getInst().getColor(R.color.white));
        // The plain setTextSize overload takes scaled pixels, so the caption follows the user's
        // font-size setting.
        text.setTextSize(18);
        text.setGravity(Gravity.CENTER);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, topMargin, 0, 0);
        parent.addView(text, lp);
    }

    /**
     * Builds a contact-list row labelled with the echo string and a fixed glyph icon on the echo
     * color.
     */
    private View getEchoView() {

        View echoView = SkinManager.getInst().inflate(this, R.layout.contact_list_item);
        // Both the row and its inner content get the main background, so the mock row is opaque
        // against the dimmed overlay.
        echoView.setBackgroundResource(R.drawable.main_background);

        View rootContent = echoView.findViewById(R.id.root_content);
        rootContent.setBackgroundResource(R.drawable.main_background);

        ContactPhotoView contactPhotoView = (ContactPhotoView)echoView.findViewById(R.id.photo_layout);
        contactPhotoView.setTextIcon("y", SkinManager.getInst().getColor(R.color.echo_color_bg));

        TextView contactViewMain = (TextView)echoView.findViewById(R.id.list_item_main);
        contactViewMain.setVisibility(View.VISIBLE);
        contactViewMain.setText(R.string.echo);

        return echoView;
    }

    /**
     * Builds a contact-list row showing the add-friends icon text, the add-friend title and a
     * fixed glyph icon on the friend color.
     */
    private View getAddFriendView() {

        View friendHeadView = SkinManager.getInst().inflate(this, R.layout.contact_list_item);
        friendHeadView.setBackgroundResource(R.drawable.main_background);

        View rootContent = friendHeadView.findViewById(R.id.root_content);
        rootContent.setBackgroundResource(R.drawable.main_background);

        TextView contactLeftText = (TextView)friendHeadView.findViewById(R.id.left_text);
        contactLeftText.setText(R.string.add_friends_icon_text);

        ContactPhotoView contactPhotoView = (ContactPhotoView)friendHeadView.findViewById(R.id.photo_layout);
        contactPhotoView.setTextIcon("j", SkinManager.getInst().getColor(R.color.friend_color_bg));

        TextView headViewMain = (TextView) friendHeadView.findViewById(R.id.list_item_main);
        headViewMain.setVisibility(View.VISIBLE);
        headViewMain.setText(R.string.add_friend_title);

        return friendHeadView;
    }

    /**
     * Builds the mock contact row. When mContactUserId is set, it looks up that friend and fills
     * in the photo and name. Otherwise the row stays as inflated, with only its background set.
     */
    private View getContactView() {

        View contactView = SkinManager.getInst().inflate(this, R.layout.contact_list_item);
        contactView.setBackgroundResource(R.drawable.main_background);

        View rootContent = contactView.findViewById(R.id.root_content);
        rootContent.setBackgroundResource(R.drawable.main_background);

        ContactPhotoView contactPhotoView = (ContactPhotoView) contactView.findViewById(R.id.photo_layout);

        // Null and empty both skip the lookup, because TextUtils.isEmpty treats them the same.
        if (!TextUtils.isEmpty(mContactUserId)) {

            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(mContactUserId);
            contactPhotoView.setContactItem(contactItem);

            TextView contactViewMain = (TextView) contactView.findViewById(R.id.list_item_main);
            contactViewMain.setVisibility(View.VISIBLE);
            contactViewMain.setText(contactItem.getName());
        }

        return contactView;
    }

    /**
     * Builds a tab button with a white background, the tab_three label and a glyph from the ICON2
     * icon typeface.
     */
    private View getDiscoverView() {

        View discover = SkinManager.getInst().inflate(this, R.layout.tab_button);

        discover.setBackgroundColor(SkinManager.getInst().getColor(R.color.white));

        TextView tabText = (TextView) discover.findViewById(R.id.tab_button_text);
        tabText.setText(R.string.tab_three);

        TextView icon = (TextView) discover.findViewById(R.id.tab_button_icon);
        // The icon text is a glyph in this typeface, so it only renders as intended with ICON2 set
        // first.
        icon.setTypeface(TouchPalTypeface.ICON2);
        icon.setText("i");

        return discover;
    }
}
