/*
 * Serves one client connection as an HTTP proxy. It reads request headers in a loop and either
 * forwards each request to a remote through ProxyResponseHandler or handles a CONNECT. For a
 * CONNECT it connects the remote and negotiates an application protocol, keeping only h2 and
 * http/1.1. It then hands the client to Http2ProxyHandler, pumps an opaque tunnel when no HTTP
 * headers follow, or serves the tunnelled HTTP requests one after another. WebSocket upgrades on
 * either path pump frames both ways. ProxyRequestState carries the connection, client and current
 * event, and state.event is replaced by a new ProxyEvent for each transaction; failures become 403
 * or 503 error responses through reportErrorResponse.
 */
package com.xk72.proxy.http;

import com.xk72.amf.ClientHandler;
import com.xk72.charles.gui.transaction.viewers.protobuf.PortDefaults;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.Connection;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.AbstractProxyHandler;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.proxy.http2.Http2RemoteConnection;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;
import com.xk72.proxy.io.Pump;
import com.xk72.proxy.ssl.SslClientConnection;
import com.xk72.proxy.ssl.SslRemoteConnection;
import com.xk72.proxy.ssl.TunnelRequestPump;
import com.xk72.proxy.ssl.TunnelResponsePump;
import com.xk72.proxy.websocket.WebSocketExtension;
import com.xk72.proxy.websocket.WebSocketExtensionParser;
import com.xk72.proxy.websocket.WebSocketRequestPump;
import com.xk72.proxy.websocket.WebSocketResponsePump;
import com.xk72.throttle.ProxyAbortIOException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

public class HttpProxyHandler extends AbstractProxyHandler implements ClientHandler {

    /**
     * ALPN identifiers. filterAlpnProtocols keeps only these two, and HTTP_2 is compared with the
     * client's negotiated protocol to decide whether the CONNECT is served as HTTP/2.
     */
    private static String HTTP_1_1 = "http/1.1";
    private static String HTTP_2 = "h2";

    private static final Logger LOG = Logger.getLogger(HttpProxyHandler.class.getName());

    // Event attribute: when present, the host of tunnelled requests is taken from their Host header
    private static String HOST_NAME_RAW_ATTR = "HttpProxyHandler.HOST_NAME_IS_RAW";

    /**
     * Passed into every Connection that processClientConnection builds; it has no other use here.
     */
    private final Connection.Route route;

    public HttpProxyHandler(ProxyModel model, Connection.Route route) {
        super(model);
        this.route = route;
    }

