/*
 * Gives read access to raw bytes and a payload, and lets the bytes be replaced.
 */
package wifi.probe;

public interface BinaryBlock {
    byte[] getBytes();
    byte[] getPayload();
    void setBytes(byte[] d);
}
