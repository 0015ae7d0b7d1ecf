/*
 * Holds the DBFlow column properties of the CustomRingMetaInfo table and resolves a column name to
 * its property. The adapter uses these properties, and so does the content-provider converter.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class CustomRingMetaInfo_Table {
  /**
   * Routes name lookups to getProperty, so an unknown name throws here as well.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return CustomRingMetaInfo_Table.getProperty(name);
    }
  };

  public static final Property<String> userId = new Property<String>(CustomRingMetaInfo.class, "userId");

  public static final Property<String> normalizedPhone = new Property<String>(CustomRingMetaInfo.class, "normalizedPhone");

  public static final Property<String> ringName = new Property<String>(CustomRingMetaInfo.class, "ringName");

  public static final Property<String> ringPath = new Property<String>(CustomRingMetaInfo.class, "ringPath");

  public static final IProperty[] getAllColumnProperties() {
    // A new array is built on each call, in the same order as the insert columns.
    return new IProperty[]{userId,normalizedPhone,ringName,ringPath};
  }

  public static BaseProperty getProperty(String fieldName) {
    // A bare name such as userId is quoted to `userId`, and an already quoted name stays as it is.
    // As a result, both forms reach the quoted cases below.
    fieldName = QueryBuilder.quoteIfNeeded(fieldName);
    switch (fieldName) {
      case "`userId`": {
        return userId;
      }
      case "`normalizedPhone`": {
        return normalizedPhone;
      }
      case "`ringName`": {
        return ringName;
      }
      case "`ringPath`": {
        return ringPath;
      }
      default: {
        // Any other name, including a column from a different table, ends here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
