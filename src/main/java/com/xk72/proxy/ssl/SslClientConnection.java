package com.xk72.proxy.ssl;

import com.xk72.proxy.ClientConnection;

import java.io.IOException;

import javax.net.ssl.SSLSocket;

/**
 * A client connection whose bytes arrive over TLS.
 */
public class SslClientConnection extends ClientConnection {

    public SslClientConnection(SSLSocket socket) throws IOException {
        // Reads and writes through the SSLSocket pass through TLS like any socket's.
        super(socket);
    }
}
