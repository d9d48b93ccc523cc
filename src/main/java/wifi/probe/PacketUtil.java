package wifi.probe;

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
}
