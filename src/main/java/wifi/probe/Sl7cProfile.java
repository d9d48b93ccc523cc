/*
 * Describes the SL-7C profile. Rate tables are built on first request and cached, with model 0
 * registered at the same time, and getDelay maps mode and flag to a delay.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class Sl7cProfile extends DeviceProfile {
   @Override
   public Map<String, RateTable> getRateTables() {
      if (this.rateTables == null) {
         this.rateTables = new HashMap<>();
         RateTable rates = new RateTable();
         rates.putEntry(0, 512, 256, 0);
         rates.putEntry(1, 512, 256, 0);
         rates.putEntry(2, 512, 128, 32);
         rates.putEntry(3, 512, 128, 32);
         rates.putEntry(4, 512, 128, 32);
         this.rateTables.put("SL-7C", rates);
         this.models.put(0, new DeviceProfile.ModelInfo((byte)0, "SL-7C"));
      }

      return this.rateTables;
   }

   @Override
   public int getDelay(int mode, boolean flag) {
      // Modes 0 and 1 give 100 with flag or 80 without; mode 4 gives 111; any other mode gives
      // 161.
      if (mode != 0 && mode != 1) {
         return mode == 4 ? 111 : 161;
      } else if (flag) {
         return 100;
      } else {
         return 80;
      }
   }
}
