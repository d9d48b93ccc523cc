package app.ultrasound;

/**
 * Two-sided probe: the name yields an A and a B sub-probe, and one of them is active at a time.
 */
public class DualProbeSx2 extends SwitchableProbe {
    public DualProbeSx2() {
        super();
    }

    /**
     * The copy is rebuilt from the name, then gets both the outer switch index and probe A's own
     * index before selectProbe. The cast works only when the name had the "SX-2CT " prefix, so
     * probeA is a ProbeTypeA.
     */
    @Override
    public BaseProbe copy() {
        final SwitchableProbe sx2 = new DualProbeSx2(this.name);
        sx2.switchIndex = this.switchIndex;
        ((ProbeTypeA) sx2.probeA).setSwitchIndex(((ProbeTypeA) this.probeA).switchIndex);
        sx2.selectProbe(this.switchIndex);
        return sx2;
    }

    @Override
    public boolean isDual() {
        return true;
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public ImageMode createScan() {
        PaScanMode scan = new PaScanMode();
        // The active probe's scan must be an ImageSequence; any other type throws
        // ClassCastException.
        ImageSequence seq = (ImageSequence) this.activeProbe.createScan();
        scan.display = seq.display;
        scan.flag = seq.flag;
        scan.modeIndex = seq.modeIndex;
        scan.extra = seq.extra;
        scan.setIndex(seq.getSpeed());
        scan.owner = this;
        // Depth starts at half the active probe's sampleCount: 128 gives 64, 160 gives 80.
        scan.setDepth(this.activeProbe.gainCurve.sampleCount / 2);
        return scan;
    }

    public DualProbeSx2(final String name) {
        super(name);
        // Names without this prefix return early and leave probeA and probeB unassigned.
        if (!name.startsWith("SX-2CT ")) {
            return;
        }
        this.buildDisplayName("WXP");
        int pos = this.name.indexOf(" ");
        // The side letter goes before the first space: "SX-2CT 7" becomes "SX-2CTA 7" and "SX-2CTB
        // 7".
        final String s1 = name.substring(0, pos) + "A" + name.substring(pos);
        final String s2 = name.substring(0, pos) + "B" + name.substring(pos);
        this.probeA = new ProbeTypeA(s1);
        this.probeB = new ProbeTypeB(s2);
        this.selectProbe(0);
    }
}
