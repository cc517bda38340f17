package com.xk72.proxy.http2;

/**
 * A header block received on a stream, and whether it ended the stream.
 */
record HeaderBlock(Http2Fields fields, boolean endStream) {
}
