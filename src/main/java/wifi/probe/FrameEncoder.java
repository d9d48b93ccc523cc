/*
 * Builds the command packets sent to the probe from the settings nodes of a scan session. Each
 * encoder looks up its nodes and returns null when none of their flags mark a change; imaging is
 * the exception and also runs on heartbeats and while its hold counters last. Otherwise it copies
 * the values into a per-mode state object that persists between calls, calls deactivate on the
 * flagged nodes, and lays the values into a fixed-size int array. sendCmd fills in the checksum,
 * and encodeAll chains every encoder in a fixed order. setOrientation supplies the flip and depth
 * used to mirror line positions in the color and pulsed-wave packets.
 */
package wifi.probe;

import wifi.probe.ConfigNode.*;
import wifi.probe.PulseParams.*;
import wifi.probe.Settings2.*;
import wifi.probe.SettingTypes.*;
import wifi.probe.Transport.CommandName;
import wifi.probe.WifiChannels.WifiModule;

public class FrameEncoder extends ByteUtils {
    /**
     * When true, the color and pulsed-wave encoders mirror line positions as depth - 1 - x; set
     * together with depth through setOrientation.
     */
    public boolean flipped;
    /**
     * Line count used for that mirroring; it stays 0 until setOrientation is called.
     */
    public int depth;
    /**
     * The state objects keep the last values encoded, so every new packet also carries the current
     * values of settings that did not change.
     */
    public BModeState bModeState = new BModeState();
    public HarmonicState harmonicState = new HarmonicState();
    public ProbeState probeState = new ProbeState();
    public ColorState colorState = new ColorState();
    public PwState pwState = new PwState();

    public FrameEncoder() {
    }

    @Override
    public byte[] resolveName(ScanSession scanSession, String heartBeatString) {
        return this.encodeAll(scanSession, heartBeatString.equals(CommandName.HEART_BEAT.toString()));
    }

    /**
     * Adds up the first length entries while the checksum slot at index 5 is still 0, then stores
     * (-sum) & 255 there (minus binds tighter than &), so all entries sum to a multiple of 256.
     * For the transducer packet {85,170,255,0,12,0,1,0,1,2,0,0} the sum is 526, 526 mod 256 is 14,
     * and index 5 becomes 242, for a total of 768. Callers must leave index 5 at 0 and pass the
     * full array length.
     */
    public byte[] sendCmd(int[] packet, int length) {
        int sum = 0;

        for(int index = 0; index < length; ++index) {
            sum += packet[index];
        }

        // checksum byte
        packet[5] = 0 - sum & 255;
        return PacketUtil.toBytes(packet);
    }

    /**
     * Sends a 16-entry packet with the low byte of the AP node's getValue2 at index 8, but only
     * when the node exists and is flagged; the flag is cleared before the packet is built.
     */
    public byte[] encodeAp(ScanSession scanSession) {
        ApOption apOption = (ApOption)scanSession.lookupNode(ParamKey.AP.toString());
        // No preset builds an AP node; without one there is nothing to send.
        if(apOption == null || !apOption.flag()) {
            return null;
        } else {
            apOption.deactivate();
            int[] apMsg = new int[16];
            apMsg[0] = 85;
            apMsg[1] = 170;
            apMsg[2] = 255;
            apMsg[3] = 0;
            apMsg[4] = 16;
            apMsg[5] = 0;
            apMsg[6] = 130;
            apMsg[8] = (byte)(apOption.getValue2() & 255);
            byte[] packet = this.sendCmd(apMsg, 16);
            return packet;
        }
    }

