package wifi.probe;

/**
 * A fixed-capacity FIFO of bytes for StreamParser: appended at the tail, peeked, read or skipped
 * from the head. Bytes past the capacity are dropped from the append.
 */
public class ByteRingBuffer {
    public final byte[] data;
    public int head;
    public int count;

    public ByteRingBuffer(int capacity) {
        data = new byte[capacity];
    }

    public int size() {
        return count;
    }

    public void append(byte[] bytes) {
        int n = Math.min(bytes.length, data.length - count);
        for (int i = 0; i < n; i++) {
            data[(head + count + i) % data.length] = bytes[i];
        }
        count += n;
    }

    public byte peek(int index) {
        return data[(head + index) % data.length];
    }

    public void read(byte[] dst, int offset, int length) {
        for (int i = 0; i < length; i++) {
            dst[offset + i] = peek(i);
        }
        skip(length);
    }

    public void skip(int length) {
        head = (head + length) % data.length;
        count -= length;
    }
}
