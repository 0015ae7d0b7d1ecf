/*
 * Shows short toast messages in several styles. One method builds a toast view in code with an
 * alert or normal background. The forceToShow* methods reuse one cached Toast (sToast) or one
 * cached TToast (sTToast), created lazily from the application context and given new text and
 * gravity on each call. forceToShowInCenterWithCustomBg builds a fresh Toast from an inflated
 * layout. The chat-panel methods choose the Toast or TToast path from the delegate type. Platform
 * toasts are passed to VdsAgent.showToast, and TToast uses its own show().
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.component.TToast;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;

public class ToastUtil {

    /**
     * Ignores its argument and shows nothing.
     */
    public static void showToast(String msg) {
            // do nothing
            return;
    }

    /**
     * Builds the view by hand: a RelativeLayout with the error drawable when isAlert is true and
     * the normal one otherwise, holding one single-line white TextView whose size comes from a
     * dimension resource in pixels.
     */
    public static void showToast(String text, boolean isAlert, Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int backgroundRes;
        if (isAlert) {
            backgroundRes = R.drawable.toast_error_background;
        } else {
            backgroundRes = R.drawable.toast_background;
        }
        layout.setBackgroundResource(backgroundRes);

        TextView message = new TextView(context);
        message.setText(text);
        message.setSingleLine(true);
        message.setTextColor(SkinManager.getInst().getColor(R.color.white));
        int textSize = DimentionUtil.getDimen(R.dimen.basic_text_size_7);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int toastPadding = DimentionUtil.getDimen(R.dimen.login_toast_message_padding);
        // Horizontal padding is twice the vertical padding: with a padding of 10px, the text gets
        // 20px left and right and 10px top and bottom.
        message.setPadding(toastPadding*2,toastPadding,toastPadding*2,toastPadding);
        message.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(message, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));


        // makeText with empty text only supplies a Toast with its duration set. Its default view
        // is replaced by the custom layout, and the toast is centered and then shifted down by the
        // padding.
        Toast tm = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        tm.setView(layout);
        tm.setGravity(Gravity.CENTER, 0, toastPadding);
        VdsAgent.showToast(tm);

    }

    /**
     * Shared by the four Toast-based forceToShow* methods, so they all update one object, and the
     * last call's text and gravity win.
     */
    private static Toast sToast;
    /* 无论框框显没显示都会让吐司显示这次的message */
    public static void forceToShowToast(String msg) {
        if(sToast == null) {
            sToast = Toast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sToast.setText(msg);
        // Gravity is set on every call because another method may have left the shared toast at
        // the top or center.
        sToast.setGravity(Gravity.BOTTOM, 0, 0);
        VdsAgent.showToast(sToast);

    }

    public static void forceToShowToastInCenter(String msg) {
        if(sToast == null) {
            sToast = Toast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sToast.setText(msg);
        sToast.setGravity(Gravity.CENTER, 0, 0);
        VdsAgent.showToast(sToast);
    }

    public static void forceToShowToast(String msg, int yOffset) {
        if(sToast == null) {
            sToast = Toast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sToast.setText(msg);
        sToast.setGravity(Gravity.BOTTOM, 0, yOffset);
        VdsAgent.showToast(sToast);
    }

    public static void forceToShowToastTop(String msg, int yoffset){
        if(sToast == null) {
            sToast = Toast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sToast.setText(msg);
        sToast.setGravity(Gravity.TOP, 0, yoffset);
        VdsAgent.showToast(sToast);
    }

    public static void forceToShowInCenterWithCustomBg(String msg) {
        // Unlike the cached variants, each call inflates the layout through SkinManager and
        // creates a new Toast. The layout must contain a TextView with id message.
        View layout = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.notification_echo);
        TextView tv = (TextView)layout.findViewById(R.id.message);
        tv.setText(msg);
        Toast toast = new Toast(TPApplication.getAppContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        VdsAgent.showToast(toast);
    }

    /**
     * Cached separately from sToast, so TToast and Toast messages never overwrite each other's
     * text or gravity.
     */
    private static TToast sTToast;

    public static void forceToShowTToastInCenter(String message) {
        if (sTToast == null) {
            sTToast = TToast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sTToast.setText(message);
        sTToast.setGravity(Gravity.CENTER, 0, 0);
        sTToast.show();
    }

    public static void forceToShowTToastTop(String message, int yoffset) {
        if (sTToast == null) {
            sTToast = TToast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sTToast.setText(message);
        sTToast.setGravity(Gravity.TOP, 0, yoffset);
        sTToast.show();
    }

    public static void forceToShowTToast(String msg, int yoffset) {
        if(sTToast == null) {
            sTToast = TToast.makeText(TPApplication.getAppContext(), "", Toast.LENGTH_SHORT);
        }
        sTToast.setText(msg);
        sTToast.setGravity(Gravity.BOTTOM, 0, yoffset);
        sTToast.show();
    }

    public static void forceToShowToastInChatPanel(ChatPanelControlDelegateType delegateType, String message) {
        // ACTIVITY uses the platform toast and FLOAT_WINDOW uses TToast. Any other value shows
        // nothing, and a null type throws NullPointerException from the switch.
        switch (delegateType) {
            case ACTIVITY:
                forceToShowToastInCenter(message);
                break;
            case FLOAT_WINDOW:
                forceToShowTToastInCenter(message);
                break;
        }
    }

    /**
     * Uses the same Toast/TToast split as above, anchored to the top with yOffset pixels from the
     * edge.
     */
    public static void forceToShowToastInChatPanelAtTop(ChatPanelControlDelegateType delegateType, String message, int yOffset) {
        switch (delegateType) {
            case ACTIVITY:
                forceToShowToastTop(message, yOffset);
                break;
            case FLOAT_WINDOW:
                forceToShowTToastTop(message, yOffset);
                break;
        }
    }

}
