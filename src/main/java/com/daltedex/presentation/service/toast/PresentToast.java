/*
 * Base type for one configured presentation. It reads its id, function, clear rule and clean
 * action from its config element and loads its persisted cleared flag. Show and clear callbacks
 * update the in-memory showing flag and the history store, counting shows and keeping a user clean
 * across restarts. Each instance also holds its action chain and a per-action-type counter, and
 * subclasses add attributes for their own views.
 */
package com.daltedex.presentation.service.toast;

import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.service.action.PresentAction;
import com.daltedex.presentation.service.history.PresentHistoryManager;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * One presentation (banner, notification, ...) of the config. Its clear rule tells which events close
 * it: bit 1 the action's acknowledge event, bit 2 its clean action.
 */
public class PresentToast {
    /**
     * getCleanType returns 8 for this toast's clean action. onToastCleared tells the closed type
     * (10) from the cleaned type (11).
     */
    public static final int CLEAN_TYPE_BY_ACTION = 8;
    public static final int CLEAN_TYPE_CLOSED = 10;
    public static final int CLEAN_TYPE_CLEANED = 11;

    private String mId;
    private String mFunctionName;
    private int mClearRule;
    private int mCleanAction;
    private PresentAction mAction;
    private boolean mShowing;
    private boolean mCleared;
    private final Map<Integer, Integer> mStatistics = new HashMap<>();

    /** Reads the attributes of the toast's element. */
    public void readAttributes(XmlPullParser parser) {
        mId = parser.getAttributeValue(null, "id");
        mFunctionName = parser.getAttributeValue(null, "function");
        mClearRule = intAttribute(parser, "clear_rule", 0);
        mCleanAction = intAttribute(parser, "clean_action", -1);
        // The id must be read first, because the cleared flag is looked up under it. A toast
        // without an id reads the key "null_is_clear".
        mCleared = history().getFeatureSettingBoolean(mId, PresentHistoryManager.IS_CLEAR);
    }

    public void setAction(PresentAction action) {
        mAction = action;
    }

    public String getId() {
        return mId;
    }

    public String getFunctionName() {
        return mFunctionName;
    }

    public PresentAction getAction() {
        return mAction;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public boolean isCleared() {
        return mCleared;
    }

    public void onToastShown() {
        mShowing = true;
        // Each show adds one to the persisted count, so 2 becomes 3.
        history().setFeatureSetting(mId, PresentHistoryManager.ALREADY_PRESNET_TIMES,
                history().getFeatureSettingInt(mId, PresentHistoryManager.ALREADY_PRESNET_TIMES) + 1);
    }

    public void onToastCleared(int cleanType) {
        mShowing = false;
        // Only CLEAN_TYPE_CLEANED is remembered. Other types only hide the toast, so it can be
        // shown again.
        if (cleanType == CLEAN_TYPE_CLEANED) {
            mCleared = true;
            history().setFeatureSetting(mId, PresentHistoryManager.IS_CLEAR, true);
        }
    }

    /** The host refused to show it (e.g. the app of the package is in front). */
    public void onToastForbidden(String packageName) {
        mShowing = false;
    }

    public void addStatisticItem(int actionType) {
        Integer count = mStatistics.get(actionType);
        // Counts per action type in memory only; the counts are not persisted.
        mStatistics.put(actionType, count == null ? 1 : count + 1);
    }

    public boolean clearRuleSupported(int rule) {
        // Any shared bit counts. For example, a clear rule of 3 supports rule 1 and rule 2, while
        // a clear rule of 2 does not support rule 1.
        return (mClearRule & rule) != 0;
    }

    public int getCleanType(int actionType) {
        // For example, with clean action 5, type 5 gives 8 and type 10 gives 10. With the default
        // of -1, only -1 is mapped.
        return actionType == mCleanAction ? CLEAN_TYPE_BY_ACTION : actionType;
    }

    /**
     * A missing or non-numeric attribute gives defValue, so "12" gives 12 and "x" gives the
     * default.
     */
    public static int intAttribute(XmlPullParser parser, String name, int defValue) {
        String value = parser.getAttributeValue(null, name);
        try {
            return value == null ? defValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    private static PresentHistoryManager history() {
        return PresentationSystem.getInstance().getHistoryManager();
    }
}
