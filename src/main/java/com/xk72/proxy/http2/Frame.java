/*
 * Represents one HTTP/2 frame as a single byte array that holds the 9-byte header followed by the
 * payload, with the type, flags and stream id also kept in fields. read fills a caller-supplied
 * scratch array with the header, decodes the 24-bit length, allocates an array of exactly the
 * right size and reads the payload into it. send writes that array whole and flushes. Frames built
 * from parts encode the header themselves, and frames built from raw bytes parse it. The static
 * helpers read and write big-endian integers and 31-bit stream ids at any offset.
 */
package com.xk72.proxy.http2;

import com.xk72.proxy.io.TimedInputStream;
import com.xk72.proxy.io.HttpInputStream;
import com.xk72.proxy.io.HttpOutputStream;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import lombok.SneakyThrows;

public final class Frame {
    private static final Logger LOG = Logger.getLogger(Frame.class.getName());

    private static int MAX_PAYLOAD_LENGTH = 16777215;
    /**
     * The header is 3 bytes of payload length, 1 type byte, 1 flags byte and a 4-byte stream id
     * whose top bit is reserved.
     */
    static final int HEADER_LENGTH = 9;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    static final byte FLAG_END_STREAM = 1;
    static final byte FLAG_END_HEADERS = 4;
    static final byte FLAG_PADDED = 8;
    static final byte FLAG_PRIORITY = 32;
    /**
     * ACK uses the same bit as END_STREAM, so the frame type decides which meaning applies.
     */
    static final byte FLAG_ACK = 1;

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. The mask after the shift
     * removes sign extension: byte 0xF0 is -16, -16 >> 4 is -1, and -1 & 0xF is 15, which gives
     * 'F'.
     */
    private static char[] toHex(Frame frame) {
        char[] text = new char[frame.buffer.length * 2];
        int pos = 0;
        for (byte b : frame.buffer) {
            text[pos++] = HEX_DIGITS[(b >> 4) & 0xF];
            text[pos++] = HEX_DIGITS[b & 0xF];
        }
        return text;
    }

    @SneakyThrows
    public static void send(Http2ProxyHandler.Http2EndPoint endPoint, Frame frame) {
        HttpOutputStream output = endPoint.getOutput();
        // Locking the shared output keeps each frame's bytes contiguous when several threads send
        // on one connection. Because the log line is built inside the lock, log order matches
        // write order.
        synchronized (output) {
            if (LOG.isLoggable(Level.FINE)) {
                String msg = "Sending " + endPoint + " frame: " + frame.type + " " + frame.streamId;
                if (frame.type == Type.GOAWAY) {
                    // A GOAWAY payload starts with the last stream id at offset 9, followed by a
                    // 4-byte error code at offset 13.
                    msg += " lastStreamId: " + Frame.readStreamId(frame.buffer, HEADER_LENGTH);
                    msg += " error code 0x" + Integer.toHexString(readInt(frame.buffer, HEADER_LENGTH + 4));
                }
                if (frame.type == Type.DATA) {
                    msg += " size: " + frame.getPayloadLength();
                }
                if (frame.type == Type.DATA || frame.type == Type.HEADERS) {
                    if (frame.hasFlag(Frame.FLAG_END_STREAM)) {
                        msg += " END";
                    }
                }
                LOG.log(Level.FINE, msg);
            }

            try {
                output.write(frame.buffer);
                output.flush();
            } catch (IOException e) {
                // A failed write is rethrown only while getGoAway() is negative; after that it is
                // dropped. SneakyThrows lets the checked IOException escape without a throws
                // clause.
                if (endPoint.getGoAway() < 0) throw e;
            }
        }
    }

    @SneakyThrows
    public static Frame read(HttpInputStream input, byte[] headerBuffer) {
        // When the input wraps a TimedInputStream, its time is reset and marked before the header
        // read, so getTime below refers to this frame.
        TimedInputStream timing = TimedInputStream.find(input);
        int length;

        if (timing != null) {
            timing.resetTime();
            timing.markIfAvailable();
        }

        // Socket failures, SSL failures caused by socket failures, and an IOException whose
        // message is "Stream closed" become EOFException, so a dropped connection looks like
        // ordinary end of input. This applies only to the header read, not to the payload read.
        try {
            input.readFully(headerBuffer, 0, Frame.HEADER_LENGTH);
        } catch (SSLException e) {
            if (e.getCause() instanceof SocketException) throw new EOFException();
            throw e;
        } catch (SocketException e) {
            throw new EOFException();
        } catch (IOException e) {
            if ("Stream closed".equals(e.getMessage())) throw new EOFException();
            throw e;
        }

        // The length is big-endian across bytes 0..2: for example, 00 40 00 gives 16384 and a
        // 16393-byte buffer. Copying the header lets the caller reuse headerBuffer for the next
        // frame.
        byte[] buffer = new byte[Frame.HEADER_LENGTH + (length = ((headerBuffer[0] & 0xFF) << 16) + ((headerBuffer[1] & 0xFF) << 8) + (headerBuffer[2] & 0xFF))];
        System.arraycopy(headerBuffer, 0, buffer, 0, Frame.HEADER_LENGTH);
        input.readFully(buffer, Frame.HEADER_LENGTH, length);
        // Falls back to the wall clock when there is no timing stream or its time is negative.
        long timestamp = timing != null && timing.getTime() >= 0 ? timing.getTime() : System.currentTimeMillis();
        return new Frame(buffer, timestamp);
    }

