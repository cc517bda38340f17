/*
 * Runs HTTP, HTTPS, CONNECT and WebSocket traffic through the shared proxy against loopback
 * servers, and checks both what reaches each side and what the logging model records. The usual
 * remote is a JDK HttpServer with the echo handler. Its replies include the client port, so equal
 * ports across responses show that the requests reused one remote connection. Each test speaks raw
 * bytes on a socket. send parses the replies with the proxy's own HTTP and chunked streams, then
 * waits briefly to tell whether the proxy kept the connection open. Tests that change the shared
 * proxy configuration put it back in finally blocks.
 */
package com.xk72.proxy.http;

import com.sun.net.httpserver.*;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ThrottlingConfiguration.*;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ProxyTestSupport;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.websocket.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.Deflater;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

/** HTTP, CONNECT and WebSocket through the proxy's own listener and handler, against loopback servers. */
class HttpProxyHandlerTest extends ProxyTestSupport {

    /** Answers "METHOD URI CLIENT-PORT BODY"; /big answers 4000 bytes, /chunked a chunked body. */
    static final HttpHandler ECHO = x -> {
        String uri = x.getRequestURI().toString();
        boolean head = "HEAD".equals(x.getRequestMethod());
        // /big answers 4000 zero bytes. Other paths echo the method, the URI, the port of the
        // connection the server saw, and the request body.
        byte[] out = uri.endsWith("/big") ? new byte[4000] : (x.getRequestMethod() + " " + uri + " " + x.getRemoteAddress().getPort() + " "
                + new String(x.getRequestBody().readAllBytes(), ISO_8859_1)).getBytes(ISO_8859_1);
        // For HttpServer, a length of -1 sends no body (for HEAD), 0 sends a chunked body (for
        // /chunked), and any other value is a fixed length.
        x.sendResponseHeaders(200, head ? -1 : uri.endsWith("/chunked") ? 0 : out.length);
        if (!head) {
            x.getResponseBody().write(out);
        }
        x.close();
    };
    static String remote;

    @BeforeAll
    static void startRemote() throws IOException {
        // Started once for the class; remote holds host:port.
        remote = "127.0.0.1:" + start(HttpServer.create());
    }

    static int start(HttpServer server) throws IOException {
        // Backlog 0 leaves the system default.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ECHO);
        server.start();
        return server.getAddress().getPort();
    }

    /** Sends the requests on one connection; gives "STATUS BODY" for each response, then "open" or "closed". */
    static List<String> send(String requests, int responses) throws IOException {
        try (Socket s = connect(requests)) {
            HttpInputStream in = new HttpInputStream(s.getInputStream());
            List<String> out = new ArrayList<>();
            for (int i = 0; i < responses; i++) {
                HttpFields f = in.readHeaders(false);
                // Chunked bodies are decoded; otherwise Content-Length bytes are read, and a
                // negative length reads no body.
                byte[] b = "chunked".equals(f.getField("Transfer-Encoding")) ? new ChunkedInputStream(in).readAllBytes()
                        : in.readNBytes((int) Math.max(0, f.getLongField("Content-Length")));
                out.add(f.getResponseStatus() + " " + new String(b, ISO_8859_1));
            }
            // Once the expected responses are in, a read that times out within 300 ms means the
            // proxy kept the connection open, end of stream means it closed, and any byte means an
            // extra response.
            s.setSoTimeout(300);
            try {
                out.add(in.read() < 0 ? "closed" : "more");
            } catch (SocketTimeoutException e) {
                out.add("open");
            }
            return out;
        }
    }

    static String get(String url, String headers) {
        return "GET " + url + " HTTP/1.1\r\nHost: x\r\n" + headers + "\r\n";
    }

