/*
 * Holds one search hit's titles, item key, photo id and update time, plus which title matched, and
 * turns a query into a highlight range for that title. calculateHintInfo reads the hint mask to
 * pick the main or alt title, finds the query in it ignoring case and spaces, and stores the match
 * as a start/length byte pair through setHintInfo. The search list adapter reads that pair back to
 * color the matched text, so the mask must be set before the hint is calculated.
 */
package com.daltedex.andes.actionmanager.search;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

public class SearchResultDisplayInfo {
	/**
	 * calculateHintInfo highlights the main title only when the mask equals HINT_MASK_MAIN; any
	 * other value makes it use the alt title.
	 */
	public static final int HINT_MASK_MAIN = 1;                                                 // Main
	public static final int HINT_MASK_ALT = 2;                                                 // Alt

	private String mMainTitle;
	private String mAltTitle;
	private String mKerForDuplicateCheck;
	private String mItemKey;
	/**
	 * Read in pairs: match start index, then match length, both in characters of the highlighted
	 * title.
	 */
	private byte[] mHintInfo;
	private long mPhotoId;
	/**
	 * Zero means no time, and the list row then shows an empty time label.
	 */
	private long mLastUpdateTime = 0;
	private int mHintMask;

	public SearchResultDisplayInfo(String mainTitle, String altTitle, String itemKey, int hintType) {
		// Uses an empty string as the duplicate-check key.
		this(mainTitle, altTitle, itemKey, "", hintType);
	}

	public SearchResultDisplayInfo(String mainTitle, String altTitle, String itemKey, String kerForDuplicateCheck, int hintType) {
		mMainTitle = mainTitle;
		mAltTitle = altTitle;
		mItemKey = itemKey;
		mHintMask = hintType;
		mKerForDuplicateCheck = kerForDuplicateCheck;
	}

	public String getMainTitle() {
		return mMainTitle;
	}

	public String getAltTitle() {
		return mAltTitle;
	}

	public String getKerForDuplicateCheck() {
		return mKerForDuplicateCheck;
	}

	public void setAltTitle(String title) {
		mAltTitle = title;
	}

	public void setMainTitle(String title) {
		mMainTitle = title;
	}

	public void setKeyForDuplicateCheck(String key) {
		mKerForDuplicateCheck = key;
	}

	public String getItemKey() {
		return mItemKey;
	}

	public void setItemKey(String itemKey) {
		mItemKey = itemKey;
	}

	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		mLastUpdateTime = lastUpdateTime;
	}

	public byte[] getHintInfo() {
		return mHintInfo;
	}

	public void setHintInfo(byte[] mHintInfo) {
		this.mHintInfo = mHintInfo;
	}

	public int getHintType() {
		return mHintMask;
	}

	public void setHintType(int hintType) {
		mHintMask = hintType;
	}

	public long getPhotoId() {
		return mPhotoId;
	}

	public void setPhotoId(long photoId) {
		this.mPhotoId = photoId;
	}

	public void calculateHintInfo(String query) {
		//Calculate hint
		String toHighLight = mHintMask == HINT_MASK_MAIN ? mMainTitle : mAltTitle;
		// Nothing to highlight, so the method returns early and leaves any earlier hint in place.
		if (TextUtils.isEmpty(toHighLight))
			return;
		byte[] hint = new byte[2];
		// Kill " "
		String toHightLightDepened = toHighLight.replace(" ", "");
		int blankCount = toHighLight.length() - toHightLightDepened.length();
		if (blankCount > 0) {
			// There is empty in the middle, need to adjust this
			int[] blank = new int[blankCount];
			int index = 0;
			for (int i = 0; i < toHighLight.length(); i++) {
				if (toHighLight.charAt(i) == ' ') {
					blank[index++] = i;
				}
			}
			int start = toHightLightDepened.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
			int end = start + query.length();
			// Spaces before or at the start shift the whole range right, and spaces inside it only
			// widen it. For example, "Ann Lee" with query "nl" gives start 2 and end 4 in
			// "AnnLee"; the space at 3 widens end to 5, so the hint is [2, 3], which is "n L".
			for (int i = 0; i < blankCount; i++) {
				if (blank[i] <= start) {
					start++;
					end++;
				} else if (blank[i] <= end) {
					end++;
				} else {
					break;
				}
			}
			hint[0] = (byte) start;
			hint[1] = (byte) (end - start);
		} else {
			int startindex = toHighLight.toLowerCase(Locale.US).indexOf(query.toLowerCase(Locale.US));
			hint[0] = (byte) startindex;
			hint[1] = (byte) query.length();
		}
		setHintInfo(hint);
	}

	@Override
	public String toString() {
		return "SearchResultDisplayInfo{" +
				"mHintInfo=" + Arrays.toString(mHintInfo) +
				", mMainTitle='" + mMainTitle + '\'' +
				", mAltTitle='" + mAltTitle + '\'' +
				", mItemKey='" + mItemKey + '\'' +
				", mPhotoId=" + mPhotoId +
				", mLastUpdateTime=" + mLastUpdateTime +
				", mHintMask=" + mHintMask +
				'}';
	}
}