    /**
     * Returns the signed 32-bit value, so FF FF FF FF reads as -1.
     */
    public static int readInt(byte[] data, int pos) {
        return (data[pos] << 24) + ((data[pos + 1] & 0xFF) << 16) + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
    }

    /**
     * The 0x7F mask drops the reserved bit, so 80 00 00 05 reads as stream 5 and the result is
     * never negative.
     */
    public static int readStreamId(byte[] data, int pos) {
        return ((data[pos] & 0x7F) << 24) + ((data[pos + 1] & 0xFF) << 16) + ((data[pos + 2] & 0xFF) << 8) + (data[pos + 3] & 0xFF);
    }

    public static void writeShort(byte[] data, int pos, short value) {
        data[pos    ] = (byte) (value >>> 8);
        data[pos + 1] = (byte) value;
    }

    public static void writeInt(byte[] data, int pos, int value) {
        data[pos    ] = (byte) (value >> 24);
        data[pos + 1] = (byte) (value >>> 16);
        data[pos + 2] = (byte) (value >>> 8);
        data[pos + 3] = (byte) value;
    }

    /**
     * Negative ids are refused, so for valid input the 0x7F mask only keeps the reserved bit
     * clear.
     */
    public static void writeStreamId(byte[] data, int pos, int streamId) {
        if (streamId < 0) {
            throw new IllegalArgumentException("Can't have a negative stream id.");
        }
        data[pos    ] = (byte) ((streamId >>> 24) & 0x7F);
        data[pos + 1] = (byte) (streamId >>> 16);
        data[pos + 2] = (byte) (streamId >>> 8);
        data[pos + 3] = (byte) streamId;
    }

    private final Type type;
    private final byte flags;
    private final int streamId;
    private final byte[] buffer;
    private final long timestamp;

    /**
     * The length is written in only 24 bits, so it must stay below 2^24. A timestamp of -1 marks a
     * frame that was built locally rather than read.
     */
    public Frame(Type type, byte flags, int streamId, byte[] data, int offset, int length) {
        this.timestamp = -1;

        this.type = type;
        this.flags = flags;
        this.streamId = streamId;
        buffer = new byte[Frame.HEADER_LENGTH + length];

        buffer[0] = (byte) (length >>>  16);
        buffer[1] = (byte) (length >>> 8);
        buffer[2] = (byte) length;
        buffer[3] = type.getType();
        buffer[4] = flags;
        Frame.writeStreamId(buffer, 5, streamId);
        System.arraycopy(data, offset, buffer, Frame.HEADER_LENGTH, length);
    }

    /**
     * Wraps the given array without copying it, and getBuffer hands that same array back.
     */
    public Frame(byte[] buffer) {
        this(buffer, -1L);
    }

    /**
     * The type byte is read unsigned and used as an index into Type, so any code of ten or above
     * throws IllegalArgumentException.
     */
    private Frame(byte[] buffer, long timestamp) {
        this.timestamp = timestamp;
        int typeIndex = buffer[3] & 0xFF;
        Type[] types = Type.values();
        if (typeIndex >= types.length) {
            throw new IllegalArgumentException("Unknown frame type: " + typeIndex);
        }
        type  = types[typeIndex];
        flags = buffer[4];
        streamId = Frame.readStreamId(buffer, 5);
        this.buffer = buffer;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Type getType() {
        return type;
    }

    private byte getFlags() {
        return flags;
    }

    /**
     * Returns true only if every bit of flag is set: flags 0x05 has both END_STREAM (1) and
     * END_HEADERS (4).
     */
    public boolean hasFlag(byte flag) {
        return (flags & flag) == flag;
    }

    public int getStreamId() {
        return streamId;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * The length comes from the array size, not from the header's length field.
     */
    public int getPayloadLength() {
        return buffer.length - Frame.HEADER_LENGTH;
    }

    /**
     * The HTTP/2 frame types; each one's code is its position.
     */
    public enum Type {
        DATA, HEADERS, PRIORITY, RST_STREAM, SETTINGS, PUSH_PROMISE, PING, GOAWAY, WINDOW_UPDATE, CONTINUATION;

        /**
         * The wire code is the ordinal, so GOAWAY is 7 and reordering the constants would change
         * every code.
         */
        public byte getType() {
            return (byte) ordinal();
        }
    }
}
