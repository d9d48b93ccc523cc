/*
 * Wraps two child probes and hands nearly every getter and setter to whichever child selectProbe
 * made active, so callers switch between children through one object. selectProbe sets switchIndex
 * and activeProbe and pulls the child's gainCurve, focusConfig and probeSettings into this
 * object's own fields. createImageMode builds a scan whose processing objects come from the active
 * child's scan but whose profile is this wrapper, so later lookups keep going through the switch.
 * Setters change only the active child, so after a switch the getters report the other child's own
 * values.
 */
package app.ultrasound;

import wifi.probe.CaptureOptions;

/**
 * A probe made of two child probes. {@link #selectProbe(int)} picks which one is active, and the
 * getters and setters forward to the active child.
 */
public class SwitchableProbe extends BaseCamera {

    /** Which child probe is active: 0 selects {@link #probeA}, any other value {@link #probeB}. */
    public int switchIndex;

    /**
     * Used when selectProbe is given 0; neither constructor here assigns either child.
     */
    public BaseCamera probeA;

    /**
     * Used for every non-zero switch index, negative ones included.
     */
    public BaseCamera probeB;

    /**
     * Set only by selectProbe and null until then. Every forwarding method except getCode()
     * dereferences it unchecked, so they throw NullPointerException while no child is selected or
     * the selected child is null.
     */
    public BaseCamera activeProbe;

    /**
     * Leaves both children and activeProbe null.
     */
    public SwitchableProbe() {
    }

    /**
     * Passes the name to the base class only; no children are created.
     */
    public SwitchableProbe(String name) {
        super(name);
    }

    /**
     * Each override below reads or writes the active child at call time without caching, so
     * results follow selectProbe at once.
     */
    @Override
    public int getCurveSize() {
        return activeProbe.getCurveSize();
    }

    @Override
    public int getSampleCount() {
        return activeProbe.getSampleCount();
    }

    @Override
    public int getFrameRate() {
        return activeProbe.getFrameRate();
    }

    @Override
    public CaptureOptions createImageSettings() {
        return activeProbe.createImageSettings();
    }

    @Override
    public int getFocusDepth() {
        return activeProbe.getFocusDepth();
    }

    @Override
    public FrameProcessor createFrameProcessor() {
        return activeProbe.createFrameProcessor();
    }

    @Override
    public int getGainIndex() {
        return activeProbe.getGainIndex();
    }

    @Override
    public FrameBuffer createFrameBuffer() {
        return activeProbe.createFrameBuffer();
    }

    @Override
    public int getDynamicRange() {
        return activeProbe.getDynamicRange();
    }

    @Override
    public boolean isCalibrated() {
        return activeProbe.isCalibrated();
    }

    @Override
    public int getStartLine() {
        return activeProbe.getStartLine();
    }

    /**
     * Writes only the active child; the other child's start line is untouched and shows again
     * after a switch.
     */
    @Override
    public void setStartLine(int value) {
        activeProbe.setStartLine(value);
    }

    @Override
    public int getEndLine() {
        return activeProbe.getEndLine();
    }

    @Override
    public int getSteering() {
        return activeProbe.getSteering();
    }

    @Override
    public void setSteering(int value) {
        activeProbe.setSteering(value);
    }

    @Override
    public int getTxPower() {
        return activeProbe.getTxPower();
    }

    @Override
    public void setTxPower(int value) {
        activeProbe.setTxPower(value);
    }

    // The active child's description wins; the own one is only used when no child is active.
    @Override
    public String getCode() {
        String code = super.getCode();
        Profile active = activeProbe;
        if (active != null) {
            code = active.getCode();
        }
        return code;
    }

    @Override
    public int getChannel(byte channelId) {
        return activeProbe.getChannel(channelId);
    }

    @Override
    public void setChannel(int value) {
        activeProbe.setChannel(value);
    }

    @Override
    public void setFrequencyIndex(int value) {
        activeProbe.setFrequencyIndex(value);
    }

