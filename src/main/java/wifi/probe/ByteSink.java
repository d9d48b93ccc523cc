/*
 * Accepts byte chunks through one write call that takes an explicit length.
 */
package wifi.probe;

public interface ByteSink {

    void write(byte[] chunk, int length);
}
