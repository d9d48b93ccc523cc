package wifi.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mimero.pvus_android.ProbeControl;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ultrasound.DeviceLinkManager;
import config.ConfigStore;
import standin.ProbeStandIn;

/**
 * ProbeControl as MainActivity joins it: handed the connected Wi-Fi device, its setters change the
 * device's nodes and the change reaches the probe stand-in with the next heartbeat; without a
 * Wi-Fi device, gain goes to DeviceLinkManager's profile and so to the USB/UDP probe.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeControlTest {

    final LinkEvents events = new LinkEvents();
    ProbeStandIn probe;
    PrinterManager manager;
    DeviceLinkManager linkManager;

    @After
    public void tearDown() throws Exception {
        LinkEvents.endPolling();
        if (manager != null) {
            manager.stopPolling();
            manager.release();
        }
        if (linkManager != null) {
            linkManager.stop();
            Thread.sleep(500);
            linkManager.setRunning(false);
            linkManager.release();
        }
        if (probe != null) {
            probe.stop();
        }
        ProbeControl.setDevice(null);
    }

    /**
     * The condition is polled every 20 ms for up to five seconds and then asserted once more, so a
     * success after the last sleep still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void gainDepthDynamicRangeAndAnExamPresetReachTheWifiProbe() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn("SS-6C A-0001", 128, "127.0.0.1");
        probe.start();
        manager = new PrinterManager(RuntimeEnvironment.getApplication());
        manager.addListener(events);
        manager.startPolling(new String[]{"SS-6C"});
        // The connect event carries the device, and ProbeControl needs it before any setter can
        // reach the probe.
        BaseDevice device = events.next(BaseDevice.class, 20);
        ProbeControl.setDevice(device);
        ProbeControl.setConnected(true);
        assertEquals("SS-6C", ProbeControl.getProbeName());

        ProbeControl.setFrozen(false);
        await(() -> probe.live);
        ProbeControl.setGain(40);
        ProbeControl.setDepthIndex(2);
        ProbeControl.setDr(60);
        await(() -> probe.gain == 40 && probe.zoom == 2 && probe.dynamicRange == 60);
        assertEquals(40, ProbeControl.getGain());
        assertEquals(2, ProbeControl.getDepthIndex());
        assertEquals(60, ProbeControl.getDrValue());

        // A depth the probe doesn't have is ignored.
        ProbeControl.setDepthIndex(99);
        assertEquals(2, ProbeControl.getDepthIndex());

        // The cardiac exam's preset turns harmonic on and sets its own dynamic range and gain.
        ProbeControl.applyPreset(ConfigStore.getInstance(null).getConfig(ProbeControl.getModelId(), "cardiac"));
        await(() -> probe.harmonic && probe.dynamicRange == 60 && probe.gain == 85);
        assertTrue(ProbeControl.isHarmonic());

        ProbeControl.toggleFreeze();
        await(() -> !probe.live);
    }

    @Test
    public void withoutAWifiDeviceGainGoesToTheUsbUdpProbe() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn("ST-1C WA-0001", 128, "127.0.0.1", true);
        probe.start();
        linkManager = DeviceLinkManager.getInstance(RuntimeEnvironment.getApplication());
        linkManager.setSupportedModels(new String[]{"ST-1C"});
        linkManager.setRunning(true);
        await(() -> linkManager.getSession() != null && probe.statusWords > 0);

        // No Wi-Fi device is set in ProbeControl in this test, so the gain goes through
        // DeviceLinkManager's profile.
        ProbeControl.setGain(50);
        await(() -> probe.gain == 50);
        assertEquals(50, ProbeControl.getGain());
    }
}
