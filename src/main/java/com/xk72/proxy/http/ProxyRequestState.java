package com.xk72.proxy.http;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;

/**
 * What HttpProxyHandler works on while it serves a client connection: the connection, the client
 * streams in use and the current transaction.
 */
public class ProxyRequestState {

    final Connection connection;
    /**
     * The client streams may change while the connection stays the same.
     */
    ClientConnection client;
    /**
     * The current transaction; it is replaced for each request.
     */
    ProxyEvent event;

    public ProxyRequestState(Connection connection) {
        this.connection = connection;
    }
}
