package app.ultrasound;

public class Sx5cProbe extends SwitchableProbe {

    @Override
    public boolean isSwitchable() {
        return true;
    }

    /**
     * Sx5cProbe keeps the default ImageScan scan, taking the image fields from the active child's scan.
     */
    @Override
    public ImageMode createScan() {
        // Unlike the base version, this sets no Connection, display parameters or center line.
        ImageScan scan = new ImageScan();
        ImageSequence sequence = (ImageSequence) activeProbe.createScan();
        scan.frameLayout = sequence.frameLayout;
        scan.pixelFormat = sequence.pixelFormat;
        scan.frameWidth = sequence.frameWidth;
        scan.frameHeight = sequence.frameHeight;
        scan.probe = this;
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
        setSeries("WXP");
        // For "SX-5C 01" the children are "SX-5CA 01" and "SX-5CB 01", and probeA starts active.
        int idx = name.indexOf(" ");
        String strA = str.substring(0, idx) + "A" + str.substring(idx);
        String strB = str.substring(0, idx) + "B" + str.substring(idx);
        probeA = new Sx5cProbeA(strA);
        probeB = new Sx5cProbeB(strB);
        selectProbe(0);
    }

}
