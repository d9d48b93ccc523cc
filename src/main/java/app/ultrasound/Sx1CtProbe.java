package app.ultrasound;

public class Sx1CtProbe extends SwitchableProbe {

    /** Creates a copy with the same probe and sub-probe selection. */
    @Override
    public BaseProbe duplicate() {
        // Children are rebuilt from the name, so only the selections carry over and other child
        // state stays at constructor values.
        SwitchableProbe copy = new Sx1CtProbe(name);
        copy.switchIndex = switchIndex;
        ((ProbeTypeA) copy.probeA).selectProbe(((ProbeTypeA) probeA).switchIndex);
        copy.selectProbe(switchIndex);
        return copy;
    }

    @Override
    public boolean isDualMode() {
        return true;
    }

    @Override
    public boolean isSwitchable() {
        return true;
    }

    /**
     * Sx1CtProbe scans via {@link PaScanMode}, taking the image fields from the active child's scan.
     */
    @Override
    public ImageMode createScan() {
        // Unlike SwitchableProbe.createScan, no Connection is attached.
        PaScanMode scan = new PaScanMode();
        ImageSequence sequence = (ImageSequence) activeProbe.createScan();
        scan.frameLayout = sequence.frameLayout;
        scan.pixelFormat = sequence.pixelFormat;
        scan.frameWidth = sequence.frameWidth;
        scan.frameHeight = sequence.frameHeight;
        scan.setDisplayParams(sequence.getDisplayParams());
        scan.probe = this;
        scan.setCenterLine(activeProbe.gainCurve.lineCount / 2);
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
        setSeries("WXP");
        // The index comes from name but is applied to str. For "SX-1CT 01" the children are
        // "SX-1CTA 01" and "SX-1CTB 01".
        int idx = name.indexOf(" ");
        String strA = str.substring(0, idx) + "A" + str.substring(idx);
        String strB = str.substring(0, idx) + "B" + str.substring(idx);
        probeA = new ProbeTypeA(strA);
        probeB = new ConfigB(strB);
        selectProbe(0);
    }

}
