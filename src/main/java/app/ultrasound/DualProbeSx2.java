package app.ultrasound;

/**
 * Two-sided probe: the name yields an A and a B sub-probe, and one of them is active at a time.
 */
public class DualProbeSx2 extends SwitchableProbe {
    public DualProbeSx2() {
        super();
    }

    /**
     * The copy is rebuilt from the name, then gets the outer switch index and both probes' own
     * indexes before selectProbe. The casts work only when the name had the "SX-2CT " prefix, so
     * probeA and probeB are IndexedProfiles.
     */
    @Override
    public BaseCamera copy() {
        final SwitchableProbe sx2 = new DualProbeSx2(this.presetName);
        sx2.switchIndex = this.switchIndex;
        ((IndexedProfile) sx2.probeA).setIndex(((IndexedProfile) this.probeA).profileIndex);
        ((IndexedProfile) sx2.probeB).setIndex(((IndexedProfile) this.probeB).profileIndex);
        sx2.selectProbe(this.switchIndex);
        return sx2;
    }

    @Override
    public boolean isDualMode() {
        return true;
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        PaScanMode scan = new PaScanMode();
        ImageMode seq = this.activeProbe.createImageMode();
        scan.frameBuffer = seq.frameBuffer;
        scan.imageProcessor = seq.imageProcessor;
        scan.frameProcessor = seq.frameProcessor;
        scan.displaySettings = seq.displaySettings;
        scan.setSampleDepth(seq.getSampleDepth());
        scan.profile = this;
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
        int pos = this.presetName.indexOf(" ");
        // The side letter goes before the first space: "SX-2CT 7" becomes "SX-2CTA 7" and "SX-2CTB
        // 7".
        final String s1 = name.substring(0, pos) + "A" + name.substring(pos);
        final String s2 = name.substring(0, pos) + "B" + name.substring(pos);
        this.probeA = new IndexedProfile(s1);
        this.probeB = new IndexedProfile(s2);
        this.selectProbe(0);
    }
}
