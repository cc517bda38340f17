package com.xk72.proxy.io;

import com.xk72.proxy.ProxyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A thread that copies one direction of a connection until its input ends, counting the bytes on
 * the event. Waiters on the pump are notified as it ends.
 */
public class Pump extends Thread {

    protected final InputStream in;
    protected final OutputStream out;
    protected final ProxyEvent event;
    private final boolean request;
    private volatile boolean running = true;
    protected volatile boolean finished;
    private volatile long count;
    private SocketException exception;

    /**
     * @param request whether the bytes count as request bytes, else as response bytes
     */
    protected Pump(InputStream in, OutputStream out, ProxyEvent event, boolean request) {
        super("Pump " + (request ? "request " : "response ") + event);
        // A daemon thread, so a pump left blocked doesn't keep the JVM running.
        setDaemon(true);
        this.in = in;
        this.out = out;
        this.event = event;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            pump();
        } catch (IOException e) {
            // Failures after finish() are expected and not recorded. Others are kept as a
            // SocketException for getException().
            if (!finished) {
                if (e instanceof SocketException) {
                    exception = (SocketException) e;
                } else {
                    exception = new SocketException(e.toString());
                    exception.initCause(e);
                }
            }
        } finally {
            // running is cleared before the notify, so a woken drain() sees the pump has ended.
            running = false;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * Copies until the input ends or the pump is finished.
     */
    protected void pump() throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // finished is checked only between reads, so bytes from a read already under way are still
        // written.
        while (!finished && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // Each buffer is flushed so relayed bytes leave at once.
            out.flush();
            copied(read);
        }
    }

    protected void copied(long n) {
        count += n;
        if (request) {
            event.addRequestSize(n);
        } else {
            event.addResponseSize(n);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Lets the pump run for up to ms while it is running.
     *
     * @return the bytes it copied meanwhile
     */
    public long drain(long ms) {
        // Only the pump thread writes count. The difference is what it copied during the wait.
        long before = count;
        synchronized (this) {
            if (running) {
                try {
                    // This returns early when the pump ends and notifies.
                    wait(ms);
                } catch (InterruptedException e) {
                    // return what was copied
                }
            }
        }
        return count - before;
    }

    /**
     * Drains for up to ms when the other direction has just copied n bytes, which may be
     * answered.
     */
    public long drain(long ms, long n) {
        // With n of 0 this returns at once, without waiting.
        return n > 0 ? drain(ms) : 0;
    }

    /**
     * Whether the pump is done: it ended, or copied nothing (n) in its last drain.
     */
    public boolean isDrained(long n) {
        return n == 0 || !running;
    }

    /**
     * Stops the pump after the bytes it is copying; failures from then on are not recorded.
     */
    public void finish() {
        finished = true;
    }

    public SocketException getException() {
        return exception;
    }
}
