/*
 * Shared collector of stat entries that, while a timed reporting window is open, packs queued
 * entries into a size-capped thrift packet. a(int) sets the window length c and its start d_3, and
 * h() closes the window once that length has passed. a(XMPushService, connection) must run before
 * e() or f(), which read the d it stores; a(stat) queues entries in f_2, and e() drains them from
 * the tail of f_2's list.
 */
package com.xiaomi.stats;

import com.xiaomi.push.service.XMPushService;
import com.xiaomi.push.service.af;
import com.xiaomi.smack.util.h;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.protocol.l;

public class e {
    private String a_3;
    private long d_3;
    private boolean b_3 = false;
    private int c;
    private com.xiaomi.channel.commonutils.stats.a f_2 = com.xiaomi.channel.commonutils.stats.a.a();
    private d e_2;

    /**
     * Entries with a of zero already carry a stat in c, returned as is, or null if c is another
     * type; other entries become a fresh counter stat from f() filled from fields a and b.
     */
    private com.xiaomi.push.thrift.b a(com.xiaomi.channel.commonutils.stats.a.a_2 entry) {
        if (entry.a == 0) {
            if (entry.c instanceof com.xiaomi.push.thrift.b) {
                return (com.xiaomi.push.thrift.b) entry.c;
            }
            return null;
        }
        com.xiaomi.push.thrift.b stat = f();
        stat.a(com.xiaomi.push.thrift.a.CHANNEL_STATS_COUNTER.a());
        stat.c(entry.a);
        stat.c(entry.b);
        return stat;
    }

    public static e a() {
        return a.a;
    }

    static d b() {
        return a().e_2;
    }

    private void g() {
        if (this.d_3 == 0) {
            this.d_3 = System.currentTimeMillis();
        }
    }

    private void h() {
        // Closes an expired window and zeroes d_3 so that g() will record a fresh start.
        if (this.b_3 && System.currentTimeMillis() - this.d_3 > this.c) {
            this.b_3 = false;
            this.d_3 = 0L;
        }
    }

    // Serializes queued stats into a packet, stopping once the approximate size exceeds the limit.
    private com.xiaomi.push.thrift.c b(int i) {
        ArrayList arrayList = new ArrayList();
        com.xiaomi.push.thrift.c packet = new com.xiaomi.push.thrift.c(this.a_3, arrayList);
        if (!com.xiaomi.channel.commonutils.network.d.e(this.e_2.a_3)) {
            packet.a(com.xiaomi.push.service.f.d(this.e_2.a_3));
        }
        org.apache.thrift.transport.b buffer = new org.apache.thrift.transport.b(i);
        org.apache.thrift.protocol.TProtocol protocol = new l.a().a(buffer);
        try {
            // The header is written into the buffer first, so its bytes count toward the limit.
            packet.b(protocol);
        } catch (org.apache.thrift.TException unused) {
        }
        LinkedList<com.xiaomi.channel.commonutils.stats.a.a_2> entries = this.f_2.c();
        try {
            // An entry that pushes the size past the limit stays queued for a later packet; e.g.
            // limit 375, header 100 and stats of 120 bytes give 220, 340, then 460, so two stats
            // go out and the third is kept. Entries yielding null are removed and dropped.
            while (entries.size() > 0) {
                com.xiaomi.push.thrift.b stat = a(entries.getLast());
                if (stat != null) {
                    stat.b(protocol);
                }
                if (buffer.a_() > i) {
                    break;
                }
                if (stat != null) {
                    arrayList.add(stat);
                }
                entries.removeLast();
            }
        } catch (NoSuchElementException | org.apache.thrift.TException unused2) {
        }
        com.xiaomi.channel.commonutils.logger.b.a("stat approximate size = " + buffer.a_());
        return packet;
    }

    // Enables stats for the given number of seconds, capped at seven days.
    public void a(int i) {
        if (i > 0) {
            this.b_3 = true;
            // The product is taken as long so large inputs do not overflow int; e.g. 864000
            // seconds gives 864000000 ms, cut to 604800000.
            int millis = (int) Math.min(i * 1000L, 604800000L);
            if (millis > 604800000) {
                millis = 604800000;
            }
            if (this.c != millis) {
                this.c = millis;
                g();
            }
        }
    }

    public synchronized void a(XMPushService service, com.xiaomi.smack.l connection) {
        this.e_2 = new d(service);
        this.a_3 = "";
        if (connection != null) {
            connection.a(this.e_2);
        }
        af.a().a(new f(this));
    }

    synchronized void a(com.xiaomi.push.thrift.b stat) {
        this.f_2.a(stat);
    }

    public boolean c() {
        return this.b_3;
    }

    boolean d() {
        h();
        return this.b_3 && this.f_2.b() > 0;
    }

    synchronized com.xiaomi.push.thrift.c e() {
        // d() runs h() first, so an expired window or an empty queue gives null; the limit is 375
        // when d.e rejects h.a() and 750 when it accepts it.
        return d() ? b(!com.xiaomi.channel.commonutils.network.d.e(h.a()) ? 375 : 750) : null;
    }

    com.xiaomi.push.thrift.b f() {
        com.xiaomi.push.thrift.b stat = new com.xiaomi.push.thrift.b();
        stat.a(com.xiaomi.channel.commonutils.network.d.f(this.e_2.a_3));
        stat.a_3 = 0;
        stat.c_3 = 1;
        stat.d((int) (System.currentTimeMillis() / 1000));
        if (this.e_2.b != null) {
            stat.e(this.e_2.b.e());
        }
        return stat;
    }

    static class a {
        static final e a = new e();
    }
}
