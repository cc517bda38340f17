/*
 * Encodes header fields into HPACK blocks with one encoder whose dynamic table lasts across
 * blocks, so every block for a peer must go through this one instance in the order the blocks are
 * sent; both entry points are synchronized on it. A table size from the peer is only stored and is
 * applied at the start of the next encoded block. The first line becomes pseudo-headers, and the
 * other fields are lowercased, dropping connection fields and any name already starting with a
 * colon.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Encoder;
import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Encodes the header blocks sent to one peer.
 */
public final class HeaderBlockWriter {
    // fields HTTP/2 does not carry
    private static final List<String> CONNECTION_FIELDS = List.of("connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade");

    private final Encoder encoder = new Encoder(4096);
    /**
     * -1 means no size change is waiting to be sent.
     */
    private int tableSize = -1;

    // the peer's SETTINGS_HEADER_TABLE_SIZE; the next block tells it the size used
    synchronized void setMaxHeaderTableSize(int size) {
        // Capped at 4096, the size the encoder was built with, so the table never grows past it.
        tableSize = Math.min(size, 4096);
    }

    // the pseudo-headers come from the first line, whose request URL is absolute
    synchronized byte[] encode(HttpFields fields) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tableSize >= 0) {
            // An HPACK size update has to come before any field in the block, so it is written
            // first and then cleared.
            encoder.setMaxHeaderTableSize(out, tableSize);
            tableSize = -1;
        }
        String[] line = fields.getFirstLine().split(" ", 3);
        // A status line such as "HTTP/2.0 204" gives only :status 204.
        if (line[0].startsWith("HTTP/")) {
            add(out, ":status", line[1]);
        } else {
            String url = line[1];
            int colon = url.indexOf("://");
            int slash = url.indexOf('/', colon + 3);
            add(out, ":method", line[0]);
            add(out, ":scheme", url.substring(0, colon));
            add(out, ":authority", url.substring(colon + 3, slash < 0 ? url.length() : slash));
            add(out, ":path", slash < 0 ? "/" : url.substring(slash));
        }
        for (int i = 0; i < fields.size(); i++) {
            String name = fields.getName(i).toLowerCase(Locale.ROOT);
            if (!name.startsWith(":") && !CONNECTION_FIELDS.contains(name)) {
                add(out, name, fields.getValue(i));
            }
        }
        return out.toByteArray();
    }

    private void add(ByteArrayOutputStream out, String name, String value) throws IOException {
        // Fields are not marked sensitive, so the encoder may index them.
        encoder.encodeHeader(out, name.getBytes(StandardCharsets.ISO_8859_1), value.getBytes(StandardCharsets.ISO_8859_1), false);
    }
}