    @Test
    void requestsOnOneConnectionShareTheRemoteAndAreLogged() throws Exception {
        logged.clear();
        String base = "http://" + remote;
        // Five requests in one write: a GET with a query, a HEAD, a POST with Content-Length, a
        // chunked POST with a chunk extension and a trailer, and a GET asking for keep-alive.
        List<String> r = send(get(base + "/a?q=1", "") + "HEAD " + base + "/h HTTP/1.1\r\nHost: x\r\n\r\n"
                + "POST " + base + "/p HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc"
                + "POST " + base + "/c HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nX-T: 1\r\n\r\n"
                + get(base + "/chunked", "Proxy-Connection: keep-alive\r\n"), 5);
        // The \1 backreference requires the same client port in every echo, so all requests were
        // served over one remote connection. The HEAD reply has an empty body, and the chunked
        // request body arrives joined as "hello world".
        assertTrue(r.toString().matches("\\[200 GET /a\\?q=1 (\\d+) , 200 , 200 POST /p \\1 abc, 200 POST /c \\1 hello world, 200 GET /chunked \\1 , open]"), r.toString());
        for (int i = 0; i < 50 && logged.size() < 5; i++) {
            Thread.sleep(100); // the last line is logged just after its response went out
        }
        List<String> log = List.copyOf(logged);
        // One log line per request.
        assertEquals(5, log.size());
        assertTrue(log.get(2).startsWith("POST " + base + "/p 200 request "), log.get(2));
        // HTTP/1.0 without keep-alive, and Connection: close, each make the proxy close after the
        // response.
        assertEquals("closed", send("GET " + base + "/b HTTP/1.0\r\n\r\n", 1).get(1));
        assertEquals("closed", send(get(base + "/b", "Connection: close\r\n"), 1).get(1));
    }

    @Test
    void httpsUrlIsFetchedOverTls() throws Exception {
        String ks = new File(System.getProperty("java.io.tmpdir"), "tls-test-" + System.nanoTime() + ".p12").getPath();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks,
                "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").start().waitFor();
        for (String store : new String[]{"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) { // the server's and the proxy's
            // The default SSL context reads these properties when it is created.
            System.setProperty(store, ks);
            System.setProperty(store + "Password", "secret");
        }
        HttpsServer server = HttpsServer.create();
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        String url = "https://127.0.0.1:" + start(server) + "/s";
        // The client sends an ordinary proxy GET for an https URL, and the proxy makes the TLS
        // connection itself.
        assertTrue(send(get(url, ""), 1).get(0).startsWith("200 GET /s "));
    }

    @Test
    void originFormNeedsTransparentOrOriginFormAllowed() throws Exception {
        // Origin form: the request line has only a path, and the target is given only in Host.
        String request = "GET /o HTTP/1.1\r\nHost: " + remote + "\r\n\r\n";
        List<String> r = send(request, 1);
        // By default this is refused with 503 and the connection is closed.
        assertTrue(r.get(0).startsWith("503 ") && r.get(0).contains("Consider enabling Transparent proxying"), r.get(0));
        assertEquals("closed", r.get(1));
        config.setTransparent(true);
        try {
            assertTrue(send(request, 1).get(0).startsWith("200 GET /o "));
            // an upgrade gets the ws scheme; the remote's refusal comes as it came
            logged.clear();
            assertTrue(send(request.replace("\r\n\r\n", "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n"), 1).get(0).startsWith("200 GET /o "));
            assertTrue(logged.poll(5, TimeUnit.SECONDS).startsWith("GET ws://" + remote + "/o 200"));
        } finally {
            config.setTransparent(false);
        }
        config.setOriginFormAllowed(true);
        try {
            assertTrue(send(request, 1).get(0).startsWith("200 GET /o "));
        } finally {
            config.setOriginFormAllowed(false);
        }
    }

    @Test
    void deniedClientGets403WithBodyDrainedUntilCloseIsAsked() throws IOException {
        String url = "http://" + remote + "/d";
        config.getAllowedClients().add("10.9.9.9");
        try {
            // A chunked POST, a 2500-byte POST, a GET asking to close, then one more GET that must
            // never be answered.
            List<String> r = send("POST " + url + " HTTP/1.1\r\nHost: x\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n0\r\n\r\n"
                    + "POST " + url + " HTTP/1.1\r\nHost: x\r\nContent-Length: 2500\r\n\r\n" + "x".repeat(2500)
                    + get(url, "Proxy-Connection: close\r\n") + get(url, ""), 3);
            assertTrue(r.get(0).startsWith("403 ") && r.get(0).contains("You are not allowed to use this proxy"), r.get(0));
            // Each request before the close gets the same 403, so the request bodies were read
            // past rather than taken as requests, and the fourth request gets no answer.
            assertEquals(List.of(r.get(0), r.get(0), r.get(0), "closed"), r);
            assertEquals("closed", send("GET " + url + " HTTP/1.0\r\n\r\n", 1).get(1));
        } finally {
            config.getAllowedClients().clear();
        }
    }

