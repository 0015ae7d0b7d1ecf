/* Stand-in for DBFlow's SQLiteType: column types for migrations. */
package com.raizlabs.android.dbflow.sql;

public enum SQLiteType {
    INTEGER,
    TEXT
}