    /**
     * Copies the five color-power nodes into colorState and encodes a 24-entry packet. Returns
     * null when the gain node is missing or none of the five is flagged. Once any one is flagged,
     * all five are reread and only the flagged ones are deactivated, so unchanged values are
     * resent as they stand. Only the gain node is null-checked, so the other four, and the MODE
     * node, must exist whenever it does.
     */
    public byte[] encodeColorPower(ScanSession scanSession) {
        // load color gain settings
        ColorGainParam colorGain = (ColorGainParam)scanSession.lookupNode(ColorParam.COLOR_POWER_GAIN.toString());
        ColorFocusParam colorFocus = (ColorFocusParam)scanSession.lookupNode(ColorParam.COLOR_POWER_FOCUS.toString());
        ColorPrfParam colorPrf = (ColorPrfParam)scanSession.lookupNode(ColorParam.COLOR_POWER_PRF.toString());
        WallFilterParam wallFilter = (WallFilterParam)scanSession.lookupNode(ColorParam.COLOR_POWER_WF.toString());
        QuadrangleParam quadrangle = (QuadrangleParam)scanSession.lookupNode(ColorParam.COLOR_POWER_QUADRANGLE.toString());

        if (colorGain == null)
            return null;

        // don't send anything if no setting has changed
        if (!colorGain.flag() && !colorFocus.flag() && !colorPrf.flag() && !wallFilter.flag() && !quadrangle.flag())
            return null;
        // set new color power gain
        colorState.colorGain = colorGain.getHeight();
        // clear dirty if appropriate
        if (colorGain.flag())
            colorGain.deactivate();


        // set new color power focus position
        colorState.colorFocus = colorFocus.getRows();
        // clear dirty if appropriate
        if (colorFocus.flag())
            colorFocus.deactivate();

        // set new color power PRF
        colorState.colorPrf = colorPrf.getColumns();
        // clear dirty if appropriate
        if (colorPrf.flag())
            colorPrf.deactivate();

        // set new color wall filter
        colorState.wallFilterIndex = wallFilter.getMin();
        // clear dirty if appropriate
        if (wallFilter.flag())
            wallFilter.deactivate();

        // set quadrangle bounds
        colorState.pulseRepetition = quadrangle.getVersion();
        colorState.wallFilter = quadrangle.getColStride();

        // set quadrangle position
        colorState.startLine = quadrangle.getRowStride();
        // Inclusive count from getRowStride to getTimeout: with 10 and 49 this is 40 lines, and
        // the packet later carries 5 and 20 after halving.
        colorState.lineCount = quadrangle.getTimeout() - quadrangle.getRowStride()+1;

        colorState.colorScale = quadrangle.getChannels();

        // clear dirty if appropriate
        if (quadrangle.flag())
            quadrangle.deactivate();

        // set mode (BC or BP)
        ModeOption modeOption = (ModeOption)scanSession.lookupNode(ParamKey.MODE.toString());
        // The mode is read from getDescription here, while encodeImaging reads getTitle; any mode
        // other than BC or BP leaves colorMode at its previous value.
        String colorMode = modeOption.getDescription();
        if(colorMode.equals(ImagingMode.MODE_BC.toString()))
            colorState.colorMode = 0;
        else if(colorMode.equals(ImagingMode.MODE_BP.toString()))
            colorState.colorMode = 1;

        int[] quadMsg = new int[24];
        quadMsg[0] = 85;
        quadMsg[1] = 170;
        quadMsg[2] = 255;
        quadMsg[3] = 0;
        quadMsg[4] = 24;
        quadMsg[5] = 0;
        quadMsg[6] = 32;
        quadMsg[7] = 0;
        // Start line and line count are halved with integer division, so an odd value loses its
        // low bit.
        quadMsg[8] = colorState.startLine/2;
        quadMsg[9] = colorState.lineCount/2;
        quadMsg[10] = colorState.colorFocus;
        quadMsg[11] = colorState.colorScale;
        quadMsg[12] = colorState.colorMode;
        quadMsg[13] = colorState.colorGain;
        quadMsg[14] = colorState.colorPrf;
        quadMsg[15] = colorState.wallFilterIndex;
        // Flipping mirrors both values about depth and swaps their order. With depth 128,
        // pulseRepetition 20 and wallFilter 60, entries 16 and 17 become 67 and 107 instead of 20
        // and 60.
        if (flipped) {
            quadMsg[16] = depth - 1 - colorState.wallFilter;
            quadMsg[17] = depth - 1 - colorState.pulseRepetition;
        } else {
            quadMsg[16] = colorState.pulseRepetition;
            quadMsg[17] = colorState.wallFilter;
        }
        quadMsg[18] = 0;
        quadMsg[19] = 0;
        quadMsg[20] = 0;
        quadMsg[21] = 0;
        quadMsg[22] = 0;
        quadMsg[23] = 0;
        byte[] packet = this.sendCmd(quadMsg, 24);
        return packet;
    }

