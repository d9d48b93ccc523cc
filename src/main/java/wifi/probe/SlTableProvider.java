/*
 * Supplies one rate table, built on first call, for model SL-6C at model index 0, and a delay for
 * each mode.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class SlTableProvider extends DeviceProfile
{
    @Override
    public Map<String, RateTable> getRateTables() {
        if (this.rateTables == null) {
            this.rateTables = new HashMap<String, RateTable>();
            RateTable table = new RateTable();
            table.putEntry(0, 512, 256, 0);
            table.putEntry(1, 512, 256, 0);
            table.putEntry(2, 512, 128, 32);
            table.putEntry(3, 512, 128, 32);
            table.putEntry(4, 512, 128, 32);
            this.rateTables.put("SL-6C", table);
            this.models.put(0, new DeviceProfile.ModelInfo((byte)0, "SL-6C"));
        }
        return this.rateTables;
    }

    @Override
    public int getDelay(int mode, boolean enabled) {
        // Modes 0 and 1 give 100 when enabled and 80 otherwise. Mode 4 gives 111, and any other
        // mode, including a negative one, gives 161.
        if (mode != 0 && mode != 1) {
            return mode == 4 ? 111 : 161;
        } else {
            return enabled ? 100 : 80;
        }
    }
}
