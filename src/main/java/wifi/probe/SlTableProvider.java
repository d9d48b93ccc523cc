package wifi.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Supplies one rate table keyed "SL-6C" and timeouts chosen by mode.
 */
public class SlTableProvider extends DeviceProfile
{
    @Override
    public Map<String, RateTable> getTables() {
        // Built once on first call and cached. The shared models map must already exist.
        if (this.tables == null) {
            this.tables = new HashMap<String, RateTable>();
            RateTable table = new RateTable();
            table.putEntry(0, 512, 256, 0);
            table.putEntry(1, 512, 256, 0);
            table.putEntry(2, 512, 128, 32);
            table.putEntry(3, 512, 128, 32);
            table.putEntry(4, 512, 128, 32);
            this.tables.put("SL-6C", table);
            this.models.put(0, new DeviceProfile.ModelInfo((byte)0, "SL-6C"));
        }
        return this.tables;
    }

    @Override
    public int getTimeout(int mode, boolean enabled) {
        // Modes 0 and 1 depend on enabled (100 or 80). Mode 4 gives 111 and every other mode gives
        // 161, with enabled ignored in both cases.
        if (mode != 0 && mode != 1) {
            return mode == 4 ? 111 : 161;
        } else {
            return enabled ? 100 : 80;
        }
    }
}
