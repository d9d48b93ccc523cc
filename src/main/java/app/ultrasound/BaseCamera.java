package app.ultrasound;

public class BaseCamera extends ScanProfile {
    public BaseCamera() {
    }

    @Override
    public void init() {
    }

    @Override
    public ImageMode createImageMode() {
        // The frame buffer holds sampleCount samples, and the depth is half of that. For example,
        // 128 samples give depth 64.
        ImageMode device = new DeviceBase();
        device.frameBuffer = new FrameBuffer(this.gainCurve.sampleCount, 0);
        device.profile = this;
        device.setDepth(this.gainCurve.sampleCount / 2);
        return device;
    }

    public BaseCamera(String name) {
        super(name);
    }
}
