/*
 * Starts one shared proxy for the test classes that extend this class. It listens on a port the
 * system picks, saves to its own temp configuration file, and copies every message the logging
 * model writes into the logged queue. The static helpers open raw loopback sockets to the proxy or
 * to small servers, read and write text as ISO-8859-1 so each char is one byte, and read a request
 * or response head up to its blank line. Tests share config and manager, so a test that changes a
 * setting restores it itself.
 */
package com.xk72.proxy;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ProxyConfiguration;
import org.junit.jupiter.api.BeforeAll;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import java.util.logging.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** The proxy on a free port with a configuration file of its own, its log lines, and raw-socket helpers. */
public class ProxyTestSupport {
    public interface Peer {
        void handle(Socket s, InputStream in) throws Exception;
    }

    static final Logger LOG = Logger.getLogger("com.xk72.charles.LoggingProxyModel");
    public static final BlockingQueue<String> logged = new LinkedBlockingQueue<>();
    public static ProxyConfiguration config;
    public static ProxyManager manager;

    /**
     * Port 0 is set before start so the manager listens on a free port; connect asks the manager
     * for the real one.
     */
    @BeforeAll
    public static void startProxy() throws IOException {
        System.setProperty("xk72.config", new File(System.getProperty("java.io.tmpdir"), "proxy-test-" + System.nanoTime() + ".xml").getPath());
        config = CharlesContext.getInstance().getConfiguration().getProxyConfiguration();
        config.setPort(0);
        manager = new ProxyManager(CharlesContext.getInstance());
        manager.start();
        // Only each record's message is queued, and tests clear the queue before they count lines.
        LOG.addHandler(new StreamHandler() {
            public void publish(LogRecord r) {
                logged.add(r.getMessage());
            }
        });
    }

    /** A loopback server serving each connection on a thread of its own. */
    public static int serve(Peer peer) throws IOException {
        // Backlog 50, bound to loopback only. The port the system picked is returned to the
        // caller.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            peer.handle(s, s.getInputStream());
                        } catch (Exception e) {
                            // the test sees what reached the other side
                        }
                    }).start();
                } catch (IOException e) {
                    // An accept failure ends the accepting thread.
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    public static String head(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time, so nothing after the head is consumed. Stops at the blank line
        // or at end of stream and returns whatever was read.
        for (int c; !b.toString(ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
            b.write(c);
        }
        return b.toString(ISO_8859_1);
    }

    public static String read(Socket s, int n) throws IOException {
        // Blocks until n bytes arrive or the stream ends; sockets from connect give up after their
        // 10-second timeout.
        return new String(s.getInputStream().readNBytes(n), ISO_8859_1);
    }

    public static Socket write(Socket s, String bytes) throws IOException {
        s.getOutputStream().write(bytes.getBytes(ISO_8859_1));
        return s;
    }

    public static Socket connect(String request) throws IOException {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), manager.getPort());
        // A ten-second read timeout makes a missing reply fail the test instead of hanging it.
        s.setSoTimeout(10000);
        return write(s, request);
    }

    public static Socket tunnel(int port) throws IOException {
        // After the exact 200 reply, the socket carries the tunnel.
        Socket s = connect("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n\r\n");
        assertEquals("HTTP/1.1 200 Connection established\r\n\r\n", head(s.getInputStream()));
        return s;
    }
}
