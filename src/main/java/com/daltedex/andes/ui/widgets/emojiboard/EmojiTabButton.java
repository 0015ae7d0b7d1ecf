/*
 * A tab for an emoji group: it inflates emoji_tab_button into itself and offers setters for an
 * image icon (from a path or a contact), a text glyph with its own typeface, a reminder badge's
 * visibility, and a group id tag that getGroupId returns.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.walkietalkie.R;

public class EmojiTabButton extends LinearLayout {

    ContactPhotoView mIcon;
    TextView mTextIcon;
    ImageView mReminder;
    private String mGroupId;
    /**
     * Every constructor chains down to the three-argument one, so init runs exactly once.
     */
    public EmojiTabButton(Context context) {
        this(context, null);
    }

    public EmojiTabButton(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public EmojiTabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.emoji_tab_button, this);
        mIcon = (ContactPhotoView)findViewById(R.id.emoji_tab_icon_image);
        mTextIcon = (TextView)findViewById(R.id.emoji_tab_icon);
        mReminder = (ImageView)findViewById(R.id.emoji_tab_reminder);
    }
    /**
     * A null or empty path is ignored and keeps the previous image.
     */
    public void setImageIcon(String path){
        if(!TextUtils.isEmpty(path)){
            mIcon.setImage(path);
        }
    }

    /**
     * The image view is hidden even when content is empty, and an empty content leaves the text
     * view as it was. setTextSize(28) is read in scaled pixels.
     */
    public void setTextIcon(String content, Typeface type){
        if(content!=null && content.length()>0){
            mTextIcon.setTypeface(type);
            mTextIcon.setText(content);
            mTextIcon.setTextSize(28);
        }
        mIcon.setVisibility(View.GONE);
    }

    /**
     * A null contact is ignored and the current image stays.
     */
    public void setContactItem(ContactItem contactItem){
        if(contactItem!=null){
            mIcon.setContactItem(contactItem);
        }
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setReminderVisibility(int visible){
        mReminder.setVisibility(visible);
    }

    public void setGroupId(String groupId){
        mGroupId = groupId;
    }

    public String getGroupId(){
        return mGroupId;
    }
}
