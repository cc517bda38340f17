/*
 * Notes when the first bytes of a read arrived: the first non-empty read after resetTime() sets
 * the time, and markIfAvailable() sets it whenever bytes are already waiting.
 */
package com.xk72.proxy.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input that notes when the next message's bytes arrived (getTime(), -1 while none came).
 */
public class TimedInputStream extends HttpInputStream {

    private volatile long time = -1;

    public TimedInputStream(InputStream in) {
        super(in);
    }

    public static TimedInputStream find(InputStream stream) {
        return stream instanceof TimedInputStream ? (TimedInputStream) stream : null;
    }

    public void resetTime() {
        time = -1;
    }

    public void markIfAvailable() throws IOException {
        // available() counts pushed-back bytes as well as the wrapped stream's.
        if (available() > 0) {
            time = System.currentTimeMillis();
        }
    }

    public long getTime() {
        return time;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only the first bytes after a reset set the time; later reads leave it unchanged.
        if (n > 0 && time < 0) {
            time = System.currentTimeMillis();
        }
        return n;
    }
}