    /**
     * Encodes the five pulsed-wave nodes into pwState and a 24-entry packet. Returns null when the
     * volume node is missing or nothing is flagged; only the volume node is null-checked. The gate
     * line is the volume node's getSampleRate, mirrored when flipped: with depth 128 and a sample
     * rate of 30 it becomes 97.
     */
    public byte[] encodePulsedWave(ScanSession scanSession) {
        // get PW settings
        VolumeParam pwVolume = (VolumeParam)scanSession.lookupNode(PowerParam.PW_VOLUME.toString());
        SteerParam pwSteer = (SteerParam)scanSession.lookupNode(PowerParam.PW_STEER.toString());
        GainParam pwGain = (GainParam)scanSession.lookupNode(PowerParam.PW_GAIN.toString());
        PrfParam pwPrf = (PrfParam)scanSession.lookupNode(PowerParam.PW_PRF.toString());
        DynamicRangeParam pwDynamicRange = (DynamicRangeParam)scanSession.lookupNode(PowerParam.PW_DYNAMIC_RANGE.toString());


        if (pwVolume == null)
            return null;

        // if no settings are changed, don't send anything
        if (!pwVolume.flag() && !pwSteer.flag() && !pwGain.flag() && !pwPrf.flag() && !pwDynamicRange.flag())
            return null;
        else if (flipped)
            pwState.pwLine = (depth - 1) - pwVolume.getSampleRate();
        else
            pwState.pwLine = pwVolume.getSampleRate();
        // sampleSpacing holds the band that bandOf returns for the frame count, not the raw count.
        pwState.sampleSpacing = pwVolume.bandOf(pwVolume.getFrameCount());
        pwState.sampleVolume = pwVolume.getBlockCount();

        if (pwVolume.flag())
            pwVolume.deactivate();


        // set new PW steer
        pwState.pwSteer = pwSteer.getEnd();
        // clear dirty if appropriate
        if (pwSteer.flag())
            pwSteer.deactivate();

        // set new PW dynamic range
        pwState.pwDynamicRange = pwDynamicRange.getWidth();
        // clear dirty if appropriate
        if (pwDynamicRange.flag())
            pwDynamicRange.deactivate();


        // set new PW gain
        pwState.pwGain = pwGain.getMid();
        // clear dirty if appropriate
        if (pwGain.flag())
            pwGain.deactivate();

        // set new PW PRF
        pwState.pwPrf = pwPrf.getColumns();
        // clear dirty if appropriate
        if (pwPrf.flag())
            pwPrf.deactivate();

        int[] gateMsg = new int[24];
        gateMsg[0] = 85;
        gateMsg[1] = 170;
        gateMsg[2] = 255;
        gateMsg[3] = 0;
        gateMsg[4] = 24;
        gateMsg[5] = 0;
        gateMsg[6] = 48;
        gateMsg[7] = 0;
        gateMsg[8] = pwState.pwLine;
        gateMsg[9] = pwState.pwSteer;
        // Sample volume is halved with integer division before it is sent.
        gateMsg[10] = pwState.sampleVolume / 2;
        gateMsg[11] = pwState.sampleSpacing;
        gateMsg[12] = pwState.pwDynamicRange;
        gateMsg[13] = pwState.pwPrfCount;
        gateMsg[14] = pwState.pwGain;
        gateMsg[15] = pwState.pwPrf;
        gateMsg[16] = 0;
        gateMsg[17] = 0;
        gateMsg[18] = 0;
        gateMsg[19] = 0;
        gateMsg[20] = 0;
        gateMsg[21] = 0;
        gateMsg[22] = 0;
        gateMsg[23] = 0;

        byte[] packet = this.sendCmd(gateMsg, 24);
        return packet;
    }

