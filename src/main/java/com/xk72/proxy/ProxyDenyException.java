package com.xk72.proxy;

/**
 * The client may not use the proxy for this request.
 */
public class ProxyDenyException extends ProxyException {

    /**
     * Being a ProxyException, it is caught wherever that is.
     */
    public ProxyDenyException(String message) {
        super(message);
    }
}
