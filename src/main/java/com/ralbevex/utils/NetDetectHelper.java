/*
 * A singleton holds the latest status and result. startNetDetect sets DETECTING, hands detect() to
 * the network executor, and posts the result back to the main thread, where it is stored, the
 * status becomes COMPLETE and each registered observer is called in turn; reset goes back to IDLE
 * with no result. Observers sit in a copy-on-write list, so one may unregister while being
 * notified.
 */
package com.ralbevex.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络检测
 * Probes the chosen backend server (UrlUtils.HOST, the "current-server-host" setting) with
 * PROBE_COUNT timed TCP connects to its port and reports loss (%), average round trip (ms) and
 * its mean deviation (ms), like ping does. The probes run on the network executor; the result is
 * kept and given to the observers on the main thread.
 */
public class NetDetectHelper {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_DETECTING = 1;
    public static final int STATUS_COMPLETE = 3;

    /**
     * Means at least one probe connected, so loss may still be above zero.
     */
    public static final int CODE_OK = 200;
    /** 服务器地址无法解析或一次也没有连通 */
    public static final int CODE_FAILED = -1;

    private static final int PROBE_COUNT = 10;
    /**
     * Per-connect timeout in milliseconds; a slower connect counts as lost.
     */
    private static final int PROBE_TIMEOUT = 1000;
    /**
     * Pause after each probe in milliseconds, so a full run takes at least 10 × 300 ms = 3 s of
     * sleep on top of the connects.
     */
    private static final long PROBE_INTERVAL = 300;

    private static NetDetectHelper sInstance;

    private final List<NetDetectObserver> observers = new CopyOnWriteArrayList<>();
    private Integer netDetectStatus = STATUS_IDLE;
    private NetDetectResult netDetectResult;

    public interface NetDetectObserver {
        void onNetDetectResult(NetDetectResult result);
    }

    public static class NetDetectResult {
        private final int code;
        private final double loss;
        private final double rttAvg;
        private final double mdev;

        NetDetectResult(int code, double loss, double rttAvg, double mdev) {
            this.code = code;
            this.loss = loss;
            this.rttAvg = rttAvg;
            this.mdev = mdev;
        }

        public int getCode() {
            return code;
        }

        public double getLoss() {
            return loss;
        }

        public double getRttAvg() {
            return rttAvg;
        }

        public double getMdev() {
            return mdev;
        }
    }

    private NetDetectHelper() {
    }

    public static synchronized NetDetectHelper getInstance() {
        if (sInstance == null) {
            sInstance = new NetDetectHelper();
        }
        return sInstance;
    }

    public void observeNetDetectStatus(NetDetectObserver observer, boolean register) {
        if (register) {
            // The contains check stops one observer being registered twice and so called twice per
            // result.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        } else {
            observers.remove(observer);
        }
    }

    public Integer getNetDetectStatus() {
        return netDetectStatus;
    }

    public NetDetectResult getNetDetectResult() {
        return netDetectResult;
    }

    public void reset() {
        netDetectStatus = STATUS_IDLE;
        netDetectResult = null;
    }

    /**
     * Call on the main thread; a call while a test is running is ignored.
     */
    public void startNetDetect() {
        if (netDetectStatus == STATUS_DETECTING) {
            return;
        }
        netDetectStatus = STATUS_DETECTING;
        // The host is read once before the background work starts, so changing the server during a
        // test does not affect this run.
        final String host = UrlUtils.HOST;
        AppExecutors.getInstance().networkIO(() -> {
            final NetDetectResult result = detect(host);
            AppExecutors.getInstance().mainThread(() -> {
                netDetectResult = result;
                netDetectStatus = STATUS_COMPLETE;
                for (NetDetectObserver observer : observers) {
                    observer.onNetDetectResult(result);
                }
            });
        });
    }

    private static NetDetectResult detect(String serverHost) {
        InetSocketAddress address;
        try {
            URI uri = URI.create(serverHost);
            // Uses the URI's own port if it has one, otherwise 443 for https and 80 for any other
            // scheme.
            int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            address = new InetSocketAddress(InetAddress.getByName(uri.getHost()), port);
        } catch (IOException | IllegalArgumentException e) {
            return new NetDetectResult(CODE_FAILED, 100, 0, 0);
        }
        List<Double> rtts = new ArrayList<>();
        for (int i = 0; i < PROBE_COUNT; i++) {
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(address, PROBE_TIMEOUT);
                rtts.add((System.nanoTime() - start) / 1e6);
            } catch (IOException ignored) {
                // 超时或拒绝连接计为丢包
            }
            try {
                Thread.sleep(PROBE_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt stops probing early; loss still divides by PROBE_COUNT, so probes
                // not run count as lost.
                break;
            }
        }
        if (rtts.isEmpty()) {
            return new NetDetectResult(CODE_FAILED, 100, 0, 0);
        }
        double sum = 0;
        double sumSquares = 0;
        for (double rtt : rtts) {
            sum += rtt;
            sumSquares += rtt * rtt;
        }
        double avg = sum / rtts.size();
        // Standard deviation as mean of squares minus square of mean, floored at 0 against
        // rounding; RTTs 10 and 20 give avg 15, mean square 250, 250 − 225 = 25, mdev 5.
        double mdev = Math.sqrt(Math.max(sumSquares / rtts.size() - avg * avg, 0));
        // 7 of 10 connects succeeding gives (10 − 7) × 100 / 10 = 30 % loss.
        double loss = (PROBE_COUNT - rtts.size()) * 100.0 / PROBE_COUNT;
        return new NetDetectResult(CODE_OK, loss, avg, mdev);
    }
}
