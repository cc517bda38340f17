package com.xk72.throttle;

import com.xk72.charles.config.ThrottlingConfiguration;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the traffic of remote connections to the active throttle setting: bandwidth both ways, and
 * latency before the first bytes of each burst received. Whether a stream is held is decided on
 * every read and write, so turning throttling on or off reaches open connections too.
 */
public class Throttle {

    private static final Throttle INSTANCE = new Throttle();

    /**
     * Volatile because configure and setEnabled can run on another thread than the streams that
     * read them.
     */
    private volatile ThrottlingConfiguration configuration;
    private volatile boolean enabled;

    public static Throttle getInstance() {
        return INSTANCE;
    }

    public void configure(ThrottlingConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public InputStream wrap(String host, InputStream in) {
        Meter meter = new Meter(host, true);
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                // Single-byte reads go through the throttled path too.
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                ThrottlingConfiguration.ThrottleSetting s = meter.setting();
                // The read is cut to one slice so a large buffer cannot pass unpaced.
                int n = in.read(b, off, meter.limit(s, len));
                // End of stream or an empty read waits for nothing.
                if (n > 0) {
                    meter.pace(s, n);
                }
                return n;
            }
        };
    }

    public OutputStream wrap(String host, OutputStream out) {
        Meter meter = new Meter(host, false);
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The setting is taken once per write, so a change applies from the next write.
                ThrottlingConfiguration.ThrottleSetting s = meter.setting();
                while (len > 0) {
                    int n = meter.limit(s, len);
                    // Each slice waits before it goes out; with no setting, limit returns len and
                    // the loop runs once.
                    meter.pace(s, n);
                    out.write(b, off, n);
                    off += n;
                    len -= n;
                }
            }
        };
    }

    /**
     * One direction of one connection: when its next bytes may pass.
     */
    private final class Meter {

        private final String host;
        private final boolean download;
        /**
         * Time in milliseconds when the previous bytes finish passing; 0 before the first.
         */
        private double next;

        Meter(String host, boolean download) {
            this.host = host;
            this.download = download;
        }

        /**
         * The active setting when throttling is on and covers the host, else null.
         */
        ThrottlingConfiguration.ThrottleSetting setting() {
            ThrottlingConfiguration c = configuration;
            return enabled && c != null && covers(c, host) ? c.getGlobalThrottleSetting() : null;
        }

        private double kbps(ThrottlingConfiguration.ThrottleSetting s) {
            return download ? s.getDownloadBandwidth() : s.getUploadBandwidth();
        }

        /**
         * At most a quarter of a second's worth of bytes passes at a time.
         */
        int limit(ThrottlingConfiguration.ThrottleSetting s, int len) {
            if (s == null || kbps(s) <= 0) {
                return len;
            }
            // Example: 64 kbps gives 64 * 250 / 8 = 2000 bytes a slice; at least 1, so the write
            // loop always moves.
            return (int) Math.max(1, Math.min(len, kbps(s) * 250 / 8));
        }

        /**
         * Waits until n bytes have taken their time at the bandwidth (kilobits per second are bits
         * per millisecond); a burst received after a pause of at least the latency waits that
         * latency first.
         */
        void pace(ThrottlingConfiguration.ThrottleSetting s, int n) throws ProxyAbortIOException {
            if (s == null) {
                return;
            }
            long now = System.currentTimeMillis();
            // Latency holds downloads only.
            int latency = download ? s.getLatency() : 0;
            // Idle for at least the latency since next means a new burst, which starts after the
            // latency; otherwise the bytes queue behind the previous ones.
            double start = now - next >= latency ? now + latency : Math.max(now, next);
            // Example: 4000 bytes at 64 kbps take 4000 * 8 / 64 = 500 ms. Zero bandwidth adds no
            // time.
            next = start + (kbps(s) > 0 ? n * 8 / kbps(s) : 0);
            long wait = (long) next - now;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // The flag is restored so callers further up still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new ProxyAbortIOException("Throttled transfer interrupted");
                }
            }
        }
    }

    /**
     * All hosts, unless only the enabled selected ones are throttled. A location is a host or
     * host:port (the port is not told apart here), where * matches any characters.
     */
    private static boolean covers(ThrottlingConfiguration c, String host) {
        if (!c.isSelectedHosts()) {
            return true;
        }
        for (ThrottlingConfiguration.ThrottleHost h : c.getHosts().getList()) {
            // The port is dropped, so "a.example:8080" matches like "a.example".
            String location = h.getLocation() == null ? "" : h.getLocation().replaceFirst(":[0-9*]*$", "");
            // \Q...\E quotes all but the stars, so dots match literally: "127.0.0.*" becomes
            // \Q127.0.0.\E.*\Q\E.
            if (h.isEnabled() && host.toLowerCase().matches("\\Q" + location.toLowerCase().replace("*", "\\E.*\\Q") + "\\E")) {
                return true;
            }
        }
        return false;
    }
}
