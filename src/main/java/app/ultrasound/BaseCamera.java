package app.ultrasound;

import java.io.Serializable;

import wifi.probe.CaptureOptions;

/**
 * The base of the single-head profiles and of SwitchableProbe: a profile with a session (a plain
 * ImageMode on a curveSize-line buffer unless a subclass makes another), its focus and Doppler
 * blocks, and the settings and factories the sessions read. Values here are neutral (0, false,
 * stored) until a subclass sets or overrides them.
 */

public class BaseCamera extends Profile {
    public BaseCamera() {
    }

    @Override
    public void init() {
    }

    @Override
    public ImageMode createImageMode() {
        // The frame buffer holds curveSize lines, and the depth is half of that. For example, 128
        // lines give depth 64.
        ImageMode device = new ImageMode();
        device.frameBuffer = new FrameBuffer(this.gainCurve.curveSize, 0);
        device.profile = this;
        device.setDepth(this.gainCurve.curveSize / 2);
        return device;
    }

    public BaseCamera(String name) {
        super(name);
    }

    /** Focus zones per depth level. */
    public FocusConfig focusConfig = new FocusConfig();
    /** Colour and PW Doppler settings. */
    public DopplerConfig probeSettings = new DopplerConfig();
    public Capabilities capabilities = new Capabilities();

    // Settings a profile keeps for its session. Profiles that have them set them in their
    // constructor or override the getters; here they are plain stored values, 0 until set.
    public int startLine;
    public int steering;
    public int txPower;
    public int width;
    public int offset;
    public int preset;
    public int timeGain;
    public int tgc;
    public int rxDelay;
    public int lineFilter;
    public int volume;
    public int sampleRate;
    public int power;
    public int angle;
    public int brightness;
    public int contrast;
    public boolean freezeEnabled;
    public boolean autoGain;

    /** What the sessions may show at once: two views (display modes 5, 6), three (7). */
    public static class Capabilities implements Serializable {
        public boolean doubleModeSupported;
        public boolean tripleModeSupported;
    }

    /**
     * Focus zones for each of the four depth levels: zoneCount near zones per level, focusCount
     * far zones, and the focus start and end. mode 0 uses both zone sets.
     */
    public static class FocusConfig implements Serializable {
        public int mode;
        public int zoneCount;
        public float[][] nearRanges = new float[4][3];
        public int focusCount;
        public float[][] farRanges = new float[4][3];
        public float focusStart;
        public float focusEnd;
        /** Steer offsets (degrees) of compound imaging, and how many are used. */
        public int focusOffsetCount;
        public int[] focusOffsets = new int[3];
    }

    /**
     * Colour (first block) and PW (second block) Doppler settings: for each, the depth per level,
     * the centre frequencies, their scale, the pulses and the steer angles; then the wall filter
     * levels.
     */
    public static class DopplerConfig implements Serializable {
        public int mode;
        public int channels;
        public float[] depths = new float[4];
        public int maxDepth;
        public int minDepth;
        public int gainBase;
        public int fps;
        public int lines;
        public int lineSkip;
        public int[] frequencies = new int[4];
        public float frequencyScale;
        public int pulses;
        public int pulseCount;
        public int[] offsets = new int[5];
        public boolean smoothing;
        public int filterCount;
        public int[] filterTable = new int[4];
        public int filterStep;
        public int[] sampleRates = new int[4];
        public int sampleRateCount;
        public float sampleScale;
        public int sampleStep;
        public int[] altOffsets = new int[5];
        public int sampleCount;
        public int[] gains = new int[3];
        public boolean enabled;
    }

    /** A new profile for the same preset name; subclasses rebuild their own kind. */
    public BaseCamera copy() {
        return new BaseCamera(presetName);
    }

    /** The probe's heads can be switched (SwitchableProbe subclasses). */
    public boolean supportsSwitch() {
        return false;
    }
    public boolean isMultiProbe() {
        return false;
    }
    public boolean supportsSelection() {
        return false;
    }
    public boolean supportsAutoFocus() {
        return false;
    }
    public boolean supportsZoom() {
        return false;
    }
    public boolean hasCurve() {
        return false;
    }
    public boolean isDepthEnabled() {
        return false;
    }
    /** The delay (ms) the probe needs for command id in mode on; 0 where none is given. */
    public int getDelay(int id, boolean on) {
        return 0;
    }
    public boolean isEnabled() {
        return false;
    }
    public boolean isCalibrated() {
        return false;
    }
    public boolean isRunning() {
        return false;
    }

