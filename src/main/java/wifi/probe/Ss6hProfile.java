/*
 * Device profile whose single rate table is built on the first getRateTables call, which also
 * registers model 0; getDelay maps a pick value to fixed delays.
 */
package wifi.probe;

import java.util.HashMap;
import java.util.Map;

public class Ss6hProfile extends DeviceProfile {
	
	@Override
	public Map<String, RateTable> getRateTables() {
		if (this.rateTables == null) {
			this.rateTables = new HashMap<>();
			this.rateTables.put("SS-6H", new RateTable(512, 128, 32));
			models.put(0, new ModelInfo((byte)0, "SS-6H"));
		}
		return rateTables;
	}
	
	@Override
	public int getDelay(int tPick, boolean shortMode) {
		// Picks 0 and 1 give 100 in short mode, else 80; pick 4 gives 111; any other pick gives
		// 161.
		if (tPick == 0 || tPick == 1) {
			return shortMode? 100 : 80;
		}
		else if (tPick == 4) {
			return 111;
		}
		else {
			return 161;
		}
	}
	
}
