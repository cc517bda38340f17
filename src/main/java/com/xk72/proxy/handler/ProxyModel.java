package com.xk72.proxy.handler;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

import java.net.InetSocketAddress;

/**
 * Hears of each connection and of each transaction's stages, and answers the proxy's settings.
 */
public interface ProxyModel {

    void connectionOpened(Connection connection);

    void connectionClosed(Connection connection);

    void transactionStarted(ProxyEvent event);

    void requestParsed(ProxyEvent event);

    void requestReady(ProxyEvent event);

    /**
     * Throwing ProxyDenyException refuses the transaction.
     */
    void authorize(ProxyEvent event) throws ProxyDenyException;

    void connectFinished(ProxyEvent event);

    void responseStarted(ProxyEvent event);

    void responseHeadersSent(ProxyEvent event);

    void responseComplete(ProxyEvent event);

    void tunnelClosed(ProxyEvent event);

    void transactionEnded(ProxyEvent event);

    void transactionFailed(ProxyEvent event);

    void transactionAborted(ProxyEvent event);

    /**
     * One WebSocket message, as its payload (inflated where it was compressed).
     */
    void webSocketMessage(ProxyEvent event, boolean fromClient, int opcode, byte[] payload);

    /**
     * When true, ProxyResponseHandler does not treat Proxy-Connection: close on HTTP/1.1 messages
     * as closing the connection.
     */
    boolean isTransparent();

    boolean isOriginFormAllowed();

    boolean usesExternalProxy(String host, String protocol);

    /**
     * The external proxy for this host, or null to connect directly.
     */
    InetSocketAddress getExternalProxy(String host, String protocol);
}
