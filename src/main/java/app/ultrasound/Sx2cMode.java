/*
 * For ids beginning "SX-2C ", builds an A and a B IndexedProfile from the id and selects index 0;
 * other ids keep only the superclass setup.
 */
package app.ultrasound;

public class Sx2cMode extends SwitchableProbe {

	public Sx2cMode() {}

	@Override
	public boolean supportsSwitch() {
		return true;
	}

	public Sx2cMode(String id) {
		super(id);
		if (!id.startsWith("SX-2C ")) {
			return;
		}
		buildDisplayName("WXP");
		int i = presetName.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new IndexedProfile(a);
		probeB = new IndexedProfile(b);
		selectProbe(0);
	}
}
