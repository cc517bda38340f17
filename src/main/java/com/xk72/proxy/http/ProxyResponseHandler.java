package com.xk72.proxy.http;

import com.xk72.proxy.ClientConnection;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.RemoteConnection;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.io.ChunkedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Forwards one request to the remote and relays its response to the client.
 */
public class ProxyResponseHandler {

    private final ProxyModel model;
    private final ProxyEvent event;
    private final ClientConnection client;
    private final RemoteConnection remote;
    private final boolean viaExternalProxy;
    private final boolean transparent;

    public ProxyResponseHandler(ProxyModel model, ProxyEvent event, ClientConnection client, RemoteConnection remote,
                                boolean viaExternalProxy, boolean transparent) {
        this.model = model;
        this.event = event;
        this.client = client;
        this.remote = remote;
        this.viaExternalProxy = viaExternalProxy;
        this.transparent = transparent;
    }

    /**
     * Forwards the request with its body and relays the response with its body.
     *
     * @return 1 when the client connection can carry another request, 2 when it cannot
     */
    public int handle() throws ProxyException, IOException {
        HttpFields request = (HttpFields) event.getRequestHeader();
        // HTTP/2 is taken from the request's version.
        boolean http2 = request.getHttpVersion() >= 2;
        sendRequest(request);
        HttpOutputStream remoteOut = remote.getOutputStream();
        // an HTTP/2 request body lasts until the client's stream ends, and then ends the remote's
        event.addRequestSize(copyBody(request, client.getInputStream(), remoteOut, http2));
        // Closing an HTTP/2 output stream ends the remote stream; HTTP/1 is only flushed, so the
        // connection can carry another request.
        if (http2) {
            remoteOut.close();
        } else {
            remoteOut.flush();
        }

        // Interim responses reach the client inside readResponse.
        HttpFields response = readResponse();
        model.responseStarted(event);
        HttpOutputStream clientOut = client.getOutputStream();
        clientOut.writeHeaders(response, true);
        model.responseHeadersSent(event);
        // Computed before the body is copied. A body with neither chunking nor Content-Length runs
        // until the remote closes, so neither connection can be reused.
        boolean toEnd = hasBody(response) && !isChunked(response) && response.getLongField("Content-Length") < 0;
        if (hasBody(response)) {
            // With toEnd true, a body without length is read to the end of the stream; a chunked
            // body is chunked again for the client.
            event.addResponseSize(copyBody(response, remote.getInputStream(), clientOut, true));
        }
        clientOut.flush();

        // The remote is closed when its body ended with the stream, or when either message asks to
        // close.
        if (toEnd || isClose(response) || isClose(request)) {
            remote.close();
        }
        endTransaction();
        // A close asked for only by the response closes the remote but keeps the client
        // connection.
        return http2 || toEnd || isClose(request) ? 2 : 1;
    }

    /**
     * Sends the upgrade request and reads the answer, with its body when the upgrade is refused.
     */
    public WebSocketHandshake handshake(HttpFields requestHeaders) throws ProxyException, IOException {
        sendRequest(requestHeaders);
        remote.getOutputStream().flush();
        HttpFields response = readResponse();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A 101 has no body; a refused upgrade's body is read whole into memory.
        if (response.getResponseStatus() != 101 && hasBody(response)) {
            copyBody(response, remote.getInputStream(), body, true);
            // the body is kept whole, so it goes on with its length
            response.removeField("Transfer-Encoding");
            response.setField("Content-Length", String.valueOf(body.size()));
        }
        return new WebSocketHandshake(response, body.toByteArray(), body.size());
    }

    /**
     * Writes a response to the client and ends the transaction.
     */
    public void sendResponse(HttpFields requestHeaders, HttpFields responseHeaders, byte[] body, int bodyLength, boolean close)
            throws IOException {
        // With close, the response carries Connection: close.
        if (close) {
            responseHeaders.setField("Connection", "close");
        }
        event.setResponseHeader(responseHeaders);
        model.responseStarted(event);
        HttpOutputStream clientOut = client.getOutputStream();
        // Not flushed here; the flush after the body sends both.
        clientOut.writeHeaders(responseHeaders, false);
        model.responseHeadersSent(event);
        clientOut.write(body, 0, bodyLength);
        clientOut.flush();
        // Only the body is added to the response size.
        event.addResponseSize(bodyLength);
        endTransaction();
    }

    /**
     * The URL is absolute for an external proxy (unless the remote only tunnels through it) and for
     * HTTP/2, else origin-form. Proxy-Connection is not passed on.
     */
    private void sendRequest(HttpFields request) throws IOException {
        HttpFields out = new HttpFields();
        boolean absolute = viaExternalProxy && !(remote instanceof ConnectRemoteConnection) || request.getHttpVersion() >= 2;
        // The protocol version comes from the event, not from the request's own line.
        out.setFirstLine(event.getMethod() + " " + (absolute ? event.getUrl() : event.getFile()) + " " + event.getProtocolVersion());
        for (int i = 0; i < request.size(); i++) {
            // Only Proxy-Connection is dropped; the other fields pass as they are.
            if (!"Proxy-Connection".equalsIgnoreCase(request.getName(i))) {
                out.addField(request.getName(i), request.getValue(i));
            }
        }
        remote.getOutputStream().writeHeaders(out, false);
    }

