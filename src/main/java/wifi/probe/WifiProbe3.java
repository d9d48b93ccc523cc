/*
 * Builds a Wi-Fi probe description and creates sessions and transports for it. The constructor
 * reads an id suffix and a variant letter from the label. It then builds two transducer channels,
 * each holding a standard preset and a built-in preset, and only after that builds a settings tree
 * over those channels. Each profile builder fills a general block, a gain block and a band block,
 * passes them to a PageFactory to create the preset, then attaches an image pipeline to the
 * result. createConnection joins a transport, a freshly built node tree, a data handler with an
 * OffsetTable gain curve, and this probe into one ScanSession.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns id, model, variant, name, channels and tree without declaring any of them, so those
 * fields are inherited from ProbeBase.
 */
public class WifiProbe3 extends ProbeBase {

    /**
     * The label must contain a space followed by at least two more characters, or substring
     * throws. For example, "X A-12" gives sp = 1, variant 'A' and id "E8512". With no
     * space, sp is -1, so the variant is the first character and the id suffix starts at
     * index 2.
     */
    public WifiProbe3(String label) {
        super();
        // indexOf finds only the first space. With several spaces, both the variant and the id
        // suffix are read relative to that first one.
        int sp = label.indexOf(" ");
        // The suffix starts three characters past the space, skipping the space, the variant
        // character and one more character. In "X A-12" that skipped character is the '-'.
        this.id = "E85" + label.substring(sp + 3);
        this.model = "E8500";
        // The variant is the single character right after the space. Unlike the suffix, this needs
        // only one character after the space, but the substring above fails first if two are
        // missing.
        this.variant = label.charAt(sp + 1);
        this.name = label;
        // Channel ids join the probe type, the id and a transport kind with dots. getId() is read
        // after id is assigned, and each preset key built later appends a mode name to these ids.
        String idA = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idB = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Channel A gets the standard pair of presets and channel B the speed pair. Each call
        // builds two full presets with pipelines, so constructing one probe runs all four profile
        // builders.
        ProbeChannel chanA = buildDefaultGroup(idA);
        ProbeChannel chanB = buildSpeedGroup(idB);
        // Insertion order is significant: buildTree reads index 0 as TRANS_A and index 1 as
        // TRANS_B.
        this.channels = new ArrayList<>();
        this.channels.add(chanA);
        this.channels.add(chanB);
        // Must stay last: buildTree reads channels and passes name to probeTag, so both have
        // to be assigned first.
        this.tree = buildTree();
    }

    /**
     * Builds a new tree on every call from the current channels list. It reads the settings of
     * channels 0 and 1, so the list needs at least two entries; otherwise ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    @Override
    public SettingGroup buildTree() {
        // The transducer option receives the whole channels list and the index 0. The selector
        // attached beneath it carries one settings group per channel.
        ScanNode dispatcher = new Settings2.TransducerOption(true, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        dispatcher.addChild(selector);
        SettingGroup transducerSettingsA = channels.get(0).settings;
        SettingGroup transducerSettingsB = channels.get(1).settings;
        // Channel 0's settings are stored under the TRANS_A key and channel 1's under TRANS_B.
        // This matches the order in which the constructor added the channels, and the two keys
        // must move together if that order changes.
        selector.putStream(transducerSettingsA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(transducerSettingsB, ChannelSelector.ChannelType.TRANS_B.toString());
        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
        // The module node takes two flags, the module name from ConfigNode and a tag computed by
        // probeTag from the label. This ties the label set in the constructor into the tree.
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(
                true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(),
                probeTag(name)
        );
        // The top-level group lists the Wi-Fi module first, then the live option, then the
        // transducer dispatcher with its selector.
        return SettingGroup.of(wifi, live, dispatcher);
    }

    /**
     * Returns a ScanSession wired to the given transport. Each call creates a new node registry
     * from a fresh tree, a new data handler, a new gain table and a new encoder, then sets this
     * probe as the session's state.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Calls buildTree again instead of reusing this.tree, so the session's nodes come from a
        // freshly built tree.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The handler's channel settings are switched on, and its gain curve is an OffsetTable.
        // Gain lookups for this session therefore follow the offset rule defined below.
        ConfigHolder channelCfg = new ConfigHolder();
        channelCfg.settings.enabled = true;
        OffsetTable gain = new OffsetTable();
        channelCfg.gainCurve = gain;
        session.setDataHandler(channelCfg);
        FrameEncoder settings = new FrameEncoder();
        session.settings = settings;
        session.setState(this);
        return session;
    }

    /**
     * Each call returns a new ProbeConnection2 to one fixed address. Neither the label nor the id
     * affects where it connects.
     */
    @Override
    public Transport createTransport() {
        return new ProbeConnection2("203.0.113.1");
    }

