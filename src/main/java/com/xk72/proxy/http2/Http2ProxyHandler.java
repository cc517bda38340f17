/*
 * Relays an HTTP/2 connection inside a CONNECT tunnel. handle() takes the client's preface,
 * answers with an empty SETTINGS and sends the preface to the remote. It relays the client's first
 * frame, then reads the remote on a new thread and the client on the caller's thread. Each frame
 * goes through receive(): connection-level frames are handled per endpoint, and stream frames are
 * routed through the two endpoints' stream maps, keyed by the same id. A client HEADERS frame for
 * an unknown stream, or a PUSH_PROMISE, calls start(), which runs that stream as its own
 * transaction. When either reader ends, both endpoints are marked closed and the streams left on
 * both sides are aborted.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.HttpProxyHandler;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.TimedInputStream;

import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import static com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint.EndPointType.*;

/**
 * Relays an HTTP/2 channel in a CONNECT tunnel, each stream (same id on both sides) a transaction of its own.
 */
public class Http2ProxyHandler {
    private static final Logger LOG = Logger.getLogger(Http2ProxyHandler.class.getName());

    private final ProxyModel model;
    private final HttpProxyHandler handler;
    private final ProxyEvent connectEvent;
    private final Connection connection;
    private final ClientConnection client;
    private final ConnectRemoteConnection remote;
    private final Http2EndPoint clientEndPoint;
    private final Http2EndPoint serverEndPoint;

    public Http2ProxyHandler(ProxyModel model, HttpProxyHandler handler, ProxyEvent connectEvent, Connection connection, ClientConnection client,
                             ConnectRemoteConnection remote) {
        this.model = model;
        this.handler = handler;
        this.connectEvent = connectEvent;
        this.connection = connection;
        this.client = client;
        this.remote = remote;
        // Both inputs are TimedInputStreams, so the time the first bytes of a read arrived is
        // noted for each side.
        clientEndPoint = new Http2EndPoint(CLIENT, new TimedInputStream(client.getInputStream()), client.getOutputStream());
        serverEndPoint = new Http2EndPoint(SERVER, new TimedInputStream(remote.getInputStream()), remote.getOutputStream());
        // Each endpoint points at the other, so receive() can forward frames across and read() can
        // close both sides together.
        clientEndPoint.other = serverEndPoint;
        serverEndPoint.other = clientEndPoint;
    }

    public void handle() throws IOException {
        // Only the preface's length in bytes is consumed; the remote gets the proxy's own copy of
        // HTTP2_PREFACE a few lines below.
        clientEndPoint.in.readFully(new byte[ClientConnection.HTTP2_PREFACE.length], 0, ClientConnection.HTTP2_PREFACE.length);
        // An empty SETTINGS frame on stream 0 is the proxy's own server preface to the client.
        Frame.send(clientEndPoint, new Frame(Frame.Type.SETTINGS, (byte) 0, 0, new byte[0], 0, 0));
        // the client's first SETTINGS follow the preface to the remote
        serverEndPoint.getOutput().write(ClientConnection.HTTP2_PREFACE);
        // The frame after the preface is handled here, before either reader starts. receive()
        // copies the client's SETTINGS to the remote, so they reach it right after the preface.
        receive(clientEndPoint, Frame.read(clientEndPoint.in, new byte[Frame.HEADER_LENGTH]));
        model.connectFinished(connectEvent);

        // handle() returns only once both readers have ended: the client reader runs on this
        // thread and the remote reader is joined.
        Thread server = new Thread(() -> read(serverEndPoint), "HTTP/2 " + connectEvent);
        server.start();
        read(clientEndPoint);
        try {
            server.join();
        } catch (InterruptedException e) {
            // the channel is closed already
        }
    }

    // a stream's transaction has reached the remote
    void transactionStarted(ProxyEvent event) {
        event.setSslInfo(connectEvent);
    }

    /**
     * Loops until reading or relaying throws, which includes end of stream. The failure is logged
     * at FINE and is not rethrown.
     */
    private void read(Http2EndPoint endPoint) {
        byte[] header = new byte[Frame.HEADER_LENGTH];
        try {
            while (true) {
                Frame frame;
                try {
                    // The header buffer is reused for every frame this reader reads.
                    frame = Frame.read(endPoint.in, header);
                } catch (IllegalArgumentException e) {
                    // frames of unknown types are ignored
                    continue;
                }
                receive(endPoint, frame);
            }
        } catch (Exception e) {
            LOG.log(Level.FINE, "HTTP/2 " + endPoint + " connection ended: " + e, e);
        } finally {
            // Both flags are set, whichever side ended, so Http2RemoteConnection.isConnected()
            // turns false for every stream.
            endPoint.closed = true;
            endPoint.other.closed = true;
            try {
                remote.close();
                // closes the socket without waiting for a writer
                client.getInputStream().close();
            } catch (IOException e) {
                // closed already
            }
            // Error code 8 is CANCEL in HTTP/2, and the ending side's type is passed along.
            // Streams whose transactions already finished have been removed from the maps by
            // start()'s threads.
            Stream.concat(endPoint.streams.values().stream(), endPoint.other.streams.values().stream()).forEach(handle -> handle.abort(8, endPoint.type));
        }
    }