    /**
     * Each watched node that is flagged sets its own hold counter to 8, and every hold above 0 is
     * decremented on each call. One change therefore yields packets carrying hold values 7, 6,
     * down to 0 on eight consecutive calls. With no heartbeat and every hold at 0, the method
     * returns before reading any node, so a new flag is first seen on a later heartbeat call.
     */
    public byte[] encodeImaging(ScanSession scanSession, boolean heartBeat) {
        if (!heartBeat && bModeState.holdCount <= 0 && bModeState.liveHold <= 0 && bModeState.gainHold <= 0 && bModeState.zoomHold <= 0 && bModeState.modeHold <= 0)
            // nothing changed recently and no heart beat is due
            return null;

        // if build_in_pa is changed
        BuildInPaOption buildInPaOption = (BuildInPaOption)scanSession.lookupNode(ParamKey.BUILD_IN_PA.toString());
        // The built-in PA node is optional; without it, enabled and holdCount keep their previous
        // values.
        if (buildInPaOption != null) {
            bModeState.enabled = buildInPaOption.isVisible();
            if (buildInPaOption.flag()) {
                buildInPaOption.deactivate();
                bModeState.holdCount = 8;
            }
            // Decrementing on the same call that set the hold means the first packet after a
            // change carries 7, not 8.
            if (bModeState.holdCount > 0)
                bModeState.holdCount--;
        }

        // if mode is changed:
        ModeOption modeOption = (ModeOption) scanSession.lookupNode(ParamKey.MODE.toString());
        if (modeOption != null) {
            if (modeOption.flag()) {
                modeOption.deactivate();
                bModeState.modeHold = 8;
            }
            if (bModeState.modeHold > 0)
                bModeState.modeHold--;
            //Set mode
            String modeS = modeOption.getTitle();

            // B and BM both map to 0; a title matching none of these leaves modeValue unchanged.
            if (modeS.equals(ImagingMode.MODE_B.toString()) || modeS.equals(ImagingMode.MODE_BM.toString()))
                bModeState.modeValue = 0;
            else if (modeS.equals(ImagingMode.MODE_BC.toString()))
                bModeState.modeValue = 1;
            else if (modeS.equals(ImagingMode.MODE_BP.toString()))
                bModeState.modeValue = 2;
            else if (modeS.equals(ImagingMode.MODE_BD.toString()))
                bModeState.modeValue = 3;
        }

        // if live is paused/started
        LiveOption liveOption = (LiveOption)scanSession.lookupNode(ParamKey.LIVE.toString());
        // The live, zoom and gain nodes are not null-checked and must exist in the session.
        bModeState.live = liveOption.isEnabled();
        if (liveOption.flag()) {
            liveOption.deactivate();
            bModeState.liveHold = 8;
        }
        if (bModeState.liveHold > 0)
            bModeState.liveHold--;

        // if zoom is changed:
        ZoomOption zoomOption = (ZoomOption)scanSession.lookupNode(ParamKey.ZOOM.toString());
        bModeState.zoom = zoomOption.getLimit();
        if (zoomOption.flag()) {
            zoomOption.deactivate();
            bModeState.zoomHold = 8;
        }
        if (bModeState.zoomHold > 0)
            bModeState.zoomHold--;

        // if gain is changed
        IntOption gainOption = (IntOption)scanSession.lookupNode(ParamKey.GAIN.toString());
        bModeState.gain = gainOption.getCount();
        if (gainOption.flag()) {
            gainOption.deactivate();
            bModeState.gainHold = 8;
        }
        if (bModeState.gainHold > 0)
            bModeState.gainHold--;

        // Entries 6 to 11 stay 0. From index 12 each setting is sent as a pair: its hold counter,
        // then its value.
        int[] resMsg = new int[24];
        resMsg[0] = 85;
        resMsg[1] = 170;
        resMsg[2] = 255;
        resMsg[3] = 0;
        resMsg[4] = 24;
        resMsg[5] = 0;
        resMsg[6] = 0;
        resMsg[7] = 0;
        resMsg[8] = 0;
        resMsg[9] = 0;
        resMsg[10] = 0;
        resMsg[11] = 0;
        resMsg[12] = bModeState.modeHold;
        resMsg[13] = bModeState.modeValue;
        resMsg[14] = bModeState.liveHold;
        resMsg[15] = bModeState.live ? 1 : 0;
        resMsg[16] = bModeState.gainHold;
        resMsg[17] = bModeState.gain;
        resMsg[18] = bModeState.zoomHold;
        resMsg[19] = bModeState.zoom;
        resMsg[20] = bModeState.holdCount;
        resMsg[21] = bModeState.enabled ? 1 : 0;
        resMsg[22] = 0;
        resMsg[23] = 0;

        byte[] packet = this.sendCmd(resMsg, 24);
        return packet;
    }

