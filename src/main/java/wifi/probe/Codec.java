/*
 * Declares encoding of byte data with a value, length and key; encodeFull adds two flags and a
 * min/max pair.
 */
package wifi.probe;

public interface Codec
{
    byte[] encode(byte[] data, float value, int length, String key);

    byte[] encodeFull(byte[] data, float value, int length, String key, boolean firstFlag, boolean secondFlag, float minValue, float maxValue);
}
