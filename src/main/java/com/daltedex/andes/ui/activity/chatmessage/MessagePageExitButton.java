/*
 * Chat panel button that leaves the chat message page: a click calls exitActivity on the linked
 * activity when it is a ChatMessageActivity, and any panel action delegate passed in is ignored.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelButtonBase;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.walkietalkie.R;

public class MessagePageExitButton extends ChatPanelButtonBase {

  public MessagePageExitButton(Context context) {
    super(context);
  }

  public MessagePageExitButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public MessagePageExitButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
  }

  /**
   * Null until setLinkedActivity is called; clicks before that, or with an activity of another
   * type, do nothing.
   */
  private Activity mActivity;

  public void setLinkedActivity(Activity activity) {
    mActivity = activity;
  }

  @Override
  public void onClick() {
    if (mActivity != null && mActivity instanceof ChatMessageActivity){
      ((ChatMessageActivity) mActivity).exitActivity();
    }
  }

  @Override
  public String getDisplayIcon() {
    return "a";
  }

  @Override
  public String getDisplayText() {
    return getResources().getString(R.string.chat_message_page_back_to_panel);
  }
}
