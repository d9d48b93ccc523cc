package wifi.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.BData;
import model.Frame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProbeStandIn;

/**
 * The link path for one model of each probe family: the stand-in plays the model, the session
 * DeviceFactory makes for it goes live, and its first frame has the family's size. Wi-Fi models
 * are found by PrinterManager's polling; the USB-keyed one (found through UsbManager, which this
 * machine lacks) gets its variant device and transport as PrinterManager.openConnection wires them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeFamiliesTest {

    final LinkEvents events = new LinkEvents();
    ProbeStandIn probe;
    int standInTrans;
    PrinterManager manager;

    @After
    public void tearDown() throws Exception {
        LinkEvents.endPolling();
        if (manager != null) {
            manager.stopPolling();
            manager.release();
        }
        if (probe != null) {
            probe.stop();
        }
    }

    void standIn(String name, int lines) throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn(name, lines, "127.0.0.1");
        probe.trans = standInTrans;
        probe.start();
        manager = new PrinterManager(RuntimeEnvironment.getApplication());
        manager.addListener(events);
    }

    /**
     * The stand-in announces name; polling finds it and the session goes live.
     */
    Frame overWifi(String name, int lines, Class<? extends ProbeBase> device) throws Exception {
        standIn(name, lines);
        // The model is the part of the name before the first space, so "SS-6C A-0001" polls for
        // "SS-6C"; a name with no space would make substring throw.
        manager.startPolling(new String[]{name.substring(0, name.indexOf(' '))});
        return live(events.next(BaseDevice.class, 20), device);
    }

    /**
     * The USB-keyed variant device on the stand-in's link, wired as openConnection wires a link
     * that BasicStatusPoller found.
     */
    Frame overCable(String name, int lines, Class<? extends ProbeBase> device) throws Exception {
        standIn(name, lines);
        // The manager's monitor is held while status, probe and transport are set and the
        // transport connects.
        synchronized (manager) {
            String prefix = name.substring(0, name.indexOf(' '));
            // The USB protocol in the LinkType makes createVariantDevice build the USB-keyed
            // device for this prefix.
            manager.status = LinkType.of(name, LinkType.LinkProtocol.USB.toString(), "", prefix);
            manager.probe = DeviceFactory.getInstance().createVariantDevice(manager.status);
            manager.transport = manager.probe.createTransport();
            // With the manager as state listener, the connection event reaches LinkEvents through
            // the manager, as on the Wi-Fi path.
            manager.transport.setStateListener(manager);
            manager.transport.connect(10000);
        }
        return live(events.next(BaseDevice.class, 20), device);
    }

    Frame live(BaseDevice session, Class<? extends ProbeBase> device) throws Exception {
        // The state's class must equal the given class exactly; a subclass would fail.
        assertEquals(device, session.getState().getClass());
        ((Settings2.LiveOption) session.lookupNode(ConfigNode.ParamKey.LIVE.toString())).setEnabled(true);
        return events.next(Frame.class, 10);
    }

    /**
     * The B image has lines x 512 bytes; the pipelines put it under three names (ImageProcessor
     * imageData, ImageRenderer image, RawDataProcessor2 data).
     */
    static void assertImage(Frame frame, int lines) {
        BData b = (BData) frame.data.get("b_data");
        assertNotNull(b);
        // The first non-null of the three fields is taken, whichever one the family's pipeline
        // fills.
        byte[] image = b.imageData != null ? b.imageData : b.image != null ? b.image : b.data;
        assertEquals(lines * 512, image.length);
    }

    @Test
    public void oneChannelSs6cStreams128Lines() throws Exception {
        assertImage(overWifi("SS-6C A-0001", 128, WapDevice.class), 128);
    }

    @Test
    public void needleSl6pStreams256LinesAndTheNeedleRow() throws Exception {
        Frame frame = overWifi("SL-6P A-0001", 257, WifiProbe.class);
        assertImage(frame, 256);
        byte[] needle = (byte[]) ((Map<String, Object>) frame.data.get("miscs")).get("needle_data");
        byte[] row = new byte[512];
        for (int s = 0; s < 512; s++) {
            row[s] = (byte) ProbeStandIn.needle(s);
        }
        assertArrayEquals(row, needle);
    }

    @Test
    public void twoChannelSx1ctsStreams128LinesOnItsSecondChannel() throws Exception {
        standInTrans = 1;
        Frame frame = overWifi("SX-1CTS A-0001", 128, WifiProbe2.class);
        assertImage(frame, 128);
        assertEquals(manager.probe.getChannel(1).getName(), frame.probeSetName);
    }

    @Test
    public void manyChannelXr2cStreams160Lines() throws Exception {
        assertImage(overWifi("XR-2C A-0001", 160, WifiDevice.class), 160);
    }

    @Test
    public void dualImageUnitUx2csStreams256LinesOfUnit0() throws Exception {
        Frame frame = overWifi("UX-2CS A-0001", 256, WifiProbeDevice.class);
        assertImage(frame, 256);
        // trans_index 0 marks the frame as coming from unit 0 of the dual-image unit.
        assertEquals(0, frame.data.get("trans_index"));
    }

    @Test
    public void usbKeyedSl7hStreams256LinesOverTheCableDriver() throws Exception {
        assertImage(overCable("SL-7H A-0001", 256, WhpDevice.class), 256);
    }

    @Test
    public void theFactoryBuildsADeviceForEveryPrefixItNames() throws Exception {
        // The path is relative to the working directory, so the test must run from the module
        // root.
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/wifi/probe/DeviceFactory.java")),
                StandardCharsets.UTF_8);
        // Prefixes that appear before this declaration go to createDevice, and those after it go
        // to createVariantDevice.
        int variants = source.indexOf("public ProbeBase createVariantDevice(");
        // The pattern takes each string passed to startsWith that ends in a space and captures the
        // text before that space as the prefix.
        Matcher prefix = Pattern.compile("startsWith\\(\"(\\S+) \"\\)").matcher(source);
        int count = 0;
        while (prefix.find()) {
            String name = prefix.group(1) + " A-0001";
            LinkType link = LinkType.of(name, LinkType.LinkProtocol.UDP.toString(), "", prefix.group(1));
            try {
                ProbeBase device = prefix.start() < variants ? DeviceFactory.getInstance().createDevice(link)
                        : DeviceFactory.getInstance().createVariantDevice(link);
                // A result of ProbeBase.DEFAULT means that no real device was built for the
                // prefix; the name is the failure message.
                assertNotSame(name, ProbeBase.DEFAULT, device);
            } catch (RuntimeException e) {
                // Any runtime exception is wrapped so that the failure names the prefix that
                // caused it.
                throw new AssertionError(name, e);
            }
            count++;
        }
        // Requiring more than 60 prefixes keeps a regex that matched nothing from passing
        // silently.
        assertTrue(count > 60);
    }
}
