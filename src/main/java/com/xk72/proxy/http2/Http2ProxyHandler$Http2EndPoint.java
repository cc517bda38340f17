package com.xk72.proxy.http2;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One side of an HTTP/2 channel: its connection, header coding, flow-control windows and streams.
 */
public class Http2ProxyHandler$Http2EndPoint {
    private static final int DEFAULT_WINDOW = 65535;

    final Http2ProxyHandler$Http2EndPoint$EndPointType type;
    final HttpInputStream in;
    private final HttpOutputStream out;
    final HeaderBlockReader reader = new HeaderBlockReader();
    final QjUe encoder = new QjUe();
    // by stream id: the input this side feeds, with the output to the other side
    final Map<Integer, Http2StreamHandle> streams = new ConcurrentHashMap<>();
    // streams this side started that are still to be opened on the other side, in order
    final TreeSet<Integer> pending = new TreeSet<>();
    Http2ProxyHandler$Http2EndPoint other;
    volatile boolean closed;
    // the last stream id of a GOAWAY sent or received, -1 while open
    volatile int goAway = -1;

    // the peer's initial stream window and the connection's send window; the initial window the peer was given
    int peerWindow = DEFAULT_WINDOW;
    int sendWindow = DEFAULT_WINDOW;
    private int localWindow = DEFAULT_WINDOW;
    // connection bytes received but not credited
    private int received;

    Http2ProxyHandler$Http2EndPoint(Http2ProxyHandler$Http2EndPoint$EndPointType type, HttpInputStream in, HttpOutputStream out) {
        this.type = type;
        this.in = in;
        this.out = out;
    }

    public HttpOutputStream RgPH() {
        return out;
    }

    public int twLa() {
        return goAway;
    }

    public int ZaTZ() {
        return localWindow / 2;
    }

    // counts bytes received on a stream (0: none), crediting the connection, and the stream when forced or at ZaTZ()
    public synchronized int DdNM(int streamId, int bytes, int window, boolean force) {
        received += bytes;
        if (received >= DEFAULT_WINDOW / 2) {
            send(Frame$Type.WINDOW_UPDATE, 0, received);
            received = 0;
        }
        window += bytes;
        if (streamId != 0 && window > 0 && (force || window >= ZaTZ())) {
            send(Frame$Type.WINDOW_UPDATE, streamId, window);
            return 0;
        }
        return window;
    }

    // passes credit the other side gave on, as far as bytes received are uncredited
    public int twLa(int streamId, int bytes, int window, boolean flush) {
        int credit = Math.min(bytes, window);
        if (credit > 0) {
            send(Frame$Type.WINDOW_UPDATE, streamId, credit);
        }
        return window - credit;
    }

    void send(Frame$Type type, int streamId, int value) {
        byte[] payload = new byte[4];
        Frame.writeInt(payload, 0, value);
        Frame.send(this, new Frame(type, (byte) 0, streamId, payload, 0, 4));
    }

    synchronized void credit(int bytes) {
        sendWindow += bytes;
        notifyAll();
    }

    // the settings of a SETTINGS frame: the peer's own, or (local) those the peer was sent
    void settings(byte[] frame, boolean local) {
        for (int i = 9; i + 6 <= frame.length; i += 6) {
            int id = Frame.readInt(frame, i) >>> 16;
            int value = Frame.readInt(frame, i + 2);
            if (id == 1 && local) {
                reader.setMaxHeaderTableSize(value);
            } else if (id == 1) {
                encoder.setMaxHeaderTableSize(value);
            } else if (id == 4 && local) {
                localWindow = value;
            } else if (id == 4) {
                int delta = value - peerWindow;
                peerWindow = value;
                for (Http2StreamHandle handle : other.streams.values()) {
                    handle.output.DdNM(delta);
                }
            }
        }
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