    @Test
    void failuresAnswer503WithTheReasonText() throws IOException {
        // Names under .invalid never resolve, nothing is expected to listen on port 1, and x is
        // not a port.
        assertTrue(send(get("http://no-such-host.invalid/", ""), 1).get(0).contains("The host name could not be resolved"));
        assertTrue(send(get("http://127.0.0.1:1/", ""), 1).get(0).contains("The remote host could not be connected to"));
        assertTrue(send(get("http://127.0.0.1:x/", ""), 1).get(0).contains("Malformed request URL"));
        config.setExternalProxyHost("127.0.0.1");
        config.setExternalProxyPort(1);
        try {
            assertTrue(send(get("http://" + remote + "/", ""), 1).get(0).contains("The external proxy could not be connected to"));
            config.setExternalProxyHost("no-such-host.invalid");
            assertTrue(send(get("http://" + remote + "/", ""), 1).get(0).contains("The external proxy's host name could not be resolved"));
            // a working external proxy is given absolute URLs
            config.setExternalProxyHost("127.0.0.1");
            // With the echo server acting as external proxy, the absolute URL arrives as its
            // request URI and is echoed back.
            config.setExternalProxyPort(Integer.parseInt(remote.split(":")[1]));
            assertTrue(send(get("http://elsewhere.invalid/e", ""), 1).get(0).startsWith("200 GET http://elsewhere.invalid/e "));
        } finally {
            config.setExternalProxyHost(null);
        }
    }

    @Test
    void throttlingHoldsTheCoveredHostsToTheBandwidth() throws IOException {
        var tc = CharlesContext.getInstance().getConfiguration().getThrottlingConfiguration();
        // 64 kbit/s down, with no latency; an upload bandwidth of 0 leaves uploads unlimited.
        tc.configure(new ThrottleSetting(64, 0, 0));
        manager.setThrottling(true);
        try {
            assertTrue(timeOfBig() >= 400); // 4000 bytes at 8000 bytes a second
            tc.setSelectedHosts(true);
            // Only hosts matching an enabled pattern are held, and example.* does not match
            // 127.0.0.1.
            tc.getHosts().getList().add(new ThrottleHost("example.*", true));
            assertTrue(timeOfBig() < 300);
            // 127.0.0.* covers the remote, so the limit applies again.
            tc.getHosts().getList().add(new ThrottleHost("127.0.0.*", true));
            assertTrue(timeOfBig() >= 400);
        } finally {
            manager.setThrottling(false);
        }
        // Turning throttling off reaches the next transfer too.
        assertTrue(timeOfBig() < 300);
    }

    static long timeOfBig() throws IOException {
        long start = System.currentTimeMillis();
        // The status "200 " plus 4000 body bytes makes 4004 characters.
        assertEquals(4004, send(get("http://" + remote + "/big", "Connection: close\r\n"), 1).get(0).length());
        return System.currentTimeMillis() - start;
    }

    @Test
    void badChunksWebSocketUrlsAndExtensionsParse() throws IOException {
        // A size that is not hex, and a body shorter than its declared 5 bytes, both throw.
        assertThrows(IOException.class, () -> new ChunkedInputStream(new ByteArrayInputStream("zz\r\n".getBytes(ISO_8859_1))).read());
        assertThrows(IOException.class, () -> new ChunkedInputStream(new ByteArrayInputStream("5\r\nab".getBytes(ISO_8859_1))).readAllBytes());
        // Both ports come from the scheme alone: wss gives 443, and ws gives 80 even with :81 in
        // the URL.
        assertEquals(443, UrlUtil.getDefaultPort(UrlUtil.parseUrl("wss://h/x")));
        assertEquals(80, UrlUtil.getDefaultPort(UrlUtil.parseUrl("ws://h:81/x")));
        WebSocketExtension[] e = WebSocketExtensionParser.parse(new String[]{
                "permessage-deflate; client_no_context_takeover; server_max_window_bits=\"10\", x-a", "x-b;q=\"1,2;3\""});
        // Three extensions: two from the first value, split at its unquoted comma, and one from
        // the second, whose quoted comma and semicolon stay inside the value.
        assertEquals(3, e.length);
        assertEquals("permessage-deflate", e[0].getName());
        // A parameter without = maps to null, and the quotes around 10 are stripped.
        assertEquals("{client_no_context_takeover=null, server_max_window_bits=10}", e[0].getParameters().toString());
        assertEquals("{q=1,2;3}", e[2].getParameters().toString());
    }

