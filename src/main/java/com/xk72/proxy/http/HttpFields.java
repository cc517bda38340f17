package com.xk72.proxy.http;

import com.xk72.proxy.Fields;

/**
 * The header fields of an HTTP/1 message with its first line: a request line or a status line.
 */
public class HttpFields extends Fields {

    private String firstLine;
    /**
     * Defaults to the time the fields were created.
     */
    private long receiveTime = System.currentTimeMillis();
    private long rawSize;

    public String getFirstLine() {
        return firstLine;
    }

    public void setFirstLine(String firstLine) {
        this.firstLine = firstLine;
    }

    private String part(int i) throws HttpFieldsException {
        // The limit of 3 keeps spaces in the last part: "HTTP/1.1 404 Not Found" gives "HTTP/1.1",
        // "404", "Not Found". A null line has no parts, so any part throws.
        String[] parts = firstLine == null ? new String[0] : firstLine.split(" ", 3);
        if (i >= parts.length) {
            throw new HttpFieldsException("Invalid first line \"" + firstLine + "\"");
        }
        return parts[i];
    }

    public String getRequestMethod() throws HttpFieldsException {
        return part(0);
    }

    public String getRequestString() throws HttpFieldsException {
        return part(1);
    }

    public String getRequestProtocolVersion() throws HttpFieldsException {
        return part(2);
    }

    /**
     * The version of a request or a response, such as 1.1; 0.9 when none is given.
     */
    public double getHttpVersion() {
        String line = firstLine == null ? "" : firstLine;
        int i = line.indexOf("HTTP/");
        if (i == -1) {
            return 0.9;
        }
        // Takes the text after "HTTP/" up to the next space: "GET / HTTP/1.1" gives 1.1, and
        // "HTTP/2.0 200" gives 2.0.
        String version = line.substring(i + 5).split(" ", 2)[0];
        try {
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0.9;
        }
    }

    /**
     * Returns -1 when the second part is missing or isn't a number, as with a request line.
     */
    public int getResponseStatus() {
        try {
            return Integer.parseInt(part(1));
        } catch (HttpFieldsException | NumberFormatException e) {
            return -1;
        }
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public long getRawSize() {
        return rawSize;
    }

    public void setRawSize(long rawSize) {
        this.rawSize = rawSize;
    }

    /**
     * The message as it goes on the wire: first line, fields and the blank line.
     */
    public String toHeaderString() {
        // firstLine must be set before this is called.
        StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
        for (int i = 0; i < size(); i++) {
            sb.append(getName(i)).append(": ").append(getValue(i)).append("\r\n");
        }
        return sb.append("\r\n").toString();
    }
}
