/*
 * Declares operations that return names, key-to-value maps and byte arrays, decode bytes per
 * alias, and give a boolean check.
 */
package wifi.probe;

import java.util.Map;

public interface DataCodec {
	String[] listNames();
	Map<String, Object> loadValues(String[] keys);
	byte[] readBytes();
	byte[] exportBytes();
	Map<String, Object> decodeValues(byte[] bytes, String alias);
	boolean verifySignature(byte[] data, String alias);
}
