package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Probe with one default channel whose preset turns on compound imaging: nine steer angles, plus a
 * needle filter chain for B and BM modes.
 */
public class WlpProbe2 extends ProbeBase {

    public WlpProbe2(String probeName) {
        // probeName must hold a space with at least two characters after it. From "Probe P-5L",
        // offset is 5, the label becomes "WLP5L" and the variant is 'P'. With no space, offset is
        // -1, so the label starts at index 2 and the variant is the first character.
        int offset = probeName.indexOf(" ");

        label = ("WLP" + probeName.substring(offset + 3)).toUpperCase();
        model = "SL-5P";
        variant = probeName.charAt(offset+1);
        name = probeName;

        // single default channel
        ProbeChannel stream = this.buildProbeEntry(
                ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(stream);

        // buildSetup reads this.channels.get(0), so the channel list must be filled before this
        // call.
        config = this.buildSetup();
    }

    /**
     * Throws IndexOutOfBoundsException if channels is empty. Only the first channel is bound to
     * the default transport.
     */
    @Override
    public SettingGroup buildSetup() {
        // root
        ScanNode root = new Settings2.TransducerOption(false, false, this.channels, 0);

        ChannelSelector transportSetup = new ChannelSelector();
        root.addChild(transportSetup);
        transportSetup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // live view
        ScanNode liverView = new Settings2.LiveOption(true, true, false);

        // add class module info
        ScanNode classModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), parseModule(this.name));

        return SettingGroup.of(classModule, liverView, root);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession device = new ScanSession(transport);

        // Each session gets a tree built fresh from buildSetup, not the config stored by the
        // constructor.
        NodeRegistry root = NodeRegistry.fromTree(this.buildSetup());
        device.setNodeTree(root);

        // The compound factory needs both the steer table and the flag decoder, which decodes the
        // compound and biopsy bits.
        ConfigHolder compile = ProfileFactoryWifi.createCompound();
        compile.steerTable = new CompoundSteerTable();
        compile.flagDecoder = new FlagDecoder();
        device.setDataHandler(compile);

        device.parent = this;

