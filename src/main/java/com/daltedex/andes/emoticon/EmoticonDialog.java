/*
 * Shows a 3D emoticon animation in a centered dialog that cannot be cancelled, and closes the
 * dialog once the EmoticonView reports that its animation has finished. The content is built once
 * in the constructor, so every show call reuses the same view.
 */
package com.daltedex.andes.emoticon;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;

public class EmoticonDialog extends Dialog {

    private EmoticonView mEmoticonView;

    public EmoticonDialog(Context context) {
        super(context, R.style.dlg_standard_theme);
        init(context);
    }

    private void init(Context context) {
        // The view is inflated once here and kept, so a later show call replays on the same
        // EmoticonView.
        View rootView = LayoutInflater.from(context).inflate(R.layout.dlg_3d_emoticon, null);
        mEmoticonView = (EmoticonView) rootView.findViewById(R.id.view_emoticon);

        setContentView(rootView);
        setCancelable(false);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void show(View view, String emoticonUrl) {
        VdsAgent.showDialog(this);
        // The dialog type makes EmoticonView play its XML entry animation in place instead of
        // flying in from a source view, which is null here anyway.
        mEmoticonView.setType(EmoticonView.EMOTICON_TYPE_DIALOG);
        mEmoticonView.play3DEmoticon(null, emoticonUrl, new EmoticonView.EmoticonPlayListener() {
            @Override
            public void onEmoticonAnimCompleted() {
                // Completion fires only after the fade-out that follows the last frame, so the
                // dialog closes after the emoticon has disappeared.
                dismiss();
            }
        });
    }

}
