/*
 * A byte pipe between two threads: append() adds bytes and wakes readers, read() blocks until
 * bytes arrive or end() is called, and all state is guarded by the object's monitor. The buffer is
 * compacted or doubled as needed.
 */
package com.xk72.proxy.io;

import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A growing buffer one thread fills and another reads: reads wait for bytes, -1 once ended and empty.
 */
public class PipeInputStream extends InputStream {

    private byte[] buf;
    private int start;
    private int end;
    private boolean ended;

    public PipeInputStream(int size) {
        buf = new byte[size];
    }

    public synchronized void append(byte[] data, int offset, int length) {
        if (ended) {
            // Bytes appended after end() are dropped.
            return;
        }
        // For example, with an 8-byte buffer, start 5 and end 7, appending 4 compacts in place to
        // start 0 and end 2, then end becomes 6. Appending 7 needs 9 bytes, so a new buffer of
        // max(16, 9) = 16 bytes is used.
        if (end + length > buf.length) {
            int used = end - start;
            byte[] target = used + length > buf.length ? new byte[Math.max(buf.length * 2, used + length)] : buf;
            System.arraycopy(buf, start, target, 0, used);
            buf = target;
            start = 0;
            end = used;
        }
        System.arraycopy(data, offset, buf, end, length);
        end += length;
        notifyAll();
    }

    public synchronized void end() {
        ended = true;
        notifyAll();
    }

    @Override
    public synchronized int available() {
        return end - start;
    }

    @Override
    public int read() throws InterruptedIOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws InterruptedIOException {
        if (len == 0) {
            return 0;
        }
        // wait() releases the monitor so append() and end() can run.
        while (start == end && !ended) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        // Bytes still buffered after end() are read first; -1 comes only once the buffer is empty.
        if (start == end) {
            return -1;
        }
        int n = Math.min(len, end - start);
        System.arraycopy(buf, start, b, off, n);
        start += n;
        return n;
    }
}
