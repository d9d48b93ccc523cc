package app.ultrasound;

public class Sx1CtProbe extends SwitchableProbe {

    /** Creates a copy with the same probe and sub-probe selection. */
    @Override
    public BaseCamera copy() {
        // Children are rebuilt from the name, so only the selections carry over and other child
        // state stays at constructor values.
        SwitchableProbe copy = new Sx1CtProbe(presetName);
        copy.switchIndex = switchIndex;
        ((IndexedProfile) copy.probeA).setIndex(((IndexedProfile) probeA).profileIndex);
        ((IndexedProfile) copy.probeB).setIndex(((IndexedProfile) probeB).profileIndex);
        copy.selectProbe(switchIndex);
        return copy;
    }

    @Override
    public boolean isDualMode() {
        return true;
    }

    @Override
    public boolean supportsSwitch() {
        return true;
    }

    /**
     * Sx1CtProbe scans via {@link PaScanMode}, taking the image fields from the active child's scan.
     */
    @Override
    public ImageMode createImageMode() {
        // Unlike SwitchableProbe.createImageMode, no Connection is attached.
        PaScanMode scan = new PaScanMode();
        ImageMode sequence = activeProbe.createImageMode();
        scan.frameBuffer = sequence.frameBuffer;
        scan.imageProcessor = sequence.imageProcessor;
        scan.frameProcessor = sequence.frameProcessor;
        scan.displaySettings = sequence.displaySettings;
        scan.setSampleDepth(sequence.getSampleDepth());
        scan.profile = this;
        scan.setDepth(activeProbe.gainCurve.curveSize / 2);
        return scan;
    }

    public Sx1CtProbe() {
        super();
    }

    public Sx1CtProbe(String str) {
        super(str);
        // Any other name leaves both children null, so forwarding calls throw.
        if (!str.startsWith("SX-1CT ")) {
            return;
        }
        buildDisplayName("WXP");
        // The index comes from presetName but is applied to str. For "SX-1CT 01" the children are
        // "SX-1CTA 01" and "SX-1CTB 01".
        int idx = presetName.indexOf(" ");
        String strA = str.substring(0, idx) + "A" + str.substring(idx);
        String strB = str.substring(0, idx) + "B" + str.substring(idx);
        probeA = new IndexedProfile(strA);
        probeB = new IndexedProfile(strB);
        selectProbe(0);
    }

}
