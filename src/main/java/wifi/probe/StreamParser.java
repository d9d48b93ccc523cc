/*
 * Reassembles probe frames from a byte stream that arrives in arbitrary pieces. feed appends to a
 * ring buffer, realigns to the 8-byte sync header, and moves 525-byte chunks into frameBuffer. A
 * chunk whose ninth byte is 0xFF opens a new frame, and the frame collected so far is first handed
 * to the listener. A frame is therefore emitted only when the first chunk of the next frame
 * arrives.
 */
package wifi.probe;

public class StreamParser {
    public static final int DEFAULT_OFFSET = 0x0000;
    public static final int MASK_BYTE = 0xff;
    /**
     * Equal to 1280 chunks of 525 bytes; it sizes both the ring buffer and the frame buffer.
     */
    public static final int BUFFER_SIZE = 672000;

    public ByteRingBuffer ringBuffer = new ByteRingBuffer(BUFFER_SIZE);
    public ByteSink listener;

    public int bytesRead;
    public int frames;
    public int errors;
    public int writePos = DEFAULT_OFFSET;

    public byte[] frameBuffer = new byte[BUFFER_SIZE];
    public int frameLength = 0;

    public void feed(byte[] data) {
        ringBuffer.append(data);
        // Each pass realigns so the header sits at ring position 0, then waits until a whole
        // 525-byte chunk is buffered; a partial chunk stays for the next feed.
        while (syncToHeader() && ringBuffer.size() >= 525) {
            // Byte 8 is the first byte after the 8-byte header.
            byte cmd = ringBuffer.peek(8);

            // 0xFF 标记新帧开始，先输出已收集的帧
            if ((cmd & MASK_BYTE) == 0xFF) {
                if (frameLength > 0) {
                    byte[] full = new byte[frameLength];
                    System.arraycopy(frameBuffer, 0, full, 0, frameLength);
                    emitFrame(full);
                }
                frameLength = 0;
            }

            // A frame that would outgrow the buffer is discarded, and collection restarts with
            // this chunk at offset 0.
            if (frameLength + 525 > frameBuffer.length) {
                frameLength = 0;
            }
            // The chunk is stored with its header, so each 525-byte slot in an emitted frame
            // begins with the sync bytes.
            ringBuffer.read(frameBuffer, frameLength, 525);
            frameLength += 525;
        }
    }

    /**
     * Discards buffered bytes and any partial frame; frames and writePos are left unchanged.
     */
    public void reset() {
        ringBuffer.skip(ringBuffer.size());
        frameLength = 0;
        bytesRead = 0;
        errors = 0;
    }


    /**
     * Drops any bytes before the first header. If no header is found, all but the last 7 bytes
     * are dropped, so a header split across feeds can still complete.
     */
    public final boolean syncToHeader() {
        if (ringBuffer.size() < 8) {
            return false;
        }

        int pos = DEFAULT_OFFSET;
        boolean found = false;
        // Checks every offset that leaves room for the full 8-byte pattern.
        for (int i = pos; i <= ringBuffer.size() - 8; i++) {
            if (ringBuffer.peek(i) == (byte) 0x5A &&
                    ringBuffer.peek(i + 1) == (byte) 0xA5 &&
                    ringBuffer.peek(i + 2) == (byte) 0xFF &&
                    ringBuffer.peek(i + 3) == DEFAULT_OFFSET &&

                    ringBuffer.peek(i + 4) == (byte) 0x5A &&
                    ringBuffer.peek(i + 5) == (byte) 0xA5 &&
                    ringBuffer.peek(i + 6) == (byte) 0xFF &&
                    ringBuffer.peek(i + 7) == DEFAULT_OFFSET) {
                pos = i;
                found = true;
                break;
            }
        }

        if (!found) {
            pos = ringBuffer.size() - 7;
        }
        if (pos > 0) {
            ringBuffer.skip(pos);
        }
        return found;
    }

    /**
     * Passes the frame to the listener from offset 0; without a listener the frame is dropped.
     */
    public final void emitFrame(byte[] frameData) {
        if (listener != null) {
            listener.write(frameData, DEFAULT_OFFSET);
        }
    }
}
