package com.xk72.proxy.http;

import com.xk72.proxy.ProxyException;

/**
 * A request or status line that can't be read.
 */
public class HttpFieldsException extends ProxyException {

    /**
     * Thrown when the first line lacks the part asked for.
     */
    public HttpFieldsException(String message) {
        super(message);
    }
}
