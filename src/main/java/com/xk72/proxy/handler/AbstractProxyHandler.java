package com.xk72.proxy.handler;

/**
 * Base of the protocol handlers: holds the model that hears of every connection and transaction.
 */
public abstract class AbstractProxyHandler {

    /**
     * Subclasses report connections and transaction stages to this model.
     */
    protected final ProxyModel model;

    protected AbstractProxyHandler(ProxyModel model) {
        this.model = model;
    }
}
