/* Stand-in for DBFlow's SQLCondition: a part of a WHERE clause, written with '?' and its values as arguments. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {

    void appendConditionToQuery(StringBuilder query, List<String> args);
}
