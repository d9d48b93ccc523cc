package app.ultrasound;

import java.io.Serializable;

import org.json.JSONObject;

import app.AppContextHolder;
import app.scan.ScanController;
import model.BData;
import model.Frame;
import wifi.probe.CaptureOptions;

/**
 * A profile's session with its probe (createImageMode makes it, DeviceLinkManager opens and closes
 * it). The probe's bytes come in through its Connection (onFrame, onStatus), and getBuffer gives
 * the bytes to send: the status word, then the settings packets that changed. Frames are
 * reassembled in frameBuffer and handed to the DeviceLinkManager as messages.
 */
public class ImageMode implements Serializable, Connection.Listener {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    /**
     * depth holds the STATE_IDLE or STATE_ACTIVE state set by switchMode and returned by getDepth.
     * setDepth writes maxDepth instead.
     */
    public int depth = 0;
    public int maxDepth = 64;
    public DeviceLinkManager deviceLink;
    public FrameBuffer frameBuffer;
    public Profile profile;

    public void writeBuffer(byte[] data) {
    }
    public void readBuffer(byte[] data) {
    }
    public void setFlag(boolean flag) {}


    /**
     * The bytes to send this tick: the status word, then each settings packet that changed since
     * it was last sent.
     */
    public byte[] getBuffer(int flags) {
        return concatBytes(buildCommand(flags), concatBytes(buildStatusPacket(flags),
                concatBytes(buildStatusPacketB(flags), configPacket.buildPacketA())));
    }
    /**
     * Leaving STATE_ACTIVE stops the ScanController before the state changes. Switching to the
     * current state does nothing; a change is reported to the device link (its run state).
     */
    public void switchMode(int targetMode) {
        if (depth != targetMode) {
            if (depth == STATE_ACTIVE) {
                ScanController.getInstance().stop();
            }
            depth = targetMode;
            if (deviceLink != null) {
                deviceLink.notifyFlag(isRunning());
            }
        }
    }
    public boolean isReady() {
        return false;
    }
    public boolean isBusy() {
        return false;
    }
    public boolean isEnabled() {
        return enabled;
    }
    public void setActive(boolean active) {
        // Without a device link the call is silently dropped.
        if (deviceLink != null) {
            deviceLink.notifyState(active);
        }
    }
    public void setValueC(int flags) {

    }
    public void setValueD(int flags) {

    }

    public void setValueZ(int flags) {

    }
    public void resetState() {}

    public void onEnter() {}
    public void onExit() {}
    public void onPause() {}
    public void onResume() {}
    public void onReset() {}
    public void loadJson(JSONObject data) {

    }

    public int getMaxDepth() {
        return maxDepth;
    }
    public int getMinDepth() {
        return 0;
    }
    public int getDefaultDepth() {
        return 30;
    }
    public int getDepth() {
        return depth;
    }
    /**
     * Null counts as empty. Two null or empty inputs return null, not an empty array. For example,
     * 3 bytes + 2 bytes gives a new 5-byte array, a then b.
     */
    public static byte[] concatBytes(byte[] a, byte[] b) {
        int al = 0;
        if (a != null) {
            al += a.length;
        }
        if (b != null) {
            al += b.length;
        }
        if (al > 0)
        {
            byte[] dst = new byte[al];
            int p = 0;
            if (a != null) {
                System.arraycopy(a, 0, dst, p , a.length);
                p += a.length;
            }
            if (b != null) {
                System.arraycopy(b, 0, dst, p, b.length);
            }

            return dst;
        } else {
            return null;
        }
    }

    public void onFrameStart() {
    }
    public void onFrameEnd() {
    }

    // Clamps to [0, curveSize - 1]
    public void setDepth(int depth) {
        if (depth < 0) {
            depth = 0;
        } else {
            // profile must be set first or this throws NullPointerException. With curveSize 128,
            // 200 becomes 127 and 64 stays 64.
            int curveSize = this.profile.gainCurve.curveSize;
            if (depth >= curveSize) {
                this.maxDepth = curveSize - 1;
                return;
            }
        }
        this.maxDepth = depth;
    }

    // The session's link, and the objects a session takes from its profile (see createFrameBuffer,
    // createImageSettings, createFrameProcessor and createProbeMode on Profile).
    public Connection connection;
    public CaptureOptions imageProcessor;
    public FrameProcessor frameProcessor;
    public ProbeMode displaySettings;
    public int sampleDepth;

    // The packets the session keeps in step with the probe: the 5A A5 status word, 5F F5
    // (ConfigPacket), 58 85 (ImagingPacket) and 59 95 (ParamBlock).
    public StatusPacket statusPacket = new StatusPacket();
    public ConfigPacket configPacket = new ConfigPacket();
    public ImagingPacket imagingSettings = new ImagingPacket();
    public ParamBlock probeState = new ParamBlock();

