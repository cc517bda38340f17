/*
 * Joins one stream's input and output halves and routes connection events to them: headers, DATA
 * frames and resets go to the input, and window updates go to both. abort first aborts the output
 * and then resets the input with the given error code and source.
 */
package com.xk72.proxy.http2;

import java.io.IOException;

public class Http2StreamHandle {
    final Http2InputStream stream;
    final Http2OutputStream output;

    public void addHeaders(Http2Fields fields, boolean complete) {
        stream.addHeaders(fields, complete);
    }

    public void onReset(int errorCode, Http2ProxyHandler.Http2EndPoint.EndPointType sourceType) {
        stream.onReset(errorCode, sourceType);
    }

    public void abort(int rstStreamErrorCode, Http2ProxyHandler.Http2EndPoint.EndPointType sourceType) {
        output.abort();
        stream.onReset(rstStreamErrorCode, sourceType);
    }

    public void receive(Frame frame) throws IOException {
        stream.receiveData(frame);
    }

    public void windowUpdate(int delta) {
        output.windowUpdate(delta);
        stream.addWindowUpdate(delta);
    }

    public long getBytesSent() {
        return output.getBytesSent();
    }

    public Http2StreamHandle(Http2InputStream stream, Http2OutputStream output) {
        this.stream = stream;
        this.output = output;
    }
}
