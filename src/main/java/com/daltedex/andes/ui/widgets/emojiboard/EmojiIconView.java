/*
 * Builds one emoji cell: a fixed-size image on the left and a one-line title after it, both
 * vertically centred, on a button background. The image follows a fixed order: a drawable resource
 * if imageResId is set, otherwise a downloaded file named by imagePath, otherwise the play
 * drawable.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

import java.io.File;

public class EmojiIconView extends AbsEmojiView {
    public EmojiIconView(Context context, EmojiData data) {
        super(context, data);
    }

    @Override
    void initView(EmojiData data) {
        setGravity(Gravity.LEFT);
        setBackgroundResource(R.drawable.dialog_button_bg);

        int imageSize = DimentionUtil.getDimen(R.dimen.emoji_icon_photo_width);
        // Image
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        baseParams.gravity = Gravity.CENTER_VERTICAL;
        addView(imageView, baseParams);
        // Custom emojis loaded by EmojiCustomManager always carry the play drawable here, so they
        // never reach the file lookup.
        if (mData.imageResId != 0) {
            imageView.setImageResource(mData.imageResId);
        } else if (!TextUtils.isEmpty(mData.imagePath)) {

            // 下载来路: voice_emoticon_downloaded 文件夹下
            String imageDirName = StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsoluteFile() + File.separator + ".images" + File.separator + mData.imagePath;
            // imagePath is resolved as a file name inside the hidden .images folder, not as a full
            // path.
            File imageDirHidden = new File(imageDirName);
            TLog.d("CHAT", "imager path= " + imageDirHidden);
            // A missing file, like an empty imagePath, falls back to the play drawable instead of
            // leaving the image blank.
            if (imageDirHidden.exists()) {
                imageView.setImageBitmap(BitmapUtil.getBitmapFromFile(imageDirName));
            } else {
                imageView.setImageResource(R.drawable.play);
            }
        } else {
            imageView.setImageResource(R.drawable.play);
        }

        // TextView
        TextView tv = new TextView(getContext());
        // Long titles are cut to one line of at most six ems and end with an ellipsis.
        tv.setMaxEms(6);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setPadding(DimentionUtil.getDimen(R.dimen.emoji_icon_padding), 0, 0, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        tv.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        addView(tv, LayoutParaUtil.fullPara());
        tv.setText(mData.title);
    }
}
