package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

/**
 * Hears of the transaction a stream carries.
 */
public interface Wfif {

    void DdNM(ProxyEvent event);
}