    /**
     * Acts only once the connection reports itself closed (isClosed(false)). It then drains the
     * pumps in 250 ms steps, handing pipe2's drain result to pipe1.drain and to pipe2.isDrained,
     * until either pump stops or pipe2 reports drained. It returns true so the caller's wait loop
     * breaks, and false to keep waiting.
     */
    private static boolean pumpUntilDone(Pump pipe1, Pump pipe2, Connection connection) {
        if (connection.isClosed(false)) {
            while (pipe1.isRunning() && pipe2.isRunning()) {
                long drained = pipe2.drain(250);
                pipe1.drain(250, drained);
                if (pipe2.isDrained(drained)) {
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Matches on message text only, so a null message gives false. "Connection reset" also covers
     * "Connection reset by peer", and "Broken pipe" counts too; "Read timed out" gives false.
     */
    private static boolean isConnectionReset(IOException e) {
        String msg = e.getMessage();
        if (msg != null) {
            if (msg.indexOf("Connection reset by peer") != -1) {
                return true;
            }
            if (msg.indexOf("Connection reset") != -1) {
                return true;
            }
            if (msg.indexOf("Broken pipe") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reset or broken pipe is treated as a normal end: the end time is stamped only if unset and
     * the transaction is ended. Any other error is rethrown, and processClientConnection then
     * reports the original exception as a 503.
     */
    private void handleIoError(ProxyEvent event, IOException e) throws IOException {
        if (isConnectionReset(e)) {
            setTransactionEnd(event);
            model.transactionEnded(event);
        } else {
            throw e;
        }
    }

    /**
     * Handles a request received through a CONNECT tunnel, whose headers have
     * already been read.
     *
     * @param event          the event for the tunnelled request
     * @param requestHeaders the request headers
     * @param hostNameIsRaw  if true, the host is taken from the Host header
     */
    private void handleTunnelledRequest(ProxyEvent event, HttpFields requestHeaders, boolean hostNameIsRaw)
            throws ProxyException, IOException {

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received tunnelled request " + requestHeaders.getFirstLine());
        }

        // The removal is recorded as a note in the event's NOTES list attribute before the field
        // is dropped, so the note keeps the value the client sent.
        if (requestHeaders.getField("Proxy-Connection") != null) {
            event.addToListAttribute("com.xk72.charles.NOTES", "Removed invalid header: Proxy-Connection: " + requestHeaders.getField("Proxy-Connection"));
            requestHeaders.removeField("Proxy-Connection");
        }

        // The headers must be on the event before readRequestLine, which reads method, version and
        // request string back from event.getRequestHeader().
        event.setRequestHeader(requestHeaders);
        event.setRequestHeaderSize((int) requestHeaders.getRawSize());

        String requestString = readRequestLine(event);

        // take the host from the Host header, without its port
        if (hostNameIsRaw) {
            String hostHeader = requestHeaders.getHost();
            if (hostHeader != null) {
                String hostHeaderNoPort = hostHeader;
                // Example: Host "example.com:8443" gives host "example.com", and "[::1]:8443" gives
                // "[::1]"; the event's port is left as it was.
                int colon = hostHeaderNoPort.lastIndexOf(':');
                // Cutting only when the last colon comes after the last ']' leaves a bare IPv6
                // literal whole. For "[::1]" the colon is at index 3 and ']' at 4, so nothing is
                // cut. For "example.com" both indexes are -1, so nothing is cut either.
                if (colon > hostHeaderNoPort.lastIndexOf(']')) {
                    hostHeaderNoPort = hostHeaderNoPort.substring(0, colon);
                }
                event.setHost(hostHeaderNoPort);
            }
        }

        model.requestParsed(event);

        String protocol = event.getProtocol();

        String urlString = (protocol != null ? protocol : "http") + "://" + event.getHost() + (event.getPort() != -1 ? ":" + event.getPort() : "") + (!requestString.startsWith("/") ? "/" : "") + requestString;

        URL url;
        try {
            url = UrlUtil.parseUrl(urlString);
        } catch (MalformedURLException e) {
            // The failure becomes a plain IOException, so processClientConnection handles it
            // through its IOException branch rather than as a ProxyException.
            throw new IOException("Malformed HTTP URL \"" + urlString + "\"");
        }

        // Host and port are read back from the parsed URL, so the event holds the parser's form of
        // them.
        event.setHost(url.getHost());
        event.setPort(url.getPort());

        // When a slash was added while building the URL, it is stripped again so the file matches
        // what the client sent. Request "a" gives URL file "/a" and event file "a"; an empty URL
        // file gives "".
        if (requestString.startsWith("/")) {
            event.setFile(url.getFile());
        } else {
            if (url.getFile().length() > 0) {
                event.setFile(url.getFile().substring(1));
            } else {
                event.setFile("");
            }
        }

        // A null protocol stays null even though the URL was built with "http"; otherwise the
        // parsed scheme replaces it.
        if (protocol != null) {
            event.setProtocol(url.getProtocol());
        } else {
            event.setProtocol(null);
        }
        if (event.getPath().length() == 0) {
            event.setPath("/");
        }

        // Same order as the plain-request path: the subclass hook, then requestReady, then
        // authorize, whose exceptions reach the caller.
        onTransactionStart(event);
        model.requestReady(event);

        model.authorize(event);
    }

    /**
     * Null headers or a missing Upgrade field give false. The comparison ignores case, so
     * "WebSocket" matches.
     */
    private static boolean isWebSocketUpgrade(Fields requestHeaders) {
        return requestHeaders != null && "websocket".equalsIgnoreCase(requestHeaders.getField("Upgrade"));
    }

    /**
     * Converts a method-level protocol (@param protocol) into the correct scheme for the
     * event given whether or not it represents a websocket upgrade. The resulting value
     * is suitable for writing into {@link ProxyEvent#setProtocol}.
     *
     * @param protocol      the method-specific protocol ("http" or "https")
     * @param requestHeaders the request headers, or null
     * @return ws or wss if this is a websocket upgrade, otherwise protocol
     */
    protected final String schemeFor(String protocol /* nullable */, Fields requestHeaders) {
        // Only an upgrade changes the scheme. Any other protocol, for example "ftp", is returned
        // unchanged even on an upgrade, and without an upgrade a null protocol stays null.
        if (isWebSocketUpgrade(requestHeaders)) {
            if ("https".equals(protocol)) {
                return "wss";
            } else if ("http".equals(protocol)) {
                return "ws";
            } else if (protocol == null) {
                return "ws";
            }
        }
        return protocol;
    }

    /**
     * Reads up to 32 bytes and pushes them back, so the next reader still sees them. It waits
     * until the client has sent something after the CONNECT and runs before handleConnect checks
     * for HTTP/2. End of stream is raised as EOFException so that it goes through
     * handleClosedRequest like other read errors.
     */
    private void peekRequest(ProxyEvent event, HttpInputStream proxyIn) throws IOException {
        byte[] peek = new byte[32];
        try {
            int read = proxyIn.read(peek);
            if (read < 0) {
                throw new EOFException();
            }
            proxyIn.unread(peek, 0, read);
        } catch (IOException e) {
            handleClosedRequest(event, e);
        }
    }

    /**
     * A SocketException or EOFException counts as the client having closed. The CONNECT is
     * reported finished and the method returns normally; any other IOException is rethrown.
     */
    public void handleClosedRequest(ProxyEvent event, IOException e) throws IOException {
        if (e instanceof SocketException) {
            model.connectFinished(event);
            return;
        }
        if (e instanceof EOFException) {
            model.connectFinished(event);
            return;
        }
        throw e;
    }

    public void handleReadFailure(ProxyEvent event, IOException e) throws IOException {
        throw e;
    }

    /**
     * Returns null when the header block read is empty, and handleConnect treats null as "no HTTP
     * request", which leads to an opaque tunnel. If handleReadFailure returns instead of throwing,
     * the result is also null.
     */
    private HttpFields readTunnelHeaders(ProxyEvent event, HttpInputStream proxyIn) throws IOException {
        try {
            proxyIn.beginRead();
            HttpFields requestHeaders = proxyIn.readHeaders(true);
            if (requestHeaders.isEmpty()) {
                return null;
            } else {
                return requestHeaders;
            }
        } catch (IOException e) {
            handleReadFailure(event, e);
        }
        return null;
    }

    public void rethrowIOException(ProxyEvent event, IOException e) throws IOException {
        throw e;
    }

    /**
     * Returns the given client unchanged; negotiateConnect stores the result in state.client, so
     * an override can replace the client connection used from then on.
     */
    public ClientConnection selectDownstream(ConnectRemoteConnection connection, ProxyEvent event, ClientConnection downstreamConnection, Connection proxyConnection) throws IOException {
        return downstreamConnection;
    }

    /**
     * Order matters here. The remote is connected and the selected protocol is reported to the
     * callback, which is told failed() on error. Only then is the client's buffer built, filtered
     * and used for negotiation, and after that the downstream is chosen. A null result means the
     * client went away and the caller stops serving this connection.
     */
    protected final ConnectRemoteConnection negotiateConnect(ProxyRequestState state, ConnectCallback protocolResolver) throws ProxyException, IOException {
        ProxyEvent event = state.event;
        model.requestParsed(event);

        // The remote for a CONNECT event is expected to be a ConnectRemoteConnection; the cast
        // assumes it. The CONNECT event is set as its parent.
        ConnectRemoteConnection connection = (ConnectRemoteConnection) state.connection.getRemoteConnection(event);
        connection.setParentEvent(event);
        try {
            connection.connect(event);
            protocolResolver.connected(connection.getSelectedProtocol());
        } catch (IOException e) {
            protocolResolver.failed();
            throw e;
        }
        NegotiationBuffer clientBuffer;

        try {
            clientBuffer = createAlpnBuffer(event, state.client);
        } catch (EOFException e) {
            // closed connection
            model.connectFinished(event);
            return null;
        }
        // Drops every protocol other than h2 and http/1.1 from the client's offer before it is
        // used to negotiate with the remote.
        filterAlpnProtocols(clientBuffer.getProtocols());

        try {
            connection.negotiate(event, clientBuffer);
        } catch (IOException e) {
            // A negotiation failure goes through the overridable rethrowIOException; if that
            // returns, null tells handleConnect to stop.
            rethrowIOException(event, e);
            return null;
        }

        // hook: subclasses may replace the client connection
        try {
            state.client = selectDownstream(connection, event, state.client, state.connection);
        } catch (IOException e) {
            handleClosedRequest(event, e);
            return null;
        }

        return connection;
    }

    /**
     * Exact, case-sensitive match: "h2" and "http/1.1" pass, while "H2" and "http/1.0" do not.
     */
    private static boolean isSupportedProtocol(String protocol) {
        return HTTP_2.equals(protocol) || HTTP_1_1.equals(protocol);
    }

    private static boolean isHttp2(ClientConnection downstreamConnection) {
        return HTTP_2.equals(downstreamConnection.getApplicationProtocol());
    }

    /**
     * Gets the remote connection for the current event, connecting it with a copy of
     * the given negotiation buffer if it is not yet connected.
     *
     * @param buffer        the negotiation buffer to copy
     * @param state         the current request state
     * @param existingEvent the CONNECT event
     * @return the remote connection
     */
    private static RemoteConnection connectWithBuffer(NegotiationBuffer buffer, ProxyRequestState state, ProxyEvent existingEvent) throws IOException {
        // A connected remote is reused for the new event. Otherwise it is connected and, when it
        // is a ConnectRemoteConnection, negotiated with its own copy of the CONNECT's buffer, so
        // each tunnelled request starts from the same buffer content.
        RemoteConnection remote = state.connection.getRemoteConnection(state.event);
        if (remote.isConnected()) {
            // if there's an existing connection to this host, use it.
            remote.reuse(state.event);
        } else {
            if (remote instanceof ConnectRemoteConnection) {
                ConnectRemoteConnection remoteConn = (ConnectRemoteConnection) remote;
                remoteConn.setParentEvent(existingEvent);
                remoteConn.connect(state.event);

                NegotiationBuffer bufferCopy = new NegotiationBuffer();
                bufferCopy.copyFrom(buffer);

                remoteConn.negotiate(state.event, bufferCopy);
            } else {
                remote.connect(state.event);
            }
        }
        return remote;
    }

    protected String readRequestLine(ProxyEvent event) throws HttpFieldsException {
        // set the request method and protocol version on the event object
        event.setMethod(((HttpFields) event.getRequestHeader()).getRequestMethod());
        event.setProtocolVersion(((HttpFields) event.getRequestHeader()).getRequestProtocolVersion());

        String requestString = ((HttpFields) event.getRequestHeader()).getRequestString();
        return requestString;
    }

    /**
     * The start time comes from the moment the headers were received, not from now.
     * transactionStarted fires before the headers are attached to the event. An EOFException from
     * readHeaders propagates, and processClientConnection takes it as the normal end of the
     * connection.
     */
    private void readRequestHeaders(ProxyEvent event, HttpInputStream proxyIn) throws IOException {
        proxyIn.beginRead();
        HttpFields requestHeaders = proxyIn.readHeaders(true);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Received request " + requestHeaders.getFirstLine());
        }
        event.setStartTime(new Date(requestHeaders.getReceiveTime()));

        model.transactionStarted(event);
        event.setRequestHeader(requestHeaders);
        event.setRequestHeaderSize((int) requestHeaders.getRawSize());
    }

    /**
     * Runs after requestParsed and before requestReady on both the plain and the tunnelled path.
     */
    protected void onTransactionStart(ProxyEvent event) {
        // no-op for HTTP proxy handler
    }

    /**
     * An absolute URL is parsed as is. A target that starts with "/" is rebuilt from the Host
     * header, but only in transparent mode or when origin form is allowed. Any other malformed
     * target raises ProxyException.
     */
    protected void parseRequestUrl(ProxyEvent event, String requestString) throws ProxyException {
        URL url;
        try {
            url = UrlUtil.parseUrl(requestString);
        } catch (MalformedURLException e) {
            if (requestString.startsWith("/")) {
                if (model.isTransparent() || model.isOriginFormAllowed()) {
                    Fields requestHeaders = event.getRequestHeader();
                    String hostValue = requestHeaders.getHost();
                    String schemeRebuilt = schemeFor("http", requestHeaders);
                    String urlString = schemeRebuilt + "://" + hostValue + requestString;
                    try {
                        url = UrlUtil.parseUrl(urlString);
                    } catch (MalformedURLException e1) {
                        throw new ProxyException("Malformed request URL \"" + urlString + "\"");
                    }
                } else {
                    throw new ProxyException("Malformed request URL \"" + requestString + "\". Consider enabling Transparent proxying.");
                }
            } else {
                throw new ProxyException("Malformed request URL \"" + requestString + "\"");
            }
        }

        event.setProtocol(url.getProtocol());
        event.setHost(url.getHost());
        event.setPort(url.getPort());
        event.setFile(url.getFile());
        // The default port comes from the URL's scheme; an empty file leaves the path set to "/".
        event.setDefaultPort(UrlUtil.getDefaultPort(url));
        if (url.getFile().length() == 0) {
            event.setPath("/");
        }
    }

    /**
     * Entry point for a new client: there is no remote connection yet and no enclosing connection.
     */
    @Override
    public void handleConnection(ClientConnection clientConnection) throws ProxyException {
        processClientConnection(clientConnection, null, null);
    }

    /**
     * Serves the requests received on a client connection until it ends.
     *
     * @param clientConnection     the client connection
     * @param remoteConnection     the remote connection, or null
     * @param downstreamConnection the connection this one belongs to, or null
     * @throws ProxyException if reporting an error fails
     */
    public final void processClientConnection(ClientConnection clientConnection, RemoteConnection remoteConnection, Connection downstreamConnection) throws ProxyException {

        // One Connection and one state object live for the whole client connection, and
        // state.event is replaced for every request.
        ProxyRequestState state = new ProxyRequestState(new Connection(model, downstreamConnection, clientConnection, route, remoteConnection));

        state.client = clientConnection;
        state.event = new ProxyEvent(model);

        // notify the proxy model of the new connection
        model.connectionOpened(state.connection);

        try {
            state.event.initWithClientConnection(state.connection, clientConnection);

            try {
                for (; ; ) {
                    try {
                        if (state.connection.isClosed(true)) {
                            // no more requests on this connection
                            break;
                        }

                        // The next request's headers; the Connection is asked first whether it
                        // still accepts requests.
                        readRequestHeaders(state.event, clientConnection.getInputStream());
                    } catch (EOFException e) {
                        // end of stream, normal condition
                        break;
                    } finally {
                        // Runs even when the stream ended, so the Connection learns of every read
                        // attempt.
                        state.connection.requestRead();
                    }

                    String requestString = readRequestLine(state.event);
                    String method = state.event.getMethod();

                    if (method.equals("CONNECT")) {
                        // Splitting at the last colon keeps IPv6 hosts whole: "[::1]:443" gives
                        // host "[::1]" and port 443. "example.com" has no colon and is rejected,
                        // and "example.com:abc" fails the number parse.
                        int colon = requestString.lastIndexOf(':');
                        if (colon == -1) {
                            throw new ProxyException("CONNECT request didn't include a port: " + requestString);
                        }

                        String connectHost = requestString.substring(0, colon);
                        int connectPort;
                        try {
                            connectPort = Integer.parseInt(requestString.substring(colon + 1));
                        } catch (NumberFormatException e) {
                            throw new ProxyException("CONNECT request has an invalid port: " + requestString, e);
                        }

                        state.event.setHost(connectHost);
                        state.event.setPort(connectPort);

                        // The CONNECT port is taken as the default port, and the CONNECT line adds
                        // no header size; setHttpsProtocol then replaces the default port.
                        state.event.setDefaultPort(connectPort);
                        state.event.setRequestHeaderSize(0);

                        // A false result ends the loop, so nothing more is read from this client.
                        if (!handleConnect(state)) {
                            break;
                        }
                    } else {
                        parseRequestUrl(state.event, requestString);

                        model.requestParsed(state.event);

                        // hook for subclasses
                        onTransactionStart(state.event);

                        model.requestReady(state.event);

                        try {
                            model.authorize(state.event);

                            if (!handleRemoteResponse(state)) {
                                break;
                            }
                        } catch (ProxyDenyException e) {
                            // The denied request's body is read and thrown away so the next
                            // request starts at its own headers. A 403 "deny" is sent, and the
                            // loop goes on unless the request asked for the connection to close.
                            boolean connectionClose = drainBodyAndCheckClose(state.event.getRequestHeader(), clientConnection.getInputStream());
                            reportErrorResponse(state.event, state.client, e, 403, "deny", false, connectionClose, /* end= */ true);

                            if (connectionClose) {
                                break;
                            }
                        }
                    }

                    // The next request's event inherits from the previous one and is marked as
                    // arriving on a kept-alive client connection.
                    ProxyEvent previousEvent = state.event;
                    state.event = new ProxyEvent(model);
                    state.event.initWithTransaction(state.connection, previousEvent);
                    state.event.setClientKeptAlive(true);
                }
            } finally {
                try {
                    // The remote is closed whenever the loop ends; a failure here is only logged,
                    // so it cannot hide the loop's own exception.
                    state.connection.closeRemote();
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            }

        } catch (UnknownHostException e) {
            // The java.net exceptions come before the SocketException and IOException branches
            // because they are subtypes of those. When the host is reached through an external
            // proxy, the reason key gets an ".externalproxy" suffix.
            reportErrorWithReason(state.event, state.client, e, model.usesExternalProxy(state.event.getHost(), state.event.getProtocol()) ? "unknownhost.externalproxy" : "unknownhost");

        } catch (ConnectException e) {
            reportErrorWithReason(state.event, state.client, e, model.usesExternalProxy(state.event.getHost(), state.event.getProtocol()) ? "connect.externalproxy" : "connect");

        } catch (NoRouteToHostException e) {
            reportErrorWithReason(state.event, state.client, e, model.usesExternalProxy(state.event.getHost(), state.event.getProtocol()) ? "connect.externalproxy" : "connect");

        } catch (ProxyDenyException e) {
            reportErrorResponse(state.event, state.client, e, 403, "deny", false, true, true);

        } catch (ProxyAbortException e) {
            // Aborts send no response and report the transaction as aborted; ProxyAbortIOException
            // and a remote closing also send none but report it as failed.
            reportErrorWith503(state.event, state.client, e, null, true, true);

        } catch (ProxyAbortIOException e) {
            reportErrorWith503(state.event, state.client, e, null, true, false);

        } catch (ProxyException e) {
            reportError(state.event, state.client, e);

        } catch (RemoteServerClosedConnectionException e) {
            reportErrorQuietly(state.event, state.client, e, true);

        } catch (SocketException e) {
            try {
                // A reset just ends the transaction; any other socket error is reported as a 503.
                handleSocketError(state.event, e);
            } catch (SocketException e1) {
                reportError(state.event, state.client, e1);
            }
        } catch (IOException e) {
            try {
                handleIoError(state.event, e);
            } catch (IOException e1) {
                // The original exception is reported, not the copy handleIoError rethrew, which is
                // the same object here.
                reportError(state.event, state.client, e);
            }
        } finally {
            try {
                // Runs on every exit: the client is closed with errors ignored, then the
                // Connection, and listeners are told last.
                state.client.close();
            } catch (IOException e) {
                // ignore
            }
            state.connection.close();

            model.connectionClosed(state.connection);
        }
    }

    /**
     * The event becomes "https" with that scheme's default port. A port equal to the default is
     * cleared to -1: if PortDefaults gives 443 for https, a CONNECT to port 443 ends with port -1,
     * while 8443 is kept. If PortDefaults rejects the scheme, the CONNECT port stays the default.
     */
    private void setHttpsProtocol(ProxyEvent event) {
        String protocol = httpsProtocol();
        event.setProtocol(protocol);
        try {
            int port = PortDefaults.getDefaultPort(protocol);
            event.setDefaultPort(port);
            // the default port need not be shown
            if (port == event.getPort()) {
                event.setPort(-1);
            }
        } catch (HttpUtils.UnsupportedProtocolException e) {
            // do nothing
        }
    }

    private static String httpsProtocol() {
        return "https";
    }

    /**
     * Handles a CONNECT request: the client's traffic is then served as HTTP/2, as
     * tunnelled HTTP requests or through an opaque tunnel.
     *
     * @param state the current request state
     * @return true to keep reading requests from the client connection
     * @throws ProxyException
     * @throws IOException
     */
    public boolean handleConnect(final ProxyRequestState state) throws ProxyException, IOException {
        final ProxyEvent existingEvent = state.event;

        setHttpsProtocol(existingEvent);

        // Saved before negotiation, because each tunnelled event copies the CONNECT's host and
        // port and may need its default port.
        final String originalProtocol = existingEvent.getProtocol();
        final int originalDefaultPort = existingEvent.getDefaultPort();

        final String originalHost = existingEvent.getHost();
        final int originalPort = existingEvent.getPort();

        ConnectRemoteConnection remoteConn;
        try {
            // When an external proxy answers the CONNECT itself, its bytes are passed to the
            // client as is, and true lets the loop read the client's next request.
            remoteConn = negotiateConnect(state, new ProtocolResolver(this, existingEvent, state));
        } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
            HttpOutputStream clientOut = state.client.getOutputStream();
            clientOut.write(e.getBuffer());
            clientOut.flush();
            return true;
        }
        if (remoteConn == null) {
            return false;
        }
        try {
            peekRequest(existingEvent, state.client.getInputStream());

            // the client negotiated HTTP/2
            if (isHttp2(state.client)) {

                state.connection.setType(Connection.Type.HTTP_2);
                startHttp2Channel(remoteConn, state);

                // done
                return false;
            }

            HttpFields requestHeaders = readTunnelHeaders(existingEvent, state.client.getInputStream());
            if (requestHeaders == null) {
                // no tunnelled HTTP request: tunnel the connection unless the event has already ended
                ProxyEventStatus status = existingEvent.getStatus();
                // An opaque tunnel is opened only if the CONNECT event has not already completed
                // or failed.
                if (status != ProxyEventStatus.COMPLETE && status != ProxyEventStatus.EXCEPTION) {
                    establishTunnel(remoteConn, state);
                }
                return false;
            }

            // successful connect
            model.connectFinished(existingEvent);

            // The scheme of the tunnelled requests depends on whether the client side is
            // TLS-terminated by this proxy. If PortDefaults rejects the scheme, the CONNECT's
            // default port is kept.
            boolean isHttps = state.client instanceof SslClientConnection;
            String defaultProtocol = isHttps ? "https" : "http";
            int defaultPort = originalDefaultPort;
            try {
                defaultPort = PortDefaults.getDefaultPort(defaultProtocol);
            } catch (HttpUtils.UnsupportedProtocolException e) {
                // keep the CONNECT's default port
            }

            // The first tunnelled event copies the CONNECT's start time, timings, handshake sizes
            // and TLS info, so setting up the tunnel is charged to it. It is the first request, so
            // it is not marked kept alive.
            state.event = new ProxyEvent(model);
            state.event.initWithTransaction(state.connection, existingEvent);
            String tunnelledProtocol = schemeFor(defaultProtocol, requestHeaders);
            state.event.setProtocol(tunnelledProtocol);
            state.event.setDefaultPort(defaultPort);

            state.event.setHost(originalHost);
            state.event.setPort(originalPort);

            state.event.setStartTime(existingEvent.getStartTime());
            state.event.setDnsDuration(existingEvent.getDnsDuration());
            state.event.setConnectDuration(existingEvent.getConnectDuration());
            state.event.setSslDuration(existingEvent.getSslDuration());
            state.event.setClientSslDuration(existingEvent.getClientSslDuration());
            state.event.setRequestHandshakeSize(existingEvent.getRequestHandshakeSize());
            state.event.setResponseHandshakeSize(existingEvent.getResponseHandshakeSize());

            state.event.setKeptAlive(false);
            state.event.setClientKeptAlive(false);

            state.event.setSslInfo(existingEvent);

            // notify listeners
            model.transactionStarted(state.event);

            handleTunnelledRequest(state.event, requestHeaders, existingEvent.getAttribute(HOST_NAME_RAW_ATTR) != null);

            // now connect for real!
            try {

                // Connects with a copy of the CONNECT's negotiation buffer. The same buffer is
                // then handed to serveTunnelledRequests so later requests can reconnect the same
                // way.
                RemoteConnection remote = connectWithBuffer(remoteConn.getNegotiationBuffer(), state, existingEvent);
                if (isWebSocketUpgrade(state.event.getRequestHeader())) {
                    state.connection.setType(Connection.Type.WEBSOCKET);
                    handleWebSocket(remote, state);
                    return false;
                } else {
                    state.connection.setType(isHttps ? Connection.Type.HTTPS : Connection.Type.HTTP_1);
                    serveTunnelledRequests(existingEvent, remoteConn.getNegotiationBuffer(), remote, state, defaultProtocol, defaultPort, originalHost, originalPort);
                    return false;
                }
            } catch (ConnectRemoteConnection.ExternalProxyNegotiationException e) {
                // As above, the external proxy's bytes are relayed; the method still returns
                // false, which ends the client loop.
                HttpOutputStream clientOut = state.client.getOutputStream();
                clientOut.write(e.getBuffer());
                clientOut.flush();
            }
        } finally {
            try {
                // Runs after every path once negotiation succeeded; a SocketException with the
                // exact message "Socket is closed" is not logged.
                state.connection.closeRemote();
            } catch (SocketException e) {
                // closing an already closed socket is no problem
                if (!"Socket is closed".equals(e.getMessage())) {
                    LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
                }
            } catch (IOException e) {
                LOG.log(Level.WARNING, "HttpProxyHandler: failed to close remote connection: " + e, e);
            }
        }
        return false;
    }

    /**
     * Removes entries in place through the iterator; a null list is left alone. ["h2", "spdy/3",
     * "http/1.1"] becomes ["h2", "http/1.1"].
     */
    private void filterAlpnProtocols(List<String> protocols) {
        if (protocols == null) {
            return;
        }
        Iterator<String> i = protocols.iterator();
        while (i.hasNext()) {
            if (!isSupportedProtocol(i.next())) {
                i.remove();
            }
        }
    }

    /**
     * Answers the pending tunnelled request, then reads the next one. This continues until the
     * response handler returns 2, a WebSocket upgrade has been handled, the connection is closed,
     * or the client stream ends or fails.
     * Each new event takes its TLS info from the previous request's event, and the remote is
     * reused while it stays connected.
     */
    private void serveTunnelledRequests(ProxyEvent existingEvent, NegotiationBuffer buffer, RemoteConnection remote, ProxyRequestState state,
                                        String defaultProtocol, int defaultPort, String originalHost, int originalPort)
            throws ProxyException, IOException {

        while (true) {
            // Tunnelled requests are answered with the external-proxy flag off and the transparent
            // flag on.
            ProxyResponseHandler responseHandler = new ProxyResponseHandler(model, state.event, state.client, remote, false, true);

            int result = responseHandler.handle();
            if (result == 2) {
                break;
            }

            HttpFields requestHeaders;

            try {
                try {
                    if (state.connection.isClosed(true)) {
                        // no more requests on this connection
                        break;
                    }
                    HttpInputStream proxyIn = state.client.getInputStream();
                    proxyIn.beginRead();
                    requestHeaders = proxyIn.readHeaders(true);
                } finally {
                    // Runs before the catch blocks below, so every read attempt is signalled even
                    // when it failed.
                    state.connection.requestRead();
                }
            } catch (EOFException e) {
                // End of stream and socket errors end the tunnel quietly; a TLS error is recorded
                // on the CONNECT event as a failure.
                break;
            } catch (SocketException e) {
                break;
            } catch (SSLException e) {
                existingEvent.setException(e);
                model.transactionFailed(existingEvent);
                break;
            }

            // Each event derives from the CONNECT event for its transaction data but takes its TLS
            // info from the previous request's event (state.event, still the old one here).
            ProxyEvent tunnelledEvent = new ProxyEvent(model);
            tunnelledEvent.initWithTransaction(state.connection, existingEvent);
            tunnelledEvent.setProtocol(schemeFor(defaultProtocol, requestHeaders));
            tunnelledEvent.setDefaultPort(defaultPort);

            tunnelledEvent.setHost(originalHost);
            tunnelledEvent.setPort(originalPort);

            tunnelledEvent.setStartTime(new Date(requestHeaders.getReceiveTime()));
            tunnelledEvent.setKeptAlive(true);
            // additional transactions received through the CONNECT tunnel also keep the
            // client connection alive
            tunnelledEvent.setClientKeptAlive(true);
            tunnelledEvent.setSslInfo(state.event);

            state.event = tunnelledEvent;
            model.transactionStarted(state.event);

            handleTunnelledRequest(tunnelledEvent, requestHeaders, existingEvent.getAttribute(HOST_NAME_RAW_ATTR) != null);
            // The remote is replaced for the next turn, so the next response handler uses
            // whichever connection this request reused or opened.
            remote = connectWithBuffer(buffer, state, existingEvent);

            if (isWebSocketUpgrade(state.event.getRequestHeader())) {
                handleWebSocket(remote, state);
                break;
            }
        }
    }

    /**
     * Creates the buffer used to negotiate the application protocol with the remote.
     * Subclasses may override this.
     *
     * @param event  the event
     * @param client the client connection
     * @return a new buffer
     * @throws EOFException if the client connection is closed
     */
    public NegotiationBuffer createAlpnBuffer(ProxyEvent event, ClientConnection client) throws EOFException, SocketException {
        // Builds an empty buffer here and never throws; the declared exceptions are for overrides,
        // and negotiateConnect takes an EOFException as the client having closed.
        return new NegotiationBuffer();
    }

    private void startHttp2Channel(ConnectRemoteConnection connection, ProxyRequestState state) throws IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP/2 channel to " + state.event);
        }

        // Everything the HTTP/2 side needs is handed over, and this returns only when handle()
        // returns.
        new Http2ProxyHandler(model, this, state.event, state.connection, state.client, connection).handle();
    }

    /**
     * Establishes an opaque tunnel between the client connection and the remote
     * connection and pumps data both ways until it ends.
     *
     * @param connection the remote connection to tunnel to
     * @param state      the current request state
     */
    protected final void establishTunnel(ConnectRemoteConnection connection, ProxyRequestState state) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Establishing HTTP tunnel to " + state.event);
        }

        Connection.Type type;
        // A remote reached through a proxy makes the tunnel PROXIED; otherwise a TLS handshake
        // captured in the negotiation buffer makes it OPAQUE_TLS, and anything else is OPAQUE.
        if (connection instanceof SslRemoteConnection && ((SslRemoteConnection) connection).isViaProxy()) {
            type = Connection.Type.PROXIED;
        } else if (connection.getNegotiationBuffer().getTlsHandshake() != null) {
            type = Connection.Type.OPAQUE_TLS;
        } else {
            type = Connection.Type.OPAQUE;
        }
        state.connection.setType(type);

        // The event is marked as a tunnel and authorized before any bytes flow, so an
        // authorization failure stops the tunnel before pumping starts.
        state.event.setTunnel(true);
        model.requestReady(state.event);
        model.authorize(state.event);

        HttpInputStream proxyIn = state.client.getInputStream();
        HttpOutputStream proxyOut = state.client.getOutputStream();

        HttpOutputStream serverOut = connection.getOutputStream();
        HttpInputStream serverIn = connection.getInputStream();

        // pipe2 carries client bytes to the server and pipe1 carries server bytes back to the
        // client.
        Pump pipe2 = new TunnelRequestPump(proxyIn, serverOut, model, state.event);
        Pump pipe1 = new TunnelResponsePump(serverIn, proxyOut, model, state.event);

        pipe2.start();
        pipe1.start();

        model.responseStarted(state.event);

        // Both monitors are held because Object.wait needs the caller to own the waited-on
        // monitor. The loop waits up to 100 ms on each pump in turn until one stops or
        // pumpUntilDone finds the connection closed.
        synchronized (pipe1) {
            synchronized (pipe2) {
                while (pipe1.isRunning() && pipe2.isRunning()) {
                    if (pumpUntilDone(pipe1, pipe2, state.connection)) {
                        break;
                    }

                    try {
                        pipe1.wait(100);
                    } catch (InterruptedException e1) {
                        // noop
                    }

                    try {
                        pipe2.wait(100);
                    } catch (InterruptedException e1) {
                        // noop
                    }
                }
            }
        }

        pipe1.finish();
        pipe2.finish();

        // Only the server-to-client pump's exception is examined. If nothing reached the client it
        // is thrown to the caller. Otherwise a reset or closing connection is ignored, and
        // anything else is logged.
        if (pipe1.getException() != null) {
            if (state.event.getResponseSize() == 0) {
                throw pipe1.getException();
            } else if (state.connection.isClosing() || isConnectionResetSocket(pipe1.getException())) {
                // connection closing or reset - ignore
            } else {
                LOG.log(Level.WARNING, state.event + ": " + pipe1.getException(), pipe1.getException());
            }
        }

        // don't keep full response data!
        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        model.tunnelClosed(state.event);

        serverOut.flush();

        // The end time is stamped after both flushes are under way, just before completion is
        // reported.
        state.event.setEndTime(new Date());

        // don't keep full response data!
        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        model.responseComplete(state.event);
        model.transactionEnded(state.event);

        proxyOut.flush();
    }

    /**
     * Handles a WebSocket upgrade request: if the upgrade is accepted, pumps the
     * WebSocket frames both ways until the connection ends.
     *
     * @param remote     the remote connection
     * @param state      the proxy state
     */
    private void handleWebSocket(RemoteConnection remote, ProxyRequestState state) throws ProxyException, IOException {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Handling WebSocket request to " + state.event);
        }

        // mark the transaction
        state.event.setWebSocket(true);

        // The handshake sends the upgrade request and reads the server's reply before anything is
        // written to the client.
        ProxyResponseHandler responseHandler = new ProxyResponseHandler(model, state.event, state.client, remote, false, true);
        WebSocketHandshake handshake = responseHandler.handshake((HttpFields) state.event.getRequestHeader());

        // upgrade not accepted: send the response as is
        if (handshake.getResponseHeader().getResponseStatus() != 101) {
            responseHandler.sendResponse((HttpFields) state.event.getRequestHeader(), handshake.getResponseHeader(), handshake.getBody(), handshake.getBodyLength(), false);
            return;
        }

        model.responseStarted(state.event);

        HttpInputStream clientInputStream = state.client.getInputStream();
        HttpOutputStream clientOutputStream = state.client.getOutputStream();

        // this is where the handshake is written, and the protocol starts
        clientOutputStream.writeHeaders(handshake.getResponseHeader(), true);
        clientOutputStream.flush();
        model.responseHeadersSent(state.event);

        // Extensions are parsed from the server's response, and both pumps get them so frames are
        // handled with the negotiated extensions.
        String[] possibleExtensions = handshake.getResponseHeader().getFieldValues("Sec-WebSocket-Extensions");
        WebSocketExtension[] extensions = WebSocketExtensionParser.parse(possibleExtensions);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Negotiated WebSocket extensions: " + Arrays.toString(possibleExtensions));
        }

