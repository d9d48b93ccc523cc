package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

/**
 * USB probe with one channel holding a narrow default preset and a wide built-in PA preset.
 */
public class UsbProbe extends ProbeBase {
    public UsbProbe(String probeName) {
        // probeName needs at least two characters after its first space. Example: "X AB123" gives
        // typeCode 'A' and deviceName "USC123". With no space, index is -1, so the name is read
        // from offset 2 and typeCode is the first character.
        int index = probeName.indexOf(" ");
        deviceName = ("USC" + probeName.substring(index + 3)).toUpperCase();
        deviceType = "US-1H";
        typeCode = probeName.charAt(index + 1);
        fullName = probeName;

        String channelId = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        
        ProbeChannel channel = createProbeSet(channelId);
        channels = new ArrayList<>();
        channels.add(channel);
        // channels must be filled before this call, because createDataFlow reads channels.get(0).
        settings = createDataFlow();
    }

    @Override
    public SettingGroup createDataFlow() {
        // Needs at least one channel. Each call builds new nodes, so every caller gets its own
        // tree.
        ScanNode transducer = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        
        transducer.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        
        return SettingGroup.of(
            new ModeStates.NotifyingFlag(true, true, false),
            transducer
        );
    }

    @Override
    public Transport createHandler() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new DefaultProfile());
        return session;
    }

    @Override
    public BaseDevice createController(Transport transport) {
        ActiveSession controller = new ActiveSession(transport);
        // A fresh flow per controller, so nodes are not shared with the probe's own settings or
        // other controllers.
        controller.nodeTree = NodeRegistry.fromTree(createDataFlow());
        controller.dataHandler = ConfigFactory.create();
        // state holds this probe; ScanSession reads it back as a ProbeBase.
        controller.state = this;
        return controller;
    }

    public ProbePreset createWideSettings(String presetId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.radius = 0.0f;
        // 1.3962634 rad is 80 degrees.
        general.angle = 1.3962634f;
        general.flipped = false;
        general.lineCount = 128;
        general.sampleCount = 512;
        // Each rate is clockRate / dividers[i]: 4e7 / 9 = 4444444.4 and 4e7 / 13 = 3076923. Change
        // a divider and its rate together.
        general.sampleRates[0] = 4444444.5f;
        general.sampleRates[1] = 3076923.0f;
        general.sampleRates[2] = 2500000.0f;
        general.sampleRates[3] = 2000000.0f;
        general.depthSamples[0] = 512;
        general.depthSamples[1] = 512;
        general.depthSamples[2] = 512;
        general.depthSamples[3] = 512;
        // Slot i here lines up with slot i of sampleRates and dividers; deeper slots use larger
        // dividers.
        general.depths[0] = 90.0f;
        general.depths[1] = 130.0f;
        general.depths[2] = 160.0f;
        general.depths[3] = 200.0f;
        general.clockRate = 4.0E7f;
        general.dividers[0] = 9;
        general.dividers[1] = 13;
        general.dividers[2] = 16;
        general.dividers[3] = 20;
        // Copies exactly 256 entries. Both the built table and general.table must hold at least
        // 256, or arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0, general.table, 0, 256);
        
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 1;
        // With gainSteps and tgcSteps at 1, only column 0 of each curve row is filled.
        gain.gainSteps = 1;
        gain.gainCurve[0][0] = 50.0f;
        gain.gainCurve[1][0] = 50.0f;
        gain.gainCurve[2][0] = 80.0f;
        gain.gainCurve[3][0] = 80.0f;
        gain.tgcSteps = 1;
        gain.tgcCurve[0][0] = 50.0f;
        gain.tgcCurve[1][0] = 50.0f;
        gain.tgcCurve[2][0] = 80.0f;
        gain.tgcCurve[3][0] = 80.0f;
        gain.curveType = 1;
        gain.gainScale = 3.6f;
        gain.gainLimit = 4.0f;
        
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.mode = 1;
        // Each count field matches the number of entries set after it; keep them equal when adding
        // values.
        band.colorCount = 4;
        band.colorGains[0] = 50.0f;
        band.colorGains[1] = 50.0f;
        band.colorGains[2] = 80.0f;
        band.colorGains[3] = 80.0f;
        band.colorAngle = 20;
        band.colorEnsemble = 16;
        // Integer division: 512 * 2 / 5 = 204, not 204.8.
        band.colorSamples = (general.sampleCount * 2) / 5;
        band.colorLineStep = 16;
        band.colorWindow = 64;
        band.prfCount = 4;
        band.colorPrfs[0] = 2500;
        band.colorPrfs[1] = 3200;
        band.colorPrfs[2] = 4000;
        band.colorPrfs[3] = 5000;
        band.colorWallFilter = 2.5f;
        band.colorFilterTaps = 16;
        band.colorFocusCount = 1;
        band.colorFocus[0] = 0;
        band.pwGainCount = 4;
        band.pwGains[0] = 50.0f;
        band.pwGains[1] = 50.0f;
        band.pwGains[2] = 80.0f;
        band.pwGains[3] = 80.0f;
        band.pwPrfCount = 4;
        band.pwPrfs[0] = 2000;
        band.pwPrfs[1] = 2500;
        band.pwPrfs[2] = 3200;
        band.pwPrfs[3] = 4000;
        band.pwGateSize = 8;
        band.pwWallFilter = 2.5f;
        band.pwFocusCount = 1;
        band.pwFocus[0] = 0;
        band.mapLevelCount = 3;
        band.mapLevels[0] = 255;
        band.mapLevels[1] = 128;
        band.mapLevels[2] = 64;
        band.colorEnabled = true;
        band.pwEnabled = true;

        PageFactory pageFactory = new PageFactory();
        pageFactory.general = general;
        pageFactory.generalEnabled = true;
        pageFactory.gain = gain;
        pageFactory.gainEnabled = true;
        pageFactory.band = band;
        pageFactory.bandEnabled = true;

        ProbePreset preset = pageFactory.createPage(presetId);

        ImageProcessor pipeline = new ImageRenderer();
        // Buffer size follows general.sampleCount and lineCount, so it tracks changes made above.
        pipeline.source = SampleBuffer.create(general.sampleCount, general.lineCount, 32);
        
        CaptureOptions options = new CaptureOptions();
        options.filterType = 2;
        options.filterLevel = 3;
        options.extraLevel = 1;
        options.configure(true, 24);
        options.enabled = true;
        
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    // Default and built-in PA presets, switched by the BUILD_IN_PA option.
    public ProbeChannel createProbeSet(String channelId) {
        String presetId1 = channelId + "." + ProbePreset.Mode.DEFAULT.toString();
        String presetId2 = channelId + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        
        ProbePreset preset1 = createNarrowSettings(presetId1);
        ProbePreset preset2 = createWideSettings(presetId2);
        
        SettingGroup tree1 = preset1.probeSettings;
        SettingGroup tree2 = preset2.probeSettings;
        
        // List order matches the map keys below: default first, built-in PA second.
        List<ProbePreset> settingsList = new ArrayList<>();
        settingsList.add(preset1);
        settingsList.add(preset2);
        
        ScanNode option = new Settings2.BuildInPaOption(true, false, settingsList, false);

        ItemGroup map = new ItemGroup();
        map.putStream(tree1, ItemGroup.PresetKey.DEFAULT.toString());
        map.putStream(tree2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        option.addChild(map);
        
        SettingGroup tree = SettingGroup.of(option);
        
        return new ProbeChannel(channelId, tree, preset1, preset2);
    }

    public ProbePreset createNarrowSettings(String presetId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.radius = 60.0f;
        // 1.0471976 rad is 60 degrees, narrower than the wide preset's 80.
        general.angle = 1.0471976f;
        general.flipped = false;
        general.lineCount = 128;
        general.sampleCount = 512;
        // Entries 0 to 2 are clockRate / dividers[i]: 4e7 / 16 = 2500000 and 4e7 / 24 = 1666666.6.
        general.sampleRates[0] = 4444444.5f;
        general.sampleRates[1] = 2500000.0f;
        general.sampleRates[2] = 1666666.6f;
        general.sampleRates[3] = 1311475.4f;
        general.depthSamples[0] = 512;
        general.depthSamples[1] = 512;
        general.depthSamples[2] = 512;
        general.depthSamples[3] = 512;
        general.depths[0] = 90.0f;
        general.depths[1] = 160.0f;
        general.depths[2] = 240.0f;
        general.depths[3] = 305.0f;
        general.clockRate = 4.0E7f;
        general.dividers[0] = 9;
        general.dividers[1] = 16;
        general.dividers[2] = 24;
        general.dividers[3] = 31;
        System.arraycopy(new TableBuilder(5).build(), 0, general.table, 0, 256);
        
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 1;
        gain.gainSteps = 1;
        gain.gainCurve[0][0] = 20.0f;
        gain.gainCurve[1][0] = 50.0f;
        gain.gainCurve[2][0] = 70.0f;
        gain.gainCurve[3][0] = 100.0f;
        gain.tgcSteps = 1;
        gain.tgcCurve[0][0] = 40.0f;
        gain.tgcCurve[1][0] = 60.0f;
        gain.tgcCurve[2][0] = 80.0f;
        gain.tgcCurve[3][0] = 100.0f;
        gain.curveType = 1;
        gain.gainScale = 3.2f;
        gain.gainLimit = 4.0f;
        
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.mode = 1;
        band.colorCount = 4;
        band.colorGains[0] = 30.0f;
        band.colorGains[1] = 60.0f;
        band.colorGains[2] = 80.0f;
        band.colorGains[3] = 100.0f;
        band.colorAngle = 20;
        band.colorEnsemble = 16;
        band.colorSamples = (general.sampleCount * 2) / 5;
        band.colorLineStep = 16;
        band.colorWindow = 64;
        band.prfCount = 4;
        band.colorPrfs[0] = 1250;
        band.colorPrfs[1] = 1600;
        band.colorPrfs[2] = 2500;
        band.colorPrfs[3] = 3200;
        band.colorWallFilter = 2.5f;
        band.colorFilterTaps = 16;
        band.colorFocusCount = 1;
        band.colorFocus[0] = 0;
        band.pwGainCount = 4;
        band.pwGains[0] = 30.0f;
        band.pwGains[1] = 60.0f;
        band.pwGains[2] = 80.0f;
        band.pwGains[3] = 100.0f;
        band.pwPrfCount = 4;
        band.pwPrfs[0] = 1250;
        band.pwPrfs[1] = 1600;
        band.pwPrfs[2] = 2000;
        band.pwPrfs[3] = 2500;
        band.pwGateSize = 8;
        band.pwWallFilter = 2.5f;
        band.pwFocusCount = 1;
        band.pwFocus[0] = 0;
        band.mapLevelCount = 3;
        band.mapLevels[0] = 255;
        band.mapLevels[1] = 128;
        band.mapLevels[2] = 64;
        band.colorEnabled = true;
        band.pwEnabled = true;

        PageFactory pageFactory = new PageFactory();
        pageFactory.general = general;
        pageFactory.generalEnabled = true;
        pageFactory.gain = gain;
        pageFactory.gainEnabled = true;
        pageFactory.band = band;
        pageFactory.bandEnabled = true;

        ProbePreset preset = pageFactory.createPage(presetId);

        ImageProcessor pipeline = new ImageRenderer();
        // Uses ConvexSampleBuffer, whereas the wide preset with zero radius uses SampleBuffer.
        pipeline.source = ConvexSampleBuffer.create(general.sampleCount, general.lineCount, 32);
        
        CaptureOptions options = new CaptureOptions();
        options.filterType = 2;
        options.filterLevel = 2;
        options.configure(false, -1);
        options.enabled = true;
        
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }
}
