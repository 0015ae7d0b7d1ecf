/*
 * Wraps another Writer: each call is forwarded to it first, and the text taken by the string and
 * char-array write methods is then handed to every registered m_2 listener. The listener list is
 * guarded by its own lock, so listeners can be added or removed from other threads while writing
 * goes on.
 */
package com.xiaomi.smack.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer that passes everything to the wrapped writer and reports written text to registered listeners.
 */
public class b extends Writer {
    Writer a = null;
    List b = new ArrayList();

    public b(Writer out) {
        this.a = out;
    }

    /**
     * Copies the listeners into an array under the lock and calls them after releasing it, so a
     * listener that adds or removes listeners during its callback does not disturb this loop.
     */
    private void a(String str) {
        m_2[] listenerArr;
        synchronized (this.b) {
            listenerArr = new m_2[this.b.size()];
            this.b.toArray(listenerArr);
        }
        for (m_2 listener : listenerArr) {
            listener.a(str);
        }
    }

    /**
     * Null is ignored and a listener already present is not added again, so each gets a given
     * write once.
     */
    public void a(m_2 listener) {
        if (listener != null) {
            synchronized (this.b) {
                if (!this.b.contains(listener)) {
                    this.b.add(listener);
                }
            }
        }
    }

    public void b(m_2 listener) {
        synchronized (this.b) {
            this.b.remove(listener);
        }
    }

    @Override // java.io.Writer, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        this.a.close();
    }

    @Override // java.io.Writer, java.io.Flushable
    public void flush() throws IOException {
        this.a.flush();
    }

    @Override // java.io.Writer
    public void write(int i) throws IOException {
        this.a.write(i);
    }

    @Override // java.io.Writer
    public void write(String str) throws IOException {
        this.a.write(str);
        a(str);
    }

    @Override // java.io.Writer
    public void write(String str, int off, int len) throws IOException {
        this.a.write(str, off, len);
        // Only the written slice is reported, e.g. off 2 and len 3 on "abcdef" reports "cde".
        a(str.substring(off, off + len));
    }

    @Override // java.io.Writer
    public void write(char[] chars) throws IOException {
        this.a.write(chars);
        a(new String(chars));
    }

    @Override // java.io.Writer
    public void write(char[] chars, int off, int len) throws IOException {
        this.a.write(chars, off, len);
        a(new String(chars, off, len));
    }
}
