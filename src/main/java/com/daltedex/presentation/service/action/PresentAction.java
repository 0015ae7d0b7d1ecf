/*
 * Holds one action parsed from a presentation's config element and runs it through the host's
 * action driver. A click opens the action's url with the toast id. An event whose type matches the
 * next action's trigger opens that next url without a toast id. Actions form a singly linked chain
 * through setNext, which the config parser builds. The last action type is kept per toast in the
 * history store.
 */
package com.daltedex.presentation.service.action;

import android.os.RemoteException;
import android.text.TextUtils;

import com.daltedex.presentation.sdk.IActionDriverRemote;
import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.service.toast.PresentToast;

import org.xmlpull.v1.XmlPullParser;

/**
 * What a presentation does when clicked: open its url in the host app. A next action (a nested
 * element) runs by itself when the event it waits for happens. cleanAcknowledge is the event that
 * acknowledges the action and so may close the presentation.
 */
public class PresentAction {
    private static final String KEY_LAST_ACTION = "last_action";

    public interface IActionListener {
        void clicked(String fid, boolean highlight);

        void shown(String fid);

        void closed(String fid);

        void cleaned(String fid);

        void actionPerformed(int actionType, String... params);

        void clickException(PresentToast pt);
    }

    /**
     * Event code read from the clean_ack attribute; it is -1 when the attribute is absent or not a
     * number.
     */
    public int cleanAcknowledge;
    private String mUrl;
    /**
     * Action type that makes this action run when it is another action's next. It is -1 when
     * unset.
     */
    private int mTrigger;
    private PresentAction mNext;

    public void readAttributes(XmlPullParser parser) {
        mUrl = parser.getAttributeValue(null, "url");
        cleanAcknowledge = PresentToast.intAttribute(parser, "clean_ack", -1);
        mTrigger = PresentToast.intAttribute(parser, "trigger", -1);
    }

    public void setNext(PresentAction next) {
        mNext = next;
    }

    public void onClick(PresentToast toast, boolean highlight) {
        IActionDriverRemote driver = PresentationSystem.getInstance().getActionDriver();
        // Nothing happens without a connected driver or a non-empty url. A RemoteException from
        // the driver goes to the presentation system's clickException together with the toast.
        if (driver == null || TextUtils.isEmpty(mUrl)) {
            return;
        }
        try {
            driver.openUrl(mUrl, toast.getId(), false);
        } catch (RemoteException e) {
            PresentationSystem.getInstance().clickException(toast);
        }
    }

    public void autoPerformNextAction(int actionType, String... params) {
        // Only the immediate next action is checked. For example, a next action with trigger 3
        // runs for actionType 3 and not for 4. A next action whose trigger is unset (-1) runs only
        // when -1 is passed.
        if (mNext != null && mNext.mTrigger == actionType) {
            IActionDriverRemote driver = PresentationSystem.getInstance().getActionDriver();
            try {
                if (driver != null && !TextUtils.isEmpty(mNext.mUrl)) {
                    driver.openUrl(mNext.mUrl, null, false);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveActionStatus(Object toastId, int actionType, String... params) {
        // Stored as an int under "<toastId>_last_action". toastId must be a String, or the cast
        // throws ClassCastException.
        PresentationSystem.getInstance().getHistoryManager().setFeatureSetting((String) toastId, KEY_LAST_ACTION, actionType);
    }
}
