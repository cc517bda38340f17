package com.xk72.proxy.http2;

import com.xk72.proxy.ProxyEvent;

/**
 * Hears of the transaction a stream carries.
 */
public interface StreamListener {

    /**
     * Called as a transaction is handed to the stream's remote.
     */
    void transactionStarted(ProxyEvent event);
}
