/*
 * Supplies a device profile whose rate table is built once on demand and whose delays are fixed
 * values picked by acquisition type.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class Sh3cProfile extends DeviceProfile {
	

	@Override
	public Map<String, RateTable> getRateTables() {
		// Built only on the first call; later calls return the cached map without registering the
		// model under key 0 again.
		if (rateTables == null) {
			rateTables = new HashMap<>();

			RateTable t1 = new RateTable();
			t1.putEntry(0, 512, 384, 0);
			t1.putEntry(1, 512, 384, 0);
			t1.putEntry(2, 512, 192, 32);
			t1.putEntry(3, 512, 192, 32);
			t1.putEntry(4, 512, 192, 32);
			
			rateTables.put("SH-3C", t1);
			
		
			DeviceProfile.ModelInfo modelItem = new ModelInfo((byte) 0, "SH-3C");
			models.put(0, modelItem);
		}
		
		return this.rateTables;
	}
	
	
	// Types 0 and 1 depend on hifreq, type 4 on the current frequency code
	@Override
	public int getDelay(int aType, boolean hifreq) {
		if ((aType == 0) || (aType == 1)) {
			if (hifreq)
				return 125;

			return 92;

		} else if (aType == 4) {
			// Gives 80 when the listener status is neither 0 nor 4, and 111 for those two
			// statuses; every type other than 0, 1 and 4 gets 161.
			if (listener.getStatus() != 0
					&& listener.getStatus() != 4)
				return 80;
			
			return 111;
			
		} else {
			return 161;
		}
	}

}
