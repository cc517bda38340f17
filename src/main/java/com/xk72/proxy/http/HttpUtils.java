package com.xk72.proxy.http;

/**
 * HTTP helpers shared by the handlers.
 */
public class HttpUtils {

    /**
     * A URL scheme the proxy has no default port for.
     */
    public static class UnsupportedProtocolException extends Exception {

        /**
         * The message names the scheme as given.
         */
        public UnsupportedProtocolException(String protocol) {
            super("Unsupported protocol: " + protocol);
        }
    }
}
