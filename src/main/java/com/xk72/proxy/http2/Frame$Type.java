package com.xk72.proxy.http2;

/**
 * The HTTP/2 frame types; each one's code is its position.
 */
public enum Frame$Type {
    DATA, HEADERS, PRIORITY, RST_STREAM, SETTINGS, PUSH_PROMISE, PING, GOAWAY, WINDOW_UPDATE, CONTINUATION;

    public byte getType() {
        return (byte) ordinal();
    }
}
