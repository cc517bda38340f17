/*
 * Output side of a pushed request. Its headers go out as a PUSH_PROMISE frame on the parent stream
 * and announce promisedStreamId, while the pushed stream's endpoint is reported as the source. Any
 * attempt to write a body throws IllegalStateException.
 */
package com.xk72.proxy.http2;

public final class PushPromiseOutputStream extends Http2OutputStream {
    private final int promisedStreamId;
    private final Http2InputStream pushedStream;
    private final Http2ProxyHandler.Http2EndPoint pushedEndPoint;

    public PushPromiseOutputStream(HeaderBlockWriter encoder, int streamId, int promisedStreamId, Http2InputStream myInputStream, Http2ProxyHandler.Http2EndPoint endPoint, Http2InputStream pushedStream, Http2ProxyHandler.Http2EndPoint pushedEndPoint) {
        super(encoder, streamId, myInputStream, endPoint);
        this.promisedStreamId = promisedStreamId;
        this.pushedStream = pushedStream;
        this.pushedEndPoint = pushedEndPoint;
    }

    protected boolean sendsHeaders() {
        // The promise is sent while the pushed stream still has pending input or was reset with a
        // positive code, and it is skipped when that stream ended normally and is drained.
        return !pushedStream.isClosedAndEmpty() || pushedStream.getErrorCode() > 0;
    }

    protected Frame.Type headersType() {
        return Frame.Type.PUSH_PROMISE;
    }

    protected int headersStreamId() {
        return promisedStreamId;
    }

    protected Http2ProxyHandler.Http2EndPoint source() {
        return pushedEndPoint;
    }

    /**
     * The 4-byte promised id, with its reserved bit cleared, is placed before the header block: a
     * 10-byte block becomes a 14-byte payload.
     */
    protected byte[] headersPayload(byte[] data) {
        byte[] result = new byte[data.length + 4];
        Frame.writeStreamId(result, 0, getHeadersStreamId());
        System.arraycopy(data, 0, result, 4, data.length);
        return result;
    }

    public void write(byte[] bytes, int off, int len) {
        throw new IllegalStateException("Push promise requests can't have bodies");
    }
}
