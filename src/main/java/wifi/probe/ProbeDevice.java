package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.probe.Decoder;

/**
 * USB probe device with a single probe channel and one fixed preset.
 */
public class ProbeDevice extends ProbeBase {

    public ProbeDevice(String name) {
        // The name must contain a space followed by at least three characters, or substring/charAt
        // throw. Example: "X AB123" gives variant 'A' and name "WLP123". Without a space, indexOf
        // is -1, so the name starts two characters in and the variant is the first character.
        int index = name.indexOf(" ");
        this.name = ("WLP" + name.substring(index + 3)).toUpperCase();
        this.model = "SL-6H";
        this.variant = name.charAt(index + 1);
        this.info = name;

        // The key joins the USB probe type, getModel() and the default transport with dots.
        ProbeChannel probe = this.createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getModel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        this.probes = new ArrayList<>();
        this.probes.add(probe);

        // buildState reads probes and info, so it must run after both are set.
        this.state = this.buildState();
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new Sl7cProfile());

        return session;
    }

    @Override
    public BaseDevice createDevice(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // The session gets a newly built state tree, separate from the one stored by the
        // constructor.
        session.setNodeTree(NodeRegistry.fromTree(this.buildState()));
        ConfigHolder picture = ConfigFactory.create();
        picture.gainCurve = new PowerCurve();
        session.setDataHandler(picture);
        session.state = this;
        return session;
    }

    @Override
    public SettingGroup buildState() {
        ScanNode root = new ModeStates.NotifyingCount(false, false, this.probes, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        root.addChild(channelSelector);
        // Uses the first probe's group, so probes must not be empty.
        channelSelector.putStream(this.probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag flag = new ModeStates.NotifyingFlag(true, true, false);

        SettingGroup group = SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), parseChannel(this.info))
                , flag, root);
        return group;
    }

    public ProbeChannel createProbe(String name) {
        ProbePreset other = this.buildConfig(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup model = other.probeSettings;

        List<ProbePreset> parameterSet = new ArrayList<>();
        parameterSet.add(other);

        ScanNode root = new Settings2.BuildInPaOption(false, false, parameterSet, false);
        ItemGroup paramItem = new ItemGroup();
        paramItem.putStream(model, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(paramItem);

        SettingGroup group = SettingGroup.of(root);

        return new ProbeChannel(name, group, other);
    }

    public ProbePreset buildConfig(String presetName) {
        ProbeParams.GeneralSettings general = new ProbeParams.GeneralSettings();
        general.maxDepth = 100000.0f;
        general.angle = AngleMath.computeAngle(38.4f);
        general.enabled = true;
        general.frequency = 38.4f;
        general.lineCount = 128;
        general.sampleCount = 512;
        // Each gain equals limit / steps[i]: 4.0E7 / 2, 4, 6 and 10. Keep all three in step when
        // changing any of them.
        general.gains[0] = 2.0E7f;
        general.gains[1] = 1.0E7f;
        general.gains[2] = 6666666.5f;
        general.gains[3] = 4000000.0f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.thresholds[0] = 20.0f;
        general.thresholds[1] = 40.0f;
        general.thresholds[2] = 60.0f;
        general.thresholds[3] = 100.0f;
        general.limit = 4.0E7f;
        general.steps[0] = 2;
        general.steps[1] = 4;
        general.steps[2] = 6;
        general.steps[3] = 10;
        general.buffer = new ArrayFactory(5).build();

        ProbeParams.GainParams gainParams = new ProbeParams.GainParams();
        gainParams.mode = 0;
        gainParams.level = 2;
        gainParams.tableA[0][0] = 6.0f;
        gainParams.tableA[0][1] = 15.0f;
        gainParams.tableA[1][0] = 9.0f;
        gainParams.tableA[1][1] = 20.0f;
        gainParams.tableA[2][0] = 12.0f;
        gainParams.tableA[2][1] = 25.0f;
        gainParams.tableA[3][0] = 15.0f;
        gainParams.tableA[3][1] = 30.0f;
        gainParams.levelCount = 2;
        gainParams.tableB[0][0] = 6.0f;
        gainParams.tableB[0][1] = 9.0f;
        gainParams.tableB[1][0] = 9.0f;
        gainParams.tableB[1][1] = 15.0f;
        gainParams.tableB[2][0] = 9.0f;
        gainParams.tableB[2][1] = 20.0f;
        gainParams.tableB[3][0] = 12.0f;
        gainParams.tableB[3][1] = 25.0f;
        gainParams.rangeLow = 7.5f;
        gainParams.rangeHigh = 10.0f;
        gainParams.steps = 3;
        gainParams.offsets[0] = 0;
        gainParams.offsets[1] = 7;
        gainParams.offsets[2] = -7;

        ProbeParams.BandParams bandParams = new ProbeParams.BandParams();
        bandParams.mode = 0;
        bandParams.count = 4;
        bandParams.limits[0] = 6.0f;
        bandParams.limits[1] = 12.0f;
        bandParams.limits[2] = 20.0f;
        bandParams.limits[3] = 25.0f;
        bandParams.rate = 10;
        bandParams.size = 16;
        // 512 / 2 = 256.
        bandParams.half = general.sampleCount / 2;
        bandParams.bits = 16;
        bandParams.taps = 64;
        bandParams.order = 4;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 2000;
        bandParams.frequencies[2] = 3200;
        bandParams.frequencies[3] = 4000;
        bandParams.ratio = 6.6666665f;
        bandParams.width = 16;
        bandParams.shift = 5;
        bandParams.phases[0] = 0;
        bandParams.phases[1] = 7;
        bandParams.phases[2] = 12;
        bandParams.phases[3] = -7;
        bandParams.phases[4] = -12;
        bandParams.depth = 4;
        bandParams.weights[0] = 6.0f;
        bandParams.weights[1] = 12.0f;
        bandParams.weights[2] = 20.0f;
        bandParams.weights[3] = 25.0f;
        bandParams.channels = 8;
        bandParams.offsets[0] = 1250;
        bandParams.offsets[1] = 2000;
        bandParams.offsets[2] = 3200;
        bandParams.offsets[3] = 4000;
        // Entries 4 to 7 are double entries 0 to 3: 2500, 4000, 6400, 8000.
        bandParams.offsets[4] = 2500;
        bandParams.offsets[5] = 4000;
        bandParams.offsets[6] = 6400;
        bandParams.offsets[7] = 8000;
        bandParams.stages = 8;
        bandParams.scale = 8.0f;
        bandParams.gate = 4;
        bandParams.levels[0] = 5.0f;
        bandParams.levels[1] = 5.0f;
        bandParams.levels[2] = 5.0f;
        bandParams.levels[3] = 4.4444447f;
        bandParams.divisor = 5;
        bandParams.deltas[0] = 0;
        bandParams.deltas[1] = 7;
        bandParams.deltas[2] = 12;
        bandParams.deltas[3] = -7;
        bandParams.deltas[4] = -12;
        bandParams.kind = 3;
        bandParams.masks[0] = 255;
        bandParams.masks[1] = 128;
        bandParams.masks[2] = 64;
        bandParams.flag1 = true;
        bandParams.flag2 = true;

        ProbeParams.BufferParams bufferParams = new ProbeParams.BufferParams();
        bufferParams.size = 256;
        bufferParams.pageSize = 128;
        bufferParams.pad = 32;
        bufferParams.blockSize = 128;
        bufferParams.overlap = 32;

        PageFactory pageFactory = new PageFactory();

        pageFactory.general = general;
        pageFactory.hasGeneral = true;

        pageFactory.gain = gainParams;
        pageFactory.hasGain = true;

        pageFactory.band = bandParams;
        pageFactory.hasBand = true;

        pageFactory.bufferParams = bufferParams;
        pageFactory.hasBuffer = true;
        ProbePreset preset = pageFactory.createPage(presetName);

        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // COMPOUND may be absent or unattached. When it has a parent, that parent must be a
        // FlagArraySetting or the cast throws.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compound.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageRenderer();
        ModeTable source = new ModeTable();
        // B and BM use 256 and 0 as the last two arguments. BC, BP and BD use lineCount (128) and
        // 32.
        source.put(ConfigNode.ImagingMode.MODE_B.toString(), general.sampleCount, 256, 0);
        source.put(ConfigNode.ImagingMode.MODE_BM.toString(), general.sampleCount, 256, 0);
        source.put(ConfigNode.ImagingMode.MODE_BC.toString(), general.sampleCount, general.lineCount, 32);
        source.put(ConfigNode.ImagingMode.MODE_BP.toString(), general.sampleCount, general.lineCount, 32);
        source.put(ConfigNode.ImagingMode.MODE_BD.toString(), general.sampleCount, general.lineCount, 32);
        pipeline.source = source;
        CaptureOptions options = new CaptureOptions();
        options.frames = 2;
        options.depth = 2;
        options.configure(false, -1);
        // Set after configure, so capture ends up disabled whatever configure chose.
        options.enabled = false;
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new Decoder(1);
        BeaconSet compounder = new BeaconSet();

        float[] gains = new float[4];
        for (int index = 0; index < 4; index++) {
            // Computed in double, then narrowed. Example: 7.7E5 / 2.0E7 = 0.0385. Every gain must
            // be nonzero.
            gains[index] = (float) (7.7E5d / ((double) general.gains[index]));
        }
        // The two chains differ only in the first argument: lineCount 128 against buffer size 256.
        // The 256 chain is registered for B and BM, matching the 256 in the mode table.
        FilterChain filterChain1byLineCount = new FilterChain(general.lineCount, general.sampleCount, general.maxDepth, general.angle, 7.0f, gains, 1.0f);
        FilterChain filterChain1byBufferSize = new FilterChain(bufferParams.size, general.sampleCount, general.maxDepth, general.angle, 7.0f, gains, 1.0f);
        compounder.add(filterChain1byLineCount);
        compounder.register(filterChain1byBufferSize, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.register(filterChain1byBufferSize, ConfigNode.ImagingMode.MODE_BM.toString());
        pipeline.compounder = compounder;
        preset.pipeline = pipeline;
        return preset;
    }

    public static class PowerCurve implements GainCurve {
        @Override
        public float gainAt(int start, int end) {
            // Only ends of 144 and 160 shift the gain, by +7 and -7. The start argument is
            // ignored.
            if (end == 144) {
                return 7.0f;
            } else if (end == 160) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }
}