        // start pumps
        OutputStream outputStream = remote.getOutputStream();
        InputStream inputStream = remote.getInputStream();

        Pump pipe2 = new WebSocketRequestPump(clientInputStream, outputStream, model, state.event, extensions);
        // As in establishTunnel, pipe2 runs client to server and pipe1 server to client, and the
        // same wait loop follows.
        Pump pipe1 = new WebSocketResponsePump(inputStream, clientOutputStream, model, state.event, extensions);

        pipe2.start();
        pipe1.start();

        synchronized (pipe1) {
            synchronized (pipe2) {

                while (pipe1.isRunning() && pipe2.isRunning()) {
                    if (pumpUntilDone(pipe1, pipe2, state.connection)) {
                        break;
                    }

                    try {
                        pipe1.wait(100);
                    } catch (InterruptedException e1) {
                        // noop
                    }

                    try {
                        pipe2.wait(100);
                    } catch (InterruptedException e1) {
                        // noop
                    }
                }
            }
        }

        // Both pumps are finished and then drained for up to 250 ms each before the streams are
        // closed.
        pipe1.finish();
        pipe2.finish();
        pipe1.drain(250);
        pipe2.drain(250);


        // All four streams are closed one by one, so a failure on one does not stop the others
        // from closing.
        try {
            clientInputStream.close();
        } catch (IOException e) { /* ignore */ }
        try {
            inputStream.close();
        } catch (IOException e) { /* ignore */ }
        try {
            outputStream.close();
        } catch (IOException e) { /* ignore */ }
        try {
            clientOutputStream.close();
        } catch (IOException e) { /* ignore */ }

