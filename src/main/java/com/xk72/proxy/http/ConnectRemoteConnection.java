package com.xk72.proxy.http;

import com.xk72.proxy.Connection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.RemoteConnection;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The remote of a CONNECT: a plain connection to the host, or a tunnel to it through the external
 * proxy.
 */
public class ConnectRemoteConnection extends RemoteConnection {

    private NegotiationBuffer negotiationBuffer;
    private ProxyEvent parentEvent;

    public ConnectRemoteConnection(Connection connection, String host, int port) {
        super(connection, host, port);
    }

    /**
     * Through an external proxy, asks it for a tunnel with CONNECT. The handshake sizes go on the
     * parent event.
     *
     * @throws ExternalProxyNegotiationException with the proxy's reply as it came, when it refuses
     */
    @Override
    public void connect(ProxyEvent event) throws IOException {
        // Opens the socket and records the DNS and connect times; a direct connection needs
        // nothing more.
        super.connect(event);
        if (!viaProxy) {
            return;
        }
        HttpFields request = new HttpFields();
        // The request line and Host both carry host:port.
        request.setFirstLine("CONNECT " + host + ":" + port + " HTTP/1.1");
        request.addField("Host", host + ":" + port);
        out.writeHeaders(request, true);

        // the reply's header block as it came, then parsed
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Reads byte by byte until a line feed follows another with only carriage returns between,
        // which is the blank line ending the headers. For "...\r\n\r\n" the count goes 1, stays 1
        // at '\r', and reaches 2; any other byte resets it to 0.
        int newlines = 0;
        while (newlines < 2) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("External proxy closed the connection");
            }
            reply.write(b);
            newlines = b == '\n' ? newlines + 1 : b == '\r' ? newlines : 0;
        }
        // Puts the raw bytes back so readHeaders parses the same block, and the raw copy stays for
        // the size and the exception.
        in.unread(reply.toByteArray());
        in.beginRead();
        HttpFields replyHeaders = in.readHeaders(false);

        // When a parent event is set, the handshake sizes go on it rather than on this event.
        ProxyEvent parent = parentEvent != null ? parentEvent : event;
        // The request size is the header string's character count.
        parent.setRequestHandshakeSize(request.toHeaderString().length());
        // The reply size counts the raw header bytes, including the blank line.
        parent.setResponseHandshakeSize(reply.size());

        int status = replyHeaders.getResponseStatus();
        // Any status outside 2xx refuses, including -1 for a status line that can't be parsed.
        if (status < 200 || status > 299) {
            // A negative length reads no body.
            byte[] body = new byte[(int) Math.max(replyHeaders.getLongField("Content-Length"), 0)];
            in.readFully(body, 0, body.length);
            reply.write(body);
            // The socket is closed before throwing; the caller gets the whole reply in the
            // exception.
            close();
            throw new ExternalProxyNegotiationException("External proxy refused CONNECT: " + replyHeaders.getFirstLine(), reply.toByteArray());
        }
    }

    /**
     * Keeps what the client offered; a plain remote has nothing to negotiate.
     */
    public void negotiate(ProxyEvent event, NegotiationBuffer buffer) throws IOException {
        // Only stores the buffer; getSelectedProtocol stays null for this class.
        this.negotiationBuffer = buffer;
    }

    /**
     * @return the application protocol the remote selected, or null
     */
    public String getSelectedProtocol() {
        return null;
    }

    public NegotiationBuffer getNegotiationBuffer() {
        return negotiationBuffer;
    }

    /**
     * Set before connect so the handshake sizes go on this event.
     */
    public void setParentEvent(ProxyEvent parentEvent) {
        this.parentEvent = parentEvent;
    }

    /**
     * The external proxy refused the CONNECT.
     */
    public static class ExternalProxyNegotiationException extends IOException {

        private final byte[] buffer;

        public ExternalProxyNegotiationException(String message, byte[] buffer) {
            super(message);
            this.buffer = buffer;
        }

        /**
         * @return the proxy's reply, headers and body, as it came
         */
        public byte[] getBuffer() {
            return buffer;
        }
    }
}
