package app.ultrasound;

public class ConvexProbe extends ScanProfile {

    public ConvexProbe() {
    }

    @Override
    public boolean isConvex() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        ImageMode s = new ConvexImageMode();
        FrameBuffer buffer = new FrameBuffer(this.gainCurve.lineCount, 0);
        s.frameBuffer = buffer;
        s.profile = this;
        s.setCenterLine(this.gainCurve.lineCount / 2);
        return s;
    }

    public ConvexProbe(String n) {
        super(n);
    }
}