    /**
     * Runs all eight encoders on every call and joins their results with concat in this order,
     * which is also the order of the packets in the result. Each encoder yields null when it has
     * nothing to send. Each call also advances the imaging hold counters and deactivates the nodes
     * it encoded.
     */
    public byte[] encodeAll(ScanSession scanSession, boolean heartBeat) {
        byte[] packets = this.encodeImaging(scanSession, heartBeat);
        packets = this.concat(packets, this.encodeDisplayParams(scanSession));
        packets = this.concat(packets, this.encodeVGain(scanSession));
        packets = this.concat(packets, this.encodeTransducer(scanSession));
        packets = this.concat(packets, this.encodeColorPower(scanSession));
        packets = this.concat(packets, this.encodePulsedWave(scanSession));
        packets = this.concat(packets, this.encodeWifiChannel(scanSession));
        packets = this.concat(packets, this.encodeAp(scanSession));
        return packets;
    }

    /**
     * Encodes dynamic range, compound, focus and harmonic into a 24-entry packet, with booleans
     * sent as 1 or 0. Returns null when none of the four nodes is flagged; all four must exist.
     */
    public byte[] encodeDisplayParams(BaseDevice device) {
        // load display settings
        RangeSetting dynamicRange = (RangeSetting)device.lookupNode(ImageFeature.DYNAMIC_RANGE.toString());
        HarmonicSetting harmonic = (HarmonicSetting)device.lookupNode(ImageFeature.HARMONIC.toString());
        FocusSetting focus = (FocusSetting)device.lookupNode(ImageFeature.FOCUS.toString());
        FlagArraySetting compound = (FlagArraySetting)device.lookupNode(ImageFeature.COMPOUND.toString());

        if(!dynamicRange.flag() && !harmonic.flag() && !focus.flag() && !compound.flag()) {
            return null;
        } else {
            // set new dynamic range
            harmonicState.dynamicRange = dynamicRange.getCount();
            // clear dirty if appropriate
            if(dynamicRange.flag())
                dynamicRange.deactivate();

            // set new harmonic setting
            harmonicState.harmonic = harmonic.isRunning();
            // clear dirty if appropriate
            if(harmonic.flag())
                harmonic.deactivate();

            // set new focus
            harmonicState.focus = focus.getWidth();
            // clear dirty if appropriate
            if(focus.flag())
                focus.deactivate();

            // set new compound setting
            harmonicState.compound = compound.isValid();
            // clear dirty if appropriate
            if(compound.flag())
                compound.deactivate();

            int[] displayMsg = new int[24];
            displayMsg[0] = 85;
            displayMsg[1] = 170;
            displayMsg[2] = 255;
            displayMsg[3] = 0;
            displayMsg[4] = 24;
            displayMsg[5] = 0;
            displayMsg[6] = 16;
            displayMsg[7] = 0;
            displayMsg[8] = harmonicState.dynamicRange;
            // The packet order is dynamic range, compound, focus, harmonic, which differs from the
            // order in which the nodes are read.
            displayMsg[9] = harmonicState.compound ? 1 : 0;
            displayMsg[10] = harmonicState.focus;
            displayMsg[11] = harmonicState.harmonic ? 1 : 0;
            displayMsg[12] = 0;
            displayMsg[13] = 0;
            displayMsg[14] = 0;
            displayMsg[15] = 0;
            displayMsg[16] = 0;
            displayMsg[17] = 0;
            displayMsg[18] = 0;
            displayMsg[19] = 0;
            displayMsg[20] = 0;
            displayMsg[21] = 0;
            displayMsg[22] = 0;
            displayMsg[23] = 0;
            byte[] packet = this.sendCmd(displayMsg, 24);
            return packet;
        }
    }

