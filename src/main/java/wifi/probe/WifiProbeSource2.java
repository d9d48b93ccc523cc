package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.scan.DelayScheduler;

/**
 * This probe has two transport streams. TRANS_A carries a preview and a capture preset, and
 * TRANS_B carries a single video preset with compound enabled.
 */
public class WifiProbeSource2 extends ProbeBase {

    public WifiProbeSource2(String code) {
        // The character right after the first space becomes the channel and the next character is
        // skipped. The rest, upper-cased behind "UXH", becomes the code, so "X 1-ab" gives channel
        // '1' and code "UXHAB". With no space, i is -1, so the channel is the first character and
        // the code takes everything from index 2. Input shorter than i + 3 throws
        // StringIndexOutOfBoundsException.
        int i = code.indexOf(" ");
        this.code = ("UXH" + code.substring(i + 3)).toUpperCase();
        this.model = "UX-8HS";
        channel = code.charAt(i + 1);
        this.input = code;

        ProbeType type = ProbeType.PROBE_WIFI;
        String localKeyA = type.toString() + "." + getIdentifier() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String localKeyB = type.toString() + "." + getIdentifier() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        // Prepare stream data
        ProbeChannel streamA = buildStream(localKeyA);
        // Both streams must exist before buildGraph runs, because it reads streams.get(0) and
        // streams.get(1). The add order makes index 0 TRANS_A and index 1 TRANS_B.
        ProbeChannel streamB = buildSecondaryStream(localKeyB);
        streams = new ArrayList<>();
        streams.add(streamA);
        streams.add(streamB);

        // Prepare graph data
        graph = buildGraph();
    }

    @Override
    public SettingGroup buildGraph() {
        // This reads the streams field, so it needs the constructor to have filled it first.
        ScanNode channelSwitch = new Settings2.TransducerOption(false, true, streams, 0);
        ChannelSelector switchGroup = new ChannelSelector();
        channelSwitch.addChild(switchGroup);
        SettingGroup groupA = streams.get(0).settings;
        SettingGroup groupB = streams.get(1).settings;
        // The selector keys mirror the stream order: TRANS_A maps to stream 0 and TRANS_B to
        // stream 1.
        switchGroup.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        switchGroup.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(
                true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(),
                ProbeBase.formatKey(input)
        );
        SettingGroup rootGroup = SettingGroup.of(module, live, channelSwitch);
        return rootGroup;
    }

    @Override
    public BaseDevice createRenderer(Transport transport) {
        ScanSession device = new ScanSession(transport);
        // This builds a fresh graph from the current streams rather than reusing the graph field
        // set in the constructor.
        NodeRegistry tree = NodeRegistry.fromTree(buildGraph());
        device.setNodeTree(tree);
        ConfigHolder dataHandler = ProfileFactoryWifi.create();
        // The gain curve is attached before the handler is handed to the session.
        dataHandler.gainCurve =  new WifiGainCurve();
        device.setDataHandler(dataHandler);
        // This gives the session a back-reference to this probe.
        device.probe = this;
        return device;
    }

    @Override
    public Transport createDriver() {
        Transport driver = new HostTransport();
        return driver;
    }

    /**
     * This is the preview preset for stream A: 192 by 512, spans 9 to 31, gain levels 40 to 100,
     * camera disabled and DelayScheduler(1).
     */
    public ProbePreset buildPreviewProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data = new GeneralSettings();
        data.depth = 45;
        data.scale = 1.0454522f;
        data.invert = false;
        width = data.width = 192;
        height = data.height = 512;
        // Each threshold is 40,000,000 divided by the span at the same position further down (9
        // gives about 4,444,444.5). A changed span needs its threshold changed too, here and in
        // the other profiles.
        data.thresholds[0] = 40000000 / 9.0f;
        data.thresholds[1] = 40000000 / 16.0f;
        data.thresholds[2] = 40000000 / 24.0f;
        data.thresholds[3] = 40000000 / 31.0f;

        // (int) (1.0f * 512) is exactly 512.
        data.pitches[0] = (int) (1.0f * 512);
        data.pitches[1] = (int) (1.0f * 512);
        data.pitches[2] = (int) (1.0f * 512);
        data.pitches[3] = (int) (1.0f * 512);

        data.depths[0] = 90.0f;
        data.depths[1] = 160.0f;
        data.depths[2] = 240.0f;
        data.depths[3] = 305.0f;

