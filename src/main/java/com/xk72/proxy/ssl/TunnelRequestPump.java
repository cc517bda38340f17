package com.xk72.proxy.ssl;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.io.Pump;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a tunnel's bytes from the client to the remote, counting them as the request's.
 */
public class TunnelRequestPump extends Pump {

    public TunnelRequestPump(InputStream in, OutputStream out, ProxyModel model, ProxyEvent event) {
        // True is all that sets this apart from TunnelResponsePump: the bytes count as the
        // request's.
        super(in, out, event, true);
    }
}
