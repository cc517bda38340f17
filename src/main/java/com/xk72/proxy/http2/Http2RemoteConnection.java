/*
 * Presents one HTTP/2 stream to the remote as a RemoteConnection whose input and output are that
 * stream's pipes. It counts as connected while the shared server endpoint is open and has seen no
 * GOAWAY, it can never reconnect, and each reuse reports the new transaction to its listener.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;

import java.io.IOException;
import java.net.ConnectException;

/**
 * One stream of an HTTP/2 channel to the remote, seen as a remote connection.
 */
public class Http2RemoteConnection extends RemoteConnection {
    private final Http2ProxyHandler.Http2EndPoint endPoint;
    private final StreamListener listener;

    public Http2RemoteConnection(Connection connection, String host, int port, Http2InputStream in, Http2OutputStream out,
                                 Http2ProxyHandler.Http2EndPoint endPoint, StreamListener listener) {
        super(connection, host, port);
        this.in = in;
        this.out = out;
        this.endPoint = endPoint;
        this.listener = listener;
    }

    public boolean isConnected() {
        // goAway stays -1 until a GOAWAY is sent or received on the channel.
        return !endPoint.closed && endPoint.getGoAway() < 0;
    }

    public void connect(ProxyEvent event) throws IOException {
        // A stream can't be reopened, so a transaction that finds the connection closed fails
        // here.
        throw new ConnectException("The HTTP/2 connection to " + host + " has closed");
    }

    public void reuse(ProxyEvent event) {
        super.reuse(event);
        // The listener hears of the transaction after the base reuse has updated the event.
        listener.transactionStarted(event);
    }

    public void close() throws IOException {
        out.close();
        in.close();
    }
}
