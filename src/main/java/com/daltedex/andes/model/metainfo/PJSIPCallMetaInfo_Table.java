/*
 * Declares the four string columns of the PJSIPCallMetaInfo table as DBFlow properties for typed
 * queries and conditions. It also resolves a column name back to its property, both for the
 * adapter and for a content provider.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class PJSIPCallMetaInfo_Table {
    public static final Property <String> peerId = new Property<>(PJSIPCallMetaInfo.class, "peerId");

    public static final Property <String> localTag = new Property<>(PJSIPCallMetaInfo.class, "localTag");

    public static final Property <String> remoteTag = new Property<>(PJSIPCallMetaInfo.class, "remoteTag");

    public static final Property <String> callId = new Property<>(PJSIPCallMetaInfo.class, "callId");

    /**
     * This order matches the column order in the adapter's insert SQL and its bind positions.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{peerId, localTag, remoteTag, callId};
    }

    public static BaseProperty getProperty(String columnName) {
        // quoteIfNeeded adds backticks to a bare name, so "peerId" becomes "`peerId`" and matches
        // its case. An unknown name reaches the default and throws.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`peerId`": {
                return peerId;
            }
            case "`localTag`": {
                return localTag;
            }
            case "`remoteTag`": {
                return remoteTag;
            }
            case "`callId`": {
                return callId;
            }
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Lets a content provider turn a column name into a property, using the same lookup and the
     * same exception as getProperty.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return PJSIPCallMetaInfo_Table.getProperty(name);
        }
    };
}
