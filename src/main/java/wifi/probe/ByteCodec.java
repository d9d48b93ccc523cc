/*
 * Declares a two-way transform that encodes and decodes byte arrays.
 */
package wifi.probe;

public interface ByteCodec {
    byte[] encode(byte[] input);
    byte[] decode(byte[] input);
}
