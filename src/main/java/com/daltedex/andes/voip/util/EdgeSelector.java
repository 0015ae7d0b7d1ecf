/*
 * Holds the servers a call may use and picks one of them. select returns the first server of the
 * table captured at construction and also stores it in a static field for getLastSelectEdge. A
 * probe path is also kept. sendStunRequest sends rounds of 20-byte requests to each Edge, each
 * tagged with the Edge's task id. getResponse gathers replies until a timeout or an expected count
 * and decodes the same id into bind_res records.
 */
package com.daltedex.andes.voip.util;

import com.daltedex.andes.constants.Configs;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.VoipConstant;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class EdgeSelector {
    public static boolean allFailed = false;
    private static InetSocketAddress lastSelectEdge = null;

    public static InetSocketAddress getLastSelectEdge() {
        return lastSelectEdge;
    }

    /**
     * Sets the size of the receive buffer in getResponse; DatagramPacket truncates longer replies
     * to this size.
     */
    private static final int MTU = 1480;

    private static final int EDGE_TEST_MAX_LOSS = 2;

    private static final int MAX_LATENCY = 800;
    private static final int SOCKET_READ_TIMEOUT = 2000;
    private static final int TEST_INTERVAL = 100;
    private static final int TEST_COUNT = 5;
    private static final int MAX_LATENCY_2G = 5000;
    private static final int SOCKET_READ_TIMEOUT_2G = 5000;
    private static final int TEST_INTERVAL_2G = 1500;
    private static final int TEST_COUNT_2G = 3;
    private static final int EXPECTED_RESULT_2G = 1;

    public static class StunServer {
        public StunServer(InetSocketAddress addr, int group) {
            mAddress = addr;
            mGroupId = group;
        }

        public int mGroupId;
        public InetSocketAddress mAddress;
    }

    private static StunServer[] stunServers = {
            new StunServer(new InetSocketAddress("203.0.113.10", VoipConstant.VOIP_TURN_PORT), 1)
    };

    /**
     * Stores a copy of the array. The default constructor takes the table reference when it runs,
     * so selectors built earlier keep the old table.
     */
    public static void setStunServers(StunServer[] servers) {
        stunServers = servers.clone();
    }

    /**
     * Returns a copy, so callers cannot reorder the shared table, though the StunServer objects
     * inside it are shared.
     */
    public static StunServer[] getStunServers() {
        return stunServers.clone();
    }

    public EdgeSelector() throws SocketException {
        boolean useDebugEdge = PrefUtil.getKeyBoolean("use_debug_edge_server", false);
        if (useDebugEdge)
            mStunServers = Configs.serversForDebug;
        else
            mStunServers = stunServers;
    }

    public EdgeSelector(String stunAddr) throws SocketException {
        mStunServers = new StunServer[]{
                new StunServer(new InetSocketAddress(stunAddr, VoipConstant.VOIP_TURN_PORT), 1)
        };
    }

    /**
     * Every address gets the fixed turn port and group 1. InetSocketAddress(String, int) tries to
     * resolve each name. An empty list gives an empty table, which makes select throw
     * ArrayIndexOutOfBoundsException.
     */
    public EdgeSelector(List<String> stunAddrs) throws SocketException {

        List<StunServer> stunlst = new ArrayList<StunServer>();
        for (String s : stunAddrs) {
            stunlst.add(new StunServer(new InetSocketAddress(s, VoipConstant.VOIP_TURN_PORT), 1));
        }
        mStunServers = new StunServer[stunlst.size()];
        stunlst.toArray(mStunServers);
    }

    private StunServer[] mStunServers;

    private DatagramSocket mUdpSo = null;
    private int mMaxLatency = MAX_LATENCY;
    private int mSocketTimeout = SOCKET_READ_TIMEOUT;
    private int mTestInterval = TEST_INTERVAL;
    private int mTestCount = TEST_COUNT;
    private int mTestMaxLoss = EDGE_TEST_MAX_LOSS;

    private Edge mLastChoice = null;
    private boolean mIsPoorConnection = false;

    public Edge getLastChoice() {
        return mLastChoice;
    }

    public boolean isPoorConnection() {
        return mIsPoorConnection;
    }

    /**
     * is2g does not change the result. lastSelectEdge is static, so the most recent call on any
     * instance wins.
     */
    public InetSocketAddress select(boolean is2g) throws IOException {
        InetSocketAddress ret = null;

        // No probing: the first configured server is always chosen.
        ret = mStunServers[0].mAddress;
        lastSelectEdge = ret;
        return ret;
    }

    private void sendStunRequest(List<Edge> edges) throws IOException {
        // Bytes 0-1 hold the request type, bytes 2-3 stay zero, and bytes 4-19 carry the task id.
        // The buffer is reused for every packet.
        byte[] buf = new byte[20];
        buf[0] = 0x00;
        buf[1] = 0x0e;

        for (int i = 0; i < mTestCount; ++i) {
            for (Edge edge : edges) {
                long trans_id = edge.beginTask();

                // Byte j takes the id shifted right by (j % 8) * 8 bits. Bytes 4-7 therefore hold
                // bits 32-63, and bytes 8-11 hold bits 0-31. getResponse reads bytes 4-11 back.
                for (int j = 4; j < 20; ++j) {
                    buf[j] = (byte) (trans_id >> (j % 8) * 8);
                }

                // A null address still gets a begun task that is never ended, so calcResult counts
                // it as failed.
                if (edge.getAddr() != null) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, edge.getAddr().getAddress(), edge.getAddr().getPort());

                    try {
                        mUdpSo.send(packet);
                    } catch (PortUnreachableException ex) {
                    }
                }
            }
            try {
                // This pause comes after each round. The default gives 5 rounds × 100 ms = 500 ms
                // of sleeping. An interrupt only cuts that pause short.
                Thread.sleep(mTestInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class bind_res {
        public bind_res(long trans_id, InetAddress address) {
            trans_id_ = trans_id;
            address_ = address;
        }
        public long trans_id_;
        public InetAddress address_;
        /**
         * Stamped when the record is built, which is right after the reply is parsed.
         */
        public long res_time_ = System.currentTimeMillis();
    }

    /**
     * Fills results with one bind_res per reply that carries the expected header. It stops at the
     * overall timeout or once expected_return replies arrive. An expected_return of 0 or less
     * never matches, because the count is checked only after it has been incremented.
     */
    final void getResponse(List<bind_res> results, int expected_return) throws IOException {
        byte[] response = new byte[MTU];
        int used_mill_second = 0;
        long start_time = System.currentTimeMillis();
        int return_count = 0;

        while (used_mill_second < mSocketTimeout) {
            DatagramPacket packet = new DatagramPacket(response, response.length);
            try {
                // Limits each wait to what is left of the budget. For example, after 1500 ms of
                // 2000 ms the next receive waits at most 500 ms. The loop condition keeps this
                // value above zero, where 0 would mean waiting forever.
                mUdpSo.setSoTimeout(mSocketTimeout - used_mill_second);
                mUdpSo.receive(packet);
            } catch (PortUnreachableException ex) {
                used_mill_second = (int) (System.currentTimeMillis() - start_time);
                continue;
            } catch (InterruptedIOException ex) {
                used_mill_second = (int) (System.currentTimeMillis() - start_time);
                break;
            } finally {
                // Refreshes the elapsed time after every receive, whether it succeeded or not.
                used_mill_second = (int) (System.currentTimeMillis() - start_time);
            }

            // Reads the first two bytes as an unsigned big-endian value. Replies with any other
            // value are skipped but still use up time.
            final int hdr = ((response[0] << 8) & 0xFF00) | (response[1] & 0xFF);

            if (hdr == 0x3EAE) {
                long trans_id = 0;

                // The shifts i*8 run from 32 to 88, and Java uses only the low six bits of a long
                // shift. Bytes 4-7 therefore land at bits 32-56 and bytes 8-11 at bits 0-24,
                // matching the sender. The bytes never overlap, so += acts as OR.
                for (int i = 4; i < 12; ++i) {
                    trans_id += (long) (response[i] & 0xff) << (i * 8);
                }

                results.add(new bind_res(trans_id, packet.getAddress()));
                ++return_count;

                if (return_count == expected_return) {
                    break;
                }
            }
        }
    }
}
