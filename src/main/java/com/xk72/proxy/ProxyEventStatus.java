package com.xk72.proxy;

/**
 * The stages of a transaction, in the order they are reached.
 */
public enum ProxyEventStatus {
    NEW, STARTED, REQUEST_PARSED, REQUEST_READY, CONNECTED, RESPONSE_STARTED, RESPONSE_HEADERS_SENT, COMPLETE, EXCEPTION;

    /**
     * True when this stage is reached earlier than other; EXCEPTION orders after every stage.
     */
    public boolean before(ProxyEventStatus other) {
        return ordinal() < other.ordinal();
    }
}
