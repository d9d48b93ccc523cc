package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class ProbeModelTable extends DeviceProfile {

    @Override
    public Map<String, RateTable> getRateTables(){
        // The table is built on the first call only, and later calls return the same map.
        // models gets entry 0 just that once.
        if (rateTables == null){
            rateTables = new HashMap<>();
            RateTable p1 = new RateTable();

            p1.putEntry(0, 512, 256,  0);
            p1.putEntry(1, 512, 256,  0);
            p1.putEntry(2, 512, 128, 32);
            p1.putEntry(3, 512, 128, 32);
            p1.putEntry(4, 512, 128, 32);
            rateTables.put("SH-1C",  p1);
            models.put(0, new ModelInfo((byte)0, "SH-1C"));
        }
        return rateTables;
    };

    @Override
    public int getDelay(int index, boolean live){
        // Indices 0 and 1 depend on live, and index 4 gives 111. Any other index, negative
        // included, gives 161.
        if (index == 0 || index == 1){
            return live ? 100 : 80;
        }
        else if (index == 4){
            return 111;
        }
        return 161;
    }
}
