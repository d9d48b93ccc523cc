package wifi.probe;

import wifi.common.DelayScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Wireless probe with two channels: TRANS_A at index 0 of probes and TRANS_B at index 1.
 * buildGraph depends on that order.
 */
public class WifiProbeDevice extends ProbeBase {

    public WifiProbeDevice(String name) {
        // name needs a space followed by at least two more characters. With no space idx is -1, so
        // the id starts at index 2 and the suffix is the first character. Example: "AB CDEF" gives
        // id "UXCEF" and suffix 'C'.
        int idx = name.indexOf(" ");
        this.id = ("UXC" + name.substring(idx + 3)).toUpperCase();
        this.model = "UX-2CS";
        this.suffix = name.charAt(idx + 1);
        this.name = name;

        String pathA = ProbeType.PROBE_WIFI + "." + baseName() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String pathB = ProbeType.PROBE_WIFI + "." + baseName() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Each path builds its own preset: A uses buildWifiSession and B uses buildSession.
        ProbeChannel chA = buildPathA(pathA);
        ProbeChannel chB = buildPathB(pathB);
        probes = new ArrayList<>();
        probes.add(chA);
        probes.add(chB);

        // Must stay after both channels are added, because buildGraph reads probes.get(0),
        // probes.get(1) and the name field.
        config = buildGraph();
    }

    @Override
    public SettingGroup buildGraph() {
        List<Integer> relationships = new ArrayList<>();
        relationships.add(0);
        relationships.add(1);
        ScanNode imageUnitMeta = new ImageUnitSet(
                true,
                true,
                probes,
                relationships
        );

        ChannelSelector refLink = new ChannelSelector();
        imageUnitMeta.addChild(refLink);

        // Assumes at least two probes. Index 0 is paired with TRANS_A and index 1 with TRANS_B,
        // matching the order the constructor adds them.
        SettingGroup groupA = probes.get(0).settings;
        SettingGroup groupB = probes.get(1).settings;

        refLink.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        refLink.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption liveOption = new Settings2.LiveOption(
                true,
                true,
                false
        );

        return SettingGroup.of(
                new WifiChannels.WifiModule(
                        true,
                        false,
                        ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                        ProbeBase.modelOf(name)
                ),
                liveOption,
                imageUnitMeta,
                SnProbeMessage.create(true, false)
        );
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ImageController imageSession = new ImageController(transport);
        // Each connection gets a tree built from scratch, not the config field.
        imageSession.attachConfig(NodeRegistry.fromTree(buildGraph()));

        ConfigHolder controller = new ConfigHolderImpl();
        controller.gainTable = new GainTable();

        imageSession.setController(controller);
        // Links the session back to this device.
        imageSession.owner = this;
        return imageSession;
    }

