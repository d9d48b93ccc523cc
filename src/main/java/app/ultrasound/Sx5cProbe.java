package app.ultrasound;

public class Sx5cProbe extends SwitchableProbe {

    @Override
    public boolean supportsSwitch() {
        return true;
    }

    /**
     * Sx5cProbe keeps the default ImageMode scan, taking the image fields from the active child's scan.
     */
    @Override
    public ImageMode createImageMode() {
        // Unlike the base version, this sets no Connection, sample depth or center line.
        ImageMode scan = new ImageMode();
        ImageMode sequence = activeProbe.createImageMode();
        scan.frameBuffer = sequence.frameBuffer;
        scan.imageProcessor = sequence.imageProcessor;
        scan.frameProcessor = sequence.frameProcessor;
        scan.displaySettings = sequence.displaySettings;
        scan.profile = this;
        return scan;
    }

    public Sx5cProbe() {
        super();
    }

    public Sx5cProbe(String str) {
        super(str);
        // Any other name leaves both children null.
        if (!str.startsWith("SX-5C ")) {
            return;
        }
        buildDisplayName("WXP");
        // For "SX-5C 01" the children are "SX-5CA 01" and "SX-5CB 01", and probeA starts active.
        int idx = presetName.indexOf(" ");
        String strA = str.substring(0, idx) + "A" + str.substring(idx);
        String strB = str.substring(0, idx) + "B" + str.substring(idx);
        probeA = new IndexedProfile(strA);
        probeB = new IndexedProfile(strB);
        selectProbe(0);
    }

}
