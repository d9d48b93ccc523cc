package app.ultrasound;

/**
 * Dual probe pairing a UxpConfig with a UxpBackupConfig built from one id.
 */
public class UxpMode extends SwitchableProbe {

	public UxpMode() {}

	@Override
	public boolean supportsSwitch() {
		return true;
	}

	@Override
	public boolean isDual() {
		return true;
	}
	
	@Override
	public BaseProbe copy() {
		// Carries over the switch index and probe A's index before reselecting, so the copy keeps
		// the same active probe.
		SwitchableProbe copy = new UxpMode(name);
		copy.switchIndex = switchIndex;
		((UxpConfig) copy.probeA).setIndex(((UxpConfig) this.probeA).index);
		copy.selectProbe(switchIndex);
		return copy;
	}
	
	@Override
	public ImageMode createScan() {
		PaScanMode m = new PaScanMode();
		ImageSequence s = (ImageSequence) activeProbe.createScan();

		m.depth = s.depth;
		m.frames = s.frames;
		m.lines = s.lines;
		m.samples = s.samples;
		m.copyTiming(s.getTiming());
		m.owner = this;

		m.setDepth(activeProbe.gainCurve.lineCount / 2);
		return m;
	}

	public UxpMode(String id) {
		super(id);
		setLabel("UXP");
		// The id needs a space: "U 1" gives "UA 1" and "UB 1".
		int i = name.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new UxpConfig(a);
		probeB = new UxpBackupConfig(b);
		selectProbe(0);
	}

}
