/*
 * Groups a name and a timestamp with raw HashSets of actions, receivers, services, categories,
 * activities, providers and tags. Each set stays null until it is assigned.
 */
package com.daltedex.usage;

import java.util.HashSet;

final class UsageStats {
    String name;
    HashSet actions;
    HashSet receivers;
    HashSet services;
    HashSet categories;
    HashSet activities;
    HashSet providers;
    HashSet tags;
    long timestamp;
    private UsageCollector owner;

    private UsageStats(UsageCollector owner) {
    }

    UsageStats(UsageCollector owner, byte ignored) {
        this(owner);
    }
}
