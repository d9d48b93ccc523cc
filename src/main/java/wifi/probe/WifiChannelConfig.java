/*
 * Supplies one rate table, "US-2A", which is built on first request and registered as model 0, and
 * gives a fixed delay for each mode index.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class WifiChannelConfig
extends DeviceProfile {
    @Override
    public Map<String, RateTable> getRateTables() {
        // Lazy build: the "US-2A" table and its models entry are added only on the first call,
        // while rateTables is still null.
        if (this.rateTables == null) {
            this.rateTables = new HashMap<String, RateTable>();
            this.rateTables.put("US-2A", new RateTable(512, 160, 32));
            this.models.put(0, new DeviceProfile.ModelInfo((byte)0, "US-2A"));
        }
        return this.rateTables;
    }

    @Override
    public int getDelay(int modeIndex, boolean enabled) {
        // Indices 0 and 1 give 100 when enabled and 80 otherwise. Index 4 gives 111, and every
        // other index gives 161.
        if (modeIndex != 0 && modeIndex != 1) {
            if (modeIndex == 4) {
                return 111;
            }
            return 161;
        }
        return enabled ? 100 : 80;
    }
}
