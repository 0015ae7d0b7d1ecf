/*
 * Holds a key and a value, which are read and written through package-visible fields.
 */
package com.daltedex.usage;

final class UsageSession {
    String key;
    String value;
    private UsageCollector owner;

    private UsageSession(UsageCollector owner) {
    }

    UsageSession(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
