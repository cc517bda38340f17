/*
 * Reads one direction of a WebSocket connection frame by frame and writes each header and payload
 * chunk on unchanged as it arrives, while rebuilding messages for the model. The constructor
 * decides from the negotiated extensions whether permessage-deflate applies and whether this
 * sender resets its compression window after each message. Data frames accumulate in one buffer
 * across frames until a frame has the final bit set. Control frames, which may arrive between
 * fragments, go to a buffer of their own and are reported at once. One inflater lives as long as
 * the pump, so the compression window can carry from one message to the next.
 */
package com.xk72.proxy.websocket;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.handler.ProxyModel;
import com.xk72.proxy.io.Pump;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Copies one direction of a WebSocket frame by frame, unchanged, and records each message: data
 * frames joined up to the final one and unmasked, inflated when permessage-deflate compressed them;
 * control frames each on its own.
 */
abstract class WebSocketPump extends Pump {

    /**
     * Appended to every compressed message before inflating, putting back the four bytes that the
     * sender leaves off the end.
     */
    private static final byte[] DEFLATE_TAIL = {0, 0, (byte) 0xff, (byte) 0xff};

    private final ProxyModel model;
    private final boolean fromClient;
    private final boolean deflate;
    private final boolean noContextTakeover;
    private final Inflater inflater = new Inflater(true);

    WebSocketPump(InputStream in, OutputStream out, ProxyModel model, ProxyEvent event, WebSocketExtension[] extensions, boolean fromClient) {
        super(in, out, event, fromClient);
        this.model = model;
        this.fromClient = fromClient;
        boolean deflate = false;
        boolean noContextTakeover = false;
        for (WebSocketExtension extension : extensions) {
            if ("permessage-deflate".equals(extension.getName())) {
                deflate = true;
                // The no-context-takeover parameter is chosen by direction: the client's for
                // client-sent frames, the server's otherwise. If several permessage-deflate
                // entries appear, the last one decides.
                noContextTakeover = extension.getParameters().containsKey(fromClient ? "client_no_context_takeover" : "server_no_context_takeover");
            }
        }
        this.deflate = deflate;
        this.noContextTakeover = noContextTakeover;
    }

    @Override
    protected void pump() throws IOException {
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageOpcode = 0;
        boolean compressed = false;
        byte[] buffer = new byte[8192];
        int b0;
        // The first header byte is read with read(), so a clean end of stream between frames ends
        // the loop. A stream that ends inside a header throws EOFException from readUnsignedByte
        // or readFully.
        while (!finished && (b0 = data.read()) != -1) {
            int b1 = data.readUnsignedByte();
            int length7 = b1 & 0x7f;
            boolean masked = (b1 & 0x80) != 0;
            // Header size is 2 bytes, plus 2 or 8 for the extended length when the 7-bit field is
            // 126 or 127, plus 4 for a mask key. Example: a masked 300-byte frame has 2 + 2 + 4 =
            // 8 header bytes.
            byte[] head = new byte[2 + (length7 == 126 ? 2 : length7 == 127 ? 8 : 0) + (masked ? 4 : 0)];
            head[0] = (byte) b0;
            head[1] = (byte) b1;
            data.readFully(head, 2, head.length - 2);
            // The 16-bit length is widened as unsigned, so 65535 stays positive. When a mask is
            // present, its key is the last 4 header bytes.
            long length = length7 == 126 ? ByteBuffer.wrap(head, 2, 2).getShort() & 0xffff : length7 == 127 ? ByteBuffer.wrap(head, 2, 8).getLong() : length7;
            int mask = head.length - 4;
            out.write(head);

            int opcode = b0 & 0x0f;
            boolean control = opcode >= 8;
            ByteArrayOutputStream payload = control ? new ByteArrayOutputStream() : message;
            // Only a data frame with a nonzero opcode starts a message. Continuation frames
            // (opcode 0) keep the opcode and the compression flag, taken from the RSV1 bit, of the
            // first fragment.
            if (!control && opcode != 0) {
                messageOpcode = opcode;
                compressed = deflate && (b0 & 0x40) != 0;
                message.reset();
            }
            for (long done = 0; done < length; ) {
                int n = data.read(buffer, 0, (int) Math.min(buffer.length, length - done));
                if (n < 0) {
                    throw new IOException("WebSocket frame ended early");
                }
                out.write(buffer, 0, n);
                // Bytes are forwarded still masked, then unmasked in place for recording. The key
                // index uses the offset within the whole payload, not within the buffer, so chunks
                // of any size unmask correctly.
                for (int i = 0; masked && i < n; i++) {
                    buffer[i] ^= head[mask + (int) ((done + i) & 3)];
                }
                payload.write(buffer, 0, n);
                done += n;
            }
            out.flush();
            copied(head.length + length);

            if (control) {
                model.webSocketMessage(event, fromClient, opcode, payload.toByteArray());
            } else if ((b0 & 0x80) != 0) {
                // Fragments are reported together: for example, "a" followed by a final 70000-byte
                // continuation is recorded once as opcode 2 with 70001 bytes.
                model.webSocketMessage(event, fromClient, messageOpcode, compressed ? inflate(message.toByteArray()) : message.toByteArray());
                message.reset();
            }
        }
    }

    /**
     * Inflates one compressed message; the window is kept for the next one unless the sender
     * resets it. A message that can't be inflated is recorded as it came.
     */
    private byte[] inflate(byte[] compressed) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        ByteBuffer input = ByteBuffer.allocate(compressed.length + 4).put(compressed).put(DEFLATE_TAIL);
        inflater.setInput(input.array());
        try {
            int n;
            while ((n = inflater.inflate(buffer)) > 0) {
                plain.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            inflater.reset();
            return compressed;
        }
        // The window is dropped when this sender declared no context takeover, or when the stream
        // reached its final block. Otherwise the next message may refer back to this one's bytes.
        if (noContextTakeover || inflater.finished()) {
            inflater.reset();
        }
        return plain.toByteArray();
    }
}
