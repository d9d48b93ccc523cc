/*
 * Feeds synthetic raw buffers through a DW-L2S session's pipeline and checks the frames it emits;
 * ModeTable and FrameSplitter are then tested on their own. session builds the device's
 * ScanSession on an idle transport and collects the frame from each "raw_image" callback into
 * frames. frame wraps a raw buffer and the compound settings in the map that applyState reads.
 * Most buffers are 256 lines of 512 samples.
 */
package wifi.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.BData;
import model.Frame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A raw probe buffer through a preset's pipeline as a device class builds it (DW-L2S: a
 * ModeTable source, a BeaconSet compounder, the DelayScheduler enhancer), and the pieces' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test.
     */
    final List<Frame> frames = new ArrayList<>();

    ScanSession session() {
        // With Transport.IDLE there is no live link, so frames come only from the applyState calls
        // in each test.
        ScanSession session = (ScanSession) new DwL2sDevice("DW-L2S A-0001").createConnection(Transport.IDLE);
        session.setListener(new BaseDevice.Listener() {
            @Override
            public void onEnabled(boolean available) {
            }

            @Override
            public void onItems(List<String> items) {
            }

            @Override
            public void onData(Map<String, Object> data) {
                // Only the "raw_image" entry is kept; any other keys in the callback data are
                // ignored.
                frames.add((Frame) data.get("raw_image"));
            }
        });
        return session;
    }

    /**
     * The buffer goes under "raw", and the compound switch and steer angle go in a nested "state"
     * map.
     */
    static Map<String, Object> frame(byte[] raw, boolean compound, float steer) {
        Map<String, Object> state = new HashMap<>();
        state.put("compound_enabled", compound);
        state.put("compound_steer_degree", steer);
        Map<String, Object> data = new HashMap<>();
        data.put("state", state);
        data.put("raw", raw);
        return data;
    }

    static byte[] filled(int value) {
        byte[] raw = new byte[256 * 512];
        Arrays.fill(raw, (byte) value);
        return raw;
    }

    @Test
    public void aRawBufferBecomesAFrameWhoseBModeLinesAreTheInput() {
        ScanSession session = session();
        byte[] raw = new byte[256 * 512];
        for (int i = 0; i < raw.length; i++) {
            // The line index plus i % 7 varies the values within and across lines; the cast wraps
            // values above 255, so 255 + 6 = 261 becomes 5.
            raw[i] = (byte) (i / 512 + i % 7);
        }
        session.applyState(frame(raw, false, 0f));
        assertEquals(1, frames.size());
        BData b = (BData) frames.get(0).data.get("b_data");
        assertArrayEquals(raw, b.imageData);
        // This test sets no enhance level, so no enhanced copy is expected; the next test sets
        // one.
        assertNull(b.enhancedData);
        assertEquals("DW-L2S A-0001", frames.get(0).probeName);
        // A buffer too short for the mode's layout gives no frame.
        session.applyState(frame(new byte[1000], false, 0f));
        assertEquals(1, frames.size());
    }

    @Test
    public void threeFramesSteeredPlusZeroAndMinusComeOutCompounded() {
        ScanSession session = session();
        session.applyState(frame(filled(90), true, 7f));
        session.applyState(frame(filled(30), true, 0f));
        // Until a frame of each steer angle is in, there is nothing to show.
        assertTrue(frames.isEmpty());
        session.applyState(frame(filled(60), true, -7f));
        // The third angle completes the set, so exactly one compounded frame comes out.
        assertEquals(1, frames.size());
        byte[] out = ((BData) frames.get(0).data.get("b_data")).imageData;
        int mixed = 0;
        for (byte v : out) {
            int u = v & 0xFF;
            // Each compounded value must lie between the smallest input, 30, and the largest, 90;
            // mixed > 0 shows that the output is not simply the 0° frame.
            assertTrue("value " + u, u >= 30 && u <= 90);
            if (u != 30) {
                mixed++;
            }
        }
        assertTrue(mixed > 0);
        // The compounded frame carries the steer angle of the last input, -7.
        assertEquals(-7f, ((BData) frames.get(0).data.get("b_data")).steerDegree, 0f);
    }

    @Test
    public void theEnhanceLevelSharpensEachLineAroundItsLocalMean() {
        ScanSession session = session();
        ((SettingTypes.ImageSetting) session.lookupNode(ConfigNode.ImageFeature.IMAGE_ENHANCE.toString())).setPriority(2);
        byte[] raw = filled(100);
        for (int line = 0; line < 256; line++) {
            // Samples 0 to 255 of each line are 100 and samples 256 to 511 are 200, so each line
            // has one step at sample 256.
            Arrays.fill(raw, line * 512 + 256, line * 512 + 512, (byte) 200);
        }
        session.applyState(frame(raw, false, 0f));
        byte[] enhanced = ((BData) frames.get(0).data.get("b_data")).enhancedData;
        assertNotNull(enhanced);
        // Flat stretches stay; the step overshoots on both sides, by level/4 of its distance
        // from the 5-sample mean.
        assertEquals(100, enhanced[10] & 0xFF);
        // For sample 255 the window 253..257 holds 100, 100, 100, 200 and 200, with a mean of 140,
        // so 100 + (100 - 140) / 2 = 80.
        assertEquals(100 + (100 - (300 + 400) / 5) / 2, enhanced[255] & 0xFF);
        // For sample 256 the window 254..258 holds 100, 100, 200, 200 and 200, with a mean of 160,
        // so 200 + (200 - 160) / 2 = 220.
        assertEquals(200 + (200 - (200 + 600) / 5) / 2, enhanced[256] & 0xFF);
        // The input buffer stays unchanged; the enhanced values live in their own array.
        assertEquals(100, raw[255] & 0xFF);
    }

    @Test
    public void theModeTableSplitsTheBufferByMode() {
        // Lines are 512 samples long; 128 are B lines and 32 are suffix lines, so a full buffer is
        // 160 lines.
        ModeTable table = ModeTable.create(512, 128, 32);
        byte[] raw = new byte[160 * 512];
        for (int i = 0; i < raw.length; i++) {
            // Each byte holds its line number, so the values show where a slice was cut from.
            raw[i] = (byte) (i / 512);
        }
        Map<String, Object> b = table.decodeValues(raw, ConfigNode.ImagingMode.MODE_B.toString());
        assertEquals(128 * 512, ((byte[]) b.get("b_data")).length);
        assertNull(b.get("suffix_data"));
        Map<String, Object> bc = table.decodeValues(raw, ConfigNode.ImagingMode.MODE_BC.toString());
        byte[] suffix = (byte[]) bc.get("suffix_data");
        assertEquals(32 * 512, suffix.length);
        assertEquals(128, suffix[0] & 0xFF);
        assertEquals(159, suffix[suffix.length - 1] & 0xFF);
        // This table gives null for CW, and also for BD when the buffer is one line short of 160.
        assertNull(table.decodeValues(raw, ConfigNode.ImagingMode.MODE_CW.toString()));
        assertNull(table.decodeValues(Arrays.copyOf(raw, 159 * 512), ConfigNode.ImagingMode.MODE_BD.toString()));
    }

    @Test
    public void thePwSplitterDropsEmptyAudioFramesAndSpectrumRows() {
        // Eight 512-byte audio frames are followed by 1024 bytes of spectrum, which is eight rows
        // of 128 bytes.
        byte[] message = new byte[8 * 512 + 2 * 512];
        for (int f = 0; f < 8; f++) {
            message[f * 512] = (byte) f;
            // Frames 0, 3 and 6 get 16 FF bytes and are the ones expected to be dropped, so the
            // first frame kept is frame 1.
            if (f % 3 == 0) {
                Arrays.fill(message, f * 512 + 8, f * 512 + 24, (byte) 0xFF);
            }
        }
        // Eight 128-byte spectrum rows: rows 1 and 5 hold 120 FF bytes, row 2 only 119.
        for (int r = 0; r < 8; r++) {
            int o = 8 * 512 + r * 128;
            // Each row's first byte is r + 10, which tells the kept rows apart in the output.
            message[o] = (byte) (r + 10);
            if (r == 1 || r == 5) {
                Arrays.fill(message, o + 1, o + 121, (byte) 0xFF);
            } else if (r == 2) {
                Arrays.fill(message, o + 1, o + 120, (byte) 0xFF);
            }
        }
        FrameSplitter splitter = new FrameSplitter();
        splitter.setBytes(message);
        byte[] audio = splitter.getPayload();
        // Of the 8 frames, 3 are dropped, which leaves 5 x 512 bytes.
        assertEquals(5 * 512, audio.length);
        assertEquals(1, audio[0]);
        byte[] rows = splitter.getBytes();
        // Six rows are kept; the first of them is repeated four more times.
        assertEquals(10 * 128, rows.length);
        for (int i = 0; i < 5; i++) {
            assertEquals(10, rows[i * 128]);
        }
        assertEquals(12, rows[5 * 128]);
    }
}
