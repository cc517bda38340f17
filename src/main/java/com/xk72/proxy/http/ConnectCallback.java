package com.xk72.proxy.http;

import java.io.IOException;

/**
 * Told how connecting a CONNECT's remote ended.
 */
public interface ConnectCallback {

    /**
     * @param protocol the application protocol the remote selected, or null
     */
    void connected(String protocol) throws IOException;

    /**
     * Called instead of connected when the remote could not be reached.
     */
    void failed();
}
