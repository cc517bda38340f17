package com.xk72.throttle;

import java.io.IOException;

/**
 * A throttled transfer was broken off.
 */
public class ProxyAbortIOException extends IOException {

    /**
     * Being an IOException, it reaches stream callers like any other I/O failure.
     */
    public ProxyAbortIOException(String message) {
        super(message);
    }
}
