package app.ultrasound;

/**
 * Switchable probe for names starting with "UX-2D ".
 */
public class UxTwoProbe extends SwitchableProbe {
    public UxTwoProbe() {
        super();
    }

    @Override
    public BaseProbe copy() {
        final SwitchableProbe ux2 = new UxTwoProbe(this.name);
        ux2.switchIndex = this.switchIndex;
        ux2.selectProbe(this.switchIndex);
        return ux2;
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public ImageMode createScan() {
        PaScanMode scan = new PaScanMode();
        // The active probe's scan must be an ImageSequence. The starting depth is half its
        // sampleCount, e.g. 160 gives 80.
        ImageSequence seq = (ImageSequence) this.activeProbe.createScan();
        scan.display = seq.display;
        scan.flag = seq.flag;
        scan.modeIndex = seq.modeIndex;
        scan.extra = seq.extra;
        scan.setIndex(seq.getSpeed());
        scan.owner = this;
        scan.setDepth(this.activeProbe.gainCurve.sampleCount / 2);
        return scan;
    }

    public UxTwoProbe(final String str) {
        super(str);
        // Names without this prefix return early and leave probeA and probeB unassigned.
        if (!str.startsWith("UX-2D ")) {
            return;
        }
        this.buildDisplayName("UXC");
        final int index = this.name.indexOf(" ");
        final String string = str.substring(0, index) + "A" + str.substring(index);
        final String string2 = str.substring(0, index) + "B" + str.substring(index);
        this.probeA = new ProbeSideA3(string);
        this.probeB = new ProbeSideB2(string2);
        this.selectProbe(0);
    }
}
