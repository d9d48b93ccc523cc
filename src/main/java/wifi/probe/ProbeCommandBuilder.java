/*
 * Builds the byte frame sent to the probe. resolveName calls buildFrame, which first uses
 * loadParams to pick the parameter node map for the session's current channel. It then appends one
 * packet per parameter group in a fixed order. Each packet is an int array with a 5A A5 header,
 * its total entry count at index 5, a command byte at index 7, and a checksum that sealChecksumAt
 * writes into index 6. Most builders emit a packet only when their nodes are flagged as changed,
 * and they clear those flags; live and mode instead repeat for several frames through hold
 * counters in liveState.
 */
package wifi.probe;

import java.util.Map;
import java.util.Objects;

public class ProbeCommandBuilder extends ByteUtils {
    /**
     * Command codes written at index 7 of a packet, except handshake, which handshakePacket writes
     * at index 2; handshake and sync are both -1, whose low byte is 0xFF.
     */
    public static final byte handshake = -1; // 握手
    public static final byte heartBeat = 0x00; // 心跳
    public static final byte live = 0x10; // live选项
    public static final byte imageUnit = 0x11; // image unit选项
    public static final byte mode = 0x12; // 模式选择
    public static final byte gain = 0x21; // 增益值设定
    public static final byte zoom = 0x22; // 局部缩放命令
    public static final byte harmonic = 0x28; // 动参配置
    public static final byte vgain = 0x29; // vgain配置
    public static final byte color_power = 0x30; // 彩参配置
    public static final byte pw = 0x40; // 频参配置
    public static final byte sync = -1; // 同步命令
    public static final byte wifi_channel = 0x60; // wifi channel状态设置
    public static final byte probe_sn = 0x61; // Probe sn状态设置


    /**
     * Set by configure; when true, colorPowerPacket and pwPacket reflect each position p as
     * transGateCount - 1 - p.
     */
    public boolean isMirrorReverse;
    public int transGateCount;
    /**
     * params points at whichever map loadParams chose last, or is null; every packet builder
     * except handshakePacket and heartBeatPacket reads its nodes from it.
     */
    public Map<String, ConfigNode> params, imageParams, colorParams;

    /**
     * These state objects keep the last values sent across frames; liveState also carries the live
     * and mode hold counters.
     */
    public FrameEncoder.BModeState liveState = new FrameEncoder.BModeState(); // live、增益、缩放、模式状态
    public FrameEncoder.HarmonicState harmonicState = new FrameEncoder.HarmonicState(); // 动参
    public FrameEncoder.ProbeState extraState = new FrameEncoder.ProbeState(); // 额外的state
    public FrameEncoder.ColorState colorPowerState = new FrameEncoder.ColorState(); // 彩参数据
    public FrameEncoder.PwState pwState = new FrameEncoder.PwState(); // 频参数据

    @Override
    public byte[] resolveName(ScanSession session, String name) {
        // Whatever the name, the result is the full frame from buildFrame, which also consumes
        // pending change flags.
        return buildFrame(session, Objects.equals(name, Transport.CommandName.HEART_BEAT.toString()));
    }

    // 选填的参数
    public void configure(boolean isMirror, int transGateCount) {
        // Until configure runs, isMirrorReverse is false and transGateCount is 0, so no reflection
        // happens.
        this.isMirrorReverse = isMirror;
        this.transGateCount = transGateCount;
    }

    /**
     * Writes the negated low byte of the sum of the first len entries into index 6, the checksum
     * slot. When len > 6, the value already at index 6 is part of that sum.
     */
    public byte[] sealChecksum(int[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            // The sum here is an int, while sealChecksumAt sums into a byte; since only the low
            // byte is kept, both give the same checksum for the same entries.
            sum += (int) data[i];
        }
        data[6] = (0 - sum) & 0xFF; // checksum
        return PacketUtil.toBytes(data);
    }