    /** The PA length the session sends while PA is on. */
    public int getPaParameter() {
        return 0;
    }

    /** Selects one of the profile's imaging modes; profiles with several override it. */
    public void selectMode(int type, boolean on) {
    }

    public int getFrameRate() {
        return 0;
    }
    public int getFocusDepth() {
        return 0;
    }
    public int getGainIndex() {
        return 0;
    }
    public int getDynamicRange() {
        return 0;
    }
    public int getDepthMm() {
        return 0;
    }
    public int getEndLine() {
        return getCurveSize() - 1;
    }
    public int getPulseWidth() {
        return 0;
    }
    public int getHeight() {
        return getSampleCount();
    }
    public float getGainDb(int line) {
        return 0;
    }
    public float getTgcValue(int line) {
        return 0;
    }
    public int getTgcIndex(int rawPosition) {
        return 0;
    }
    public float getRxGain() {
        return 0;
    }
    public int getFrequency() {
        return 0;
    }
    public float getAttenuation(int rawGain, int line) {
        return 0;
    }
    public float getSpeed() {
        return 0;
    }
    public float getCurve(int index) {
        return 0;
    }
    public int getCompression(int matrixIndex) {
        return 0;
    }
    public int getPersistence() {
        return 0;
    }
    public int getSmoothing(int value) {
        return 0;
    }
    public int getAverage() {
        return 0;
    }
    public int getLimit(int axis) {
        return 0;
    }
    public int getRejection() {
        return 0;
    }
    public int getOffsetX() {
        return 0;
    }
    public int getOffsetY() {
        return 0;
    }
    public int getRotation() {
        return 0;
    }
    public int getBeamCount() {
        return getCurveSize();
    }
    public int getBeamWidth() {
        return 0;
    }
    public int getBeamSpread() {
        return 0;
    }
    public int getBeamAngle() {
        return 0;
    }
    /** The pitch FrameProcessor.loadFromConfig gives its filters. */
    public float getDeltaTemp() {
        return 0;
    }

    public int getStartLine() {
        return startLine;
    }
    public void setStartLine(int value) {
        startLine = value;
    }
    public int getSteering() {
        return steering;
    }
    public void setSteering(int value) {
        steering = value;
    }
    public int getTxPower() {
        return txPower;
    }
    public void setTxPower(int value) {
        txPower = value;
    }
    /** The Wi-Fi channel (index); the code letter is the one codeToIndex reads. */
    public int getChannel(byte channelId) {
        return index;
    }
    public void setChannel(int value) {
        index = value;
    }
    public void setFrequencyIndex(int value) {
    }
    public int getWidth() {
        return width;
    }
    public void setWidth(int value) {
        width = value;
    }
    public float getOffset() {
        return offset;
    }
    public void setOffset(int value) {
        offset = value;
    }
    public int getPreset() {
        return preset;
    }
    public void setPreset(int value) {
        preset = value;
    }
    public int getTimeGain() {
        return timeGain;
    }
    public void setTimeGain(int value) {
        timeGain = value;
    }
    public void setTgc(int value) {
        tgc = value;
    }
    public int getRxDelay() {
        return rxDelay;
    }
    public void setRxDelay(int value) {
        rxDelay = value;
    }
    public int getLineFilter(int rawValue) {
        return lineFilter;
    }
    public void setLineFilter(int value) {
        lineFilter = value;
    }
    public int getVolume() {
        return volume;
    }
    public void setVolume(int value) {
        volume = value;
    }
    public int getSampleRate() {
        return sampleRate;
    }
    public void setSampleRate(int value) {
        sampleRate = value;
    }
    public float getPower() {
        return power;
    }
    public void setPower(int value) {
        power = value;
    }
    public int getAngle() {
        return angle;
    }
    public void setAngle(int value) {
        angle = value;
    }
    public void setFreezeEnabled(boolean frozen) {
        freezeEnabled = frozen;
    }
    public void setBrightness(int value) {
        brightness = value;
    }
    public void setContrast(int value) {
        contrast = value;
    }
    public void setAutoGain(boolean enabled) {
        autoGain = enabled;
    }

    // What the session takes from its profile (ImageMode's frameBuffer, imageProcessor,
    // frameProcessor and displaySettings).
    public FrameBuffer createFrameBuffer() {
        return new FrameBuffer(gainCurve.curveSize, 0);
    }
    public CaptureOptions createImageSettings() {
        return new CaptureOptions();
    }
    public FrameProcessor createFrameProcessor() {
        return null;
    }
    public ProbeMode createProbeMode() {
        return new ProbeMode();
    }
}