        // Same rule as for tunnels: an error before any response bytes is thrown, a reset or
        // closing connection is ignored, and other errors are logged.
        if (pipe1.getException() != null) {
            if (state.event.getResponseSize() == 0) {
                throw pipe1.getException();
            } else if (state.connection.isClosing() || isConnectionResetSocket(pipe1.getException())) {
                // connection closing or reset - ignore
            } else {
                LOG.log(Level.WARNING, state.event + ": " + pipe1.getException(), pipe1.getException());
            }
        }

        state.event.setEndTime(new Date());

        // don't keep full response data!
        state.event.setReceivingBuffer(null);
        state.event.setReceivingBufferLength(0);

        model.responseComplete(state.event);
        model.transactionEnded(state.event);
    }

    /**
     * Same text test as isConnectionReset but for SocketException, and "Broken pipe" does not
     * count here.
     */
    private static boolean isConnectionResetSocket(SocketException e) {
        String msg = e.getMessage();
        if (msg != null) {
            if (msg.indexOf("Connection reset by peer") != -1) {
                return true;
            }
            if (msg.indexOf("Connection reset") != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A reset ends the transaction without an error response; any other socket error is rethrown
     * so processClientConnection reports it.
     */
    private void handleSocketError(ProxyEvent event, SocketException e) throws SocketException {
        String msg = e.getMessage();
        boolean connectionReset = msg != null && (msg.indexOf("Connection reset by peer") != -1 || msg.indexOf("Connection reset") != -1);
        if (connectionReset) {
            // the connection was reset: just end the transaction
            setTransactionEnd(event);
            model.transactionEnded(event);
        } else {
            throw e;
        }
    }

    /**
     * Ends the transaction after an error, writing an error response to the client
     * where one can still be sent.
     *
     * @param event        the proxy event
     * @param actualClient the client connection to which the response will be written
     * @param e            the exception that occurred
     * @param statusCode   the status code to return to the client
     * @param reason       the reason for the failure, or null
     * @param mine         if true, no response is written to the client
     * @param close        whether the client connection is to be closed
     * @param end          if true the transaction is reported as aborted, otherwise as failed
     * @throws ProxyException
     */
    private void reportErrorResponse(ProxyEvent event, ClientConnection actualClient, Exception e, int statusCode, String reason, boolean mine,
                                     boolean close, boolean end) throws ProxyException {
        // An event without a start time was never announced to listeners, so nothing is reported
        // for it.
        if (event.getStartTime() == null) {
            // the transaction never started
            return;
        }

        setTransactionEnd(event);

        // respond unless suppressed or the CONNECT tunnel is already established
        boolean responseOK = !mine && (!"CONNECT".equals(event.getMethod()) || event.getStatus().before(ProxyEventStatus.CONNECTED) && !model.isTransparent());
        if (responseOK) {
            // Only an event still before CONNECTED is passed to sendError, and only for such an
            // event are responseStarted and responseComplete reported.
            ProxyEvent connected = null;
            if (event.getStatus().before(ProxyEventStatus.CONNECTED)) {
                connected = event;
            }

            // The last argument to sendError is true in transparent mode, or when the request
            // carried no Proxy-Connection header.
            boolean proxyConnectionHeaderSeen = event.getRequestHeader() != null && event.getRequestHeader().getField("Proxy-Connection") != null;
            // write the error back to the client
            actualClient.sendError(connected, statusCode, reason, e, close, model.isTransparent() || !proxyConnectionHeaderSeen);
            if (connected != null) {
                model.responseStarted(connected);
                model.responseComplete(connected);
            }
        }

        // The exception is recorded on the event either way; end picks aborted over failed.
        event.setException(e);
        if (end) {
            model.transactionAborted(event);
        } else {
            model.transactionFailed(event);
        }
    }

    private static void setTransactionEnd(ProxyEvent event) {
        // Keeps an end time that was already set, so an earlier end is never moved later.
        event.setTransactionEndIfUnset(new Date());
    }

    /**
     * Sends the current request to the remote and handles the response.
     *
     * @param state current request state
     * @return true to keep the connection going
     */
    private boolean handleRemoteResponse(ProxyRequestState state) throws SocketException, UnknownHostException, IOException, ProxyException {

        // A connected remote for this event is reused and the event is marked kept alive. A new
        // ConnectRemoteConnection is negotiated with an empty buffer, since a plain request
        // carries no client negotiation.
        RemoteConnection remote = state.connection.getRemoteConnection(state.event);
        if (remote.isConnected()) {
            // if there's an existing connection to this host, use it.
            state.event.setKeptAlive(true);
            remote.reuse(state.event);
        } else {
            if (remote instanceof ConnectRemoteConnection) {
                ConnectRemoteConnection connectRemoteConnection = (ConnectRemoteConnection) remote;
                connectRemoteConnection.connect(state.event);
                connectRemoteConnection.negotiate(state.event, new NegotiationBuffer());
            } else {
                remote.connect(state.event);
            }
        }

        // A WebSocket upgrade takes over the connection, so no further requests are read from this
        // client.
        if (isWebSocketUpgrade(state.event.getRequestHeader())) {
            state.connection.setType(Connection.Type.WEBSOCKET);
            handleWebSocket(remote, state);
            return false;
        } else {
            state.connection.setType(Connection.Type.HTTP_1);
            state.connection.setProtocolVersion(state.event.getProtocolVersion());
        }

        // An HTTP/2 remote turns off both the external-proxy and the transparent flags for the
        // response handler.
        boolean http2 = remote instanceof Http2RemoteConnection;
        boolean viaExternalProxy = !http2 && model.usesExternalProxy(state.event.getHost(), state.event.getProtocol());
        boolean transparent = !http2 && model.isTransparent();
        int result = new ProxyResponseHandler(model, state.event, state.client, remote, viaExternalProxy, transparent).handle();

        // Only a result of 1 keeps the client connection going; every other value ends it.
        if (result != 1) {
            return false;
        }

        return true;
    }

    private boolean drainBodyAndCheckClose(Fields requestHeaders, HttpInputStream clientReader) throws IOException {
        boolean close = false;
        // HTTP versions below 1.1 always close. Otherwise, when not transparent, "close" in
        // Proxy-Connection or Connection closes, compared ignoring case.
        if (requestHeaders instanceof HttpFields && ((HttpFields)requestHeaders).getHttpVersion() < 1.1) {
            close = true;
        } else if (!model.isTransparent()) {
            if (requestHeaders.getField("Proxy-Connection") != null && requestHeaders.getField("Proxy-Connection").equalsIgnoreCase("close")) {
                close = true;
            }
            if (requestHeaders.getField("Connection") != null && requestHeaders.getField("Connection").equalsIgnoreCase("close")) {
                close = true;
            }
        }
        // A chunked body is read through a chunk decoder until it ends. Otherwise Content-Length
        // decides, and a value of zero or less returns at once without reading.
        boolean chunked = requestHeaders.getField("Transfer-Encoding") != null && requestHeaders.getField("Transfer-Encoding").equalsIgnoreCase("chunked");
        long contentLength = Long.MAX_VALUE;
        InputStream in = clientReader;
        if (chunked) {
            contentLength = Long.MAX_VALUE;
            in = new ChunkedInputStream(clientReader);
        } else {
            contentLength = requestHeaders.getLongField("Content-Length");
            if (contentLength <= 0) {
                return close;
            }
        }

        byte[] buffer = new byte[1024];
        long total = 0;
        // Reads at most 1024 bytes at a time and never past the body: Content-Length 2500 gives
        // reads of 1024, 1024 and 452. End of stream stops early.
        while (total < contentLength) {
            int max = (int) Math.min(contentLength - total, buffer.length);
            int read = in.read(buffer, 0, max);
            if (read == -1) {
                break;
            }
            total += read;
        }
        return close;
    }

    /**
     * Sends a 503 with no reason key, closes the client connection and reports the transaction as
     * failed.
     */
    private void reportError(ProxyEvent event, ClientConnection actualClient, Exception e) throws ProxyException {
        reportErrorWithReason(event, actualClient, e, null);
    }

    private void reportErrorWithReason(ProxyEvent event, ClientConnection actualClient, Exception e, String reason) throws ProxyException {
        reportErrorWith503(event, actualClient, e, reason, false, false);
    }

    /**
     * Sends nothing to the client but still records the exception and reports the transaction as
     * failed.
     */
    private void reportErrorQuietly(ProxyEvent event, ClientConnection actualClient, Exception e, boolean mine) throws ProxyException {
        reportErrorWith503(event, actualClient, e, null, true, false);
    }

    /**
     * Every path through here closes the client connection with status 503, and quiet is passed on
     * as the flag that suppresses the response.
     */
    private void reportErrorWith503(ProxyEvent event, ClientConnection actualClient, Exception e, String reason, boolean quiet, boolean end) throws ProxyException {
        reportErrorResponse(event, actualClient, e, 503, reason, quiet, true, end);
    }


}