    /**
     * Returns 7 for depth 0 band 1, -7 for depth 0 band 2, and 0 for everything else. The same 0,
     * 7 and -7 appear as band offsets in buildWifiSession.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int depth, int band) {
            if (depth == 0) {
                if (band == 1) {
                    return 7f;
                } else if (band == 2) {
                    return -7f;
                }
            }

            return 0;
        }
    }

    @Override
    public Transport defaultTarget() {
        // Every call returns a new transport to the same fixed host.
        return new SocketTransport("192.168.1.1");
    }

    /**
     * Preset for channel TRANS_A. It differs from buildSession in rate, angle, gain points, three
     * gain bands and the compound filter chains.
     */
    public ProbePreset buildWifiSession(String name) {
        ProfileBuilder.GeneralSettings pg = new ProfileBuilder.GeneralSettings();
        pg.rate = 100000f;
        // The angle is derived from the same 64 that is stored as scale.
        pg.angle = AngleMath.computeAngle(64f);
        pg.enabled = true;
        pg.scale = 64f;
        pg.lineCount = 128;
        pg.sampleCount = 512;

        // The four frequencies are 1e7 divided by 1, 1.5, 2 and 2.5.
        pg.frequencies[0] = 1e7f;
        pg.frequencies[1] = 0.66666666e7f;
        pg.frequencies[2] = 0.5e7f;
        pg.frequencies[3] = 0.4e7f;

        pg.multipliers[0] = 502;
        pg.multipliers[1] = 502;
        pg.multipliers[2] = 502;
        pg.multipliers[3] = 502;

        pg.thresholds[0] = 40f;
        pg.thresholds[1] = 60f;
        pg.thresholds[2] = 80f;
        pg.thresholds[3] = 100f;

        pg.limit = 4e7f;

        pg.steps[0] = 4;
        pg.steps[1] = 6;
        pg.steps[2] = 8;
        pg.steps[3] = 10;

        pg.buffer = new BufferPoolBuilder(5).build();

        ProfileBuilder.GainParams gi = new ProfileBuilder.GainParams();

        gi.minLevel = 1;
        gi.maxLevel = 2;
        gi.pointCount = 2;
        gi.bandCount = 3;

        gi.bandOffsets[0] = 0;
        gi.bandOffsets[1] = 7;
        gi.bandOffsets[2] = -7;


        gi.points[0][0] = 10f;
        gi.points[0][1] = 20f;

        gi.points[1][0] = 10f;
        gi.points[1][1] = 30f;

        gi.points[2][0] = 15f;
        gi.points[2][1] = 40f;

        gi.points[3][0] = 15f;
        gi.points[3][1] = 70f;


        gi.pointsAlt[0][0] = 10f;
        gi.pointsAlt[0][2] = 20f;

        gi.pointsAlt[1][0] = 10f;
        gi.pointsAlt[1][1] = 25f;

        gi.pointsAlt[2][0] = 15f;
        gi.pointsAlt[2][1] = 30f;

        gi.pointsAlt[3][0] = 15f;
        gi.pointsAlt[3][1] = 40f;

        gi.lowGain = 6.5f;
        gi.highGain = 8f;

        ProfileBuilder.BandParams wp = new ProfileBuilder.BandParams();
        wp.minBand = 1;
        wp.maxBand = 4;

        wp.levels[0] = 10f;
        wp.levels[1] = 20f;
        wp.levels[2] = 30f;
        wp.levels[3] = 50f;

        wp.windowA = 10;
        wp.windowB = 16;
        // 512 / 2 = 256, which matches bs.size and the 256 lines used for modes B and BM.
        wp.windowSize = pg.sampleCount / 2;

        wp.blockA = 16;
        wp.blockB = 64;

        wp.lanes = 4;
        wp.freqs[0] = 1250;
        wp.freqs[1] = 1600;
        wp.freqs[2] = 3200;
        wp.freqs[3] = 4000;

        wp.gainStep = 5f;
        wp.stride = 16;
        wp.order = 3;
        wp.offsets[0] = 0;
        wp.offsets[1] = 7;
        wp.offsets[2] = -7;

        wp.countB = 4;
        wp.levelsB[0] = 10f;
        wp.levelsB[1] = 20f;
        wp.levelsB[2] = 30f;
        wp.levelsB[3] = 50f;
        wp.countC = 4;
        wp.freqsB[0] = 1250;
        wp.freqsB[1] = 1600;
        wp.freqsB[2] = 3200;
        wp.freqsB[3] = 4000;
        wp.strideB = 8;
        wp.gainStepB = 5f;
        wp.orderB = 3;
        wp.offsetsB[0] = 0;
        wp.offsetsB[1] = 7;
        wp.offsetsB[2] = -7;
        wp.orderC = 3;
        wp.tones[0] = 255;
        wp.tones[1] = 128;
        wp.tones[2] = 64;
        wp.enabledA = true;
        wp.enabledB = true;

        ProfileBuilder.BufferParams bs = new ProfileBuilder.BufferParams();
        bs.size = 256;
        bs.half = 128;
        bs.chunk = 32;
        bs.capacity = 128;
        bs.chunkB = 32;

        ProfileBuilder pb = new ProfileBuilder();
        pb.general = pg;
        pb.generalOn = true;
        pb.gain = gi;
        pb.gainOn = true;
        pb.band = wp;
        pb.bandOn = true;
        pb.buffer = bs;
        pb.bufferOn = true;


        ProbePreset prs = pb.build(name);
        // Compound is switched on through its parent flag array. If the node or its parent is
        // absent, the preset is left as built. The cast throws if the parent is of another type.
        ScanNode node = prs.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting fas = (SettingTypes.FlagArraySetting) node.getParent();
            fas.setActive(true);
        }

        RawDataProcessor2 raw = new RawDataProcessor2();

        ModeTable mp = new ModeTable();

        // B and BM use 256 lines with 0 as the last value; the other modes use lineCount (128)
        // with 32.
        mp.put(ConfigNode.ImagingMode.MODE_B.toString(), pg.sampleCount, 256, 0);
        mp.put(ConfigNode.ImagingMode.MODE_BM.toString(), pg.sampleCount, 256, 0);
        mp.put(ConfigNode.ImagingMode.MODE_BC.toString(), pg.sampleCount, pg.lineCount, 32);
        mp.put(ConfigNode.ImagingMode.MODE_BP.toString(), pg.sampleCount, pg.lineCount, 32);
        mp.put(ConfigNode.ImagingMode.MODE_BD.toString(), pg.sampleCount, pg.lineCount, 32);
        raw.rawSource = mp;

