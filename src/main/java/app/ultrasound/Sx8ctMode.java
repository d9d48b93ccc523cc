/*
 * Pairs two IndexedProfile heads, A and B, cut from an "SX-8CT " id, and selects the first. copy
 * rebuilds through that constructor, and createImageMode wraps the active probe's image mode in a
 * PaScanMode that shares its buffer, processors and settings.
 */
package app.ultrasound;

public class Sx8ctMode extends SwitchableProbe {

	public Sx8ctMode() {}

	@Override
	public boolean supportsSwitch() {
		return true;
	}
	
	@Override
	public boolean isDualMode() {
		return true;
	}
	
	@Override
	public BaseCamera copy() {
		// The copy is rebuilt from presetName, so it depends on the same prefix check.
		SwitchableProbe copy = new Sx8ctMode(presetName);
		copy.switchIndex = switchIndex;
		((IndexedProfile) copy.probeA).setIndex(((IndexedProfile) this.probeA).profileIndex);
		((IndexedProfile) copy.probeB).setIndex(((IndexedProfile) this.probeB).profileIndex);
		// Reselection comes after the indexes are set, so the copy's active probe uses them.
		copy.selectProbe(switchIndex);
		return copy;
	}

	@Override
	public ImageMode createImageMode() {
		PaScanMode m = new PaScanMode();
		ImageMode s = activeProbe.createImageMode();

		m.frameBuffer = s.frameBuffer;
		m.imageProcessor = s.imageProcessor;
		m.frameProcessor = s.frameProcessor;
		m.displaySettings = s.displaySettings;
		m.setSampleDepth(s.getSampleDepth());
		m.profile = this;

		// Depth starts at half the active probe's curve size, so 64 for 128.
		m.setDepth(activeProbe.gainCurve.curveSize / 2);
		return m;
	}

	public Sx8ctMode(String id) {
		super(id);
		if (!id.startsWith("SX-8CT ")) {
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
