/*
 * Byte-array transform whose encode, decode, wrap and unwrap each return the same input array,
 * with one shared static instance.
 */
package wifi.probe;

public class IdentityTransform {

	public byte[] encode(byte[] in) {
		return in;
	}
	
	public byte[] decode(byte[] in) {
		return in;
	}
	
	public byte[] wrap(byte[] in) {
		return in;
	}

	public byte[] unwrap(byte[] in) {
		return in;
	}

	
	public static IdentityTransform INSTANCE = new IdentityTransform();
	
}