        CaptureOptions mi = new CaptureOptions();

        raw.byteTransformer = FilterAdapter.of(mi);
        raw.scanSettings = LensProcessor.of(mi);
        raw.pwFilter = new FrameSplitter();
        raw.mapper = new ProbeCommandBuilder();
        raw.biopsyEnhancer = new DelayScheduler(0);

        BeaconSet ct = new BeaconSet();

        float[] scale = new float[4];

        // Only four frequencies are filled, hence the bound of 4. Example: 770000 / 1e7 = 0.077
        // and 770000 / 4e6 = 0.1925.
        for (int i = 0; i < 4; i++) {
            scale[i] = (float) (770000d / pg.frequencies[i]);
        }

        // One chain per line count. f_80 uses lineCount (128) and is added without a mode. f_256
        // uses bs.size (256) and is registered for B and BM, matching the mode table.
        FilterChain f_80 = new FilterChain(pg.lineCount,
                pg.sampleCount, pg.rate, pg.angle, 7f, scale, 1f);

        FilterChain f_256 = new FilterChain(bs.size,
                pg.sampleCount, pg.rate, pg.angle, 7f, scale, 1f);

        ct.add(f_80);
        ct.put(f_256, ConfigNode.ImagingMode.MODE_B.toString());
        ct.put(f_256, ConfigNode.ImagingMode.MODE_BM.toString());
        raw.compoundProcessor = ct;

        prs.pipeline = raw;

