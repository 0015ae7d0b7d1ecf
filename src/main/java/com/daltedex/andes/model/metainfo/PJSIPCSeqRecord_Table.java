/*
 * Declares the two columns of the PJSIPCSeqRecord table, recordType as a string and valueOfCSeq as
 * an int, as DBFlow property objects for typed queries. It also maps a column name back to its
 * property, either directly or through a converter that a content provider can use.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

public final class PJSIPCSeqRecord_Table {
    public static final Property<String> recordType = new Property<>(PJSIPCSeqRecord.class, "recordType");

    public static final IntProperty valueOfCSeq = new IntProperty(PJSIPCSeqRecord.class, "valueOfCSeq");

    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[]{recordType,valueOfCSeq};
    }

    public static BaseProperty getProperty(String columnName) {
        // A bare name gains backticks, so "recordType" and "`recordType`" reach the same case. Any
        // other name falls to the default and throws IllegalArgumentException.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`recordType`": {
                return recordType;
            }
            case "`valueOfCSeq`": {
                return valueOfCSeq;
            }
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return PJSIPCSeqRecord_Table.getProperty(name);
        }
    };
}
