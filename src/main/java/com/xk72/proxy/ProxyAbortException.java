package com.xk72.proxy;

/**
 * The transaction was aborted on purpose.
 */
public class ProxyAbortException extends ProxyException {

    /**
     * A ProxyException, so catching that catches this too.
     */
    public ProxyAbortException(String message) {
        super(message);
    }
}
