package wifi.probe;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import model.Frame;

/**
 * What a PrinterManager tells its listener during a link test: the device on connect, FALSE on
 * disconnect, and each frame, in order of arrival.
 */
class LinkEvents implements PrinterManager.PrinterListener {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Override
    public void onPower(boolean enabled) {
    }

    @Override
    public void onDevices(List<String> devices) {
    }

    @Override
    public void onConnectionState(boolean connected, BaseDevice device) {
        events.add(connected ? device : Boolean.FALSE);
    }

    @Override
    public void onStatus(LinkType status) {
    }

    @Override
    public void onRawImage(Frame frame) {
        events.add(frame);
    }

    @Override
    public void onNotice(Map<String, Object> notice) {
    }

    <T> T next(Class<T> type, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Object e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " within " + seconds + " s");
    }

    /**
     * Ends the polling loop, which runs on the app's thread pool (its last round would link to the
     * next stand-in), and drops the UDP receiver, which keeps the listener it was first made with
     * (the first WifiDeviceLink).
     */
    static void endPolling() throws InterruptedException {
        if (PrinterManager.executor != null) {
            PrinterManager.executor.shutdownNow();
            PrinterManager.executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        if (UdpReceiver.instance != null) {
            UdpReceiver.instance.stop();
            UdpReceiver.instance = null;
        }
    }
}
