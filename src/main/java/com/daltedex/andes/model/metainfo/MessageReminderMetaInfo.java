/*
 * Persistable row holding a string reminderKey, an integer type and an unread count.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class MessageReminderMetaInfo extends BaseModel {
  public String reminderKey;

  public int reminderType;

  public int unreadDisplayCount;
}
