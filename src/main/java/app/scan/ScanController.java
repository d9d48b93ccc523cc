package app.scan;

/**
 * The live colour scan's running state: how many colour frames have come in since the last reset.
 * A session leaving the active state stops it, and the UI resets it when the colour view starts
 * over (so no persistence from the previous scan carries into the new one).
 */
public class ScanController {
    public static final ScanController INSTANCE = new ScanController();

    public volatile boolean running;
    public volatile int frameCount;

    public static ScanController getInstance() {
        return INSTANCE;
    }

    /** Counts one colour frame and marks the scan running. */
    public synchronized void onFrame() {
        running = true;
        frameCount++;
    }

    public void stop() {
        running = false;
    }

    /** Starts the count over. */
    public synchronized void reset() {
        frameCount = 0;
    }
}
