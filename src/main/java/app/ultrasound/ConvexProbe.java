/*
 * Convex profile: isConvex returns true, and createImageMode builds a plain ImageMode owning a new
 * frame buffer sized by the curve, with depth half the curve size.
 */
package app.ultrasound;

public class ConvexProbe extends Profile {

    public ConvexProbe() {
    }

    @Override
    public boolean isConvex() {
        return true;
    }

    @Override
    public ImageMode createImageMode() {
        ImageMode s = new ImageMode();
        FrameBuffer buffer = new FrameBuffer(this.gainCurve.curveSize, 0);
        s.frameBuffer = buffer;
        s.profile = this;
        s.setDepth(this.gainCurve.curveSize / 2);
        return s;
    }

    public ConvexProbe(String n) {
        super(n);
    }
}
