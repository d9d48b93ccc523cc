package app.ultrasound;

/**
 * The TCP client a session's Connection talks through (SocketConnection, ThreadedConnection).
 * mode 2 makes ThreadedConnection read only what is already available and throttle its reads.
 */
public abstract class ProbeSetup {
    public int mode;

    public abstract void connect(String host, int port, int connectTimeout);

    public abstract void close();

    public abstract boolean isConnected();

    /** Sets the read timeout and asks for one read; each delivered read needs a new request. */
    public abstract void setReadTimeout(int timeout);

    public abstract void write(byte[] data, int length);
}
