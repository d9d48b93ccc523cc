/*
 * Returns fixed defaults: an empty label, and null from every holder lookup and from the key set.
 */
package wifi.probe;

import java.util.Set;

public class ProbeInfo {

    public String getLabel() {
        return "";
    }

    public LabelHolder getPrimary() {
        return null;
    }

    public LabelHolder getSecondary() {
        return null;
    }

    public LabelHolder getByName(String name) {
        return null;
    }

    public Set<String> getKeys() {
        return null;
    }
}
