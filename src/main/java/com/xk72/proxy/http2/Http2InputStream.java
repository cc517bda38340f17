/*
 * Input side of one HTTP/2 stream. The connection code queues decoded header blocks and appends
 * DATA payloads to a pipe, while a consumer thread calls readHeaders and the read methods. End of
 * stream, close and reset all go through markClosed, which ends the pipe and queues END_MARKER, so
 * a readHeaders blocked in take wakes and throws EOFException or the reset's IOException. Credit
 * given through addWindowUpdate is held until the first header block is taken, then passed to the
 * endpoint. Received bytes are counted through countReceived into window.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.Connection;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.PipeInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.SneakyThrows;

public final class Http2InputStream extends HttpInputStream {
    /**
     * A queue sentinel that is compared by identity only.
     */
    private static final HeaderBlock END_MARKER = new HeaderBlock(null, false);

    private final int streamId;
    private final Http2ProxyHandler.Http2EndPoint endPoint;
    private final BlockingQueue<HeaderBlock> queue = new LinkedBlockingQueue<HeaderBlock>();
    private final PipeInputStream buffer;

    private volatile boolean receiving = true;
    private volatile boolean closed = false;
    private volatile boolean inputComplete = false;
    private volatile int errorCode = -1;
    private volatile Object resetBy = null;
    private volatile boolean started = false;
    /**
     * Guarded by this object's lock. It is set to null once started becomes true, and
     * addWindowUpdate checks started under the same lock, so nothing is added after that.
     */
    private List<Integer> pendingWindowUpdates = new ArrayList<Integer>(1);
    private int window = 0;
    private Connection connection;

    public Http2InputStream(Connection connection, int streamId, Http2ProxyHandler.Http2EndPoint endPoint) {
        // The pipe is kept in buffer so the frame reader can append to the stream that the
        // superclass reads from.
        super(new PipeInputStream(28960));
        this.streamId = streamId;
        this.endPoint = endPoint;
        this.buffer = (PipeInputStream) in;
    }

    private int getStreamId() {
        return streamId;
    }

    private Http2ProxyHandler.Http2EndPoint getEndPoint() {
        return endPoint;
    }

    public void addHeaders(Http2Fields fields, boolean endStream) {
        try {
            // New headers are refused with IllegalStateException while body bytes are still
            // unread. An IOException from available is ignored.
            if (available() > 0) {
                throw new IllegalStateException();
            }
        } catch (IOException e) {}

        queue.add(new HeaderBlock(fields, endStream));
    }

    /**
     * Runs its body only once. Held updates go out with queued set to true, so passCredit's last
     * argument is false for them.
     */
    private synchronized void flushPendingWindows() {
        if (!started) {
            started = true;
            for (Integer n : pendingWindowUpdates) {
                sendWindowUpdate(n, true);
            }
            pendingWindowUpdates = null;
        }
    }

    public void addWindowUpdate(int bytes) {
        // Credit that arrives after the stream has closed or finished its input is dropped.
        if (closed || inputComplete) return;

        synchronized (this) {
            if (started) sendWindowUpdate(bytes, false);
            else pendingWindowUpdates.add(bytes);
        }
    }

    private void sendWindowUpdate(int bytes, boolean queued) {
        try {
            // passCredit returns the new window value, which replaces the old one. IOExceptions
            // are swallowed, and every other exception is rethrown.
            window = endPoint.passCredit(streamId, bytes, window, !queued);
        } catch (Exception e) {
            // I/O failures while sending the update are ignored
            if (!(e instanceof IOException)) {
                throw e;
            }
        }
    }

    public void stopReceiving() {
        receiving = false;
        window = endPoint.countReceived(streamId, 0, window, true);
    }

    public void receiveData(Frame frame) throws IOException {
        boolean end = frame.hasFlag(Frame.FLAG_END_STREAM);
        boolean padded = frame.hasFlag(Frame.FLAG_PADDED);
        // The full payload, padding included, is counted before the padding is checked. The last
        // argument is true only when receiving has stopped and this frame does not end the stream.
        window = endPoint.countReceived(frame.getStreamId(), frame.getPayloadLength(), window, !receiving && !end);
        byte[] frameData = frame.getBuffer();
        if (padded) {
            if (frameData.length < Frame.HEADER_LENGTH + 1) {
                throw new IOException("Invalid padding in DATA frame");
            }
            // Data length is payload minus the pad length byte minus the padding: a 100-byte
            // payload with pad 9 copies 90 bytes starting at offset 10.
            int padLength = frameData[Frame.HEADER_LENGTH] & 0xFF;
            if (1 + padLength + Frame.HEADER_LENGTH > frameData.length) {
                throw new IOException("Invalid padding in DATA frame");
            }
            appendData(frameData, Frame.HEADER_LENGTH + 1, frameData.length - (1 + padLength + Frame.HEADER_LENGTH));
        } else {
            appendData(frameData, Frame.HEADER_LENGTH, frameData.length - Frame.HEADER_LENGTH);
        }
        if (end) {
            finishInput();
        }
    }

    /**
     * Treats the whole array as the complete body and then ends input.
     */
    public void receiveData(byte[] data) throws IOException {
        appendData(data, 0, data.length);
        finishInput();
    }

    private void appendData(byte[] data, int offset, int length) throws IOException {
        if (length > 0) buffer.append(data, offset, length);
    }

    public void beginRead() {
    }

    @SneakyThrows
    public HttpFields readHeaders(boolean ignore) {
        // After END_MARKER has already been taken, later calls fail here instead of blocking
        // forever in take.
        if (queue.isEmpty() && closed) {
            throwIfReset();
            throw new EOFException();
        }

        HeaderBlock part;
        try {
            // Blocks until a header block or END_MARKER arrives. An interrupt is turned into
            // InterruptedIOException.
            part = queue.take();
            if (part == END_MARKER) {
                throwIfReset();
                throw new EOFException();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }

        // The first header block that is taken releases any credit held so far.
        flushPendingWindows();
        if (part.endStream()) {
            finishInput();
        }

        return part.fields();
    }

    @SneakyThrows
    public void close() {
        super.close();
        markClosed();
    }

    private void finishInput() {
        inputComplete = true;
        markClosed();
    }

    private void markClosed() {
        // The closed flag makes this idempotent, so END_MARKER is queued and the pipe is ended at
        // most once.
        if (!closed) {
            closed = true;
            buffer.end();
            queue.add(END_MARKER);
        }
    }

    public void onReset(int errorCode, Http2ProxyHandler.Http2EndPoint.EndPointType statusSource) {
        // Only the first close records a reset, so a reset that arrives after end of stream or
        // close leaves errorCode unchanged.
        if (!closed) {
            this.errorCode = errorCode;
            resetBy = statusSource;
            markClosed();
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return checkResult(super.read(b, off, len));
    }

    public int read() throws IOException {
        return checkResult(super.read());
    }

    private int checkResult(int result) throws IOException {
        // At end of data, a recorded reset turns -1 into an exception. While errorCode is -1, the
        // -1 is passed through unchanged.
        if (result < 0) throwIfReset();
        return result;
    }

    private void throwIfReset() throws IOException {
        // 0 is NO_ERROR, 8 is CANCEL
        if (errorCode == 0) {
            throw new EOFException();
        } else if (errorCode == 8) {
            throw new IOException("Stream cancelled by " + resetBy);
        } else if (errorCode > 0) {
            throw new IOException("Stream reset by " + (resetBy == null ? "Charles" : resetBy) + " with error code " + describeError(errorCode));
        }
    }

    /**
     * Names codes 0 to 13 and falls back to the decimal number for any other value.
     */
    private static String describeError(int errorCode) {
        switch (errorCode) {
            case 0:
                return "NO_ERROR (0x0)";
            case 1:
                return "PROTOCOL_ERROR (0x1)";
            case 2:
                return "INTERNAL_ERROR (0x2)";
            case 3:
                return "FLOW_CONTROL_ERROR (0x3)";
            case 4:
                return "SETTINGS_TIMEOUT (0x4)";
            case 5:
                return "STREAM_CLOSED (0x5)";
            case 6:
                return "FRAME_SIZE_ERROR (0x6)";
            case 7:
                return "REFUSED_STREAM (0x7)";
            case 8:
                return "CANCEL (0x8)";
            case 9:
                return "COMPRESSION_ERROR (0x9)";
            case 10:
                return "CONNECT_ERROR (0xa)";
            case 11:
                return "ENHANCE_YOUR_CALM (0xb)";
            case 12:
                return "INADEQUATE_SECURITY (0xc)";
            case 13:
                return "HTTP_1_1_REQUIRED (0xd)";
            default:
                return String.valueOf(errorCode);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isEndOfInput() {
        // This requires a real END_STREAM, whereas isClosedAndEmpty also accepts a close or a
        // reset.
        return inputComplete && isDrained();
    }

    public boolean isClosedAndEmpty() {
        return closed && isDrained();
    }

    private boolean isDrained() {
        // Drained means no buffered bytes, and the queue is either empty or holds only END_MARKER.
        return buffer.available() == 0 && (queue.isEmpty() || (queue.size() == 1 && queue.peek() == END_MARKER));
    }

    public boolean needsWindowUpdate() {
        // A window update is due while still receiving and once window has reached the endpoint's
        // threshold.
        return receiving && (endPoint.getUpdateThreshold() <= window);
    }
}
