package com.xk72.amf;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.ProxyException;

/**
 * Serves one accepted client connection until it ends.
 */
public interface ClientHandler {

    /**
     * Blocks the calling thread until the connection ends; a failure surfaces as ProxyException.
     */
    void handleConnection(ClientConnection clientConnection) throws ProxyException;
}
