/* Stand-in for DBFlow's ConditionGroup: conditions joined by AND / OR, in parentheses when nested. */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.List;

public class ConditionGroup implements SQLCondition {

    private final List<SQLCondition> mConditions = new ArrayList<>();
    private final List<String> mSeparators = new ArrayList<>();

    public static ConditionGroup clause() {
        return new ConditionGroup();
    }

    public ConditionGroup and(SQLCondition condition) {
        return add("AND", condition);
    }

    /**
     * Package-private here, while DBFlow's ConditionGroup offers a public or().
     */
    ConditionGroup or(SQLCondition condition) {
        return add("OR", condition);
    }

    private ConditionGroup add(String separator, SQLCondition condition) {
        mSeparators.add(separator);
        mConditions.add(condition);
        return this;
    }

    public List<SQLCondition> getConditions() {
        return mConditions;
    }

    boolean isEmpty() {
        return mConditions.isEmpty();
    }

    /** Appends the conditions without the surrounding parentheses. */
    void appendInner(StringBuilder query, List<String> args) {
        for (int i = 0; i < mConditions.size(); i++) {
            if (i > 0) {
                query.append(' ').append(mSeparators.get(i)).append(' ');
            }
            mConditions.get(i).appendConditionToQuery(query, args);
        }
    }

    /**
     * Collects values as '?' arguments, while DBFlow writes condition values into the SQL text
     * itself.
     */
    @Override
    public void appendConditionToQuery(StringBuilder query, List<String> args) {
        query.append('(');
        appendInner(query, args);
        query.append(')');
    }
}
