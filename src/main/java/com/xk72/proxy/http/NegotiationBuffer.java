package com.xk72.proxy.http;

import java.util.ArrayList;
import java.util.List;

/**
 * What the client offered for a connection's negotiation: its ALPN protocols and its TLS
 * handshake, where it sent one.
 */
public class NegotiationBuffer {

    private List<String> protocols;
    private byte[] tlsHandshake;

    public List<String> getProtocols() {
        return protocols;
    }

    public byte[] getTlsHandshake() {
        return tlsHandshake;
    }

    public void copyFrom(NegotiationBuffer other) {
        // The protocol list is copied, so changing either buffer's list leaves the other alone;
        // the handshake array is shared.
        protocols = other.protocols == null ? null : new ArrayList<>(other.protocols);
        tlsHandshake = other.tlsHandshake;
    }
}
