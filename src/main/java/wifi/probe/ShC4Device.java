/*
 * Builds a wifi probe device from a display name and wires its settings and imaging pipeline. The
 * constructor parses id and variant from the name, makes one channel through createProbe, which
 * calls buildProfile, stores it in channels, and only then calls buildTree, which reads that
 * channel. buildProfile fills general, gain, band and buffer parameter groups, has PageFactory
 * turn them into a preset, then attaches a pipeline with a mode table and two filter chains.
 * createConnection wraps a transport in a ScanSession with a freshly built tree and a config whose
 * gain curve is ChannelOffsets.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ShC4Device extends ProbeBase {

    public ShC4Device(String n) {
        // For n = "ab cXyz": space = 2, variant = charAt(3) = 'c', substring(5) = "yz", so id =
        // "WHPYZ". With no space, indexOf gives -1, so substring(2) and charAt(0) are used; a name
        // too short for these indexes throws StringIndexOutOfBoundsException.
        int space = n.indexOf(" ");
        id = ("WHP" + n.substring(space + 3)).toUpperCase();
        model = "SH-4C";
        variant = n.charAt(space + 1);
        name = n;

        // createProbe and buildProfile never read channels, so this call can run before the list
        // below exists.
        ProbeChannel mainProbe = createProbe(
                ProbeType.PROBE_WIFI.toString() + "." +
                        getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        // Must be filled before buildTree, which reads channels.get(0).
        channels = new ArrayList<ProbeChannel>();
        channels.add(mainProbe);

        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Builds a new node tree on every call and needs a non-empty channels list, since it reads
        // channels.get(0).
        ScanNode mppNode = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        mppNode.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        Settings2.LiveOption writeReg = new Settings2.LiveOption(true, true, false);

        // The group holds three nodes: the wifi module tagged with probeTag(name), the live
        // option, and the transducer node with the channel selector under it.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)), writeReg, mppNode);
    }

    @Override
    public BaseDevice createConnection(Transport t) {
        ScanSession job = new ScanSession(t);
        // Each session gets its own tree from a fresh buildTree call, not the tree field built in
        // the constructor.
        job.setNodeTree(NodeRegistry.fromTree(buildTree()));

        // The gain curve set by create is replaced with the fixed ±7 table.
        ConfigHolder config = ConfigHolder.create();
        config.gainCurve = new ChannelOffsets();
        job.setDataHandler(config);
        job.setState(this);
        return job;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    public ProbeChannel createProbe(String key) {
        // The preset flag is the channel key followed by the DEFAULT mode name; the preset is put
        // in a one-element list for the PA node, and its probeSettings go under the DEFAULT key in
        // a child ItemGroup.
        ProbePreset preset = buildProfile(key + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup probeSettings = preset.probeSettings;

        List<ProbePreset> presetList = new ArrayList<ProbePreset>();
        presetList.add(preset);
        ScanNode paListNode = new Settings2.BuildInPaOption(false, false, presetList, false);

        ItemGroup presetGroup = new ItemGroup();
        presetGroup.putStream(probeSettings, ItemGroup.PresetKey.DEFAULT.toString());
        paListNode.addChild(presetGroup);

        SettingGroup protocolTree = SettingGroup.of(paListNode);
        return new ProbeChannel(key, protocolTree, preset);
    }

    // =============== Profile Builder ===============

    public ProbePreset buildProfile(String flag) {
        // ========== Step 1: General ==========
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.txFrequency = 13.44f;
        gen.width = 192;
        gen.height = 512;
        gen.enabled = true;

        // The angle is derived from txFrequency, so changing the frequency also changes the angle
        // passed to both filter chains below.
        gen.angle = AngleMath.computeAngle(gen.txFrequency);
        // Each gain is clockHz divided by the matching ratio: 100e6/2 = 50e6, /3 ≈ 33.3e6, /4 =
        // 25e6, /5 = 20e6. Scales are about 3.94 × ratio. Change these arrays together.
        gen.gains[0] = 50e6f; gen.gains[1] = 33.3333333e6f; gen.gains[2] = 25e6f; gen.gains[3] = 20e6f;
        gen.delays[0] = 502; gen.delays[1] = 502; gen.delays[2] = 502; gen.delays[3] = 502;
        gen.clockHz = 100e6f;
        gen.scales[0] = 7.88f; gen.scales[1] = 11.83f; gen.scales[2] = 15.77f; gen.scales[3] = 19.7f;
        gen.ratios[0] = 2; gen.ratios[1] = 3; gen.ratios[2] = 4; gen.ratios[3] = 5;

        TableBuilder tb = new TableBuilder(5);
        gen.grayMap = tb.build();

        // ========== Step 2: Gain ==========
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // count = 1 matches only column 0 being filled in primaryTable and secondaryTable.
        gp.startIndex = 0; gp.endIndex = 1;
        gp.primaryTable[0][0] = 4.0f; gp.primaryTable[1][0] = 6.0f; gp.primaryTable[2][0] = 9.0f; gp.primaryTable[3][0] = 12.0f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 4.0f; gp.secondaryTable[1][0] = 6.0f; gp.secondaryTable[2][0] = 9.0f; gp.secondaryTable[3][0] = 12.0f;
        gp.harmonicLow = 25.0f; gp.harmonicHigh = 30.0f;
        // variant = 3 matches the three variantValues; +7 and -7 are the values ChannelOffsets
        // returns.
        gp.variant = 3; gp.variantValues[0] = 0; gp.variantValues[1] = 7; gp.variantValues[2] = -7;

        // ========== Step 3: Band ==========
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0; bp.levelCount = 4;
        bp.levels[0] = 4.0f; bp.levels[1] = 6.0f; bp.levels[2] = 9.0f; bp.levels[3] = 12.0f;
        bp.spacing = 10; bp.minSpacing = 16;
        bp.frequencies[0] = 1250; bp.frequencies[1] = 1600; bp.frequencies[2] = 2500; bp.frequencies[3] = 4000;
        // 512 / 2 = 256.
        bp.midHeight = gen.height / 2;
        bp.maxSpacing = 16; bp.maxLimit = 64; bp.sampleCount = 4;
        // ratioChoiceCount = 4 matches the four ratioChoices entries.
        bp.ratio = 16.6f; bp.ratioChoiceCount = 4;
        bp.ratioChoices[0] = 16.6f; bp.ratioChoices[1] = 14.2f; bp.ratioChoices[2] = 14.2f; bp.ratioChoices[3] = 14.2f;
        // order = 5 matches the five offsets; phaseCount = 3 below matches the three tones.
        bp.tapCount = 16; bp.order = 5;
        bp.offsets[0] = 0; bp.offsets[1] = 7; bp.offsets[2] = 12; bp.offsets[3] = -7; bp.offsets[4] = -12;
        bp.sideCount = 4;
        bp.thresholds[0] = 4; bp.thresholds[1] = 6; bp.thresholds[2] = 9; bp.thresholds[3] = 12;
        bp.bandCount = 8;
        // The upper four band frequencies are the lower four doubled: 1600→3200, 2500→5000, 3200→6400,
        // 4000→8000.
        bp.bandFrequencies[0] = 1600; bp.bandFrequencies[1] = 2500; bp.bandFrequencies[2] = 3200; bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 3200; bp.bandFrequencies[5] = 5000; bp.bandFrequencies[6] = 6400; bp.bandFrequencies[7] = 8000;
        // gainScale 16.6 equals ratio, ratioChoices[0] and weights[0]; the other entries share
        // 14.2.
        bp.bandDivider = 8; bp.gainScale = 16.6f; bp.gainCount = 4;
        bp.weights[0] = 16.6f; bp.weights[1] = 14.2f; bp.weights[2] = 14.2f; bp.weights[3] = 14.2f;
        bp.weightCount = 5;
        bp.angles[0] = 0; bp.angles[1] = 7; bp.angles[2] = 12; bp.angles[3] = -7; bp.angles[4] = -12;
        bp.phaseCount = 3;
        bp.tones[0] = 0xFF; bp.tones[1] = 0x80; bp.tones[2] = 0x40;
        bp.enabledA = true; bp.enabledB = true;

        // ========== Step 4: Buffer ==========
        ProfileBuilder.BufferParams buf = new ProfileBuilder.BufferParams();
        // 384 = 2 × b = 2 × gen.width (192). d equals b.
        buf.a = 384;
        buf.b = 192;
        buf.c = 32;
        buf.d = 192;
        buf.e = 32;

        // ========== Build ==========
        ProfileBuilder probe = new PageFactory();
        probe.core = gen;
        probe.flagB = true;
        probe.shortSettings = gp;
        probe.simpleMode = true;
        probe.longSettings = bp;
        probe.fullMode = true;
        probe.extraSettings = buf;
        probe.omitBase = true;
        // The page is built from all four parameter groups set above; nothing set on probe after
        // this call affects the preset.
        ProbePreset preset = probe.createPage(flag);

        // ========== Compound ==========
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getParent() != null)
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // ========== Pipeline ==========
        ImageProcessor p = new ImageProcessor();

        ModeTable tableSource = new ModeTable();
        // B and BM use buf.a (384) lines with 0 as the last argument; BC, BP and BD use buf.b or
        // buf.d (both 192) with 32.
        tableSource.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.height, buf.a, 0);
        tableSource.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.height, buf.a, 0);

        tableSource.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.height, buf.b, 32);
        tableSource.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.height, buf.b, 32);
        tableSource.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.height, buf.d, 32);
        p.source = tableSource;

        CaptureOptions opts = new CaptureOptions();
        opts.rows = 2; opts.cols = 2; opts.configure(false, -1); opts.enabled = false;
        p.sink = FilterAdapter.of(opts);
        p.camera = LensProcessor.of(opts);

        p.output = new FrameSplitter();
        p.filter = new ControlPacketBuilder();
        p.scanConverter = new DelayScheduler(1);

        BeaconSet comp = new BeaconSet();

        // Per-rate amplitude factors
        float[] amplitudes = new float[4];
        // Each factor is 770000 divided by the gain at the same index: 770000 / 50e6 = 0.0154, /
        // 33.3e6 ≈ 0.0231, / 25e6 = 0.0308, / 20e6 = 0.0385, so editing gen.gains also changes
        // these.
        for (int i = 0; i < 4; i++) {
            float curr_rate = gen.gains[i];
            amplitudes[i] = (float) (770000.0 / curr_rate);
        }

        FilterChain beacon_a = new FilterChain(gen.width, gen.height, gen.sampleRate, gen.angle, 7.0f, amplitudes, 0.7f);
        // beacon_b has buf.a (384) lines and serves only B and BM. beacon_a uses gen.width
        // (192).
        FilterChain beacon_b = new FilterChain(buf.a, gen.height, gen.sampleRate, gen.angle, 7.0f, amplitudes, 0.7f);

        // Both mode keys point to the same beacon_b instance; every other mode falls back to the
        // default beacon_a.
        comp.add(beacon_a);
        comp.put(beacon_b, ConfigNode.ImagingMode.MODE_B.toString());
        comp.put(beacon_b, ConfigNode.ImagingMode.MODE_BM.toString());

        p.compounder = comp;

        // The preset returned here, with this pipeline attached, is what createProbe wraps into
        // the channel.
        preset.pipeline = p;

        return preset;
    }

    // =============== Inner Class ===============

    public static class ChannelOffsets implements GainCurve {
        @Override
        public float gainAt(int channel, int angle) {
            // The result depends on angle alone: 144 gives +7, 160 gives −7, and any other angle
            // gives 0.
            if(angle == 144) return  7;
            else if (angle==160) return -7;
            else return 0;
        }
    }
}
