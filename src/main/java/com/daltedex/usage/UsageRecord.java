/*
 * Holds an event name, its data, a time and an uploaded flag.
 */
package com.daltedex.usage;

final class UsageRecord {
    String event;
    UsageData data;
    long time;
    boolean uploaded;
    private UsageCollector owner;

    UsageRecord(UsageCollector owner) {
    }
}
