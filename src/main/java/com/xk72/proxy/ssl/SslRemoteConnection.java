/*
 * Layers TLS over the socket the parent connected, offering ALPN protocols, and keeps the
 * negotiated TLS protocol and ALPN choice. A reused connection gives its events the same TLS
 * protocol without another handshake.
 */
package com.xk72.proxy.ssl;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.http.NegotiationBuffer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * A remote reached over TLS, directly or through the external proxy's tunnel.
 */
public class SslRemoteConnection extends ConnectRemoteConnection {

    private String selectedProtocol;
    private String sslProtocol;

    public SslRemoteConnection(Connection connection, String host, int port) {
        super(connection, host, port);
    }

    /**
     * Starts TLS over the connected socket with the host's name (SNI), offering the buffer's
     * ALPN protocols, if any.
     */
    @Override
    public void negotiate(ProxyEvent event, NegotiationBuffer buffer) throws IOException {
        // The parent's negotiation runs first, and TLS is then layered on the socket it leaves.
        super.negotiate(event, buffer);
        long start = System.currentTimeMillis();
        SSLSocket ssl;
        try {
            // The host and port are passed for SNI and the session. With autoClose true, closing
            // the TLS socket also closes the socket beneath it.
            ssl = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(socket, host, port, true);
        } catch (NoSuchAlgorithmException e) {
            throw new SSLException(e);
        }
        SSLParameters parameters = ssl.getSSLParameters();
        // "HTTPS" makes the handshake check the server certificate against host.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        if (buffer.getProtocols() != null) {
            parameters.setApplicationProtocols(buffer.getProtocols().toArray(new String[0]));
        }
        ssl.setSSLParameters(parameters);
        ssl.startHandshake();
        // The duration covers creating the socket as well as the handshake.
        event.setSslDuration(System.currentTimeMillis() - start);
        sslProtocol = ssl.getSession().getProtocol();
        event.setSslProtocol(sslProtocol);
        String alpn = ssl.getApplicationProtocol();
        // An empty string means no protocol was agreed, and it is stored as null, just like a null
        // result.
        selectedProtocol = alpn == null || alpn.isEmpty() ? null : alpn;
        open(ssl);
    }

    @Override
    public String getSelectedProtocol() {
        return selectedProtocol;
    }

    @Override
    public void reuse(ProxyEvent event) {
        super.reuse(event);
        // A reused connection reports the protocol from the first handshake; no SSL duration is
        // set for it.
        event.setSslProtocol(sslProtocol);
    }
}
