/*
 * Contract for a probe session, with setters for options and session values, status, readiness and
 * connection queries, reset, start and stop, and two calls that take raw command bytes.
 */
package wifi.probe;

import java.util.Map;

public interface ProbeSession2
{
    void applyOptions(Map<String, Object> opts);

    byte[] readPayload();

    boolean isReady();
    public int getStatus();

    void setTimeout(int value);

    public void setEntry(byte head, String addr, String token);

    public void setPayload(byte[] buf);

    public void setLevel(int value);

    public void setEnabled(boolean enabled);

    public void setPair(byte mode, byte sub);

    public boolean isConnected();

    void reset();

    void start();

    public void stop();

    void sendBytes(byte[] cmd);

    public void writeBytes(byte[] cmd);
}
