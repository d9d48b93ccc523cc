package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi probe device offering five transducer channels.
 */
public class WifiDevice extends ProbeBase {

    /**
     * Derives the fields from rawName around its first space. For "ab cd1234" the space is at
     * index 2, so channel is 'c' and name is "XRC" plus everything from index 5, giving "XRC1234".
     * With no space the index is -1, so channel is the first character and the name part starts at
     * index 2. If rawName has fewer than spaceIndex + 3 characters, substring throws
     * StringIndexOutOfBoundsException.
     */
    public WifiDevice(String rawName) {
        int spaceIndex = rawName.indexOf(" ");
        name = ("XRC" + rawName.substring(spaceIndex + 3)).toUpperCase();
        model = "XR-2C";
        channel = rawName.charAt(spaceIndex + 1);
        // rawSpec must be set before buildGraph runs, because buildGraph passes it to
        // ProbeBase.makeId.
        rawSpec = rawName;
        // probes must be built before graph, because buildGraph reads the first five entries of
        // this.probes.
        probes = buildProbes();
        graph = buildGraph();
    }

    /**
     * Wraps one DEFAULT-mode preset in a settings tree and a channel. The four single-preset
     * builders differ only in the profile method they call.
     */
    public ProbeChannel buildShortRange(String id) {
        ProbePreset preset = buildShortRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    public ProbeChannel buildMediumRange(String id) {
        ProbePreset preset = buildMediumRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    public ProbeChannel buildLongRange(String id) {
        ProbePreset preset = buildLongRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    public ProbeChannel buildExtendedRange(String id) {
        ProbePreset preset = buildExtendedRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    /**
     * Holds two presets: the dual-band profile under DEFAULT and the scanning profile under
     * BUILD_IN_PA. The preset list, the ItemGroup keys and the ProbeChannel arguments all keep
     * this order. This is the only channel that passes true as the first BuildInPaOption flag.
     */
    public ProbeChannel buildDualBand(String id) {
        String id1 = id + "." + ProbePreset.Mode.DEFAULT.toString();
        String id2 = id + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset preset1 = buildDualBandProfile(id1);
        ProbePreset preset2 = buildScanningProfile(id2);
        SettingGroup s1 = preset1.probeSettings;
        SettingGroup s2 = preset2.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset1);
        presets.add(preset2);
        ScanNode root = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s1, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(s2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset1, preset2);
        return probeChannel;
    }

    /**
     * Builds the top settings tree: module settings, a live-image option, and a transducer root
     * whose channel selector holds each channel's settings. this.probes must hold at least five
     * channels in A to E order, or get throws IndexOutOfBoundsException. Each call returns a new
     * tree, and createWorker calls this again instead of reusing graph.
     */
    @Override
    public SettingGroup buildGraph() {
        ScanNode root = new Settings2.TransducerOption(false, true, this.probes, 0);
        ChannelSelector channelSelectorSetting = new ChannelSelector();
        root.addChild(channelSelectorSetting);
        SettingGroup transAParams = probes.get(0).settings;
        SettingGroup transBParams = probes.get(1).settings;
        SettingGroup transCParams = probes.get(2).settings;
        SettingGroup transDParams = probes.get(3).settings;
        SettingGroup transEParams = probes.get(4).settings;
        // The keys follow list positions 0 to 4. Reordering buildProbes would attach a channel's
        // settings to the wrong TRANS_ key.
        channelSelectorSetting.putStream(transAParams, ChannelSelector.ChannelType.TRANS_A.toString());
        channelSelectorSetting.putStream(transBParams, ChannelSelector.ChannelType.TRANS_B.toString());
        channelSelectorSetting.putStream(transCParams, ChannelSelector.ChannelType.TRANS_C.toString());
        channelSelectorSetting.putStream(transDParams, ChannelSelector.ChannelType.TRANS_D.toString());
        channelSelectorSetting.putStream(transEParams, ChannelSelector.ChannelType.TRANS_E.toString());
        Settings2.LiveOption imageOutputOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.makeId(this.rawSpec));
        SettingGroup commonSettings = SettingGroup.of(moduleSettings, imageOutputOption, root);
        return commonSettings;
    }

    /**
     * Each worker gets its own session, node tree and status parser, and its owner is set to this
     * device.
     */
    @Override
    public BaseDevice createWorker(Transport std) {
        ScanSession sess = new ScanSession(std);
        sess.setNodeTree(NodeRegistry.fromTree(this.buildGraph()));
        ConfigHolder reader = StatusParser.createPlain();
        // Lets the parser turn level codes into the +7, -7 or 0 offsets returned by
        // OffsetProvider.
        reader.offsetProvider = new OffsetProvider();
        sess.setDataHandler(reader);
        sess.owner = this;
        return sess;
    }

    /**
     * Every call returns a new builder whose codec maps offsets back to slots through
     * AngleSlotMapper. The dual-band and scanning profiles construct ControlPacketBuilder directly
     * and do not set this codec.
     */
    @Override
    public ByteUtils createFrameProcessor() {
        ByteUtils pb = new ControlPacketBuilder();
        pb.codec = new AngleSlotMapper();
        return pb;
    }

    @Override
    public Transport createDriver() {
        return new HostTransport();
    }

    /**
     * Each channel id is the PROBE_WIFI type, getCode() and the transport kind joined by dots.
     * buildGraph reads indices 0 to 4 of this list, so the A to E order must be kept.
     */
    public List<ProbeChannel> buildProbes() {
        String idA = ProbeType.PROBE_WIFI.toString() + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idB = ProbeType.PROBE_WIFI.toString() + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        String idC = ProbeType.PROBE_WIFI.toString() + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_C.toString();
        String idD = ProbeType.PROBE_WIFI.toString() + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_D.toString();
        String idE = ProbeType.PROBE_WIFI.toString() + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_E.toString();
        // Each builder appends a mode name to these ids for its presets, so preset ids stay
        // distinct across channels.
        ProbeChannel transA = buildShortRange(idA);
        ProbeChannel transB = buildMediumRange(idB);
        ProbeChannel transC = buildLongRange(idC);
        ProbeChannel transD = buildExtendedRange(idD);
        ProbeChannel transE = buildDualBand(idE);
        List<ProbeChannel> probes = new ArrayList<>();
        probes.add(transA);
        probes.add(transB);
        probes.add(transC);
        probes.add(transD);
        probes.add(transE);
        return probes;
    }

    // ==================== Profile Builders ====================

    public ProbePreset buildShortRangeProfile(String id) {
        // Every profile fills the same three parameter groups, builds the preset, and then
        // attaches an image pipeline. The profiles differ in their values and in which pipeline
        // stages they set.
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 60.0f;
        gs.beamAngle = 1.0471975512f;
        gs.useCorrection = false;
        gs.width = 160;
        gs.height = 512;
        gs.gainValues[0] = 4.4444445E06f;
        gs.gainValues[1] = 2500000.0f;
        gs.gainValues[2] = 1.8181819E06f;
        gs.gainValues[3] = 1290322.6f;
        gs.sampleCounts[0] = 512;
        gs.sampleCounts[1] = 512;
        gs.sampleCounts[2] = 512;
        gs.sampleCounts[3] = 512;
        gs.angleThresholds[0] = 90.0f;
        gs.angleThresholds[1] = 160.0f;
        gs.angleThresholds[2] = 220.0f;
        gs.angleThresholds[3] = 305.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 9;
        gs.rangeSteps[1] = 16;
        gs.rangeSteps[2] = 22;
        gs.rangeSteps[3] = 31;
        TableBuilder td = new TableBuilder(5);
        gs.lookupTable = td.build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // stages = 1 fills only column 0 of primary, while the profiles with stages = 2 fill
        // columns 0 and 1. altStages works the same way for secondary.
        gp.stages = 1;
        gp.primary[0][0] = 30.0f;
        gp.primary[1][0] = 60.0f;
        gp.primary[2][0] = 80.0f;
        gp.primary[3][0] = 100.0f;
        gp.altStages = 1;
        gp.secondary[0][0] = 30.0f;
        gp.secondary[1][0] = 60.0f;
        gp.secondary[2][0] = 80.0f;
        gp.secondary[3][0] = 100.0f;
        // offsetCount equals the number of offsets written after it. Profiles with three offsets
        // use 0, 7 and -7.
        gp.offsetCount = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;

        gp.lowThreshold = 3.2f;
        gp.highThreshold = 5.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();

        bp.bandType = 1;
        bp.bandCount = 4;
        bp.bandGains[0] = 30.0f;
        bp.bandGains[1] = 60.0f;
        bp.bandGains[2] = 80.0f;
        bp.bandGains[3] = 100.0f;
        bp.bandMax = 10;
        bp.bandSize = 16;
        // Integer division: 512 / 3 = 170, and the remainder is dropped.
        bp.bandWidth = gs.height / 3;
        bp.bandStride = 16;
        bp.bandDepth = 64;
        bp.bandTaps = 4;
        bp.bandFreqs[0] = 1000;
        bp.bandFreqs[1] = 1250;
        bp.bandFreqs[2] = 1600;
        bp.bandFreqs[3] = 2500;
        bp.bandScale = 2.5f;
        bp.bandRange = 16;
        bp.sectionCount = 3;
        bp.sectionOffsets[0] = 0;
        bp.sectionOffsets[1] = 7;
        bp.sectionOffsets[2] = -7;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 30.0f;
        bp.subBandGains[1] = 60.0f;
        bp.subBandGains[2] = 80.0f;
        bp.subBandGains[3] = 100.0f;
        bp.subBandTaps = 4;
        bp.subBandFreqs[0] = 1250;
        bp.subBandFreqs[1] = 1600;
        bp.subBandFreqs[2] = 2000;
        bp.subBandFreqs[3] = 2500;
        bp.subBandSize = 8;
        bp.subBandScale = 2.5f;
        bp.secondCount = 3;
        bp.secondOffsets[0] = 0;
        bp.secondOffsets[1] = 7;
        bp.secondOffsets[2] = -7;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ScanNode compImgNode = preset.probeSettings.settings
                .get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The step is skipped only when the COMPOUND setting is absent or has no parent. The
        // parent is cast to FlagArraySetting, so a parent of any other type throws
        // ClassCastException.
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            // Computed in double and narrowed to float. For short range, 770000 / 4444444.5 ≈
            // 0.173 and 770000 / 2500000 = 0.308. A gain of zero would give Infinity, not an
            // exception.
            nomVal[k] = (float) (770000.0 / gs.gainValues[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.maxDistance, gs.beamAngle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams =  new CaptureOptions();
        envparams.frameCount = 2;
        envparams.decimation = 2;
        // Only the short-range profile calls setSmoothing.
        envparams.setSmoothing(false);
        envparams.setSampling(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        // Goes through createFrameProcessor so that the AngleSlotMapper codec is attached.
        pipe.filter = this.createFrameProcessor();
        Modes.ModeSelector mode = new Modes.ModeSelector(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    public ProbePreset buildMediumRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 100000.0f;
        gs.beamAngle = AngleMath.computeAngle(33.6f);
        // useCorrection goes with nominalAngle. beamAngle is computed from the same 33.6, so
        // change the two values together.
        gs.useCorrection = true;
        gs.nominalAngle = 33.6f;
        gs.width = 160;
        gs.height = 512;


        gs.gainValues[0] = 20000000.0f;
        gs.gainValues[1] = 10000000.0f;
        gs.gainValues[2] = 6666666.5f;
        gs.gainValues[3] = 4000000.0f;
        gs.sampleCounts[0] = 502;
        gs.sampleCounts[1] = 502;
        gs.sampleCounts[2] = 502;
        gs.sampleCounts[3] = 502;
        gs.angleThresholds[0] = 20.0f;
        gs.angleThresholds[1] = 40.0f;
        gs.angleThresholds[2] = 60.0f;
        gs.angleThresholds[3] = 100.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 2;
        gs.rangeSteps[1] = 4;
        gs.rangeSteps[2] = 6;
        gs.rangeSteps[3] = 10;
        TableBuilder gd = new TableBuilder(5);
        gs.lookupTable = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 0;
        gp.stages = 2;
        gp.primary[0][0] = 6.0f;
        gp.primary[0][1] = 15.0f;
        gp.primary[1][0] = 9.0f;
        gp.primary[1][1] = 20.0f;
        gp.primary[2][0] = 12.0f;
        gp.primary[2][1] = 25.0f;
        gp.primary[3][0] = 15.0f;
        gp.primary[3][1] = 30.0f;
        gp.altStages = 2;
        gp.secondary[0][0] = 4.0f;
        gp.secondary[0][1] = 9.0f;
        gp.secondary[1][0] = 9.0f;
        gp.secondary[1][1] = 15.0f;
        gp.secondary[2][0] = 9.0f;
        gp.secondary[2][1] = 20.0f;
        gp.secondary[3][0] = 12.0f;
        gp.secondary[3][1] = 25.0f;
        gp.lowThreshold = 7.5f;
        gp.highThreshold = 10.0f;
        gp.offsetCount = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandType = 0;
        bp.bandCount = 4;
        bp.bandGains[0] = 6.0f;
        bp.bandGains[1] = 12.0f;
        bp.bandGains[2] = 20.0f;
        bp.bandGains[3] = 25.0f;
        bp.bandMax = 10;
        bp.bandSize = 16;
        // 512 / 2 = 256.
        bp.bandWidth = gs.height / 2;
        bp.bandStride = 16;
        bp.bandDepth = 64;
        // bandTaps = 8 pairs with the eight bandFreqs entries below. The 4-tap profiles write four
        // entries, and subBandTaps follows the same rule.
        bp.bandTaps = 8;
        bp.bandFreqs[0] = 1250;
        bp.bandFreqs[1] = 2000;
        bp.bandFreqs[2] = 3200;
        bp.bandFreqs[3] = 4000;
        bp.bandFreqs[4] = 2500;
        bp.bandFreqs[5] = 4000;
        bp.bandFreqs[6] = 6400;
        bp.bandFreqs[7] = 8000;
        bp.bandScale = 5.0f;
        bp.bandExtra = 4;
        bp.bandScales[0] = 5.0f;
        bp.bandScales[1] = 5.0f;
        bp.bandScales[2] = 5.0f;
        bp.bandScales[3] = 4.4f;
        bp.bandRange = 16;
        // sectionCount = 5 with five offsets adds ±12 to the ±7 used elsewhere. AngleSlotMapper
        // maps ±12 to slots 2 and 4.
        bp.sectionCount = 5;
        bp.sectionOffsets[0] = 0;
        bp.sectionOffsets[1] = 7;
        bp.sectionOffsets[2] = 12;
        bp.sectionOffsets[3] = -7;
        bp.sectionOffsets[4] = -12;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 6.0f;
        bp.subBandGains[1] = 12.0f;
        bp.subBandGains[2] = 20.0f;
        bp.subBandGains[3] = 25.0f;
        bp.subBandTaps = 8;
        bp.subBandFreqs[0] = 1250;
        bp.subBandFreqs[1] = 2000;
        bp.subBandFreqs[2] = 3200;
        bp.subBandFreqs[3] = 4000;
        bp.subBandFreqs[4] = 2500;
        bp.subBandFreqs[5] = 4000;
        bp.subBandFreqs[6] = 6400;
        bp.subBandFreqs[7] = 8000;
        bp.subBandSize = 8;
        bp.subBandScale = 5.0f;
        bp.subBandExtra = 4;
        bp.subBandScales[0] = 5.0f;
        bp.subBandScales[1] = 5.0f;
        bp.subBandScales[2] = 5.0f;
        bp.subBandScales[3] = 4.4f;
        bp.secondCount = 5;
        bp.secondOffsets[0] = 0;
        bp.secondOffsets[1] = 7;
        bp.secondOffsets[2] = 12;
        bp.secondOffsets[3] = -7;
        bp.secondOffsets[4] = -12;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ScanNode compImgNode = preset.probeSettings.settings
                .get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            nomVal[k] = (float) (770000.0 / gs.gainValues[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.maxDistance, gs.beamAngle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.frameCount = 2;
        envparams.decimation = 2;
        envparams.setSampling(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createFrameProcessor();
        Modes.ModeSelector mode = new Modes.ModeSelector(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    public ProbePreset buildLongRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 10.0f;
        gs.beamAngle = 2.1293015f;
        gs.useCorrection = false;
        gs.width = 160;
        gs.height = 512;
        gs.gainValues[0] = 20000000.0f;
        gs.gainValues[1] = 10000000.0f;
        gs.gainValues[2] = 6666666.5f;
        gs.gainValues[3] = 4000000.0f;
        gs.sampleCounts[0] = 512;
        gs.sampleCounts[1] = 512;
        gs.sampleCounts[2] = 512;
        gs.sampleCounts[3] = 512;
        gs.angleThresholds[0] = 20.0f;
        gs.angleThresholds[1] = 40.0f;
        gs.angleThresholds[2] = 60.0f;
        gs.angleThresholds[3] = 100.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 2;
        gs.rangeSteps[1] = 4;
        gs.rangeSteps[2] = 6;
        gs.rangeSteps[3] = 10;
        TableBuilder gd = new TableBuilder(5);
        gs.lookupTable = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.stages = 2;
        gp.primary[0][0] = 12.0f;
        gp.primary[0][1] = 25.0f;
        gp.primary[1][0] = 15.0f;
        gp.primary[1][1] = 30.0f;
        gp.primary[2][0] = 20.0f;
        gp.primary[2][1] = 40.0f;
        gp.primary[3][0] = 25.0f;
        gp.primary[3][1] = 50.0f;
        gp.altStages = 2;
        gp.secondary[0][0] = 6.0f;
        gp.secondary[0][1] = 15.0f;
        gp.secondary[1][0] = 12.0f;
        gp.secondary[1][1] = 25.0f;
        gp.secondary[2][0] = 15.0f;
        gp.secondary[2][1] = 30.0f;
        gp.secondary[3][0] = 20.0f;
        gp.secondary[3][1] = 40.0f;
        gp.offsetCount = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;
        gp.lowThreshold = 6.6f;
        gp.highThreshold = 8.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandType = 1;
        bp.bandCount = 4;
        bp.bandGains[0] = 12.0f;
        bp.bandGains[1] = 20.0f;
        bp.bandGains[2] = 30.0f;
        bp.bandGains[3] = 40.0f;
        bp.bandMax = 10;
        bp.bandSize = 16;
        bp.bandWidth = gs.height / 3;
        bp.bandStride = 16;
        bp.bandDepth = 64;
        bp.bandTaps = 8;
        bp.bandFreqs[0] = 1250;
        bp.bandFreqs[1] = 2000;
        bp.bandFreqs[2] = 3200;
        bp.bandFreqs[3] = 4000;
        bp.bandFreqs[4] = 2500;
        bp.bandFreqs[5] = 4000;
        bp.bandFreqs[6] = 6400;
        bp.bandFreqs[7] = 8000;
        bp.bandScale = 5.0f;
        bp.bandExtra = 4;
        bp.bandScales[0] = 5.0f;
        bp.bandScales[1] = 5.0f;
        bp.bandScales[2] = 5.0f;
        bp.bandScales[3] =  4.4f;
        bp.bandRange = 16;
        bp.sectionCount = 5;
        bp.sectionOffsets[0] = 0;
        bp.sectionOffsets[1] = 7;
        bp.sectionOffsets[2] = 12;
        bp.sectionOffsets[3] = -7;
        bp.sectionOffsets[4] = -12;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 12.0f;
        bp.subBandGains[1] = 20.0f;
        bp.subBandGains[2] = 30.0f;
        bp.subBandGains[3] = 40.0f;
        bp.subBandTaps = 8;
        bp.subBandFreqs[0] = 1250;
        bp.subBandFreqs[1] = 2000;
        bp.subBandFreqs[2] = 3200;
        bp.subBandFreqs[3] = 4000;
        bp.subBandFreqs[4] = 2500;
        bp.subBandFreqs[5] = 4000;
        bp.subBandFreqs[6] = 6400;
        bp.subBandFreqs[7] = 8000;
        bp.subBandSize = 8;
        bp.subBandScale = 5.0f;
        bp.subBandExtra = 4;
        bp.subBandScales[0] = 5.0f;
        bp.subBandScales[1] = 5.0f;
        bp.subBandScales[2] = 5.0f;
        bp.subBandScales[3] = 4.4f;
        bp.secondCount = 5;
        bp.secondOffsets[0] = 0;
        bp.secondOffsets[1] = 7;
        bp.secondOffsets[2] = 12;
        bp.secondOffsets[3] = -7;
        bp.secondOffsets[4] = -12;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ScanNode compImgNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            nomVal[k] = (float) (770000.0 / gs.gainValues[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.maxDistance, gs.beamAngle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.frameCount = 2;
        envparams.decimation = 2;
        envparams.setSampling(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createFrameProcessor();
        Modes.ModeSelector mode = new Modes.ModeSelector(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    public ProbePreset buildExtendedRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 100000.0f;
        gs.beamAngle = AngleMath.computeAngle(21.28f);
        // As in the medium-range profile, beamAngle and nominalAngle share 21.28 and must change
        // together.
        gs.useCorrection = true;
        gs.nominalAngle = 21.28f;
        gs.width = 160;
        gs.height = 512;
        gs.gainValues[0] = 20000000.0f;
        gs.gainValues[1] = 13333333.3f;
        gs.gainValues[2] = 10000000.0f;
        gs.gainValues[3] = 6666666.5f;
        gs.sampleCounts[0] = 502;
        gs.sampleCounts[1] = 502;
        gs.sampleCounts[2] = 502;
        gs.sampleCounts[3] = 502;
        gs.angleThresholds[0] = 20.0f;
        gs.angleThresholds[1] = 30.0f;
        gs.angleThresholds[2] = 40.0f;
        gs.angleThresholds[3] = 60.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 2;
        gs.rangeSteps[1] = 3;
        gs.rangeSteps[2] = 4;
        gs.rangeSteps[3] = 6;
        TableBuilder gd = new TableBuilder(5);
        gs.lookupTable = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 0;
        gp.stages = 2;
        gp.primary[0][0] = 8.0f;
        gp.primary[0][1] = 20.0f;
        gp.primary[1][0] = 12.0f;
        gp.primary[1][1] = 25.0f;
        gp.primary[2][0] = 15.0f;
        gp.primary[2][1] = 30.0f;
        gp.primary[3][0] = 20.0f;
        gp.primary[3][1] = 40.0f;
        gp.altStages = 2;
        gp.secondary[0][0] = 6.0f;
        gp.secondary[0][1] = 12.0f;
        gp.secondary[1][0] = 8.0f;
        gp.secondary[1][1] = 20.0f;
        gp.secondary[2][0] = 12.0f;
        gp.secondary[2][1] = 25.0f;
        gp.secondary[3][0] = 15.0f;
        gp.secondary[3][1] = 30.0f;
        gp.lowThreshold = 10.0f;
        gp.highThreshold = 13.2f;
        gp.offsetCount = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandType = 0;
        bp.bandCount = 4;
        bp.bandGains[0] = 8.0f;
        bp.bandGains[1] = 15.0f;
        bp.bandGains[2] = 20.0f;
        bp.bandGains[3] = 30.0f;
        bp.bandMax = 10;
        bp.bandSize = 16;
        bp.bandWidth = gs.height / 2;
        bp.bandStride = 16;
        bp.bandDepth = 64;
        bp.bandTaps = 8;
        bp.bandFreqs[0] = 1250;
        bp.bandFreqs[1] = 2000;
        bp.bandFreqs[2] = 3200;
        bp.bandFreqs[3] = 4000;
        bp.bandFreqs[4] = 2500;
        bp.bandFreqs[5] = 4000;
        bp.bandFreqs[6] = 6400;
        bp.bandFreqs[7] = 8000;
        bp.bandScale = 6.6666665f;
        bp.bandRange = 16;
        bp.sectionCount = 5;
        bp.sectionOffsets[0] = 0;
        bp.sectionOffsets[1] = 7;
        bp.sectionOffsets[2] = 12;
        bp.sectionOffsets[3] = -7;
        bp.sectionOffsets[4] = -12;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 8.0f;
        bp.subBandGains[1] = 15.0f;
        bp.subBandGains[2] = 20.0f;
        bp.subBandGains[3] = 30.0f;
        bp.subBandTaps = 8;
        bp.subBandFreqs[0] = 1250;
        bp.subBandFreqs[1] = 2000;
        bp.subBandFreqs[2] = 3200;
        bp.subBandFreqs[3] = 4000;
        bp.subBandFreqs[4] = 2500;
        bp.subBandFreqs[5] = 4000;
        bp.subBandFreqs[6] = 6400;
        bp.subBandFreqs[7] = 8000;
        bp.subBandSize = 8;
        bp.subBandScale = 6.6666665f;
        bp.secondCount = 5;
        bp.secondOffsets[0] = 0;
        bp.secondOffsets[1] = 7;
        bp.secondOffsets[2] = 12;
        bp.secondOffsets[3] = -7;
        bp.secondOffsets[4] = -12;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ScanNode compImgNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            nomVal[k] = (float) (770000.0 / gs.gainValues[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.maxDistance, gs.beamAngle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.frameCount = 2;
        envparams.decimation = 2;
        envparams.setSampling(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createFrameProcessor();
        Modes.ModeSelector mode = new Modes.ModeSelector(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    public ProbePreset buildDualBandProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 60.0f;
        gs.beamAngle = 0.7853981634f;
        gs.useCorrection = false;
        gs.width = 96;
        gs.height = 512;
        gs.gainValues[0] = 4.4444445E06f;
        gs.gainValues[1] = 2500000.0f;
        gs.gainValues[2] = 1666666.6f;
        gs.gainValues[3] = 1290322.6f;
        gs.sampleCounts[0] = 512;
        gs.sampleCounts[1] = 512;
        gs.sampleCounts[2] = 512;
        gs.sampleCounts[3] = 512;
        gs.angleThresholds[0] = 90.0f;
        gs.angleThresholds[1] = 160.0f;
        gs.angleThresholds[2] = 220.0f;
        gs.angleThresholds[3] = 305.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 9;
        gs.rangeSteps[1] = 16;
        gs.rangeSteps[2] = 24;
        gs.rangeSteps[3] = 31;
        TableBuilder gd = new TableBuilder(5);
        gs.lookupTable = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // mode is 1 here and in the scanning profile. The medium and extended profiles set 0, and
        // the short and long profiles leave it unset.
        gp.mode = 1;
        gp.stages = 1;
        gp.primary[0][0] = 40.0f;
        gp.primary[1][0] = 60.0f;
        gp.primary[2][0] = 80.0f;
        gp.primary[3][0] = 100.0f;
        gp.altStages = 1;
        gp.secondary[0][0] = 40.0f;
        gp.secondary[1][0] = 60.0f;
        gp.secondary[2][0] = 80.0f;
        gp.secondary[3][0] = 100.0f;
        // Uses a single zero offset, with sectionCount and secondCount of 1 below, unlike the
        // three or five offsets in the range profiles.
        gp.offsetCount = 1;
        gp.offsets[0] = 0;
        gp.lowThreshold = 3.2f;
        gp.highThreshold = 4.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandType = 1;
        bp.bandCount = 4;
        bp.bandGains[0] = 40.0f;
        bp.bandGains[1] = 60.0f;
        bp.bandGains[2] = 80.0f;
        bp.bandGains[3] = 100.0f;
        bp.bandMax = 20;
        bp.bandSize = 16;
        // Multiplies before dividing: 512 * 2 / 5 = 1024 / 5 = 204. Written as height * (2 / 5),
        // it would give 0.
        bp.bandWidth = gs.height * 2 / 5;
        bp.bandStride = 16;
        bp.bandDepth = 48;
        bp.bandTaps = 4;
        bp.bandFreqs[0] = 1250;
        bp.bandFreqs[1] = 1600;
        bp.bandFreqs[2] = 2500;
        bp.bandFreqs[3] = 3200;
        bp.bandScale = 2.5f;
        bp.bandRange = 16;
        bp.sectionCount = 1;
        bp.sectionOffsets[0] = 0;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 40.0f;
        bp.subBandGains[1] = 60.0f;
        bp.subBandGains[2] = 80.0f;
        bp.subBandGains[3] = 100.0f;
        bp.subBandTaps = 4;
        bp.subBandFreqs[0] = 1250;
        bp.subBandFreqs[1] = 1600;
        bp.subBandFreqs[2] = 2000;
        bp.subBandFreqs[3] = 2500;
        bp.subBandSize = 8;
        bp.subBandScale = 2.5f;
        bp.secondCount = 1;
        bp.secondOffsets[0] = 0;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        // Unlike the four range profiles, this one sets no COMPOUND activation, no nomVal and no
        // compounder.
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        CaptureOptions envparams = new CaptureOptions();
        envparams.frameCount = 2;
        envparams.decimation = 2;
        envparams.setSampling(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        // Constructed directly, so no codec is assigned here.
        pipe.filter = new ControlPacketBuilder();
        // Only this profile uses mode 1; all the others pass 0.
        Modes.ModeSelector mode = new Modes.ModeSelector(1);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    public ProbePreset buildScanningProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.maxDistance = 0.0f;
        gs.beamAngle = 1.3962634016f;
        gs.useCorrection = false;
        gs.width = 128;
        gs.height = 512;
        gs.gainValues[0] = 4.4444445E06f;
        gs.gainValues[1] = 3333333.2f;
        gs.gainValues[2] = 2500000.0f;
        gs.gainValues[3] = 2000000.0f;
        gs.sampleCounts[0] = 512;
        gs.sampleCounts[1] = 512;
        gs.sampleCounts[2] = 512;
        gs.sampleCounts[3] = 512;
        gs.angleThresholds[0] = 90.0f;
        gs.angleThresholds[1] = 120.0f;
        gs.angleThresholds[2] = 160.0f;
        gs.angleThresholds[3] = 200.0f;
        gs.sampleRate = 40000000.0f;
        gs.rangeSteps[0] = 9;
        gs.rangeSteps[1] = 12;
        gs.rangeSteps[2] = 16;
        gs.rangeSteps[3] = 20;
        TableBuilder gd = new TableBuilder(5);
        gs.lookupTable = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 1;
        gp.stages = 1;
        gp.primary[0][0] = 50.0f;
        gp.primary[1][0] = 50.0f;
        gp.primary[2][0] = 80.0f;
        gp.primary[3][0] = 80.0f;
        gp.altStages = 1;
        gp.secondary[0][0] = 50.0f;
        gp.secondary[1][0] = 50.0f;
        gp.secondary[2][0] = 80.0f;
        gp.secondary[3][0] = 80.0f;
        gp.offsetCount = 1;
        gp.offsets[0] = 0;
        gp.lowThreshold = 4.5f;
        gp.highThreshold = 4.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandType = 1;
        bp.bandCount = 4;
        bp.bandGains[0] = 50.0f;
        bp.bandGains[1] = 50.0f;
        bp.bandGains[2] = 80.0f;
        bp.bandGains[3] = 80.0f;
        bp.bandMax = 20;
        bp.bandSize = 16;
        bp.bandWidth = gs.height * 2 / 5;
        bp.bandStride = 16;
        bp.bandDepth = 64;
        bp.bandTaps = 4;
        bp.bandFreqs[0] = 2500;
        bp.bandFreqs[1] = 3200;
        bp.bandFreqs[2] = 4000;
        bp.bandFreqs[3] = 5000;
        bp.bandScale = 2.5f;
        bp.bandRange = 16;
        bp.sectionCount = 1;
        bp.sectionOffsets[0] = 0;
        bp.subBandCount = 4;
        bp.subBandGains[0] = 50.0f;
        bp.subBandGains[1] = 50.0f;
        bp.subBandGains[2] = 80.0f;
        bp.subBandGains[3] = 80.0f;
        bp.subBandTaps = 4;
        bp.subBandFreqs[0] = 2000;
        bp.subBandFreqs[1] = 2500;
        bp.subBandFreqs[2] = 3200;
        bp.subBandFreqs[3] = 4000;
        bp.subBandSize = 8;
        bp.subBandScale = 2.5f;
        bp.secondCount = 1;
        bp.secondOffsets[0] = 0;
        bp.thirdCount = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gainParams = gp;
        builder.gainEnabled = true;
        builder.bandParams = bp;
        builder.bandEnabled = true;
        ProbePreset preset = builder.build(id);
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.build(gs.height, gs.width, 32);
        CaptureOptions envparams = new CaptureOptions();
        envparams.frameCount = 2;
        // This is the only profile with capture enabled, using decimation 3, filterMode 1 and
        // sampling on with 24.
        envparams.decimation = 3;
        envparams.filterMode = 1;
        envparams.setSampling(true, 24);
        envparams.enabled = true;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = new ControlPacketBuilder();
        Modes.ModeSelector mode = new Modes.ModeSelector(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /* ---- Custom protocol helpers ---- */

    public static class StatusParser extends ProfileFactoryWifi {

        /**
         * Returns a StatusParser with its settings disabled.
         */
        public static ProfileFactoryWifi createPlain() {
            ProfileFactoryWifi picker = new StatusParser();
            picker.settings.enabled = false;
            return picker;
        }

        // Parses a status frame starting with the 0x5A 0xA5 header.
        @Override
        public Map<String, Object> parseState(byte[] data) {
            Map<String, Object> results = new HashMap<>();
            // A frame shorter than four bytes, or one without the 0x5A 0xA5 header, returns an
            // empty map with no "state" key. Bytes past the fourth are ignored.
            if (data.length >= 4) {
                int[] v = new int[4];
                for (int i = 0; i < 4; i++) v[i] = data[i] & 0xFF;
                // Each byte is masked with 0xFF first because Java bytes are signed. Without the
                // mask 0xA5 would read as -91, and the header test would never match.
                if (v[0] == 0x5A && v[1] == 0xA5) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("live", (v[2] & 0x80) > 0);
                    // Bits 4 to 6 of the third byte carry a code from 1 to 5, which is shifted
                    // down to an index from 0 to 4, the same span as the five channels built in
                    // buildProbes. Codes 0, 6 and 7 also yield 0, so they read the same as code 1.
                    // Example: a third byte of 0xB2 gives live true, code 3, index 2 and zoom 2.
                    int t = (v[2] & 0x70) >> 4;
                    switch (t) {
                        case 1:
                            t = 0;
                            break;
                        case 2:
                            t = 1;
                            break;
                        case 3:
                            t = 2;
                            break;
                        case 4:
                            t = 3;
                            break;
                        case 5:
                            t = 4;
                            break;
                        default:
                            t = 0;
                    }
                    m.put("trans", t);
                    // Zoom takes only bits 0 and 1, so it ranges from 0 to 3. Bit 3 of the third
                    // byte is not read.
                    m.put("zoom", v[2] & 0x3);
                    // Gain keeps the low seven bits, 0 to 127, and the top bit is dropped. A
                    // fourth byte of 0x85 gives 5.
                    m.put("gain", v[3] & 0x7F);
                    results.put("state", m);
                }
            }
            return results;
        }
    }

    public static class OffsetProvider implements GainCurve {
        @Override
        public float gainAt(int fps, int level) {
            // Level 0x81 gives +7, 0x83 gives -7, and every other level gives 0. fps is not used.
            // The ±7 values are the same as the 7 and -7 entries in the profiles' offset arrays.
            if (level == 0x81) return 7.0f;
            if (level == 0x83) return -7.0f;
            return 0.0f;
        }
    }

    /**
     * Used as the codec of the builder returned by createFrameProcessor.
     */
    public static class AngleSlotMapper implements LevelMapper {
        @Override
        public int map(float offset, int fps) {
            // This is the inverse of the section offsets: +7 gives 1, +12 gives 2, -7 gives 3, -12
            // gives 4, and anything else gives 0. The 0.1 window absorbs float error. The targets
            // are at least 5 apart, so the windows never overlap and the test order does not
            // matter. fps is not used.
            if (Math.abs(offset - 7.0f) <= 0.1) return 1;
            if (Math.abs(offset - 12.0f) <= 0.1) return 2;
            if (Math.abs(7.0f + offset) <= 0.1) return 3;
            if (Math.abs(offset + 12.0f) <= 0.1) return 4;
            return 0;
        }
    }
}
