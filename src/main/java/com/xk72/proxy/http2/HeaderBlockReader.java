/*
 * Rebuilds an HTTP/2 header block from a HEADERS or PUSH_PROMISE frame and any CONTINUATION frames
 * after it, then decodes the block with an HPACK decoder. Each readHeaders call strips padding,
 * priority bytes or the promised stream id, and appends the remaining fragment to a buffer. It
 * returns null until a frame carrying END_HEADERS arrives, and then returns the decoded fields.
 * The decoder keeps its table between blocks, so one reader has to be fed its blocks in wire
 * order.
 */
package com.xk72.proxy.http2;

import com.twitter.hpack.Decoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

public final class HeaderBlockReader {
    private final ByteArrayOutputStream headerBlock = new ByteArrayOutputStream();
    /**
     * The arguments are the maximum header size and a 4096-byte header table, which is the HTTP/2
     * default table size.
     */
    private final Decoder decoder = new Decoder(Integer.MAX_VALUE, 4096);
    private final HeaderCollector headers = new HeaderCollector((byte) 0);

    /**
     * These fields are set by HEADERS and PUSH_PROMISE frames and left alone by CONTINUATION, so
     * they describe the block being assembled.
     */
    private Frame.Type frameType = null;
    private boolean endStream = false;
    private int promisedStreamId = -1;
    private long rawSize = 0;

    public void setMaxHeaderTableSize(int size) {
        decoder.setMaxHeaderTableSize(size);
    }

    public Http2Fields readHeaders(Frame frame) {
        boolean end = frame.hasFlag(Frame.FLAG_END_HEADERS);
        byte[] frameData = frame.getBuffer();
        int offset = Frame.HEADER_LENGTH;
        int headerBlockLength = frameData.length - Frame.HEADER_LENGTH;
        // Counts every payload byte, including padding and priority bytes, across all frames of
        // the block until the block is decoded.
        rawSize += headerBlockLength;
        int padLength = 0;

        switch (frame.getType()) {
            case HEADERS: {
                frameType = frame.getType();
                endStream = frame.hasFlag(Frame.FLAG_END_STREAM);
                if (frame.hasFlag(Frame.FLAG_PADDED)) {
                    // With padding, the first payload byte is the pad length. For a 20-byte
                    // payload with pad 3, the fragment starts at offset 10 and is 16 bytes.
                    // PRIORITY then skips 5 more bytes, leaving 11 bytes at offset 15.
                    checkLength(headerBlockLength - 1);
                    padLength = frameData[Frame.HEADER_LENGTH] & 0xFF;
                    offset += 1;
                    headerBlockLength -= padLength + 1;
                }
                promisedStreamId = -1;
                if (frame.hasFlag(Frame.FLAG_PRIORITY)) {
                    offset += 5;
                    headerBlockLength -= 5;
                }
                break;
            }

            case PUSH_PROMISE: {
                frameType = frame.getType();
                endStream = false;
                if (frame.hasFlag(Frame.FLAG_PADDED)) {
                    checkLength(headerBlockLength - 1);
                    padLength = frameData[Frame.HEADER_LENGTH] & 0xFF;
                    offset += 1;
                    headerBlockLength -= padLength + 1;
                }
                // The promised stream id occupies the 4 bytes after any pad length byte.
                checkLength(headerBlockLength - 4);
                promisedStreamId = Frame.readStreamId(frameData, offset);
                offset += 4;
                headerBlockLength -= 4;
                break;
            }

            // A CONTINUATION payload is nothing but header block fragment.
            case CONTINUATION:
                break;

            default:
                throw new IllegalArgumentException("Invalid frame type: " + frame.getType());
        }

        // Catches a pad length or priority section larger than the payload.
        checkLength(headerBlockLength);
        appendBytes(frameData, offset, headerBlockLength);
        if (end) {
            return decodeBlock();
        }

        return null;
    }

    private static void checkLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Frame too short for its header block");
        }
    }

    private void appendBytes(byte[] frameData, int offset, int length) {
        headerBlock.write(frameData, offset, length);
    }

    @SneakyThrows
    private Http2Fields decodeBlock() {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(headerBlock.toByteArray());

            // The whole concatenated block is decoded in one pass into the shared HeaderCollector.
            decoder.decode(stream, headers);
            decoder.endHeaderBlock();

            Http2Fields result = headers.takeFields();
            result.setPushPromise(isPushPromise());
            result.setRawSize(rawSize);
            return result;
        } finally {
            // Runs even when decoding throws, so the next block starts from an empty buffer and a
            // zero byte count.
            headerBlock.reset();
            rawSize = 0;
        }
    }

    public boolean isEndStream() {
        return endStream;
    }

    public int getPromisedStreamId() {
        return promisedStreamId;
    }

    public boolean isPushPromise() {
        return frameType == Frame.Type.PUSH_PROMISE;
    }
}
