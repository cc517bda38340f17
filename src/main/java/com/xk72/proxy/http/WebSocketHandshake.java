package com.xk72.proxy.http;

/**
 * The remote's answer to a WebSocket upgrade request: its headers and, when it refused, its body.
 */
public class WebSocketHandshake {

    private final HttpFields responseHeader;
    private final byte[] body;
    private final int bodyLength;

    /**
     * For a 101 the body is empty. handshake builds bodyLength equal to body.length.
     */
    public WebSocketHandshake(HttpFields responseHeader, byte[] body, int bodyLength) {
        this.responseHeader = responseHeader;
        this.body = body;
        this.bodyLength = bodyLength;
    }

    public HttpFields getResponseHeader() {
        return responseHeader;
    }

    public byte[] getBody() {
        return body;
    }

    public int getBodyLength() {
        return bodyLength;
    }
}
