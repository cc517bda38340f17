/*
 * Tests the HTTP/2 side of the proxy. One test drives a hand-built client through the proxy to a
 * local Jetty h2c server, and three more call header-block parsing, stream end and reset handling,
 * and window-update counting directly. The client writes frames with send and an hpack encoder.
 * Each reply frame goes through next, which acknowledges SETTINGS, credits DATA and records
 * bodies, the push promise and stream ends in fields that the test then asserts on. The endPoint
 * has no input and writes its frames into sent, which flowControlCounting parses back.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Encoder;
import com.xk72.proxy.ProxyTestSupport;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import jakarta.servlet.http.*;

import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.junit.jupiter.api.Test;

import java.io.*;
import java.net.Socket;
import java.util.*;
import java.util.concurrent.*;

import static com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint.EndPointType.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

class Http2ProxyHandlerTest extends ProxyTestSupport {
    /**
     * The server handler adds each target it starts on, or "reset" when reading or writing its
     * stream fails; the test polls it to see what happened on stream 5.
     */
    private final BlockingQueue<String> held = new LinkedBlockingQueue<>();
    /**
     * DATA payloads by stream id, appended in arrival order by next; stream 3's entry holds the
     * "/echo" prefix before the echoed bytes.
     */
    private final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<>();
    /**
     * Set by next from a PUSH_PROMISE as promised id "on" carrying stream, e.g. "2 on 1".
     */
    private String promise;
    /**
     * One encoder keeps its dynamic table across calls, so header blocks must reach the proxy in
     * the order block built them.
     */
    private final Encoder encoder = new Encoder(4096);
    private Http2ProxyHandler.Http2EndPoint client;
    // the proxy credits the stream and the connection alike
    private int window = 65535;
    /**
     * Counts DATA frames carrying END_STREAM (flag 1); the channel test waits for three, from
     * streams 1, 2 and 3.
     */
    private int ended;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * A SERVER endpoint with no input stream, so only its writing side is used; every frame it
     * emits lands in sent.
     */
    private final Http2ProxyHandler.Http2EndPoint endPoint = new Http2ProxyHandler.Http2EndPoint(SERVER, null, new HttpOutputStream(sent));

    /** A client built on Frame and hpack, in a CONNECT tunnel through the proxy to a local server. */
    @Test
    void channel() throws Exception {
        Server server = new Server();
        // The h2c factory accepts cleartext HTTP/2 with prior knowledge, which the preface written
        // below starts.
        ServerConnector connector = new ServerConnector(server, new HTTP2CServerConnectionFactory(new HttpConfiguration()));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                base.setHandled(true);
                if (target.equals("/page")) {
                    // A request for /page also pushes /pushed, which arrives on a stream promised
                    // on stream 1.
                    request.newPushBuilder().path("/pushed").push();
                }
                try {
                    held.add(target);
                    response.getOutputStream().print(target);
                    // Writes the path and then echoes the request body, so the response only ends
                    // when the client ends its request; for /hold this blocks until the reset
                    // makes the read fail.
                    request.getInputStream().transferTo(response.getOutputStream());
                } catch (IOException e) {
                    held.add("reset");
                }
            }
        });
        server.start();
        try {
            // The connection preface must come before any frame.
            Socket socket = write(tunnel(connector.getLocalPort()), "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n");
            client = new Http2ProxyHandler.Http2EndPoint(CLIENT, new HttpInputStream(socket.getInputStream()), new HttpOutputStream(socket.getOutputStream()));
            // An empty SETTINGS frame keeps the defaults, including the 65535-byte initial windows
            // the upload loop counts on.
            send(Frame.Type.SETTINGS, 0, 0, new byte[0]);

            // Flags 5 end both headers and stream, so GET /page has no body; stream 3 stays open
            // for the upload.
            request(1, "GET", "/page", true);
            request(3, "POST", "/echo", false);
            byte[] body = new byte[1 << 20];
            new Random(1).nextBytes(body);
            // sent within the windows the proxy gives
            for (int off = 0, n; off < body.length; off += n) {
                // Each chunk is capped by the 16384 default frame size, what is left and the send
                // window; at 0, next runs until a WINDOW_UPDATE for stream 3 brings credit. With
                // 65535 of window that gives three full frames, one of 16383 bytes, then a wait.
                while ((n = Math.min(Math.min(16384, body.length - off), window)) <= 0) {
                    next();
                }
                // Only the frame reaching the end of the body sets END_STREAM.
                send(Frame.Type.DATA, off + n == body.length ? 1 : 0, 3, Arrays.copyOfRange(body, off, off + n));
                window -= n;
            }
            // Reading goes on so responses keep being credited and recorded until all three
            // streams end.
            while (ended < 3) {
                next();
            }
            assertEquals("2 on 1", promise);
            assertEquals("/page", bodies.get(1).toString(ISO_8859_1));
            assertEquals("/pushed", bodies.get(2).toString(ISO_8859_1));
            // The echo response starts with the 5 bytes of "/echo", written before the body.
            assertArrayEquals(body, Arrays.copyOfRange(bodies.get(3).toByteArray(), 5, 5 + body.length));

            held.clear();
            request(5, "POST", "/hold", false);
            // One byte without END_STREAM lets the server's read begin and then wait for more.
            send(Frame.Type.DATA, 0, 5, new byte[1]);
            assertEquals("/hold", held.poll(5, TimeUnit.SECONDS));
            // Error code 8 is CANCEL in HTTP/2; the server's blocked read must then fail, putting
            // "reset" in held.
            send(Frame.Type.RST_STREAM, 0, 5, new byte[]{0, 0, 0, 8});
            assertEquals("reset", held.poll(5, TimeUnit.SECONDS));

            send(Frame.Type.PING, 0, 0, "12345678".getBytes(ISO_8859_1));
            Frame frame;
            // Frames that arrive before the reply still pass through next.
            while ((frame = next()).getType() != Frame.Type.PING) {
            }
            // Flag 1 is ACK; the echoed 8 bytes sit after the 9-byte frame header in the buffer.
            assertTrue(frame.hasFlag((byte) 1));
            assertEquals("12345678", new String(frame.getBuffer(), 9, 8, ISO_8859_1));

            // GOAWAY with last stream 0 and error code 0; the proxy must then close the
            // connection, so reading ends in EOFException.
            send(Frame.Type.GOAWAY, 0, 0, new byte[8]);
            assertThrows(EOFException.class, () -> {
                while (true) {
                    next();
                }
            });
            // each stream is a transaction of its own, logged as its thread ends
            for (String line : new String[]{"GET http://127.0.0.1/page 200", "GET http://127.0.0.1/pushed 200",
                    "POST http://127.0.0.1/echo 200 request 9+1048576 B", "POST http://127.0.0.1/hold FAILED java.io.IOException: Stream cancelled by CLIENT"}) {
                // Log lines appear as stream threads end, so each is polled up to 50 times at 100
                // ms, about five seconds.
                for (int i = 0; i < 50 && !String.join("\n", logged).contains(line); i++) {
                    Thread.sleep(100);
                }
                assertTrue(String.join("\n", logged).contains(line), String.join("\n", logged));
            }
        } finally {
            server.stop();
        }
    }

    private void send(Frame.Type type, int flags, int stream, byte[] payload) {
        Frame.send(client, frame(type, flags, stream, payload));
    }

    private void request(int stream, String method, String path, boolean end) throws IOException {
        // Flags 5 are END_HEADERS with END_STREAM and 4 is END_HEADERS alone; the whole block goes
        // in one frame, with no CONTINUATION.
        send(Frame.Type.HEADERS, end ? 5 : 4, stream, block(":method", method, ":scheme", "http", ":authority", "127.0.0.1", ":path", path));
    }

    /**
     * Takes name, value pairs; an odd count runs past the array.
     */
    private byte[] block(String... fields) throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            // Passing false allows indexing, so a repeated field may be coded from the dynamic
            // table.
            encoder.encodeHeader(block, fields[i].getBytes(ISO_8859_1), fields[i + 1].getBytes(ISO_8859_1), false);
        }
        return block.toByteArray();
    }

    /** Answers SETTINGS, credits the data it receives and keeps the bodies and the promise. */
    private Frame next() throws IOException {
        // The 9-byte array is scratch for the frame header; the returned buffer holds header then
        // payload, hence offset 9 below.
        Frame frame = Frame.read(client.in, new byte[9]);
        int stream = frame.getStreamId();
        byte[] data = frame.getBuffer();
        // Only SETTINGS without the ACK flag are answered, so the proxy's own acks are not acked
        // back.
        if (frame.getType() == Frame.Type.SETTINGS && !frame.hasFlag((byte) 1)) {
            send(Frame.Type.SETTINGS, 1, 0, new byte[0]);
        } else if (frame.getType() == Frame.Type.WINDOW_UPDATE && stream == 3) {
            // Only stream 3 updates raise window; the proxy credits the connection alike, so one
            // count covers both.
            window += Frame.readInt(data, 9);
        } else if (frame.getType() == Frame.Type.DATA) {
            bodies.computeIfAbsent(stream, s -> new ByteArrayOutputStream()).write(data, 9, frame.getPayloadLength());
            byte[] credit = new byte[4];
            Frame.writeInt(credit, 0, frame.getPayloadLength());
            // Connection and stream both get the consumed length back so the proxy can send past
            // 65535 bytes; an empty frame, such as a bare END_STREAM, needs no credit.
            if (frame.getPayloadLength() > 0) {
                send(Frame.Type.WINDOW_UPDATE, 0, 0, credit);
                send(Frame.Type.WINDOW_UPDATE, 0, stream, credit);
            }
            ended += frame.hasFlag((byte) 1) ? 1 : 0;
        } else if (frame.getType() == Frame.Type.PUSH_PROMISE) {
            // The payload starts with the promised stream id, read with no padding expected.
            promise = Frame.readInt(data, 9) + " on " + stream;
        }
        return frame;
    }

    private static Frame frame(Frame.Type type, int flags, int stream, byte[]... parts) {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        Arrays.stream(parts).forEach(payload::writeBytes);
        // Concatenates the parts into one payload, letting tests spell out pad length, priority,
        // block and padding separately.
        return new Frame(type, (byte) flags, stream, payload.toByteArray(), 0, payload.size());
    }

    @Test
    void headerBlocks() throws IOException {
        byte[] bytes = block(":method", "GET", ":scheme", "http", ":authority", "a.b", ":path", "/c");
        // Below, flags 1|8|32 lack END_HEADERS: the payload is pad length 3, five priority bytes,
        // the first 9 block bytes and 3 pad bytes, so the reader returns null until a CONTINUATION
        // with flag 4 completes the block.
        HeaderBlockReader reader = new HeaderBlockReader();
        // END_STREAM, PADDED (3 bytes) and PRIORITY, continued
        assertNull(reader.readHeaders(frame(Frame.Type.HEADERS, 1 | 8 | 32, 1, new byte[]{3, 0, 0, 0, 0, 0}, Arrays.copyOf(bytes, 9), new byte[3])));
        Http2Fields request = reader.readHeaders(frame(Frame.Type.CONTINUATION, 4, 1, Arrays.copyOfRange(bytes, 9, bytes.length)));
        assertEquals("GET http://a.b/c HTTP/2.0", request.getFirstLine());
        // END_STREAM from the HEADERS frame is kept across the CONTINUATION.
        assertTrue(reader.isEndStream());
        // padded, promising stream 4
        assertTrue(reader.readHeaders(frame(Frame.Type.PUSH_PROMISE, 4 | 8, 1, new byte[]{2, 0, 0, 0, 4, (byte) 0x82, 0, 0})).isPushPromise());
        // That payload is pad length 2, promised id 4, a one-byte block and 2 pad bytes.
        assertEquals(4, reader.getPromisedStreamId());
        // A pad length of 9 with one byte left after it is rejected.
        assertThrows(IllegalArgumentException.class, () -> reader.readHeaders(frame(Frame.Type.HEADERS, 4 | 8, 1, new byte[]{9, 0})));
    }

    @Test
    void streamEndAndResets() throws IOException {
        Http2InputStream stream = new Http2InputStream(null, 1, endPoint);
        // END_STREAM and PADDED: pad length 1, data 'a', one pad byte, so only 'a' is readable
        // before the end.
        stream.receiveData(frame(Frame.Type.DATA, 1 | 8, 1, new byte[]{1, 'a', 0}));
        assertEquals('a', stream.read());
        assertEquals(-1, stream.read());
        assertThrows(EOFException.class, () -> stream.readHeaders(false));

        Http2InputStream failed = new Http2InputStream(null, 5, endPoint);
        // Reset code 2 makes reads throw an IOException naming the error, while code 0 below ends
        // them with EOFException.
        failed.onReset(2, SERVER);
        assertTrue(assertThrows(IOException.class, () -> failed.readHeaders(true)).getMessage().endsWith("INTERNAL_ERROR (0x2)"));
        Http2InputStream closed = new Http2InputStream(null, 7, endPoint);
        closed.onReset(0, SERVER);
        assertThrows(EOFException.class, closed::read);
    }

    @Test
    void flowControlCounting() throws IOException {
        // Two 20000-byte arrivals on stream 1: the first returns 20000 and sends nothing, the
        // second reaches 40000, past half of 65535, so connection and stream 1 are each credited
        // 40000 and 0 is returned. Stream 3 with true credits its 100 bytes at once, on the stream
        // only.
        assertEquals(20000, endPoint.countReceived(1, 20000, 0, false));
        assertEquals(0, endPoint.countReceived(1, 20000, 20000, false), "half the window reached");
        assertEquals(0, endPoint.countReceived(3, 100, 0, true));
        // credit given downstream passes on as far as bytes came
        assertEquals(0, endPoint.passCredit(1, 5000, 300, true));
        // With 5000 of credit against 300 bytes received only 300 is passed and 0 returned; with
        // 100 against 300, 100 is passed and 200 returned, as the 1:300 and 1:100 frames show.
        assertEquals(200, endPoint.passCredit(1, 100, 300, true));
        StringBuilder updates = new StringBuilder();
        // Reads back each WINDOW_UPDATE the endpoint wrote, as stream id and 4-byte increment.
        HttpInputStream in = new HttpInputStream(new ByteArrayInputStream(sent.toByteArray()));
        while (in.available() > 0) {
            Frame frame = Frame.read(in, new byte[9]);
            updates.append(frame.getStreamId()).append(':').append(Frame.readInt(frame.getBuffer(), 9)).append(' ');
        }
        assertEquals("0:40000 1:40000 3:100 1:300 1:100 ", updates.toString());
    }
}