        return device;
    }

    @Override
    public Transport createTransport() {
        return new WifiTransport();
    }

    /**
     * Maps a steer code to a gain in degrees. beamIdx is ignored, and 0x80 or any code not listed
     * gives 0.
     */
    public static class CompoundSteerTable implements GainCurve {
        @Override
        public float gainAt(int beamIdx, int steerAngle) {
            if (steerAngle == 0x80) return 0.0f;
            else if (steerAngle == 0x88) return -7.0f;
            else if (steerAngle == 0x90) return -12.0f;
            else if (steerAngle == 0x88) return 7.0f;
            else if (steerAngle == 0x90) return 12.0f;
            else if (steerAngle == 0x98) return -18.0f;
            else if (steerAngle == 0xA0) return 18.0f;
            else if (steerAngle == 0xA8) return -24.0f;
            else if (steerAngle == 0xB0) return 24.0f;
            else return 0.0f;
        }
    }

    /**
     * Decodes bits of length: bit 7 is compound, bit 6 is biopsy enhance, bits 2 to 5 are an angle
     * index. flag is not read.
     */
    public static class FlagDecoder implements StatusSource {
        @Override
        public Map<String, Object> query(int length, int flag) {
            boolean enabled = false;
            float angle = 0.0f;

            Map<String, Object> info = new HashMap<>();
            // The enable keys are added only when set; callers see them absent, not false.
            if ((length & 0x80) > 0) {
                info.put("compound_enabled", true);
                enabled = true;
            }

            if ((length & 0x40) > 0) {
                info.put("biopsy_enhance_enabled", true);
                enabled = true;
            }

            // compound angle if enabled
            if (enabled) {
                // For example, length 0x88 has bit 7 set, and (0x88 & 0x3C) >> 2 = 2, giving 12
                // degrees. Index n from 1 to 8 gives front.steers[n] in buildImagingConfig, so
                // keep the two in step.
                int angleIndex = (length & 0x3C) >> 2;
                if (angleIndex == 0x01) {
                    angle = 7.0f;
                } else if (angleIndex == 0x02) {
                    angle = 12.0f;
                } else if (angleIndex == 0x03) {
                    angle = -7.0f;
                } else if (angleIndex == 0x04) {
                    angle = -12.0f;
                } else if (angleIndex == 0x05) {
                    angle = 18.0f;
                } else if (angleIndex == 0x06) {
                    angle = -18.0f;
                } else if (angleIndex == 0x07) {
                    angle = 24.0f;
                } else if (angleIndex == 0x08) {
                    angle = -24.0f;
                }
            }

            // Always present, and 0 when neither bit is set or the index is 0 or above 8.
            info.put("compound_steer_degree", angle);

            return info;
        }
    }

    /**
     * Wraps a single preset under the DEFAULT key. streamId gets the default mode suffix for the
     * preset id.
     */
    public ProbeChannel buildProbeEntry(String streamId) {
        ProbePreset core = this.buildImagingConfig(streamId + "." + ProbePreset.Mode.DEFAULT.toString());

        // build item options
        SettingGroup probeSetup = core.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(core);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);

        ItemGroup item = new ItemGroup();
        item.putStream(probeSetup, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(item);

        SettingGroup itemOpt = SettingGroup.of(root);

        // return new stream
        return new ProbeChannel(streamId, itemOpt, core);
    }

    public ProbePreset buildImagingConfig(String imageId) {
        // general
        RadioSettingsCompound.CompoundCore core = new RadioSettingsCompound.CompoundCore();
        core.frequency = 100000.0f;
        core.angle = AngleMath.computeAngle(38.4f);
        core.enabled = true;
        core.rate = 38.4f;
        core.lines = 128;
        core.samples = 512;
        core.coefficients[0] = core.coefficients[0] = core.coefficients[1] = (float) (core.frequency * 200.0);
        core.coefficients[1] = (float) (core.frequency * 100.0);
        core.coefficients[2] = (float) (core.frequency * 66.6666666);
        core.coefficients[3] = (float) (core.frequency * 40.0);
        for (int idx = 0; idx < 4; idx++) {
            core.delays[idx] = 502;
        }
        core.depths[0] = 20.0f;
        core.depths[1] = 40.0f;
        core.depths[2] = 60.0f;
        core.depths[3] = 100.0f;
        // 100000 × 400 = 4e7.
        core.limit = core.frequency * 400.0f;
        core.steps[0] = 2;
        core.steps[1] = 4;
        core.steps[2] = 6;
        core.steps[3] = 8;
        core.table = new ArrayFactory(5).create();

        // gain
        RadioSettingsCompound.CompoundShort front = new RadioSettingsCompound.CompoundShort();
        front.offset = 0;
        // count matches the two columns filled in each gainsA row. countB does the same for
        // gainsB.
        front.count = 2;
        front.gainsA[0][0] = 6.0f;      front.gainsA[0][1] = 15.0f;
        front.gainsA[1][0] = 9.0f;      front.gainsA[1][1] = 20.0f;
        front.gainsA[2][0] = 12.0f;     front.gainsA[2][1] = 25.0f;
        front.gainsA[3][0] = 15.0f;     front.gainsA[3][1] = 30.0f;

        front.countB = 2;
        front.gainsB[0][0] = 4.0f;      front.gainsB[0][1] = 9.0f;
        front.gainsB[1][0] = 9.0f;      front.gainsB[1][1] = 15.0f;
        front.gainsB[2][0] = 9.0f;      front.gainsB[2][1] = 20.0f;
        front.gainsB[3][0] = 12.0f;     front.gainsB[3][1] = 25.0f;

        front.limitA = 7.5f;
        front.limitB = 10.0f;

        // size matches the nine steers entries: 0, then each ± pair.
        front.size = 9;
        front.steers[0] = 0;
        front.steers[1] = 7;
        front.steers[2] = 12;
        front.steers[3] = -7;
        front.steers[4] = -12;
        front.steers[5] = 18;
        front.steers[6] = -18;
        front.steers[7] = 24;
        front.steers[8] = -24;


        // band
        RadioSettingsCompound.CompoundLong band = new RadioSettingsCompound.CompoundLong();
        band.offset = 0;
        band.count = 4;
        band.gains[0] = 6.0f;
        band.gains[1] = 12.0f;
        band.gains[2] = 20.0f;
        band.gains[3] = 25.0f;

        band.lineCount = 1280 / 128;        // 10
        band.pageSize = 1024 / 64;          // 16
        // 512 / 2 = 256, so core.samples must be set first.
        band.halfSamples = core.samples / 2;
        band.pageCount = 8192 / 512;        // 16
        band.blockSize = core.samples / 8;  // 64
        band.stages = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.rate = 6.6666666f;
        band.window = 16;
        band.levels = 5;
        band.steers[0] = 0;
        band.steers[1] = 7;
        band.steers[2] = 12;
        band.steers[3] = -7;
        band.steers[4] = -12;
        band.filters = 4;
        band.weights[0] = 6.0f;
        band.weights[1] = 12.0f;
        band.weights[2] = 20.0f;
        band.weights[3] = 25.0f;
        // bands and bandCount both match the eight bandFreqs entries.
        band.bands = 8;
        band.bandFreqs[0] = 1250;
        band.bandFreqs[1] = 2000;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.bandFreqs[4] = 2500;
        band.bandFreqs[5] = 4000;
        band.bandFreqs[6] = 6400;
        band.bandFreqs[7] = 8000;
        band.bandCount = 8;
        band.ratio = 6.6666666f;
        band.depth = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.mode = 3;
        band.codes[0] = 255;
        band.codes[1] = 128;
        band.codes[2] = 64;
        band.dynamic = true;
        band.smooth = true;

        // extra
        RadioSettingsCompound.CompoundExtra extra = new RadioSettingsCompound.CompoundExtra();
        extra.width = 256;
        extra.height = 128;
        extra.step = 32;
        extra.tile = 128;
        extra.pad = 32;

        // build profile
        RadioSettingsCompound compound = new RadioSettingsCompound();
        compound.core = core;
        compound.coreOn = true;
        compound.shortSettings = front;
        compound.shortOn = true;
        compound.longSettings = band;
        compound.longOn = true;
        compound.extraSettings = extra;
        compound.extraOn = true;

        ProbePreset preset = compound.build(imageId);

        // get compound node
        ScanNode node = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Null-guarded lookup. The cast throws ClassCastException if the parent is not a
        // FlagArraySetting. Activating it switches the compound group on.
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting tree = (SettingTypes.FlagArraySetting) node.getParent();
            tree.setActive(true);
        }

        // build image processor
        ImageProcessor processor = new ImageProcessor();
        processor.source = new FrameDataParser();
        CaptureOptions opts = new CaptureOptions();
        // The same opts object feeds both sink and camera, so changes here reach both.
        opts.depth = 2;
        opts.rxCount = 2;
        opts.configure(false, -1);
        opts.enabled = false;
        processor.sink = FilterAdapter.of(opts);
        processor.camera = LensProcessor.of(opts);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new imaging.DelayScheduler(1);

        // post
        BeaconSet post = new BeaconSet();

        float[] coef = new float[4];
        // With coefficients of 2e7, 1e7, 6.67e6 and 4e6, coef is 0.0385, 0.077, 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) coef[i] = (float) (770000.0 / core.coefficients[i]);
        FilterChain main = new FilterChain(core.lines, core.samples, core.frequency, core.angle, 7.0f, coef, 1.0f);
        // The needle chain uses extra.width (256) lines where main uses 128. It serves only B and
        // BM; other modes fall back to main.
        FilterChain needle = new FilterChain(extra.width, core.samples, core.frequency, core.angle, 7.0f, coef, 1.0f, 0.15f, false);
        post.setDefault(main);
        post.put(needle, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(needle, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = post;

        preset.pipeline = processor;

        return preset;
    }

    /**
     * Splits one raw frame per mode. Returns null when the size does not match, and throws if mode
     * is null.
     */
    public static class FrameDataParser extends ModeTable {
        @Override
        public Map<String,Object> splitRawData(byte[] rawData, String mode) {
            Map<String, Object> frameData = new HashMap<>();
            if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString()) || mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                // Integer division lets up to 511 trailing bytes pass; they are dropped. 257
                // blocks = 256 × 512 B bytes + 512 needle bytes.
                if ((rawData.length / 512) != (128 * 2 + 1)) return null;

                byte[] b_data = new byte[128 * 2 * 512];
                byte[] needle_data = new byte[512];
                System.arraycopy(rawData, 0, b_data, 0, b_data.length);
                System.arraycopy(rawData, b_data.length, needle_data, 0, needle_data.length);

                frameData.put("b_data", b_data);
                Map<String, Object> miscs = new HashMap<>();
                miscs.put("needle_data", needle_data);
                frameData.put("miscs", miscs);
            } else {
                // 160 or 161 blocks. Only the first 65536 + 16384 = 81920 bytes are copied, so a
                // 161st block is ignored.
                if ((rawData.length / 512) != 160 && (rawData.length / 512) != 161) return null;

                byte[] b_data = new byte[65536];
                byte[] suffix_data = new byte[16384];
                System.arraycopy(rawData, 0, b_data, 0, b_data.length);
                System.arraycopy(rawData, b_data.length, suffix_data, 0, suffix_data.length);

                frameData.put("b_data", b_data);
                frameData.put("suffix_data", suffix_data);
            }

            return frameData;
        }
    }
}
