/*
 * Feeds a flow of tag views in three bands: an optional constellation/gender tag at position 0, up
 * to thirty ordinary tags, then an "add more" tag at the end. The inner SpecialTagManager maps
 * each adapter position to one of these types, and getCount, getItem and getView all ask it, so
 * the three must agree on the same layout. Taps are only forwarded to the
 * ITagFlowOperationListener. The adapter never edits its own list, so the caller must pass the new
 * list through notifyTagChange to update what is shown.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class TagFlowAdapter extends BaseAdapter {

    private static final String TAG = "TagFlowAdapter";

    /**
     * Cap on ordinary tags: extra entries are dropped when the list is copied, and when exactly
     * this many are held the add tag is hidden in getView.
     */
    private static final int MAX_ECHO_TAG_COUNT = 30;

    private final Context mContext;
    private ArrayList<String> mTagList;
    private final ITagFlowOperationListener mCallBack;

    private final SpecialTagManager mSpecialTagManager;

    /**
     * Receives user intents from the tag views; handlers are expected to change the data and call
     * notifyTagChange.
     */
    public interface ITagFlowOperationListener {

        void onClickAddMoreTag();

        void onClickConstellationAndGenderTag();

        void onDeleteTag(String tagName);
    }

    /**
     * The caller's list is copied, keeping at most the first 30 entries, so later additions or
     * removals on that list do not reach the adapter; tagList must not be null.
     */
    public TagFlowAdapter(Context context, ArrayList<String> tagList,
                          final ITagFlowOperationListener callBack) {

        this.mContext = context;
        this.mCallBack = callBack;

        mSpecialTagManager = new SpecialTagManager(mContext);

        this.mTagList = new ArrayList<>();
        for (int index = 0; index < MAX_ECHO_TAG_COUNT; index++) {
            if (index < tagList.size()) {
                mTagList.add(tagList.get(index));
            }
        }
    }

    /**
     * Example: gender tag shown and 3 ordinary tags gives 3 + 1 + 1 = 5 positions.
     */
    @Override
    public int getCount() {

        // Default is all ordinary tags
        int count = mTagList.size();

        // Special Tag
        if (mSpecialTagManager.canShowTag(SpecialTagManager.TAG_TYPE_CONSTELLATION_GENDER)) {
            count++;
        }

        if (mSpecialTagManager.canShowTag(SpecialTagManager.TAG_TYPE_ADD_MORE)) {
            count++;
        }

        return count;
    }

    @Override
    public String getItem(int position) {

        String item = "";
        boolean isShowingConstellationGenderTag = mSpecialTagManager.canShowTag(SpecialTagManager.TAG_TYPE_CONSTELLATION_GENDER);

        // With the gender tag shown and 3 tags, position 0 is the gender tag, positions 1 to 3
        // read mTagList indexes 0 to 2, and position 4 is the add tag.
        switch (mSpecialTagManager.getTagTypeByPosition(position)) {

            case SpecialTagManager.TAG_TYPE_CONSTELLATION_GENDER:
                item = mSpecialTagManager.getTagDisplayContent(SpecialTagManager.TAG_TYPE_CONSTELLATION_GENDER);
                break;
            case SpecialTagManager.TAG_TYPE_ADD_MORE:
                item = mSpecialTagManager.getTagDisplayContent(SpecialTagManager.TAG_TYPE_ADD_MORE);
                break;
            case SpecialTagManager.TAG_TYPE_ORDINARY:
            default:
                // The size guards leave the item as an empty string for any position past the
                // ordinary band.
                if (isShowingConstellationGenderTag && mTagList.size() > position - 1) {
                    // Compensate position base preceded constellation_gender tag
                    item = mTagList.get(position - 1);
                } else if (!isShowingConstellationGenderTag && mTagList.size() > position) {
                    item = mTagList.get(position);
                }
                break;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TagView getView(int position, View convertView, final ViewGroup parent) {

        // Reusing convertView assumes every view this adapter returns is a TagView, which holds
        // because getView only ever creates TagViews.
        TagView tagView = null;
        if (convertView == null) {
            tagView = new TagView(mContext);
        } else {
            tagView = (TagView) convertView;
        }

        final String tagContent = getItem(position);

        // set default visible
        tagView.setVisibility(View.VISIBLE);
        tagView.setText(tagContent);
        tagView.setBackgroundResource(R.drawable.echo_tag_bg);

        // The listener is set again on every bind, so a recycled view never keeps the click action
        // of the type it showed before.
        int tagType = mSpecialTagManager.getTagTypeByPosition(position);
        if (tagType == SpecialTagManager.TAG_TYPE_ADD_MORE) {

            // Always set green
            tagView.setColor(mContext.getResources().getColor(R.color.tag_color_green), false);

            // Changeable only push/release
            tagView.showTagIcon("5", TouchPalTypeface.ICON1);
            tagView.setOnTouchListener(new IPressableTouchListener() {
                @Override
                public void onPerformClick() {
                    mCallBack.onClickAddMoreTag();
                }
            });

            // "+" not need show in the case and hide the View is easy
            if (mTagList.size() == MAX_ECHO_TAG_COUNT) {
                tagView.setVisibility(View.INVISIBLE);
            }

        } else {   // Ordinary tags or Constellation/Gender tag

            // Always set Green
            tagView.setColor(mContext.getResources().getColor(R.color.tag_color_green), true);

            // Changeable only push/release
            if (tagType == SpecialTagManager.TAG_TYPE_CONSTELLATION_GENDER) {

                tagView.setOnTouchListener(new IPressableTouchListener() {
                    @Override
                    public void onPerformClick() {
                        mCallBack.onClickConstellationAndGenderTag();
                    }
                });
            } else if (tagType == SpecialTagManager.TAG_TYPE_ORDINARY) {
                // Click whole TagView delete tag
                tagView.setOnTouchListener(new IPressableTouchListener() {
                    @Override
                    public void onPerformClick() {
                        // tagContent is captured at bind time, so the callback gets the tag's text
                        // rather than a position that may shift after deletion.
                        mCallBack.onDeleteTag(tagContent);
                    }
                });
                // Click delete icon also delete tag
                tagView.showDeleteIcon(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        // Reports the click to the analytics agent before passing it on to the
                        // callback.
                        VdsAgent.onClick(this, v);
                        mCallBack.onDeleteTag(tagContent);
                    }
                });
            }
        }
        return tagView;
    }

    /**
     * Tag List Change
     */
    public void notifyTagChange(ArrayList<String> tagList) {
        // Same capped copy as the constructor; the data-set notification then makes the host view
        // call getCount and getView again.
        this.mTagList = new ArrayList<>();
        for (int index = 0; index < MAX_ECHO_TAG_COUNT; index++) {
            if (index < tagList.size()) {
                mTagList.add(tagList.get(index));
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Manage different type of Special Tag (Constellation/Gender Tag and Add More Tag)
     */
    private class SpecialTagManager {

        /**
         * ORDINARY is negative so the range checks in canShowTag and getTagDisplayContent reject
         * it and give false or "".
         */
        public static final int TAG_TYPE_ORDINARY = -1;

        public static final int TAG_TYPE_CONSTELLATION_GENDER = 0;
        public static final int TAG_TYPE_ADD_MORE = 1;

        public static final int TAG_TYPE_COUNT = 2;

        private final Context mContext;

        public SpecialTagManager(Context context) {
            this.mContext = context;
        }

        public boolean canShowTag(int tagType) {

            if (tagType < 0 || tagType >= TAG_TYPE_COUNT) {
                return false;
            }

            boolean show = false;
            if (tagType == TAG_TYPE_CONSTELLATION_GENDER) {
                show = canShowConstellationGenderTag();
            } else if (tagType == TAG_TYPE_ADD_MORE) {
                show = canShowAddMoreTag();
            }

            return show;
        }

        private boolean canShowConstellationGenderTag() {
            return PersonalInfoUtils.hasCompletedConstellationAndGenderInfo();
        }

        private boolean canShowAddMoreTag() {
            // mTagList is capped at MAX_ECHO_TAG_COUNT by every assignment, so this is always true
            // and the add slot always exists in the count.
            return (mTagList.size() <= MAX_ECHO_TAG_COUNT);
        }

        public String getTagDisplayContent(int tagType) {

            if (tagType < 0 || tagType >= TAG_TYPE_COUNT) {
                return "";
            }

            String content = "";
            if (tagType == TAG_TYPE_CONSTELLATION_GENDER) {
                content = getConstellationAndGenderTag();
            } else if (tagType == TAG_TYPE_ADD_MORE) {
                content = mContext.getResources().getString(R.string.echo_seeking_tag_add);
            }

            return content;
        }

        private String getConstellationAndGenderTag() {
            String constellationId = PersonalInfoManager.getInst().getConstellationId();
            String genderId = PersonalInfoManager.getInst().getGenderId();

            return PersonalInfoUtils.getConstellationAndGenderDisplayText(mContext, constellationId, genderId);
        }

        /**
         * The gender check is read on each call, so the type mapping follows the personal info as
         * it is now and matches getCount only if that info does not change in between.
         */
        public int getTagTypeByPosition(int position) {

            int type = TAG_TYPE_ORDINARY;

            boolean isShowingConstellationGenderTag = canShowConstellationGenderTag();
            boolean isShowingAddMoreTag = canShowAddMoreTag();

            if (isShowingConstellationGenderTag) {
                if (position == 0) {
                    type = TAG_TYPE_CONSTELLATION_GENDER;
                } else if (isShowingAddMoreTag && position == mTagList.size() + 1) {
                    type = TAG_TYPE_ADD_MORE;
                }
            } else {
                if (isShowingAddMoreTag && position == mTagList.size()) {
                    type = TAG_TYPE_ADD_MORE;
                }
            }
            return type;
        }
    }
}
