/* Stand-in for DBFlow's DatabaseStatement: the compiled statement the generated adapters bind a row's values to. */
package com.raizlabs.android.dbflow.structure.database;

public interface DatabaseStatement {

    void bindLong(int index, long value);

    void bindString(int index, String value);

    void bindNull(int index);
}
