/*
 * Sends one stream's message as frames: writeHeaders encodes the block and splits it into a
 * HEADERS or PUSH_PROMISE frame plus CONTINUATION frames, write sends DATA only within both this
 * stream's window and the endpoint's connection window, and close sends END_STREAM. The endpoint
 * is the monitor for flow control, and windowUpdate and abort wake writers blocked on it. The
 * source endpoint's pending set orders stream openings, and writeHeaders and close each remove the
 * stream's id and wake the other waiters. Subclasses change the stream id, frame type and payload
 * used for the headers.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.IOException;
import java.io.InterruptedIOException;

import static com.xk72.proxy.http2.Http2ProxyHandler.Http2EndPoint.EndPointType.*;

/**
 * Writes one stream's message to an endpoint as HEADERS and DATA frames; close() ends the stream.
 */
public class Http2OutputStream extends HttpOutputStream {
    /**
     * 16384 is the HTTP/2 default maximum frame size, so header fragments and DATA frames are cut
     * to it.
     */
    private static final int MAX_FRAME = 16384;

    private final HeaderBlockWriter encoder;
    private final int streamId;
    private final Http2InputStream input;
    private final Http2ProxyHandler.Http2EndPoint endPoint;
    /**
     * The stream's send window, read and changed only under the endpoint lock.
     */
    private int window;
    private long sent;
    private boolean headersSent;
    private volatile boolean ended;
    volatile boolean aborted;
    // the peer knows the stream: it opened it, or its headers or promise went out
    volatile boolean open;

    public Http2OutputStream(HeaderBlockWriter encoder, int streamId, Http2InputStream input, Http2ProxyHandler.Http2EndPoint endPoint) {
        super(endPoint.getOutput());
        this.encoder = encoder;
        this.streamId = streamId;
        this.input = input;
        this.endPoint = endPoint;
        this.window = endPoint.peerWindow;
        // An odd id in a stream written to the client means the client opened it; for example, id
        // 3 starts open and id 2 does not.
        this.open = endPoint.type == CLIENT && (streamId & 1) == 1;
    }

    // the stream the headers are about
    public int getHeadersStreamId() {
        return headersStreamId();
    }

    protected int headersStreamId() {
        return streamId;
    }

    // whether the headers are still worth sending
    protected boolean sendsHeaders() {
        return true;
    }

    protected Frame.Type headersType() {
        return Frame.Type.HEADERS;
    }

    // the side the stream came from, which keeps the order streams open in
    protected Http2ProxyHandler.Http2EndPoint source() {
        return endPoint.other;
    }

    // the headers frame's payload for an encoded block
    protected byte[] headersPayload(byte[] data) {
        return data;
    }

    public long getBytesSent() {
        return sent;
    }

    public void windowUpdate(int delta) {
        synchronized (endPoint) {
            window += delta;
            endPoint.notifyAll();
        }
    }

    public void abort() {
        aborted = true;
        // The zero update only wakes blocked writers under the lock so they see the abort and
        // throw.
        windowUpdate(0);
    }

    // a stream the proxy opens on the peer waits for those before it; one never opened there is dropped
    public void writeHeaders(HttpFields fields, boolean flush) throws IOException {
        Http2ProxyHandler.Http2EndPoint source = source();
        int id = getHeadersStreamId();
        Http2StreamHandle handle = source.streams.get(id);
        // A push promise, or any request sent to the server, opens a stream on the peer, so it
        // must keep the order.
        boolean opener = headersType() == Frame.Type.PUSH_PROMISE || endPoint.type == SERVER;
        synchronized (source) {
            // With pending {3, 5}, stream 5 waits here until 3 has been removed.
            while (opener && !aborted && source.pending.contains(id) && source.pending.first() < id) {
                await(source);
            }
            boolean send = !aborted && sendsHeaders() && (opener || !source.pending.contains(id));
            if (send) {
                // END_STREAM rides on the first frame only when the input has already ended, and
                // END_HEADERS only on the last; a 40000-byte block goes out as frames of 16384,
                // 16384 and 7232 bytes.
                boolean end = headersType() == Frame.Type.HEADERS && input.isEndOfInput();
                // The output lock keeps the CONTINUATION frames contiguous and makes the encoding
                // order match the send order, which the HPACK table depends on.
                synchronized (endPoint.getOutput()) {
                    byte[] block = headersPayload(encoder.encode(fields));
                    int off = 0;
                    do {
                        int n = Math.min(block.length - off, MAX_FRAME);
                        byte flags = (byte) ((off == 0 && end ? Frame.FLAG_END_STREAM : 0) | (off + n == block.length ? Frame.FLAG_END_HEADERS : 0));
                        Frame.send(endPoint, new Frame(off == 0 ? headersType() : Frame.Type.CONTINUATION, flags, streamId, block, off, n));
                        off += n;
                    } while (off < block.length);
                }
                headersSent = true;
                ended |= end;
                if (handle != null) {
                    handle.output.open = true;
                }
            }
            // When a stream leaves the pending set without its headers, its paired output is
            // aborted.
            if (source.pending.remove(id) && !send && handle != null) {
                handle.output.abort();
            }
            source.notifyAll();
        }
    }

    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int n; len > 0; off += n, len -= n) {
            synchronized (endPoint) {
                while (!aborted && !ended && (window <= 0 || endPoint.sendWindow <= 0)) {
                    await(endPoint);
                }
                if (aborted || ended) {
                    throw new IOException("HTTP/2 stream " + streamId + " is closed");
                }
                // With len 20000, a stream window of 10000 and a connection window of 50000, 10000
                // bytes go now and the loop waits for an update.
                n = Math.min(Math.min(len, MAX_FRAME), Math.min(window, endPoint.sendWindow));
                window -= n;
                endPoint.sendWindow -= n;
            }
            // The frame is sent outside the endpoint lock so window updates can still get in.
            Frame.send(endPoint, new Frame(Frame.Type.DATA, (byte) 0, streamId, b, off, n));
            sent += n;
        }
    }

    // ends the stream once the pushes promised so far are out; one the peer knows without headers is reset
    public void close() throws IOException {
        Http2ProxyHandler.Http2EndPoint source = source();
        Http2StreamHandle handle = source.streams.get(getHeadersStreamId());
        synchronized (source) {
            boolean dropped = source.pending.remove(getHeadersStreamId()) && handle != null;
            // On the client side, the end of the stream waits until every pending promise has gone
            // out or been dropped.
            while (endPoint.type == CLIENT && !source.pending.isEmpty()) {
                await(source);
            }
            if (dropped) {
                handle.output.abort();
            }
            source.notifyAll();
        }
        // A stream whose headers are not HEADERS frames is not ended here.
        if (ended || aborted || headersType() != Frame.Type.HEADERS) {
            return;
        }
        ended = true;
        if (headersSent) {
            Frame.send(endPoint, new Frame(Frame.Type.DATA, Frame.FLAG_END_STREAM, streamId, new byte[0], 0, 0));
        } else if (open) {
            // 2 is the HTTP/2 INTERNAL_ERROR code.
            endPoint.send(Frame.Type.RST_STREAM, streamId, 2);
        }
    }

    private static void await(Object monitor) throws InterruptedIOException {
        try {
            monitor.wait();
        } catch (InterruptedException e) {
            // Turning the interrupt into an IOException lets callers keep their IOException
            // signatures.
            throw new InterruptedIOException();
        }
    }
}
