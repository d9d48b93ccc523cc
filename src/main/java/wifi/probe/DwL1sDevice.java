package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

/**
 * Device whose fields come from a display name. With n = "ab cXyz": space = 2, variant = 'c', and
 * short_name = "DWPYZ", because substring(space + 3) skips the space, the variant character and
 * one more character.
 */
public class DwL1sDevice extends ProbeBase {

    /**
     * At least two characters must follow the first space, or substring throws. With no space,
     * space is -1, so the suffix starts at index 2 and the variant is the first character.
     */
    public DwL1sDevice(String n) {
        int space = n.indexOf(" ");
        short_name = ("DWP" + n.substring(space + 3)).toUpperCase();
        model_number = "DW-L1S";
        variant = n.charAt(space + 1);
        name = n;

        // createProbe does not read probes, so it can run before the list below exists.
        ProbeChannel mainProbe = createProbe(
                ProbeType.PROBE_WIFI.toString() + "." +
                        getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString()
        );

        // The list must be filled before buildStack, which reads probes.get(0).
        probes = new ArrayList<ProbeChannel>();
        probes.add(mainProbe);

        profile = buildStack();
    }

    /**
     * Builds a new node tree on every call; only the preset attached to the selector is shared
     * between trees. Needs a non-empty probes list.
     */
    @Override
    public SettingGroup buildStack() {
        ScanNode mppNode = new Settings2.TransducerOption(false, false, probes, 0);
        ChannelSelector selector = new ChannelSelector();
        mppNode.addChild(selector);
        selector.putStream(
                probes.get(0).settings,
                ChannelSelector.ChannelType.TRANS_DEFAULT.toString()
        );

        Settings2.LiveOption writeReg = new Settings2.LiveOption(true, true, false);

        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), normalize(name)),
                writeReg, mppNode);
    }

    @Override
    public BaseDevice createJob(Transport t) {
        ScanSession job = new ScanSession(t);

        // Each job gets its own tree from a fresh buildStack call, not the profile field built in
        // the constructor.
        job.setNodeTree(NodeRegistry.fromTree(buildStack()));

        ConfigHolder config = ProfileFactoryWifi.createConfig();
        // Replaces the gain curve from createConfig with the fixed ±7 table in ChannelOffsets.
        config.gainCurve = new ChannelOffsets();
        job.setDataHandler(config);
        job.state = this;
        return job;
    }

    @Override
    public Transport createTransport() {
        return new DefaultTransport();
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
        ProbeFacade.GeneralSettings gen = new ProbeFacade.GeneralSettings();
        gen.frequency = 38.4f;
        gen.rate = 100000.0f;
        gen.sampleCount = 512;
        gen.lines = 128;
        gen.enabled = true;

        // Derived from frequency, so frequency must be assigned first.
        gen.angle = AngleMath.computeAngle(gen.frequency);
        // Each rate is maxRate divided by the divisor at the same index: 40e6/2 = 20e6, /4 = 10e6,
        // /6 ≈ 6.67e6, /10 = 4e6. Depths are 10 × divisor. Change rates, divisors and depths
        // together.
        gen.rates[0] = 20e6f; gen.rates[1] = 10e6f; gen.rates[2] = 6.6666665e6f; gen.rates[3] = 4e6f;
        gen.counts[0] = 502; gen.counts[1] = 502; gen.counts[2] = 502; gen.counts[3] = 502;
        gen.maxRate = 40e6f;
        gen.depths[0] = 20.0f; gen.depths[1] = 40.0f; gen.depths[2] = 60.0f; gen.depths[3] = 100.0f;
        gen.divisors[0] = 2; gen.divisors[1] = 4; gen.divisors[2] = 6; gen.divisors[3] = 10;

        TableBuilder tb = new TableBuilder(5);
        gen.table = tb.build();

        // ========== Step 2: Gain ==========
        ProbeFacade.GainParams gp = new ProbeFacade.GainParams();
        gp.startIndex = 0;
        // Matches the two filled columns of primary; secondaryCount likewise.
        gp.count = 2;
        gp.primary[0][0] = 6.0f; gp.primary[0][1] = 15.0f;
        gp.primary[1][0] = 9.0f; gp.primary[1][1] = 20.0f;
        gp.primary[2][0] = 12.0f; gp.primary[2][1] = 25.0f;
        gp.primary[3][0] = 15.0f; gp.primary[3][1] = 30.0f;
        gp.secondaryCount = 2;
        gp.secondary[0][0] = 4.0f; gp.secondary[0][1] = 9.0f;
        gp.secondary[1][0] = 9.0f; gp.secondary[1][1] = 15.0f;
        gp.secondary[2][0] = 9.0f; gp.secondary[2][1] = 20.0f;
        gp.secondary[3][0] = 12.0f; gp.secondary[3][1] = 25.0f;
        gp.gainHigh = 7.5f;
        gp.gainLow = 10.0f;
        gp.steps = 3;
        // steps = 3 entries; +7 and -7 are the values ChannelOffsets returns.
        gp.offsets[0] = 0; gp.offsets[1] = 7; gp.offsets[2] = -7;

        // ========== Step 3: Band ==========
        ProbeFacade.BandParams bp = new ProbeFacade.BandParams();
        bp.startIndex = 0;
        bp.count = 4;
        bp.gains[0] = 6.0f; bp.gains[1] = 12.0f; bp.gains[2] = 20.0f; bp.gains[3] = 25.0f;
        bp.limitA = 10; bp.limitB = 16;
        bp.frequencies[0] = 1250; bp.frequencies[1] = 2000; bp.frequencies[2] = 3200; bp.frequencies[3] = 4000;
        bp.half = gen.sampleCount / 2;  // 512/2 = 256
        bp.groupSize = 16;
        bp.range = 64;
        bp.step = 4;
        bp.rate = 6.6666665f;
        bp.depth = 16;
        // order = 5 matches the five offsets; altCount = 3 matches the three masks.
        bp.order = 5;
        bp.offsets[0] = 0; bp.offsets[1] = 7; bp.offsets[2] = 12; bp.offsets[3] = -7; bp.offsets[4] = -12;
        bp.repeat = 4;
        bp.weights[0] = 6.0f; bp.weights[1] = 12.0f; bp.weights[2] = 20.0f; bp.weights[3] = 25.0f;
        bp.slots = 8;
        // The upper four bins are the lower four doubled: 1250→2500, 2000→4000, 3200→6400,
        // 4000→8000. binCount = 8 covers both halves.
        bp.bins[0] = 1250; bp.bins[1] = 2000; bp.bins[2] = 3200; bp.bins[3] = 4000;
        bp.bins[4] = 2500; bp.bins[5] = 4000; bp.bins[6] = 6400; bp.bins[7] = 8000;
        bp.binCount = 8;
        bp.scale = 8.0f;
        bp.ratio = 4;
        bp.levels[0] = 5.0f; bp.levels[1] = 5.0f; bp.levels[2] = 5.0f; bp.levels[3] = 4.44444442f;
        bp.shift = 5;
        bp.altOffsets[0] = 0; bp.altOffsets[1] = 7; bp.altOffsets[2] = 12; bp.altOffsets[3] = -7; bp.altOffsets[4] = -12;
        bp.altCount = 3;
        bp.masks[0] = 0xFF; bp.masks[1] = 0x80; bp.masks[2] = 0x40;
        bp.enabledA = true;
        bp.enabledB = true;

        // ========== Step 4: Buffer ==========
        ProbeFacade.BufferParams buf = new ProbeFacade.BufferParams();
        // size is twice blockSize and twice gen.lines: 2 × 128 = 256. altSize equals blockSize.
        buf.size = 256;
        buf.blockSize = 128;
        buf.overlap = 32;
        buf.altSize = 128;
        buf.altOverlap = 32;

        // ========== Build ==========
        ProbeFacade probe = new ProbeFacade();
        probe.general = gen;
        probe.generalEnabled = true;
        probe.gain = gp;
        probe.gainEnabled = true;
        probe.band = bp;
        probe.bandEnabled = true;
        probe.buffers = buf;
        probe.buffersEnabled = true;
        ProbePreset preset = probe.build(flag);

        // ========== Compound ==========
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Skipped when COMPOUND is absent or has no parent. A parent that is not a
        // FlagArraySetting throws ClassCastException.
        if (compound != null && compound.getParent() != null)
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // ========== Pipeline ==========
        ImageProcessor p = new ImageProcessor();

        ModeTable source_buildtable = new ModeTable();
        // The literal 256 equals buf.size but is not tied to it, while beacon_b below uses
        // buf.size for these same modes. Update both together.
        source_buildtable.put(ConfigNode.ImagingMode.MODE_B.toString(), gen.sampleCount, 256, 0);
        source_buildtable.put(ConfigNode.ImagingMode.MODE_BM.toString(), gen.sampleCount, 256, 0);

        source_buildtable.put(ConfigNode.ImagingMode.MODE_BC.toString(), gen.sampleCount, gen.lines, 32);
        source_buildtable.put(ConfigNode.ImagingMode.MODE_BP.toString(), gen.sampleCount, gen.lines, 32);
        source_buildtable.put(ConfigNode.ImagingMode.MODE_BD.toString(), gen.sampleCount, gen.lines, 32);
        p.source = source_buildtable;

        CaptureOptions opts = new CaptureOptions();
        opts.txCount = 2;
        opts.rxCount = 2;
        opts.setMode(false, -1);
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
            float current_rate = gen.rates[i];
            // Computed in double, then narrowed: 770000/20e6 = 0.0385, /10e6 = 0.077, /4e6 =
            // 0.1925.
            amplitudes[i] = (float) (770000.0 / current_rate);
        }

        BeamPipeline beacon_a = new BeamPipeline(gen.lines, gen.sampleCount, gen.rate, gen.angle, 7.0f, amplitudes, 1.0f);
        // beacon_b has buf.size (256) lines and is registered only for B and BM. beacon_a uses
        // gen.lines (128) and is added as primary.
        BeamPipeline beacon_b = new BeamPipeline(buf.size, gen.sampleCount, gen.rate, gen.angle, 7.0f, amplitudes, 1.0f);

        comp.addPrimary(beacon_a);
        comp.addMode(beacon_b, ConfigNode.ImagingMode.MODE_B.toString());
        comp.addMode(beacon_b, ConfigNode.ImagingMode.MODE_BM.toString());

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