    /**
     * handle is the entry of the side that sent the frame: its input, with the output to the other
     * side. peer is the other side's entry for the same id, whose output writes back to this side.
     */
    private void receive(Http2EndPoint endPoint, Frame frame) throws IOException {
        Http2EndPoint other = endPoint.other;
        int id = frame.getStreamId();
        byte[] data = frame.getBuffer();
        Http2StreamHandle handle = endPoint.streams.get(id);
        Http2StreamHandle peer = other.streams.get(id);
        switch (frame.getType()) {
            case DATA:
                if (handle != null) {
                    handle.receive(frame);
                } else {
                    // DATA for a stream no longer mapped still counts toward the connection
                    // window. Stream id 0 means no stream-level WINDOW_UPDATE is sent.
                    endPoint.countReceived(0, frame.getPayloadLength(), 0, false);
                }
                break;
            case HEADERS:
            case PUSH_PROMISE:
            case CONTINUATION:
                // A header block may span a HEADERS or PUSH_PROMISE frame and CONTINUATION frames.
                // On null, nothing is passed on for this frame.
                Http2Fields fields = endPoint.reader.readHeaders(frame);
                if (fields == null) {
                    break;
                }
                fields.setReceiveTime(frame.getTimestamp());
                boolean end = endPoint.reader.isEndStream();
                if (fields.isPushPromise()) {
                    // The promised stream becomes a transaction of its own, with end true because
                    // a promised request has no body. The stream the promise came on is its
                    // associated stream.
                    start(endPoint.reader.getPromisedStreamId(), fields, true, id);
                } else if (handle != null && fields.getFirstLine() == null) {
                    // trailers: only the end of the stream is passed on
                    if (end) {
                        handle.stream.receiveData(new byte[0]);
                    }
                } else if (handle != null) {
                    handle.addHeaders(fields, end);
                } else if (endPoint == clientEndPoint) {
                    // Only the client opens streams with HEADERS; HEADERS from the server for an
                    // unmapped id are dropped.
                    start(id, fields, end, 0);
                }
                break;
            case RST_STREAM:
                int errorCode = Frame.readInt(data, Frame.HEADER_LENGTH);
                // relay is computed before the aborts run, so it reflects the output as it was
                // when the reset arrived.
                boolean relay = handle != null && handle.output.open && !handle.output.aborted;
                if (peer != null) {
                    peer.abort(errorCode, endPoint.type);
                }
                if (handle != null) {
                    handle.abort(errorCode, endPoint.type);
                }
                if (relay) {
                    // The reset goes on to the other side only if this stream's output to it was
                    // still open and not aborted.
                    other.send(Frame.Type.RST_STREAM, id, errorCode);
                }
                break;
            case SETTINGS:
                if (!frame.hasFlag(Frame.FLAG_ACK)) {
                    // The proxy ACKs each side's SETTINGS itself. The client's settings also go to
                    // the remote as the proxy's own, but the remote's settings stay with the
                    // proxy.
                    endPoint.settings(data, false);
                    if (endPoint == clientEndPoint) {
                        // the remote gets the client's settings as the proxy's own
                        serverEndPoint.settings(data, true);
                        Frame.send(serverEndPoint, new Frame(Frame.Type.SETTINGS, (byte) 0, 0, data, Frame.HEADER_LENGTH, frame.getPayloadLength()));
                    }
                    // The ACK reuses the buffer but has payload length 0.
                    Frame.send(endPoint, new Frame(Frame.Type.SETTINGS, Frame.FLAG_ACK, 0, data, Frame.HEADER_LENGTH, 0));
                }
                break;
            case PING:
                if (!frame.hasFlag(Frame.FLAG_ACK)) {
                    // PINGs are answered by the proxy with the same payload and are not relayed.
                    Frame.send(endPoint, new Frame(Frame.Type.PING, Frame.FLAG_ACK, 0, data, Frame.HEADER_LENGTH, frame.getPayloadLength()));
                }
                break;
            case GOAWAY:
                // Both endpoints take the last stream id, so streams on either side see the
                // channel as going away. The GOAWAY payload is copied to the other side unchanged.
                endPoint.goAway = other.goAway = Frame.readStreamId(data, Frame.HEADER_LENGTH);
                Frame.send(other, new Frame(Frame.Type.GOAWAY, (byte) 0, 0, data, Frame.HEADER_LENGTH, frame.getPayloadLength()));
                break;
            case WINDOW_UPDATE:
                if (id == 0) {
                    // Stream 0 raises this side's connection send window. A stream update credits
                    // the peer entry's output, which is the one that writes to this side.
                    endPoint.credit(Frame.readStreamId(data, Frame.HEADER_LENGTH));
                } else if (peer != null) {
                    peer.windowUpdate(Frame.readStreamId(data, Frame.HEADER_LENGTH));
                }
                break;
            default:
                // PRIORITY is advisory
        }
    }

