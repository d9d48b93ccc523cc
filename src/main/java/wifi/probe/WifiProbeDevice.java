/*
 * Describes a two-channel wireless probe. The constructor derives identity fields from the display
 * name, builds one preset-backed channel per transport through buildPathA and buildPathB, then
 * assembles the device's setting tree from those channels. buildWifiSession and buildSession fill
 * the profile, gain and band parameters, let PageFactory create a preset from them, and attach a
 * RawDataProcessor2 pipeline whose frame filter is FrameSplitter. createConnection builds a fresh
 * tree for each connection and wires it, together with a ConfigHolder carrying GainTable, into an
 * ImageController.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Wireless probe with two channels: TRANS_A at index 0 of channels and TRANS_B at index 1.
 * buildTree depends on that order.
 */
public class WifiProbeDevice extends ProbeBase {

    /**
     * With name "Q X1234", idx is 1, so id becomes "UXC" plus substring(4), "234", upper-cased to
     * "UXC234", and variant is 'X'. A name without a space gives idx -1, so substring(2) and
     * charAt(0) are used. A name shorter than idx + 3 characters throws
     * StringIndexOutOfBoundsException.
     */
    public WifiProbeDevice(String name) {
        int idx = name.indexOf(" ");
        this.id = ("UXC" + name.substring(idx + 3)).toUpperCase();
        this.model = "UX-2CS";
        this.variant = name.charAt(idx + 1);
        this.name = name;

        String pathA = ProbeType.PROBE_WIFI + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String pathB = ProbeType.PROBE_WIFI + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Each channel builds its complete preset and pipeline here, during construction: TRANS_A
        // through buildWifiSession and TRANS_B through buildSession.
        ProbeChannel chA = buildPathA(pathA);
        ProbeChannel chB = buildPathB(pathB);
        channels = new ArrayList<>();
        channels.add(chA);
        channels.add(chB);

        // Must stay after both channels are added, because buildTree reads channels.get(0),
        // channels.get(1) and the name field.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The entries 0 and 1 refer to positions in channels, which are passed in alongside them.
        List<Integer> relationships = new ArrayList<>();
        relationships.add(0);
        relationships.add(1);
        ScanNode imageUnitMeta = new ImageUnitSet(
                true,
                true,
                channels,
                relationships
        );

        // The selector is attached under imageUnitMeta first, then filled with both channels'
        // setting groups, keyed by the TRANS_A and TRANS_B names.
        ChannelSelector refLink = new ChannelSelector();
        imageUnitMeta.addChild(refLink);

        // Assumes at least two channels. Index 0 is paired with TRANS_A and index 1 with TRANS_B,
        // matching the order the constructor adds them.
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;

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
                        ProbeBase.probeTag(name)
                ),
                liveOption,
                imageUnitMeta,
                SnProbeMessage.create(true, false)
        );
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // buildTree runs again here, so each connection gets new ImageUnitSet and ChannelSelector
        // objects. Those selectors still point at the same channel SettingGroup instances the
        // constructor created.
        ImageController imageSession = new ImageController(transport);
        imageSession.setNodeTree(NodeRegistry.fromTree(buildTree()));

        // The controller receives its gain curve before it is handed to the session, so it is
        // fully set up when attached.
        ConfigHolder controller = ConfigHolder.create();
        controller.gainCurve = new GainTable();

        imageSession.setDataHandler(controller);
        imageSession.setState(this);
        return imageSession;
    }

    /**
     * gainAt(0, 1) returns 7, gainAt(0, 2) returns -7, and every other pair, such as (0, 0) or (3,
     * 1), returns 0. These are the same 0, 7 and -7 used as variantValues in buildWifiSession.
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
    public Transport createTransport() {
        // Each call returns a new connection object bound to a fixed host string.
        return new ProbeConnection2("192.168.1.1");
    }

    /**
     * Preset for channel TRANS_A. It differs from buildSession in sampleRate, angle, gain points,
     * three gain bands and the compound filter chains.
     */
    public ProbePreset buildWifiSession(String name) {
        ProfileBuilder.GeneralSettings pg = new ProfileBuilder.GeneralSettings();
        pg.sampleRate = 100000f;
        // The angle is derived from the same 64 that is stored as frequency.
        pg.angle = AngleMath.computeAngle(64f);
        pg.enabled = true;
        pg.txFrequency = 64f;
        pg.width = 128;
        pg.height = 512;

        // These four gains are read again further down to derive the filter-chain scale array.
        pg.gains[0] = 1e7f;
        pg.gains[1] = 0.66666666e7f;
        pg.gains[2] = 0.5e7f;
        pg.gains[3] = 0.4e7f;

        // All four delays are 502 here, while buildSession uses 512.
        pg.delays[0] = 502;
        pg.delays[1] = 502;
        pg.delays[2] = 502;
        pg.delays[3] = 502;

        pg.scales[0] = 40f;
        pg.scales[1] = 60f;
        pg.scales[2] = 80f;
        pg.scales[3] = 100f;

        pg.clockHz = 4e7f;

        pg.ratios[0] = 4;
        pg.ratios[1] = 6;
        pg.ratios[2] = 8;
        pg.ratios[3] = 10;

        // The gray map is built with 5 here and with 4 in buildSession.
        pg.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gi = new ProfileBuilder.GainParams();

        gi.startIndex = 1;
        gi.endIndex = 2;
        gi.tableCount = 2;
        // variant 3 matches the three variantValues entries set below. buildSession uses 1 with a
        // single entry.
        gi.variant = 3;

        gi.variantValues[0] = 0;
        gi.variantValues[1] = 7;
        gi.variantValues[2] = -7;


        // Each table has four rows of two values each. The secondary table's upper values (20, 25,
        // 30, 40) run lower than the primary's (20, 30, 40, 70).
        gi.primaryTable[0][0] = 10f;
        gi.primaryTable[0][1] = 20f;

        gi.primaryTable[1][0] = 10f;
        gi.primaryTable[1][1] = 30f;

        gi.primaryTable[2][0] = 15f;
        gi.primaryTable[2][1] = 40f;

        gi.primaryTable[3][0] = 15f;
        gi.primaryTable[3][1] = 70f;


        gi.secondaryTable[0][0] = 10f;
        gi.secondaryTable[0][1] = 20f;

        gi.secondaryTable[1][0] = 10f;
        gi.secondaryTable[1][1] = 25f;

        gi.secondaryTable[2][0] = 15f;
        gi.secondaryTable[2][1] = 30f;

        gi.secondaryTable[3][0] = 15f;
        gi.secondaryTable[3][1] = 40f;

        gi.harmonicLow = 6.5f;
        gi.harmonicHigh = 8f;

        ProfileBuilder.BandParams wp = new ProfileBuilder.BandParams();
        wp.minIndex = 1;
        // As with levelCount, each count field below matches the number of array entries set after
        // it: sampleCount 4, order 3, sideCount 4, bandCount 4, weightCount 3, phaseCount 3.
        wp.levelCount = 4;

        wp.levels[0] = 10f;
        wp.levels[1] = 20f;
        wp.levels[2] = 30f;
        wp.levels[3] = 50f;

        wp.spacing = 10;
        wp.minSpacing = 16;
        // 512 / 2 = 256, which matches bs.a and the 256 lines used for modes B and BM.
        wp.midHeight = pg.height / 2;

        wp.maxSpacing = 16;
        wp.maxLimit = 64;

        wp.sampleCount = 4;
        wp.frequencies[0] = 1250;
        wp.frequencies[1] = 1600;
        wp.frequencies[2] = 3200;
        wp.frequencies[3] = 4000;

        wp.ratio = 5f;
        wp.tapCount = 16;
        wp.order = 3;
        wp.offsets[0] = 0;
        wp.offsets[1] = 7;
        wp.offsets[2] = -7;

        wp.sideCount = 4;
        wp.thresholds[0] = 10;
        wp.thresholds[1] = 20;
        wp.thresholds[2] = 30;
        wp.thresholds[3] = 50;
        wp.bandCount = 4;
        wp.bandFrequencies[0] = 1250;
        wp.bandFrequencies[1] = 1600;
        wp.bandFrequencies[2] = 3200;
        wp.bandFrequencies[3] = 4000;
        wp.bandDivider = 8;
        wp.gainScale = 5f;
        wp.weightCount = 3;
        wp.angles[0] = 0;
        wp.angles[1] = 7;
        wp.angles[2] = -7;
        wp.phaseCount = 3;
        wp.tones[0] = 255;
        wp.tones[1] = 128;
        wp.tones[2] = 64;
        wp.enabledA = true;
        wp.enabledB = true;

        // bs.a is read again as the line count of f_256 below.
        ProfileBuilder.BufferParams bs = new ProfileBuilder.BufferParams();
        bs.a = 256;
        bs.b = 128;
        bs.c = 32;
        bs.d = 128;
        bs.e = 32;

        // PageFactory is assigned to a ProfileBuilder variable, so only the fields set here
        // configure it before createPage.
        ProfileBuilder pb = new PageFactory();
        pb.core = pg;
        pb.flagB = true;
        pb.shortSettings = gi;
        pb.simpleMode = true;
        pb.longSettings = wp;
        pb.fullMode = true;
        pb.extraSettings = bs;
        pb.omitBase = true;


        ProbePreset prs = pb.createPage(name);
        // This step requires the COMPOUND node's parent to be a FlagArraySetting; any other parent
        // type makes the cast throw ClassCastException. A missing node or parent skips activation.
        ScanNode node = prs.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting fas = (SettingTypes.FlagArraySetting) node.getParent();
            fas.setActive(true);
        }

        RawDataProcessor2 raw = new RawDataProcessor2();

        ModeTable mp = new ModeTable();

        // B and BM use 256 lines with 0 as the last value; the other modes use width (128)
        // with 32.
        mp.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pg.height, 256, 0);
        mp.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pg.height, 256, 0);
        mp.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pg.height, pg.width, 32);
        mp.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pg.height, pg.width, 32);
        mp.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pg.height, pg.width, 32);
        raw.rawSource = mp;

        // The same CaptureOptions instance backs both byteTransformer and scanSettings.
        CaptureOptions mi = new CaptureOptions();

        raw.byteTransformer = FilterAdapter.of(mi);
        raw.scanSettings = LensProcessor.of(mi);
        raw.pwFilter = new FrameSplitter();
        raw.mapper = new ProbeCommandBuilder();
        raw.biopsyEnhancer = new DelayScheduler(0);

        BeaconSet ct = new BeaconSet();

        // scale[i] = 770000 / gains[i] gives about 0.077, 0.1155, 0.154 and 0.1925 for gains of
        // 1e7, 6.67e6, 5e6 and 4e6.
        float[] scale = new float[4];

        for (int i = 0; i < 4; i++) {
            scale[i] = (float) (770000d / pg.gains[i]);
        }

        // One chain per line count. f_80 uses width (128) and is added without a mode. f_256
        // uses bs.a (256) and is registered for B and BM, matching the mode table.
        FilterChain f_80 = new FilterChain(pg.width,
                pg.height, pg.sampleRate, pg.angle, 7f, scale, 1f);

        FilterChain f_256 = new FilterChain(bs.a,
                pg.height, pg.sampleRate, pg.angle, 7f, scale, 1f);

        // add registers f_80 without a mode, while put ties f_256 to each named mode.
        ct.add(f_80);
        ct.put(f_256, ConfigNode.ImagingMode.MODE_B.toString());
        ct.put(f_256, ConfigNode.ImagingMode.MODE_BM.toString());
        raw.compoundProcessor = ct;

        prs.pipeline = raw;

        return prs;
    }

    /**
     * Preset for channel TRANS_B. It is built the same way as buildWifiSession, but it sets no
     * frequency, skips COMPOUND activation and assigns no compoundProcessor.
     */
    public ProbePreset buildSession(String name) {
        ProfileBuilder.GeneralSettings pg = new ProfileBuilder.GeneralSettings();
        // Unlike buildWifiSession, sampleRate is 10, linear is false and frequency is not set.
        pg.sampleRate = 10f;
        pg.angle = 2.6354473f;
        pg.enabled = false;
        pg.width = 128;
        pg.height = 512;

        pg.gains[0] = 1e7f;
        pg.gains[1] = 0.66666666e7f;
        pg.gains[2] = 0.5e7f;
        pg.gains[3] = 0.4e7f;

        // All four delays are 512 here, against 502 in buildWifiSession.
        pg.delays[0] = 512;
        pg.delays[1] = 512;
        pg.delays[2] = 512;
        pg.delays[3] = 512;

        pg.scales[0] = 40f;
        pg.scales[1] = 60f;
        pg.scales[2] = 80f;
        pg.scales[3] = 100f;

        pg.clockHz = 4e7f;

        pg.ratios[0] = 4;
        pg.ratios[1] = 6;
        pg.ratios[2] = 8;
        pg.ratios[3] = 10;

        pg.grayMap = new TableBuilder(4).build();

        ProfileBuilder.GainParams gi = new ProfileBuilder.GainParams();

        gi.startIndex = 1;
        gi.endIndex = 2;
        gi.tableCount = 2;
        // Only one gain band, so only variantValues[0] is set.
        gi.variant = 1;
        gi.variantValues[0] = 0;

        gi.primaryTable[0][0] = 6f;
        gi.primaryTable[0][1] = 15f;

        gi.primaryTable[1][0] = 12f;
        gi.primaryTable[1][1] = 25f;

        gi.primaryTable[2][0] = 15f;
        gi.primaryTable[2][1] = 30f;

        gi.primaryTable[3][0] = 20f;
        gi.primaryTable[3][1] = 50f;


        gi.secondaryTable[0][0] = 6f;
        gi.secondaryTable[0][1] = 15f;

        gi.secondaryTable[1][0] = 12f;
        gi.secondaryTable[1][1] = 25f;

        gi.secondaryTable[2][0] = 15f;
        gi.secondaryTable[2][1] = 30f;

        gi.secondaryTable[3][0] = 20f;
        gi.secondaryTable[3][1] = 50f;

        gi.harmonicLow = 6.5f;
        gi.harmonicHigh = 8f;

        ProfileBuilder.BandParams wp = new ProfileBuilder.BandParams();
        // minIndex starts at 0 here instead of 1.
        wp.minIndex = 0;
        wp.levelCount = 4;

        wp.levels[0] = 12f;
        wp.levels[1] = 20f;
        wp.levels[2] = 30f;
        wp.levels[3] = 50f;

        wp.spacing = 10;
        wp.minSpacing = 16;
        // Integer division gives 512 / 3 = 170, not the 256 used by buildWifiSession.
        wp.midHeight = pg.height / 3;

        wp.maxSpacing = 16;
        wp.maxLimit = 64;

        wp.sampleCount = 4;
        wp.frequencies[0] = 1250;
        wp.frequencies[1] = 2000;
        wp.frequencies[2] = 3200;
        wp.frequencies[3] = 4000;

        wp.ratio = 8f;
        wp.tapCount = 16;
        // order 1 and weightCount 1 match the single offsets and angles entries set here.
        wp.order = 1;
        wp.offsets[0] = 0;

        wp.sideCount = 4;
        wp.thresholds[0] = 12;
        wp.thresholds[1] = 20;
        wp.thresholds[2] = 30;
        wp.thresholds[3] = 50;
        wp.bandCount = 4;
        wp.bandFrequencies[0] = 1250;
        wp.bandFrequencies[1] = 2000;
        wp.bandFrequencies[2] = 3200;
        wp.bandFrequencies[3] = 4000;
        wp.bandDivider = 8;
        wp.gainScale = 8f;
        wp.weightCount = 1;
        wp.angles[0] = 0;
        wp.phaseCount = 3;
        wp.tones[0] = 255;
        wp.tones[1] = 128;
        wp.tones[2] = 64;
        wp.enabledA = true;
        wp.enabledB = true;

        ProfileBuilder.BufferParams bs = new ProfileBuilder.BufferParams();
        bs.a = 256;
        bs.b = 128;
        bs.c = 32;
        bs.d = 128;
        bs.e = 32;

        ProfileBuilder pb = new PageFactory();
        pb.core = pg;
        pb.flagB = true;
        pb.shortSettings = gi;
        pb.simpleMode = true;
        pb.longSettings = wp;
        pb.fullMode = true;
        pb.extraSettings = bs;
        pb.omitBase = true;

        // No COMPOUND activation follows, unlike buildWifiSession.
        ProbePreset prs = pb.createPage(name);

        RawDataProcessor2 raw = new RawDataProcessor2();

        ModeTable mp = new ModeTable();

        mp.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pg.height, 256, 0);
        mp.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pg.height, 256, 0);
        mp.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pg.height, pg.width, 32);
        mp.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pg.height, pg.width, 32);
        mp.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pg.height, pg.width, 32);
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
        // The preset is named after the channel path extended by the DEFAULT mode's string.
        String scenePath = path + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset prs = buildWifiSession(scenePath);

        SettingGroup scene = prs.probeSettings;

        List<ProbePreset> set = new ArrayList<>();

        set.add(prs);

        // The option wraps a one-preset list. Its first flag is true here and false in buildPathB;
        // apart from the session builder, that is the only difference between the two methods.
        ScanNode node = new Settings2.BuildInPaOption(
                true,
                false,
                set,
                false
        );

        // The preset's settings are registered under the DEFAULT preset key, and this group is
        // then nested under the option node.
        ItemGroup par = new ItemGroup();
        par.putStream(scene, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(par);

        SettingGroup bst = SettingGroup.of(node);

        // The channel keeps its path, the wrapper group built from the option node, and the preset
        // itself.
        return new ProbeChannel(path, bst, prs);
    }


    public ProbeChannel buildPathB(String path) {
        // String concatenation calls toString on the enum, so scenePath has the same form as in
        // buildPathA.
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
