/*
 * Modal spinner built from a skinned layout. Its image rotates continuously while the dialog is
 * up: the rotation starts in show and stops in dismiss.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

public class LoadingDialog extends Dialog
{
    private static final String TAG = "LoadingDialog";
    private ImageView mLoadingImageView;
    private RotateAnimation mRotationAnimation;

    public LoadingDialog(Context context)
    {
        super(context, R.style.loading_dialog);
        setupContentView();
    }

    private void setupContentView()
    {
        ViewGroup contentView = (ViewGroup) SkinManager.getInst().inflate(getContext(), R.layout.loading_dialog);
        setContentView(contentView);
        mLoadingImageView = (ImageView) findViewById(R.id.loading_image);
        mRotationAnimation = getLoadingAnimation();
    }

    private RotateAnimation getLoadingAnimation()
    {
        // A full turn about the image's own center (pivots at half its width and height), linear,
        // restarting and repeating without end, one second per turn.
        RotateAnimation rt = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(Animation.RESTART);
        rt.setRepeatCount(Animation.INFINITE);
        rt.setDuration(1000);
        return rt;
    }

    @Override
    public void show()
    {
        // The rotation is attached before the dialog window is shown.
        mLoadingImageView.startAnimation(mRotationAnimation);
        super.show();
    }

    @Override
    public void dismiss()
    {
        // Dialog.cancel also ends in dismiss, so the rotation stops on cancel and outside touches
        // as well as on an explicit dismiss.
        mLoadingImageView.clearAnimation();
        super.dismiss();
    }
}
