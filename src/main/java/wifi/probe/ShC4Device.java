package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

public class ShC4Device extends ProbeBase {

    /**
     * Same name parsing as above, with prefix "WHP": "ab cXyz" gives "WHPYZ" and variant 'c'.
     * Fewer than two characters after the first space throw.
     */
    public ShC4Device(String n) {
        int space = n.indexOf(" ");
        short_name = ("WHP" + n.substring(space + 3)).toUpperCase();
        model_number = "SH-4C";
        variant = n.charAt(space + 1);
        name = n;

        ProbeChannel mainProbe = createProbe(
                ProbeType.PROBE_WIFI.toString() + "." +
                        getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        // Must be filled before buildStack, which reads probes.get(0).
        probes = new ArrayList<ProbeChannel>();
        probes.add(mainProbe);

        profile = buildStack();
    }

    @Override
    public SettingGroup buildStack() {
        ScanNode mppNode = new Settings2.TransducerOption(false, false, probes, 0);
        ChannelSelector selector = new ChannelSelector();
        mppNode.addChild(selector);
        selector.putStream(probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        Settings2.LiveOption writeReg = new Settings2.LiveOption(true, true, false);

        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), normalize(name)), writeReg, mppNode);
    }

    @Override
    public BaseDevice createJob(Transport t) {
        ScanSession job = new ScanSession(t);
        // A fresh tree per job; only the attached preset is shared.
        job.setNodeTree(NodeRegistry.fromTree(buildStack()));

        // The gain curve set by createConfigAlt is replaced with the fixed ±7 table.
        ConfigHolder config = ProfileFactoryWifi.createConfigAlt();
        config.gainCurve = new ChannelOffsets();
        job.setDataHandler(config);
        job.state = this;
        return job;
    }

    @Override
    public Transport createTransport() {
        return new DefaultTransport();
    }

    public ProbeChannel createProbe(String key) {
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
        ProbeFacade.GeneralSettings gen = new ProbeFacade.GeneralSettings();
        gen.frequency = 13.44f;
        gen.lines = 192;
        gen.sampleCount = 512;
        gen.enabled = true;

        // Derived from frequency, so frequency must be set first.
        gen.angle = AngleMath.computeAngle(gen.frequency);
        // Each rate is maxRate divided by the matching divisor: 100e6/2 = 50e6, /3 ≈ 33.3e6, /4 =
        // 25e6, /5 = 20e6. Depths are about 3.94 × divisor. Change these arrays together.
        gen.rates[0] = 50e6f; gen.rates[1] = 33.3333333e6f; gen.rates[2] = 25e6f; gen.rates[3] = 20e6f;
        gen.counts[0] = 502; gen.counts[1] = 502; gen.counts[2] = 502; gen.counts[3] = 502;
        gen.maxRate = 100e6f;
        gen.depths[0] = 7.88f; gen.depths[1] = 11.83f; gen.depths[2] = 15.77f; gen.depths[3] = 19.7f;
        gen.divisors[0] = 2; gen.divisors[1] = 3; gen.divisors[2] = 4; gen.divisors[3] = 5;

        TableBuilder tb = new TableBuilder(5);
        gen.table = tb.build();

        // ========== Step 2: Gain ==========
        ProbeFacade.GainParams gp = new ProbeFacade.GainParams();
        // count = 1 matches only column 0 being filled in primary and secondary.
        gp.startIndex = 0; gp.count = 1;
        gp.primary[0][0] = 4.0f; gp.primary[1][0] = 6.0f; gp.primary[2][0] = 9.0f; gp.primary[3][0] = 12.0f;
        gp.secondaryCount = 1;
        gp.secondary[0][0] = 4.0f; gp.secondary[1][0] = 6.0f; gp.secondary[2][0] = 9.0f; gp.secondary[3][0] = 12.0f;
        gp.gainHigh = 25.0f; gp.gainLow = 30.0f;
        gp.steps = 3; gp.offsets[0] = 0; gp.offsets[1] = 7; gp.offsets[2] = -7;

        // ========== Step 3: Band ==========
        ProbeFacade.BandParams bp = new ProbeFacade.BandParams();
        bp.startIndex = 0; bp.count = 4;
        bp.gains[0] = 4.0f; bp.gains[1] = 6.0f; bp.gains[2] = 9.0f; bp.gains[3] = 12.0f;
        bp.limitA = 10; bp.limitB = 16;
        bp.frequencies[0] = 1250; bp.frequencies[1] = 1600; bp.frequencies[2] = 2500; bp.frequencies[3] = 4000;
        // 512/2 = 256.
        bp.half = gen.sampleCount / 2;
        bp.groupSize = 16; bp.range = 64; bp.step = 4;
        // rateStep = 4 matches the four rateLevels entries.
        bp.rate = 16.6f; bp.rateStep = 4;
        bp.rateLevels[0] = 16.6f; bp.rateLevels[1] = 14.2f; bp.rateLevels[2] = 14.2f; bp.rateLevels[3] = 14.2f;
        bp.depth = 16; bp.order = 5;
        bp.offsets[0] = 0; bp.offsets[1] = 7; bp.offsets[2] = 12; bp.offsets[3] = -7; bp.offsets[4] = -12;
        bp.repeat = 4;
        bp.weights[0] = 4.0f; bp.weights[1] = 6.0f; bp.weights[2] = 9.0f; bp.weights[3] = 12.0f;
        bp.slots = 8;
        // The upper four bins are the lower four doubled: 1600→3200, 2500→5000, 3200→6400,
        // 4000→8000.
        bp.bins[0] = 1600; bp.bins[1] = 2500; bp.bins[2] = 3200; bp.bins[3] = 4000;
        bp.bins[4] = 3200; bp.bins[5] = 5000; bp.bins[6] = 6400; bp.bins[7] = 8000;
        bp.binCount = 8; bp.scale = 16.6f; bp.ratio = 4;
        bp.levels[0] = 16.6f; bp.levels[1] = 14.2f; bp.levels[2] = 14.2f; bp.levels[3] = 14.2f;
        bp.shift = 5;
        bp.altOffsets[0] = 0; bp.altOffsets[1] = 7; bp.altOffsets[2] = 12; bp.altOffsets[3] = -7; bp.altOffsets[4] = -12;
        bp.altCount = 3;
        bp.masks[0] = 0xFF; bp.masks[1] = 0x80; bp.masks[2] = 0x40;
        bp.enabledA = true; bp.enabledB = true;

        // ========== Step 4: Buffer ==========
        ProbeFacade.BufferParams buf = new ProbeFacade.BufferParams();
        // 384 = 2 × blockSize = 2 × gen.lines (192). altSize equals blockSize.
        buf.size = 384;
        buf.blockSize = 192;
        buf.overlap = 32;
        buf.altSize = 192;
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
        // A parent that is not a FlagArraySetting throws ClassCastException.
        if (compound != null && compound.getParent() != null)
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // ========== Pipeline ==========
        ImageProcessor p = new ImageProcessor();

        ModeTable tableSource = new ModeTable();
        // Row counts come from buf, so resizing buf changes these modes and beacon_b together.
        tableSource.put(ConfigNode.ImagingMode.MODE_B.toString(), gen.sampleCount, buf.size, 0);
        tableSource.put(ConfigNode.ImagingMode.MODE_BM.toString(), gen.sampleCount, buf.size, 0);

        tableSource.put(ConfigNode.ImagingMode.MODE_BC.toString(), gen.sampleCount, buf.blockSize, 32);
        tableSource.put(ConfigNode.ImagingMode.MODE_BP.toString(), gen.sampleCount, buf.blockSize, 32);
        tableSource.put(ConfigNode.ImagingMode.MODE_BD.toString(), gen.sampleCount, buf.altSize, 32);
        p.source = tableSource;

        CaptureOptions opts = new CaptureOptions();
        opts.txCount = 2; opts.rxCount = 2; opts.setMode(false, -1); opts.enabled = false;
        p.sink = FilterAdapter.of(opts);
        p.camera = LensProcessor.of(opts);

        p.output = new FrameSplitter();
        p.filter = new ControlPacketBuilder();
        p.scanConverter = new DelayScheduler(1);

        BeaconSet comp = new BeaconSet();

        // Per-rate amplitude factors
        float[] amplitudes = new float[4];
        for (int i = 0; i < 4; i++) {
            float curr_rate = gen.rates[i];
            // 770000/50e6 = 0.0154, /25e6 = 0.0308, /20e6 = 0.0385, computed in double and then
            // narrowed.
            amplitudes[i] = (float) (770000.0 / curr_rate);
        }

        BeamPipeline beacon_a = new BeamPipeline(gen.lines, gen.sampleCount, gen.rate, gen.angle, 7.0f, amplitudes, 0.7f);
        // beacon_b has buf.size (384) lines and serves only B and BM. beacon_a uses gen.lines
        // (192).
        BeamPipeline beacon_b = new BeamPipeline(buf.size, gen.sampleCount, gen.rate, gen.angle, 7.0f, amplitudes, 0.7f);

        comp.addPrimary(beacon_a);
        comp.addMode(beacon_b, ConfigNode.ImagingMode.MODE_B.toString());
        comp.addMode(beacon_b, ConfigNode.ImagingMode.MODE_BM.toString());

        p.compounder = comp;

        preset.pipeline = p;

        return preset;
    }

    // =============== Inner Class ===============

    public static class ChannelOffsets implements GainCurve {
        @Override
        public float gainAt(int channel, int angle) {
            // Ignores channel. Returns +7 at angle 144, -7 at 160, and 0 for every other angle.
            if(angle == 144) return  7;
            else if (angle==160) return -7;
            else return 0;
        }
    }
}