    /** Display mode: 5 and 6 show two views, 7 three; 2 and 3 are the Doppler modes. */
    public int displayMode;
    public int mode;
    /** Scan state the probe reports in its status: 2 and 3 are the Doppler states. */
    public int modeState;
    public boolean subMode;
    public boolean enabled = true;
    public boolean pausedByDevice;
    /** 1 Wi-Fi, 2 P2P (setWifiMode). */
    public int wifiMode = 1;

    // Link state as DeviceCommands tracks it.
    public boolean online;
    public boolean acknowledged;
    public int retryCount;
    public int modeValue;
    public int flags;
    /** The Wi-Fi channel to switch to (1-13, 36-48, 149-165); 0 when none is pending. */
    public int speed;
    public int value;
    public int level;
    public int filterMode;
    public int filterIndex;

    public int scanDepth;
    public int lineOffset;
    public int lineCount;
    public int startLine;
    public int endLine;
    public int cursorLine;
    public int persistence;
    public int steering;
    public int flip;
    public int dynamicRange;
    public boolean harmonic;
    public int enhance;
    public boolean powerOn = true;

    /** Tells the session when the app pauses and resumes (AppContextHolder). */
    public Callback callback;

    public class Callback implements AppContextHolder.LifecycleListener {
        @Override
        public void onResume() {
            ImageMode.this.onResume();
        }

        @Override
        public void onPause() {
            ImageMode.this.onPause();
        }
    }

    /** Opens the link when the session has one. */
    public void open() {
        if (connection != null) {
            connection.open();
        }
    }

