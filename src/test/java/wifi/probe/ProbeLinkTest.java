package wifi.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import model.BData;
import model.Frame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ProbeStandIn;

/**
 * The Wi-Fi path on loopback: the probe stand-in announces "SS-6C A-0001", PrinterManager finds
 * it, DeviceFactory makes its device class, and the session talks to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeLinkTest {

    final LinkEvents events = new LinkEvents();
    ProbeStandIn probe;
    PrinterManager manager;

    /** The polling loop runs on the app's thread pool; it ends with the test. */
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

    @Test
    public void pollingFindsTheProbeStreamsItsSceneFollowsAGainChangeAndSeesItGo() throws Exception {
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn("SS-6C A-0001", 128, "127.0.0.1");
        probe.start();
        manager = new PrinterManager(RuntimeEnvironment.getApplication());
        manager.addListener(events);
        manager.startPolling(new String[]{"SS-6C"});

        // The session is cast to ScanSession because its dataHandler is read later.
        ScanSession session = (ScanSession) events.next(BaseDevice.class, 20);
        assertEquals("SS-6C", session.getState().getLabel());
        ((Settings2.LiveOption) session.lookupNode(ConfigNode.ParamKey.LIVE.toString())).setEnabled(true);

        Frame frame = events.next(Frame.class, 10);
        BData b = (BData) frame.data.get("b_data");
        assertNotNull(b);
        for (int line = 0; line < 128; line++) {
            for (int s = 0; s < 512; s++) {
                assertEquals("line " + line + " sample " + s, ProbeStandIn.sample(line, probe.sceneSample(s), 128, 80),
                        b.imageData[line * 512 + s] & 0xFF);
            }
        }

        Settings2.IntOption gain = (Settings2.IntOption) session.lookupNode(ConfigNode.ParamKey.GAIN.toString());
        gain.setCount(40);
        long end = System.currentTimeMillis() + 5000;
        while (probe.gain != 40 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(40, probe.gain);
        end = System.currentTimeMillis() + 5000;
        // Comparing from Integer.valueOf(40) keeps the loop from failing while the "gain" key is
        // still absent.
        while (!Integer.valueOf(40).equals(session.dataHandler.lastState.get("gain")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(40, session.dataHandler.lastState.get("gain"));

        probe.stop();
        // Boolean.FALSE is the marker that LinkEvents queues on a disconnect.
        assertEquals(Boolean.FALSE, events.next(Boolean.class, 10));
        assertFalse(manager.isConnected());
        assertTrue(probe.framesSent > 0);
    }

    @Test
    public void aReconnectStopsTheOlderReaderThatIdlesInItsSleep() throws Exception {
        java.io.PrintStream err = System.err;
        // The server never calls accept; the system's connection backlog lets the client connect
        // anyway.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            SocketConnection connection = new SocketConnection(new ProbeConnection2());
            connection.connect("127.0.0.1", server.getLocalPort(), 1000);
            long end = System.currentTimeMillis() + 5000;
            while (!connection.isConnected() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // The first reader is kept so that the test can check afterwards that it ended.
            SocketConnection.ReaderThread older = connection.readerThread;
            Thread.sleep(100);
            // the older reader, woken from its sleep, logs slowly, so the newer one connects first
            java.util.concurrent.CountDownLatch logged = new java.util.concurrent.CountDownLatch(1);
            // Every write to this stream waits for the latch, so any reader that logs stalls until
            // the latch is opened.
            System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
                @Override
                public void write(int b) {
                    try {
                        logged.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }));
            connection.connect("127.0.0.1", server.getLocalPort(), 1000);
            end = System.currentTimeMillis() + 5000;
            // The loop waits until the connection is up again with a reader thread different from
            // the older one.
            while ((!connection.isConnected() || connection.readerThread == older) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Stderr is restored before the latch opens, and the older reader is then released.
            System.setErr(err);
            logged.countDown();
            // Once released, the older reader must finish within two seconds.
            older.join(2000);
            assertFalse(older.isAlive());
            connection.disconnect();
        } finally {
            System.setErr(err);
        }
    }
}
