package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device whose fields come from a display name. With n = "ab cXyz": space = 2, variant = 'c', and
 * id = "DWPYZ", because substring(space + 3) skips the space, the variant character and
 * one more character.
 */
public class DwL1sDevice extends ProbeBase {

    /**
     * At least two characters must follow the first space, or substring throws. With no space,
     * space is -1, so the suffix starts at index 2 and the variant is the first character.
     */
    public DwL1sDevice(String n) {
        int space = n.indexOf(" ");
        id = ("DWP" + n.substring(space + 3)).toUpperCase();
        model = "DW-L1S";
        variant = n.charAt(space + 1);
        name = n;

        // createProbe does not read channels, so it can run before the list below exists.
        ProbeChannel mainProbe = createProbe(
                ProbeType.PROBE_WIFI.toString() + "." +
                        getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString()
        );

        // The list must be filled before buildTree, which reads channels.get(0).
        channels = new ArrayList<ProbeChannel>();
        channels.add(mainProbe);

        tree = buildTree();
    }

    /**
     * Builds a new node tree on every call; only the preset attached to the selector is shared
     * between trees. Needs a non-empty channels list.
     */
    @Override
    public SettingGroup buildTree() {
        ScanNode mppNode = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        mppNode.addChild(selector);
        selector.putStream(
                channels.get(0).settings,
                ChannelSelector.ChannelType.TRANS_DEFAULT.toString()
        );

        Settings2.LiveOption writeReg = new Settings2.LiveOption(true, true, false);

        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)),
                writeReg, mppNode);
    }

    @Override
    public BaseDevice createConnection(Transport t) {
        ScanSession job = new ScanSession(t);

        // Each job gets its own tree from a fresh buildTree call, not the tree field built in
        // the constructor.
        job.setNodeTree(NodeRegistry.fromTree(buildTree()));

        ConfigHolder config = ConfigHolder.create();
        // Replaces the gain curve from create with the fixed ±7 table in ChannelOffsets.
        config.gainCurve = new ChannelOffsets();
        job.setDataHandler(config);
        job.setState(this);
        return job;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }


    /**
     * Wraps one preset into a single-entry PA list, with its settings bound under a DEFAULT group.
     */
    public ProbeChannel createProbe(String key) {
        ProbePreset preset = buildProfile(key + "." + ProbePreset.Mode.DEFAULT.toString());

        // Build protocol tree from preset's probeSettings
        SettingGroup probeSettings = preset.probeSettings;

        List<ProbePreset> presetList = new ArrayList<ProbePreset>();
        presetList.add(preset);
        ScanNode paListNode = new Settings2.BuildInPaOption(false, false, presetList, false);

        // Create ItemGroup for this preset
        ItemGroup presetGroup = new ItemGroup();
        presetGroup.putStream(probeSettings, ItemGroup.PresetKey.DEFAULT.toString());
        paListNode.addChild(presetGroup);

        // Protocol tree
        SettingGroup protocolTree = SettingGroup.of(paListNode);

        return new ProbeChannel(key, protocolTree, preset);
    }

    // =============== Profile Builder ===============

    public ProbePreset buildProfile(String flag) {
        // ========== Step 1: General ==========
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.txFrequency = 38.4f;
        gen.sampleRate = 100000.0f;
        gen.height = 512;
        gen.width = 128;
        gen.enabled = true;

        // Derived from frequency, so frequency must be assigned first.
        gen.angle = AngleMath.computeAngle(gen.txFrequency);
        // Each gain is clockHz divided by the ratio at the same index: 40e6/2 = 20e6, /4 = 10e6,
        // /6 ≈ 6.67e6, /10 = 4e6. Scales are 10 × ratio. Change gains, ratios and scales
        // together.
        gen.gains[0] = 20e6f; gen.gains[1] = 10e6f; gen.gains[2] = 6.6666665e6f; gen.gains[3] = 4e6f;
        gen.delays[0] = 502; gen.delays[1] = 502; gen.delays[2] = 502; gen.delays[3] = 502;
        gen.clockHz = 40e6f;
        gen.scales[0] = 20.0f; gen.scales[1] = 40.0f; gen.scales[2] = 60.0f; gen.scales[3] = 100.0f;
        gen.ratios[0] = 2; gen.ratios[1] = 4; gen.ratios[2] = 6; gen.ratios[3] = 10;

        TableBuilder tb = new TableBuilder(5);
        gen.grayMap = tb.build();

        // ========== Step 2: Gain ==========
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        // Matches the two filled columns of primaryTable; tableCount likewise.
        gp.endIndex = 2;
        gp.primaryTable[0][0] = 6.0f; gp.primaryTable[0][1] = 15.0f;
        gp.primaryTable[1][0] = 9.0f; gp.primaryTable[1][1] = 20.0f;
        gp.primaryTable[2][0] = 12.0f; gp.primaryTable[2][1] = 25.0f;
        gp.primaryTable[3][0] = 15.0f; gp.primaryTable[3][1] = 30.0f;
        gp.tableCount = 2;
        gp.secondaryTable[0][0] = 4.0f; gp.secondaryTable[0][1] = 9.0f;
        gp.secondaryTable[1][0] = 9.0f; gp.secondaryTable[1][1] = 15.0f;
        gp.secondaryTable[2][0] = 9.0f; gp.secondaryTable[2][1] = 20.0f;
        gp.secondaryTable[3][0] = 12.0f; gp.secondaryTable[3][1] = 25.0f;
        gp.harmonicLow = 7.5f;
        gp.harmonicHigh = 10.0f;
        gp.variant = 3;
        // variant = 3 entries; +7 and -7 are the values ChannelOffsets returns.
        gp.variantValues[0] = 0; gp.variantValues[1] = 7; gp.variantValues[2] = -7;

        // ========== Step 3: Band ==========
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;
        bp.levels[0] = 6.0f; bp.levels[1] = 12.0f; bp.levels[2] = 20.0f; bp.levels[3] = 25.0f;
        bp.spacing = 10; bp.minSpacing = 16;
        bp.frequencies[0] = 1250; bp.frequencies[1] = 2000; bp.frequencies[2] = 3200; bp.frequencies[3] = 4000;
        bp.midHeight = gen.height / 2;  // 512/2 = 256
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.ratio = 6.6666665f;
        bp.tapCount = 16;
        // order = 5 matches the five offsets; phaseCount = 3 matches the three tones.
        bp.order = 5;
        bp.offsets[0] = 0; bp.offsets[1] = 7; bp.offsets[2] = 12; bp.offsets[3] = -7; bp.offsets[4] = -12;
        bp.sideCount = 4;
        bp.thresholds[0] = 6; bp.thresholds[1] = 12; bp.thresholds[2] = 20; bp.thresholds[3] = 25;
        bp.bandCount = 8;
        // The upper four band frequencies are the lower four doubled: 1250→2500, 2000→4000,
        // 3200→6400, 4000→8000. bandCount = 8 covers both halves.
        bp.bandFrequencies[0] = 1250; bp.bandFrequencies[1] = 2000; bp.bandFrequencies[2] = 3200; bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500; bp.bandFrequencies[5] = 4000; bp.bandFrequencies[6] = 6400; bp.bandFrequencies[7] = 8000;
        bp.bandDivider = 8;
        bp.gainScale = 8.0f;
        bp.gainCount = 4;
        bp.weights[0] = 5.0f; bp.weights[1] = 5.0f; bp.weights[2] = 5.0f; bp.weights[3] = 4.44444442f;
        bp.weightCount = 5;
        bp.angles[0] = 0; bp.angles[1] = 7; bp.angles[2] = 12; bp.angles[3] = -7; bp.angles[4] = -12;
        bp.phaseCount = 3;
        bp.tones[0] = 0xFF; bp.tones[1] = 0x80; bp.tones[2] = 0x40;
        bp.enabledA = true;
        bp.enabledB = true;

        // ========== Step 4: Buffer ==========
        ProfileBuilder.BufferParams buf = new ProfileBuilder.BufferParams();
        // a is twice b and twice gen.width: 2 × 128 = 256. d equals b.
        buf.a = 256;
        buf.b = 128;
        buf.c = 32;
        buf.d = 128;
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
        ProbePreset preset = probe.createPage(flag);

        // ========== Compound ==========
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Skipped when COMPOUND is absent or has no parent. A parent that is not a
        // FlagArraySetting throws ClassCastException.
        if (compound != null && compound.getParent() != null)
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // ========== Pipeline ==========
        ImageProcessor p = new ImageProcessor();

        ModeTable source_buildtable = new ModeTable();
        // The literal 256 equals buf.a but is not tied to it, while beacon_b below uses
        // buf.a for these same modes. Update both together.
        source_buildtable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.height, 256, 0);
        source_buildtable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.height, 256, 0);

        source_buildtable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.height, gen.width, 32);
        source_buildtable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.height, gen.width, 32);
        source_buildtable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.height, gen.width, 32);
        p.source = source_buildtable;

        CaptureOptions opts = new CaptureOptions();
        opts.rows = 2;
        opts.cols = 2;
        opts.configure(false, -1);
        opts.enabled = false;

        p.sink = FilterAdapter.of(opts);
        p.camera = LensProcessor.of(opts);

        p.output = new FrameSplitter();
        p.filter = new ControlPacketBuilder();
        p.scanConverter = new DelayScheduler(1);

        BeaconSet comp = new BeaconSet();

        // Per-rate amplitude factors
        float[] amplitudes = new float[4];
        for (int i = 0; i < 4; i++) {
            float current_rate = gen.gains[i];
            // Computed in double, then narrowed: 770000/20e6 = 0.0385, /10e6 = 0.077, /4e6 =
            // 0.1925.
            amplitudes[i] = (float) (770000.0 / current_rate);
        }

        FilterChain beacon_a = new FilterChain(gen.width, gen.height, gen.sampleRate, gen.angle, 7.0f, amplitudes, 1.0f);
        // beacon_b has buf.a (256) lines and is registered only for B and BM. beacon_a uses
        // gen.width (128) and is added as the default.
        FilterChain beacon_b = new FilterChain(buf.a, gen.height, gen.sampleRate, gen.angle, 7.0f, amplitudes, 1.0f);

        comp.add(beacon_a);
        comp.put(beacon_b, ConfigNode.ImagingMode.MODE_B.toString());
        comp.put(beacon_b, ConfigNode.ImagingMode.MODE_BM.toString());

        p.compounder = comp;

        preset.pipeline = p;

        return preset;
    }

    // =============== Inner Class ===============

    public static class ChannelOffsets implements GainCurve {
        /**
         * Ignores channel. Returns nonzero only at exactly angle 144 (+7) and 160 (-7).
         */
        @Override
        public float gainAt(int channel, int angle) {
            if(angle == 144) return  7;
            else if (angle==160) return -7;
            else return 0;
        }
    }
}
