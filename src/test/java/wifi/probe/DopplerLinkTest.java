package wifi.probe;

import static org.junit.Assert.fail;

import com.mimero.pvus_android.ProbeControl;

import java.util.Arrays;

import model.ColorData;
import model.Frame;
import model.PowerData;
import model.PwData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProbeStandIn;

/**
 * The Doppler modes on loopback: ProbeControl puts the connected "SS-6C" in colour, power and PW
 * mode, the stand-in follows, and its pulsing vessel comes out of the app's pipeline.
 */
@RunWith(RobolectricTestRunner.class)
public class DopplerLinkTest {

    final LinkEvents events = new LinkEvents();
    ProbeStandIn probe;
    PrinterManager manager;

    @After
    public void tearDown() throws Exception {
        LinkEvents.endPolling();
        ProbeControl.setDevice(null);
        if (manager != null) {
            manager.stopPolling();
            manager.release();
        }
        if (probe != null) {
            probe.stop();
        }
    }

    @Test
    public void colourPowerAndPwFramesCarryTheStandInsPulsingVessel() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn("SS-6C A-0001", 128, "127.0.0.1");
        probe.start();
        manager = new PrinterManager(RuntimeEnvironment.getApplication());
        manager.addListener(events);
        manager.startPolling(new String[]{"SS-6C"});
        ProbeControl.setDevice((BaseDevice) events.next(BaseDevice.class, 20));
        ProbeControl.setFrozen(false);

        ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
        int n = phaseOf("color_data", -1);
        // the flow changes: a later frame carries another velocity
        phaseOf("color_data", ProbeStandIn.flow(n));

        ProbeControl.setScanMode(ProbeControl.ScanMode.PDI);
        phaseOf("power_data", -1);

        ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
        phaseOf("pw_data", -1);
    }

    /**
     * The frame number (mod 16) of the next frame whose key entry holds the stand-in's Doppler rows
     * with a flow other than notFlow; frames of the mode before, not yet followed, are passed over.
     */
    int phaseOf(String key, int notFlow) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object data = events.next(Frame.class, 10).data.get(key);
            for (int n = 0; data != null && n < 16; n++) {
                if (ProbeStandIn.flow(n) != notFlow && carries(data, n)) {
                    return n;
                }
            }
        }
        fail("no " + key + " with the stand-in's flow");
        return -1;
    }

    boolean carries(Object data, int n) {
        if (data instanceof ColorData) {
            return Arrays.equals(rows(2, false, n, 0, 32), ((ColorData) data).colorData);
        }
        if (data instanceof PowerData) {
            return Arrays.equals(rows(2, true, n, 0, 32), ((PowerData) data).powerData);
        }
        // audio: the two frames that are not FF; spectrum: the four lines of row 8, the first one
        // five times (FrameSplitter), all alike
        PwData pw = (PwData) data;
        byte[] lines = rows(3, false, n, 8, 1);
        byte[] spectrum = Arrays.copyOf(lines, 1024);
        System.arraycopy(lines, 0, spectrum, 512, 512);
        return Arrays.equals(rows(3, false, n, 0, 2), pw.audioData) && Arrays.equals(spectrum, pw.spectrumData);
    }

    /** The stand-in's Doppler rows; the colour and power rows at the depth of its zoom. */
    byte[] rows(int mode, boolean power, int n, int from, int count) {
        byte[] out = new byte[count * 512];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ProbeStandIn.doppler(mode, power, from + i / 512, mode == 3 ? i % 512 : probe.sceneSample(i % 512), n);
        }
        return out;
    }
}