        return prs;
    }

    public ProbePreset buildSession(String name) {
        ProfileBuilder.GeneralSettings pg = new ProfileBuilder.GeneralSettings();
        // Unlike buildWifiSession, rate is 10, enabled is false and scale is not set.
        pg.rate = 10f;
        pg.angle = 2.6354473f;
        pg.enabled = false;
        pg.lineCount = 128;
        pg.sampleCount = 512;

        pg.frequencies[0] = 1e7f;
        pg.frequencies[1] = 0.66666666e7f;
        pg.frequencies[2] = 0.5e7f;
        pg.frequencies[3] = 0.4e7f;

        pg.multipliers[0] = 512;
        pg.multipliers[1] = 512;
        pg.multipliers[2] = 512;
        pg.multipliers[3] = 512;

        pg.thresholds[0] = 40f;
        pg.thresholds[1] = 60f;
        pg.thresholds[2] = 80f;
        pg.thresholds[3] = 100f;

        pg.limit = 4e7f;

        pg.steps[0] = 4;
        pg.steps[1] = 6;
        pg.steps[2] = 8;
        pg.steps[3] = 10;

        // Pool of 4 here, against 5 in buildWifiSession.
        pg.buffer = new BufferPoolBuilder(4).build();

        ProfileBuilder.GainParams gi = new ProfileBuilder.GainParams();

        gi.minLevel = 1;
        gi.maxLevel = 2;
        gi.pointCount = 2;
        // Only one gain band, so only bandOffsets[0] is set.
        gi.bandCount = 1;
        gi.bandOffsets[0] = 0;

        gi.points[0][0] = 6f;
        gi.points[0][1] = 15f;

        gi.points[1][0] = 12f;
        gi.points[1][1] = 25f;

        gi.points[2][0] = 15f;
        gi.points[2][1] = 30f;

        gi.points[3][0] = 20f;
        gi.points[3][1] = 50f;


        gi.pointsAlt[0][0] = 6f;
        gi.pointsAlt[0][1] = 15f;

        gi.pointsAlt[1][0] = 12f;
        gi.pointsAlt[1][1] = 25f;

        gi.pointsAlt[2][0] = 15f;
        gi.pointsAlt[2][1] = 30f;

        gi.pointsAlt[3][0] = 20f;
        gi.pointsAlt[3][1] = 50f;

        gi.lowGain = 6.5f;
        gi.highGain = 8f;

        ProfileBuilder.BandParams wp = new ProfileBuilder.BandParams();
        wp.minBand = 0;
        wp.maxBand = 4;

        wp.levels[0] = 12f;
        wp.levels[1] = 20f;
        wp.levels[2] = 30f;
        wp.levels[3] = 50f;

        wp.windowA = 10;
        wp.windowB = 16;
        // Integer division: 512 / 3 = 170.
        wp.windowSize = pg.sampleCount / 3;

        wp.blockA = 16;
        wp.blockB = 64;

        wp.lanes = 4;
        wp.freqs[0] = 1250;
        wp.freqs[1] = 2000;
        wp.freqs[2] = 3200;
        wp.freqs[3] = 4000;

        wp.gainStep = 8f;
        wp.stride = 16;
        wp.order = 1;
        wp.offsets[0] = 0;

        wp.countB = 4;
        wp.levelsB[0] = 12f;
        wp.levelsB[1] = 20f;
        wp.levelsB[2] = 30f;
        wp.levelsB[3] = 50f;
        wp.countC = 4;
        wp.freqsB[0] = 1250;
        wp.freqsB[1] = 2000;
        wp.freqsB[2] = 3200;
        wp.freqsB[3] = 4000;
        wp.strideB = 8;
        wp.gainStepB = 8f;
        wp.orderB = 1;
        wp.offsetsB[0] = 0;
        wp.orderC = 3;
        wp.tones[0] = 255;
        wp.tones[1] = 128;
        wp.tones[2] = 64;
        wp.enabledA = true;
        wp.enabledB = true;

        ProfileBuilder.BufferParams bs = new ProfileBuilder.BufferParams();
        bs.size = 256;
        bs.half = 128;
        bs.chunk = 32;
        bs.capacity = 128;
        bs.chunkB = 32;

        ProfileBuilder pb = new ProfileBuilder();
        pb.general = pg;
        pb.generalOn = true;
        pb.gain = gi;
        pb.gainOn = true;
        pb.band = wp;
        pb.bandOn = true;
        pb.buffer = bs;
        pb.bufferOn = true;

        ProbePreset prs = pb.build(name);

        // Unlike buildWifiSession, no compound processor is assigned and no compound flag is
        // activated.
        RawDataProcessor2 raw = new RawDataProcessor2();

        ModeTable mp = new ModeTable();

        mp.put(ConfigNode.ImagingMode.MODE_B.toString(), pg.sampleCount, 256, 0);
        mp.put(ConfigNode.ImagingMode.MODE_BM.toString(), pg.sampleCount, 256, 0);
        mp.put(ConfigNode.ImagingMode.MODE_BC.toString(), pg.sampleCount, pg.lineCount, 32);
        mp.put(ConfigNode.ImagingMode.MODE_BP.toString(), pg.sampleCount, pg.lineCount, 32);
        mp.put(ConfigNode.ImagingMode.MODE_BD.toString(), pg.sampleCount, pg.lineCount, 32);
        raw.rawSource = mp;

        CaptureOptions mi = new CaptureOptions();

        raw.byteTransformer = FilterAdapter.of(mi);
        raw.scanSettings = LensProcessor.of(mi);
        raw.pwFilter = new FrameSplitter();
        raw.mapper = new ProbeCommandBuilder();
        raw.biopsyEnhancer = new DelayScheduler(0);


        prs.pipeline = raw;

        return prs;
    }

    public ProbeChannel buildPathA(String path) {
        // The preset is named after the channel path plus the DEFAULT mode.
        String scenePath = path + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset prs = buildWifiSession(scenePath);

        SettingGroup scene = prs.probeSettings;

        List<ProbePreset> set = new ArrayList<>();

        set.add(prs);

        // The first flag is true here and false in buildPathB. Otherwise both paths wrap a single
        // preset the same way.
        ScanNode node = new Settings2.BuildInPaOption(
                true,
                false,
                set,
                false
        );

        ItemGroup par = new ItemGroup();
        par.putStream(scene, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(par);

        SettingGroup bst = SettingGroup.of(node);

        return new ProbeChannel(path, bst, prs);
    }


    public ProbeChannel buildPathB(String path) {
        // Concatenation calls toString on DEFAULT, giving the same form as buildPathA.
        String scenePath = path + "." + ProbePreset.Mode.DEFAULT;
        ProbePreset prs = buildSession(scenePath);

        SettingGroup scene = prs.probeSettings;

        List<ProbePreset> set = new ArrayList<>();

        set.add(prs);

        ScanNode node = new Settings2.BuildInPaOption(
                false,
                false,
                set,
                false
        );

        ItemGroup par = new ItemGroup();
        par.putStream(scene, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(par);

        SettingGroup bst = SettingGroup.of(node);

        return new ProbeChannel(path, bst, prs);
    }
}
