/*
 * Holds pattern, action and source strings, which are set through package-visible fields.
 */
package com.daltedex.usage;

final class UsageRule {
    String pattern;
    String action;
    String source;
    private UsageCollector owner;

    private UsageRule(UsageCollector owner) {
    }

    UsageRule(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