        data.maxRate = 40000000 / 1.0f;
        data.spans[0] = 9;
        data.spans[1] = 16;
        data.spans[2] = 24;
        data.spans[3] = 31;

        TableCalculator calculator = new TableCalculator(5);
        data.table = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        gain.type = 1;
        gain.count = 1;
        gain.curves[0][0] = 40.0f;
        gain.curves[1][0] = 60.0f;
        gain.curves[2][0] = 80.0f;
        gain.curves[3][0] = 100.0f;
        gain.altType = 1;
        gain.altCurves[0][0] = 40.0f;
        gain.altCurves[1][0] = 60.0f;
        gain.altCurves[2][0] = 80.0f;
        gain.altCurves[3][0] = 100.0f;
        gain.steps = 1;
        gain.stepOffsets[0] = 0;
        gain.rise = 3.2f;
        gain.fall = 4.0f;

        // Band settings
        BandParams band = new BandParams();
        band.mode = 1;
        band.bands = 4;
        band.gainLevels[0] = 40;
        band.gainLevels[1] = 60;
        band.gainLevels[2] = 80;
        band.gainLevels[3] = 100;
        band.lowGain = 20;
        band.blockSize = 16;
        // This uses integer arithmetic: 512 * 2 / 5 is 1024 / 5, truncated to 204.
        band.tileWidth = height * 2 / 5;
        band.tileHeight = 16;
        band.spread = 0x40;
        band.step = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;

        band.ratio = 2.5f;
        band.window = 16;
        band.count = 1;
        band.offsets[0] = 0;
        band.mix = 4;
        band.softLevels[0] = 40;
        band.softLevels[1] = 60;
        band.softLevels[2] = 80;
        band.softLevels[3] = 100;
        band.mixCount = 4;
        band.mixFreqs[0] = 1250;
        band.mixFreqs[1] = 1600;
        band.mixFreqs[2] = 2500;
        band.mixFreqs[3] = 3200;
        band.mixBands = 8;
        band.mixRatio = 2.5f;
        band.shiftCount = 1;
        band.shifts[0] = 0;
        band.maskCount = 3;
        band.masks[0] = 0xFF;
        band.masks[1] = 0x80;
        band.masks[2] = 0x40;
        band.flagQ = true;
        band.flagR = false;

        // Build preset
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = data;
        builder.flagB = true;
        builder.gain = gain;
        builder.flagD = true;
        builder.band = band;
        builder.flagH = true;
        preset = builder.build(localKey);

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        // Height is passed before width here.
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        camera.frames = 2;
        camera.mode = 2;
        camera.configure(false, -1);
        camera.enabled = false;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * This is the capture preset for stream A, stored under BUILD_IN_PA: 128 by 512, spans 9 to
     * 20, camera enabled with skip 1 and DelayScheduler(0).
     */
    public ProbePreset buildCaptureProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data = new GeneralSettings();
        data.depth = 0;
        data.scale = 1.4835298f;
        data.invert = false;
        width = data.width = 128;
        height = data.height = 512;
        data.thresholds[0] = 40000000 / 9.0f;
        data.thresholds[1] = 40000000 / 12.0f;
        data.thresholds[2] = 40000000 / 16.0f;
        data.thresholds[3] = 40000000 / 20.0f;

        data.pitches[0] = (int) (1.0f * 512);
        data.pitches[1] = (int) (1.0f * 512);
        data.pitches[2] = (int) (1.0f * 512);
        data.pitches[3] = (int) (1.0f * 512);

        data.depths[0] = 90.0f;
        data.depths[1] = 120.0f;
        data.depths[2] = 160.0f;
        data.depths[3] = 200.0f;

        data.maxRate = 40000000 / 1.0f;
        data.spans[0] = 9;
        data.spans[1] = 12;
        data.spans[2] = 16;
        data.spans[3] = 20;

        TableCalculator calculator = new TableCalculator(5);
        data.table = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        gain.type = 1;
        gain.count = 1;
        gain.curves[0][0] = 50.0f;
        gain.curves[1][0] = 50.0f;
        gain.curves[2][0] = 80.0f;
        gain.curves[3][0] = 80.0f;
        gain.altType = 1;
        gain.altCurves[0][0] = 50.0f;
        gain.altCurves[1][0] = 50.0f;
        gain.altCurves[2][0] = 80.0f;
        gain.altCurves[3][0] = 80.0f;
        gain.steps = 1;
        gain.stepOffsets[0] = 0;
        gain.rise = 3.2f;
        gain.fall = 4.0f;

