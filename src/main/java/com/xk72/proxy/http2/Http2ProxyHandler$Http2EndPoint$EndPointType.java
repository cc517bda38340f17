package com.xk72.proxy.http2;

/**
 * The side of the proxy an endpoint talks to.
 */
public enum Http2ProxyHandler$Http2EndPoint$EndPointType {
    CLIENT, SERVER
}
