/*
 * Writes HTTP/1 header blocks in ISO-8859-1 and passes body bytes straight to the wrapped stream.
 */
package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes HTTP/1 messages: a header block, then body bytes.
 */
public class HttpOutputStream extends FilterOutputStream {

    public HttpOutputStream(OutputStream out) {
        super(out);
    }

    public void writeHeaders(HttpFields fields, boolean flush) throws IOException {
        write(fields.toHeaderString().getBytes(StandardCharsets.ISO_8859_1));
        if (flush) {
            flush();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream would write an array one byte at a time; this passes the whole range
        // on in one call.
        out.write(b, off, len);
    }
}
