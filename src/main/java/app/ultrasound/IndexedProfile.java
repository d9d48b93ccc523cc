package app.ultrasound;

public class IndexedProfile extends BaseCamera {
    public IndexedProfile() {
    }

    public IndexedProfile(String data) {
        super(data);
    }

    public int profileIndex = 0;

    @Override
    public String getCode() {
        // Only the listener id and callers of getCode see the index. Gain and zoom keys use the
        // code field, so all indices share stored values.
        return super.getCode() + "_" + profileIndex;
    }

    public void setIndex(int index) {
        profileIndex = index;
    }

    /**
     * PA on is index 1, the state PacketFlagReceiver reads back from bit 6 of the probe's status
     * (PaScanMode sends it there).
     */
    public void setPaMode(boolean enabled) {
        setIndex(enabled ? 1 : 0);
    }
    @Override
    public ImageMode createImageMode() {
        ImageMode imageModeConfig = new PacketFlagReceiver();
        imageModeConfig.frameBuffer = new FrameBuffer(gainCurve.curveSize, 0);
        imageModeConfig.profile = this;
        // Half the curve size, so 128 gives a max depth of 64.
        imageModeConfig.setDepth(gainCurve.curveSize / 2);
        return imageModeConfig;
    }
}
