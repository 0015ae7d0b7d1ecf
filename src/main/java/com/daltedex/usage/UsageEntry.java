/*
 * Holds a title and a value, which are read and written through package-visible fields.
 */
package com.daltedex.usage;

final class UsageEntry {
    String title;
    String value;
    private UsageCollector owner;

    private UsageEntry(UsageCollector owner) {
    }

    UsageEntry(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
