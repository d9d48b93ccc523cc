/*
 * Receives timestamped, per-channel byte writes and offers start, stop, seek and parameter
 * control.
 */
package wifi.probe;

public interface StreamSink {

    void write(byte[] bytes, long timeStamp, int channel);

    void start2();

    void stop();

    void seek(long time);

    void setParameter(String param, int value);
}