    /**
     * Sets up one stream on both sides under the same id. clientIn takes what the client sends and
     * serverIn what the remote sends. Each map entry pairs a side's input with the output toward
     * the other side. The transaction then runs on a thread of its own.
     */
    private void start(int id, Http2Fields fields, boolean end, int associatedStreamId) {
        boolean push = fields.isPushPromise();
        Http2InputStream clientIn = new Http2InputStream(connection, id, clientEndPoint);
        Http2InputStream serverIn = new Http2InputStream(connection, id, serverEndPoint);
        // The fields become the stream's request headers, even for a push, where they came from
        // the remote's promise.
        clientIn.addHeaders(fields, end);
        Http2EndPoint opener = push ? serverEndPoint : clientEndPoint;
        synchronized (opener) {
            // The id is queued in order on the side that opened the stream. The lock guards the
            // TreeSet, which stream threads also use.
            opener.pending.add(id);
        }
        Http2OutputStream clientOut = new Http2OutputStream(clientEndPoint.encoder, id, serverIn, clientEndPoint);
        // For a push, the output that carries the request uses the client's encoder and the
        // associated stream id instead of writing to the remote.
        Http2OutputStream serverOut = push ? new PushPromiseOutputStream(clientEndPoint.encoder, associatedStreamId, id, clientIn, clientEndPoint, serverIn, serverEndPoint)
                : new Http2OutputStream(serverEndPoint.encoder, id, clientIn, serverEndPoint);
        clientEndPoint.streams.put(id, new Http2StreamHandle(clientIn, serverOut));
        serverEndPoint.streams.put(id, new Http2StreamHandle(serverIn, clientOut));
        new Thread(() -> {
            try {
                // The stream's pipes pass for a client connection and a remote connection, so
                // HttpProxyHandler processes the stream like any other transaction. The relay
                // reports back to transactionStarted().
                handler.processClientConnection(new ClientConnection(null, client.getAddress(), clientIn, clientOut),
                        new Http2RemoteConnection(connection, remote.getHost(), remote.getPort(), serverIn, serverOut, serverEndPoint, new ProxyEventRelay(this)),
                        connection);
            } catch (ProxyException e) {
                LOG.log(Level.WARNING, "HTTP/2 stream " + id + ": " + e, e);
            } finally {
                // Removal happens even when processing fails. Later DATA for this id then only
                // counts toward connection credit.
                clientEndPoint.streams.remove(id);
                serverEndPoint.streams.remove(id);
            }
        }, "HTTP/2 stream " + id + " " + connectEvent).start();
    }

    /**
     * One side of an HTTP/2 channel: its connection, header coding, flow-control windows and streams.
     */
    public static class Http2EndPoint {
        /**
         * 65535 is HTTP/2's default initial window size, both for streams and for the connection.
         */
        private static final int DEFAULT_WINDOW = 65535;

        final EndPointType type;
        final HttpInputStream in;
        private final HttpOutputStream out;
        /**
         * Header compression state is kept per direction: reader decodes blocks from this side,
         * and encoder encodes blocks written to it.
         */
        final HeaderBlockReader reader = new HeaderBlockReader();
        final HeaderBlockWriter encoder = new HeaderBlockWriter();
        // by stream id: the input this side feeds, with the output to the other side
        final Map<Integer, Http2StreamHandle> streams = new ConcurrentHashMap<>();
        // streams this side started that are still to be opened on the other side, in order
        final TreeSet<Integer> pending = new TreeSet<>();
        /**
         * Set once, right after both endpoints are built.
         */
        Http2EndPoint other;
        volatile boolean closed;
        // the last stream id of a GOAWAY sent or received, -1 while open
        volatile int goAway = -1;

