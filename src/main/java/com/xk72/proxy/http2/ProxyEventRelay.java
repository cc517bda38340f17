/*
 * Passes transactionStarted events on to the Http2ProxyHandler given at construction.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

final class ProxyEventRelay implements StreamListener {
    private Http2ProxyHandler handler;

    ProxyEventRelay(Http2ProxyHandler handler) {
        this.handler = handler;
    }

    public void transactionStarted(ProxyEvent event) {
        handler.transactionStarted(event);
    }
}
