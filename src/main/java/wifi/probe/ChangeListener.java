/*
 * Callback that ModeStates setters invoke with the node they changed.
 */
package wifi.probe;

public interface ChangeListener {
    void onBlockChanged(ScanNode scanNode);
}