    // ---------------- ganancia ----------------

    public static class OffsetTable implements GainCurve {
        /**
         * The index argument is ignored. Offset 129 gives +7, offset 131 gives -7, and every other
         * offset gives 0. For example, gainAt(3, 129) = 7.0, gainAt(3, 131) = -7.0 and gainAt(3,
         * 130) = 0.
         */
        @Override
        public float gainAt(int index, int channelOffset) {
            if (channelOffset == 129) {
                return 7.0F;
            }
            if (channelOffset == 131) {
                return -7.0F;
            }
            return 0;
        }
    }

    // ---------------- configuración predeterminada ----------------

    public final ProbePreset buildDefaultProfile(String id) {
        // The standard default profile uses 128 by 512, sampleRate 20, four gain slots, and gain
        // and band levels rising in steps of 20.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 20F;
        general.angle = 1.91986217719F;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        // Each gain is clockHz / ratios[i]: 40000000 / 6 = 6666666.7, / 9 = 4444444.5, / 12 =
        // 3333333.25, / 16 = 2500000. Change a gain and its ratio together.
        general.gains[0] = 6666666.7f;
        general.gains[1] = 4444444.5f;
        general.gains[2] = 3333333.25f;
        general.gains[3] = 2500000.0f;
        // All four delays are 512. The gains, delays, scales and ratios arrays are each written at
        // indices 0 to 3, so every one must have room for at least four entries.
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 60F;
        general.scales[1] = 90F;
        general.scales[2] = 120F;
        general.scales[3] = 160F;
        general.clockHz = 40000000F;
        general.ratios[0] = 6;
        general.ratios[1] = 9;
        general.ratios[2] = 12;
        general.ratios[3] = 16;
        // Each profile builds its own table from TableBuilder(5) rather than sharing one array.
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        // Copies exactly 256 entries. Both the table built here and general.grayMap must hold at
        // least that many, or arraycopy throws.
        System.arraycopy(lut, 0, general.grayMap, 0, 0x100);
        // Both startIndex and endIndex are 1, with one table. The primary and secondary columns
        // hold the same four values, 20, 40, 60 and 80.
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 20F;
        gain.primaryTable[1][0] = 40F;
        gain.primaryTable[2][0] = 60F;
        gain.primaryTable[3][0] = 80F;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 20F;
        gain.secondaryTable[1][0] = 40F;
        gain.secondaryTable[2][0] = 60F;
        gain.secondaryTable[3][0] = 80F;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 5F;
        gain.harmonicHigh = 6.6f;
        // The band levels and thresholds repeat the 20 to 80 steps of the gain tables. Changing
        // one set without the others would make them disagree.
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 20F;
        band.levels[1] = 40F;
        band.levels[2] = 60F;
        band.levels[3] = 80F;
        band.spacing = 20;
        band.minSpacing = 16;
        // This is integer arithmetic on the height set above: 512 * 2 = 1024, and 1024 / 5 = 204
        // with the remainder dropped. A different height changes midHeight automatically.
        band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        // These four frequencies differ from bandFrequencies below only in slot 1, which holds
        // 2000 here and 2500 there.
        band.frequencies[0] = 1600;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.ratio = 5F;
        band.tapCount = 16;
        band.order = 0x01;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 20;
        band.thresholds[1] = 40;
        band.thresholds[2] = 60;
        band.thresholds[3] = 80;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1600;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 0x08;
        band.gainScale = 5F;
        band.weightCount = 0x01;
        band.angles[0] = 0;
        band.phaseCount = 0x03;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = false;
        band.enabledB = false;
        // The builder is a PageFactory used through ProfileBuilder fields. All three parameter
        // blocks and the three mode flags are set before createPage reads them.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        // The preset is built from the parameter blocks first. The pipeline is attached
        // afterwards, so createPage(id) does not see it.
        ProbePreset preset = builder.createPage(id);
        // The pipeline's source, sink, camera, output, filter and scan converter are each assigned
        // once.
        ImageProcessor pipeline = new ImageProcessor();
        // Reads height and width from general, so those fields must be set before this
        // line.
        ModeTable modeTable = ModeTable.create(general.height, general.width, 32);
        pipeline.source = modeTable;
        // The capture grid is 2 rows by 2 columns. configure(false, -1) runs after rows and cols
        // are set. enabled is assigned false after configure, so it ends false whatever configure
        // does to it.
        CaptureOptions opts = new CaptureOptions();
        opts.rows = 0x02;
        opts.cols = 2;
        opts.configure(false, -1);
        opts.enabled = false;
        // The sink and the camera are both created from the same opts object, so any later change
        // to opts is seen through both.
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        // The delay scheduler argument is 1 here and in both speed profiles. Only
        // buildBuildInProfile passes 0.
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- configuración incorporada ----------------

    public final ProbePreset buildBuildInProfile(String id) {
        // Compared with buildDefaultProfile, the general block changes only sampleRate, which is
        // 0, and angle. Width, height, gains, delays, scales, ratios and clockHz are identical.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 0F;
        general.angle = 1.39626336098F;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        general.gains[0] = 6666666.7f;
        general.gains[1] = 4444444.5f;
        general.gains[2] = 3333333.25f;
        general.gains[3] = 2500000.0f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 60F;
        general.scales[1] = 90F;
        general.scales[2] = 120F;
        general.scales[3] = 160F;
        general.clockHz = 40000000F;
        general.ratios[0] = 6;
        general.ratios[1] = 9;
        general.ratios[2] = 12;
        general.ratios[3] = 16;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.grayMap, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        // Every gain entry is a flat 50 instead of a rising step, and harmonicLow is 5.7 rather
        // than 5.
        gain.primaryTable[0][0] = 50F;
        gain.primaryTable[1][0] = 50F;
        gain.primaryTable[2][0] = 50F;
        gain.primaryTable[3][0] = 50F;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50F;
        gain.secondaryTable[1][0] = 50F;
        gain.secondaryTable[2][0] = 50F;
        gain.secondaryTable[3][0] = 50F;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 5.7f;
        gain.harmonicHigh = 6.6f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        // The band levels and thresholds are also flat at 50, matching the gain tables above.
        band.levels[0] = 50F;
        band.levels[1] = 50F;
        band.levels[2] = 50F;
        band.levels[3] = 50F;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        // These frequencies are shifted up one step to 2500, 3200, 4000 and 5000. The
        // bandFrequencies stay at the standard profile's values.
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.ratio = 5F;
        band.tapCount = 16;
        band.order = 0x01;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 50;
        band.thresholds[1] = 50;
        band.thresholds[2] = 50;
        band.thresholds[3] = 50;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1600;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 0x08;
        band.gainScale = 5F;
        band.weightCount = 0x01;
        band.angles[0] = 0;
        band.phaseCount = 0x03;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = false;
        band.enabledB = false;
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ImageProcessor pipeline = new ImageProcessor();
        ModeTable modeTable = ModeTable.create(general.height, general.width, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.rows = 0x02;
        // The built-in profiles set cols to 3 and also set mode to 1. The default profiles set
        // cols to 2 and leave mode unset.
        opts.cols = 0x03;
        opts.mode = 0x01;
        opts.configure(false, -1);
        opts.enabled = false;
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        // This is the only profile that passes 0 to DelayScheduler.
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- configuración de velocidad ----------------

    public final ProbePreset buildDefaultSpeedProfile(String id) {
        // The speed default profile uses 256 by 512, sampleRate 13, scales 30, 50, 60 and 90, and
        // gain levels 12, 20, 30 and 40.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 13F;
        general.angle = 1.97222196662F;
        general.enabled = false;
        general.width = 256;
        general.height = 512;
        // Same clockHz / ratio rule with ratios 3, 5, 7 and 9: 40000000 / 3 = 13333333, / 5 =
        // 8000000, / 7 = 5714285.5, / 9 = 4444444.5.
        general.gains[0] = 1.3333333E7f;
        general.gains[1] = 8000000.0f;
        general.gains[2] = 5714285.5f;
        general.gains[3] = 4444444.5f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 30F;
        general.scales[1] = 50F;
        general.scales[2] = 60F;
        general.scales[3] = 90F;
        general.clockHz = 40000000F;
        general.ratios[0] = 3;
        general.ratios[1] = 5;
        general.ratios[2] = 7;
        general.ratios[3] = 9;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.grayMap, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        // This is the only profile that sets count to 2. The variant field below is still 1.
        gain.endIndex = 2;
        // The primary and secondary columns again hold the same four values. The band levels and
        // thresholds below repeat 12, 20, 30 and 40.
        gain.primaryTable[0][0] = 12F;
        gain.primaryTable[1][0] = 20F;
        gain.primaryTable[2][0] = 30F;
        gain.primaryTable[3][0] = 40F;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 12F;
        gain.secondaryTable[1][0] = 20F;
        gain.secondaryTable[2][0] = 30F;
        gain.secondaryTable[3][0] = 40F;
        gain.harmonicLow = 8F;
        gain.harmonicHigh = 10f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 12F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 40F;
        band.spacing = 20;
        band.minSpacing = 16;
        // Height is still 512, so midHeight is again 1024 / 5 = 204, even though width doubles to
        // 256 here.
        band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        // Both ratio and gainScale are 6.6 in the speed profiles, compared with 5 in the standard
        // ones.
        band.ratio = 6.6f;
        band.tapCount = 16;
        band.order = 0x01;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 12;
        band.thresholds[1] = 20;
        band.thresholds[2] = 30;
        band.thresholds[3] = 40;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 0x08;
        band.gainScale = 6.6f;
        band.weightCount = 0x01;
        band.angles[0] = 0;
        band.phaseCount = 0x03;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = false;
        band.enabledB = false;
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ImageProcessor pipeline = new ImageProcessor();
        // Width is 256 here, so the mode table is twice as wide as in the other three profiles.
        ModeTable modeTable = ModeTable.create(general.height, general.width, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.rows = 0x02;
        opts.cols = 2;
        opts.configure(false, -1);
        opts.enabled = false;
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- configuración de velocidad incorporada ----------------

    public final ProbePreset buildBuildInSpeedProfile(String id) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 13F;
        general.angle = 0.986111044884f;
        general.enabled = false;
        // Same gains and ratios as buildDefaultSpeedProfile, but with 128 lines, a different
        // angle and scales[2] = 70.
        general.width = 128;
        general.height = 512;
        general.gains[0] = 1.3333333E7f;
        general.gains[1] = 8000000.0f;
        general.gains[2] = 5714285.5f;
        general.gains[3] = 4444444.5f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 30F;
        general.scales[1] = 50F;
        general.scales[2] = 70F;
        general.scales[3] = 90F;
        general.clockHz = 40000000F;
        general.ratios[0] = 3;
        general.ratios[1] = 5;
        general.ratios[2] = 7;
        general.ratios[3] = 9;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.grayMap, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        // endIndex goes back to 1 here. This is the only gain-block difference from
        // buildDefaultSpeedProfile.
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 12F;
        gain.primaryTable[1][0] = 20F;
        gain.primaryTable[2][0] = 30F;
        gain.primaryTable[3][0] = 40F;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 12F;
        gain.secondaryTable[1][0] = 20F;
        gain.secondaryTable[2][0] = 30F;
        gain.secondaryTable[3][0] = 40F;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 8F;
        gain.harmonicHigh = 10f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 12F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 40F;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.ratio = 6.6f;
        band.tapCount = 16;
        band.order = 0x01;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 12;
        band.thresholds[1] = 20;
        band.thresholds[2] = 30;
        band.thresholds[3] = 40;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 0x08;
        band.gainScale = 6.6f;
        band.weightCount = 0x01;
        band.angles[0] = 0;
        band.phaseCount = 0x03;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = false;
        band.enabledB = false;
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ImageProcessor pipeline = new ImageProcessor();
        // The mode table is 512 by 128 here, half the width of the default speed profile's table.
        ModeTable modeTable = ModeTable.create(general.height, general.width, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.rows = 0x02;
        // Like buildBuildInProfile, this sets cols to 3 and mode to 1 before configure is called.
        // Unlike it, this keeps DelayScheduler(1).
        opts.cols = 0x03;
        opts.mode = 0x01;
        opts.configure(false, -1);
        opts.enabled = false;
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- canales de ayuda ----------------

    public final ProbeChannel buildDefaultGroup(String id) {
        // Appending the mode name to the channel id gives the two presets distinct ids within one
        // channel. Preset A uses DEFAULT and preset B uses BUILD_IN_PA.
        String keyA = id + "." + ProbePreset.Mode.DEFAULT.toString();
        String keyB = id + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset presetA = buildDefaultProfile(keyA);
        ProbePreset presetB = buildBuildInProfile(keyB);
        SettingGroup cfgA = presetA.probeSettings;
        SettingGroup cfgB = presetB.probeSettings;
        List<ProbePreset> modes = new ArrayList<>();
        modes.add(presetA);
        modes.add(presetB);
        // The option node receives both presets in list order, A then B. The ItemGroup attached
        // under it maps each preset's probeSettings to the matching preset key.
        ScanNode preActivate = new Settings2.BuildInPaOption(true, false, modes, false);
        ItemGroup selector = new ItemGroup();
        selector.putStream(cfgA, ItemGroup.PresetKey.DEFAULT.toString());
        selector.putStream(cfgB, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        preActivate.addChild(selector);
        // The channel's group wraps only the option node. ProbeChannel receives the id, this group
        // and both presets.
        SettingGroup cfg = SettingGroup.of(preActivate);
        return new ProbeChannel(id, cfg, presetA, presetB);
    }

    /**
     * Follows the same steps as buildDefaultGroup but with the two speed profiles. Any change to
     * the key format or the selector wiring has to be made in both methods.
     */
    public final ProbeChannel buildSpeedGroup(String id) {
        String keyA = id + "." + ProbePreset.Mode.DEFAULT.toString();
        String keyB = id + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset presetA = buildDefaultSpeedProfile(keyA);
        ProbePreset presetB = buildBuildInSpeedProfile(keyB);
        SettingGroup cfgA = presetA.probeSettings;
        SettingGroup cfgB = presetB.probeSettings;
        List<ProbePreset> modes = new ArrayList<>();
        modes.add(presetA);
        modes.add(presetB);
        ScanNode preActivate = new Settings2.BuildInPaOption(true, false, modes, false);
        ItemGroup selector = new ItemGroup();
        selector.putStream(cfgA, ItemGroup.PresetKey.DEFAULT.toString());
        selector.putStream(cfgB, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        preActivate.addChild(selector);
        SettingGroup cfg = SettingGroup.of(preActivate);
        return new ProbeChannel(id, cfg, presetA, presetB);
    }
}
