/*
 * Holds target, category, keyword and source strings, which are set through package-visible
 * fields.
 */
package com.daltedex.usage;

final class UsageFilter {
    String target;
    String category;
    String keyword;
    String source;
    private UsageCollector owner;

    private UsageFilter(UsageCollector owner) {
    }

    UsageFilter(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
