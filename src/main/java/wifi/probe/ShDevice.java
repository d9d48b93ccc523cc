package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ShDevice extends ProbeBase {

    public ShDevice(String snStr) {
        // snStr must contain a space followed by at least two more characters. variant is the
        // character right after the space, and id takes the text from two characters past it. For
        // "X Y-42", idx is 1, variant is 'Y' and id is "WHP42". With no space, idx is -1, so
        // variant is the first character and id starts at index 2.
        int idx = snStr.indexOf(" ");
        id = ("WHP" + snStr.substring(idx + 3)).toUpperCase();
        model = "SH-2C";
        variant = (char) snStr.charAt(idx + 1);
        name = snStr;
        ProbeChannel ch = buildSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(ch);
        // This runs last because buildTree reads name and channels.get(0). Calling it before
        // the list is filled throws.
        this.tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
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
    public BaseDevice createConnection(Transport transport) {
        ScanSession runner = new ScanSession(transport);
        // This calls buildTree again instead of reusing this.tree, so the runner gets new
        // option objects. The channel settings inside them are still the instances held in
        // channels.
        runner.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder dh = ConfigHolder.create();
        // The gain curve from ConfigHolder.create is replaced with OffsetProvider here. SsDevice
        // keeps the factory one.
        dh.gainCurve = new OffsetProvider();
        runner.setDataHandler(dh);
        runner.setState(this);
        return runner;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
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
        gs.sampleRate = 100000.0F;
        gs.angle = AngleMath.computeAngle(19.2F);
        gs.enabled = true;
        gs.txFrequency = 19.2F;
        gs.width = 128;
        gs.height = 512;
        // Each gain is clockHz divided by the matching ratio: 8e7 / 2 = 4e7, 8e7 / 4 = 2e7, 8e7 /
        // 6 ≈ 1.3333333e7, 8e7 / 8 = 1e7. Change gains, clockHz and ratios together.
        gs.gains[0] = 4E07F;
        gs.gains[1] = 2E07F;
        gs.gains[2] = 1.3333333E07F;
        gs.gains[3] = 1E07F;
        gs.delays[0] = 502;
        gs.delays[1] = 502;
        gs.delays[2] = 502;
        gs.delays[3] = 502;
        gs.scales[0] = 10.f;
        gs.scales[1] = 20.f;
        gs.scales[2] = 30.f;
        gs.scales[3] = 40.f;
        gs.clockHz = 80000000.0f;
        // Each ratio is its scale divided by 5, for example 10 → 2 and 40 → 8.
        gs.ratios[0] = 2;
        gs.ratios[1] = 4;
        gs.ratios[2] = 6;
        gs.ratios[3] = 8;
        gs.grayMap = new TableBuilder(5).build();
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.startIndex = 0;
        // With count 1, only column 0 of each primaryTable row is filled.
        gc.endIndex = 1;
        gc.primaryTable[0][0] = 3.f;
        gc.primaryTable[1][0] = 6.f;
        gc.primaryTable[2][0] = 12.f;
        gc.primaryTable[3][0] = 20.f;
        gc.tableCount = 1;
        gc.secondaryTable[0][0] = 3.f;
        gc.secondaryTable[1][0] = 6.f;
        gc.secondaryTable[2][0] = 12.f;
        gc.secondaryTable[3][0] = 20.f;
        gc.harmonicLow = 16.0f;
        gc.harmonicHigh = 20.0f;
        gc.variant = 3;
        gc.variantValues[0] = 0;
        gc.variantValues[1] = 7;
        gc.variantValues[2] = -7;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.minIndex = 0;
        // Each count in this block matches the number of entries filled for it: 4 levels, 4
        // frequencies, 5 offsets, 8 band frequencies and 3 tones.
        gg.levelCount = 4;
        gg.levels[0] = 3.f;
        gg.levels[1] = 6.f;
        gg.levels[2] = 12.f;
        gg.levels[3] = 20.f;
        gg.spacing = 10;
        gg.minSpacing = 16;
        // This is the integer half of height: 512 / 2 = 256.
        gg.midHeight = gs.height/2;
        gg.maxSpacing = 16;
        gg.maxLimit = 64;
        gg.sampleCount = 4;
        gg.frequencies[0] = 1000;
        gg.frequencies[1] = 1600;
        gg.frequencies[2] = 2500;
        gg.frequencies[3] = 4000;
        gg.ratio = 10.0F;
        gg.tapCount = 16;
        gg.order = 5;
        gg.offsets[0] = 0;
        gg.offsets[1] = 7;
        gg.offsets[2] = 12;
        gg.offsets[3] = -7;
        gg.offsets[4] = -12;
        gg.sideCount = 4;
        gg.thresholds[0] = 3;
        gg.thresholds[1] = 6;
        gg.thresholds[2] = 12;
        gg.thresholds[3] = 20;
        gg.bandCount = 8;
        gg.bandFrequencies[0] = 1250;
        gg.bandFrequencies[1] = 2000;
        gg.bandFrequencies[2] = 3200;
        gg.bandFrequencies[3] = 4000;
        gg.bandFrequencies[4] = 2500;
        gg.bandFrequencies[5] = 4000;
        gg.bandFrequencies[6] = 6400;
        gg.bandFrequencies[7] = 8000;
        gg.bandDivider = 8;
        gg.gainScale = 10.0f;
        gg.weightCount = 5;
        gg.angles[0] = 0;
        gg.angles[1] = 7;
        gg.angles[2] = 12;
        gg.angles[3] = -7;
        gg.angles[4] = -12;
        gg.phaseCount = 3;
        gg.tones[0] = 0xff;
        gg.tones[1] = 0x80;
        gg.tones[2] = 0x40;
        // toggle settings
        gg.enabledA = true;
        gg.enabledB = true;
        ProfileBuilder.BufferParams txd = new ProfileBuilder.BufferParams();
        txd.a = 256;
        txd.b = 128;
        txd.c = 32;
        txd.d = 128;
        txd.e = 32;

        ProfileBuilder bldr = new PageFactory();
        bldr.core = gs;
        bldr.flagB = true;
        bldr.shortSettings = gc;
        bldr.simpleMode = true;
        bldr.longSettings = gg;
        bldr.fullMode = true;
        bldr.extraSettings = txd;
        bldr.omitBase = true;
        ProbePreset tmp = bldr.createPage(profileId);

        // activate the option that holds the compound node
        ScanNode imagingMode = tmp.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        SettingTypes.FlagArraySetting parent;
        if (imagingMode != null && imagingMode.getParent() != null) {
            parent = (SettingTypes.FlagArraySetting) imagingMode.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        ModeTable bf = new ModeTable();

        // MODE_B and MODE_BM use 256 lines and 0, while the other modes use gs.width (128) and
        // 32. The 256 equals txd.a, which the compounder uses for the same two modes.
        bf.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gs.height,256,0);
        bf.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gs.height,256,0);
        bf.addMode(ConfigNode.ImagingMode.MODE_BC.toString(),gs.height, gs.width,32);
        bf.addMode(ConfigNode.ImagingMode.MODE_BP.toString(),gs.height, gs.width,32);
        bf.addMode(ConfigNode.ImagingMode.MODE_BD.toString(),gs.height, gs.width,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 2;
        cfg.cols = 2;
        {
            cfg.configure(false,-1);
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
            // 0.05775 and / 1e7 = 0.077. The bound 4 matches the four gains entries.
            lw[li] = (float) (770000.0 / gs.gains[li]);
        }
        FilterChain ml = new FilterChain(gs.width,gs.height, gs.sampleRate, gs.angle, 7.0f, lw, 0.4f);
        FilterChain cl = new FilterChain(txd.a,gs.height, gs.sampleRate, gs.angle, 7.0f, lw, 0.4f);
        // Any mode not put below falls back to ml, built with gs.width (128). MODE_B and
        // MODE_BM share cl, built with txd.a (256).
        cmp.add(ml);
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
