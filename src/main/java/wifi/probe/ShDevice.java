package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

public class ShDevice extends ProbeBase {

    public ShDevice(String snStr) {
        // snStr must contain a space followed by at least two more characters. pn is the character
        // right after the space, and pm takes the text from two characters past it. For "X Y-42",
        // idx is 1, pn is 'Y' and pm is "WHP42". With no space, idx is -1, so pn is the first
        // character and pm starts at index 2.
        int idx = snStr.indexOf(" ");
        pm = ("WHP" + snStr.substring(idx + 3)).toUpperCase();
        pt = "SH-2C";
        pn = (char) snStr.charAt(idx + 1);
        ps = snStr;
        ProbeChannel ch = buildSession(ProbeBase.PcdType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(ch);
        // This runs last because createPipeline reads ps and channels.get(0). Calling it before
        // the list is filled throws.
        this.settings = createPipeline();
    }

    @Override
    public SettingGroup createPipeline() {
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleId(ps));
        Settings2.LiveOption liveSettings = new Settings2.LiveOption(true, true, false);
        ChannelSelector chSettings = new ChannelSelector();
        Settings2.TransducerOption tsn = new Settings2.TransducerOption(false, false, channels, 0);
        tsn.addChild(chSettings);
        // Only the first channel is offered in the selector, under the TRANS_DEFAULT key, while
        // tsn receives the whole list.
        chSettings.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        return SettingGroup.of(moduleSettings, liveSettings, tsn);
    }

