/*
 * Describes a probe model that derives an upper-cased id from its display name, builds a single
 * channel and a settings tree over it, and creates sessions, a transport and presets.
 * createProfile fills the general, gain, band and buffer parameter blocks for PageFactory. It then
 * attaches a pipeline whose mode table and compounder give modes B and BM a 256-wide filter chain
 * and every other mode the 128-wide default chain. createConnection gives each session a data
 * handler carrying ModeGainCurve, and createTransport attaches an Sl7cProfile to a new
 * ProbeSession.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe built like WcpDevice, except that the channel key uses the USB probe type and the default
 * transport, while buildTree still adds a Wi-Fi connection node.
 */
public class WhpDevice extends ProbeBase {

    public WhpDevice(String name){
        // The name is parsed as in WcpDevice and then upper-cased: "ab c-x7" gives variant 'c' and
        // id "WHPX7".
        int index = name.indexOf(" ");
        this.id = "WHP" + name.substring(index +3);
        this.id = this.id.toUpperCase();
        this.model = "SL-7H";
        this.variant = name.charAt(index+1);
        this.name = name;

        // getId() runs after id is upper-cased, so the channel key contains the upper-cased id.
        // The key uses the default transport kind, the same one buildTree uses for its selector.
        ProbeChannel ch0 = createEntry(ProbeBase.ProbeType.PROBE_USB.toString() +"."+ getId() +"."+ ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(ch0);
        // buildTree reads channels.get(0), so it must run after the list is filled.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree(){
        // NotifyingCount gets channels and index 0, and channel 0's settings are registered under
        // TRANS_DEFAULT, so buildTree needs at least one channel in the list.
        ScanNode transChain = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        transChain.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag liveNode = new ModeStates.NotifyingFlag(true, true, false);
        // This connection node matches the one in WcpDevice and is built from probeTag of the full
        // display name. The group order is connection, then live, then the transducer chain.
        WifiChannels.WifiModule connNode = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(this.name));
        return SettingGroup.of(connNode, liveNode, transChain);
    }

    @Override
    public BaseDevice createConnection(Transport transDev){
        ScanSession session = new ScanSession(transDev);
        // Each session gets its own node tree from a fresh buildTree() call; only the channels
        // list is shared.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder rh = ConfigHolder.create();
        // Each session gets a new ModeGainCurve in a newly created ConfigHolder, and the session's
        // state is this device.
        rh.gainCurve = new ModeGainCurve();
        session.setDataHandler(rh);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Each call builds a new ProbeSession and attaches a new Sl7cProfile before returning it.
        ProbeSession transport = new ProbeSession();
        transport.attachSocket(new Sl7cProfile());
        return transport;
    }

    public static class ModeGainCurve implements GainCurve{
        @Override
        public float gainAt(int index, int mode){
            if (mode == 0x90){
                return 7.0f;
            } if (mode == 0xA0){
                return  -7.0f;
            }
            return 0;
        }
    }

    public ProbePreset createProfile(String name) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sampleRate = 100000.0f;
        // The angle is computed from 25.6, the same literal stored in txFrequency, so change both
        // together.
        gen.angle = AngleMath.computeAngle(25.6f);
        gen.enabled = true;
        gen.txFrequency = 25.6f;
        gen.width = 128;
        gen.height = 512;

        // gains[1] is 40e6 / 3, about 13.33e6. With clockHz at 40e6, each ratio below is clockHz
        // over the matching gain: 40/20 = 2, 40/13.33 = 3, 40/10 = 4 and 40/6.67 = 6.
        gen.gains[0] = 20.0f * 1000000; gen.gains[1] = 40.0f * 1000000/3;
        gen.gains[2] = 10.0f * 1000000; gen.gains[3] = 20.0f * 1000000/3;
        gen.delays[0] = 502; gen.delays[1] = 502;
        gen.delays[2] = 502; gen.delays[3] = 502;
        gen.scales[0] = 20.0f; gen.scales[1] = 30.0f;
        gen.scales[2] = 40.0f; gen.scales[3] = 60.0f;
        gen.clockHz = 40.0f * 1000000;
        gen.ratios[0] = 2; gen.ratios[1] = 3;
        gen.ratios[2] = 4; gen.ratios[3] = 6;

