/*
 * Holds one typed DBFlow property per GroupMetaInfo column for building queries, and resolves a
 * column name to its property. Both the adapter and PROPERTY_CONVERTER use getProperty for that
 * lookup. getAllColumnProperties lists the columns in the same order that the adapter binds them.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class GroupMetaInfo_Table {

  /**
   * Lets content-provider code turn a column name into a property. It defers to getProperty, so an
   * unknown name throws the same exception.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  public static final Property<String> groupId = new Property<>(GroupMetaInfo.class, "groupId");

  public static final Property<String> groupName = new Property<>(GroupMetaInfo.class, "groupName");

  /**
   * Typed as Boolean, although the column holds the integers 1 and 0 that the adapter writes.
   */
  public static final Property<Boolean> isSilent = new Property<>(GroupMetaInfo.class, "isSilent");

  public static final Property<String> groupUserIdList = new Property<>(GroupMetaInfo.class, "groupUserIdList");

  public static final Property<String> inviterUserId = new Property<>(GroupMetaInfo.class, "inviterUserId");

  public static final IntProperty groupStatus = new IntProperty(GroupMetaInfo.class, "groupStatus");

  public static final Property<String> pendingRespondInviteeIdList = new Property<>(GroupMetaInfo.class, "pendingRespondInviteeIdList");

  /**
   * A new array is built on each call, so a caller may change the result without affecting later
   * calls.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{groupId,groupName,isSilent,groupUserIdList,inviterUserId,groupStatus,pendingRespondInviteeIdList};
  }

  public static BaseProperty getProperty(String columnName) {
    // Plain names are wrapped in backticks before matching, so "groupId" and "`groupId`" resolve
    // to the same property.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`groupId`": {
        return groupId;
      }

      case "`groupName`": {
        return groupName;
      }

      case "`isSilent`": {
        return isSilent;
      }

      case "`groupUserIdList`": {
        return groupUserIdList;
      }

      case "`inviterUserId`": {
        return inviterUserId;
      }

      case "`groupStatus`": {
        return groupStatus;
      }

      case "`pendingRespondInviteeIdList`": {
        return pendingRespondInviteeIdList;
      }

      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }
}
