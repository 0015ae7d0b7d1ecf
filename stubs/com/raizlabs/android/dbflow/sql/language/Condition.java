/* Stand-in for DBFlow's Condition: "`column` op ?" with its value bound as a parameter. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Condition implements SQLCondition {

    private final String mColumnName;
    private final String mOperation;
    private final Object mValue;

    /** @param columnName the quoted column name */
    public Condition(String columnName, String operation, Object value) {
        mColumnName = columnName;
        mOperation = operation;
        mValue = value;
    }

    public String columnName() {
        return mColumnName;
    }

    public Object value() {
        return mValue;
    }

    /**
     * Puts '?' in the SQL and the value in args; DBFlow's Condition writes the escaped value into
     * the SQL text itself.
     */
    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> args) {
        query.append(mColumnName);
        if (mValue == null) {
            query.append("!=".equals(mOperation) ? " IS NOT NULL" : " IS NULL");
        } else {
            query.append(' ').append(mOperation).append(" ?");
            args.add(toArgument(mValue));
        }
    }

    static String toArgument(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }

    /** "`column` IN (?,?,...)" */
    public static class In extends Condition {

        private final List<Object> mValues;

        public In(String columnName, Collection<?> values) {
            super(columnName, "IN", null);
            mValues = new ArrayList<Object>(values);
        }

        @Override
        public void appendConditionToQuery(StringBuilder query, List<String> args) {
            query.append(columnName()).append(" IN (");
            for (int i = 0; i < mValues.size(); i++) {
                query.append(i == 0 ? "?" : ",?");
                args.add(toArgument(mValues.get(i)));
            }
            query.append(')');
        }
    }
}