        // Band settings
        BandParams band = new BandParams();
        band.mode = 1;
        band.bands = 4;
        band.gainLevels[0] = 50;
        band.gainLevels[1] = 50;
        band.gainLevels[2] = 80;
        band.gainLevels[3] = 80;
        band.lowGain = 20;
        band.blockSize = 16;
        // This is the same truncation as in the preview profile, giving 204.
        band.tileWidth = height * 2 / 5;
        band.tileHeight = 16;
        band.spread = 0x30;
        band.step = 4;
        band.frequencies[0] = 2000;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;

        band.ratio = 2.5f;
        band.window = 16;
        band.count = 1;
        band.offsets[0] = 0;
        band.mix = 4;
        band.softLevels[0] = 50;
        band.softLevels[1] = 50;
        band.softLevels[2] = 80;
        band.softLevels[3] = 80;
        band.mixCount = 4;
        band.mixFreqs[0] = 2000;
        band.mixFreqs[1] = 2500;
        band.mixFreqs[2] = 3200;
        band.mixFreqs[3] = 4000;
        band.mixBands = 8;
        band.mixRatio = 2.5f;
        band.shiftCount = 1;
        band.shifts[0] = 0;
        band.maskCount = 3;
        band.masks[0] = 0xFF;
        band.masks[1] = 0x80;
        band.masks[2] = 0x40;
        band.flagQ = true;
        band.flagR = false;

        // Build preset
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = data;
        builder.flagB = true;
        builder.gain = gain;
        builder.flagD = true;
        builder.band = band;
        builder.flagH = true;
        preset = builder.build(localKey);

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        camera.frames = 2;
        camera.mode = 3;
        camera.skip = 1;
        camera.configure(true, 0x30);
        camera.enabled = true;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * This is the video preset for stream B: inverted, with an angle-based scale, multi-step gain
     * and band offsets, and a FilterChain compounder.
     */
    public ProbePreset buildVideoProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data;
        data = new GeneralSettings();
        data.depth = 100000;
        // The same 31.68 feeds both scale and offset, and the resulting scale and depth are also
        // passed to the FilterChain at the end.
        data.scale = AngleMath.computeAngle(31.68f);
        data.invert = true;
        data.offset = 31.68f;
        data.width = width = 192;
        data.height = height = 512;
        data.thresholds[0] = 40000000 / 2.0f;
        data.thresholds[1] = 40000000 / 4.0f;
        data.thresholds[2] = 40000000 / 6.0f;
        data.thresholds[3] = 40000000 / 10.0f;
        // 0x1F6 is 502, unlike the 512 pitch of the preview and capture profiles.
        data.pitches[0] = 0x1F6;
        data.pitches[1] = 0x1F6;
        data.pitches[2] = 0x1F6;
        data.pitches[3] = 0x1F6;
        data.depths[0] = 20.0f;
        data.depths[1] = 40.0f;
        data.depths[2] = 60.0f;
        data.depths[3] = 100.0f;

        data.maxRate = 40000000 / 1.0f;
        data.spans[0] = 2;
        data.spans[1] = 4;
        data.spans[2] = 6;
        data.spans[3] = 10;

        TableCalculator calculator = new TableCalculator(5);
        data.table = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        gain.type = 0;
        gain.count = 1;
        gain.curves[0][0] = 6.0f;
        gain.curves[1][0] = 10.0f;
        gain.curves[2][0] = 20.0f;
        gain.curves[3][0] = 30.0f;
        gain.altType = 2;
        gain.altCurves[0][0] = 6.0f;
        gain.altCurves[1][0] = 10.0f;
        gain.altCurves[2][0] = 20.0f;
        gain.altCurves[3][0] = 30.0f;
        gain.rise = 7.5f;
        gain.fall = 10.0f;
        // Each count here matches the number of entries filled after it: 3 step offsets, 5
        // offsets, 5 shifts and 8 mix frequencies. Change a count and its entries together.
        gain.steps = 3;
        gain.stepOffsets[0] = 0;
        gain.stepOffsets[1] = 7;
        gain.stepOffsets[2] = -7;

        // Band settings
        BandParams band = new BandParams();
        band.mode = 0;
        band.bands = 4;
        band.gainLevels[0] = 10;
        band.gainLevels[1] = 15;
        band.gainLevels[2] = 25;
        band.gainLevels[3] = 35;
        band.lowGain = 10;
        band.blockSize = 16;
        // 512 / 2 gives 256, wider than the 204 used by the other two profiles.
        band.tileWidth = height / 2;
        band.tileHeight = 16;
        band.spread = 0x40;
        band.step = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;

