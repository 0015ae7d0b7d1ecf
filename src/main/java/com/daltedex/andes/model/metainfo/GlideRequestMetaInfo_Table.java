/*
 * Holds the DBFlow column properties of the GlideRequestMetaInfo table and resolves a column name
 * to its property. The adapter uses them, and so does the content-provider converter.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class GlideRequestMetaInfo_Table {
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      // Delegates to getProperty, so unknown names throw here too.
      return GlideRequestMetaInfo_Table.getProperty(name);
    }
  };

  public static final Property<String> requestKey = new Property<String>(GlideRequestMetaInfo.class, "requestKey");

  public static final Property<String> requestSignature = new Property<String>(GlideRequestMetaInfo.class, "requestSignature");

  /**
   * A LongProperty, matching the INTEGER column and the primitive long field.
   */
  public static final LongProperty signatureUpdateTimestamp = new LongProperty(GlideRequestMetaInfo.class, "signatureUpdateTimestamp");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, ordered like the insert columns.
    return new IProperty[]{requestKey,requestSignature,signatureUpdateTimestamp};
  }

  public static BaseProperty getProperty(String fieldName) {
    // Quotes a bare name, for example requestKey becomes `requestKey`. An already quoted name
    // passes unchanged, so both forms hit the cases below.
    fieldName = QueryBuilder.quoteIfNeeded(fieldName);
    switch (fieldName) {
      case "`requestKey`": {
        return requestKey;
      }
      case "`requestSignature`": {
        return requestSignature;
      }
      case "`signatureUpdateTimestamp`": {
        return signatureUpdateTimestamp;
      }
      default: {
        // Reached for any name that is not one of this table's three columns.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