    @Override
    public boolean isEnabled() {
        return activeProbe.isEnabled();
    }

    @Override
    public int getPulseWidth() {
        return activeProbe.getPulseWidth();
    }

    @Override
    public int getWidth() {
        return activeProbe.getWidth();
    }

    @Override
    public void setWidth(int value) {
        activeProbe.setWidth(value);
    }

    /**
     * The getter returns the child's float while the setter passes an int, both straight to the
     * active child.
     */
    @Override
    public float getOffset() {
        return activeProbe.getOffset();
    }

    @Override
    public void setOffset(int value) {
        activeProbe.setOffset(value);
    }

    @Override
    public int getHeight() {
        return activeProbe.getHeight();
    }

    @Override
    public int getPreset() {
        return activeProbe.getPreset();
    }

    @Override
    public void setPreset(int value) {
        activeProbe.setPreset(value);
    }

    @Override
    public boolean isInverted() {
        return activeProbe.isInverted();
    }

    @Override
    public float getGainDb(int line) {
        return activeProbe.getGainDb(line);
    }

    @Override
    public void setGain(int value) {
        activeProbe.setGain(value);
    }

    @Override
    public int getMode() {
        return activeProbe.getMode();
    }

    @Override
    public void setMode(int value) {
        activeProbe.setMode(value);
    }

    @Override
    public int getTimeGain() {
        return activeProbe.getTimeGain();
    }

    @Override
    public void setTimeGain(int value) {
        activeProbe.setTimeGain(value);
    }

    @Override
    public float getTgcValue(int line) {
        return activeProbe.getTgcValue(line);
    }

    @Override
    public int getTgcIndex(int rawPosition) {
        return activeProbe.getTgcIndex(rawPosition);
    }

    @Override
    public void setTgc(int value) {
        activeProbe.setTgc(value);
    }

    @Override
    public float getRxGain() {
        return activeProbe.getRxGain();
    }

    @Override
    public int getRxDelay() {
        return activeProbe.getRxDelay();
    }

    @Override
    public void setRxDelay(int value) {
        activeProbe.setRxDelay(value);
    }

    @Override
    public int getLineFilter(int rawValue) {
        return activeProbe.getLineFilter(rawValue);
    }

    @Override
    public void setLineFilter(int value) {
        activeProbe.setLineFilter(value);
    }

    @Override
    public int getVolume() {
        return activeProbe.getVolume();
    }

    @Override
    public void setVolume(int value) {
        activeProbe.setVolume(value);
    }

    @Override
    public int getFrequency() {
        return activeProbe.getFrequency();
    }

    @Override
    public int getSampleRate() {
        return activeProbe.getSampleRate();
    }

    @Override
    public void setSampleRate(int value) {
        activeProbe.setSampleRate(value);
    }

    @Override
    public int getDepthMm() {
        return activeProbe.getDepthMm();
    }

    @Override
    public float getPower() {
        return activeProbe.getPower();
    }

    @Override
    public void setPower(int value) {
        activeProbe.setPower(value);
    }

    @Override
    public float getAttenuation(int rawGain, int line) {
        return activeProbe.getAttenuation(rawGain, line);
    }

    @Override
    public int getAngle() {
        return activeProbe.getAngle();
    }

    @Override
    public void setAngle(int value) {
        activeProbe.setAngle(value);
    }

    @Override
    public float getSpeed() {
        return activeProbe.getSpeed();
    }

    @Override
    public float getCurve(int index) {
        return activeProbe.getCurve(index);
    }

    /**
     * Switches which child probe is active, then copies its gain curve, focus configuration and
     * probe settings to this probe.
     */
    public void selectProbe(int currentSwitchIndex) {
        // Updated even when the chosen child turns out to be null.
        switchIndex = currentSwitchIndex;
        activeProbe = (currentSwitchIndex == 0) ? probeA : probeB;
        // With a null child, activeProbe becomes null while the previously copied gainCurve,
        // focusConfig and probeSettings stay in place.
        if (activeProbe != null) {
            gainCurve = activeProbe.gainCurve;
            focusConfig = activeProbe.focusConfig;
            probeSettings = activeProbe.probeSettings;
        }
    }

