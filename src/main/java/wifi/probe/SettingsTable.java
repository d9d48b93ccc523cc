package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class SettingsTable extends DeviceProfile {

    @Override
    public Map<String, RateTable> getRateTables() {
        // The map is built once, on the first call. models gets its entry only here, so it stays
        // without it until getRateTables has run.
        if(rateTables==null) {
            rateTables=new HashMap<>();
            RateTable defaultTable = new RateTable();
            defaultTable.putEntry(0, 512, 256, 0);
            defaultTable.putEntry(1, 512, 256, 0);
            defaultTable.putEntry(2, 512, 128, 32);
            defaultTable.putEntry(3, 512, 128, 32);
            defaultTable.putEntry(4, 512, 128, 32);
            rateTables.put("SH-2C", defaultTable);
            models.put(0, new ModelInfo((byte)0, "SH-2C"));
        }
        return rateTables;
    }

    @Override
    public int getDelay(int frameIndex, boolean isA) {
        int depth;
        // Frames 0 and 1 give 100 for A and 80 otherwise, and frame 4 gives 111. Every other
        // index, negatives included, gives 161.
        if (frameIndex == 0 || frameIndex == 1) {
            if (isA) {
                depth = 50;
                depth *= 2;
            } else {
                depth = 40;
                depth *= 2;
            }
        }  else if(frameIndex == 4) {
            depth=111;
        } else {
            depth = 161;
        }
        return depth;
    }

}
