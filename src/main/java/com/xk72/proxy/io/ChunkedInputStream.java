/*
 * Decodes a chunked body. Each chunk-size line sets remaining, data reads are capped by it, and
 * the CR LF after the chunk is consumed when it reaches 0. A size of 0 reads the trailers to the
 * blank line and ends the stream for good.
 */
package com.xk72.proxy.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a chunked body; -1 once the last chunk and the trailers have been read.
 */
public class ChunkedInputStream extends FilterInputStream {

    private final HttpInputStream lines;
    private long remaining;
    private boolean ended;

    public ChunkedInputStream(InputStream in) {
        // An HttpInputStream passed in is used as it is, so its pushed-back bytes and line reading
        // carry on with the same buffer.
        super(in instanceof HttpInputStream h ? h : new HttpInputStream(in));
        lines = (HttpInputStream) this.in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (ended) {
            return -1;
        }
        if (remaining == 0) {
            // Chunk extensions after ';' are dropped and the size is hex. For example, "1a;name=x"
            // gives 26.
            String size = lines.readLine().split(";", 2)[0].trim();
            try {
                remaining = Long.parseLong(size, 16);
            } catch (NumberFormatException e) {
                throw new IOException("Invalid chunk size \"" + size + "\"");
            }
            if (remaining == 0) {
                // trailers up to the blank line
                while (lines.readLine().length() > 0) {
                }
                ended = true;
                return -1;
            }
        }
        // A read never crosses the end of a chunk, so the next size line is never taken as data.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0) {
            throw new EOFException("Stream ended within a chunk");
        }
        remaining -= n;
        if (remaining == 0) {
            // The CR LF that ends the chunk's data is consumed here.
            lines.readLine();
        }
        return n;
    }
}
