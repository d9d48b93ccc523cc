/*
 * Builds the 512-byte parameter block for one channel from the session's settings nodes.
 * resolveName hands out a block only for a heartbeat or an empty name, and encodeFrame numbers
 * each block before buildPacket fills it. buildPacket looks up each node at channel, copies its
 * value into the nested state objects and then into fixed byte offsets, and clears the send flag
 * of most nodes it reads. The state objects and the steer codes persist between calls, so a node
 * missing from the session leaves the value sent last time in place, and the compound steer bytes
 * depend on the previous block.
 */
package wifi.probe;

/**
 * The 512-byte parameter block of the probes driven by blocks (format B): 55 AA markers at 0, 8,
 * 32 and 64; live, zoom, gain and built-in PA from byte 2, display settings from byte 12, the
 * compound steer code at 19..21, colour from 34, the mode at 60..63, PW from 66 and the 128-point
 * TGC curve from 128. One block goes out with every heartbeat (ProbeSession asks for HEART_BEAT,
 * ProbeConnection for ""). FrameBuilder sends the blocks of two image units in turn.
 */
public class ByteSource extends ByteUtils {

    /**
     * Live, depth and gain as last sent; each frame counter is set to 8 when the matching node's
     * send flag is cleared, and zoomFrames is set to 8 on every block that has a zoom node.
     */
    public static class ColorControl {
        public boolean live;
        public int liveFrames;
        public int depth;
        public int zoomFrames;
        public int gain;
        public int gainFrames;
    }

    /**
     * Values behind bytes 12, 14, 16 and 17; compound also decides the steer bytes 19 to 21.
     */
    public static class DisplayState {
        public int vgainCount;
        public boolean compound;
        public boolean harmonic;
        public int focusValue;
    }

    /**
     * Colour box and colour settings behind bytes 34 to 43; pulseRepetition and wallFilter go to
     * bytes 40 and 41, swapped and mirrored when flipped.
     */
    public static class ColorState {
        public int pulseRepetition;
        public int wallFilter;
        public int startLine;
        public int lineCount;
        public int colorScale;
        public int colorFocus;
        public int colorMode;
        public int colorGain;
        public int colorPrf;
        public int wallFilterIndex;
    }

    /**
     * PW values behind bytes 66 to 73.
     */
    public static class PwState {
        public int pwLine;
        public int sampleSpacing;
        public int sampleVolume;
        public int pwSteer;
        public int pwDynamicRange;
        public int pwPrfCount;
        public int pwGain;
        public int pwPrf;
    }

    /**
     * Steer codes of the compound slots 0, 1, 2: straight, +7 and -7 degrees; bit 7 marks a
     * compound frame.
     */
    public static final int[] STEER_CODES = {0x80, 0x81, 0x83};

    /**
     * Index passed to every per-channel lookupNodeAt.
     */
    public int channel = 0;
    /**
     * Incremented before each block; frameId % 3 picks the compound steer slot.
     */
    public int frameId = 0;
    public ColorControl colorControl = new ColorControl();
    public DisplayState displayState = new DisplayState();
    public ColorState colorState = new ColorState();
    public PwState pwState = new PwState();
    /**
     * Steer codes of the previous and the current compound block; they feed byte 20.
     */
    public int prevCode;
    public int lastCode;
    /**
     * When set, mirrors the colour box edges and the PW line.
     */
    public boolean flipped;
    /**
     * Line count used to mirror the PW line: line n becomes 127 - n.
     */
    public int sampleCount = 128;
    /**
     * Last TGC curve sent, overwritten by every block that gets past the zoom check.
     */
    public byte[] vgainBytes = new byte[128];

    /**
     * slot must be 0, 1 or 2, the indexes of STEER_CODES.
     */
    public int nextCode(int slot) {
        return STEER_CODES[slot];
    }

    /**
     * Any other name returns null, so only heartbeats carry a block.
     */
    @Override
    public byte[] resolveName(ScanSession session, String name) {
        if (name.equals(Transport.CommandName.HEART_BEAT.toString()) || name.isEmpty()) {
            return encodeFrame(session, name);
        }
        return null;
    }

