package wifi.probe;

import java.util.List;

/**
 * Packets are built as int arrays of byte values; this gives the bytes to send.
 */
public class PacketUtil {
    public static byte[] toBytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Appends the first length bytes of bytes to list. */
    public static void appendBytes(List<Byte> list, byte[] bytes, int length) {
        for (int i = 0; i < length; i++) {
            list.add(bytes[i]);
        }
    }
}
