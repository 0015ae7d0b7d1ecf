/*
 * Holds a label and an address string, which are set through package-visible fields.
 */
package com.daltedex.usage;

final class UsageTarget {
    String label;
    String address;
    private UsageCollector owner;

    private UsageTarget(UsageCollector owner) {
    }

    UsageTarget(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
