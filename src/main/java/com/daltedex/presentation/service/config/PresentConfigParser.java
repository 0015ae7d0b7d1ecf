/*
 * Turns the config XML into a flat list of toasts in one pass of a pull parser. A known tag
 * creates a toast, which reads its own attributes. Each later action element attaches to the
 * current toast: the first becomes the toast's action and each further one becomes the next of the
 * previous one. Consecutive action elements therefore chain whether they are nested or siblings.
 * Parser and I/O errors propagate to the caller.
 */
package com.daltedex.presentation.service.config;

import android.util.Xml;

import com.daltedex.presentation.service.action.PresentAction;
import com.daltedex.presentation.service.toast.DummyToast;
import com.daltedex.presentation.service.toast.ExtensionStaticToast;
import com.daltedex.presentation.service.toast.PresentToast;
import com.daltedex.presentation.service.toast.StatusbarToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads presentations from the config XML: elements toolbar, statusbar, dummy and extension, each
 * with an optional action element, whose own nested action is its next action.
 */
public class PresentConfigParser {

    public List<PresentToast> parse(String xml) throws IOException, XmlPullParserException {
        List<PresentToast> toasts = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        PresentToast toast = null;
        PresentAction action = null;
        // Only START_TAG events are handled and end tags are skipped, so element depth is not
        // tracked.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            // An action element seen while no known toast is current is ignored, because toast is
            // null.
            if ("action".equals(tag) && toast != null) {
                PresentAction a = new PresentAction();
                a.readAttributes(parser);
                if (action == null) {
                    toast.setAction(a);
                } else {
                    action.setNext(a);
                }
                action = a;
                continue;
            }
            // Any other tag starts a new toast and resets the action chain. An unknown tag, such
            // as a root element, yields null, and the following actions are dropped until the next
            // known toast tag.
            toast = create(tag);
            action = null;
            if (toast != null) {
                toast.readAttributes(parser);
                toasts.add(toast);
            }
        }
        return toasts;
    }

    /**
     * Maps an element name to a new toast of the matching subclass, or to null for a name it does
     * not know.
     */
    private static PresentToast create(String tag) {
        switch (tag) {
            case "toolbar":
                return new ToolbarToast();
            case "statusbar":
                return new StatusbarToast();
            case "dummy":
                return new DummyToast();
            case "extension":
                return new ExtensionStaticToast();
            default:
                return null;
        }
    }
}
