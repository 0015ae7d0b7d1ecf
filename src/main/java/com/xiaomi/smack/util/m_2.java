/*
 * Callback that b invokes with each chunk of text written through it.
 */
package com.xiaomi.smack.util;

public interface m_2 {
    void a(String str);
}
