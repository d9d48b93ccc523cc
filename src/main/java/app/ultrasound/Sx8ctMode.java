package app.ultrasound;

/**
 * Dual probe that takes its label and probes only from ids beginning "SX-8CT ".
 */
public class Sx8ctMode extends SwitchableProbe {

	public Sx8ctMode() {}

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
		// The copy is rebuilt from name, so it depends on the same prefix check.
		SwitchableProbe copy = new Sx8ctMode(name);
		copy.switchIndex = switchIndex;
		((Sx8ctConfig) copy.probeA).setIndex(((Sx8ctConfig) this.probeA).index);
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

	public Sx8ctMode(String id) {
		super(id);
		// Any other id returns with no label and no probes assigned.
		if (!id.startsWith("SX-8CT ")) {
			return;
		}
		setLabel("WXP");
		// "SX-8CT 1" yields "SX-8CTA 1" and "SX-8CTB 1".
		int i = name.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new Sx8ctConfig(a);
		probeB = new ConfigB(b);
		selectProbe(0);
	}
}
