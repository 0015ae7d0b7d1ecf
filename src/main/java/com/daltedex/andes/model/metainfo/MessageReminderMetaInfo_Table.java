/*
 * Declares the typed DBFlow properties for the three MessageReminderMetaInfo columns and resolves
 * column names to them. PROPERTY_CONVERTER and the adapter both go through getProperty, which
 * accepts plain or backtick-quoted names.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class MessageReminderMetaInfo_Table {

  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  public static final Property<String> reminderKey = new Property<>(MessageReminderMetaInfo.class, "reminderKey");

  public static final IntProperty reminderType = new IntProperty(MessageReminderMetaInfo.class, "reminderType");

  public static final IntProperty unreadDisplayCount = new IntProperty(MessageReminderMetaInfo.class, "unreadDisplayCount");

  /**
   * The order matches the adapter's binding order, and each call returns a fresh array.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{reminderKey,reminderType,unreadDisplayCount};
  }

  public static BaseProperty getProperty(String columnName) {
    // Wrapping the name in backticks first means "reminderKey" and "`reminderKey`" both match the
    // case below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`reminderKey`": {
        return reminderKey;
      }

      case "`reminderType`": {
        return reminderType;
      }

      case "`unreadDisplayCount`": {
        return unreadDisplayCount;
      }

      // Any name other than the three columns ends here once it has been quoted.
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
