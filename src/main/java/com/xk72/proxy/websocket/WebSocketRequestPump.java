package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyModel;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a WebSocket's frames from the client to the remote.
 */
public class WebSocketRequestPump extends WebSocketPump {

    public WebSocketRequestPump(InputStream in, OutputStream out, ProxyModel model, ProxyEvent event, WebSocketExtension[] extensions) {
        // True makes the pump read client_no_context_takeover and count frames toward the request.
        super(in, out, model, event, extensions, true);
    }
}
