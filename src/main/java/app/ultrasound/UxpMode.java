package app.ultrasound;

/**
 * Dual probe pairing two IndexedProfile heads (UxpConfig and UxpBackupConfig in the first commit) built from one id.
 */
public class UxpMode extends SwitchableProbe {

	public UxpMode() {}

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
		// Carries over the switch index and both probes' indexes before reselecting, so the copy
		// keeps the same active probe.
		SwitchableProbe copy = new UxpMode(presetName);
		copy.switchIndex = switchIndex;
		((IndexedProfile) copy.probeA).setIndex(((IndexedProfile) this.probeA).profileIndex);
		((IndexedProfile) copy.probeB).setIndex(((IndexedProfile) this.probeB).profileIndex);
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

		m.setDepth(activeProbe.gainCurve.curveSize / 2);
		return m;
	}

	public UxpMode(String id) {
		super(id);
		buildDisplayName("UXP");
		// The id needs a space: "U 1" gives "UA 1" and "UB 1".
		int i = presetName.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new IndexedProfile(a);
		probeB = new IndexedProfile(b);
		selectProbe(0);
	}

}