    public void close() {
        if (connection != null) {
            connection.close();
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
        connection.addListener(this);
    }

    public int getSampleDepth() {
        return sampleDepth;
    }

    public void setSampleDepth(int sampleDepth) {
        this.sampleDepth = sampleDepth;
    }

    /** A frame buffer for lines image lines plus extra Doppler lines. */
    public void allocateBuffers(int lines, int extra) {
        frameBuffer = new FrameBuffer(lines, extra);
    }

    public void configureLines(int offset, int count) {
        lineOffset = offset;
        lineCount = count;
    }

    public void setScanDepth(int scanDepth) {
        this.scanDepth = scanDepth;
        probeState.setDepth((byte) scanDepth);
    }

    public void setSubMode(boolean subMode) {
        this.subMode = subMode;
    }

    public int getSubMode() {
        return subMode ? 1 : 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void selectMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /** Applies the mode again and marks every packet for sending. */
    public void applyMode(int mode) {
        this.mode = mode;
        refresh();
    }

    /** Marks every settings packet changed, so the whole configuration goes out again. */
    public void refresh() {
        configPacket.setDirty(true);
        imagingSettings.setDirty(true);
        probeState.setDirty(true);
    }

    /** The probe's link: 1 Wi-Fi (joins the network), 2 P2P (its own hotspot); sent with the configuration. */
    public void setWifiMode(int wifiMode) {
        this.wifiMode = wifiMode;
        configPacket.setDirty(true);
    }

    /** The Doppler pulse repetition rate index (the preset's bd_PRF), sent as the configuration's rate code. */
    public void setPrf(int prf) {
        configPacket.setRateCode((byte) prf);
    }

    /** Whether the probe reports a Doppler (flow) scan state. */
    public boolean isFlowActive() {
        return modeState == 2 || modeState == 3;
    }

    /** Live is STATE_ACTIVE (switchMode); freezing goes back to STATE_IDLE. */
    public void setRunning(boolean running) {
        switchMode(running ? STATE_ACTIVE : STATE_IDLE);
    }

    public boolean isRunning() {
        return depth == STATE_ACTIVE;
    }

    public void freeze() {
        setRunning(false);
    }

    public boolean isFrozen() {
        return !isRunning();
    }

    public int getScanMode() {
        return mode;
    }

    /** The depth level, 0 to 3, that indexes the profile's four-entry tables. */
    public int getRangeIndex() {
        return profile != null ? profile.getZoom() : 0;
    }

    public int getLayoutFlag() {
        return 0;
    }

    public int getLevelValue() {
        return level;
    }

    public int getScaledLevel() {
        return level;
    }

    public int getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public int getZoomLevel() {
        return getRangeIndex();
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    /**
     * Runs the frame's B data through the session's frame processor filter at index; a frame
     * without either is returned as it is.
     */
    public Frame filterFrame(Frame frame, int index) {
        BData b = (BData) frame.data.get("b_data");
        if (frameProcessor != null && b != null && b.data != null) {
            b.data = frameProcessor.applyFilter(b.data, getRangeIndex(), index);
        }
        return frame;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setDepth(boolean deep) {
        probeState.setDepth((byte) (deep ? 1 : 0));
    }

    public void setMode(boolean on) {
        probeState.setMode((byte) (on ? 1 : 0));
    }

    public void setFocus(int focus) {
        probeState.setFocus((byte) focus);
    }

    public void setPendingFocus(int focus) {
        setFocus(focus);
    }

    public void setZoom(int zoom) {
        probeState.setZoom((byte) zoom);
    }

    public void setGain(int gain) {
        probeState.setGain((byte) gain);
    }

    public void setPower(boolean on) {
        powerOn = on;
    }

    public void togglePower() {
        setPower(!isPowerOn());
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void onPowerChanged(boolean on) {
    }

    public void sendHalfPress() {
    }

    public void record() {
    }

    public void zoomIn() {
        if (getZoomLevel() < 3) {
            setZoom(getZoomLevel() + 1);
            profile.setZoom(getZoomLevel() + 1);
        }
    }

    public void zoomOut() {
        if (getZoomLevel() > 0) {
            setZoom(getZoomLevel() - 1);
            profile.setZoom(getZoomLevel() - 1);
        }
    }

    public int getRoundedStatus() {
        return 0;
    }

    public boolean isReportedFlag() {
        return harmonic;
    }

    public void setDynamicRange(int value) {
        dynamicRange = value;
        probeState.setDirty(true);
    }

    public void setHarmonic(boolean enabled) {
        harmonic = enabled;
        probeState.setDirty(true);
    }

    public void setEnhance(int value) {
        enhance = value;
        probeState.setDirty(true);
    }

    public int getPersistence() {
        return persistence;
    }

    public void setPersistence(int persistence) {
        this.persistence = persistence;
        probeState.setPersistence((byte) persistence);
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    /** The lines from startLine to endLine. */
    public int[] getLines() {
        int n = Math.max(0, endLine - startLine + 1);
        int[] lines = new int[n];
        for (int i = 0; i < n; i++) {
            lines[i] = startLine + i;
        }
        return lines;
    }

    public void setLineRange(int start, int end) {
        startLine = start;
        endLine = end;
    }

    public int getCursorLine() {
        return cursorLine;
    }

    public void setCursorLine(int line) {
        cursorLine = line;
    }

    public void setSteering(int steering) {
        this.steering = steering;
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    /** The colour (signed) and power frames pass unfiltered here; MedianFilter filters them. */
    public byte[] filterSignedFrame(byte[] input, int start, int top, int bottom) {
        return input;
    }

    public byte[] filterMagnitudeFrame(byte[] input, int start, int top, int bottom) {
        return input;
    }

    /** The status word: live, mode code, zoom and gain (StatusPacket). */
    public byte[] buildCommand(int flags) {
        int zoom = profile != null ? profile.getZoom() : 0;
        int gain = profile != null ? profile.getGain() : 0;
        return statusPacket.build(isRunning(), zoom, gain);
    }

    /** True where the command is the 24-byte 55 AA packet rather than the status word. */
    public boolean hasExtendedPacket() {
        return false;
    }

    public byte[] buildStatusPacket(int flags) {
        return imagingSettings.build();
    }

    public byte[] buildStatusPacketB(int flags) {
        return probeState.buildHeader16();
    }

    public byte[] buildFocusPacket(int flags) {
        return null;
    }

    public byte[] buildDepthPacket(int flags) {
        return null;
    }

    public byte[] buildPendingPacket(int flags) {
        return null;
    }

    public byte[] buildModePacket(int flags) {
        return null;
    }

    public byte[] buildSpeedPacket(int flags) {
        return null;
    }

    /**
     * Image line bytes go into frameBuffer; each frame it completes while live goes to the
     * DeviceLinkManager as a Frame with its B data (frames still arriving after a freeze are not
     * handed on, as a frozen probe sends none).
     */
    @Override
    public void onFrame(byte[] data) {
        if (frameBuffer == null) {
            return;
        }
        int status = frameBuffer.feed(data);
        while (status != FrameBuffer.STATUS_IDLE) {
            if (status != FrameBuffer.STATUS_FRAME_READY && deviceLink != null && isRunning()) {
                deviceLink.notifyPayload(buildFrame(frameBuffer.buildFullFrame()));
            }
            status = frameBuffer.feed(new byte[0]);
        }
    }

    public Frame buildFrame(byte[] lines) {
        Frame frame = new Frame();
        frame.date = frameBuffer.getTimestamp();
        BData b = new BData();
        b.data = lines;
        // the lines the frame carries (the session buffer's), not always the profile's curve size
        b.lineCount = frameBuffer.sectionCount;
        b.frameId = frameBuffer.currentFrameId;
        if (profile != null) {
            frame.code = profile.code;
            frame.displayName = profile.displayName;
            b.curveSize = profile.getCurveSize();
            // the gain the status word sends (buildCommand)
            b.gain = profile.getGain();
            b.sampleCount = profile.getSampleCount();
            b.depth = profile.gainCurve.gainTableB[getRangeIndex()];
            b.range = profile.gainCurve.scale;
            b.angleRad = profile.gainCurve.angle;
            b.curveFactor = profile.gainCurve.curveTable;
        }
        frame.data.put("b_data", b);
        return frame;
    }

    @Override
    public void onStatus(byte[] data) {
    }

    @Override
    public void onFreeze(boolean frozen) {
        setRunning(!frozen);
    }

    /** The link is up: the manager hears the session is active. */
    @Override
    public void onStart() {
        setActive(true);
    }

    @Override
    public void onStop() {
        setActive(false);
    }
}
