package com.xk72.proxy.http;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.IOException;
import java.util.Date;

/**
 * Answers a CONNECT once its remote is connected.
 */
public class ProtocolResolver implements ConnectCallback {

    private final ProxyEvent event;
    private final ProxyRequestState state;

    public ProtocolResolver(HttpProxyHandler handler, ProxyEvent event, ProxyRequestState state) {
        this.event = event;
        this.state = state;
    }

    /**
     * Tells the client the tunnel is established and marks the CONNECT connected.
     */
    @Override
    public void connected(String protocol) throws IOException {
        // The 200 is written and flushed to the client before the event moves to CONNECTED.
        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 Connection established");
        state.client.getOutputStream().writeHeaders(response, true);
        event.setResponseHeader(response);
        // The header size is the header string's character count.
        event.setResponseHeaderSize(response.toHeaderString().length());
        event.setStatus(ProxyEventStatus.CONNECTED);
    }

    /**
     * The connect ended here, whatever is reported of it later.
     */
    @Override
    public void failed() {
        // Keeps an end time that is already set.
        event.setTransactionEndIfUnset(new Date());
    }
}
