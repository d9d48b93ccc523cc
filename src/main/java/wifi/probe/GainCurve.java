/*
 * Turns a depth index and a line count into one float gain value.
 */
package wifi.probe;

public interface GainCurve {

    float gainAt(int depthIdx, int lineCount);
}