    @Override
    public BaseDevice createRunner(Transport transport) {
        ScanSession runner = new ScanSession(transport);
        // This calls createPipeline again instead of reusing this.settings, so the runner gets new
        // option objects. The channel settings inside them are still the instances held in
        // channels.
        runner.setNodeTree(NodeRegistry.fromTree(createPipeline()));
        ConfigHolder dh = ProfileFactoryWifi.create();
        // The gain curve from ProfileFactoryWifi is replaced with OffsetProvider here. SsDevice
        // keeps the factory one.
        dh.gainCurve = new OffsetProvider();
        runner.setDataHandler(dh);
        runner.state = this;
        return runner;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    public ProbeChannel buildSession(String channelId) {
        String sessionId = channelId + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset sess = buildProfile(sessionId);
        SettingGroup ps = sess.probeSettings;
        List<ProbePreset> sessions = new ArrayList<ProbePreset>();
        sessions.add(sess);
        Settings2.BuildInPaOption sessTsn = new Settings2.BuildInPaOption(false, false, sessions, false);
        ItemGroup sessGroup = new ItemGroup();
        sessGroup.putStream(ps, ItemGroup.PresetKey.DEFAULT.toString());
        sessTsn.addChild(sessGroup);
        SettingGroup sessSets = SettingGroup.of(sessTsn);
        return new ProbeChannel(channelId, sessSets, sess);
    }

    public ProbePreset buildProfile(String profileId) {
        // general settings
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.radius = 100000.0F;
        gs.angle = AngleMath.computeAngle(19.2F);
        gs.linear = true;
        gs.width = 19.2F;
        gs.lineCount = 128;
        gs.sampleCount = 512;
        // Each rate is clockRate divided by the matching depth index: 8e7 / 2 = 4e7, 8e7 / 4 =
        // 2e7, 8e7 / 6 ≈ 1.3333333e7, 8e7 / 8 = 1e7. Change rates, clock and indices together.
        gs.sampleRates[0] = 4E07F;
        gs.sampleRates[1] = 2E07F;
        gs.sampleRates[2] = 1.3333333E07F;
        gs.sampleRates[3] = 1E07F;
        gs.sampleLengths[0] = 502;
        gs.sampleLengths[1] = 502;
        gs.sampleLengths[2] = 502;
        gs.sampleLengths[3] = 502;
        gs.depths[0] = 10.f;
        gs.depths[1] = 20.f;
        gs.depths[2] = 30.f;
        gs.depths[3] = 40.f;
        gs.clockRate = 80000000.0f;
        // Each index is its depth divided by 5, for example 10 → 2 and 40 → 8.
        gs.depthIndices[0] = 2;
        gs.depthIndices[1] = 4;
        gs.depthIndices[2] = 6;
        gs.depthIndices[3] = 8;
        gs.table = new TableBuilder(5).build();
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.mode = 0;
        // With focusCount 1, only column 0 of each focusDepths row is filled.
        gc.focusCount = 1;
        gc.focusDepths[0][0] = 3.f;
        gc.focusDepths[1][0] = 6.f;
        gc.focusDepths[2][0] = 12.f;
        gc.focusDepths[3][0] = 20.f;
        gc.altFocusCount = 1;
        gc.altFocusDepths[0][0] = 3.f;
        gc.altFocusDepths[1][0] = 6.f;
        gc.altFocusDepths[2][0] = 12.f;
        gc.altFocusDepths[3][0] = 20.f;
        gc.minLevel = 16.0f;
        gc.maxLevel = 20.0f;
        gc.angleCount = 3;
        gc.angles[0] = 0;
        gc.angles[1] = 7;
        gc.angles[2] = -7;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.mode = 0;
        // Each count in this block matches the number of entries filled for it: 4 focus depths, 4
        // frequencies, 5 angles, 8 color frequencies and 3 levels.
        gg.focusCount = 4;
        gg.focusDepths[0] = 3.f;
        gg.focusDepths[1] = 6.f;
        gg.focusDepths[2] = 12.f;
        gg.focusDepths[3] = 20.f;
        gg.angle = 10;
        gg.width = 16;
        // This is the integer half of sampleCount: 512 / 2 = 256.
        gg.lineCount = gs.sampleCount/2;
        gg.mapWidth = 16;
        gg.gainSteps = 64;
        gg.freqCount = 4;
        gg.frequencies[0] = 1000;
        gg.frequencies[1] = 1600;
        gg.frequencies[2] = 2500;
        gg.frequencies[3] = 4000;
        gg.scale = 10.0F;
        gg.compoundWidth = 16;
        gg.angleCount = 5;
        gg.angles[0] = 0;
        gg.angles[1] = 7;
        gg.angles[2] = 12;
        gg.angles[3] = -7;
        gg.angles[4] = -12;
        gg.colorFocusCount = 4;
        gg.colorFocusDepths[0] = 3.f;
        gg.colorFocusDepths[1] = 6.f;
        gg.colorFocusDepths[2] = 12.f;
        gg.colorFocusDepths[3] = 20.f;
        gg.colorFreqCount = 8;
        gg.colorFrequencies[0] = 1250;
        gg.colorFrequencies[1] = 2000;
        gg.colorFrequencies[2] = 3200;
        gg.colorFrequencies[3] = 4000;
        gg.colorFrequencies[4] = 2500;
        gg.colorFrequencies[5] = 4000;
        gg.colorFrequencies[6] = 6400;
        gg.colorFrequencies[7] = 8000;
        gg.packetSize = 8;
        gg.colorScale = 10.0f;
        gg.colorAngleCount = 5;
        gg.colorAngles[0] = 0;
        gg.colorAngles[1] = 7;
        gg.colorAngles[2] = 12;
        gg.colorAngles[3] = -7;
        gg.colorAngles[4] = -12;
        gg.levelCount = 3;
        gg.levels[0] = 0xff;
        gg.levels[1] = 0x80;
        gg.levels[2] = 0x40;
        // toggle settings
        gg.colorEnabled = true;
        gg.powerEnabled = true;
        ProfileBuilder.BufferParams txd = new ProfileBuilder.BufferParams();
        txd.lineCount = 256;
        txd.depth = 128;
        txd.blockSize = 32;
        txd.altDepth = 128;
        txd.altBlockSize = 32;

        ProfileBuilder bldr = new ProfileBuilder();
        bldr.general = gs;
        bldr.useGeneral = true;
        bldr.gain = gc;
        bldr.useGain = true;
        bldr.band = gg;
        bldr.useBand = true;
        bldr.buffer = txd;
        bldr.useBuffer = true;
        ProbePreset tmp = bldr.build(profileId);

        // activate the option that holds the compound node
        ScanNode imagingMode = tmp.probeSettings.nodes.get(ConfigNode.ImageFeature.COMPOUND.toString());
        SettingTypes.FlagArraySetting parent;
        if (imagingMode != null && imagingMode.getParent() != null) {
            parent = (SettingTypes.FlagArraySetting) imagingMode.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        ModeTable bf = new ModeTable();

        // MODE_B and MODE_BM use 256 lines and 0, while the other modes use gs.lineCount (128) and
        // 32. The 256 equals txd.lineCount, which the compounder uses for the same two modes.
        bf.put(ConfigNode.ImagingMode.MODE_B.toString(), gs.sampleCount,256,0);
        bf.put(ConfigNode.ImagingMode.MODE_BM.toString(), gs.sampleCount,256,0);
        bf.put(ConfigNode.ImagingMode.MODE_BC.toString(),gs.sampleCount, gs.lineCount,32);
        bf.put(ConfigNode.ImagingMode.MODE_BP.toString(),gs.sampleCount, gs.lineCount,32);
        bf.put(ConfigNode.ImagingMode.MODE_BD.toString(),gs.sampleCount, gs.lineCount,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.width = 2;
        cfg.depth = 2;
        {
            cfg.setLimit(false,-1);
            cfg.enabled= false;
        }
        FilterAdapter gmp = FilterAdapter.of(cfg);
        processor.sink = gmp;

        LensProcessor hub = LensProcessor.of(cfg);
        processor.camera = hub;
        FrameSplitter conv = new FrameSplitter();
        processor.output = conv;
        ControlPacketBuilder ds = new ControlPacketBuilder();
        processor.filter = ds;
        DelayScheduler mls = new DelayScheduler(1);
        processor.scanConverter = mls;
        BeaconSet cmp = new BeaconSet();

        float lw[] = new float[4];
        for(int li=0; li<4;++li) {
            // Per rate index this gives 770000 / 4e7 = 0.01925, / 2e7 = 0.0385, / 1.3333333e7 ≈
            // 0.05775 and / 1e7 = 0.077. The bound 4 matches the four sampleRates entries.
            lw[li] = (float) (770000.0 / gs.sampleRates[li]);
        }
        FilterChain ml = new FilterChain(gs.lineCount,gs.sampleCount, gs.radius, gs.angle, 7.0f, lw, 0.4f);
        FilterChain cl = new FilterChain(txd.lineCount,gs.sampleCount, gs.radius, gs.angle, 7.0f, lw, 0.4f);
        // Any mode not put below falls back to ml, built with gs.lineCount (128). MODE_B and
        // MODE_BM share cl, built with txd.lineCount (256).
        cmp.setDefault(ml);
        cmp.put(cl, ConfigNode.ImagingMode.MODE_B.toString());
        cmp.put(cl, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = cmp;
        tmp.pipeline = processor;
        return tmp;
    }

    public static class OffsetProvider implements GainCurve {
        @Override
        public float gainAt(int y, int x) {
            if (x == 144) {
                return 7.f;
            }
            if (x == 160) {
                return -7.f;
            }
            return 0.f;
        }
    }
}
