package app.ultrasound;

/**
 * Told by a ProbeSetup when its socket connects, when a read delivers bytes (only buf[0..len) are
 * valid, and buf is reused by the next read) and when the link closes.
 */
public interface SocketListener {
    void onConnected(ProbeSetup connection);

    void onData(ProbeSetup connection, byte[] buf, int len);

    void onDisconnected(ProbeSetup connection);
}
