/*
 * Callback contract: configure derives a LinkType from raw IDs, a link type and two flags; onReady
 * takes no arguments.
 */
package wifi.probe;

import java.util.List;

public interface ResultSink {
    LinkType configure(
            List<String> rawID, LinkType connectionType, boolean i, boolean o);

    void onReady();
}
