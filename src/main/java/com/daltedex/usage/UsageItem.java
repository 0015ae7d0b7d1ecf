/*
 * Holds a title and a value, which are read and written through package-visible fields.
 */
package com.daltedex.usage;

final class UsageItem {
    String title;
    String value;
    private UsageCollector owner;

    private UsageItem(UsageCollector owner) {
    }

    UsageItem(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