    /**
     * Sends a 12-entry packet with the node's mode at index 9 when the transducer node is flagged;
     * the node must exist.
     */
    public byte[] encodeTransducer(ScanSession scanSession) {
        TransducerOption transducerOption = (TransducerOption)scanSession.lookupNode(ParamKey.TRANSDUCER.toString());
        if(!transducerOption.flag()) {
            return null;
        } else {
            int mode = transducerOption.getMode();
            transducerOption.deactivate();
            return this.sendCmd(new int[]{85, 170, 255, 0, 12, 0, 1, 0, 1, mode, 0, 0}, 12);
        }
    }

    /**
     * Sends the first eight VGain levels when the node is flagged; the node is deactivated before
     * its levels are read, and it must exist.
     */
    public byte[] encodeVGain(BaseDevice device) {
        VectorSetting vGain = (VectorSetting)device.lookupNode(ImageFeature.VGAIN.toString());
        if (!vGain.flag())
            return null;
        vGain.deactivate();

        int[] values = vGain.getLevels();
        // getLevels must return at least eight entries; they fill indexes 8 to 15.
        return this.sendCmd(new int[]{85, 170, 255, 0, 24, 0, 17, 0, values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], 0, 0, 0, 0, 0, 0, 0, 0}, 24);
    }

    /**
     * Sends the configured channel at index 8 of a 16-entry packet when the Wi-Fi node is flagged;
     * the node must exist.
     */
    public byte[] encodeWifiChannel(ScanSession scanSession) {
        WifiModule wifiModule = (WifiModule)scanSession.lookupNode(ProbeWifiKey.WIFI_CHANNEL.toString());
        if (!wifiModule.flag())
            return null;

        int channel = wifiModule.getConfiguredChannel();
        wifiModule.deactivate();
        return this.sendCmd(new int[]{85, 170, 255, 0, 16, 0, 129, 0, channel, 0, 0, 0, 0, 0, 0, 0}, 16);
    }

    /**
     * The color and pulsed-wave encoders read these values the next time they build a packet;
     * values already stored in pwState are not recomputed until that encoder runs again.
     */
    public void setOrientation(boolean flipped, int depth) {
        this.flipped = flipped;
        this.depth = depth;
    }

    /**
     * Each hold field counts down from 8 after its setting changes; holdCount is the hold that
     * pairs with enabled.
     */
    public static class BModeState {
        public boolean enabled;
        public int holdCount;
        public boolean live;
        public int liveHold;
        public int zoom;
        public int zoomHold;
        public int gain;
        public int gainHold;
        public int modeHold;
        public int modeValue;
    }

    public static class HarmonicState {
        public boolean harmonic;
        public int harmonicHold;
        public int dynamicRange;
        public int dynamicRangeHold;
        public int focus;
        public int focusHold;
        public boolean compound;
        public int compoundHold;
    }

    public static class ProbeState {
        public int channelCount;
        public int[] values = new int[8];
    }

    public static class ColorState {
        public int startLine;
        public int lineCount;
        public int colorFocus;
        public int colorScale;
        public int colorMode;
        public int colorGain;
        public int pulseRepetition;
        public int wallFilter;
        public int colorPrf;
        public int wallFilterIndex;
    }

    public static class PwState {
        public int pwLine;
        public int pwSteer;
        public int sampleVolume;
        public int sampleSpacing;
        public int pwDynamicRange;
        public int pwPrfCount;
        public int pwGain;
        public int pwPrf;
        public int pwSteerCount;
    }
}
