/*
 * Shows one ToolbarToast as a tappable image banner inside a ScrollBannerView. setToast decodes
 * the toast's image file; if that fails it returns false and changes nothing. Otherwise it records
 * the toast, shows the stretched image and wires two actions: tapping the image reports a click,
 * and tapping the close view clears the toast. Both actions go through
 * PresentationClient.addMessageReadyTask and then call parent.update() so the enclosing banner
 * list can refresh.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.presentation.service.toast.ToolbarToast;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class BannerView extends FrameLayout {

    private static final String TAG = "BannerView";
    private ToolbarToast mToast;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Expects the banner_image and banner_close child views to be present already. Each successful
     * call replaces the click listeners set by earlier calls.
     */
    public boolean setToast(final ToolbarToast toast, final ScrollBannerView parent) {
        final boolean result;

        String imagePath = toast.getImagePath();
        Bitmap bitmap = BitmapUtil.getBitmapFromFile(imagePath);
        TLog.e(TAG, "image file : " + imagePath);

        // A missing or unreadable file leaves mToast and the views as they were.
        if (bitmap == null) {
            TLog.w(TAG, String.format("setToast: imagePath = [%s], bitmap is null", imagePath));
            result = false;
        } else {
            // Stored only on success, so getToolbarToast returns the last toast actually shown.
            mToast = toast;
            ImageView iv = (ImageView) findViewById(R.id.banner_image);
            // FIT_XY stretches the bitmap to the view's bounds without keeping its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageBitmap(bitmap);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // The click report and the parent refresh are handed to addMessageReadyTask as
                    // one task instead of running on the spot; the task uses the toast and parent
                    // captured from this call.
                    PresentationClient.getInstance().addMessageReadyTask
                            (new Runnable() {
                                @Override
                                public void run() {
                                    PresentationClient.getInstance().clickToast(toast.getId());
                                    parent.update();
                                }
                            });
                }
            });

            View close = findViewById(R.id.banner_close);
            // canShowClose only controls visibility; the close listener is attached either way.
            if (toast.canShowClose()) {
                close.setVisibility(View.VISIBLE);
            } else {
                close.setVisibility(View.GONE);
            }
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    PresentationClient.getInstance().addMessageReadyTask
                            (new Runnable() {
                                @Override
                                public void run() {
                                    PresentationClient.getInstance().cleanToast(toast.getId());
                                    parent.update();
                                }
                            });
                }
            });

            result = true;
        }
        

        return result;
    }

    /**
     * Null until setToast first succeeds.
     */
    public ToolbarToast getToolbarToast() {
        return mToast;
    }
}
