package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

/**
 * This probe has one channel carrying two presets: buildProfile under DEFAULT and buildSession
 * under BUILD_IN_PA.
 */
public class SsDevice extends ProbeBase {

    public SsDevice(String snStr) {
        // The parsing matches ShDevice, but pm is not upper-cased, so it keeps the case of snStr.
        // For "X y-ab", pn is 'y' and pm is "WAPab".
        int idx = snStr.indexOf(" ");
        pm = "WAP" + snStr.substring(idx + 3);
        pt = "SS-6CT";
        pn = (char) snStr.charAt(idx + 1);
        ps = snStr;

        ProbeChannel dualCh = buildDualSession(ProbeBase.PcdType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString());
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(dualCh);
        // This must follow the ps and channel list assignments, because createPipeline reads both.
        this.settings = createPipeline();
    }

    @Override
    public SettingGroup createPipeline() {
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleId(ps));
        Settings2.LiveOption liveSettings = new Settings2.LiveOption(true, true, false);

        ChannelSelector chSettings = new ChannelSelector();
        Settings2.TransducerOption tsn = new Settings2.TransducerOption(false, false, channels, 0);
        tsn.addChild(chSettings);
        // The dual channel is registered under the TRANS_A key, matching the last segment of its
        // id.
        chSettings.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        return SettingGroup.of(moduleSettings, liveSettings, tsn);
    }

    @Override
    public BaseDevice createRunner(Transport transport) {
        ScanSession runner = new ScanSession(transport);
        runner.setNodeTree(NodeRegistry.fromTree(createPipeline()));
        // The factory's gain curve is kept here; no OffsetProvider is installed, unlike ShDevice.
        ConfigHolder dh = ProfileFactoryWifi.create();
        runner.setDataHandler(dh);
        runner.setState(this);
        return runner;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    /**
     * This builds the BUILD_IN_PA preset of the dual channel and returns a ProbePreset, not a
     * ProbeChannel. No buffer parameters are given, so bldr.useBuffer stays at its ProfileBuilder
     * default.
     */
    public ProbePreset buildSession(String profileId) {
        // general settings
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.radius = 0.0F;
        gs.angle = 1.3962634F;
        gs.linear = false;
        gs.lineCount = 128;
        gs.sampleCount = 512;
        // Each rate is clockRate over the matching depth index: 4e7 / 9 ≈ 4.4444445e6, / 13 ≈
        // 3.076923e6, / 16 = 2.5e6, / 20 = 2e6.
        gs.sampleRates[0] = 4.4444445E06F;
        gs.sampleRates[1] = 3.076923E06F;
        gs.sampleRates[2] = 2.5E06F;
        gs.sampleRates[3] = 2E06F;
        gs.sampleLengths[0] = 512;
        gs.sampleLengths[1] = 512;
        gs.sampleLengths[2] = 512;
        gs.sampleLengths[3] = 512;
        gs.depths[0] = 90.f;
        gs.depths[1] = 130.f;
        gs.depths[2] = 160.f;
        gs.depths[3] = 200.f;
        gs.clockRate = 40000000.0f;
        // Each index is its depth divided by 10, for example 90 → 9 and 200 → 20.
        gs.depthIndices[0] = 9;
        gs.depthIndices[1] = 13;
        gs.depthIndices[2] = 16;
        gs.depthIndices[3] = 20;
        gs.table = new TableBuilder(5).build();
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.mode = 0x1;
        // With focusCount 1, only column 0 of each focusDepths row is filled.
        gc.focusCount = 1;
        gc.focusDepths[0][0] = 50.f;
        gc.focusDepths[1][0] = 50.f;
        gc.focusDepths[2][0] = 80.f;
        gc.focusDepths[3][0] = 80.f;
        gc.altFocusCount = 1;
        gc.altFocusDepths[0][0] = 50.f;
        gc.altFocusDepths[1][0] = 50.f;
        gc.altFocusDepths[2][0] = 80.f;
        gc.altFocusDepths[3][0] = 80.f;
        gc.angleCount = 3;
        gc.angles[0] = 0;
        gc.angles[1] = -7;
        gc.angles[2] = 7;
        gc.minLevel = 3.2f;
        gc.maxLevel = 4.0f;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.mode = 0x1;
        gg.focusCount = 4;
        gg.focusDepths[0] = 50.f;
        gg.focusDepths[1] = 50.f;
        gg.focusDepths[2] = 80.f;
        gg.focusDepths[3] = 80.f;
        gg.angle = 20;
        gg.width = 16;
        // Integer arithmetic truncates: 512 * 2 / 5 = 1024 / 5 = 204. Evaluating 2 / 5 first would
        // give 0.
        gg.lineCount = gs.sampleCount*2/5;
        gg.mapWidth = 16;
        gg.gainSteps = 64;
        gg.freqCount = 4;
        gg.frequencies[0] = 1600;
        gg.frequencies[1] = 2000;
        gg.frequencies[2] = 3200;
        gg.frequencies[3] = 4000;
        gg.scale = 2.5f;
        gg.compoundWidth = 16;
        gg.angleCount = 1;
        gg.angles[0] = 0;
        gg.colorFocusCount = 4;
        gg.colorFocusDepths[0] = 50.f;
        gg.colorFocusDepths[1] = 50.f;
        gg.colorFocusDepths[2] = 80.f;
        gg.colorFocusDepths[3] = 80.f;
        gg.colorFreqCount = 4;
        gg.colorFrequencies[0] = 1600;
        gg.colorFrequencies[1] = 2000;
        gg.colorFrequencies[2] = 3200;
        gg.colorFrequencies[3] = 4000;
        gg.packetSize = 8;
        gg.colorScale = 2.5f;
        gg.colorAngleCount = 1;
        gg.colorAngles[0] = 0;
        gg.levelCount = 3;
        gg.levels[0] = 0xff;
        gg.levels[1] = 0x80;
        gg.levels[2] = 0x40;
        // toggle settings
        gg.colorEnabled = false;
        gg.powerEnabled = false;

        ProfileBuilder bldr = new ProfileBuilder();
        bldr.general = gs;
        bldr.useGeneral = true;
        bldr.gain = gc;
        bldr.useGain = true;
        bldr.band = gg;
        bldr.useBand = true;
        ProbePreset tmp = bldr.build(profileId);

        ImageProcessor processor = new ImageProcessor();
        // One size applies to all modes, unlike ShDevice, which gives MODE_B and MODE_BM their own
        // line count.
        ModeTable bf = ModeTable.create(gs.sampleCount,gs.lineCount,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.width = 2;
        cfg.depth = 3;
        {
            cfg.mode = 0x1;
            // 0x18 is 24. This preset enables the limit, while buildProfile passes false with -1.
            cfg.setLimit(true,0x18);
            cfg.enabled= true;
        }

        FilterAdapter gmp = FilterAdapter.of(cfg);
        processor.sink = gmp;

        LensProcessor hub = LensProcessor.of(cfg);
        processor.camera = hub;
        FrameSplitter conv = new FrameSplitter();
        processor.output = conv;
        ControlPacketBuilder ds = new ControlPacketBuilder();
        processor.filter = ds;
        // This passes 0 where ShDevice passes 1.
        DelayScheduler mls = new DelayScheduler(0);
        processor.scanConverter = mls;
        tmp.pipeline = processor;
        return tmp;
    }

    public final ProbePreset buildProfile(String profileId) {
        // general settings
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.radius = 60.0F;
        gs.angle = 1.0471976F;
        gs.linear = false;
        gs.lineCount = 128;
        gs.sampleCount = 512;
        // Each rate is again clockRate over the depth index: 4e7 / 9 ≈ 4.4444445e6, / 16 = 2.5e6,
        // / 24 ≈ 1.6666666e6, / 30 ≈ 1.3333334e6.
        gs.sampleRates[0] = 4.4444445E06F;
        gs.sampleRates[1] = 2.5E06F;
        gs.sampleRates[2] = 1.6666666E06F;
        gs.sampleRates[3] = 1.3333334E06F;
        gs.sampleLengths[0] = 512;
        gs.sampleLengths[1] = 512;
        gs.sampleLengths[2] = 512;
        gs.sampleLengths[3] = 512;
        gs.depths[0] = 90.f;
        gs.depths[1] = 160.f;
        gs.depths[2] = 240.f;
        gs.depths[3] = 300.f;
        gs.clockRate = 40000000.0f;
        gs.depthIndices[0] = 9;
        gs.depthIndices[1] = 16;
        gs.depthIndices[2] = 24;
        gs.depthIndices[3] = 30;
        // copy the generated table into the preset's own array
        System.arraycopy(new TableBuilder(5).build(), 0, gs.table, 0, 256);
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.mode = 0x1;
        gc.focusCount = 1;
        gc.focusDepths[0][0] = 20.f;
        gc.focusDepths[1][0] = 60.f;
        gc.focusDepths[2][0] = 100.f;
        gc.focusDepths[3][0] = 140.f;
        gc.altFocusCount = 1;
        gc.altFocusDepths[0][0] = 20.f;
        gc.altFocusDepths[1][0] = 60.f;
        gc.altFocusDepths[2][0] = 100.f;
        gc.altFocusDepths[3][0] = 140.f;
        gc.angleCount = 1;
        gc.angles[0] = 0;
        gc.minLevel = 3.2f;
        gc.maxLevel = 5.0f;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.mode = 0x1;
        gg.focusCount = 4;
        gg.focusDepths[0] = 20.f;
        gg.focusDepths[1] = 60.f;
        gg.focusDepths[2] = 100.f;
        gg.focusDepths[3] = 140.f;
        gg.angle = 20;
        gg.width = 16;
        // 512 * 2 / 5 truncates to 204, as in buildSession.
        gg.lineCount = gs.sampleCount*2/5;
        gg.mapWidth = 16;
        gg.gainSteps = 64;
        gg.freqCount = 4;
        gg.frequencies[0] = 800;
        gg.frequencies[1] = 1250;
        gg.frequencies[2] = 1600;
        gg.frequencies[3] = 2500;
        gg.scale = 2.5f;
        gg.compoundWidth = 16;
        gg.angleCount = 3;
        gg.angles[0] = 0;
        gg.angles[1] = 12;
        gg.angles[2] = -12;
        gg.colorFocusCount = 4;
        gg.colorFocusDepths[0] = 20.f;
        gg.colorFocusDepths[1] = 60.f;
        gg.colorFocusDepths[2] = 100.f;
        gg.colorFocusDepths[3] = 140.f;
        gg.colorFreqCount = 4;
        gg.colorFrequencies[0] = 1250;
        gg.colorFrequencies[1] = 1600;
        gg.colorFrequencies[2] = 2000;
        gg.colorFrequencies[3] = 2500;
        gg.packetSize = 8;
        gg.colorScale = 2.5f;
        gg.colorAngleCount = 3;
        gg.colorAngles[0] = 0;
        gg.colorAngles[1] = 12;
        gg.colorAngles[2] = -12;
        gg.levelCount = 3;
        gg.levels[0] = 0xff;
        gg.levels[1] = 0x80;
        gg.levels[2] = 0x40;
        // toggle settings
        gg.colorEnabled = true;
        gg.powerEnabled = true;

        ProfileBuilder bldr = new ProfileBuilder();
        bldr.general = gs;
        bldr.useGeneral = true;
        bldr.gain = gc;
        bldr.useGain = true;
        bldr.band = gg;
        bldr.useBand = true;
        ProbePreset tmp = bldr.build(profileId);

        // No compounder is set on this processor, unlike ShDevice.
        ImageProcessor processor = new ImageProcessor();
        ModeTable bf = ModeTable.create(gs.sampleCount,gs.lineCount,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.setWidth(2);
        cfg.setDepth(2);
        cfg.setLimit(false,-1);
        cfg.setEnabled(false);

        FilterAdapter gmp = FilterAdapter.of(cfg);
        processor.sink = gmp;

        LensProcessor hub = LensProcessor.of(cfg);
        processor.camera = hub;
        FrameSplitter conv = new FrameSplitter();
        processor.output = conv;
        ControlPacketBuilder ds = new ControlPacketBuilder();
        processor.filter = ds;
        DelayScheduler mls = new DelayScheduler(0);
        processor.scanConverter = mls;
        tmp.pipeline = processor;
        return tmp;
    }

    public final ProbeChannel buildDualSession(String channelId) {
        // The two ids differ only in their last segment, so both presets share channelId as
        // prefix.
        String profAId = channelId + "." + ProbePreset.Mode.DEFAULT.toString();
        String profBId = channelId + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset profA, profB;
        profA = buildProfile(profAId);
        profB = buildSession(profBId);
        SettingGroup psA = profA.probeSettings;
        SettingGroup psB = profB.probeSettings;

        List<ProbePreset> profs = new ArrayList<ProbePreset>();
        // profA comes first both in this list and in the ProbeChannel arguments, with profB second.
        // The ItemGroup maps DEFAULT to psA and BUILD_IN_PA to psB.
        profs.add(profA); profs.add(profB);
        Settings2.BuildInPaOption bt = new Settings2.BuildInPaOption(true, false, profs, false);
        ItemGroup profItemA = new ItemGroup();
        profItemA.putStream(psA, ItemGroup.PresetKey.DEFAULT.toString());
        profItemA.putStream(psB, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        bt.addChild(profItemA);
        SettingGroup profSets = SettingGroup.of(bt);

        return new ProbeChannel(channelId, profSets, profA, profB);
    }
}
