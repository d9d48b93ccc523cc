package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.scheduling.DelayScheduler;

/**
 * A probe with two transport channels. probes[0] is channel A, with a default preset and a
 * build-in PA preset. probes[1] is channel B, with one compound preset. The constructor fills
 * probes before it builds sessionConfig.
 */
public class ProbeProfile extends ProbeBase {

    /**
     * Builds new mode and module nodes on every call, but both channel configs come from probes.
     * So probes must already hold at least two entries, or get(1) throws.
     */
    @Override
    public SettingGroup createPipeline() {
        ModeStates.NotifyingCount root = new ModeStates.NotifyingCount(false, true,  probes, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        root.addChild(channelSelector);
        // Indices 0 and 1 follow the order in which the constructor adds the channels. Swapping
        // them there would swap TRANS_A and TRANS_B here.
        SettingGroup configA = probes.get(0).settings;
        SettingGroup configB = probes.get(1).settings;
        channelSelector.putStream(configA, ChannelSelector.ChannelType.TRANS_A.toString());
        channelSelector.putStream(configB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag root2 = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule root3 = new WifiChannels.WifiModule(true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                buildId(fullName));
        SettingGroup sessionConfig = SettingGroup.of(root3, root2, root);
        return sessionConfig;
    }


    /**
     * Expects a space in id. The variant is the char right after the space, and code takes
     * everything from two chars further on. For "ABC X-12", index is 3, variant is 'X' and code is
     * "UXH12". With no space, index is -1, so variant is the first char and code starts at
     * position 2. A too-short id throws StringIndexOutOfBoundsException.
     */
    public ProbeProfile(String id) {
        int index = id.indexOf(" ");
        code = ("UXH" + id.substring(index+3)).toUpperCase();
        model = "UX-8HS";
        variant = id.charAt(index+1);
        fullName = id;
        ProbeBase.ProbeType probeType = ProbeBase.ProbeType.PROBE_USB;
        // Both ids share type and identity and differ only by transport kind. Each also becomes
        // the prefix of the preset ids built for its channel.
        String id1 = probeType+"."+getIdentity() +"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String id2 = probeType+"."+getIdentity() +"."+ProbeChannel.TransportKind.TRANS_B.toString();

        // Channel A gets the two-preset session, and channel B gets the single compound one.
        ProbeChannel p1 = buildDualSession(id1);
        ProbeChannel p2 = buildSingleSession(id2);
        probes = new ArrayList<>();
        // The add order fixes the indices that createPipeline reads.
        probes.add(p1);
        probes.add(p2);


        // Must stay after probes is filled, because createPipeline reads probes.get(0) and
        // probes.get(1).
        sessionConfig = createPipeline();

    }

    @Override
    public BaseDevice createView(Transport conn){
        // The view gets its own tree from a new createPipeline call, not the sessionConfig field.
        ScanSession session = new ScanSession(conn);
        NodeRegistry registry = NodeRegistry.fromTree(this.createPipeline());
        session.setNodeTree(registry);
        ConfigHolder mapper = ConfigFactory.create();
        GainCurve curve = new GainCurve();
        mapper.gainCurve = curve;
        session.setDataHandler(mapper);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createSource() {
        ProbeConnection probeConnection = new ProbeConnection();
        SourceSink conn = new SourceSink();
        probeConnection.setTransport(conn);
        return probeConnection;
    }


    public static class GainCurve implements wifi.probe.GainCurve {
        // Only key 1 has an offset, picked by the low nibble of the second argument.
        @Override
        public float gainAt(int key, int frequency){
            // Only the low four bits count, so any int, negative included, gives d in 0..15. For
            // key 1, 0x23 gives -7 and 0x11 gives 7. Every other case gives 0.
            int d = frequency & 0xF;
            if (key == 1){
                if (d==3) return -7.0f;
                if (d==1) return 7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * Default-mode preset for channel A. In all three presets each frequency equals limit /
     * steps[i]. Here that is 40000000 / 9 ≈ 4444444.4 (stored as 4444445f), / 16 = 2500000, / 24 ≈
     * 1666666.7 and / 31 ≈ 1290322.6. Change a step and its frequency together.
     */
    public ProbePreset buildPresetA(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        presetA.depth = 45.0f;
        presetA.scale = 1.0454522f;
        presetA.enabled = false;
        presetA.width = 192;
        presetA.height = 512;
        presetA.frequencies[0] = 4444445.0f;
        presetA.frequencies[1] = 2500000.0f;
        presetA.frequencies[2] = 1666666.6666666667f;
        presetA.frequencies[3] = 1290322.5806451612f;
        presetA.lines[0] = 512;
        presetA.lines[1] = 512;
        presetA.lines[2] = 512;
        presetA.lines[3] = 512;
        presetA.depths[0] = 90.0f;
        presetA.depths[1] = 160.0f;
        presetA.depths[2] = 240.0f;
        presetA.depths[3] = 305.0f;
        presetA.limit = 40000000.0f;
        presetA.steps[0] = 9;
        presetA.steps[1] = 16;
        presetA.steps[2] = 24;
        presetA.steps[3] = 31;
        presetA.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        gainParams1.mode = 1;
        gainParams1.count = 1;
        // The same four values recur in limits, bandEdges and levels below.
        gainParams1.thresholds[0][0] = 40.0f;
        gainParams1.thresholds[1][0] = 60.0f;
        gainParams1.thresholds[2][0] = 80.0f;
        gainParams1.thresholds[3][0] = 100.0f;
        gainParams1.channels = 1;
        gainParams1.limits[0][0] = 40.0f;
        gainParams1.limits[1][0] = 60.0f;
        gainParams1.limits[2][0] = 80.0f;
        gainParams1.limits[3][0] = 100.0f;
        gainParams1.steps = 1;
        // One offset entry pairs with steps = 1. The compound preset pairs steps = 3 with three
        // entries.
        gainParams1.offsets[0] = 0;
        gainParams1.lowGain = 3.2f;
        gainParams1.highGain = 4.0f;

        ProfileBuilder.BandParams bandParams1 = new ProfileBuilder.BandParams();
        bandParams1.type = 1;
        bandParams1.channels = 4;
        bandParams1.bandEdges[0] = 40.0f;
        bandParams1.bandEdges[1] = 60.0f;
        bandParams1.bandEdges[2] = 80.0f;
        bandParams1.bandEdges[3] = 100.0f;
        bandParams1.bandSize = 20;
        bandParams1.windowSize = 16;
        // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        bandParams1.stride = presetA.height * 2 / 5;
        bandParams1.filterSize = 16;
        bandParams1.decimation = 64;
        bandParams1.order = 4;
        bandParams1.centerFreqs[0] = 1250;
        bandParams1.centerFreqs[1] = 1600;
        bandParams1.centerFreqs[2] = 2500;
        bandParams1.centerFreqs[3] = 3200;
        bandParams1.gainScale = 2.5f;
        bandParams1.tapCount = 16;
        // shift = 1 goes with the single offsets[0] entry, as maxShift = 1 goes with shifts[0].
        bandParams1.shift = 1;
        bandParams1.offsets[0] = 0;
        bandParams1.passes = 4;
        bandParams1.levels[0] = 40.0f;
        bandParams1.levels[1] = 60.0f;
        bandParams1.levels[2] = 80.0f;
        bandParams1.levels[3] = 100.0f;
        bandParams1.levelCount = 4;
        // The rates match centerFreqs one for one here, and levelCount = 4 matches the four rates
        // filled.
        bandParams1.rates[0] = 1250;
        bandParams1.rates[1] = 1600;
        bandParams1.rates[2] = 2500;
        bandParams1.rates[3] = 3200;
        bandParams1.kernelWidth = 8;
        bandParams1.scaleFactor = 2.5f;
        bandParams1.maxShift = 1;
        bandParams1.shifts[0] = 0;
        bandParams1.smoothing = 3;
        bandParams1.weights[0] = 255;
        bandParams1.weights[1] = 128;
        bandParams1.weights[2] = 64;
        bandParams1.enabled = true;
        bandParams1.flip = false;

        ProfileBuilder.PageFactory page1 = new ProfileBuilder.PageFactory();
        page1.general = presetA;
        page1.hasGeneral = true;

        page1.gain = gainParams1;
        page1.hasGain = true;

        page1.band = bandParams1;
        page1.hasBand = true;

        ProbePreset p = page1.createPage(idNode);

        ImageRenderer imageRenderer1 = new DefaultImageRenderer();
        // Sized from this preset's height and width, passed in that order in every preset.
        imageRenderer1.source = SampleBuffer.create(presetA.height, presetA.width, 32);
        CaptureOptions captureOptions1 = new CaptureOptions();
        captureOptions1.layers = 2;
        captureOptions1.count = 2;
        captureOptions1.configure(false, -1);
        captureOptions1.enabled = false;
        imageRenderer1.sink = FilterAdapter.of(captureOptions1);
        imageRenderer1.camera = LensProcessor.of(captureOptions1);
        imageRenderer1.output = new FrameSplitter();
        imageRenderer1.filter = new ByteSource();
        imageRenderer1.scanConverter = new DelayScheduler(1);
        p.pipeline = imageRenderer1;
        return p;
    }

    /**
     * Build-in PA preset for channel A. It has width 128 instead of 192 and depth 0. Its steps are
     * 9, 12, 16 and 20, so the frequencies include 40000000 / 12 ≈ 3333333.3 and 40000000 / 20 =
     * 2000000.
     */
    public ProbePreset buildPresetB(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        presetA.depth = 0.0f;
        presetA.scale = 1.4835298f;
        presetA.enabled = false;
        presetA.width = 128;
        presetA.height = 512;
        presetA.frequencies[0] = 4444445.0f;
        presetA.frequencies[1] = 3333333.3333333335f;
        presetA.frequencies[2] = 2500000.0f;
        presetA.frequencies[3] = 2000000.0f;
        presetA.lines[0] = 512;
        presetA.lines[1] = 512;
        presetA.lines[2] = 512;
        presetA.lines[3] = 512;
        presetA.depths[0] = 90.0f;
        presetA.depths[1] = 120.0f;
        presetA.depths[2] = 160.0f;
        presetA.depths[3] = 200.0f;
        presetA.limit = 40000000.0f;
        presetA.steps[0] = 9;
        presetA.steps[1] = 12;
        presetA.steps[2] = 16;
        presetA.steps[3] = 20;
        presetA.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        gainParams1.mode = 1;
        gainParams1.count = 1;
        gainParams1.thresholds[0][0] = 50.0f;
        gainParams1.thresholds[1][0] = 50.0f;
        gainParams1.thresholds[2][0] = 80.0f;
        gainParams1.thresholds[3][0] = 80.0f;
        gainParams1.channels = 1;
        gainParams1.limits[0][0] = 50.0f;
        gainParams1.limits[1][0] = 50.0f;
        gainParams1.limits[2][0] = 80.0f;
        gainParams1.limits[3][0] = 80.0f;
        gainParams1.steps = 1;
        gainParams1.offsets[0] = 0;
        gainParams1.lowGain = 3.2f;
        gainParams1.highGain = 4.0f;

        ProfileBuilder.BandParams bandParams1 = new ProfileBuilder.BandParams();
        bandParams1.type = 1;
        bandParams1.channels = 4;
        bandParams1.bandEdges[0] = 50.0f;
        bandParams1.bandEdges[1] = 50.0f;
        bandParams1.bandEdges[2] = 80.0f;
        bandParams1.bandEdges[3] = 80.0f;
        bandParams1.bandSize = 20;
        bandParams1.windowSize = 16;
        // Same 512 * 2 / 5 = 204 as in preset A, since height is again 512.
        bandParams1.stride = presetA.height * 2 / 5;
        bandParams1.filterSize = 16;
        bandParams1.decimation = 48;
        bandParams1.order = 4;
        bandParams1.centerFreqs[0] = 2000;
        bandParams1.centerFreqs[1] = 3200;
        bandParams1.centerFreqs[2] = 4000;
        bandParams1.centerFreqs[3] = 5000;
        bandParams1.gainScale = 2.5f;
        bandParams1.tapCount = 16;
        bandParams1.shift = 1;
        bandParams1.offsets[0] = 0;
        bandParams1.passes = 4;
        bandParams1.levels[0] = 50.0f;
        bandParams1.levels[1] = 50.0f;
        bandParams1.levels[2] = 80.0f;
        bandParams1.levels[3] = 80.0f;
        bandParams1.levelCount = 4;
        bandParams1.rates[0] = 2000;
        bandParams1.rates[1] = 2500;
        bandParams1.rates[2] = 3200;
        bandParams1.rates[3] = 4000;
        bandParams1.kernelWidth = 8;
        bandParams1.scaleFactor = 2.5f;
        bandParams1.maxShift = 1;
        bandParams1.shifts[0] = 0;
        bandParams1.smoothing = 3;
        bandParams1.weights[0] = 255;
        bandParams1.weights[1] = 128;
        bandParams1.weights[2] = 64;
        bandParams1.enabled = true;
        bandParams1.flip = false;

        ProfileBuilder.PageFactory page1 = new ProfileBuilder.PageFactory();
        page1.general = presetA;
        page1.hasGeneral = true;

        page1.gain = gainParams1;
        page1.hasGain = true;

        page1.band = bandParams1;
        page1.hasBand = true;

        ProbePreset p = page1.createPage(idNode);

        ImageRenderer pipeline2 = new DefaultImageRenderer();
        pipeline2.source = SampleBuffer.create(presetA.height, presetA.width, 32);
        CaptureOptions captureOptions2 = new CaptureOptions();
        captureOptions2.layers = 2;
        captureOptions2.count = 3;
        captureOptions2.step = 1;
        captureOptions2.configure(true, 48);
        captureOptions2.enabled = true;
        pipeline2.sink = FilterAdapter.of(captureOptions2);
        pipeline2.camera = LensProcessor.of(captureOptions2);
        pipeline2.output = new FrameSplitter();
        pipeline2.filter = new ByteSource();
        pipeline2.scanConverter = new DelayScheduler(0);
        p.pipeline = pipeline2;
        return p;
    }


    /**
     * The only preset of channel B. With limit 40000000 and steps 2, 4, 6 and 10, the frequencies
     * are 20000000, 10000000, ≈6666666.7 and 4000000.
     */
    public ProbePreset buildCompoundPreset(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        presetA.depth = 100000.0f;
        // scale is derived from the same 31.68 literal that is set as angle two lines below.
        // Change both together.
        presetA.scale = ProbeGeometry.computeAngle(31.68f);
        presetA.enabled = true;
        presetA.angle = 31.68f;
        presetA.width = 192;
        presetA.height = 512;
        presetA.frequencies[0] = 20000000.0f;
        presetA.frequencies[1] = 10000000.0f;
        presetA.frequencies[2] = 6666666.666666666f;
        presetA.frequencies[3] = 4000000.0f;
        presetA.lines[0] = 502;
        presetA.lines[1] = 502;
        presetA.lines[2] = 502;
        presetA.lines[3] = 502;
        presetA.depths[0] = 20.0f;
        presetA.depths[1] = 40.0f;
        presetA.depths[2] = 60.0f;
        presetA.depths[3] = 100.0f;
        presetA.limit = 40000000.0f;
        presetA.steps[0] = 2;
        presetA.steps[1] = 4;
        presetA.steps[2] = 6;
        presetA.steps[3] = 10;
        presetA.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        gainParams1.mode = 0;
        gainParams1.count = 1;
        gainParams1.thresholds[0][0] = 6.0f;
        gainParams1.thresholds[1][0] = 10.0f;
        gainParams1.thresholds[2][0] = 20.0f;
        gainParams1.thresholds[3][0] = 30.0f;
        gainParams1.channels = 2;
        gainParams1.limits[0][0] = 6.0f;
        gainParams1.limits[1][0] = 10.0f;
        gainParams1.limits[2][0] = 20.0f;
        gainParams1.limits[3][0] = 30.0f;
        gainParams1.lowGain = 7.5f;
        gainParams1.highGain = 10.0f;
        // Three offsets follow, one per step: 0, 7 and -7.
        gainParams1.steps = 3;
        gainParams1.offsets[0] = 0;
        gainParams1.offsets[1] = 7;
        gainParams1.offsets[2] = -7;

        ProfileBuilder.BandParams bandParams2 = new ProfileBuilder.BandParams();
        bandParams2.type = 0;
        bandParams2.channels = 4;
        bandParams2.bandEdges[0] = 10.0f;
        bandParams2.bandEdges[1] = 15.0f;
        bandParams2.bandEdges[2] = 25.0f;
        bandParams2.bandEdges[3] = 35.0f;
        bandParams2.bandSize = 10;
        bandParams2.windowSize = 16;
        // Half the height here, 512 / 2 = 256, unlike the 2 / 5 stride of the other presets.
        bandParams2.stride = presetA.height / 2;
        bandParams2.filterSize = 16;
        bandParams2.decimation = 64;
        bandParams2.order = 4;
        bandParams2.centerFreqs[0] = 1250;
        bandParams2.centerFreqs[1] = 2000;
        bandParams2.centerFreqs[2] = 3200;
        bandParams2.centerFreqs[3] = 4000;
        bandParams2.gainScale = 5.0f;
        bandParams2.tapCount = 16;
        // shift = 5 matches the five offsets below, as maxShift = 5 matches the five shifts.
        bandParams2.shift = 5;
        bandParams2.offsets[0] = 0;
        bandParams2.offsets[1] = 7;
        bandParams2.offsets[2] = 12;
        bandParams2.offsets[3] = -7;
        bandParams2.offsets[4] = -12;
        bandParams2.passes = 4;
        bandParams2.levels[0] = 10.0f;
        bandParams2.levels[1] = 15.0f;
        bandParams2.levels[2] = 25.0f;
        bandParams2.levels[3] = 35.0f;
        // levelCount = 8 matches the eight rates. rates[4..7] are rates[0..3] doubled, e.g. 1250 *
        // 2 = 2500 and 4000 * 2 = 8000.
        bandParams2.levelCount = 8;
        bandParams2.rates[0] = 1250;
        bandParams2.rates[1] = 2000;
        bandParams2.rates[2] = 3200;
        bandParams2.rates[3] = 4000;
        bandParams2.rates[4] = 2500;
        bandParams2.rates[5] = 4000;
        bandParams2.rates[6] = 6400;
        bandParams2.rates[7] = 8000;
        bandParams2.kernelWidth = 8;
        bandParams2.scaleFactor = 5.0f;
        bandParams2.maxShift = 5;
        bandParams2.shifts[0] = 0;
        bandParams2.shifts[1] = 7;
        bandParams2.shifts[2] = 12;
        bandParams2.shifts[3] = -7;
        bandParams2.shifts[4] = -12;
        bandParams2.smoothing = 3;
        bandParams2.weights[0] = 255;
        bandParams2.weights[1] = 128;
        bandParams2.weights[2] = 64;
        bandParams2.enabled = true;
        bandParams2.flip = true;

        ProfileBuilder.PageFactory page1 = new ProfileBuilder.PageFactory();
        page1.general = presetA;
        page1.hasGeneral = true;

        page1.gain = gainParams1;
        page1.hasGain = true;

        page1.band = bandParams2;
        page1.hasBand = true;

        ProbePreset p = page1.createPage(idNode);

        // The COMPOUND switch may be absent or have no parent, so both cases are checked. When
        // present, its parent must be a FlagArraySetting, or the cast throws ClassCastException.
        ScanNode switchNode = p.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());

        if (switchNode!= null && switchNode.getParent()!=null ){
            ((SettingTypes.FlagArraySetting) switchNode.getParent()).setActive(true);
        }


        ImageRenderer imageRenderer = new DefaultImageRenderer();
        imageRenderer.source = SampleBuffer.create(presetA.height, presetA.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.count = 2;
        imageRenderer.sink= FilterAdapter.of(captureOptions);
        imageRenderer.camera = LensProcessor.of(captureOptions);
        imageRenderer.output = new FrameSplitter();
        imageRenderer.filter = new ByteSource();
        imageRenderer.scanConverter = new DelayScheduler(1);
        BeaconSet pipeline = new BeaconSet();

        float[] sTable = new float[4];
        // The bound of 4 matches the four frequencies set above, all nonzero. For example, 770000
        // / 20000000 = 0.0385 and 770000 / 4000000 = 0.1925.
        for(int i = 0; i < 4; i++){
            sTable[i] = (float) (770000.0/presetA.frequencies[i]);
        }
        FilterChain chain = new FilterChain(presetA.width, presetA.height,
                presetA.depth, presetA.scale, 7.0f, sTable, 1.0f);
        pipeline.add(chain);
        imageRenderer.compounder = pipeline;
        p.pipeline = imageRenderer;
        return p;
    }


    /**
     * g1 (DEFAULT) and g2 (BUILD_IN_PA) keep the same order in items, in the ItemGroup keys and in
     * the ProbeChannel arguments.
     */
    public ProbeChannel buildDualSession(String idNode) {
        String idb = idNode + "." + ProbePreset.Mode.DEFAULT.toString();
        String ida = idNode + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset g1 = buildPresetA(idb);
        ProbePreset g2 = buildPresetB(ida);
        SettingGroup n1 = g1.probeSettings;
        SettingGroup n2 = g2.probeSettings;
        List<ProbePreset> items = new ArrayList<>();
        items.add(g1);
        items.add(g2);
        Settings2.BuildInPaOption node = new Settings2.BuildInPaOption(true, false, items, false);
        ItemGroup it1 = new ItemGroup();
        it1.putStream(n1, ItemGroup.PresetKey.DEFAULT.toString());
        it1.putStream(n2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        node.addChild(it1);
        SettingGroup prefs = SettingGroup.of(node);
        return new ProbeChannel(idNode, prefs, g1, g2);
    }

    /**
     * Same layout with one compound preset. The mode is concatenated directly, so its toString
     * supplies the suffix, as in buildDualSession.
     */
    public ProbeChannel buildSingleSession(String idNode) {
        ProbePreset g1 = buildCompoundPreset(idNode+ "." + ProbePreset.Mode.DEFAULT);
        SettingGroup n1 = g1.probeSettings;
        List<ProbePreset> items = new ArrayList<>();
        items.add(g1);
        Settings2.BuildInPaOption node = new Settings2.BuildInPaOption(false, false, items, false);
        ItemGroup it1 = new ItemGroup();
        it1.putStream(n1, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(it1);
        SettingGroup prefs = SettingGroup.of(node);
        return new ProbeChannel(idNode, prefs, g1);
    }
}
