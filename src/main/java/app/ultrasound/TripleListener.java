/*
 * Callback that receives three string values in one onValues call.
 */
package app.ultrasound;

public interface TripleListener {
	void onValues(String v1, String v2, String v3);
}
