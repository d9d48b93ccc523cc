package app.ultrasound;

/**
 * Dual probe that builds two sub-probes from one id and delegates scanning to whichever one is
 * selected.
 */
public class SxpDualMode extends SwitchableProbe {

	public SxpDualMode() {}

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
		// Rebuilds from presetName, then copies the switch index and both probes' indexes before
		// reselecting, so the copy has the same active probe.
		SwitchableProbe copy = new SxpDualMode(presetName);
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

		// Starting depth is half the active probe's line count.
		m.setDepth(activeProbe.gainCurve.curveSize / 2);
		return m;
	}

	public SxpDualMode(String id) {
		super(id);
		buildDisplayName("SXP");
		// The space position comes from presetName but is applied to id. For "X 1" this gives "XA 1" and
		// "XB 1".
		int i = presetName.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new IndexedProfile(a);
		probeB = new IndexedProfile(b);
		selectProbe(0);
	}

}
