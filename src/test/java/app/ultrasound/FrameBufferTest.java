/*
 * Feeds FrameBuffer hand-built line packets, and checks its status codes and the frames it
 * reassembles. packet and frame build the input, and the tests read lines back by the fill pattern
 * each line carries.
 */
package app.ultrasound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FrameBufferTest {

    static byte[] packet(int frameId, int line, int fill) {
        // Each packet is 525 bytes: eight sync bytes, the frame id at 8, the line number at 9 and
        // 512 samples from 10. Sample i holds fill + i, and the last 3 bytes stay 0.
        byte[] p = new byte[525];
        byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0x00, 0x5A, (byte) 0xA5, (byte) 0xFF, 0x00};
        System.arraycopy(sync, 0, p, 0, 8);
        p[8] = (byte) frameId;
        p[9] = (byte) line;
        for (int i = 0; i < 512; i++) {
            p[10 + i] = (byte) (fill + i);
        }
        return p;
    }

    static byte[] frame(int frameId, int lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int l = 0; l < lines; l++) {
            out.writeBytes(packet(frameId, l, l * 3));
        }
        return out.toByteArray();
    }

    @Test
    public void linePacketsAfterNoiseReassembleIntoOneFrameEndedByTheNextFrame() {
        FrameBuffer buffer = new FrameBuffer(4, 0);
        byte[] noise = {1, 2, 3, 0x5A, 0x5A};
        assertEquals(FrameBuffer.STATUS_IDLE, buffer.feed(noise));
        // The first line of a frame is reported at once; the rest are stored as they come.
        assertEquals(FrameBuffer.STATUS_FRAME_READY, buffer.feed(frame(7, 4)));
        int status = FrameBuffer.STATUS_IDLE;
        // The loop stops at the first status that is not idle; ending with IDLE means the stored
        // lines raise nothing until the next frame.
        for (int i = 0; i < 4 && status == FrameBuffer.STATUS_IDLE; i++) {
            status = buffer.feed(new byte[0]);
        }
        assertEquals(FrameBuffer.STATUS_IDLE, status);
        // The sweep ends when the next frame's first line arrives.
        assertEquals(FrameBuffer.STATUS_SWEEP_END, buffer.feed(packet(8, 0, 0)));
        byte[] full = buffer.buildFullFrame();
        assertEquals(4 * 512, full.length);
        for (int l = 0; l < 4; l++) {
            assertEquals("line " + l, (byte) (l * 3 + 5), full[l * 512 + 5]);
        }
        // Frame 8's first line, held while the sweep ended, is reported on the next feed.
        assertEquals(FrameBuffer.STATUS_FRAME_READY, buffer.feed(new byte[0]));
    }

    @Test
    public void secondaryLinesCompleteAFullSweepAndFlipReversesLineOrder() {
        FrameBuffer buffer = new FrameBuffer(2, 1);
        // Two primary lines and one secondary: of three lines, the third (fill 6) becomes the
        // secondary frame, as the 6 at its index 0 shows.
        buffer.feedAndCount(frame(1, 3));
        while (buffer.feedAndCount(new byte[0]) == FrameBuffer.STATUS_FRAME_READY) {
        }
        assertEquals(FrameBuffer.STATUS_FULL_SWEEP, buffer.feedAndCount(packet(2, 0, 0)));
        assertEquals((byte) 6, buffer.getSecondaryFrame()[0]);
        buffer.setFlipLines(true);
        byte[] flipped = buffer.buildFullFrame();
        assertArrayEquals(new byte[]{3, 0}, new byte[]{flipped[0], flipped[512]});
    }
}
