package wifi.probe;

import java.util.Map;

/**
 * A link to a probe, over TCP (ProbeConnection2) or a USB driver (ProbeConnection, ProbeSession).
 * PrinterManager connects it and hears through its TransportListener when the link comes up and
 * goes down; the session that the device builds on it is its DataSink, which gets the received
 * bytes and supplies the commands to send. Every method here does nothing, so IDLE, the transport
 * of no probe, is never busy and never closed.
 */
public abstract class Transport {

    public enum CommandName {
        HEART_BEAT,
        MAGNETIC_PARAMS_CONTROL
    }

    /**
     * Told when the link comes up (startSession) and when it goes down (stop).
     */
    public interface TransportListener {
        void startSession();

        void stop();
    }

    /**
     * Gets received bytes keyed by their source ("socket", "socket_state") and gives the bytes of
     * a command ("" or a CommandName) to send.
     */
    public interface DataSink {
        void onUpdate(Map<String, Object> data);

        byte[] loadBytes(String key);
    }

    public static final Transport IDLE = new Transport() {
    };

    public void connect(int timeout) {
    }

    public void close() {
    }

    public void stop() {
    }

    public void resume() {
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isStarted() {
        return false;
    }

    public boolean isStopped() {
        return false;
    }

    public boolean isClosed() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public void setStateListener(TransportListener listener) {
    }

    public void setDataSource(DataSink source) {
    }

    /**
     * The session is in place: start exchanging commands and data.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onDone() {
    }

    public void onFrameLimit(int frameLimit) {
    }
}
