package com.xk72.proxy;

import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.http.ConnectRemoteConnection;
import com.xk72.proxy.ssl.SslRemoteConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One client connection, or one HTTP/2 stream within the connection that is its parent, with the
 * remote connections it has opened, one for each host, port and kind.
 */
public class Connection {

    public enum Type {HTTP_1, HTTPS, HTTP_2, WEBSOCKET, PROXIED, OPAQUE, OPAQUE_TLS}

    public enum Route {PROXY}

    private final ProxyModel model;
    private final Connection parent;
    private final ClientConnection client;
    private final Route route;
    private final RemoteConnection fixedRemote;
    /**
     * Keyed by kind and lower-cased host:port, e.g. "https example.com:443"; insertion order sets
     * the order closeRemote closes them in.
     */
    private final Map<String, RemoteConnection> remotes = new LinkedHashMap<>();
    /**
     * Volatile so they can be read without the lock; closing is set before the remotes close and
     * closed after.
     */
    private volatile boolean closing;
    private volatile boolean closed;
    private Type type = Type.HTTP_1;
    private String protocolVersion;
    private int requests;

    /**
     * @param remote the one remote every request of this connection goes to, or null to open one
     *               for each host and port
     */
    public Connection(ProxyModel model, Connection parent, ClientConnection client, Route route, RemoteConnection remote) {
        this.model = model;
        this.parent = parent;
        this.client = client;
        this.route = route;
        this.fixedRemote = remote;
    }

    /**
     * The remote held for the event's host, port and kind, or a new one: a ConnectRemoteConnection
     * for CONNECT, an SslRemoteConnection for https and wss, else a plain RemoteConnection. A
     * request tunnelled through a CONNECT to the same host and port gets the CONNECT's remote.
     */
    public synchronized RemoteConnection getRemoteConnection(ProxyEvent event) {
        // The fixed remote takes every request, whatever its host or kind, and is never put in
        // remotes.
        if (fixedRemote != null) {
            return fixedRemote;
        }
        String protocol = event.getProtocol();
        boolean connect = "CONNECT".equals(event.getMethod());
        boolean ssl = "https".equals(protocol) || "wss".equals(protocol);
        String address = event.getHost().toLowerCase() + ":" + event.getEffectivePort();
        String key = (connect ? "CONNECT " : ssl ? "https " : "http ") + address;
        // A CONNECT remote for the same address wins, so requests inside the tunnel reuse it
        // instead of opening another.
        RemoteConnection remote = remotes.getOrDefault("CONNECT " + address, remotes.get(key));
        if (remote == null) {
            if (connect) {
                remote = new ConnectRemoteConnection(this, event.getHost(), event.getEffectivePort());
            } else if (ssl) {
                remote = new SslRemoteConnection(this, event.getHost(), event.getEffectivePort());
            } else {
                remote = new RemoteConnection(this, event.getHost(), event.getEffectivePort());
            }
            remotes.put(key, remote);
        }
        return remote;
    }

    /**
     * @param includeClient whether a closed client socket counts too
     */
    public boolean isClosed(boolean includeClient) {
        // closed is set only by close; the client socket counts only when includeClient is true.
        return closed || includeClient && client.isClosed();
    }

    public boolean isClosing() {
        return closing;
    }

    public synchronized void requestRead() {
        requests++;
    }

    public void closeRemote() throws IOException {
        List<RemoteConnection> open;
        // Copied under the lock and closed outside it, so a slow close does not hold up
        // getRemoteConnection.
        synchronized (this) {
            open = new ArrayList<>(remotes.values());
            if (fixedRemote != null) {
                open.add(fixedRemote);
            }
        }
        IOException failure = null;
        // Every remote is tried; only the last failure is rethrown.
        for (RemoteConnection remote : open) {
            try {
                remote.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    public void close() {
        closing = true;
        try {
            closeRemote();
        } catch (IOException e) {
            // already closed
        }
        // Reached even when a remote failed to close.
        closed = true;
    }

    public ProxyModel getModel() {
        return model;
    }

    public ClientConnection getClient() {
        return client;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
}