        band.ratio = 5f;
        band.window = 16;
        band.count = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.mix = 4;
        band.softLevels[0] = 10;
        band.softLevels[1] = 15;
        band.softLevels[2] = 25;
        band.softLevels[3] = 35;
        band.mixCount = 8;
        band.mixFreqs[0] = 1250;
        band.mixFreqs[1] = 2000;
        band.mixFreqs[2] = 3200;
        band.mixFreqs[3] = 4000;
        band.mixFreqs[4] = 2500;
        band.mixFreqs[5] = 4000;
        band.mixFreqs[6] = 6400;
        band.mixFreqs[7] = 8000;
        band.mixBands = 8;
        band.mixRatio = 5f;
        band.shiftCount = 5;
        band.shifts[0] = 0;
        band.shifts[1] = 7;
        band.shifts[2] = 12;
        band.shifts[3] = -7;
        band.shifts[4] = -12;
        band.maskCount = 3;
        band.masks[0] = 0xFF;
        band.masks[1] = 0x80;
        band.masks[2] = 0x40;
        band.flagQ = true;
        band.flagR = true;

        // Build preset
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = data;
        builder.flagB = true;
        builder.gain = gain;
        builder.flagD = true;
        builder.band = band;
        builder.flagH = true;
        preset = builder.build(localKey);

        // Enable compound
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The lookup only finds a node after builder.build has filled probeSettings. A missing or
        // parentless node is skipped, but a parent that is not a FlagArraySetting throws
        // ClassCastException at the cast.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compound.getParent()).setActive(true);
        }

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        camera.mode = 2;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(1);
        float[] ratios = new float[4];
        for (int i = 0; i < ratios.length; i++) {
            // Each ratio is 770000 divided by a threshold. 20,000,000 gives 0.0385, 10,000,000
            // gives 0.077, about 6,666,667 gives about 0.1155, and 4,000,000 gives 0.1925. The
            // loop reads four thresholds, so the thresholds array must hold at least four.
            ratios[i] = (float) (770000.0 / data.thresholds[i]);
        }
        pipeline.compounder = new FilterChain(width, height, data.depth, data.scale,  7.0f, ratios, 1.0f);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbeChannel buildStream(String localKey) {
        String previewKey = localKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String captureKey = localKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset previewPreset = buildPreviewProfile(previewKey);
        ProbePreset capturePreset = buildCaptureProfile(captureKey);

        SettingGroup previewGroup = previewPreset.probeSettings;
        SettingGroup captureGroup = capturePreset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(previewPreset);
        presets.add(capturePreset);

        ScanNode presetGroup = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        // The item keys mirror the preset modes, with preview under DEFAULT and capture under
        // BUILD_IN_PA. The list and the ProbeChannel constructor also take preview first.
        itemGroup.putStream(previewGroup, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(captureGroup, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        presetGroup.addChild(itemGroup);
        SettingGroup localSettings = SettingGroup.of(presetGroup);
        ProbeChannel data = new ProbeChannel(localKey, localSettings, previewPreset, capturePreset);
        return data;
    }

    public ProbeChannel buildSecondaryStream(String localKey) {
        // Mode.DEFAULT is concatenated through its toString, so the key has the same form as the
        // preview key in buildStream.
        ProbePreset videoPreset = buildVideoProfile(localKey + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup presetGroup1 = videoPreset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(videoPreset);
        ScanNode  presetGroup = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(presetGroup1, ItemGroup.PresetKey.DEFAULT.toString());
        presetGroup.addChild(itemGroup);
        SettingGroup localSettings = SettingGroup.of(presetGroup);
        ProbeChannel data = new ProbeChannel(localKey, localSettings, videoPreset);
        return data;
    }

    /**
     * The curve keeps no state, so one instance can serve any number of calls.
     */
    public static class WifiGainCurve implements GainCurve {

        public WifiGainCurve() {

        }

        @Override
        public float gainAt(int group, int index) {
            float value = 0;
            // Only the low four bits of index count, so 17 behaves as 1. Group 1 yields +7 at
            // index 1 and -7 at index 3, the same magnitudes as the step offsets in the video
            // profile. Every other group and index yields 0.
            index &= 0xf;
            if (group == 1) {
                if (index == 1) {
                    value = 7.0f;
                }
                else
                if (index == 3) {
                    value = -7.0f;
                }
            }
            return value;
        }
    }
}
