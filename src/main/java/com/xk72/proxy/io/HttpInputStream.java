package com.xk72.proxy.io;

import com.xk72.proxy.http.HttpFields;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads HTTP/1 messages: header blocks line by line, then their bodies as plain bytes. Bytes can be
 * pushed back, so a reader may look at what comes before the next one reads it.
 */
public class HttpInputStream extends PushbackInputStream {

    private long rawSize;

    public HttpInputStream(InputStream in) {
        // Up to 8192 bytes may be pushed back.
        super(in, 8192);
    }

    /**
     * Starts reading the next message.
     */
    public void beginRead() {
        rawSize = 0;
    }

    /**
     * Reads a header block. Empty lines before a request are skipped. When the first byte can't
     * begin an HTTP message it is pushed back and empty fields are returned.
     *
     * @throws EOFException if the stream ends before the block does
     */
    public HttpFields readHeaders(boolean request) throws IOException {
        HttpFields fields = new HttpFields();
        int b = read();
        // Each CR or LF skipped here is counted in rawSize.
        while (request && (b == '\r' || b == '\n')) {
            b = read();
            rawSize++;
        }
        if (b < 0) {
            throw new EOFException();
        }
        fields.setReceiveTime(System.currentTimeMillis());
        // The first byte is pushed back so the first line is read whole.
        unread(b);
        // Only a letter can begin a request method or a status line. Otherwise the byte stays
        // unread for another reader.
        if (!(b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z')) {
            return fields;
        }
        fields.setFirstLine(readLine());
        String line = readLine();
        while (line.length() > 0) {
            String next;
            // a line that starts with a space or tab continues the field before it
            while ((next = readLine()).length() > 0 && (next.charAt(0) == ' ' || next.charAt(0) == '\t')) {
                line += " " + next.trim();
            }
            int colon = line.indexOf(':');
            // Lines with no name before a colon are dropped.
            if (colon > 0) {
                fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            line = next;
        }
        fields.setRawSize(rawSize);
        return fields;
    }

    /**
     * One line without its CR LF.
     */
    String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int b;
        // Lines end at LF. A CR before it is stripped below, so bare LF endings are accepted too.
        while ((b = read()) != '\n') {
            if (b < 0) {
                throw new EOFException("Stream ended within a line");
            }
            line.write(b);
        }
        // The LF is counted as well as any CR kept in the line.
        rawSize += line.size() + 1;
        // ISO-8859-1 maps each byte to one char, so no byte is lost.
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Bytes pushed back are returned on their own, so the read does not wait for more.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // pos < buf.length means pushed-back bytes remain, and the read is capped at them.
        return super.read(b, off, pos < buf.length ? Math.min(len, buf.length - pos) : len);
    }

    /**
     * Throws EOFException if fewer than len bytes remain. Bytes read so far stay in b.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }
}
