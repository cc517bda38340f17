package com.xk72.proxy.http;

import java.io.IOException;

/**
 * The remote closed the connection before it sent a response.
 */
public class RemoteServerClosedConnectionException extends IOException {

    /**
     * Thrown when reading response headers hits the end of the stream.
     */
    public RemoteServerClosedConnectionException(String message) {
        super(message);
    }
}
