/*
 * Builds the description of one probe model from its name. The constructor derives an id and a
 * variant, builds one default channel through buildProbeEntry and buildImagingConfig, then builds
 * the settings tree from it. buildImagingConfig fills the parameter groups with nine steering
 * angles, adds needle nodes for them, and attaches a pipeline whose source is FrameDataParser,
 * which splits raw frames by imaging mode. createConnection gives each session a fresh tree and a
 * config holder that uses CompoundSteerTable as its gain curve and FlagDecoder as its status
 * source.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WlpProbe2 extends ProbeBase {

    public WlpProbe2(String probeName) {
        // probeName must hold a space with at least two characters after it. From "Probe P-5L",
        // offset is 5, the id becomes "WLP5L" and the variant is 'P'. With no space, offset is
        // -1, so the id starts at index 2 and the variant is the first character.
        int offset = probeName.indexOf(" ");

        // With exactly two characters after the space, the suffix is empty and the id is WLP. With
        // one, substring throws StringIndexOutOfBoundsException. toUpperCase leaves the prefix
        // unchanged.
        id = ("WLP" + probeName.substring(offset + 3)).toUpperCase();
        model = "SL-5P";
        variant = probeName.charAt(offset+1);
        name = probeName;

        // single default channel
        ProbeChannel stream = this.buildProbeEntry(
                ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // getId was already called to build the stream id above, so id must be set first. The new
        // list holds exactly that one channel.
        channels = new ArrayList<>();
        channels.add(stream);

        // buildTree reads this.channels.get(0), so the channel list must be filled before this
        // call.
        tree = this.buildTree();
    }

    /**
     * Returns the module info, live view and transducer root nodes in that order. A
     * ChannelSelector under the root maps the default transport kind to channel 0's settings.
     */
    @Override
    public SettingGroup buildTree() {
        // root
        ScanNode root = new Settings2.TransducerOption(false, false, this.channels, 0);

        ChannelSelector transportSetup = new ChannelSelector();
        root.addChild(transportSetup);
        // get(0) throws IndexOutOfBoundsException on an empty list, and only the first channel is
        // ever wired in.
        transportSetup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // live view
        ScanNode liverView = new Settings2.LiveOption(true, true, false);

        // add class module info
        ScanNode classModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(this.name));

        return SettingGroup.of(classModule, liverView, root);
    }

    /**
     * Builds one ScanSession per call: a registry over a new tree, a holder with both a gain curve
     * and a status source, and this probe as its state.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession device = new ScanSession(transport);

        // Each session gets a tree built fresh from buildTree, not the tree stored by the
        // constructor.
        NodeRegistry root = NodeRegistry.fromTree(this.buildTree());
        device.setNodeTree(root);

        ConfigHolder compile = ConfigHolder.create();
        compile.gainCurve = new CompoundSteerTable();
        compile.statusSource = new FlagDecoder();
        device.setDataHandler(compile);

        device.setState(this);

        return device;
    }

    @Override
    public Transport createTransport() {
        // Returns a new ProbeConnection2 on each call.
        return new ProbeConnection2();
    }

    /**
     * Maps a steer code to a gain and ignores beamIdx. The branches are tried top to bottom and
     * the first equal code returns. So 0x80 gives 0, 0x88 gives -7, 0x90 gives -12, 0x98 gives
     * -18, 0xA0 gives 18, 0xA8 gives -24 and 0xB0 gives 24. Any other code gives 0.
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
     * Reads only bits of length. Bit 7 (0x80) adds compound_enabled and bit 6 (0x40) adds
     * biopsy_enhance_enabled; when either is set, bits 2 to 5 choose a steer angle. A clear bit
     * leaves its key absent rather than false.
     */
    public static class FlagDecoder implements StatusSource {
        @Override
        public Map<String, Object> query(int length, int flag) {
            boolean enabled = false;
            float angle = 0.0f;

            Map<String, Object> info = new HashMap<>();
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
                // degrees. Index n from 1 to 8 gives front.variantValues[n] in buildImagingConfig,
                // so keep the two in step.
                int angleIndex = (length & 0x3C) >> 2;
                // Index 0 and indexes 9 to 15 match no branch and leave the angle at 0. For
                // example, 0x40 alone reports biopsy enabled at 0 degrees, while 0x4C gives index
                // 3 and so -7.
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

            // This key is always present. When neither flag bit is set the angle bits are skipped,
            // so 0x08 reports 0 degrees.
            info.put("compound_steer_degree", angle);

            return info;
        }
    }

    /**
     * Builds a preset whose id is streamId plus the default mode name. Its probeSettings go under
     * an ItemGroup keyed by the default preset key, inside a BuildInPaOption that lists this
     * single preset. The returned channel holds streamId, that option group and the preset.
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

    /**
     * Fills the general, gain, band and buffer groups and builds a page from them. It adds needle
     * nodes and activates the compound parent, then attaches an image pipeline and post-processing
     * set. Only imageId comes from outside, and every object is new per call.
     */
    public ProbePreset buildImagingConfig(String imageId) {
        // general
        ProfileBuilder.GeneralSettings core = new ProfileBuilder.GeneralSettings();
        core.sampleRate = 100000.0f;
        core.angle = AngleMath.computeAngle(38.4f);
        core.enabled = true;
        core.txFrequency = 38.4f;
        core.width = 128;
        core.height = 512;
        core.gains[0] = core.gains[0] = core.gains[1] = (float) (core.sampleRate * 200.0);
        // After this line the gains are 2e7, 1e7, about 6.67e6 and 4e6.
        core.gains[1] = (float) (core.sampleRate * 100.0);
        core.gains[2] = (float) (core.sampleRate * 66.6666666);
        core.gains[3] = (float) (core.sampleRate * 40.0);
        for (int idx = 0; idx < 4; idx++) {
            core.delays[idx] = 502;
        }
        core.scales[0] = 20.0f;
        core.scales[1] = 40.0f;
        core.scales[2] = 60.0f;
        core.scales[3] = 100.0f;
        // 100000 * 400 gives 4e7, so sampleRate must be set before this line.
        core.clockHz = core.sampleRate * 400.0f;
        core.ratios[0] = 2;
        core.ratios[1] = 4;
        core.ratios[2] = 6;
        core.ratios[3] = 8;
        core.grayMap = new TableBuilder(5).build();

        // gain
        ProfileBuilder.GainParams front = new ProfileBuilder.GainParams();
        front.startIndex = 0;
        // count matches the two columns filled in each primaryTable row. tableCount does the same for
        // secondaryTable.
        front.endIndex = 2;
        front.primaryTable[0][0] = 6.0f;      front.primaryTable[0][1] = 15.0f;
        front.primaryTable[1][0] = 9.0f;      front.primaryTable[1][1] = 20.0f;
        front.primaryTable[2][0] = 12.0f;     front.primaryTable[2][1] = 25.0f;
        front.primaryTable[3][0] = 15.0f;     front.primaryTable[3][1] = 30.0f;

        front.tableCount = 2;
        front.secondaryTable[0][0] = 4.0f;      front.secondaryTable[0][1] = 9.0f;
        front.secondaryTable[1][0] = 9.0f;      front.secondaryTable[1][1] = 15.0f;
        front.secondaryTable[2][0] = 9.0f;      front.secondaryTable[2][1] = 20.0f;
        front.secondaryTable[3][0] = 12.0f;     front.secondaryTable[3][1] = 25.0f;

        front.harmonicLow = 7.5f;
        front.harmonicHigh = 10.0f;

        // variant matches the nine variantValues entries: 0, then each ± pair.
        front.variant = 9;
        // variantValues holds eight entries unless given more.
        front.variantValues = new int[9];
        front.variantValues[0] = 0;
        front.variantValues[1] = 7;
        front.variantValues[2] = 12;
        front.variantValues[3] = -7;
        front.variantValues[4] = -12;
        front.variantValues[5] = 18;
        front.variantValues[6] = -18;
        front.variantValues[7] = 24;
        front.variantValues[8] = -24;


        // band
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 25.0f;

        band.spacing = 1280 / 128;        // 10
        band.minSpacing = 1024 / 64;          // 16
        // 512 / 2 = 256, so core.height must be set first.
        band.midHeight = core.height / 2;
        band.maxSpacing = 8192 / 512;        // 16
        band.maxLimit = core.height / 8;  // 64
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.ratio = 6.6666666f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;
        // bandCount matches the eight bandFrequencies entries.
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 6.6666666f;
        // weightCount of 5 matches the five angles entries, and phaseCount of 3 matches the three
        // tones.
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        // extra
        ProfileBuilder.BufferParams extra = new ProfileBuilder.BufferParams();
        extra.a = 256;
        extra.b = 128;
        extra.c = 32;
        extra.d = 128;
        extra.e = 32;

        // build profile
        ProfileBuilder compound = new PageFactory();
        // The groups are assigned as references, so later changes to core, front, band or extra
        // would reach the objects the factory holds.
        compound.core = core;
        compound.flagB = true;
        compound.shortSettings = front;
        compound.simpleMode = true;
        compound.longSettings = band;
        compound.fullMode = true;
        compound.extraSettings = extra;
        compound.omitBase = true;

        ProbePreset preset = compound.createPage(imageId);
        // Needs the page from createPage and the fully filled nine-entry variantValues, so it must
        // run after both.
        WifiProbe.addNeedleNodes(preset.probeSettings, front.variantValues);

        // get compound node
        ScanNode node = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The parent is activated only when the node and its parent exist. A parent that is not a
        // FlagArraySetting makes the cast throw ClassCastException.
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting tree = (SettingTypes.FlagArraySetting) node.getParent();
            tree.setActive(true);
        }

        // build image processor
        ImageProcessor processor = new ImageProcessor();
        // No modes are registered on this source; FrameDataParser checks and splits frames itself
        // in decodeValues.
        processor.source = new FrameDataParser();
        CaptureOptions opts = new CaptureOptions();
        opts.rows = 2;
        opts.cols = 2;
        opts.configure(false, -1);
        // Set after configure, so enabled stays false whatever configure did.
        opts.enabled = false;
        // The same opts instance feeds this sink and the camera on the next line.
        processor.sink = FilterAdapter.of(opts);
        processor.camera = LensProcessor.of(opts);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(1);

        // post
        BeaconSet post = new BeaconSet();

        float[] coef = new float[4];
        // With gains of 2e7, 1e7, 6.67e6 and 4e6, coef is 0.0385, 0.077, 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) coef[i] = (float) (770000.0 / core.gains[i]);
        FilterChain main = new FilterChain(core.width, core.height, core.sampleRate, core.angle, 7.0f, coef, 1.0f);
        // The needle chain uses extra.a (256) lines where main uses 128. It serves only B and
        // BM; other modes fall back to main.
        FilterChain needle = new FilterChain(extra.a, core.height, core.sampleRate, core.angle, 7.0f, coef, 1.0f, 0.15f, false);
        post.add(main);
        post.put(needle, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(needle, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = post;

        preset.pipeline = processor;

        return preset;
    }

    /**
     * Splits one raw frame by mode name and returns null when the size check fails. mode and
     * rawData must be non-null, since both are dereferenced.
     */
    public static class FrameDataParser extends ModeTable {
        @Override
        public Map<String,Object> decodeValues(byte[] rawData, String mode) {
            Map<String, Object> frameData = new HashMap<>();
            // Only the B and BM names take this branch; every other mode name, including unknown
            // ones, goes to the else branch.
            if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString()) || mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                // Because of integer division, any length from 257 * 512 = 131584 up to 132095
                // passes, and bytes past 131584 are ignored.
                if ((rawData.length / 512) != (128 * 2 + 1)) return null;

                // 128 * 2 * 512 = 131072 bytes of image data come first and the next 512 become
                // needle_data. needle_data is stored inside a nested miscs map, not at the top
                // level.
                byte[] b_data = new byte[128 * 2 * 512];
                byte[] needle_data = new byte[512];
                System.arraycopy(rawData, 0, b_data, 0, b_data.length);
                System.arraycopy(rawData, b_data.length, needle_data, 0, needle_data.length);

                frameData.put("b_data", b_data);
                Map<String, Object> miscs = new HashMap<>();
                miscs.put("needle_data", needle_data);
                frameData.put("miscs", miscs);
            } else {
                // Lengths from 160 * 512 = 81920 up to 82943 pass. Since 65536 + 16384 is exactly
                // 81920, both copies stay in bounds and any extra bytes are ignored.
                if ((rawData.length / 512) != 160 && (rawData.length / 512) != 161) return null;

                byte[] b_data = new byte[65536];
                byte[] suffix_data = new byte[16384];
                System.arraycopy(rawData, 0, b_data, 0, b_data.length);
                System.arraycopy(rawData, b_data.length, suffix_data, 0, suffix_data.length);

                frameData.put("b_data", b_data);
                frameData.put("suffix_data", suffix_data);
            }

            // The map and byte arrays are new on each call and filled by copying, so later changes
            // to rawData do not reach them.
            return frameData;
        }
    }
}
