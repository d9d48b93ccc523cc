package app.ultrasound;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wifi.probe.DeviceProfile;

/**
 * A session's link to the probe: a TCP socket (ThreadedConnection) to host:port, the
 * ProtocolHandler that splits what arrives into image and status bytes, and the listeners (the
 * session) told of them. While the link is up, every delivered read is answered with the owner's
 * next outgoing bytes (getBuffer) and a request for the next read.
 */
public class Connection implements SocketListener {

    /** What the link reports to a session. */
    public interface Listener {
        /** Image line bytes (5A A5 FF 00 packets), in the order they arrived. */
        void onFrame(byte[] data);

        /** Everything else the probe sends: status words and settings echoes. */
        void onStatus(byte[] data);

        void onFreeze(boolean frozen);

        /** The link is up. */
        void onStart();

        /** The link closed. */
        void onStop();

        void onPause();

        /** The bytes to send after each read (ImageMode.getBuffer); null sends nothing. */
        byte[] getBuffer(int flags);
    }

    /** No port appears in app.ultrasound; the probe's link port is the one wifi.probe uses. */
    public static final int PORT = DeviceProfile.PORT;
    public static final int CONNECT_TIMEOUT = 3000;
    public static final int READ_TIMEOUT = 500;

    /** The session whose bytes go out on this link. */
    public Listener owner;
    public String host;
    public int port = PORT;
    public ProtocolHandler handler = new ProtocolHandler();
    public ProbeSetup socket;
    public List<Listener> listeners = new CopyOnWriteArrayList<>();
    public int packetCount;

    public Connection(Listener owner) {
        this.owner = owner;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setHandler(ProtocolHandler handler) {
        this.handler = handler;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isActive() {
        return socket != null && socket.isConnected();
    }

    /**
     * Connects to the host the profile named; the probe.host system property, when set, points runs
     * and tests at another machine.
     */
    public synchronized void open() {
        String address = System.getProperty("probe.host", host);
        if (address == null) {
            // Neither the profile nor the setting names a host.
            return;
        }
        if (socket != null) {
            socket.close();
        }
        socket = new ThreadedConnection(this);
        socket.connect(address, port, CONNECT_TIMEOUT);
    }

    public synchronized void close() {
        if (socket != null) {
            ProbeSetup s = socket;
            socket = null;
            s.close();
        }
    }

    /** Reconnects when the link is down. */
    public void refresh() {
        if (!isActive()) {
            open();
        }
    }

    /** Drops the link; refresh brings it back. */
    public void pause() {
        close();
    }

    @Override
    public void onConnected(ProbeSetup connection) {
        for (Listener l : listeners) {
            l.onStart();
        }
        send(connection);
        connection.setReadTimeout(READ_TIMEOUT);
    }

    @Override
    public void onData(ProbeSetup connection, byte[] buf, int len) {
        handler.handle(this, Arrays.copyOf(buf, len));
        send(connection);
        connection.setReadTimeout(READ_TIMEOUT);
    }

    @Override
    public void onDisconnected(ProbeSetup connection) {
        for (Listener l : listeners) {
            l.onStop();
        }
    }

    public void send(ProbeSetup connection) {
        if (owner == null) {
            return;
        }
        byte[] out = owner.getBuffer(packetCount++);
        if (out != null) {
            connection.write(out, out.length);
        }
    }

    public void deliverFrame(byte[] data) {
        for (Listener l : listeners) {
            l.onFrame(data);
        }
    }

    public void deliverStatus(byte[] data) {
        for (Listener l : listeners) {
            l.onStatus(data);
        }
    }
}
