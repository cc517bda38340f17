package com.xk72.proxy.http2;

/**
 * A header block received on a stream (DdNM), and whether it ended the stream (twLa).
 */
record oGHS(Http2Fields DdNM, boolean twLa) {
}
