/*
 * Holds the typed column properties of the `CallLogMetaInfo` table and resolves a column name to
 * its property. getAllColumnProperties returns them in the same order the adapter binds insert
 * values, and getProperty backs both the adapter and PROPERTY_CONVERTER.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class CallLogMetaInfo_Table {

    /**
     * Lets content-provider code turn a column name into its property, with the same lookup and
     * the same failure as getProperty.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return CallLogMetaInfo_Table.getProperty(name);
        }
    };

    /**
     * Builds a new array on every call, so callers may change it freely; the order matches the
     * INSERT column list.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{
                peerId, peerType, callLogStatus, lastTalkTimestamp, callLogDisplayType
        };
    }

    public static final Property<String> peerId =
            new Property<String>(CallLogMetaInfo.class, "peerId");

    public static final IntProperty peerType =
            new IntProperty(CallLogMetaInfo.class, "peerType");

    public static final IntProperty callLogStatus =
            new IntProperty(CallLogMetaInfo.class, "callLogStatus");

    public static final LongProperty lastTalkTimestamp =
            new LongProperty(CallLogMetaInfo.class, "lastTalkTimestamp");

    public static final IntProperty callLogDisplayType =
            new IntProperty(CallLogMetaInfo.class, "callLogDisplayType");

    /**
     * Normalises the name with quoteIfNeeded before matching, so "peerId" and "`peerId`" both
     * resolve to the peerId property; matching is case-sensitive, and any other name throws
     * IllegalArgumentException.
     */
    public static BaseProperty getProperty(String name) {
        String _name = QueryBuilder.quoteIfNeeded(name);
        switch (_name) {
            case "`peerId`":
                return peerId;

            case "`peerType`":
                return peerType;

            case "`callLogStatus`":
                return callLogStatus;

            case "`lastTalkTimestamp`":
                return lastTalkTimestamp;

            case "`callLogDisplayType`":
                return callLogDisplayType;

            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }
}
