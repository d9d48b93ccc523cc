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
	public boolean isDual() {
		return true;
	}
	
	@Override
	public BaseProbe copy() {
		// Rebuilds from name, then copies the switch index and probe A's index before reselecting,
		// so the copy has the same active probe.
		SwitchableProbe copy = new SxpDualMode(name);
		copy.switchIndex = switchIndex;
		((ProbeTypeA) copy.probeA).setIndex(((ProbeTypeA) this.probeA).index);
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

		// Starting depth is half the active probe's line count.
		m.setDepth(activeProbe.gainCurve.lineCount / 2);
		return m;
	}

	public SxpDualMode(String id) {
		super(id);
		setLabel("SXP");
		// The space position comes from name but is applied to id. For "X 1" this gives "XA 1" and
		// "XB 1".
		int i = name.indexOf(" ");
		String a = id.substring(0, i) + "A" + id.substring(i);
		String b = id.substring(0, i) + "B" + id.substring(i);
		probeA = new ProbeTypeA(a);
		probeB = new ConfigB(b);
		selectProbe(0);
	}

}