        TableBuilder tgc_calc = new TableBuilder(5);
        // Unlike WcpDevice, which copies 256 entries into the existing array, this replaces
        // gen.grayMap with the array build() returns. Its length is therefore whatever build()
        // produces.
        gen.grayMap = tgc_calc.build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        // startIndex 0 and endIndex 2 go with the two tables counted by tableCount; each table
        // fills four rows.
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6;gain.primaryTable[0][1] = 12;
        gain.primaryTable[1][0] = 9;gain.primaryTable[1][1] = 15;
        gain.primaryTable[2][0] = 12;gain.primaryTable[2][1] = 20;
        gain.primaryTable[3][0] = 15;gain.primaryTable[3][1] = 30;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6;gain.secondaryTable[0][1] = 12;
        gain.secondaryTable[1][0] = 9;gain.secondaryTable[1][1] = 15;
        gain.secondaryTable[2][0] = 12;gain.secondaryTable[2][1] = 20;
        gain.secondaryTable[3][0] = 15;gain.secondaryTable[3][1] = 25;
        gain.harmonicLow = 10.0f; gain.harmonicHigh = 13.2f;
        // variant 3 matches the three variantValues set next.
        gain.variant = 3;
        gain.variantValues[0] = 0;gain.variantValues[1] = 7;gain.variantValues[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        // levelCount, sampleCount, gainCount, weightCount and phaseCount each match the entries
        // filled after them (4, 8, 4, 5 and 3), and order 5 matches the five offsets.
        band.levelCount = 4;
        band.levels[0] = 6; band.levels[1] = 12;
        band.levels[2] = 20; band.levels[3] = 30;
        band.spacing = 10;
        band.minSpacing = 16;
        // Integer division: 512 / 2 gives 256, the same value as mem.a.
        band.midHeight = gen.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250; band.frequencies[1] = 1600;
        band.frequencies[2] = 3200; band.frequencies[3] = 4000;
        band.frequencies[4] = 2500; band.frequencies[5] = 3200;
        band.frequencies[6] = 4000; band.frequencies[7] = 6400;
        band.ratio = 8;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0; band.offsets[1] = 7;
        band.offsets[2] = 12; band.offsets[3] = -7;
        band.offsets[4] = -12;

        band.sideCount = 4;
        band.bandCount = 8;
        band.bandDivider = 8;
        band.thresholds[0] = 6;band.thresholds[1] = 12;
        band.thresholds[2] = 20;band.thresholds[3] = 30;
        band.bandFrequencies[0] = 1250; band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200; band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500; band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400; band.bandFrequencies[7] = 8000;
        band.gainScale = 8;
        band.gainCount = 4;
        band.weights[0] = 8;band.weights[1] = 8;
        // 20 / 3.0f is float division and gives about 6.667; with an int divisor it would give 6.
        band.weights[2] = 8;band.weights[3] = 20 /3.0f;
        band.weightCount = 5;
        band.angles[0] = 0;band.angles[1] = 7;
        band.angles[2] = 12;band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;

        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder.BufferParams mem = new ProfileBuilder.BufferParams();
        // a is also the width of fc_2d below, and it matches the 256 used for modes B and
        // BM in the mode table.
        mem.a = 256;
        mem.b = 128;
        mem.c = 32;
        mem.d = 128;
        mem.e = 32;

        PageFactory pageFactory = new PageFactory();
        pageFactory.core = gen;
        pageFactory.flagB = true;
        pageFactory.shortSettings = gain;
        pageFactory.simpleMode = true;
        pageFactory.longSettings = band;
        pageFactory.fullMode = true;
        pageFactory.extraSettings = mem;
        // The buffer block is passed as extraSettings and omitBase is set; only this profile sets
        // either one.
        pageFactory.omitBase = true;

        ProbePreset profile = pageFactory.createPage(name);
        ScanNode node = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) node.getParent();
            parent.setActive(true);
        }

        // ImageRenderer is stored as an ImageProcessor. Its source is a table of five modes rather
        // than the single-mode table WcpDevice uses.
        ImageProcessor processor = new ImageRenderer();
        ModeTable table = new ModeTable();
        // B and BM use width 256 and are the modes mapped to fc_2d, which is built with width
        // mem.a (256). BC, BP and BD use gen.width (128) and get only the default fc_real,
        // built with that same width. Keep these widths in step.
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.height, 256, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.height, 256, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.height, gen.width, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.height, gen.width, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.height, gen.width, 32);
        processor.source = table;
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        // DelayScheduler gets 1 here where WcpDevice passes 0, and the filter is a ByteSource.
        processor.scanConverter = new DelayScheduler(1);
        BeaconSet compoundLinker = new BeaconSet();
        // one factor per frequency: 770000 / frequency
        float[] real_gain = new float[4];
        for (int i = 0; i < 4; i++){
            // For gains of 20e6, about 13.33e6, 10e6 and about 6.67e6, this gives about 0.0385,
            // 0.0578, 0.077 and 0.1155.
            real_gain[i] = (float)(770000.0 / gen.gains[i]);
        }
        FilterChain fc_real = new FilterChain(gen.width, gen.height, gen.sampleRate, gen.angle, 7.0f, real_gain, 1.0f);
        FilterChain fc_2d = new FilterChain(mem.a, gen.height, gen.sampleRate, gen.angle, 7.0f, real_gain, 1.0f);
        // fc_real is added as the unkeyed entry and fc_2d is put under the B and BM keys. Both
        // chains share the same real_gain array.
        compoundLinker.add(fc_real);
        compoundLinker.put(fc_2d, ConfigNode.ImagingMode.MODE_B.toString());
        compoundLinker.put(fc_2d, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = compoundLinker;
        profile.pipeline = processor;

        return profile;
    }

    public ProbeChannel createEntry(String name) {
        // The preset name is the channel name plus the default mode key. The resulting channel
        // holds a scheme with one BuildInPaOption, whose selector maps the default preset key to
        // this preset's settings.
        ProbePreset profile = createProfile(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup node = profile.probeSettings;
        List<ProbePreset> profiles = new ArrayList<>();
        profiles.add(profile);
        ScanNode profileChain = new Settings2.BuildInPaOption(false, false, profiles, false);
        ItemGroup selector = new ItemGroup();
        selector.putStream(node, ItemGroup.PresetKey.DEFAULT.toString());
        profileChain.addChild(selector);
        SettingGroup scheme = SettingGroup.of(profileChain);
        ProbeChannel entry = new ProbeChannel(name, scheme, profile);
        return entry;
    }
}