    @Override
    public int getCompression(int matrixIndex) {
        return activeProbe.getCompression(matrixIndex);
    }

    @Override
    public int getPersistence() {
        return activeProbe.getPersistence();
    }

    @Override
    public boolean isRunning() {
        return activeProbe.isRunning();
    }

    @Override
    public int getSmoothing(int value) {
        return activeProbe.getSmoothing(value);
    }

    @Override
    public int getAverage() {
        return activeProbe.getAverage();
    }

    @Override
    public Profile.GainCurve getGainCurve(int axis) {
        return activeProbe.getGainCurve(axis);
    }

    @Override
    public int getLimit(int axis) {
        return activeProbe.getLimit(axis);
    }

    @Override
    public int getRejection() {
        return activeProbe.getRejection();
    }

    @Override
    public ProbeMode createProbeMode() {
        return activeProbe.createProbeMode();
    }

    @Override
    public void setFreezeEnabled(boolean frozen) {
        // Freeze, brightness, contrast and auto gain reach only the active child; the inactive one
        // keeps its earlier state.
        activeProbe.setFreezeEnabled(frozen);
    }

    @Override
    public void setBrightness(int value) {
        activeProbe.setBrightness(value);
    }

    @Override
    public void setContrast(int value) {
        activeProbe.setContrast(value);
    }

    @Override
    public void setAutoGain(boolean enabled) {
        activeProbe.setAutoGain(enabled);
    }

    @Override
    public int getZoom() {
        return activeProbe.getZoom();
    }

    @Override
    public int getOffsetX() {
        return activeProbe.getOffsetX();
    }

    @Override
    public int getOffsetY() {
        return activeProbe.getOffsetY();
    }

    @Override
    public int getRotation() {
        return activeProbe.getRotation();
    }

    @Override
    public int getBeamCount() {
        return activeProbe.getBeamCount();
    }

    @Override
    public int getBeamWidth() {
        return activeProbe.getBeamWidth();
    }

    /** Builds a scan that takes its image fields from the active child's scan. */
    @Override
    public ImageMode createImageMode() {
        // A new scan on every call; the child's scan built below is dropped once its fields are
        // taken.
        ImageMode scan = new ImageMode();
        // A Connection with a ProtocolHandler is attached only when isAdvanced() is true;
        // otherwise the scan has none.
        if (isAdvanced()) {
            Connection conn = new Connection(scan);
            conn.setHandler(new ProtocolHandler());
            scan.setConnection(conn);
        }
        // The child's scan only serves as a template for the fields below.
        ImageMode currentSequence = activeProbe.createImageMode();
        // The four objects are shared with the child's scan by reference, not copied.
        scan.frameBuffer = currentSequence.frameBuffer;
        scan.imageProcessor = currentSequence.imageProcessor;
        scan.frameProcessor = currentSequence.frameProcessor;
        scan.displaySettings = currentSequence.displaySettings;
        scan.setSampleDepth(currentSequence.getSampleDepth());
        // Points the scan at this wrapper rather than the child, so scan code goes through the
        // switch. PaScanMode relies on this by casting profile to SwitchableProbe.
        scan.profile = this;
        // Half of the active child's curve size; example: a curveSize of 128 gives a depth of 64.
        scan.setDepth(activeProbe.gainCurve.curveSize / 2);
        return scan;
    }

    /**
     * Beam spread and angle come from the active child like the other getters.
     */
    @Override
    public int getBeamSpread() {
        return activeProbe.getBeamSpread();
    }

    @Override
    public int getBeamAngle() {
        return activeProbe.getBeamAngle();
    }
}