    /**
     * Reads the final response headers, passing interim 1xx responses other than 101 to the client.
     */
    private HttpFields readResponse() throws ProxyException, IOException {
        HttpInputStream in = remote.getInputStream();
        while (true) {
            HttpFields response;
            try {
                in.beginRead();
                response = in.readHeaders(false);
            } catch (EOFException e) {
                // End of stream before the headers becomes this IOException.
                throw new RemoteServerClosedConnectionException("Remote server closed the connection before responding: " + event.getUrl());
            }
            int status = response.getResponseStatus();
            // A missing first line or a status that isn't a number is treated as invalid.
            if (response.getFirstLine() == null || status < 0) {
                throw new ProxyException("Invalid response from " + event.getUrl());
            }
            // A 101 counts as final so the upgrade can take over; other 1xx are flushed to the
            // client and never recorded on the event.
            if (status >= 200 || status == 101) {
                event.setResponseHeader(response);
                event.setResponseHeaderSize((int) response.getRawSize());
                return response;
            }
            client.getOutputStream().writeHeaders(response, true);
        }
    }

    private boolean hasBody(HttpFields response) {
        int status = response.getResponseStatus();
        // HEAD responses, 1xx, 204, 304 and a status of -1 have no body.
        return !"HEAD".equals(event.getMethod()) && status >= 200 && status != 204 && status != 304;
    }

    private static boolean isChunked(HttpFields fields) {
        return "chunked".equalsIgnoreCase(fields.getField("Transfer-Encoding"));
    }

    /**
     * Below HTTP/1.1 a connection closes unless kept alive; else when Connection (or, outside
     * transparent mode, Proxy-Connection) says close.
     */
    private boolean isClose(HttpFields fields) {
        // Below HTTP/1.1 the default is close, including 0.9 for a message without a version, and
        // there Proxy-Connection: keep-alive is honoured even in transparent mode.
        if (fields.getHttpVersion() < 1.1) {
            return !"keep-alive".equalsIgnoreCase(fields.getField("Connection"))
                    && !"keep-alive".equalsIgnoreCase(fields.getField("Proxy-Connection"));
        }
        return "close".equalsIgnoreCase(fields.getField("Connection"))
                || !transparent && "close".equalsIgnoreCase(fields.getField("Proxy-Connection"));
    }

    private void endTransaction() {
        // The end time is set before the model hears of it; responseComplete comes before
        // transactionEnded.
        event.setEndTime(new Date());
        model.responseComplete(event);
        model.transactionEnded(event);
    }

    /**
     * Copies a message body, ended by chunking, by Content-Length, or (when toEnd) by the end of
     * the stream; a chunked body is written chunked again when out is the other side's stream.
     */
    private static long copyBody(HttpFields fields, InputStream in, OutputStream out, boolean toEnd) throws IOException {
        if (isChunked(fields)) {
            // The chunking is decoded and written again only to an HttpOutputStream; a
            // ByteArrayOutputStream gets the plain bytes.
            return copy(new ChunkedInputStream(in), out, Long.MAX_VALUE, out instanceof HttpOutputStream);
        }
        long length = fields.getLongField("Content-Length");
        // Content-Length wins. Without it a body runs to the end of the stream when toEnd, else it
        // is empty, as for a request with no length.
        return copy(in, out, length >= 0 ? length : toEnd ? Long.MAX_VALUE : 0, false);
    }

    /**
     * Copies up to max bytes, or to the end of the stream when max is Long.MAX_VALUE.
     *
     * @throws EOFException if the stream ends before max bytes
     */
    private static long copy(InputStream in, OutputStream out, long max, boolean chunked) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        while (total < max) {
            // The read is capped by what remains; the cast is safe because the minimum is at most
            // 8192.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, max - total));
            // Long.MAX_VALUE means "to the end", so only then is an early end of stream not an
            // error.
            if (n < 0 && max != Long.MAX_VALUE) {
                throw new EOFException("Stream ended after " + total + " of " + max + " bytes");
            } else if (n < 0) {
                break;
            }
            if (chunked) {
                // A read of at least one byte never yields a zero-size chunk, which would end the
                // body early. 8192 bytes give the line "2000\r\n".
                out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write(buffer, 0, n);
            if (chunked) {
                out.write(CRLF);
            }
            // Flushing each read passes a streamed body on as it arrives.
            out.flush();
            total += n;
        }
        if (chunked) {
            // The last chunk goes out even for an empty body, so a chunked message always ends.
            out.write(LAST_CHUNK);
        }
        return total;
    }

    private static final byte[] CRLF = {'\r', '\n'};
    private static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
}
