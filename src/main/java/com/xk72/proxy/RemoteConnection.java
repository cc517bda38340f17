package com.xk72.proxy;

import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.throttle.Throttle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A connection to a remote host, or to the external proxy that reaches it.
 */
public class RemoteConnection {

    protected final Connection connection;
    protected final String host;
    protected final int port;
    protected Socket socket;
    protected HttpInputStream in;
    protected HttpOutputStream out;
    protected boolean viaProxy;
    protected ProxyEvent event;

    public RemoteConnection(Connection connection, String host, int port) {
        this.connection = connection;
        this.host = host;
        this.port = port;
    }

    /**
     * Opens the socket, to the external proxy when one is configured for the host, and records the
     * lookup and connect times on the event.
     */
    public void connect(ProxyEvent event) throws IOException {
        this.event = event;
        // A null proxy means a direct connection to host and port.
        InetSocketAddress proxy = connection.getModel().getExternalProxy(host, event.getProtocol());
        viaProxy = proxy != null;
        // The DNS time covers looking up the proxy's name when one is used, else the host's.
        long start = System.currentTimeMillis();
        InetAddress address = InetAddress.getByName(viaProxy ? proxy.getHostString() : host);
        long resolved = System.currentTimeMillis();
        event.setDnsDuration(resolved - start);
        Socket s = new Socket();
        // This connect call gives no timeout, so it blocks until the socket connects or fails.
        s.connect(new InetSocketAddress(address, viaProxy ? proxy.getPort() : port));
        // The connect time starts after the lookup, so it excludes DNS time.
        event.setConnectDuration(System.currentTimeMillis() - resolved);
        open(s);
    }

    /**
     * Takes the socket's streams, held to the throttle's setting for this host.
     */
    protected void open(Socket s) throws IOException {
        socket = s;
        in = new HttpInputStream(new BufferedInputStream(Throttle.getInstance().wrap(host, s.getInputStream())));
        out = new HttpOutputStream(new BufferedOutputStream(Throttle.getInstance().wrap(host, s.getOutputStream())));
    }

    public boolean isConnected() {
        // False before connect and after close.
        return socket != null && !socket.isClosed();
    }

    /**
     * Serves another transaction over the open connection.
     */
    public void reuse(ProxyEvent event) {
        // Keeps the socket and streams; only the event they serve changes.
        this.event = event;
    }

    public boolean isViaProxy() {
        return viaProxy;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public HttpInputStream getInputStream() {
        return in;
    }

    public HttpOutputStream getOutputStream() {
        return out;
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
