/* Stand-in for DBFlow's QueryBuilder: quoting of table and column names. */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    public static String quoteIfNeeded(String name) {
        if (name != null && !name.equals("*") && !name.startsWith("`")) {
            return "`" + name + "`";
        }
        return name;
    }

    public static String stripQuotes(String name) {
        return name.replace("`", "");
    }
}
