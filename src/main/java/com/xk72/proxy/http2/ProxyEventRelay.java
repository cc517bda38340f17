package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class ProxyEventRelay implements Wfif {
    private Http2ProxyHandler handler;

    ProxyEventRelay(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    public void DdNM(ProxyEvent event) {
        handler.DdNM(event);
    }
}