    @Test
    void opaqueTunnelPassesBytesUntilTheClientCloses() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // The remote reads three bytes, answers three, then records its next read, which is -1
        // once the client's close reaches it through the tunnel.
        int port = serve((s, in) -> {
            seen.add(new String(in.readNBytes(3), ISO_8859_1));
            write(s, "\u0017ok");
            seen.add(String.valueOf(in.read()));
        });
        try (Socket s = write(tunnel(port), "\u0016hi")) {
            assertEquals("\u0017ok", read(s, 3));
        }
        assertEquals("\u0016hi", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("-1", seen.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void requestsInTunnelAreAnsweredInTurnAndPortlessConnectRefused() throws Exception {
        logged.clear();
        send("CONNECT " + remote + " HTTP/1.1\r\n\r\n", 1); // the client closes without a request: one line
        // Waits so that any further CONNECT log line would have arrived before the lines are
        // counted.
        Thread.sleep(1000);
        // Takes the third space-separated field of each CONNECT line for this remote.
        assertEquals(List.of("connected"), logged.stream().filter(l -> l.startsWith("CONNECT " + remote + " ")).map(l -> l.split(" ")[2]).toList());
        // a later upgrade in the tunnel, refused, comes once and ends the tunnel
        List<String> r = send(get("http://" + remote + "/zero", "") + "CONNECT " + remote + " HTTP/1.1\r\n\r\n" + get("/one", "") + get("/two", "")
                + get("/u", "Upgrade: websocket\r\nConnection: Upgrade\r\n"), 5);
        // Requests inside the tunnel use origin form and share one remote connection (\1). The
        // upgrade the echo server refuses is answered, and then the connection closes.
        assertTrue(r.toString().matches("\\[200 GET /zero \\d+ , 200 , 200 GET /one (\\d+) , 200 GET /two \\1 , 200 GET /u \\1 , closed]"), r.toString());
        r = send("CONNECT 127.0.0.1 HTTP/1.1\r\n\r\n", 1);
        // A CONNECT target without a port is refused with 503.
        assertTrue(r.get(0).startsWith("503 ") && r.get(0).contains("didn't include a port"), r.get(0));
    }

    @Test
    void externalProxyPassesTunnelUntilItClosesAndItsRefusalComesAsItCame() throws Exception {
        // The odd header spacing shows the refusal is passed on exactly as it came.
        String refusal = "HTTP/1.1 407 Proxy Authentication Required\r\nX-Odd:spaced  \r\nContent-Length: 4\r\n\r\ndeny";
        int external = serve((s, in) -> {
            boolean refused = head(in).startsWith("CONNECT 127.0.0.1:1 ");
            write(s, refused ? refusal : "HTTP/1.1 200 OK\r\n\r\n");
            s.getOutputStream().write(refused ? new byte[0] : in.readNBytes(3));
        });
        config.setExternalProxyHost("127.0.0.1");
        config.setExternalProxyPort(external);
        // s is the refused client; t tunnels to port 2, and its bytes only reach the external
        // proxy, which echoes them.
        try (Socket s = connect("CONNECT 127.0.0.1:1 HTTP/1.1\r\n\r\n"); Socket t = write(tunnel(2), "\u0016hi")) {
            assertEquals("\u0016hi", read(t, 3));
            // The external proxy closing after its echo ends the tunnel for the client too.
            assertEquals(-1, t.getInputStream().read()); // the external proxy closed
            assertEquals(refusal, read(s, refusal.length()));
            // the refused client's connection stays open
            assertEquals(refusal, read(write(s, "CONNECT 127.0.0.1:1 HTTP/1.1\r\n\r\n"), refusal.length()));
        } finally {
            config.setExternalProxyHost(null);
        }
    }

    /** A frame with its length in the 7-, 16- or 64-bit form, masked when a mask is given. */
    static byte[] frame(int b0, byte[] payload, byte... mask) {
        int n = payload.length;
        // The second byte is the mask bit plus the 7-bit length, or 126 or 127 to announce a 16-
        // or 64-bit length. 14 bytes covers the largest header: 2 + 8 + 4.
        ByteBuffer b = ByteBuffer.allocate(n + 14).put((byte) b0).put((byte) ((mask.length > 0 ? 0x80 : 0) | (n < 126 ? n : n < 65536 ? 126 : 127)));
        (n < 126 ? b : n < 65536 ? b.putShort((short) n) : b.putLong(n)).put(mask);
        for (int i = 0; i < n; i++) {
            b.put((byte) (payload[i] ^ (mask.length > 0 ? mask[i & 3] : 0)));
        }
        // Trimmed to the bytes actually written.
        return Arrays.copyOf(b.array(), b.position());
    }

    @Test
    void webSocketFramesPassPlainAndInTunnelAndMessagesAreRecorded() throws Exception {
        byte[] mask = {1, 2, 3, 4};
        ByteArrayOutputStream up = new ByteArrayOutputStream();
        up.writeBytes(frame(0x81, "hi".getBytes(), mask));
        up.writeBytes(frame(0x82, new byte[300]));
        up.writeBytes(frame(0x02, "a".getBytes(), mask)); // fragment, a ping between, then the rest
        up.writeBytes(frame(0x89, "p".getBytes(), mask));
        // 0x80 is a final continuation frame; joined to the "a" fragment it makes one 70001-byte
        // message and uses the 64-bit length form.
        up.writeBytes(frame(0x80, new byte[70000], mask));
        ByteArrayOutputStream down = new ByteArrayOutputStream();
        // Raw deflate, without the zlib header, as permessage-deflate uses.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        for (int i = 0; i < 2; i++) { // the second refers to the first: the window is kept
            deflater.setInput("hello hello world".getBytes());
            byte[] buffer = new byte[100];
            // A sync flush ends with the same four bytes the pump appends, so the frame leaves
            // them out; 0xc1 marks a final, compressed text frame.
            down.writeBytes(frame(0xc1, Arrays.copyOf(buffer, deflater.deflate(buffer, 0, 100, Deflater.SYNC_FLUSH) - 4)));
        }
        down.writeBytes(frame(0x81, "plain".getBytes()));
        BlockingQueue<byte[]> seen = new LinkedBlockingQueue<>();
        int port = serve((s, in) -> {
            head(in);
            // The accept value is fixed to match the fixed key sent in the request below.
            // Extensions carry no parameters, so both compression windows are kept.
            write(s, "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"
                    + "Sec-WebSocket-Extensions: permessage-deflate\r\n\r\n");
            // The remote reads exactly the client's frames before sending its own.
            seen.add(in.readNBytes(up.size()));
            down.writeTo(s.getOutputStream());
        });
        String upgrade = " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n";
        for (int i = 0; i < 2; i++) {
            logged.clear();
            // The first pass upgrades with an absolute URL to the proxy; the second upgrades in
            // origin form inside a CONNECT tunnel.
            try (Socket s = i == 0 ? connect("GET http://127.0.0.1:" + port + "/" + upgrade) : write(tunnel(port), "GET /" + upgrade)) {
                assertTrue(head(s.getInputStream()).startsWith("HTTP/1.1 101 "));
                up.writeTo(s.getOutputStream());
                assertArrayEquals(down.toByteArray(), s.getInputStream().readNBytes(down.size()));
                assertArrayEquals(up.toByteArray(), seen.poll(5, TimeUnit.SECONDS));
            }
            String log = "";
            while (!log.contains(" 101 request ")) { // logged when the pumps are done
                log += logged.poll(5, TimeUnit.SECONDS).concat("\n");
            }
            // > marks client frames and < marks server frames. The ping sent between fragments is
            // logged on its own, and the fragments are logged as one 70001-byte message.
            assertTrue(log.matches("(?s).*> opcode 1 2 B hi\n.*> opcode 2 300 B\n.*> opcode 9 1 B\n.*> opcode 2 70001 B\n.*"), log);
            // Both compressed frames inflate to the same 17 bytes; the second inflates correctly
            // only because the window was kept.
            assertTrue(log.matches("(?s).*(< opcode 1 17 B hello hello world\n.*){2}< opcode 1 5 B plain\n.*"), log);
            assertTrue(log.contains("+" + up.size() + " B response ") && log.contains("+" + down.size() + " B\n"), log);
        }
    }
}
