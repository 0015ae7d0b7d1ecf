/*
 * Holds the type and value of one usage record. The recorder passes a String or a Map as the
 * value.
 */
package com.daltedex.usage;

final class UsageData {
    String type;
    Object value;

    UsageData(String type, Object value) {
        this.type = type;
        this.value = value;
    }
}
