package com.xk72.proxy;

import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The client's side of a connection: the streams its requests come from and its responses go to.
 */
public class ClientConnection {

    /**
     * ISO-8859-1 turns each char into one byte, giving the preface's 24 bytes exactly.
     */
    public static final byte[] HTTP2_PREFACE = "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    private final Socket socket;
    private final InetAddress address;
    private final HttpInputStream in;
    private final HttpOutputStream out;

    public ClientConnection(Socket socket) throws IOException {
        this(socket, socket.getInetAddress(), new HttpInputStream(new BufferedInputStream(socket.getInputStream())),
                new HttpOutputStream(new BufferedOutputStream(socket.getOutputStream())));
    }

    /**
     * @param socket the socket to close with the streams, or null when they are not a socket's own
     */
    public ClientConnection(Socket socket, InetAddress address, HttpInputStream in, HttpOutputStream out) {
        this.socket = socket;
        this.address = address;
        this.in = in;
        this.out = out;
    }

    public HttpInputStream getInputStream() {
        return in;
    }

    public HttpOutputStream getOutputStream() {
        return out;
    }

    public InetAddress getAddress() {
        return address;
    }

    public boolean isClosed() {
        return socket != null && socket.isClosed();
    }

    /**
     * "h2" when the bytes the client has sent start with the HTTP/2 connection preface, else
     * "http/1.1". The bytes looked at are left unread.
     */
    public String getApplicationProtocol() {
        byte[] peek = new byte[HTTP2_PREFACE.length];
        int n = 0;
        try {
            // Stops once the bytes read differ from the preface, so an HTTP/1.1 client is not
            // waited on for 24 bytes; each read asks only for the rest.
            while (n < peek.length && Arrays.equals(peek, 0, n, HTTP2_PREFACE, 0, n)) {
                int read = in.read(peek, n, peek.length - n);
                if (read < 0) {
                    break;
                }
                n += read;
            }
            // Every byte read is put back, matching or not, so the request parser starts from the
            // first one.
            in.unread(peek, 0, n);
        } catch (IOException e) {
            // the next read meets the same failure
        }
        // A short read leaves zeros at the end of peek, so only a full 24-byte match gives h2.
        return Arrays.equals(peek, HTTP2_PREFACE) ? "h2" : "http/1.1";
    }

    /**
     * Writes a small HTML page that explains the error.
     *
     * @param event            the transaction to record the response on, or null
     * @param reason           the key of the reason's text, or null for the exception's message
     * @param connectionHeader whether the close header is Connection rather than Proxy-Connection
     */
    public void sendError(ProxyEvent event, int status, String reason, Exception e, boolean close, boolean connectionHeader) {
        // Any other status still gets a valid line, e.g. "HTTP/1.1 502 Error".
        String statusText = status == 403 ? "Forbidden" : status == 503 ? "Service Unavailable" : "Error";
        String text = escape(reasonText(reason, e));
        byte[] body = ("<html><head><title>" + status + " " + statusText + "</title></head><body><h1>" + statusText + "</h1><p>" + text
                + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
        HttpFields fields = new HttpFields();
        fields.setFirstLine("HTTP/1.1 " + status + " " + statusText);
        fields.addField("Content-Type", "text/html; charset=UTF-8");
        // Counted in UTF-8 bytes, not characters, so a non-ASCII message gets the right length.
        fields.addField("Content-Length", String.valueOf(body.length));
        // Only tells the client; closing is left to the caller.
        fields.addField(connectionHeader ? "Connection" : "Proxy-Connection", close ? "close" : "keep-alive");
        try {
            out.writeHeaders(fields, false);
            out.write(body);
            out.flush();
        } catch (IOException e1) {
            // the client has gone
        }
        // Recorded even when the write failed, so the event holds the response that was meant.
        if (event != null) {
            event.setResponseHeader(fields);
            event.setResponseHeaderSize(fields.toHeaderString().length());
            event.addResponseSize(body.length);
        }
    }

    static String reasonText(String reason, Exception e) {
        // e must not be null. A message-less exception falls back to toString, which at least
        // names its class.
        String detail = e.getMessage() != null ? e.getMessage() : e.toString();
        if (reason == null) {
            return detail;
        }
        switch (reason) {
            case "unknownhost":
                return "The host name could not be resolved: " + detail;
            case "unknownhost.externalproxy":
                return "The external proxy's host name could not be resolved: " + detail;
            case "connect":
                return "The remote host could not be connected to: " + detail;
            case "connect.externalproxy":
                return "The external proxy could not be connected to: " + detail;
            case "deny":
                return "You are not allowed to use this proxy: " + detail;
            default:
                return detail;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void close() throws IOException {
        // A failed flush does not stop the streams and socket from closing.
        try {
            out.flush();
        } catch (IOException e) {
            // nothing more reaches the client
        }
        in.close();
        out.close();
        if (socket != null) {
            socket.close();
        }
    }
}
