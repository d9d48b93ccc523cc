/*
 * Turns pending changes in a scan session's settings into the byte commands sent to the probe. A
 * heartbeat runs buildAll, which calls the control-bits, imaging, VGAIN, colour-power, PW and
 * Wi-Fi builders in that order and joins their results. A magnetic request builds one
 * variable-length packet instead. Each setting carries a dirty flag: a builder reads the current
 * values, clears the flags it consumes, and returns null when nothing it covers is pending or when
 * its call counter says to skip. The counters, the mirror settings from setOrientation and the
 * parameter structs persist across calls, so the output depends on the sequence of heartbeats as
 * well as on the current session.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ControlPacketBuilder extends ByteUtils {

    /**
     * When true, line indices in the colour and PW packets are mirrored against lineCount;
     * setOrientation sets both fields together.
     */
    public boolean inverted;
    public int lineCount;

    public ColorControlState colorParams = new ColorControlState();
    public ImagingParams imagingParams = new ImagingParams();
    public ModeParams modeParams = new ModeParams();
    public PwParams pwParams = new PwParams();
    /**
     * Call counters, one per periodic builder. Each is incremented on every call, including calls
     * that return null, so the send rate follows the heartbeat count rather than what was actually
     * sent.
     */
    public int dynCounter = 0;
    public int vgainCounter = 0;
    public int modeCounter = 0;
    public int wfCounter = 0;
    public int wifiCounter = 0;


    @Override
    public byte[] resolveName(ScanSession session, String name) {
        if (name.equals(Transport.CommandName.MAGNETIC_PARAMS_CONTROL.toString()
        )) {
            return buildMagneticControl(session);
        }
        if (name.equals(Transport.CommandName.HEART_BEAT.toString())) {
            return buildAll(session, true);
        }
        return null;
    }

    /**
     * Builds a 6-byte header (A5 5A, 16-bit big-endian total length, command byte, checksum)
     * followed by a payload. The list is edited with add-then-remove pairs, each of which
     * overwrites a single index.
     */
    public byte[] buildMagneticControl(BaseDevice device) {
        List<Byte> out = new ArrayList<>();
        out.add((byte) (0xA5 & 0xFF));
        out.add((byte) 0x5A);
        out.add((byte) 0x00);
        out.add((byte) 0x00);
        out.add((byte) 0x10);
        out.add((byte) 0x00);

        // data payload
        List<Byte> cmdData = new ArrayList<>();

        // magnetic read
        Settings2.BooleanOption magneticRead = (Settings2.BooleanOption) device.lookupNode(ConfigNode.ParamKey.MAGNETIC_READ.toString());
        // opLen is the total packet length, payload plus the 6 header bytes; for a read request it
        // is 2 + 6 = 8.
        int opLen = 0;
        if (magneticRead != null && magneticRead.flag()) {
            magneticRead.deactivate();
            cmdData = new ArrayList<>();
            cmdData.add((byte) 0);
            cmdData.add((byte) 0);
            int tmp = cmdData.size();
            opLen = tmp + 6;
            // Inserting at 0 and then removing index 1 keeps the payload at two bytes: the active
            // flag as 0 or 1, then a zero.
            if (!magneticRead.getActiveFlag()) {
                cmdData.add(0, (byte) 00);
            } else {
                cmdData.add(0, (byte) 01);
            }
            cmdData.remove(1);
        }


        // magnetic calibration set
        Settings2.ByteArrayOption magnetCalibrationSet = (Settings2.ByteArrayOption) device.lookupNode(ConfigNode.ParamKey.MAGNETIC_CALIBRATION_SET.toString());
        if (magnetCalibrationSet != null && magnetCalibrationSet.flag()) {
            magnetCalibrationSet.deactivate();
            int tmp;

            // A pending calibration set replaces any read payload built above. If both were
            // pending, both flags are cleared but only the calibration packet is built.
            cmdData.clear();
            if (magnetCalibrationSet.getLiveData() != null) {
                byte[] ts = magnetCalibrationSet.getLiveData();
                for (byte ele : ts) {
                    cmdData.add(ele);
                }
            }


            // Five zero bytes go in front of the live calibration data; with no live data the
            // payload is just these five bytes and opLen is 11.
            cmdData.add(0, (byte) 0);
            cmdData.add(0, (byte) 0);
            cmdData.add(0, (byte) 0);
            cmdData.add(0, (byte) 0);
            cmdData.add(0, (byte) 0);
            tmp = cmdData.size();
            opLen = tmp + 6;
            // Overwrites the command byte at index 4 with 0x11 to mark a calibration set instead
            // of 0x10.
            out.add(4, ((byte) 0x11));
            out.remove(5);

        }
        if (cmdData.size() == 0) {
            return null;
        }
        out.addAll(cmdData);


        //data len
        out.add(2, (byte) (((opLen & 0xFF00) >> 8) & 0xFF));
        out.remove(3);
        out.add(3, (byte) ((opLen) & 0xFF));
        out.remove(4);


        // The checksum is the negated low byte of the signed sum of all bytes while the checksum
        // slot is still zero, so the whole packet sums to 0 modulo 256. Example: A5 5A 00 08 10 00
        // 01 00 sums to 0x118, low byte 0x18, checksum 0xE8.
        long sum = 0;
        byte checksum = 0;
        for (int i = 0; i < out.size(); i++) {
            sum += out.get(i);
        }
        checksum = (byte) (sum & 0xFF);
        checksum = (byte) (0 - checksum);

        // Replaces the zero placeholder at index 5 with the checksum.
        out.add(5, checksum);
        out.remove(6);
        byte[] byteArray = new byte[out.size()];

        // 遍历List并转换为byte数组
        for (int i = 0; i < out.size(); i++) {
            byteArray[i] = out.get(i); // 将Byte对象转换为byte基本类型
        }
        return byteArray;
    }

    /**
     * Builds the 16-byte colour/power packet (58 85). It runs on even-numbered calls, needs the
     * colour-gain node to exist and treats the other five nodes as non-null, and needs at least
     * one of the six to be flagged. The mode flag is read here but cleared by buildAll.
     */
    public byte[] buildColorPowerPacket(ScanSession session) {
        // 每两次构建一次
        ++modeCounter;
        if (modeCounter % 2 != 0) {
            return null;
        }

        PulseParams.ColorGainParam colorGain = (PulseParams.ColorGainParam) session.lookupNode(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString());
        PulseParams.ColorFocusParam colorFocus = (PulseParams.ColorFocusParam) session.lookupNode(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString());
        PulseParams.ColorPrfParam colorPrf = (PulseParams.ColorPrfParam) session.lookupNode(ConfigNode.ColorParam.COLOR_POWER_PRF.toString());
        PulseParams.WallFilterParam wallFilter = (PulseParams.WallFilterParam) session.lookupNode(ConfigNode.ColorParam.COLOR_POWER_WF.toString());
        PulseParams.QuadrangleParam quadrangle = (PulseParams.QuadrangleParam) session.lookupNode(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString());
        Settings2.ModeOption mode = (Settings2.ModeOption) session.lookupNode(ConfigNode.ParamKey.MODE.toString());

        if (colorGain == null) {
            return null;
        }
        if (!(colorGain.flag() || colorFocus.flag() || colorPrf.flag() || wallFilter.flag() || quadrangle.flag() || mode.flag())) {
            return null;
        }

        // Each field copies one getter exactly as it stands, and each flag is cleared after its
        // value has been taken.
        modeParams.wallFilter = colorGain.getHeight();
        if (colorGain.flag()) {
            colorGain.deactivate();
        }
        modeParams.gain = colorFocus.getRows();
        if (colorFocus.flag()) {
            colorFocus.deactivate();
        }
        modeParams.prf = colorPrf.getColumns();
        if (colorPrf.flag()) {
            colorPrf.deactivate();
        }
        modeParams.wf = wallFilter.getMin();
        if (wallFilter.flag()) {
            wallFilter.deactivate();
        }
        modeParams.scaleLow = quadrangle.getVersion();
        modeParams.scaleHigh = quadrangle.getColStride();
        modeParams.startRow = quadrangle.getRowStride();
        // The row count is the inclusive span from row stride to timeout: 10 to 49 gives 40 rows.
        // Bytes 4 and 5 carry start and count halved, here 5 and 20.
        modeParams.rowCount = quadrangle.getTimeout() - quadrangle.getRowStride() + 1;
        modeParams.transducerIndex = quadrangle.getChannels();
        // With a codec, the raw channel index is replaced by codec.map of the channel ratio and
        // the transducer level; the level is 0 when no transducer node exists.
        if (codec != null) {
            Settings2.TransducerOption transducer = (Settings2.TransducerOption) session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
            int energy = 0;
            if (transducer != null) {
                energy = transducer.getLevelValue();
            }

            float offset = quadrangle.ratioOf(quadrangle.getChannels());
            int band = codec.map(offset, energy);
            modeParams.transducerIndex = band;
        }
        if (quadrangle.flag()) {
            quadrangle.deactivate();
        }
        String modeTitle = mode.getDescription();
        // BC maps to 0 and BP to 1. Any other description keeps the mode from the previous packet,
        // because modeParams persists.
        if (modeTitle.equals(ConfigNode.ImagingMode.MODE_BC.toString())) {
            modeParams.mode = 0;
        } else if (modeTitle.equals(ConfigNode.ImagingMode.MODE_BP.toString())) {
            modeParams.mode = 1;
        }

        byte[] out = new byte[16];
        out[0] = 0x58;
        out[1] = (byte) (0x85);
        out[2] = 0x0;
        out[3] = (byte) 0;
        out[4] = (byte) (modeParams.startRow / 2);
        out[5] = (byte) (modeParams.rowCount / 2);
        out[6] = (byte) (modeParams.gain);

        out[7] = (byte) (modeParams.transducerIndex);
        out[8] = (byte) (modeParams.mode);

        out[9] = (byte) modeParams.wallFilter;
        out[10] = (byte) modeParams.prf;
        out[11] = (byte) modeParams.wf;
        // When inverted, the low/high line range is mirrored and swapped so min stays at or below
        // max, then clamped to 0..lineCount-1. Example: lineCount 128 with range 20..60 gives
        // 67..107.
        if (inverted) {
            int min = lineCount - 1 - modeParams.scaleHigh;
            int max = lineCount - 1 - modeParams.scaleLow;
            if (min < 0) {
                min = 0;
            }
            if (max > lineCount - 1) {
                max = lineCount - 1;
            }
            out[12] = (byte) (min);
            out[13] = (byte) (max);
        } else {
            out[12] = (byte) modeParams.scaleLow;
            out[13] = (byte) (modeParams.scaleHigh);
        }


        out[14] = 0;
        out[15] = 0;

        // Byte 15 is set so that all 16 signed bytes sum to 0 modulo 256, the same rule as the
        // magnetic packet.
        int total = 0;
        for (int i = 0; i < 16; i++) {
            total += out[i];
        }
        total = 0 - total;
        out[15] = (byte) (total & 0xFF);
        return out;
    }

    /**
     * Builds the 16-byte PW packet (59 95) on even-numbered calls, when the volume node exists and
     * any of the five PW settings is flagged. The steer, gain, PRF and dynamic-range nodes are
     * treated as non-null.
     */
    public byte[] buildPwPacket(ScanSession session) {
        // 每两次构建一次
        ++wfCounter;
        if (wfCounter % 2 != 0) {
            return null;
        }


        PulseParams.VolumeParam volume = (PulseParams.VolumeParam) session.lookupNode(ConfigNode.PowerParam.PW_VOLUME.toString());
        PulseParams.SteerParam steer = (PulseParams.SteerParam) session.lookupNode(ConfigNode.PowerParam.PW_STEER.toString());
        PulseParams.GainParam gain = (PulseParams.GainParam) session.lookupNode(ConfigNode.PowerParam.PW_GAIN.toString());
        PulseParams.PrfParam prf = (PulseParams.PrfParam) session.lookupNode(ConfigNode.PowerParam.PW_PRF.toString());
        PulseParams.DynamicRangeParam dynamicRange = (PulseParams.DynamicRangeParam) session.lookupNode(ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString());

        if (volume == null) {
            return null;
        }

        if (!(volume.flag() || steer.flag() || gain.flag() || prf.flag() || dynamicRange.flag())) {
            return null;
        }


        // Example: lineCount 128 with sample rate 30 gives a mirrored start line of 97.
        if (inverted) {
            pwParams.startLine = lineCount - 1 - volume.getSampleRate();
        } else {
            pwParams.startLine = volume.getSampleRate();
        }
        pwParams.volume = volume.bandOf(volume.getFrameCount());
        pwParams.gain = volume.getBlockCount();
        if (volume.flag()) {
            volume.deactivate();
        }
        pwParams.steer = steer.getEnd();
        // When a codec is present, steer is replaced by the codec's band for the steer offset and
        // the transducer level.
        if (codec != null) {
            Settings2.TransducerOption transducer = (Settings2.TransducerOption) session.lookupNode(ConfigNode.ParamKey.TRANSDUCER.toString());
            int energy = 0;
            if (transducer != null) {
                energy = transducer.getLevelValue();
            }
            float offset = steer.offsetOf(steer.getEnd());
            int band = codec.map(offset, energy);
            pwParams.steer = band;
        }
        if (steer.flag()) {
            steer.deactivate();
        }
        pwParams.dynamicRange = dynamicRange.getWidth();
        if (dynamicRange.flag()) {
            dynamicRange.deactivate();
        }

        pwParams.pwGain = gain.getMid();
        if (gain.flag()) {
            gain.deactivate();
        }

        pwParams.prf = prf.getColumns();
        if (prf.flag()) {
            prf.deactivate();
        }

        byte[] out = new byte[16];
        out[0] = 0x59;
        out[1] = (byte) (0x95);
        out[2] = 0x0;
        out[3] = (byte) 0;
        // startLine is already mirrored when inverted.
        out[4] = (byte) pwParams.startLine;


        out[5] = (byte) (pwParams.steer);
        // Gain is halved before truncation, so 200 is sent as 100.
        out[6] = (byte) ((pwParams.gain / 2) & 0xFF);
        out[7] = (byte) (pwParams.volume);

        out[8] = (byte) (pwParams.dynamicRange);
        // reserved is not assigned in this class, so it is sent as whatever the field holds, 0 by
        // default.
        out[9] = (byte) (pwParams.reserved);
        out[10] = (byte) pwParams.pwGain;
        out[11] = (byte) pwParams.prf;
        out[12] = (byte) 0;
        out[13] = 0;
        out[14] = 0;
        out[15] = 0;

        // Byte 15 brings the signed byte sum to 0 modulo 256.
        int total = 0;
        for (int i = 0; i < 16; i++) {
            total += out[i];
        }
        total = 0 - total;
        out[15] = (byte) (total & 0xFF);
        return out;
    }

    /**
     * Runs every builder once per heartbeat, so each counter advances on each call. Imaging,
     * colour and PW can go out on every second heartbeat, Wi-Fi on every fourth and VGAIN on every
     * fifth, each only when its settings are flagged. The control word comes first whenever flag
     * is true and a mode node exists.
     */
    public byte[] buildAll(ScanSession session, boolean flag) {


        byte[] bc_mode = buildControlBits(session, flag);

        byte[] imaging = buildImagingPacket(session);
        byte[] vgain = buildVgainPacket(session);
        byte[] power = buildColorPowerPacket(session);
        byte[] pw = buildPwPacket(session);
        byte[] wifi = buildWifiChannelPacket(session);
        byte[] out = concat(bc_mode, imaging);
        out = concat(out, vgain);
        out = concat(out, power);
        out = concat(out, pw);
        out = concat(out, wifi);

        // The mode's dirty flag is cleared only after every builder has had the chance to read it.
        // Mended: it was cleared on the calls the colour builder skips too, so half the colour and
        // power switches never reached the probe; now only on the calls that builder runs.
        Settings2.ModeOption mode = (Settings2.ModeOption) session.lookupNode(ConfigNode.ParamKey.MODE.toString());
        // buildColorPowerPacket has just incremented modeCounter, so an even value means that
        // builder passed its rate gate on this call.
        if (mode != null && mode.flag() && modeCounter % 2 == 0) {
            mode.deactivate();
        }

        return out;
    }

    /**
     * Builds the 16-byte imaging packet (5F F5) on even-numbered calls, when the dynamic-range
     * node exists and at least one imaging setting was flagged. Focus, compound and harmonic nodes
     * are treated as non-null; biopsy enhance is optional, and when it is absent the previous
     * biopsy byte is reused.
     */
    public byte[] buildImagingPacket(ScanSession session) {
        // 每2次构建一次
        ++dynCounter;
        if (dynCounter % 2 != 0) {
            return null;
        }
        // dynamic range struct
        SettingTypes.RangeSetting dynamicRange =
                (SettingTypes.RangeSetting) session.lookupNode(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString());
        if (dynamicRange == null) {
            return null;
        }

        boolean changed = false;
        imagingParams.dynamicRange = dynamicRange.getCount();
        if (dynamicRange.flag()) {
            dynamicRange.deactivate();
            changed = true;
        }

        //BC focus struct
        SettingTypes.FocusSetting bcFocus =
                (SettingTypes.FocusSetting) session.lookupNode(ConfigNode.ImageFeature.FOCUS.toString());
        imagingParams.focus = bcFocus.getWidth();
        if (bcFocus.flag()) {
            bcFocus.deactivate();
            changed = true;
        }

        //compound struct
        SettingTypes.FlagArraySetting compound =
                (SettingTypes.FlagArraySetting) session.lookupNode(ConfigNode.ImageFeature.COMPOUND.toString());
        imagingParams.compound = compound.isValid();
        if (compound.flag()) {
            compound.deactivate();
            changed = true;
        }
        // harmonic struct
        SettingTypes.HarmonicSetting harmonic =
                (SettingTypes.HarmonicSetting) session.lookupNode(ConfigNode.ImageFeature.HARMONIC.toString());
        imagingParams.harmonic = harmonic.isRunning();
        if (harmonic.flag()) {
            harmonic.deactivate();
            changed = true;
        }
        // biopsy enhance struct
        SettingTypes.AngleSetting biopsyEnhance =
                (SettingTypes.AngleSetting) session.lookupNode(ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString());
        if (biopsyEnhance != null) {
            boolean enhancement_enable = biopsyEnhance.isEnabled();
            int enhancent_value = (int) (biopsyEnhance.getPeakLevel());
            if (!enhancement_enable) {
                // Biopsy byte: bit 7 enables, and the low 7 bits carry the peak level. Level 45
                // enabled gives 0xAD; level 200 is masked to 72 and gives 0xC8.
                imagingParams.biopsy = (byte) 0x00 & 0xFF;
            } else {
                imagingParams.biopsy = (byte) (enhancent_value & 0x7F) | 0x80;
            }
            if (biopsyEnhance.flag()) {
                biopsyEnhance.deactivate();
                changed = true;
            }
        }
        if (!changed) {
            return null;
        }

        // Layout: byte 5 biopsy, 6 dynamic range, 8 compound, 10 harmonic, 11 focus, 15 checksum;
        // all other bytes stay zero.
        byte[] out = new byte[16];
        out[0] = 0x5f;
        out[1] = (byte) 0xf5;
        out[2] = 0;

        out[3] = 0;

        out[4] = (byte) 0;
        out[5] = (byte) (imagingParams.biopsy & 0xFF);

        out[6] = (byte) imagingParams.dynamicRange;
        out[7] = 0;
        out[8] = 0;

        if (imagingParams.compound) {
            out[8] = (byte) 0x1;
        }

        out[9] = 0;
        out[10] = 0;
        if (imagingParams.harmonic) {
            out[10] = (byte) 0x1;
        }


        out[11] = (byte) (imagingParams.focus);
        out[12] = 0;
        out[13] = 0;
        out[14] = 0;
        out[15] = 0;

        int total = 0;
        for (int i = 0; i < 16; i++) {
            total += out[i];
        }
        total = 0 - total;
        out[15] = (byte) (total & 0xFF);
        return out;
    }


    /**
     * Builds the 4-byte control word, 5A A5 followed by two bit-field bytes. It returns null when
     * flag is false or no mode node exists, and treats the live, zoom and gain nodes as non-null.
     * Each of those three, when flagged, starts an 8-packet countdown in colorParams that persists
     * across heartbeats.
     */
    public byte[] buildControlBits(ScanSession session, boolean flag) {
        if (!flag)
            return null;
        Settings2.ModeOption mode = (Settings2.ModeOption) session.lookupNode(ConfigNode.ParamKey.MODE.toString());

        if (mode == null) {
            return null;
        }


        String modeTitle = mode.getTitle();

        // BC and BP both map to 2 and BD to 3; any other title gives 0.
        colorParams.mode = 0;

        if (modeTitle.equals(ConfigNode.ImagingMode.MODE_BC.toString())) {
            colorParams.mode = 2;
        } else if (modeTitle.equals(ConfigNode.ImagingMode.MODE_BP.toString())) {
            colorParams.mode = 2;
        } else if (modeTitle.equals(ConfigNode.ImagingMode.MODE_BD.toString())) {
            colorParams.mode = 3;
        }

        Settings2.LiveOption live = (Settings2.LiveOption) session.lookupNode(ConfigNode.ParamKey.LIVE.toString());
        colorParams.live = live.isEnabled();
        if (live.flag()) {
            live.deactivate();
            colorParams.liveFrames = 8;
        }
        Settings2.ZoomOption zoom = (Settings2.ZoomOption) session.lookupNode(ConfigNode.ParamKey.ZOOM.toString());

        colorParams.depth = zoom.getLimit();
        if (zoom.flag()) {
            zoom.deactivate();
            colorParams.zoomFrames = 8;
        }

        Settings2.IntOption gain = (Settings2.IntOption) session.lookupNode(ConfigNode.ParamKey.GAIN.toString());
        colorParams.gain = gain.getCount();
        if (gain.flag()) {
            gain.deactivate();
            colorParams.gainFrames = 8;
        }

        byte[] base = new byte[4];
        base[0] = (byte) 0x5A;
        base[1] = (byte) 0xA5;
        base[2] = 0;
        base[3] = 0;

        // Byte 2 holds: mode shifted left by 2, depth in the low 3 bits, bit 4 during the zoom
        // countdown, bit 5 once the live countdown has ended, bit 6 from the built-in PA option,
        // and bit 7 while live. Mode 2 with depth 3 and live on gives 0x8B before bits 4 to 6.
        base[2] |= ((colorParams.mode) & 0xFF) << 2;

        if (colorParams.live) {
            base[2] |= 1 << 7;
        }


        // Bit 5 is clear for the 8 packets after a live change and set otherwise.
        if (colorParams.liveFrames > 0) {
            --colorParams.liveFrames;
        } else {
            base[2] |= 1 << 5;
        }

        base[2] |= (colorParams.depth) & 7;

        if (colorParams.zoomFrames > 0) {
            base[2] |= 1 << 4;
            --colorParams.zoomFrames;
        }


        // Byte 3 carries gain in its low 7 bits, with bit 7 marking the 8 packets after a gain
        // change; gain 150 is sent as 22.
        base[3] |= (colorParams.gain) & 127;

        if (colorParams.gainFrames > 0) {
            base[3] |= 1 << 7;
            --colorParams.gainFrames;
        }

        byte brSwitch = base[2];
        Settings2.BuildInPaOption zxkg = (Settings2.BuildInPaOption) session.lookupNode(ConfigNode.ParamKey.BUILD_IN_PA.toString());

        // Bit 6 follows the PA option's visibility. Mode and depth never reach bit 6, so it stays
        // clear when the node is absent.
        if (zxkg != null) {
            if (zxkg.isVisible()) {
                brSwitch |= 1 << 6;
            } else {
                brSwitch &= (~(1 << 6));
            }
        }
        base[2] = brSwitch;

        return base;
    }

    /**
     * Packs eight band levels, each truncated to its low byte, into bytes 4 to 11 of a 16-byte
     * packet (5E E5) when the VGAIN setting is flagged. Byte 15 balances the byte sum to 0 modulo
     * 256.
     */
    public byte[] buildVgainPacket(ScanSession session) {
        // 每5次构建一次
        ++vgainCounter;
        // Sent on every fifth call only. getLevels() must hold at least 8 bands.
        if (vgainCounter % 5 != 0) {
            return null;
        }

        SettingTypes.VectorSetting vgain = (SettingTypes.VectorSetting) session.lookupNode(ConfigNode.ImageFeature.VGAIN.toString());
        if (vgain == null || !vgain.flag()) {
            return null;
        }
        vgain.deactivate();
        int[] bands = vgain.getLevels();
        byte out[] = new byte[16];
        out[0] = 0x5e;
        out[1] = (byte) 0xe5;
        out[2] = 0x0;
        out[3] = 0x0;
        out[4] = ((byte) bands[0]);
        out[5] = ((byte) bands[1]);
        out[6] = ((byte) bands[2]);
        out[7] = ((byte) bands[3]);
        out[8] = ((byte) bands[4]);
        out[9] = ((byte) bands[5]);
        out[10] = ((byte) bands[6]);
        out[11] = ((byte) bands[7]);
        out[12] = 0x0;
        out[13] = 0x0;
        out[14] = 0x0;
        out[15] = 0x0;
        int total = 0;
        for (int i = 0; i < 16; i++) {
            total += out[i];
        }
        total = 0 - total;
        out[15] = ((byte) (total & 255));
        return out;
    }

    /**
     * On every fourth call, sends the configured channel as the 4-byte packet 5C C5, channel, 0
     * when the Wi-Fi node is flagged. Unlike the 16-byte packets, it carries no checksum.
     */
    public byte[] buildWifiChannelPacket(ScanSession session) {
        // 每4次构建一次
        ++wifiCounter;
        if (wifiCounter % 4 != 0) {
            return null;
        }
        WifiChannels.WifiModule wifi = (WifiChannels.WifiModule) session.lookupNode(ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString());
        if (wifi == null) {
            return null;
        }
        if (!wifi.flag()) {
            return null;
        }

        int current = wifi.getConfiguredChannel();
        wifi.deactivate();
        byte[] out = new byte[4];
        out[0] = 0x5C;
        out[1] = (byte) 0xc5;
        out[2] = (byte) current;
        out[3] = (byte) 0x0;
        return out;

    }

    /**
     * Records the mirroring used by later colour and PW packets. It flags no setting, so the
     * change reaches the probe with the next colour or PW packet that a settings change triggers.
     */
    public void setOrientation(boolean inverted, int lineCount) {
        this.inverted = inverted;
        this.lineCount = lineCount;
    }


    /**
     * Control-word state kept between heartbeats; liveFrames, gainFrames and zoomFrames are the
     * countdowns started by live, gain and zoom changes.
     */
    public static class ColorControlState {
        public int mode;
        public boolean live;
        public int liveFrames;
        public int gain;
        public int gainFrames;
        public int depth;
        public int zoomFrames;
    }

    public static class ImagingParams {
        public int dynamicRange;
        public int focus;
        public boolean compound;
        public int biopsy;
        public boolean harmonic;
        public boolean enhanced;
    }

    public static class ExtraParams {
        public int[] values;
        public boolean enabled;

        public ExtraParams() {
            this.values = new int[8];
        }
    }

    /**
     * Last values placed in the colour packet. Fields persist, so a value that is not reassigned
     * on a call, such as mode, carries over.
     */
    public static class ModeParams {
        public int startRow;
        public int rowCount;
        public int gain;
        public int wallFilter;
        public int transducerIndex;
        public int mode;
        public int scaleLow;
        public int scaleHigh;
        public int prf;
        public int wf;
    }

    public static class PwParams {
        public int startLine;
        public int steer;
        public int gain;
        public int volume;
        public int dynamicRange;
        public int reserved;
        public int spare;
        public int pwGain;
        public int prf;
    }


}