    /**
     * Sums the first len entries into a byte, which wraps modulo 256 at each step, and stores the
     * negated low byte at checkSumIndex. Every caller leaves index 6 at zero before sealing, so
     * the low bytes of all entries then add to 0 modulo 256. Example for handshakePacket: 90 - 91
     * - 1 + 8 - 1 = 5, so index 6 gets 0xFB.
     */
    public byte[] sealChecksumAt(int[] data, int len, int checkSumIndex) {
        byte sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
        }
        data[checkSumIndex] = (0 - sum) & 0xFF; // checksum
        return PacketUtil.toBytes(data);
    }

    /**
     * Casts the session to ImageController, so a session of any other type throws
     * ClassCastException. Channel 0 loads node map 0 and returns 0x00, and channel 1 loads map 1
     * and returns 0x01. Any other channel sets params to null and returns 0. The returned id is
     * passed as probeNum to the per-mode packets.
     */
    public byte loadParams(ScanSession session){
        ImageController uiController = (ImageController) session;
        byte probeId = 0;
        // 获取模式
        int curMode = uiController.getChannel();
        if (curMode == 0) { // 0 B模式
            imageParams = session.getNodeMap(0);
            params = imageParams;
            probeId = 0x00;
        } else if (curMode == 1) { // 彩超模式
            colorParams = session.getNodeMap(1);
            params = colorParams;
            probeId = 0x01;
        } else {
            params = null;
        }
        return probeId;
    }

    /**
     * Returns null unless at least one of the five color nodes is flagged. Otherwise it copies the
     * current value of all five, flagged or not, into colorPowerState, so unchanged values are
     * resent alongside the changed one, and clears only the flags that were set.
     */
    public byte[] colorPowerPacket(byte probeNum) {
        PulseParams.ColorGainParam colorGain = (PulseParams.ColorGainParam) params.get(ConfigNode.ColorParam.COLOR_POWER_GAIN.toString());
        PulseParams.ColorFocusParam colorFocus = (PulseParams.ColorFocusParam) params.get(ConfigNode.ColorParam.COLOR_POWER_FOCUS.toString());
        PulseParams.ColorPrfParam colorPulsePri = (PulseParams.ColorPrfParam) params.get(ConfigNode.ColorParam.COLOR_POWER_PRF.toString());
        PulseParams.WallFilterParam wallFilter = (PulseParams.WallFilterParam) params.get(ConfigNode.ColorParam.COLOR_POWER_WF.toString());
        PulseParams.QuadrangleParam quadrangleParam = (PulseParams.QuadrangleParam) params.get(ConfigNode.ColorParam.COLOR_POWER_QUADRANGLE.toString());

        if (!colorGain.flag() && !colorFocus.flag() && !colorPulsePri.flag() && !wallFilter.flag() && !quadrangleParam.flag()) {
            return null;
        } else {
            colorPowerState.colorGain = colorGain.getHeight();
            if (colorGain.flag()) colorGain.deactivate();
            colorPowerState.colorFocus = colorFocus.getRows();
            if (colorFocus.flag()) colorFocus.deactivate();
            colorPowerState.colorPrf = colorPulsePri.getColumns();
            if (colorPulsePri.flag()) colorPulsePri.deactivate();
            colorPowerState.wallFilterIndex = wallFilter.getMin(); // 壁滤
            if (wallFilter.flag()) wallFilter.deactivate();

            colorPowerState.pulseRepetition = quadrangleParam.getVersion();
            colorPowerState.wallFilter = quadrangleParam.getColStride();
            colorPowerState.startLine = quadrangleParam.getRowStride();
            // The count includes both ends: a timeout of 100 and a row stride of 20 give 81 lines.
            colorPowerState.lineCount = quadrangleParam.getTimeout() - quadrangleParam.getRowStride() + 1;
            colorPowerState.colorScale = quadrangleParam.getChannels();
            if (quadrangleParam.flag()) quadrangleParam.deactivate();

            String curMode = ((Settings2.ModeOption) params.get(ConfigNode.ParamKey.MODE.toString())).getDescription();
            // A mode other than BC or BP leaves colorMode at the value from the previous packet,
            // which is 0 on first use.
            if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_BC.toString()))
                colorPowerState.colorMode = 0; // BC
            else if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_BP.toString())) {
                colorPowerState.colorMode = 1; // BP
            }

            // There are 24 entries, matching 0x18 at index 5, and two-byte values go high byte
            // first. With mirroring, start and end swap and are reflected: with transGateCount
            // 128, start 10 (pulseRepetition) and end 40 (wallFilter) go out as start 87 and end
            // 117, keeping start below end.
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x18,
                    0x00,
                    color_power,
                    probeNum, // 0x00为B, 0x01为彩超
                    (byte) colorPowerState.colorFocus, // 彩超聚点
                    (byte) colorPowerState.colorGain,  // 彩色增益
                    (byte) colorPowerState.colorMode,  // 彩色模式 0为BC, 1为BP
                    (byte) colorPowerState.colorPrf,  // 彩色PRF
                    (byte) colorPowerState.colorScale, // 彩色尺度
                    (byte) colorPowerState.wallFilterIndex,  // 壁滤
                    0x00,
                    // 镜像时起止位置互换
                    (byte) (((isMirrorReverse ? (transGateCount - 1 - colorPowerState.wallFilter) : colorPowerState.pulseRepetition) & 0xFF00) >> 8),
                    (byte) ((isMirrorReverse ? (transGateCount - 1 - colorPowerState.wallFilter) : colorPowerState.pulseRepetition) & 0xFF),
                    (byte) (((isMirrorReverse ? (transGateCount - 1 - colorPowerState.pulseRepetition) : colorPowerState.wallFilter) & 0xFF00) >> 8),
                    (byte) ((isMirrorReverse ? (transGateCount - 1 - colorPowerState.pulseRepetition) : colorPowerState.wallFilter) & 0xFF),
                    (byte) ((colorPowerState.startLine & 0xFF00) >> 8),
                    (byte) ((colorPowerState.startLine & 0xFF)),
                    (byte) ((colorPowerState.lineCount & 0xFF00) >> 8),
                    (byte) ((colorPowerState.lineCount & 0xFF)),
            };
            return sealChecksumAt(data, data.length, 6);
        }
    }

    /**
     * Same pattern as colorPowerPacket: null unless one of the six PW nodes is flagged; otherwise
     * every value is refreshed from its node and only the set flags are cleared.
     */
    public byte[] pwPacket(byte probeNum) {
        PulseParams.VolumeParam volume            = (PulseParams.VolumeParam)             params.get(ConfigNode.PowerParam.PW_VOLUME.toString());
        PulseParams.SteerParam   steer            = (PulseParams.SteerParam)              params.get(ConfigNode.PowerParam.PW_STEER.toString());
        PulseParams.GainParam    pwGain           = (PulseParams.GainParam)               params.get(ConfigNode.PowerParam.PW_GAIN.toString());
        PulseParams.PrfParam     pwPri            = (PulseParams.PrfParam)                params.get(ConfigNode.PowerParam.PW_PRF.toString());
        PulseParams.DynamicRangeParam dynamicRangeParam = (PulseParams.DynamicRangeParam) params.get(ConfigNode.PowerParam.PW_DYNAMIC_RANGE.toString());
        PulseParams.FocusParam   pwFocus          = (PulseParams.FocusParam)              params.get(ConfigNode.PowerParam.PW_FOCUS.toString());

        if (!volume.flag() && !steer.flag() && !pwGain.flag() && !pwPri.flag() && !dynamicRangeParam.flag() && !pwFocus.flag()) {
            return null;
        } else {
            pwState.pwLine = isMirrorReverse ? (transGateCount - 1 - volume.getSampleRate()) : volume.getSampleRate();
            pwState.sampleSpacing = volume.bandOf(volume.getFrameCount());
            pwState.sampleVolume = volume.getBlockCount();
            if (volume.flag()) volume.deactivate();

            pwState.pwSteer = (byte) steer.getEnd();
            if (steer.flag()) steer.deactivate();

            pwState.pwDynamicRange = (byte) dynamicRangeParam.getWidth();
            if (dynamicRangeParam.flag()) dynamicRangeParam.deactivate();

            pwState.pwGain = (byte) pwGain.getMid();
            if (pwGain.flag()) pwGain.deactivate();

            pwState.pwPrf = (byte) pwPri.getColumns();
            if (pwPri.flag()) pwPri.deactivate();

            pwState.pwPrfCount = (byte) pwFocus.getRows();
            if (pwFocus.flag()) pwFocus.deactivate();

            // There are 24 entries, matching 0x18 at index 5; the line, sample volume and sample
            // spacing follow as big-endian 16-bit pairs.
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x18,
                    0x00,
                    pw,
                    probeNum, // 0x00为B, 0x01为彩超
                    (byte) pwState.pwDynamicRange,
                    (byte) pwState.pwPrfCount,
                    (byte) pwState.pwGain,
                    (byte) pwState.pwPrf,
                    (byte) pwState.pwSteer,
                    (byte) ((pwState.pwLine & 0xFF00) >> 8),
                    (byte) ((pwState.pwLine & 0xFF)),
                    (byte) ((pwState.sampleVolume & 0xFF00) >> 8),
                    (byte) ((pwState.sampleVolume & 0xFF)),
                    (byte) ((pwState.sampleSpacing & 0xFF00) >> 8),
                    (byte) ((pwState.sampleSpacing & 0xFF)),
                    // 后四个字节填充为0x00
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00
            };
            return sealChecksumAt(data, data.length, 6);
        }
    }

    /**
     * loadParams must run first because every builder after handshakePacket reads params. Packets
     * are joined in this fixed order, and a builder with nothing to send returns null for its
     * slot. Builders clear the flags they read, so if no node changes in between, a second call
     * sends only the handshake plus any live or mode packets still on hold.
     */
    public byte[] buildFrame(ScanSession session, boolean isHeartBeat) {
        byte probeNum = loadParams(session);
        return concat(
                concat(
                        concat(
                                concat(
                                        concat(
                                                concat(
                                                        concat(
                                                                concat(
                                                                        concat(
                                                                                concat(
                                                                                        concat(
                                                                                                handshakePacket(),
                                                                                                livePacket()
                                                                                        ),
                                                                                        imageUnitPacket()
                                                                                ),
                                                                                gainPacket(probeNum)
                                                                        ),
                                                                        zoomPacket(probeNum)
                                                                ),
                                                                modePacket(probeNum)
                                                        ),
                                                        harmonicPacket(probeNum)
                                                ),
                                                vgainPacket(probeNum)
                                        ),
                                        colorPowerPacket(probeNum)
                                ),
                                pwPacket(probeNum)
                        ),
                        wifiChannelPacket(session)
                ),
                probeSnPacket(session)
        );
    }

    /**
     * Fixed 8-entry packet with command 0x00 and no parameters. The byte sum of 90, 165, 255 and 8
     * wraps to 6, so index 6 gets 0xFA.
     */
    public byte[] heartBeatPacket(ScanSession session){
        int[] data = {
                0x5A,
                0xA5,
                0xFF,
                0x00,
                0x00,
                0x08,
                0x00,
                0x00
        };
        return sealChecksumAt(data, data.length, 6);
    }

    /**
     * Returns null unless dynamic range, harmonic, focus or compound is flagged; then all four
     * values are refreshed and only the set flags are cleared. Booleans go out as 0x01 or 0x00,
     * with compound first at index 9.
     */
    public byte[] harmonicPacket(byte probeNum) {
        SettingTypes.RangeSetting dynamic = (SettingTypes.RangeSetting) params.get(ConfigNode.ImageFeature.DYNAMIC_RANGE.toString());
        SettingTypes.HarmonicSetting harmonic = (SettingTypes.HarmonicSetting) params.get(ConfigNode.ImageFeature.HARMONIC.toString());
        SettingTypes.FocusSetting focus = (SettingTypes.FocusSetting) params.get(ConfigNode.ImageFeature.FOCUS.toString());
        SettingTypes.FlagArraySetting compound = (SettingTypes.FlagArraySetting) params.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (!dynamic.flag() && !harmonic.flag() && !focus.flag() && !compound.flag()) {
            return null;
        } else {
            harmonicState.dynamicRange = dynamic.getBrightness();
            if (dynamic.flag()) dynamic.deactivate();
            harmonicState.harmonic = harmonic.isRunning();
            if (harmonic.flag()) harmonic.deactivate();
            harmonicState.focus = focus.getWidth();
            if (focus.flag()) focus.deactivate();
            harmonicState.compound = compound.isValid();
            if (compound.flag()) compound.deactivate();
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x10,
                    0x00,
                    0x28,
                    probeNum,
                    (byte) (harmonicState.compound ? 0x01 : 0x00),
                    (byte) harmonicState.dynamicRange,  // 动态范围
                    (byte) harmonicState.focus,  // 聚点
                    (byte) (harmonicState.harmonic ? 0x01 : 0x00),   // 谐波
                    // 剩余字节填充为0
                    (byte) 0x00,
                    (byte) 0x00,
                    (byte) 0x00,
            };
            return sealChecksumAt(data, data.length, 6);
        }
    }

    /**
     * Only a flagged gain node yields a packet; its count is stored in liveState and sent with the
     * probe id, keeping just its low byte.
     */
    public byte[] gainPacket(byte probeNum) {
        Settings2.IntOption gainValue = (Settings2.IntOption) params.get(ConfigNode.ParamKey.GAIN.toString());
        if (gainValue.flag()) {
            liveState.gain = gainValue.getCount();
            gainValue.deactivate();
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x0A,
                    0x00,
                    gain,
                    probeNum, // 0x00为B, 0x01为彩超
                    (byte) liveState.gain
            };
            return sealChecksumAt(data, data.length, 6);
        } else {
            return null;
        }
    }

    /**
     * Always produced, reads no nodes and leads every frame. Index 2 holds handshake (-1) where
     * other packets hold 0xFF; both have the low byte 0xFF and add the same way in sealChecksumAt.
     */
    public byte[] handshakePacket() {
        int[] data = {
                0x5A,
                (byte) 0xA5,
                handshake,
                0x00,
                0x00,
                0x08,
                0x00,
                (byte) 0xFF
        };
        return sealChecksumAt(data, data.length, 6);
    }

    /**
     * When the node is flagged, emits one 10-entry packet per index in getIndexes order, each
     * sealed separately, and joins them. An empty index list returns null even though the flag was
     * cleared. Each key is cut to one byte, and its enabled state is sent as 0x01 or 0x00.
     */
    public byte[] imageUnitPacket() {
        ImageUnitSet imageUnitChecker = (ImageUnitSet) params.get(ConfigNode.ParamKey.IMAGEUNITCHECKER.toString());
        if (imageUnitChecker.flag()) {
            imageUnitChecker.deactivate();
            byte[] full = null;
            for (int i = 0; i < imageUnitChecker.getIndexes().size(); i++) {
                int key = (Integer) imageUnitChecker.getIndexes().get(i);
                int[] data = {
                        0x5A,
                        0xA5,
                        0xFF,
                        0x00,
                        0x00,
                        0x0A,
                        0x00,
                        imageUnit,
                        (byte) key,
                        imageUnitChecker.isEnabled(key) ? (byte) 0x01 : (byte) 0x00
                };
                byte[] tmp = sealChecksumAt(data, data.length, 6);
                if (tmp != null) {
                    if (full == null) {
                        full = tmp;
                    } else {
                        full = concat(full, tmp);
                    }
                }
            }
            return full;
        }
        return null;
    }

    /**
     * liveState.live is refreshed from the node on every call, flagged or not. A flag sets
     * liveHold to 8, and the decrement runs before the test, so one change yields packets in the
     * next 7 calls and then null. A new flag during that window restarts the count.
     */
    public byte[] livePacket() {
        Settings2.LiveOption liveMode = (Settings2.LiveOption) params.get(ConfigNode.ParamKey.LIVE.toString());
        liveState.live = liveMode.isEnabled();
        if (liveMode.flag()) {
            liveMode.deactivate();
            liveState.liveHold = 8;
        }
        if (liveState.liveHold > 0 ) liveState.liveHold-- ;

        if (liveState.liveHold > 0) {
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x0A,
                    0x00,
                    live,
                    (byte) (liveState.live ? 0x01 : 0x00),
                    (byte) 0x00, // Free Position
            };
            return sealChecksumAt(data, data.length, 6);
        } else {
            return null;
        }
    }

    /**
     * Uses the same 8-call hold as livePacket with modeHold, so one mode change is sent 7 times.
     * Titles map to B=0, BC=1, BP=2 and BD=3; any other title resends the previous modeValue.
     */
    public byte[] modePacket(byte probeNum) {
        Settings2.ModeOption imageMode = (Settings2.ModeOption) params.get(ConfigNode.ParamKey.MODE.toString());
        if (imageMode.flag()) {
            imageMode.deactivate();
            liveState.modeHold = 8;
        }
        if (liveState.modeHold > 0 ) liveState.modeHold-- ;

        if (liveState.modeHold > 0) {
            String curMode = imageMode.getTitle();
            if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_B.toString()))
                liveState.modeValue = 0; // B
            else if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_BC.toString()))
                liveState.modeValue = 1; // BC
            else if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_BP.toString()))
                liveState.modeValue = 2; // BP
            else if (Objects.equals(curMode, ConfigNode.ImagingMode.MODE_BD.toString()))
                liveState.modeValue = 3; // BD
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x0A,
                    0x00,
                    mode,
                    probeNum,
                    (byte) liveState.modeValue
            };
            return sealChecksumAt(data, data.length, 6);
        } else {
            return null;
        }
    }

    /**
     * The flag is cleared even when sn is null or empty, in which case nothing is sent. The id
     * byte comes from the node's flag field, not from loadParams.
     */
    public byte[] probeSnPacket(ScanSession session) {
        SnProbeMessage snProbeMessage = (SnProbeMessage) params.get(ConfigNode.ProbeWifiKey.PROBE_SN.toString());
        if (!snProbeMessage.flag()) return null;
        byte probeId = snProbeMessage.flag;
        String sn = snProbeMessage.getValue();
        snProbeMessage.deactivate();
        if (sn != null && !sn.isEmpty()) {
            sn = sn.trim().toUpperCase(); // 大写
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    42,
                    0x00,
                    probe_sn, // probe sn 命令类型
                    probeId,
                    (byte) 0x00, // free bytes
                    // sn, 32 bytes
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            };
            // Each character of the trimmed, uppercased value is written from index 10 as its low
            // 8 bits, and a shorter value leaves zero padding. sn must be at most 32 characters,
            // since index 42 and beyond lie outside data and throw ArrayIndexOutOfBoundsException.
            char[] chars = sn.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                data[i + 10] = (byte)(chars[i] & 0xff);
            }
            return sealChecksumAt(data, data.length, 6);
        }
        return null;
    }

    /**
     * getLevels must return at least 8 values; they are copied unmasked to indexes 9 to 16,
     * followed by 7 zero entries, for 24 in total.
     */
    public byte[] vgainPacket(byte probeNum) {
        SettingTypes.VectorSetting vectorSetting = (SettingTypes.VectorSetting) params.get(ConfigNode.ImageFeature.VGAIN.toString());
        if (!vectorSetting.flag()) return null;
        vectorSetting.deactivate();
        int[] vectorValues = vectorSetting.getLevels();

        int[] data = {
                0x5A,
                0xA5,
                0xFF,
                0x00,
                0x00,
                0x18,
                0x00,
                vgain,
                probeNum,
                vectorValues[0],
                vectorValues[1],
                vectorValues[2],
                vectorValues[3],
                vectorValues[4],
                vectorValues[5],
                vectorValues[6],
                vectorValues[7],
                // 后7个字节填充为0
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
        };
        return sealChecksumAt(data, data.length, 6);
    }

    /**
     * Only a flagged Wi-Fi node yields a packet; the configured channel is read before the flag is
     * cleared and is sent as one byte at index 8.
     */
    public byte[] wifiChannelPacket(ScanSession session){
        WifiChannels.WifiModule channel = (WifiChannels.WifiModule) params.get(ConfigNode.ProbeWifiKey.WIFI_CHANNEL.toString());
        if (!channel.flag()) return null;
        int currentChannel = channel.getConfiguredChannel();
        channel.deactivate();
        int[] data = {
                0x5A,
                0xA5,
                0xFF,
                0x00,
                0x00,
                0x0A, // 长度
                0x00, // checksum
                wifi_channel, // wifi channel 命令
                (byte) currentChannel,
                (byte) 0x00 // free bytes
        };
        return sealChecksumAt(data, data.length, 6);
    }

    /**
     * Works like gainPacket: a flagged zoom node's limit is stored in liveState.zoom and sent as
     * its low byte with the probe id.
     */
    public byte[] zoomPacket(byte probeNum) {
        Settings2.ZoomOption zoomValue = (Settings2.ZoomOption) params.get(ConfigNode.ParamKey.ZOOM.toString());
        if (zoomValue.flag()) {
            liveState.zoom = zoomValue.getLimit();
            zoomValue.deactivate();
            int[] data = {
                    0x5A,
                    0xA5,
                    0xFF,
                    0x00,
                    0x00,
                    0x0A,
                    0x00,
                    zoom,
                    probeNum, // 0x00为B, 0x01为彩超
                    (byte) liveState.zoom
            };
            return sealChecksumAt(data, data.length, 6);
        } else {
            return null;
        }
    }
}
