package app.ultrasound;

import java.io.ByteArrayOutputStream;

/**
 * Splits the probe's byte stream: 525-byte image line packets (they start 5A A5 FF 00 5A A5 FF 00,
 * and FrameBuffer reassembles them) go to onFrame, everything else to onStatus. A line packet cut
 * by a read is finished from the next one.
 */
public class ProtocolHandler {
    public static final int LINE_PACKET_SIZE = 525;

    /** Bytes still owed to the line packet the last read cut. */
    public int lineRemaining;

    public void handle(Connection connection, byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        int p = 0;
        while (p < data.length) {
            if (lineRemaining > 0) {
                int n = Math.min(lineRemaining, data.length - p);
                frame.write(data, p, n);
                lineRemaining -= n;
                p += n;
            } else if (isLineSync(data, p)) {
                lineRemaining = LINE_PACKET_SIZE;
            } else {
                status.write(data[p]);
                p++;
            }
        }
        if (frame.size() > 0) {
            connection.deliverFrame(frame.toByteArray());
        }
        if (status.size() > 0) {
            connection.deliverStatus(status.toByteArray());
        }
    }

    public boolean isLineSync(byte[] d, int p) {
        if (p + 8 > d.length) {
            return false;
        }
        return d[p] == 0x5A && d[p + 1] == (byte) 0xA5 && d[p + 2] == (byte) 0xFF && d[p + 3] == 0
                && d[p + 4] == 0x5A && d[p + 5] == (byte) 0xA5 && d[p + 6] == (byte) 0xFF && d[p + 7] == 0;
    }
}
