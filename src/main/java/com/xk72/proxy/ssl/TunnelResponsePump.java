package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.io.Pump;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a tunnel's bytes from the remote to the client, counting them as the response's.
 */
public class TunnelResponsePump extends Pump {

    public TunnelResponsePump(InputStream in, OutputStream out, ProxyModel model, ProxyEvent event) {
        // False is all that sets this apart from TunnelRequestPump: the bytes count as the
        // response's.
        super(in, out, event, false);
    }
}
