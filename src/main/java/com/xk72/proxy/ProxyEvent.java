/*
 * Records one proxied transaction: its request target, request and response headers, byte counts,
 * timings, TLS protocol, status and flags. One of the two init methods binds it to its connection.
 * getEffectivePort, getFile and getUrl derive the address and URL from the stored parts. The byte
 * counts are added under the object's lock; every other field has a plain setter.
 */
package com.xk72.proxy;

import com.xk72.proxy.handler.ProxyModel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One transaction through the proxy: its request, its response as far as it came, its timings
 * and its stage.
 */
public class ProxyEvent {

    private final ProxyModel model;
    private Connection connection;
    private InetAddress clientAddress;
    /**
     * Named values carried with the transaction; initWithTransaction copies them into the next
     * event on the connection.
     */
    private final Map<String, Object> attributes = new HashMap<>();

    private String method;
    private String protocol;
    private String protocolVersion;
    private String host;
    /**
     * -1 means no port was given; getEffectivePort then uses defaultPort, and getUrl leaves the
     * port out.
     */
    private int port = -1;
    /**
     * Also -1 until set, so getEffectivePort returns -1 when neither port is known.
     */
    private int defaultPort = -1;
    /**
     * Starts empty rather than null, so getFile and getUrl do not print "null" before a path is
     * set.
     */
    private String path = "";
    /**
     * Null means there is no query; an empty string means a '?' with nothing after it, which
     * getFile writes back as a trailing "?".
     */
    private String query;

    private Fields requestHeader;
    private Fields responseHeader;
    private int requestHeaderSize;
    private int responseHeaderSize;
    /**
     * These grow only through addRequestSize and addResponseSize.
     */
    private long requestSize;
    private long responseSize;

    private Date startTime;
    private Date endTime;
    private Date transactionEnd;
    /**
     * Each duration stays -1 until it is set, so -1 means not measured rather than zero.
     */
    private long dnsDuration = -1;
    private long connectDuration = -1;
    private long sslDuration = -1;
    private long clientSslDuration = -1;
    private int requestHandshakeSize;
    private int responseHandshakeSize;
    private String sslProtocol;

    private ProxyEventStatus status = ProxyEventStatus.NEW;
    private boolean keptAlive;
    private boolean clientKeptAlive;
    private boolean tunnel;
    private boolean webSocket;
    private Exception exception;
    private byte[] receivingBuffer;
    private int receivingBufferLength;

    public ProxyEvent(ProxyModel model) {
        this.model = model;
    }

    /**
     * Binds the event to a connection and records the client's address; the attributes start
     * empty.
     */
    public void initWithClientConnection(Connection connection, ClientConnection client) {
        this.connection = connection;
        this.clientAddress = client.getAddress();
    }

    /**
     * A further transaction on the connection of the given one, from the same client.
     */
    public void initWithTransaction(Connection connection, ProxyEvent previous) {
        // putAll copies the entries, not the map, so later puts to either map stay separate, but a
        // list made by addToListAttribute is the same list object in both events.
        this.connection = connection;
        this.clientAddress = previous.clientAddress;
        this.attributes.putAll(previous.attributes);
    }

    public ProxyModel getModel() {
        return model;
    }

    public InetAddress getClientAddress() {
        return clientAddress;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Creates the list on first use; a non-list value already stored under the name makes the cast
     * throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public void addToListAttribute(String name, Object value) {
        ((List<Object>) attributes.computeIfAbsent(name, k -> new ArrayList<>())).add(value);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    /**
     * The port connected to: the given one, else the protocol's default.
     */
    public int getEffectivePort() {
        // Example: port -1 with defaultPort 443 gives 443; port 8443 gives 8443 whatever the
        // default.
        return port != -1 ? port : defaultPort;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Path and query together, as in a request line.
     */
    public String getFile() {
        // Example: path "/a" with query "x=1" gives "/a?x=1"; a null query gives "/a".
        return query != null ? path + "?" + query : path;
    }

    public void setFile(String file) {
        // Splits at the first '?': "/a?x=1?y" gives path "/a" and query "x=1?y"; with no '?', the
        // query becomes null.
        int q = file.indexOf('?');
        path = q == -1 ? file : file.substring(0, q);
        query = q == -1 ? null : file.substring(q + 1);
    }

    public String getUrl() {
        // A CONNECT names only a host and port, as in its request line; host h with port -1 and
        // default 443 gives "h:443".
        if ("CONNECT".equals(method)) {
            return host + ":" + getEffectivePort();
        }
        return (protocol != null ? protocol : "http") + "://" + host + (port != -1 ? ":" + port : "") + getFile();
    }

    public Fields getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(Fields requestHeader) {
        this.requestHeader = requestHeader;
    }

    public Fields getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Fields responseHeader) {
        this.responseHeader = responseHeader;
    }

    public int getRequestHeaderSize() {
        return requestHeaderSize;
    }

    public void setRequestHeaderSize(int requestHeaderSize) {
        this.requestHeaderSize = requestHeaderSize;
    }

    public int getResponseHeaderSize() {
        return responseHeaderSize;
    }

    public void setResponseHeaderSize(int responseHeaderSize) {
        this.responseHeaderSize = responseHeaderSize;
    }

    public synchronized long getRequestSize() {
        return requestSize;
    }

    /**
     * Synchronized with getRequestSize, so concurrent adds are not lost and reads see the whole
     * long.
     */
    public synchronized void addRequestSize(long n) {
        requestSize += n;
    }

    public synchronized long getResponseSize() {
        return responseSize;
    }

    public synchronized void addResponseSize(long n) {
        responseSize += n;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Keeps the first end recorded and ignores later calls, unlike setEndTime, which overwrites.
     */
    public void setTransactionEndIfUnset(Date end) {
        if (transactionEnd == null) {
            transactionEnd = end;
        }
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public void setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public void setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public void setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
    }

    public long getClientSslDuration() {
        return clientSslDuration;
    }

    public void setClientSslDuration(long clientSslDuration) {
        this.clientSslDuration = clientSslDuration;
    }

    public int getRequestHandshakeSize() {
        return requestHandshakeSize;
    }

    public void setRequestHandshakeSize(int requestHandshakeSize) {
        this.requestHandshakeSize = requestHandshakeSize;
    }

    public int getResponseHandshakeSize() {
        return responseHandshakeSize;
    }

    public void setResponseHandshakeSize(int responseHandshakeSize) {
        this.responseHandshakeSize = responseHandshakeSize;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    /**
     * Takes the TLS details of another transaction on the same connection.
     */
    public void setSslInfo(ProxyEvent other) {
        // Copies only the protocol name; the durations and handshake sizes stay as they are.
        this.sslProtocol = other.sslProtocol;
    }

    public ProxyEventStatus getStatus() {
        return status;
    }

    public void setStatus(ProxyEventStatus status) {
        this.status = status;
    }

    public void setKeptAlive(boolean keptAlive) {
        this.keptAlive = keptAlive;
    }

    public void setClientKeptAlive(boolean clientKeptAlive) {
        this.clientKeptAlive = clientKeptAlive;
    }

    public boolean isTunnel() {
        return tunnel;
    }

    public void setTunnel(boolean tunnel) {
        this.tunnel = tunnel;
    }

    public void setWebSocket(boolean webSocket) {
        this.webSocket = webSocket;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setReceivingBuffer(byte[] receivingBuffer) {
        this.receivingBuffer = receivingBuffer;
    }

    public void setReceivingBufferLength(int receivingBufferLength) {
        this.receivingBufferLength = receivingBufferLength;
    }

    @Override
    public String toString() {
        return method + " " + getUrl();
    }
}