    /**
     * frameId goes up first, so the first block is number 1 and uses steer slot 1 (0x81).
     */
    public byte[] encodeFrame(ScanSession session, String mode) {
        frameId++;
        return buildPacket(session, frameId);
    }

    /**
     * Expects MODE, LIVE, COLOR_POWER_QUADRANGLE, BASE and COLOR_POWER_WF nodes, which are cast
     * and used without a null check; other nodes may be absent. Bytes not written stay 0.
     */
    public byte[] buildPacket(ScanSession session, int frameId) {
        int ch = this.channel;
        ScanSession imgSession = session;
        // The mode title chooses the mode code at 60..63 and the colour mode at byte 38.
        String modeStr = ((Settings2.ModeOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.MODE.toString(), ch)).getTitle();
        byte[] buf = new byte[512];
        // each parameter block starts with the 0x55 0xAA marker
        buf[0] = (byte) 85;
        buf[1] = (byte) -86;
        Settings2.LiveOption liveOpt = (Settings2.LiveOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.LIVE.toString(), ch);
        colorControl.live = liveOpt.isEnabled();
        // The live state is read on every block; the flag only decides whether liveFrames is reset
        // to 8.
        if (liveOpt.flag()) {
            liveOpt.deactivate();
            colorControl.liveFrames = 8;
        }
        if (colorControl.live) {
            buf[2] = (byte) 1;
        } else {
            buf[2] = (byte) 0;
        }
        Settings2.ZoomOption zoomOpt = (Settings2.ZoomOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.ZOOM.toString(), ch);
        if (zoomOpt != null) {
            colorControl.depth = zoomOpt.getLimit();
            if (zoomOpt.flag()) {
                zoomOpt.deactivate();
            }
            colorControl.zoomFrames = 8;
            // Only the low byte of the zoom limit is sent.
            buf[3] = (byte) (colorControl.depth & 255);
            Settings2.IntOption constrainOpt = (Settings2.IntOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.GAIN.toString(), ch);
            if (constrainOpt != null) {
                colorControl.gain = constrainOpt.getCount();
                if (constrainOpt.flag()) {
                    constrainOpt.deactivate();
                    colorControl.gainFrames = 8;
                }
            }
            // gain 30..105 scaled to 0..127
            float cg = Math.max(Math.min(colorControl.gain, 105), 30);
            // Example: gain 60 gives (30 / 75) x 127 = 50.8, plus 0.5 and truncated, 51; gain 20
            // clamps to 30 and gives 0; gain 110 clamps to 105 and gives 127.
            buf[4] = (byte) (Math.max(Math.min((int) (0.5f + ((cg - 30.0f) / 75.0f) * 127.0f), 127), 0) & 255);
            Settings2.BuildInPaOption paOpt = (Settings2.BuildInPaOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.BUILD_IN_PA.toString(), ch);
            Settings2.TransducerOption transOpt = (Settings2.TransducerOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.TRANSDUCER.toString(), ch);
            // Byte 5 becomes 3 only with transducer level 0 and the built-in PA connected;
            // otherwise it stays 0.
            if (paOpt != null && transOpt != null && transOpt.getLevelValue() == 0 && paOpt.isConnected()) {
                buf[5] = (byte) 3;
            }
            buf[6] = (byte) 0;
            buf[7] = (byte) 0;
            buf[8] = (byte) 85;
            buf[9] = (byte) -86;
            buf[10] = (byte) 0;
            buf[11] = (byte) 0;
            SettingTypes.RangeSetting vgRange = (SettingTypes.RangeSetting) imgSession.lookupNodeAt(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString(), ch);
            if (vgRange != null) {
                displayState.vgainCount = vgRange.getCount();
                buf[12] = (byte) (displayState.vgainCount & 255);
            }
            buf[13] = (byte) 0;
            SettingTypes.FlagArraySetting compoundOpt = (SettingTypes.FlagArraySetting) imgSession.lookupNodeAt(ConfigNode.ImageFeature.COMPOUND.toString(), ch);
            if (compoundOpt != null) {
                // Without a compound node the value from the previous block still decides the
                // steer bytes below.
                displayState.compound = compoundOpt.isValid();
                buf[14] = (byte) (displayState.compound ? 1 : 0);
            }
            buf[15] = (byte) 0;
            SettingTypes.HarmonicSetting harmOpt = (SettingTypes.HarmonicSetting) imgSession.lookupNodeAt(ConfigNode.ImageFeature.HARMONIC.toString(), ch);
            if (harmOpt != null) {
                displayState.harmonic = harmOpt.isRunning();
                buf[16] = (byte) (displayState.harmonic ? 1 : 0);
            }
            SettingTypes.FocusSetting focusOpt = (SettingTypes.FocusSetting) imgSession.lookupNodeAt(ConfigNode.ImageFeature.FOCUS.toString(), ch);
            if (focusOpt != null) {
                displayState.focusValue = focusOpt.getWidth();
                buf[17] = (byte) displayState.focusValue;
                // Byte 18 is the focus depth less one, so depth 1 is sent as 0.
                buf[18] = (byte) (focusOpt.getDepth() - 1);
            }
            if (displayState.compound) {
                this.prevCode = this.lastCode;
                // Example: frames 1, 2, 3 give slots 1, 2, 0 and codes 0x81, 0x83, 0x80; with one
                // unit, frame 2 sends 0x83 at byte 19 and 0x81 at byte 20.
                int slot = frameId % 3;
                buf[19] = (byte) nextCode(slot);
                this.lastCode = nextCode(slot);
                ImageUnitSet unitSet = (ImageUnitSet) imgSession.lookupNode(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
                // With several units, byte 20 repeats the code just generated. With one unit (or a
                // session without a unit checker) it carries the code from the previous compound
                // frame.
                if (unitSet != null && unitSet.getAllowedIndexes().size() > 1) {
                    buf[20] = (byte) this.lastCode;
                    buf[21] = (byte) 1;
                } else {
                    buf[20] = (byte) this.prevCode;
                    buf[21] = (byte) 1;
                }
            } else {
                buf[19] = (byte) 0;
                buf[20] = (byte) 0;
                // lastCode is kept, and the next compound block copies it into prevCode, so with
                // one unit its byte 20 is the code of the last compound block sent before this
                // pause.
                this.prevCode = 0;
                buf[21] = (byte) 0;
            }
            buf[22] = (byte) 0;
            buf[23] = (byte) 0;
            int modeCode;
            // The non-short-circuit | evaluates both equals calls but gives the same result as ||;
            // B and BM map to 0, BD and CW to 2, every other mode title to 1.
            if (modeStr.equals(ConfigNode.ImagingMode.MODE_B.toString()) | modeStr.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                modeCode = 0;
            } else if (modeStr.equals(ConfigNode.ImagingMode.MODE_BD.toString()) | modeStr.equals(ConfigNode.ImagingMode.MODE_CW.toString())) {
                modeCode = 2;
            } else {
                modeCode = 1;
            }
            buf[60] = (byte) modeCode;
            buf[61] = (byte) modeCode;
            buf[62] = (byte) modeCode;
            buf[63] = (byte) modeCode;
            buf[32] = (byte) 85;
            buf[33] = (byte) -86;
            PulseParams.QuadrangleParam quadParam = (PulseParams.QuadrangleParam) imgSession.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString(), ch);
            colorState.pulseRepetition = quadParam.getVersion();
            colorState.wallFilter = quadParam.getColStride();
            colorState.startLine = quadParam.getRowStride();
            // Inclusive count: row stride 10 and timeout 40 give 31.
            colorState.lineCount = (quadParam.getTimeout() - quadParam.getRowStride()) + 1;
            colorState.colorScale = quadParam.getChannels();
            int colorEnd = colorState.startLine;
            int colorCount = colorState.lineCount;
            int startBand = (colorEnd - 4) > 0 ? colorEnd - 4 : 0;
            int endBand = (colorCount + 32) >= 255 ? 255 : colorCount + 32;
            buf[34] = (byte) (startBand / 2);
            buf[35] = (byte) (endBand / 2);
            PulseParams.ColorFocusParam cfParam = (PulseParams.ColorFocusParam) imgSession.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString(), ch);
            if (cfParam != null) {
                colorState.colorFocus = cfParam.getRows();
                buf[36] = (byte) cfParam.getRows();
            }
            buf[37] = (byte) colorState.colorScale;
            // In modes other than BC and BP the colour mode from the previous block is sent.
            if (modeStr.equals(ConfigNode.ImagingMode.MODE_BC.toString())) {
                colorState.colorMode = 0;
            } else if (modeStr.equals(ConfigNode.ImagingMode.MODE_BP.toString())) {
                colorState.colorMode = 1;
            }
            buf[38] = (byte) colorState.colorMode;
            PulseParams.ColorGainParam colGainParam = (PulseParams.ColorGainParam) imgSession.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString(), ch);
            if (colGainParam != null) {
                colorState.colorGain = colGainParam.getHeight();
                if (colGainParam.flag()) {
                    colGainParam.deactivate();
                }
            }
            buf[39] = (byte) colorState.colorGain;
            int maxRes = ((Settings2.BaseOption) imgSession.lookupNodeAt(ConfigNode.ParamKey.BASE.toString(), ch)).getMax();
            if (flipped) {
                // mirror the color box edges when the image is flipped
                byte user = (byte) maxRes;
                // Only the low byte of the BASE maximum is used. Example: maximum 128 gives 127;
                // wallFilter 20 sends 107 at byte 40 and pulseRepetition 60 sends 67 at byte 41.
                int mx = (user & 255) - 1;
                byte signed1 = (byte) (mx - (colorState.wallFilter & 255));
                byte signed2 = (byte) (mx - (colorState.pulseRepetition & 255));
                buf[40] = (byte) (signed1 & 255);
                buf[41] = (byte) (signed2 & 255);
            } else {
                buf[40] = (byte) colorState.pulseRepetition;
                buf[41] = (byte) colorState.wallFilter;
            }
            PulseParams.ColorPrfParam prfParam = (PulseParams.ColorPrfParam) imgSession.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_PRF.toString(), ch);
            if (prfParam != null) {
                colorState.colorPrf = prfParam.getColumns();
                if (prfParam.flag()) {
                    prfParam.deactivate();
                }
            }
            buf[42] = (byte) colorState.colorPrf;
            PulseParams.WallFilterParam wfParam = (PulseParams.WallFilterParam) imgSession.lookupNodeAt(ConfigNode.ColorParam.COLOR_POWER_WF.toString(), ch);
            // Read on every block; the flag only gates deactivate.
            colorState.wallFilterIndex = wfParam.getMin();
            if (wfParam.flag()) {
                wfParam.deactivate();
            }
            buf[43] = (byte) colorState.wallFilterIndex;
            buf[64] = (byte) 85;
            buf[65] = (byte) -86;
            PulseParams.VolumeParam vParam = (PulseParams.VolumeParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_VOLUME.toString(), ch);
            PulseParams.FocusParam fParam = (PulseParams.FocusParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_FOCUS.toString(), ch);
            PulseParams.SteerParam steerParam = (PulseParams.SteerParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_STEER.toString(), ch);
            PulseParams.GainParam gParam = (PulseParams.GainParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_GAIN.toString(), ch);
            PulseParams.PrfParam pParam = (PulseParams.PrfParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_PRF.toString(), ch);
            PulseParams.DynamicRangeParam drParam = (PulseParams.DynamicRangeParam) imgSession.lookupNodeAt(ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString(), ch);
            if (vParam != null) {
                if (flipped) {
                    pwState.pwLine = (this.sampleCount - 1) - vParam.getSampleRate();
                } else {
                    pwState.pwLine = vParam.getSampleRate();
                }
                pwState.sampleSpacing = vParam.bandOf(vParam.getFrameCount());
                pwState.sampleVolume = vParam.getBlockCount();
                if (vParam.flag()) {
                    vParam.deactivate();
                }
                // Byte 66 gets the same line stored in pwLine, mirrored in the same way.
                if (flipped) {
                    pwState.pwLine = (this.sampleCount - 1) - vParam.getSampleRate();
                    buf[66] = (byte) pwState.pwLine;
                } else {
                    buf[66] = (byte) vParam.getSampleRate();
                }
                if (vParam.flag()) {
                    vParam.deactivate();
                }
            }
            if (steerParam != null) {
                pwState.pwSteer = steerParam.getEnd();
                if (steerParam.flag()) {
                    steerParam.deactivate();
                }
            }
            buf[67] = (byte) pwState.pwSteer;
            // Sample volume is halved, so 9 is sent as 4.
            buf[68] = (byte) (pwState.sampleVolume / 2);
            buf[69] = (byte) pwState.sampleSpacing;
            if (drParam != null) {
                pwState.pwDynamicRange = drParam.getWidth();
                if (drParam.flag()) {
                    drParam.deactivate();
                }
            }
            buf[70] = (byte) pwState.pwDynamicRange;
            if (fParam != null) {
                pwState.pwPrfCount = fParam.getRows();
                if (fParam.flag()) {
                    fParam.deactivate();
                }
            }
            buf[71] = (byte) pwState.pwPrfCount;
            if (gParam != null) {
                pwState.pwGain = gParam.getMid();
                if (gParam.flag()) {
                    gParam.deactivate();
                }
            }
            buf[72] = (byte) pwState.pwGain;
            if (pParam != null) {
                pwState.pwPrf = pParam.getColumns();
                if (pParam.flag()) {
                    pParam.deactivate();
                }
            }
            buf[73] = (byte) pwState.pwPrf;
            SettingTypes.VectorSetting vGainOpt = (SettingTypes.VectorSetting) imgSession.lookupNodeAt(ConfigNode.ImageFeature.VGAIN.toString(), ch);
            // Eight zero points unless the VGAIN node supplies levels; getLevels must return at
            // least eight.
            int[] pts = new int[8];
            if (vGainOpt != null) {
                pts = vGainOpt.getLevels();
            }
            // interpolate the 8 gain points into a 128-entry curve
            float[] gainCurve = new float[128];
            int idx = 0;
            // Seven segments of 18 steps fill entries 0 to 125. Example: points 0 and 36 give a
            // step of 2 and entries 0, 2, ..., 34, each clamped to 0..255.
            for (int i = 0; i < 7; i++) {
                float start = pts[i];
                float delta = (pts[i + 1] - start) / 18.0f;
                for (int j = 0; j < 18; j++) {
                    float g = (j * delta) + start;
                    if (g > 255.0f) {
                        g = 255.0f;
                    } else if (g < 0.0f) {
                        g = 0.0f;
                    }
                    int idx2 = idx + 1;
                    gainCurve[idx] = g;
                    idx = idx2;
                }
            }
            // Entries 126 and 127 take the last point.
            while (idx < 128) {
                gainCurve[idx] = pts[7];
                idx++;
            }
            // two passes of a three-point moving average
            float[] tmp = new float[128];
            for (int pass = 0; pass < 2; pass++) {
                for (int i2 = 0; i2 < 128; i2++) {
                    tmp[i2] = gainCurve[i2];
                }
                // Entries 0 and 127 are left out of the smoothing and keep their values.
                for (int i3 = 1; i3 < 127; i3++) {
                    gainCurve[i3] = ((tmp[i3 - 1] + tmp[i3]) + tmp[i3 + 1]) / 3.0f;
                }
            }
            for (int i4 = 0; i4 < 128; i4++) {
                // Truncates toward zero; values from 128 to 255 keep their bit pattern in the
                // signed byte.
                this.vgainBytes[i4] = (byte) (((int) (gainCurve[i4] + 0.0f)) & 255);
            }
            for (int i5 = 0; i5 < 128; i5++) {
                // The curve fills bytes 128 to 255; bytes 256 to 511 stay 0.
                buf[i5 + 128] = this.vgainBytes[i5];
            }
            return buf;
        }
        // Without a zoom node no block is sent, and only the live flag has been cleared.
        return null;
    }
}
