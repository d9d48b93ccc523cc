/*
 * Runs DeviceLinkManager against a ProbeStandIn on loopback, and checks the pieces it drives, each
 * in its own test. The loopback test starts the probe and registers a BaseTask whose callbacks
 * append profiles, link states and frames to one shared list. next reads them back by type, and it
 * also runs the main looper, where those callbacks are delivered. tearDown stops the manager, then
 * the probe, and clears PrefsStore so the next test starts empty. The other tests call the parsers
 * and session classes directly: beacon checksums and fields, createProfile's model matching, split
 * status words, frame line extraction and zoom steps.
 */
package app.ultrasound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.BData;
import model.Frame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProbeStandIn;
import ultrasound.BaseTask;

/**
 * The app.ultrasound path on loopback: the stand-in plays an ST-1C probe, DeviceLinkManager picks
 * up its beacon, makes the profile and its session, and a BaseTask hears the link and the frames;
 * then the beacon parse and createProfile's prefix rule.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkManagerTest {

    /**
     * The link's threads fill this list and next drains it on the test thread, so it is a
     * synchronized list; next also locks it while iterating, which a synchronized list needs for
     * iteration.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    ProbeStandIn probe;
    DeviceLinkManager manager;

    /**
     * Records every callback in arrival order; a null profile is dropped, so next(Profile.class)
     * only returns a real profile.
     */
    final BaseTask task = new BaseTask() {
        @Override
        public void onProfileChanged(Profile profile) {
            if (profile != null) {
                events.add(profile);
            }
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            events.add(connected);
        }

        @Override
        public void onFrame(Frame frame) {
            events.add(frame);
        }
    };

    /**
     * The first message of a type, in order of arrival (the link may come up before the profile
     * message is out); the messages reach the task on the main looper, which the test thread runs.
     */
    <T> T next(Class<T> type, int seconds) throws InterruptedException {
        // Polls until the deadline, so with seconds 10 the wait ends after about 10 000 ms; each
        // pass runs pending main-looper messages so posted callbacks land in events, then scans
        // for the first match.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (Object e : events) {
                    if (type.isInstance(e)) {
                        // Removing and then returning at once means the for-each never touches the
                        // list after the change, so no ConcurrentModificationException is thrown,
                        // and a later call for the same type gets the following message.
                        events.remove(e);
                        return type.cast(e);
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that set the field have a manager to shut down; the others leave it null and
        // skip this.
        if (manager != null) {
            manager.stop();
            // The link's threads report its close once more as they end, and each report
            // (notifyState(false)) starts a UDP receiver again.
            Thread.sleep(500);
            // Stopping the run and releasing come after the wait, so they also cover the receivers
            // restarted by those late reports.
            manager.setRunning(false);
            manager.release();
        }
        if (probe != null) {
            probe.stop();
        }
        // Clearing the shared preferences store keeps values written in one test from reaching the
        // next.
        if (PrefsStore.instance != null) {
            PrefsStore.instance.clear();
        }
    }

    @Test
    public void theBeaconMakesTheProfileWhoseSessionReachesTheProbeAndHandsOnItsStateAndScene() throws Exception {
        // The host property is set before the probe and the manager start, to the same loopback
        // address the probe is given.
        System.setProperty("probe.host", "127.0.0.1");
        // 128 is the probe's line count, which fixes the 128 x 512 frame checked below; with the
        // last argument true its announcement passes isValidFrame, as the parse test checks.
        probe = new ProbeStandIn("ST-1C WA-0001", 128, "127.0.0.1", true);
        probe.start();
        manager = DeviceLinkManager.getInstance(RuntimeEnvironment.getApplication());
        // ST-1C must be listed, or createProfile returns null for the beacon's name and no profile
        // reaches the task.
        manager.setSupportedModels(new String[]{"SL-2", "ST-1C"});
        manager.addHandler(task);
        manager.setRunning(true);

        // The profile may arrive before or after the link-up message, so each one is taken by type
        // rather than by position.
        CardiacStProfile profile = next(CardiacStProfile.class, 20);
        assertEquals("WTP-0001", profile.displayName);
        assertEquals(Boolean.TRUE, next(Boolean.class, 10));
        ImageMode session = manager.getSession();
        assertSame(profile, session.profile);

        // Frames arrive only once the session runs; the first one carries a BData of 128 lines of
        // 512 samples.
        session.setRunning(true);
        BData b = (BData) next(Frame.class, 10).data.get("b_data");
        assertEquals(128 * 512, b.data.length);
        for (int line = 0; line < 128; line++) {
            for (int s = 0; s < 512; s++) {
                // Each byte is masked to 0..255 because Java bytes are signed, then compared with
                // the value the probe computes for that line, sample and its current gain.
                assertEquals("line " + line + " sample " + s, ProbeStandIn.sample(line, s, 128, probe.gain),
                        b.data[line * 512 + s] & 0xFF);
            }
        }

        // After freeze, the probe's live flag must drop within 5 s, which shows the command
        // reached the probe.
        session.freeze();
        long end = System.currentTimeMillis() + 5000;
        while (probe.live && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(probe.live);
    }

    /** A type-0x80 beacon: 55 AA FF 00, type at 7, id at 16, name at 32, checksum in byte 63. */
    static byte[] beacon(String id, String name) {
        // Bytes 0 to 2 are the header that parseFrame requires; setting byte 2 to 0 makes it
        // ignore the packet.
        byte[] p = new byte[64];
        p[0] = 0x55;
        p[1] = (byte) 0xAA;
        p[2] = (byte) 0xFF;
        p[7] = (byte) 0x80;
        System.arraycopy(id.getBytes(StandardCharsets.US_ASCII), 0, p, 16, id.length());
        System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, p, 32, name.length());
        // The checksum is the low byte of the sum of bytes 0 to 62. For example, adding 1 to byte
        // 40 raises the sum by 1, so byte 63 no longer matches and isValidFrame fails.
        int sum = 0;
        for (int i = 0; i < 63; i++) {
            sum += p[i] & 0xFF;
        }
        p[63] = (byte) sum;
        return p;
    }

    @Test
    public void aBeaconNamesTheProbeOnlyWithItsHeaderItsChecksumHoldsAndAZeroSumClosesTheReceiver() {
        // A manager made with a null context is enough for the parsing methods called here.
        DeviceLinkManager m = new DeviceLinkManager(null);
        byte[] valid = beacon("WA-0001", "ST-1C WA-0001");
        assertTrue(m.isValidFrame(valid));
        assertTrue(m.isValidFrame(new ProbeStandIn("ST-1C WA-0001", 128, "127.0.0.1", true).announcement()));

        byte[] badSum = valid.clone();
        badSum[40]++;
        assertFalse(m.isValidFrame(badSum));
        byte[] wrongHeader = valid.clone();
        wrongHeader[2] = 0;
        // With a wrong header, the name keeps its empty start value.
        m.parseFrame(wrongHeader);
        assertEquals("", m.getDeviceName());

        // A receiver is set by hand so the test can see whether parseFrame closes it.
        m.udpReceiver = m.new UdpReceiver();
        m.parseFrame(valid);
        assertEquals("ST-1C WA-0001", m.getDeviceName());
        assertEquals("WA-0001", m.deviceId);
        assertTrue(m.udpReceiver != null);

        // Bytes that sum to 0, as the Wi-Fi probe's announcement does, still name the probe but
        // close the receiver.
        m.parseFrame(new ProbeStandIn("SS-6C A-0001", 128, "127.0.0.1").announcement());
        assertEquals("SS-6C A-0001", m.getDeviceName());
        assertNull(m.udpReceiver);

        // Code 0 (96 bytes) carries the beacon's readings, model and name into PatientInfo.
        byte[] full = new byte[96];
        // Only the first eight bytes are copied, and then byte 7 is set to 0, so the packet keeps
        // the beacon's header but is a code-0 packet; bytes 8 and 12 and the strings at 32 and 64
        // are what the asserts read back.
        System.arraycopy(valid, 0, full, 0, 8);
        full[7] = 0;
        full[8] = 12;
        full[12] = 36;
        System.arraycopy("ST-1C".getBytes(StandardCharsets.US_ASCII), 0, full, 32, 5);
        System.arraycopy("WA-0003".getBytes(StandardCharsets.US_ASCII), 0, full, 48, 7);
        System.arraycopy("ST-1C WA-0003".getBytes(StandardCharsets.US_ASCII), 0, full, 64, 13);
        m.parseFrame(full);
        assertEquals("ST-1C WA-0003", m.profileParams.deviceName);
        assertEquals("ST-1C", m.profileParams.deviceModel);
        assertEquals(12, m.profileParams.distance);
        assertEquals(36, m.profileParams.temperature);
    }

    @Test
    public void createProfileMatchesAListedModelWithItsTrailingSpace() {
        // PrefsStore gets its instance before any profile is made; tearDown clears it again.
        PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        DeviceLinkManager m = new DeviceLinkManager(null);
        // With no supported list yet, no name makes a profile.
        assertNull(m.createProfile("ST-1C WA-0001"));

        m.setSupportedModels(new String[]{"SX-1C", "SX-1CT", "SX-1", "ST-1C"});
        // A name matches a listed model only when the model is followed by a space. So SX-1C,
        // SX-1CT and SX-1 each pick their own class, although SX-1 is a prefix of the others, and
        // SX-1CX matches none.
        assertTrue(m.createProfile("SX-1C WA-0001") instanceof SxOneProbe);
        assertTrue(m.createProfile("SX-1CT WA-0001") instanceof Sx1CtProbe);
        assertTrue(m.createProfile("SX-1 WA-0001") instanceof ModePreset);
        assertEquals(CardiacStProfile.class, m.createProfile("ST-1C WA-0001").getClass());
        assertNull(m.createProfile("SX-1CX WA-0001"));
        assertNull(m.createProfile("SS-6C WA-0001"));

        // Once the list holds only SX-1C, SX-1CT is no longer accepted.
        m.setSupportedModels(new String[]{"SX-1C"});
        assertNull(m.createProfile("SX-1CT WA-0001"));
        // With a null first list, the supported models stay as they were, as the last assert
        // shows; with W in the second list, WA-0001 is refused and XA-0001 is accepted under the
        // same model.
        m.setModelLists(null, new String[]{"W"});
        assertNull(m.createProfile("SX-1C WA-0001"));
        assertTrue(m.createProfile("SX-1C XA-0001") instanceof SxOneProbe);
    }

    /** A 59 95 parameter packet with its gain at byte 4 and flow angle index 0 (90 degrees). */
    static byte[] paramPacket(int gain) {
        byte[] p = new byte[24];
        p[0] = 0x59;
        p[1] = (byte) 0x95;
        p[4] = (byte) gain;
        p[22] = 1;
        return p;
    }

    @Test
    public void controllerSetupReadsAWholeChunkAndKeepsASplitStatusWordForTheNext() {
        ControllerSetup setup = new ControllerSetup();
        setup.probeState.setFlowAngle(90);
        // Two parameter packets arrive in one chunk: the gain of 20 from the second shows that the
        // whole chunk is read, not only its first packet.
        setup.onStatus(ImageMode.concatBytes(paramPacket(10), paramPacket(20)));
        assertEquals(20, setup.probeState.getGain());

        // The status word arrives split over two calls; the first half is kept and joined with the
        // next chunk, and the test expects the joined word to set both the zoom level and the mode
        // state to 2.
        setup.onStatus(new byte[]{0x5A, (byte) 0xA5});
        setup.onStatus(new byte[]{0x28, 0});
        assertEquals(2, setup.zoomLevel);
        assertEquals(2, setup.modeState);
    }

    @Test
    public void aDeviceCommandsFrameCarriesItsImageLines() {
        final List<Frame> frames = new ArrayList<>();
        DeviceCommands session = new DeviceCommands();
        // The subclass captures each frame passed to notifyPayload, so the test can read it.
        session.deviceLink = new DeviceLinkManager(null) {
            @Override
            public void notifyPayload(Frame frame) {
                frames.add(frame);
            }
        };
        // The session is put straight into the online, acknowledged state, with a 128-line buffer
        // and no link.
        session.profile = new Profile();
        session.frameBuffer = new FrameBuffer(128, 0);
        session.online = true;
        session.acknowledged = true;
        byte[] data = new byte[67725];
        for (int line = 1; line <= 128; line++) {
            data[line * 525 + 12] = (byte) line;
        }
        session.onFrame(data);
        BData b = (BData) frames.get(0).data.get("b_data");
        assertEquals(128 * 512, b.data.length);
        assertEquals(5, b.data[4 * 512]);
    }

    @Test
    public void zoomInAndOutStepTheProfilesLevel() {
        PrefsStore.getInstance(RuntimeEnvironment.getApplication());
        ImageMode session = new ImageMode();
        session.profile = new Profile();
        // After two steps in, both the session's level and the probe state read 2.
        session.zoomIn();
        session.zoomIn();
        assertEquals(2, session.getZoomLevel());
        assertEquals(2, session.probeState.getZoom());
        // Two more steps stop at 3, so the level has a ceiling there; one step out brings both
        // back to 2.
        session.zoomIn();
        session.zoomIn();
        assertEquals(3, session.getZoomLevel());
        session.zoomOut();
        assertEquals(2, session.getZoomLevel());
        assertEquals(2, session.probeState.getZoom());
    }
}
