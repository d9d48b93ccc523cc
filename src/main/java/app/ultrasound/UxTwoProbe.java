/*
 * Switchable probe for "UX-2D " names. Its two IndexedProfiles are named with "A" and "B" inserted
 * where presetName has its first space. Its image mode is a PaScanMode that reuses the active
 * sub-probe's frame buffer, processors and display settings, with this probe as its profile.
 */
package app.ultrasound;

/**
 * Switchable probe for names starting with "UX-2D ".
 */
public class UxTwoProbe extends SwitchableProbe {
    public UxTwoProbe() {
        super();
    }

    @Override
    public BaseCamera copy() {
        // The copy is rebuilt from presetName, and only switchIndex is carried over and then
        // selected, so both sub-probes are built fresh from their names.
        final SwitchableProbe ux2 = new UxTwoProbe(this.presetName);
        ux2.switchIndex = this.switchIndex;
        ux2.selectProbe(this.switchIndex);
        return ux2;
    }

    @Override
    public boolean isExtended() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        PaScanMode scan = new PaScanMode();
        // The active probe's scan must be an ImageMode. The starting depth is half its
        // sampleCount, e.g. 160 gives 80.
        ImageMode seq = this.activeProbe.createImageMode();
        scan.frameBuffer = seq.frameBuffer;
        scan.imageProcessor = seq.imageProcessor;
        scan.frameProcessor = seq.frameProcessor;
        scan.displaySettings = seq.displaySettings;
        scan.setSampleDepth(seq.getSampleDepth());
        scan.profile = this;
        scan.setDepth(this.activeProbe.gainCurve.sampleCount / 2);
        return scan;
    }

    public UxTwoProbe(final String str) {
        super(str);
        if (!str.startsWith("UX-2D ")) {
            return;
        }
        this.buildDisplayName("UXC");
        final int index = this.presetName.indexOf(" ");
        final String string = str.substring(0, index) + "A" + str.substring(index);
        final String string2 = str.substring(0, index) + "B" + str.substring(index);
        this.probeA = new IndexedProfile(string);
        this.probeB = new IndexedProfile(string2);
        this.selectProbe(0);
    }
}
