/*
 * Builds the description of a device whose single channel holds two presets: a DEFAULT preset from
 * buildProfile and a BUILD_IN_PA preset from buildSession, joined by buildDualSession. The
 * constructor parses the serial string into id and variant, builds that channel, and then builds
 * the settings tree from name and the channel list. Each preset method fills ProfileBuilder
 * parameter objects, has a PageFactory create the page, and attaches a new ImageProcessor pipeline
 * to it. createConnection gives a ScanSession a fresh tree, a ConfigHolder and this device as its
 * state. createTransport returns a new ProbeConnection2.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class SsDevice extends ProbeBase {

    /**
     * Short input throws StringIndexOutOfBoundsException. For "X y", idx is 1 and the length is 3,
     * so substring(4) fails. For "X y-" the length is 4, so id is just "WAP".
     */
    public SsDevice(String snStr) {
        // The parsing matches ShDevice, but id is not upper-cased, so it keeps the case of snStr.
        // For "X y-ab", variant is 'y' and id is "WAPab".
        int idx = snStr.indexOf(" ");
        id = "WAP" + snStr.substring(idx + 3);
        model = "SS-6CT";
        variant = (char) snStr.charAt(idx + 1);
        name = snStr;

        // The channel id joins the probe type, the id and TRANS_A with dots. buildTree later keys
        // this channel's settings under the selector's TRANS_A type, whose name matches.
        ProbeChannel dualCh = buildDualSession(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString());
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(dualCh);
        // This must follow the name and channel list assignments, because buildTree reads both.
        this.tree = buildTree();
    }

    /**
     * Each call builds new option objects. The TransducerOption gets the channels list with index
     * 0, and the selector maps TRANS_A to channel 0's settings, which here is the dual channel. An
     * empty channels list throws.
     */
    @Override
    public SettingGroup buildTree() {
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        Settings2.LiveOption liveSettings = new Settings2.LiveOption(true, true, false);

        ChannelSelector chSettings = new ChannelSelector();
        Settings2.TransducerOption tsn = new Settings2.TransducerOption(false, false, channels, 0);
        tsn.addChild(chSettings);
        chSettings.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        return SettingGroup.of(moduleSettings, liveSettings, tsn);
    }

    /**
     * The runner gets a node tree from a fresh buildTree call, not this.tree. The ConfigHolder
     * keeps the gain curve that ConfigHolder.create gives it, with no replacement.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession runner = new ScanSession(transport);
        runner.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder dh = ConfigHolder.create();
        runner.setDataHandler(dh);
        runner.setState(this);
        return runner;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * This builds the BUILD_IN_PA preset of the dual channel and returns a ProbePreset, not a
     * ProbeChannel. No buffer parameters are given, so bldr.omitBase stays at its ProfileBuilder
     * default.
     */
    public ProbePreset buildSession(String profileId) {
        // general settings
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        // Compared with buildProfile, this preset sets sampleRate to 0 instead of 60 and uses a
        // different angle.
        gs.sampleRate = 0.0F;
        gs.angle = 1.3962634F;
        gs.enabled = false;
        gs.width = 128;
        gs.height = 512;
        // Each gain is clockHz over the matching ratio: 4e7 / 9 ≈ 4.4444445e6, / 13 ≈
        // 3.076923e6, / 16 = 2.5e6, / 20 = 2e6.
        gs.gains[0] = 4.4444445E06F;
        gs.gains[1] = 3.076923E06F;
        gs.gains[2] = 2.5E06F;
        gs.gains[3] = 2E06F;
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 90.f;
        gs.scales[1] = 130.f;
        gs.scales[2] = 160.f;
        gs.scales[3] = 200.f;
        gs.clockHz = 40000000.0f;
        // Each ratio is its scale divided by 10, for example 90 → 9 and 200 → 20.
        gs.ratios[0] = 9;
        gs.ratios[1] = 13;
        gs.ratios[2] = 16;
        gs.ratios[3] = 20;
        gs.grayMap = new TableBuilder(5).build();
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.startIndex = 0x1;
        // With count 1, only column 0 of each primaryTable row is filled.
        gc.endIndex = 1;
        gc.primaryTable[0][0] = 50.f;
        gc.primaryTable[1][0] = 50.f;
        gc.primaryTable[2][0] = 80.f;
        gc.primaryTable[3][0] = 80.f;
        gc.tableCount = 1;
        gc.secondaryTable[0][0] = 50.f;
        gc.secondaryTable[1][0] = 50.f;
        gc.secondaryTable[2][0] = 80.f;
        gc.secondaryTable[3][0] = 80.f;
        // The variant value matches the number of variantValues entries filled, here three: 0, -7
        // and 7.
        gc.variant = 3;
        gc.variantValues[0] = 0;
        gc.variantValues[1] = -7;
        gc.variantValues[2] = 7;
        gc.harmonicLow = 3.2f;
        gc.harmonicHigh = 4.0f;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.minIndex = 0x1;
        // Each count in this block matches the number of entries filled for it: 4 levels, 4
        // frequencies, 1 offset for order 1, 4 thresholds for sideCount, 4 band frequencies, 1
        // angle for weightCount and 3 tones.
        gg.levelCount = 4;
        gg.levels[0] = 50.f;
        gg.levels[1] = 50.f;
        gg.levels[2] = 80.f;
        gg.levels[3] = 80.f;
        gg.spacing = 20;
        gg.minSpacing = 16;
        // The multiply runs first, then integer division: 512 * 2 = 1024, and 1024 / 5 = 204 after
        // truncation.
        gg.midHeight = gs.height*2/5;
        gg.maxSpacing = 16;
        gg.maxLimit = 64;
        gg.sampleCount = 4;
        gg.frequencies[0] = 1600;
        gg.frequencies[1] = 2000;
        gg.frequencies[2] = 3200;
        gg.frequencies[3] = 4000;
        gg.ratio = 2.5f;
        gg.tapCount = 16;
        gg.order = 1;
        gg.offsets[0] = 0;
        gg.sideCount = 4;
        gg.thresholds[0] = 50;
        gg.thresholds[1] = 50;
        gg.thresholds[2] = 80;
        gg.thresholds[3] = 80;
        gg.bandCount = 4;
        gg.bandFrequencies[0] = 1600;
        gg.bandFrequencies[1] = 2000;
        gg.bandFrequencies[2] = 3200;
        gg.bandFrequencies[3] = 4000;
        gg.bandDivider = 8;
        gg.gainScale = 2.5f;
        gg.weightCount = 1;
        gg.angles[0] = 0;
        gg.phaseCount = 3;
        gg.tones[0] = 0xff;
        gg.tones[1] = 0x80;
        gg.tones[2] = 0x40;
        // toggle settings
        gg.enabledA = false;
        gg.enabledB = false;

        // extraSettings is never assigned here, so the builder works from its own defaults for
        // buffer parameters.
        ProfileBuilder bldr = new PageFactory();
        bldr.core = gs;
        bldr.flagB = true;
        bldr.shortSettings = gc;
        bldr.simpleMode = true;
        bldr.longSettings = gg;
        bldr.fullMode = true;
        ProbePreset tmp = bldr.createPage(profileId);

        ImageProcessor processor = new ImageProcessor();
        // The factory call gives every mode the same height, width and 32. No mode gets the
        // 256-line entry that ShDevice.buildProfile adds for MODE_B and MODE_BM.
        ModeTable bf = ModeTable.create(gs.height,gs.width,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 2;
        // This preset uses three columns. Both buildProfile methods use two.
        cfg.cols = 3;
        {
            cfg.mode = 0x1;
            // 0x18 is 24. This preset passes true to configure, while buildProfile passes false
            // with -1.
            cfg.configure(true,0x18);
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
        // The scheduler argument is 0 here and in buildProfile, while ShDevice passes 1. No
        // compounder is assigned in this class, so processor.compounder keeps its ImageProcessor
        // default.
        DelayScheduler mls = new DelayScheduler(0);
        processor.scanConverter = mls;
        tmp.pipeline = processor;
        return tmp;
    }

    /**
     * This builds the DEFAULT preset of the dual channel. It mirrors buildSession, but with its
     * own gain and band tables and with both toggles on.
     */
    public final ProbePreset buildProfile(String profileId) {
        // general settings
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 60.0F;
        gs.angle = 1.0471976F;
        gs.enabled = false;
        gs.width = 128;
        gs.height = 512;
        // Each gain is again clockHz over the ratio: 4e7 / 9 ≈ 4.4444445e6, / 16 = 2.5e6,
        // / 24 ≈ 1.6666666e6, / 30 ≈ 1.3333334e6.
        gs.gains[0] = 4.4444445E06F;
        gs.gains[1] = 2.5E06F;
        gs.gains[2] = 1.6666666E06F;
        gs.gains[3] = 1.3333334E06F;
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 90.f;
        gs.scales[1] = 160.f;
        gs.scales[2] = 240.f;
        gs.scales[3] = 300.f;
        gs.clockHz = 40000000.0f;
        // Each ratio is its scale divided by ten: 90 → 9, 160 → 16, 240 → 24, 300 → 30.
        gs.ratios[0] = 9;
        gs.ratios[1] = 16;
        gs.ratios[2] = 24;
        gs.ratios[3] = 30;
        // copy the generated table into the preset's own array
        System.arraycopy(new TableBuilder(5).build(), 0, gs.grayMap, 0, 256);
        // gain settings
        ProfileBuilder.GainParams gc = new ProfileBuilder.GainParams();
        gc.startIndex = 0x1;
        gc.endIndex = 1;
        gc.primaryTable[0][0] = 20.f;
        gc.primaryTable[1][0] = 60.f;
        gc.primaryTable[2][0] = 100.f;
        gc.primaryTable[3][0] = 140.f;
        gc.tableCount = 1;
        gc.secondaryTable[0][0] = 20.f;
        gc.secondaryTable[1][0] = 60.f;
        gc.secondaryTable[2][0] = 100.f;
        gc.secondaryTable[3][0] = 140.f;
        // There is only one variantValues entry here, matching variant 1.
        gc.variant = 1;
        gc.variantValues[0] = 0;
        gc.harmonicLow = 3.2f;
        gc.harmonicHigh = 5.0f;
        // band gain settings
        ProfileBuilder.BandParams gg = new ProfileBuilder.BandParams();
        gg.minIndex = 0x1;
        gg.levelCount = 4;
        gg.levels[0] = 20.f;
        gg.levels[1] = 60.f;
        gg.levels[2] = 100.f;
        gg.levels[3] = 140.f;
        gg.spacing = 20;
        gg.minSpacing = 16;
        // 512 * 2 / 5 = 204, the same value buildSession uses.
        gg.midHeight = gs.height*2/5;
        gg.maxSpacing = 16;
        gg.maxLimit = 64;
        gg.sampleCount = 4;
        gg.frequencies[0] = 800;
        gg.frequencies[1] = 1250;
        gg.frequencies[2] = 1600;
        gg.frequencies[3] = 2500;
        gg.ratio = 2.5f;
        gg.tapCount = 16;
        // order 3 matches the three offsets filled, 0, 12 and -12. weightCount 3 below matches the
        // three angles.
        gg.order = 3;
        gg.offsets[0] = 0;
        gg.offsets[1] = 12;
        gg.offsets[2] = -12;
        gg.sideCount = 4;
        gg.thresholds[0] = 20;
        gg.thresholds[1] = 60;
        gg.thresholds[2] = 100;
        gg.thresholds[3] = 140;
        gg.bandCount = 4;
        gg.bandFrequencies[0] = 1250;
        gg.bandFrequencies[1] = 1600;
        gg.bandFrequencies[2] = 2000;
        gg.bandFrequencies[3] = 2500;
        gg.bandDivider = 8;
        gg.gainScale = 2.5f;
        gg.weightCount = 3;
        gg.angles[0] = 0;
        gg.angles[1] = 12;
        gg.angles[2] = -12;
        gg.phaseCount = 3;
        gg.tones[0] = 0xff;
        gg.tones[1] = 0x80;
        gg.tones[2] = 0x40;
        // toggle settings
        gg.enabledA = true;
        gg.enabledB = true;

        ProfileBuilder bldr = new PageFactory();
        bldr.core = gs;
        bldr.flagB = true;
        bldr.shortSettings = gc;
        bldr.simpleMode = true;
        bldr.longSettings = gg;
        bldr.fullMode = true;
        ProbePreset tmp = bldr.createPage(profileId);

        ImageProcessor processor = new ImageProcessor();
        ModeTable bf = ModeTable.create(gs.height,gs.width,32);
        processor.source = bf;
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 2;
        cfg.cols = 2;
        // This call is the same as in ShDevice.buildProfile: false with -1, then enabled is set to
        // false afterwards.
        cfg.configure(false,-1);
        cfg.enabled = false;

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

    /**
     * Both preset ids are channelId plus a dot and the mode string, so the two presets of one
     * channel differ only in their last part. buildProfile must run before buildSession only
     * insofar as profA is listed first.
     */
    public final ProbeChannel buildDualSession(String channelId) {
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
        // The first flag is true here, while ShDevice's single-preset session passes false. The
        // list holds both presets in A, B order.
        Settings2.BuildInPaOption bt = new Settings2.BuildInPaOption(true, false, profs, false);
        ItemGroup profItemA = new ItemGroup();
        profItemA.putStream(psA, ItemGroup.PresetKey.DEFAULT.toString());
        profItemA.putStream(psB, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        bt.addChild(profItemA);
        SettingGroup profSets = SettingGroup.of(bt);

        // The ProbeChannel takes the combined settings group and both presets. Callers that read
        // channels.get(0) get this dual channel.
        return new ProbeChannel(channelId, profSets, profA, profB);
    }
}
