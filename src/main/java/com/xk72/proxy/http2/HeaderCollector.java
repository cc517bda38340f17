/*
 * Gathers the name and value pairs the HPACK decoder reports for one block, then rebuilds an
 * HTTP/1-style first line from the pseudo-headers so the block can be read like any other message.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.HeaderListener;

import java.nio.charset.StandardCharsets;

/**
 * Collects the fields of one header block as the decoder gives them.
 */
final class HeaderCollector implements HeaderListener {
    private Http2Fields fields = new Http2Fields();

    /**
     * The flags are not kept.
     */
    HeaderCollector(byte flags) {
    }

    public void addHeader(byte[] name, byte[] value, boolean sensitive) {
        fields.addField(new String(name, StandardCharsets.ISO_8859_1), new String(value, StandardCharsets.ISO_8859_1));
    }

    Http2Fields takeFields() {
        Http2Fields result = fields;
        // A fresh set lets the same collector gather the next block.
        fields = new Http2Fields();
        // :status 204 gives "HTTP/2.0 204"; a block with neither :status nor :method keeps no
        // first line.
        if (result.getField(":status") != null) {
            result.setFirstLine("HTTP/2.0 " + result.getField(":status"));
        } else if (result.getField(":method") != null) {
            result.setFirstLine(result.getField(":method") + " " + result.getField(":scheme") + "://" + result.getField(":authority")
                    + result.getField(":path") + " HTTP/2.0");
        }
        return result;
    }
}
