package com.xk72.proxy;

/**
 * A failure of the proxy itself, answered to the client with an error response.
 */
public class ProxyException extends Exception {

    public ProxyException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