        // the peer's initial stream window and the connection's send window; the initial window the peer was given
        int peerWindow = DEFAULT_WINDOW;
        int sendWindow = DEFAULT_WINDOW;
        /**
         * The initial stream window this side's peer was sent in the client's forwarded settings.
         * Half of it is the stream update threshold.
         */
        private int localWindow = DEFAULT_WINDOW;
        // connection bytes received but not credited
        private int received;

        Http2EndPoint(EndPointType type, HttpInputStream in, HttpOutputStream out) {
            this.type = type;
            this.in = in;
            this.out = out;
        }

        public HttpOutputStream getOutput() {
            return out;
        }

        public int getGoAway() {
            return goAway;
        }

        public int getUpdateThreshold() {
            // With the default window, 65535 / 2 gives a threshold of 32767 bytes.
            return localWindow / 2;
        }

        // counts bytes received on a stream (0: none), crediting the connection, and the stream when forced or at getUpdateThreshold()
        public synchronized int countReceived(int streamId, int bytes, int window, boolean force) {
            // The connection is credited at a fixed 32767 bytes, whatever localWindow is. For
            // example, 20000 plus 15000 received crosses it, so one update of 35000 is sent and
            // the count is reset.
            received += bytes;
            if (received >= DEFAULT_WINDOW / 2) {
                send(Frame.Type.WINDOW_UPDATE, 0, received);
                received = 0;
            }
            window += bytes;
            // window > 0 avoids a zero increment, which HTTP/2 forbids. For example, window 10000
            // with 20000 bytes gives 30000, which is below 32767, so 30000 is returned for the
            // caller to keep. A later 5000 bytes makes 35000, an update of 35000 is sent, and 0 is
            // returned.
            if (streamId != 0 && window > 0 && (force || window >= getUpdateThreshold())) {
                send(Frame.Type.WINDOW_UPDATE, streamId, window);
                return 0;
            }
            return window;
        }

        // passes credit the other side gave on, as far as bytes received are uncredited
        public int passCredit(int streamId, int bytes, int window, boolean flush) {
            // Credit never exceeds what is still uncredited. For example, bytes 1000 with window
            // 600 sends 600 and returns 0, while bytes 300 with window 600 sends 300 and returns
            // 300.
            int credit = Math.min(bytes, window);
            if (credit > 0) {
                send(Frame.Type.WINDOW_UPDATE, streamId, credit);
            }
            return window - credit;
        }

        void send(Frame.Type type, int streamId, int value) {
            // A 4-byte payload fits both the WINDOW_UPDATE increment and the RST_STREAM error
            // code.
            byte[] payload = new byte[4];
            Frame.writeInt(payload, 0, value);
            Frame.send(this, new Frame(type, (byte) 0, streamId, payload, 0, 4));
        }

        synchronized void credit(int bytes) {
            // notifyAll wakes any thread waiting on this endpoint's monitor for more send window.
            sendWindow += bytes;
            notifyAll();
        }

        // the settings of a SETTINGS frame: the peer's own, or (local) those the peer was sent
        void settings(byte[] frame, boolean local) {
            // Each setting is 6 bytes, a 2-byte id then a 4-byte value, starting after the frame
            // header. The loop is bound by the buffer's length.
            for (int i = Frame.HEADER_LENGTH; i + 6 <= frame.length; i += 6) {
                // Reading 4 bytes at i and shifting right by 16 leaves just the 2-byte id.
                int id = Frame.readInt(frame, i) >>> 16;
                int value = Frame.readInt(frame, i + 2);
                // Id 1 is HEADER_TABLE_SIZE and id 4 is INITIAL_WINDOW_SIZE. A table size the peer
                // was sent limits decoding from it, while the peer's own table size limits
                // encoding to it.
                if (id == 1 && local) {
                    reader.setMaxHeaderTableSize(value);
                } else if (id == 1) {
                    encoder.setMaxHeaderTableSize(value);
                } else if (id == 4 && local) {
                    localWindow = value;
                } else if (id == 4) {
                    // The change applies to every open stream's output toward this side. For
                    // example, going from 65535 to 131070 adds 65535 to each, and shrinking gives
                    // a negative delta.
                    int delta = value - peerWindow;
                    peerWindow = value;
                    for (Http2StreamHandle handle : other.streams.values()) {
                        handle.output.windowUpdate(delta);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return type.toString();
        }

        /**
         * The side of the proxy an endpoint talks to.
         */
        public enum EndPointType {
            CLIENT, SERVER
        }
    }
}
