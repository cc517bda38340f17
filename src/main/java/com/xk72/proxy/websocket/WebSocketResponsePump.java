package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyModel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a WebSocket's frames from the remote to the client.
 */
public class WebSocketResponsePump extends WebSocketPump {

    public WebSocketResponsePump(InputStream in, OutputStream out, ProxyModel model, ProxyEvent event, WebSocketExtension[] extensions) {
        // False makes the pump read server_no_context_takeover and count frames toward the
        // response.
        super(in, out, model, event, extensions, false);
    }
}
