package wifi.probe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The driver of a probe plugged in by cable. A subclass gives the model's rate tables (frame
 * sizes per mode) and the poll delay per mode. Started, it opens the probe's link (the probe.host
 * setting, on port 52001), tells its listener (ProbeSession2) start(), then until stopped writes
 * the listener's payload (the session's commands) every getDelay ms and hands every received
 * chunk on as {"socket": bytes}; a broken link gives reset().
 */
public class DeviceProfile {

    public static class ModelInfo {
        public byte code;
        public String name;

        public ModelInfo(byte code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    public static final int PORT = 52001;

    public Map<String, RateTable> rateTables;
    public Map<Integer, ModelInfo> models = new HashMap<>();
    public ProbeSession2 listener;
    public byte[] pendingState;
    public volatile boolean running;
    public volatile boolean frameRequested;
    public Socket socket;
    public volatile Thread worker;

    public Map<String, RateTable> getRateTables() {
        return rateTables;
    }

    /**
     * Milliseconds between two polls in the given mode index (the driver polls in B mode, 0); live
     * flags the live rate.
     */
    public int getDelay(int mode, boolean live) {
        return 100;
    }

    public void setSessionListener(ProbeSession2 listener) {
        this.listener = listener;
    }

    public synchronized void startSession() {
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(this::run, "probe driver");
        worker.start();
    }

    public void open() {
        startSession();
    }

    public void resumeSession() {
        startSession();
    }

    public synchronized void stopSession() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public void close() {
        stopSession();
    }

    /**
     * Asks for the next frame at once instead of after the poll delay.
     */
    public void requestFrame() {
        frameRequested = true;
    }

    public void run() {
        try (Socket s = new Socket()) {
            socket = s;
            s.connect(new InetSocketAddress(System.getProperty("probe.host", "192.168.1.1"), PORT), 5000);
            s.setSoTimeout(5000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            listener.start();
            byte[] buf = new byte[29200];
            while (running && worker == Thread.currentThread()) {
                byte[] cmd = listener.readPayload();
                if (cmd != null && cmd.length > 0) {
                    out.write(cmd);
                }
                while (in.available() > 0) {
                    int n = in.read(buf);
                    byte[] chunk = new byte[n];
                    System.arraycopy(buf, 0, chunk, 0, n);
                    Map<String, Object> data = new HashMap<>();
                    data.put("socket", chunk);
                    listener.applyOptions(data);
                }
                if (!frameRequested) {
                    Thread.sleep(getDelay(0, listener.isReady()));
                }
                frameRequested = false;
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
        boolean wasRunning;
        synchronized (this) {
            if (worker != Thread.currentThread()) {
                return;
            }
            wasRunning = running;
            running = false;
        }
        if (wasRunning && listener != null) {
            listener.reset();
        }
    }
}
