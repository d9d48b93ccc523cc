package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

public class WifiProbe3 extends ProbeBase {

    /**
     * The label must contain a space followed by at least two more characters, or substring
     * throws. For example, "X A-12" gives sp = 1, channelLetter 'A' and shortName "E8512". With no
     * space, sp is -1, so the letter is the first character and the short name suffix starts at
     * index 2.
     */
    public WifiProbe3(String label) {
        super();
        int sp = label.indexOf(" ");
        // Skips the space, the channel letter and one more character before taking the suffix.
        this.shortName = "E85" + label.substring(sp + 3);
        this.model = "E8500";
        this.channelLetter = label.charAt(sp + 1);
        this.name = label;
        String idA = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idB = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Both channels must exist before buildTree runs, because buildTree reads them by index.
        ProbeChannel chanA = buildDefaultGroup(idA);
        ProbeChannel chanB = buildSpeedGroup(idB);
        this.channels = new ArrayList<>();
        // Order is significant. Index 0 must be the TRANS_A channel and index 1 the TRANS_B
        // channel, because buildTree maps them that way.
        this.channels.add(chanA);
        this.channels.add(chanB);
        // Must stay last: buildTree reads channels and passes name to resolveAddress, so both have
        // to be assigned first.
        this.config = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Builds a new tree on every call. It needs at least two entries in channels, or get(1)
        // throws.
        ScanNode dispatcher = new Settings2.TransducerOption(true, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        dispatcher.addChild(selector);
        // Takes each channel's own config, so the selector and the channels share the same setting
        // groups.
        SettingGroup transducerSettingsA = channels.get(0).settings;
        SettingGroup transducerSettingsB = channels.get(1).settings;
        // Pairs index 0 with TRANS_A and index 1 with TRANS_B, matching the order set in the
        // constructor.
        selector.putStream(transducerSettingsA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(transducerSettingsB, ChannelSelector.ChannelType.TRANS_B.toString());
        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(
                true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(),
                resolveAddress(name)
        );
        return SettingGroup.of(wifi, live, dispatcher);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        // Each session gets its own node tree, gain table and encoder. Nothing here is shared with
        // other sessions.
        ScanSession session = new ScanSession(transport);
        // Calls buildTree again instead of reusing this.config, so the session's nodes come from a
        // freshly built tree.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ChannelConfig channelCfg = new ChannelConfig();
        channelCfg.enabled = true;
        OffsetTable gain = new OffsetTable();
        channelCfg.offsets = gain;
        session.setDataHandler(channelCfg);
        FrameEncoder settings = new FrameEncoder();
        session.settings = settings;
        session.setProbe(this);
        return session;
    }

    @Override
    public Transport getGateway() {
        // Returns a new connection to the same fixed address on every call.
        return new ProbeConnection2("203.0.113.1");
    }

    // ---------------- ganancia ----------------

    public static class OffsetTable implements GainCurve {
        /**
         * Gain depends only on channelOffset; index is ignored. Offset 129 gives +7, offset 131
         * gives -7, and every other offset gives 0.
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
        // Each call builds a new preset with its own settings and pipeline objects, so presets
        // never share mutable state.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.angle = 20F;
        general.angleRad = 1.91986217719F;
        general.flag = false;
        general.lineCount = 128;
        general.sampleCount = 512;
        // Each rate is clock / divisors[i]: 40000000 / 6 = 6666666.7, / 9 = 4444444.5, / 12 =
        // 3333333.25, / 16 = 2500000. Change a rate and its divisor together.
        general.rates[0] = 6666666.7f;
        general.rates[1] = 4444444.5f;
        general.rates[2] = 3333333.25f;
        general.rates[3] = 2500000.0f;
        general.sampleSizes[0] = 512;
        general.sampleSizes[1] = 512;
        general.sampleSizes[2] = 512;
        general.sampleSizes[3] = 512;
        general.depths[0] = 60F;
        general.depths[1] = 90F;
        general.depths[2] = 120F;
        general.depths[3] = 160F;
        general.clock = 40000000F;
        general.divisors[0] = 6;
        general.divisors[1] = 9;
        general.divisors[2] = 12;
        general.divisors[3] = 16;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        // Copies exactly 256 entries. Both the table built here and general.lut must hold at least
        // that many, or arraycopy throws.
        System.arraycopy(lut, 0, general.lut, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startStage = 1;
        gain.stageCount = 1;
        gain.lowGains[0][0] = 20F;
        gain.lowGains[1][0] = 40F;
        gain.lowGains[2][0] = 60F;
        gain.lowGains[3][0] = 80F;
        gain.gainMode = 1;
        gain.highGains[0][0] = 20F;
        gain.highGains[1][0] = 40F;
        gain.highGains[2][0] = 60F;
        gain.highGains[3][0] = 80F;
        gain.stages = 1;
        gain.indices[0] = 0;
        gain.lowLimit = 5F;
        gain.highLimit = 6.6f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startBand = 1;
        band.bandCount = 4;
        band.bandGains[0] = 20F;
        band.bandGains[1] = 40F;
        band.bandGains[2] = 60F;
        band.bandGains[3] = 80F;
        band.maxDepth = 20;
        band.minDepth = 16;
        // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        band.windowSize = general.sampleCount * 2 / 5;
        band.stride = 16;
        band.bins = 64;
        band.filterOrder = 4;
        band.bandFreqs[0] = 1600;
        band.bandFreqs[1] = 2000;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.threshold = 5F;
        band.tapCount = 16;
        band.mode = 0x01;
        band.modes[0] = 0;
        band.lineCount = 4;
        band.levels[0] = 20F;
        band.levels[1] = 40F;
        band.levels[2] = 60F;
        band.levels[3] = 80F;
        band.levelCount = 4;
        band.levelFreqs[0] = 1600;
        band.levelFreqs[1] = 2500;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.decimation = 0x08;
        band.gainLimit = 5F;
        band.selector = 0x01;
        band.selectors[0] = 0;
        band.depthMode = 0x03;
        band.depthLevels[0] = 0xFF;
        band.depthLevels[1] = 0x80;
        band.depthLevels[2] = 0x40;
        band.enabled = false;
        band.active = false;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        // The preset is built from the parameter blocks first. The pipeline is attached
        // afterwards, so build(id) does not see it.
        ProbePreset preset = builder.build(id);
        ImageProcessor pipeline = new ImageProcessor();
        // Reads sampleCount and lineCount from general, so those fields must be set before this
        // line.
        ModeTable modeTable = ModeTable.create(general.sampleCount, general.lineCount, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.setMode(0x02);
        opts.setFrames(2);
        opts.setAveraging(false, -1);
        opts.setInverted(false);
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        // Only buildBuildInProfile passes 0 here; the other three profiles pass 1.
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- configuración incorporada ----------------

    public final ProbePreset buildBuildInProfile(String id) {
        // Same general settings as buildDefaultProfile except the angles. Gains and levels are a
        // flat 50, and the band frequencies are shifted up.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.angle = 0F;
        general.angleRad = 1.39626336098F;
        general.flag = false;
        general.lineCount = 128;
        general.sampleCount = 512;
        general.rates[0] = 6666666.7f;
        general.rates[1] = 4444444.5f;
        general.rates[2] = 3333333.25f;
        general.rates[3] = 2500000.0f;
        general.sampleSizes[0] = 512;
        general.sampleSizes[1] = 512;
        general.sampleSizes[2] = 512;
        general.sampleSizes[3] = 512;
        general.depths[0] = 60F;
        general.depths[1] = 90F;
        general.depths[2] = 120F;
        general.depths[3] = 160F;
        general.clock = 40000000F;
        general.divisors[0] = 6;
        general.divisors[1] = 9;
        general.divisors[2] = 12;
        general.divisors[3] = 16;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.lut, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startStage = 1;
        gain.stageCount = 1;
        gain.lowGains[0][0] = 50F;
        gain.lowGains[1][0] = 50F;
        gain.lowGains[2][0] = 50F;
        gain.lowGains[3][0] = 50F;
        gain.gainMode = 1;
        gain.highGains[0][0] = 50F;
        gain.highGains[1][0] = 50F;
        gain.highGains[2][0] = 50F;
        gain.highGains[3][0] = 50F;
        gain.stages = 1;
        gain.indices[0] = 0;
        gain.lowLimit = 5.7f;
        gain.highLimit = 6.6f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startBand = 1;
        band.bandCount = 4;
        band.bandGains[0] = 50F;
        band.bandGains[1] = 50F;
        band.bandGains[2] = 50F;
        band.bandGains[3] = 50F;
        band.maxDepth = 20;
        band.minDepth = 16;
        band.windowSize = general.sampleCount * 2 / 5;
        band.stride = 16;
        band.bins = 64;
        band.filterOrder = 4;
        band.bandFreqs[0] = 2500;
        band.bandFreqs[1] = 3200;
        band.bandFreqs[2] = 4000;
        band.bandFreqs[3] = 5000;
        band.threshold = 5F;
        band.tapCount = 16;
        band.mode = 0x01;
        band.modes[0] = 0;
        band.lineCount = 4;
        band.levels[0] = 50F;
        band.levels[1] = 50F;
        band.levels[2] = 50F;
        band.levels[3] = 50F;
        band.levelCount = 4;
        band.levelFreqs[0] = 1600;
        band.levelFreqs[1] = 2500;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.decimation = 0x08;
        band.gainLimit = 5F;
        band.selector = 0x01;
        band.selectors[0] = 0;
        band.depthMode = 0x03;
        band.depthLevels[0] = 0xFF;
        band.depthLevels[1] = 0x80;
        band.depthLevels[2] = 0x40;
        band.enabled = false;
        band.active = false;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ImageProcessor pipeline = new ImageProcessor();
        ModeTable modeTable = ModeTable.create(general.sampleCount, general.lineCount, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.setMode(0x02);
        // The built-in profiles capture 3 frames and also set lines to 1. The default profiles use
        // 2 frames and leave lines unset.
        opts.setFrames(0x03);
        opts.setLines(0x01);
        opts.setAveraging(false, -1);
        opts.setInverted(false);
        FilterAdapter sink = FilterAdapter.of(opts);
        pipeline.sink = sink;
        LensProcessor camera = LensProcessor.of(opts);
        pipeline.camera = camera;
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    // ---------------- configuración de velocidad ----------------

    public final ProbePreset buildDefaultSpeedProfile(String id) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.angle = 13F;
        general.angleRad = 1.97222196662F;
        general.flag = false;
        // This is the only profile with 256 lines, and the value flows into the mode table below.
        general.lineCount = 256;
        general.sampleCount = 512;
        // Same clock / divisor rule with divisors 3, 5, 7 and 9: 40000000 / 3 = 13333333, / 5 =
        // 8000000, / 7 = 5714285.5, / 9 = 4444444.5.
        general.rates[0] = 1.3333333E7f;
        general.rates[1] = 8000000.0f;
        general.rates[2] = 5714285.5f;
        general.rates[3] = 4444444.5f;
        general.sampleSizes[0] = 512;
        general.sampleSizes[1] = 512;
        general.sampleSizes[2] = 512;
        general.sampleSizes[3] = 512;
        general.depths[0] = 30F;
        general.depths[1] = 50F;
        general.depths[2] = 60F;
        general.depths[3] = 90F;
        general.clock = 40000000F;
        general.divisors[0] = 3;
        general.divisors[1] = 5;
        general.divisors[2] = 7;
        general.divisors[3] = 9;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.lut, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startStage = 1;
        // This is the only profile that sets stageCount to 2. The stages field below is still 1.
        gain.stageCount = 2;
        gain.lowGains[0][0] = 12F;
        gain.lowGains[1][0] = 20F;
        gain.lowGains[2][0] = 30F;
        gain.lowGains[3][0] = 40F;
        gain.gainMode = 1;
        gain.highGains[0][0] = 12F;
        gain.highGains[1][0] = 20F;
        gain.highGains[2][0] = 30F;
        gain.highGains[3][0] = 40F;
        gain.lowLimit = 8F;
        gain.highLimit = 10f;
        gain.stages = 1;
        gain.indices[0] = 0;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startBand = 1;
        band.bandCount = 4;
        band.bandGains[0] = 12F;
        band.bandGains[1] = 20F;
        band.bandGains[2] = 30F;
        band.bandGains[3] = 40F;
        band.maxDepth = 20;
        band.minDepth = 16;
        band.windowSize = general.sampleCount * 2 / 5;
        band.stride = 16;
        band.bins = 64;
        band.filterOrder = 4;
        band.bandFreqs[0] = 1250;
        band.bandFreqs[1] = 1600;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.threshold = 6.6f;
        band.tapCount = 16;
        band.mode = 0x01;
        band.modes[0] = 0;
        band.lineCount = 4;
        band.levels[0] = 12F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 40F;
        band.levelCount = 4;
        band.levelFreqs[0] = 1250;
        band.levelFreqs[1] = 2000;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.decimation = 0x08;
        band.gainLimit = 6.6f;
        band.selector = 0x01;
        band.selectors[0] = 0;
        band.depthMode = 0x03;
        band.depthLevels[0] = 0xFF;
        band.depthLevels[1] = 0x80;
        band.depthLevels[2] = 0x40;
        band.enabled = false;
        band.active = false;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ImageProcessor pipeline = new ImageProcessor();
        ModeTable modeTable = ModeTable.create(general.sampleCount, general.lineCount, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.setMode(0x02);
        opts.setFrames(2);
        opts.setAveraging(false, -1);
        opts.setInverted(false);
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
        general.angle = 13F;
        general.angleRad = 0.986111044884f;
        general.flag = false;
        // Same rates and divisors as buildDefaultSpeedProfile, but with 128 lines, a different
        // angleRad and depths[2] = 70.
        general.lineCount = 128;
        general.sampleCount = 512;
        general.rates[0] = 1.3333333E7f;
        general.rates[1] = 8000000.0f;
        general.rates[2] = 5714285.5f;
        general.rates[3] = 4444444.5f;
        general.sampleSizes[0] = 512;
        general.sampleSizes[1] = 512;
        general.sampleSizes[2] = 512;
        general.sampleSizes[3] = 512;
        general.depths[0] = 30F;
        general.depths[1] = 50F;
        general.depths[2] = 70F;
        general.depths[3] = 90F;
        general.clock = 40000000F;
        general.divisors[0] = 3;
        general.divisors[1] = 5;
        general.divisors[2] = 7;
        general.divisors[3] = 9;
        TableBuilder gamma = new TableBuilder(5);
        int[] lut = gamma.build();
        System.arraycopy(lut, 0, general.lut, 0, 0x100);
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startStage = 1;
        gain.stageCount = 1;
        gain.lowGains[0][0] = 12F;
        gain.lowGains[1][0] = 20F;
        gain.lowGains[2][0] = 30F;
        gain.lowGains[3][0] = 40F;
        gain.gainMode = 1;
        gain.highGains[0][0] = 12F;
        gain.highGains[1][0] = 20F;
        gain.highGains[2][0] = 30F;
        gain.highGains[3][0] = 40F;
        gain.stages = 1;
        gain.indices[0] = 0;
        gain.lowLimit = 8F;
        gain.highLimit = 10f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startBand = 1;
        band.bandCount = 4;
        band.bandGains[0] = 12F;
        band.bandGains[1] = 20F;
        band.bandGains[2] = 30F;
        band.bandGains[3] = 40F;
        band.maxDepth = 20;
        band.minDepth = 16;
        band.windowSize = general.sampleCount * 2 / 5;
        band.stride = 16;
        band.bins = 64;
        band.filterOrder = 4;
        band.bandFreqs[0] = 1250;
        band.bandFreqs[1] = 1600;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.threshold = 6.6f;
        band.tapCount = 16;
        band.mode = 0x01;
        band.modes[0] = 0;
        band.lineCount = 4;
        band.levels[0] = 12F;
        band.levels[1] = 20F;
        band.levels[2] = 30F;
        band.levels[3] = 40F;
        band.levelCount = 4;
        band.levelFreqs[0] = 1250;
        band.levelFreqs[1] = 2000;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.decimation = 0x08;
        band.gainLimit = 6.6f;
        band.selector = 0x01;
        band.selectors[0] = 0;
        band.depthMode = 0x03;
        band.depthLevels[0] = 0xFF;
        band.depthLevels[1] = 0x80;
        band.depthLevels[2] = 0x40;
        band.enabled = false;
        band.active = false;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ImageProcessor pipeline = new ImageProcessor();
        ModeTable modeTable = ModeTable.create(general.sampleCount, general.lineCount, 32);
        pipeline.source = modeTable;
        CaptureOptions opts = new CaptureOptions();
        opts.setMode(0x02);
        opts.setFrames(0x03);
        opts.setLines(0x01);
        opts.setAveraging(false, -1);
        opts.setInverted(false);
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
        // Each preset's id is the channel id plus the mode name, so the two presets of one channel
        // never share an id.
        String keyA = id + "." + ProbePreset.Mode.DEFAULT.toString();
        String keyB = id + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset presetA = buildDefaultProfile(keyA);
        ProbePreset presetB = buildBuildInProfile(keyB);
        SettingGroup cfgA = presetA.probeSettings;
        SettingGroup cfgB = presetB.probeSettings;
        // The list order sets the preset order in the option: the default preset first, then the
        // built-in one.
        List<ProbePreset> modes = new ArrayList<>();
        modes.add(presetA);
        modes.add(presetB);
        ScanNode preActivate = new Settings2.BuildInPaOption(true, false, modes, false);
        ItemGroup selector = new ItemGroup();
        // The selector keys come from ItemGroup.PresetKey, which is a separate enum from the
        // ProbePreset.Mode names used in the ids.
        selector.putStream(cfgA, ItemGroup.PresetKey.DEFAULT.toString());
        selector.putStream(cfgB, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        preActivate.addChild(selector);
        SettingGroup cfg = SettingGroup.of(preActivate);
        // The two presets are passed in the same order as in the modes list.
        return new ProbeChannel(id, cfg, presetA, presetB);
    }

    /**
     * Same structure as buildDefaultGroup, but built from the two speed profiles.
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
