/*
 * Describes a probe whose ids use ProbeType.PROBE_USB. The constructor parses the given string
 * into id, variant and name, builds channel A from two presets and channel B from one compound
 * preset, and then assembles the settings tree. Each preset builder fills a GeneralSettings block,
 * a GainParams block and a BandParams block, hands them to a PageFactory to make a ProbePreset,
 * and then attaches an image pipeline to that preset. buildTree places the channels' settings
 * groups under a channel selector, next to a flag node and a wifi module node. createConnection
 * and createTransport make new session and transport objects on each call, and each session keeps
 * this profile as its state.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * A probe with two transport channels. channels[0] is channel A, with a default preset and a
 * build-in PA preset. channels[1] is channel B, with one compound preset. The constructor fills
 * channels before it builds tree.
 */
public class ProbeProfile extends ProbeBase {

    /**
     * Builds new mode and module nodes on every call, but both channel configs come from channels.
     * So channels must already hold at least two entries, or get(1) throws.
     */
    @Override
    public SettingGroup buildTree() {
        // root gets the channels list and index 0, and the channel selector becomes its child,
        // with channel A's and channel B's settings groups registered under it.
        ModeStates.NotifyingCount root = new ModeStates.NotifyingCount(false, true,  channels, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        root.addChild(channelSelector);
        SettingGroup configA = channels.get(0).settings;
        SettingGroup configB = channels.get(1).settings;
        // The selector keys come from ChannelSelector.ChannelType, while the channel ids built in
        // the constructor use ProbeChannel.TransportKind; these are separate enums.
        channelSelector.putStream(configA, ChannelSelector.ChannelType.TRANS_A.toString());
        channelSelector.putStream(configB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag root2 = new ModeStates.NotifyingFlag(true, true, false);
        // The module node carries the BM23 string, "wifi_modual_bm23", and a tag derived from
        // name, so name must be set before buildTree runs, as the constructor does.
        WifiChannels.WifiModule root3 = new WifiChannels.WifiModule(true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                probeTag(name));
        // The nodes are passed in this order: module node, flag node, then the root that holds the
        // channels.
        SettingGroup sessionConfig = SettingGroup.of(root3, root2, root);
        return sessionConfig;
    }


    /**
     * Expects a space in id. The variant is the char right after the space, and this.id takes
     * everything from two chars further on. For "ABC X-12", index is 3, variant is 'X' and this.id is
     * "UXH12". With no space, index is -1, so variant is the first char and this.id starts at
     * position 2. A too-short id throws StringIndexOutOfBoundsException.
     */
    public ProbeProfile(String id) {
        int index = id.indexOf(" ");
        // The suffix is upper-cased too, so "ABC x-1a" gives "UXH1A".
        this.id = ("UXH" + id.substring(index+3)).toUpperCase();
        model = "UX-8HS";
        // charAt is not upper-cased, so "ABC x-1a" yields variant 'x' while id holds "UXH1A".
        variant = id.charAt(index+1);
        name = id;
        ProbeBase.ProbeType probeType = ProbeBase.ProbeType.PROBE_USB;
        // getId here returns the id parsed above, so these lines must stay after that assignment;
        // id1 and id2 differ only in the transport suffix, and the preset ids later extend them
        // with a mode name.
        String id1 = probeType+"."+getId() +"."+ProbeChannel.TransportKind.TRANS_A.toString();
        String id2 = probeType+"."+getId() +"."+ProbeChannel.TransportKind.TRANS_B.toString();

        // Both builders create their presets and pipelines at once, so all three presets exist
        // when the constructor returns.
        ProbeChannel p1 = buildDualSession(id1);
        ProbeChannel p2 = buildSingleSession(id2);
        channels = new ArrayList<>();
        // The add order fixes the indices that buildTree reads.
        channels.add(p1);
        channels.add(p2);


        // Must stay after channels is filled, because buildTree reads channels.get(0) and
        // channels.get(1).
        tree = buildTree();

    }

    @Override
    public BaseDevice createConnection(Transport conn){
        // The view gets its own tree from a new buildTree call, not the tree field.
        ScanSession session = new ScanSession(conn);
        // The fresh tree still holds the same channel settings groups as the tree field, because
        // buildTree reuses the ones in channels.
        NodeRegistry registry = NodeRegistry.fromTree(this.buildTree());
        session.setNodeTree(registry);
        ConfigHolder mapper = ConfigHolder.create();
        // By Java scoping, GainCurve here resolves to the nested class below, not to the
        // wifi.probe interface of the same name.
        GainCurve curve = new GainCurve();
        mapper.gainCurve = curve;
        session.setDataHandler(mapper);
        // The session keeps this profile as its state, so one profile can back several sessions
        // made by repeated calls.
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Each call creates a new ProbeConnection and a new DeviceProfile, and sets the
        // DeviceProfile as the connection's transport.
        ProbeConnection probeConnection = new ProbeConnection();
        DeviceProfile conn = new DeviceProfile();
        probeConnection.setTransport(conn);
        return probeConnection;
    }


    public static class GainCurve implements wifi.probe.GainCurve {
        // Only key 1 has an offset, picked by the low nibble of the second argument.
        @Override
        public float gainAt(int key, int frequency){
            // Only the low four bits count: 19 & 0xF = 3 gives -7.0 and 17 & 0xF = 1 gives 7.0 for
            // key 1.
            int d = frequency & 0xF;
            if (key == 1){
                if (d==3) return -7.0f;
                if (d==1) return 7.0f;
            }
            // Any key other than 1, and key 1 with any other nibble, gets no offset. The ±7 values
            // equal the 7 and -7 among the compound preset's variantValues.
            return 0.0f;
        }
    }

    /**
     * Default-mode preset for channel A. In all three presets each gains entry equals clockHz /
     * ratios[i]. Here that is 40000000 / 9 ≈ 4444444.4 (stored as 4444445f), / 16 = 2500000, / 24 ≈
     * 1666666.7 and / 31 ≈ 1290322.6. Change a ratio and its gain together.
     */
    public ProbePreset buildPresetA(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        // sampleRate is 45 here, 0 in the build-in PA preset and 100000 in the compound preset.
        presetA.sampleRate = 45.0f;
        presetA.angle = 1.0454522f;
        presetA.enabled = false;
        // width and height also feed ModeTable.create and midHeight below, so changing them
        // changes those values as well.
        presetA.width = 192;
        presetA.height = 512;
        presetA.gains[0] = 4444445.0f;
        presetA.gains[1] = 2500000.0f;
        presetA.gains[2] = 1666666.6666666667f;
        presetA.gains[3] = 1290322.5806451612f;
        // All four delays are 512 in both channel A presets; the compound preset uses 502.
        presetA.delays[0] = 512;
        presetA.delays[1] = 512;
        presetA.delays[2] = 512;
        presetA.delays[3] = 512;
        presetA.scales[0] = 90.0f;
        presetA.scales[1] = 160.0f;
        presetA.scales[2] = 240.0f;
        presetA.scales[3] = 305.0f;
        presetA.clockHz = 40000000.0f;
        presetA.ratios[0] = 9;
        presetA.ratios[1] = 16;
        presetA.ratios[2] = 24;
        presetA.ratios[3] = 31;
        // Each preset builds its own gray map from TableBuilder(5).
        presetA.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        // startIndex and endIndex are both 1 in channel A; the compound preset uses 0 and 1.
        gainParams1.startIndex = 1;
        gainParams1.endIndex = 1;
        // The same four values recur in secondaryTable, levels and thresholds below.
        gainParams1.primaryTable[0][0] = 40.0f;
        gainParams1.primaryTable[1][0] = 60.0f;
        gainParams1.primaryTable[2][0] = 80.0f;
        gainParams1.primaryTable[3][0] = 100.0f;
        // Only column 0 of each table is filled, matching tableCount = 1.
        gainParams1.tableCount = 1;
        gainParams1.secondaryTable[0][0] = 40.0f;
        gainParams1.secondaryTable[1][0] = 60.0f;
        gainParams1.secondaryTable[2][0] = 80.0f;
        gainParams1.secondaryTable[3][0] = 100.0f;
        gainParams1.variant = 1;
        // One variantValues entry pairs with variant = 1. The compound preset pairs variant = 3
        // with three entries.
        gainParams1.variantValues[0] = 0;
        // harmonicLow and harmonicHigh are 3.2 and 4.0 in both channel A presets, and 7.5 and 10.0
        // in the compound preset.
        gainParams1.harmonicLow = 3.2f;
        gainParams1.harmonicHigh = 4.0f;

        ProfileBuilder.BandParams bandParams1 = new ProfileBuilder.BandParams();
        bandParams1.minIndex = 1;
        // levelCount 4 matches the four levels that follow.
        bandParams1.levelCount = 4;
        bandParams1.levels[0] = 40.0f;
        bandParams1.levels[1] = 60.0f;
        bandParams1.levels[2] = 80.0f;
        bandParams1.levels[3] = 100.0f;
        bandParams1.spacing = 20;
        bandParams1.minSpacing = 16;
        // Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, with the fraction dropped.
        bandParams1.midHeight = presetA.height * 2 / 5;
        bandParams1.maxSpacing = 16;
        // maxLimit is 64 here and in the compound preset, and 48 in the build-in PA preset.
        bandParams1.maxLimit = 64;
        // sampleCount 4 matches the four frequencies that follow.
        bandParams1.sampleCount = 4;
        bandParams1.frequencies[0] = 1250;
        bandParams1.frequencies[1] = 1600;
        bandParams1.frequencies[2] = 2500;
        bandParams1.frequencies[3] = 3200;
        bandParams1.ratio = 2.5f;
        bandParams1.tapCount = 16;
        // order = 1 goes with the single offsets[0] entry, as weightCount = 1 goes with angles[0].
        bandParams1.order = 1;
        bandParams1.offsets[0] = 0;
        // sideCount 4 matches the four thresholds, which repeat the levels as integers.
        bandParams1.sideCount = 4;
        bandParams1.thresholds[0] = 40;
        bandParams1.thresholds[1] = 60;
        bandParams1.thresholds[2] = 80;
        bandParams1.thresholds[3] = 100;
        bandParams1.bandCount = 4;
        // The bandFrequencies match frequencies one for one here, and bandCount = 4 matches the four
        // bandFrequencies filled.
        bandParams1.bandFrequencies[0] = 1250;
        bandParams1.bandFrequencies[1] = 1600;
        bandParams1.bandFrequencies[2] = 2500;
        bandParams1.bandFrequencies[3] = 3200;
        bandParams1.bandDivider = 8;
        bandParams1.gainScale = 2.5f;
        bandParams1.weightCount = 1;
        bandParams1.angles[0] = 0;
        // phaseCount 3 matches the three tones 255, 128 and 64, which are the same in all three
        // presets.
        bandParams1.phaseCount = 3;
        bandParams1.tones[0] = 255;
        bandParams1.tones[1] = 128;
        bandParams1.tones[2] = 64;
        // enabledB is false in both channel A presets and true only in the compound preset.
        bandParams1.enabledA = true;
        bandParams1.enabledB = false;

        // Every field is assigned before createPage is called, and the pipeline is attached
        // afterwards to the preset it returns.
        PageFactory page1 = new PageFactory();
        page1.core = presetA;
        page1.flagB = true;

        page1.shortSettings = gainParams1;
        page1.simpleMode = true;

        page1.longSettings = bandParams1;
        page1.fullMode = true;

        ProbePreset p = page1.createPage(idNode);

        ImageRenderer imageRenderer1 = new ImageRenderer();
        // ModeTable gets height 512, width 192 and 32, read from presetA so that it follows those
        // fields.
        imageRenderer1.source = ModeTable.create(presetA.height, presetA.width, 32);
        CaptureOptions captureOptions1 = new CaptureOptions();
        captureOptions1.rows = 2;
        captureOptions1.cols = 2;
        captureOptions1.configure(false, -1);
        // enabled is assigned after configure, so it ends up false whatever configure set.
        captureOptions1.enabled = false;
        // sink and camera both wrap the same captureOptions object.
        imageRenderer1.sink = FilterAdapter.of(captureOptions1);
        imageRenderer1.camera = LensProcessor.of(captureOptions1);
        imageRenderer1.output = new FrameSplitter();
        imageRenderer1.filter = new ByteSource();
        // DelayScheduler(1) is used here and in the compound preset, and DelayScheduler(0) in the
        // build-in PA preset.
        imageRenderer1.scanConverter = new DelayScheduler(1);
        p.pipeline = imageRenderer1;
        return p;
    }

    /**
     * Build-in PA preset for channel A. It has width 128 instead of 192 and sampleRate 0. Its ratios are
     * 9, 12, 16 and 20, so the gains include 40000000 / 12 ≈ 3333333.3 and 40000000 / 20 =
     * 2000000.
     */
    public ProbePreset buildPresetB(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        presetA.sampleRate = 0.0f;
        presetA.angle = 1.4835298f;
        presetA.enabled = false;
        presetA.width = 128;
        presetA.height = 512;
        presetA.gains[0] = 4444445.0f;
        presetA.gains[1] = 3333333.3333333335f;
        presetA.gains[2] = 2500000.0f;
        presetA.gains[3] = 2000000.0f;
        presetA.delays[0] = 512;
        presetA.delays[1] = 512;
        presetA.delays[2] = 512;
        presetA.delays[3] = 512;
        presetA.scales[0] = 90.0f;
        // The scales 90, 120, 160 and 200 sit at the same indices as the ratios 9, 12, 16 and 20.
        presetA.scales[1] = 120.0f;
        presetA.scales[2] = 160.0f;
        presetA.scales[3] = 200.0f;
        presetA.clockHz = 40000000.0f;
        presetA.ratios[0] = 9;
        presetA.ratios[1] = 12;
        presetA.ratios[2] = 16;
        presetA.ratios[3] = 20;
        presetA.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        gainParams1.startIndex = 1;
        gainParams1.endIndex = 1;
        // The values come in equal pairs, 50, 50, 80 and 80, and repeat in secondaryTable, levels
        // and thresholds.
        gainParams1.primaryTable[0][0] = 50.0f;
        gainParams1.primaryTable[1][0] = 50.0f;
        gainParams1.primaryTable[2][0] = 80.0f;
        gainParams1.primaryTable[3][0] = 80.0f;
        gainParams1.tableCount = 1;
        gainParams1.secondaryTable[0][0] = 50.0f;
        gainParams1.secondaryTable[1][0] = 50.0f;
        gainParams1.secondaryTable[2][0] = 80.0f;
        gainParams1.secondaryTable[3][0] = 80.0f;
        gainParams1.variant = 1;
        gainParams1.variantValues[0] = 0;
        gainParams1.harmonicLow = 3.2f;
        gainParams1.harmonicHigh = 4.0f;

        ProfileBuilder.BandParams bandParams1 = new ProfileBuilder.BandParams();
        bandParams1.minIndex = 1;
        bandParams1.levelCount = 4;
        bandParams1.levels[0] = 50.0f;
        bandParams1.levels[1] = 50.0f;
        bandParams1.levels[2] = 80.0f;
        bandParams1.levels[3] = 80.0f;
        bandParams1.spacing = 20;
        bandParams1.minSpacing = 16;
        // This is still 204, since height is 512 as in the default preset.
        bandParams1.midHeight = presetA.height * 2 / 5;
        bandParams1.maxSpacing = 16;
        // maxLimit 48 equals the 48 passed to configure below.
        bandParams1.maxLimit = 48;
        bandParams1.sampleCount = 4;
        // These frequencies run from 2000 to 5000, higher than the default preset's 1250 to 3200.
        bandParams1.frequencies[0] = 2000;
        bandParams1.frequencies[1] = 3200;
        bandParams1.frequencies[2] = 4000;
        bandParams1.frequencies[3] = 5000;
        bandParams1.ratio = 2.5f;
        bandParams1.tapCount = 16;
        bandParams1.order = 1;
        bandParams1.offsets[0] = 0;
        bandParams1.sideCount = 4;
        bandParams1.thresholds[0] = 50;
        bandParams1.thresholds[1] = 50;
        bandParams1.thresholds[2] = 80;
        bandParams1.thresholds[3] = 80;
        bandParams1.bandCount = 4;
        // Unlike the default preset, bandFrequencies differ from frequencies: 2500 appears in
        // place of 5000, and the list ends at 4000.
        bandParams1.bandFrequencies[0] = 2000;
        bandParams1.bandFrequencies[1] = 2500;
        bandParams1.bandFrequencies[2] = 3200;
        bandParams1.bandFrequencies[3] = 4000;
        bandParams1.bandDivider = 8;
        bandParams1.gainScale = 2.5f;
        bandParams1.weightCount = 1;
        bandParams1.angles[0] = 0;
        bandParams1.phaseCount = 3;
        bandParams1.tones[0] = 255;
        bandParams1.tones[1] = 128;
        bandParams1.tones[2] = 64;
        bandParams1.enabledA = true;
        bandParams1.enabledB = false;

        PageFactory page1 = new PageFactory();
        page1.core = presetA;
        page1.flagB = true;

        page1.shortSettings = gainParams1;
        page1.simpleMode = true;

        page1.longSettings = bandParams1;
        page1.fullMode = true;

        ProbePreset p = page1.createPage(idNode);

        ImageRenderer pipeline2 = new ImageRenderer();
        pipeline2.source = ModeTable.create(presetA.height, presetA.width, 32);
        CaptureOptions captureOptions2 = new CaptureOptions();
        captureOptions2.rows = 2;
        // Three columns and mode 1 here, against two columns in the other presets.
        captureOptions2.cols = 3;
        captureOptions2.mode = 1;
        captureOptions2.configure(true, 48);
        // This is the only preset that ends with enabled true; because it is assigned after
        // configure, true is the final value.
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
     * The only preset of channel B. With clockHz 40000000 and ratios 2, 4, 6 and 10, the gains
     * are 20000000, 10000000, ≈6666666.7 and 4000000.
     */
    public ProbePreset buildCompoundPreset(String idNode) {
        ProfileBuilder.GeneralSettings presetA = new ProfileBuilder.GeneralSettings();
        presetA.sampleRate = 100000.0f;
        // angle is derived from the same 31.68 literal that is set as frequency two lines below.
        // Change both together.
        presetA.angle = AngleMath.computeAngle(31.68f);
        presetA.enabled = true;
        presetA.txFrequency = 31.68f;
        presetA.width = 192;
        presetA.height = 512;
        presetA.gains[0] = 20000000.0f;
        presetA.gains[1] = 10000000.0f;
        presetA.gains[2] = 6666666.666666666f;
        presetA.gains[3] = 4000000.0f;
        // Delays are 502 here, against 512 in channel A.
        presetA.delays[0] = 502;
        presetA.delays[1] = 502;
        presetA.delays[2] = 502;
        presetA.delays[3] = 502;
        presetA.scales[0] = 20.0f;
        presetA.scales[1] = 40.0f;
        presetA.scales[2] = 60.0f;
        presetA.scales[3] = 100.0f;
        presetA.clockHz = 40000000.0f;
        presetA.ratios[0] = 2;
        presetA.ratios[1] = 4;
        presetA.ratios[2] = 6;
        presetA.ratios[3] = 10;
        presetA.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams1 = new ProfileBuilder.GainParams();
        // startIndex is 0 and tableCount is 2 here, but as in channel A only column 0 of each
        // table is filled.
        gainParams1.startIndex = 0;
        gainParams1.endIndex = 1;
        gainParams1.primaryTable[0][0] = 6.0f;
        gainParams1.primaryTable[1][0] = 10.0f;
        gainParams1.primaryTable[2][0] = 20.0f;
        gainParams1.primaryTable[3][0] = 30.0f;
        gainParams1.tableCount = 2;
        gainParams1.secondaryTable[0][0] = 6.0f;
        gainParams1.secondaryTable[1][0] = 10.0f;
        gainParams1.secondaryTable[2][0] = 20.0f;
        gainParams1.secondaryTable[3][0] = 30.0f;
        gainParams1.harmonicLow = 7.5f;
        gainParams1.harmonicHigh = 10.0f;
        // Three variantValues follow, as variant says: 0, 7 and -7.
        gainParams1.variant = 3;
        gainParams1.variantValues[0] = 0;
        gainParams1.variantValues[1] = 7;
        gainParams1.variantValues[2] = -7;

        ProfileBuilder.BandParams bandParams2 = new ProfileBuilder.BandParams();
        // minIndex 0 lines up with startIndex 0 above, as both are 1 in channel A.
        bandParams2.minIndex = 0;
        bandParams2.levelCount = 4;
        bandParams2.levels[0] = 10.0f;
        bandParams2.levels[1] = 15.0f;
        bandParams2.levels[2] = 25.0f;
        bandParams2.levels[3] = 35.0f;
        // spacing is 10, half the 20 used in channel A.
        bandParams2.spacing = 10;
        bandParams2.minSpacing = 16;
        // Half the height here, 512 / 2 = 256, unlike the 2 / 5 midHeight of the other presets.
        bandParams2.midHeight = presetA.height / 2;
        bandParams2.maxSpacing = 16;
        bandParams2.maxLimit = 64;
        bandParams2.sampleCount = 4;
        bandParams2.frequencies[0] = 1250;
        bandParams2.frequencies[1] = 2000;
        bandParams2.frequencies[2] = 3200;
        bandParams2.frequencies[3] = 4000;
        // ratio and gainScale are equal in every preset: 5.0 here and 2.5 in channel A.
        bandParams2.ratio = 5.0f;
        bandParams2.tapCount = 16;
        // order = 5 matches the five offsets below, as weightCount = 5 matches the five angles.
        bandParams2.order = 5;
        // The offsets are symmetric around 0, with 7 and 12 each appearing with both signs.
        bandParams2.offsets[0] = 0;
        bandParams2.offsets[1] = 7;
        bandParams2.offsets[2] = 12;
        bandParams2.offsets[3] = -7;
        bandParams2.offsets[4] = -12;
        bandParams2.sideCount = 4;
        // The thresholds repeat the levels 10, 15, 25 and 35 as integers.
        bandParams2.thresholds[0] = 10;
        bandParams2.thresholds[1] = 15;
        bandParams2.thresholds[2] = 25;
        bandParams2.thresholds[3] = 35;
        // bandCount = 8 matches the eight bandFrequencies. bandFrequencies[4..7] are [0..3] doubled, e.g. 1250 *
        // 2 = 2500 and 4000 * 2 = 8000.
        bandParams2.bandCount = 8;
        bandParams2.bandFrequencies[0] = 1250;
        bandParams2.bandFrequencies[1] = 2000;
        bandParams2.bandFrequencies[2] = 3200;
        bandParams2.bandFrequencies[3] = 4000;
        bandParams2.bandFrequencies[4] = 2500;
        bandParams2.bandFrequencies[5] = 4000;
        bandParams2.bandFrequencies[6] = 6400;
        bandParams2.bandFrequencies[7] = 8000;
        bandParams2.bandDivider = 8;
        bandParams2.gainScale = 5.0f;
        bandParams2.weightCount = 5;
        // The angles repeat the offsets exactly.
        bandParams2.angles[0] = 0;
        bandParams2.angles[1] = 7;
        bandParams2.angles[2] = 12;
        bandParams2.angles[3] = -7;
        bandParams2.angles[4] = -12;
        bandParams2.phaseCount = 3;
        bandParams2.tones[0] = 255;
        bandParams2.tones[1] = 128;
        bandParams2.tones[2] = 64;
        bandParams2.enabledA = true;
        bandParams2.enabledB = true;

        PageFactory page1 = new PageFactory();
        page1.core = presetA;
        page1.flagB = true;

        page1.shortSettings = gainParams1;
        page1.simpleMode = true;

        page1.longSettings = bandParams2;
        page1.fullMode = true;

        // The COMPOUND lookup below reads the settings this call produces, so it must come after
        // createPage.
        ProbePreset p = page1.createPage(idNode);

        // The key is the string "compound"; a null result skips the activation below.
        ScanNode switchNode = p.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());

        // Both checks guard the cast, and a parent that is not a FlagArraySetting would make the
        // cast throw ClassCastException.
        if (switchNode!= null && switchNode.getParent()!=null ){
            ((SettingTypes.FlagArraySetting) switchNode.getParent()).setActive(true);
        }


        ImageRenderer imageRenderer = new ImageRenderer();
        imageRenderer.source = ModeTable.create(presetA.height, presetA.width, 32);
        // Only cols is set and configure is never called, so the other options keep their
        // defaults.
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.cols = 2;
        imageRenderer.sink= FilterAdapter.of(captureOptions);
        imageRenderer.camera = LensProcessor.of(captureOptions);
        imageRenderer.output = new FrameSplitter();
        imageRenderer.filter = new ByteSource();
        imageRenderer.scanConverter = new DelayScheduler(1);
        // Unlike the channel A pipelines, this renderer also gets a compounder: a BeaconSet that
        // holds one FilterChain.
        BeaconSet pipeline = new BeaconSet();

        float[] sTable = new float[4];
        // The bound of 4 matches the four gains set above, all nonzero. For example, 770000
        // / 20000000 = 0.0385 and 770000 / 4000000 = 0.1925.
        for(int i = 0; i < 4; i++){
            // Worked in double and then cast: 770000 / 10000000 = 0.077 and 770000 / 6666666.7 ≈
            // 0.1155.
            sTable[i] = (float) (770000.0/presetA.gains[i]);
        }
        // FilterChain reads width 192, height 512, sampleRate 100000 and the computed angle from
        // presetA, so it must be built after those fields are set.
        FilterChain chain = new FilterChain(presetA.width, presetA.height,
                presetA.sampleRate, presetA.angle, 7.0f, sTable, 1.0f);
        pipeline.add(chain);
        imageRenderer.compounder = pipeline;
        p.pipeline = imageRenderer;
        return p;
    }


    /**
     * Builds channel A from the default and build-in PA presets, each under idNode extended with
     * its mode name.
     */
    public ProbeChannel buildDualSession(String idNode) {
        // idb holds the DEFAULT id and ida holds the BUILD_IN_PA id, and each one goes to the
        // matching builder.
        String idb = idNode + "." + ProbePreset.Mode.DEFAULT.toString();
        String ida = idNode + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset g1 = buildPresetA(idb);
        ProbePreset g2 = buildPresetB(ida);
        SettingGroup n1 = g1.probeSettings;
        SettingGroup n2 = g2.probeSettings;
        // Both the items list and the ItemGroup keys pair g1 with DEFAULT and g2 with BUILD_IN_PA.
        List<ProbePreset> items = new ArrayList<>();
        items.add(g1);
        items.add(g2);
        // The first flag is true here and false in the single-preset channel.
        Settings2.BuildInPaOption node = new Settings2.BuildInPaOption(true, false, items, false);
        ItemGroup it1 = new ItemGroup();
        it1.putStream(n1, ItemGroup.PresetKey.DEFAULT.toString());
        it1.putStream(n2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        node.addChild(it1);
        SettingGroup prefs = SettingGroup.of(node);
        // The channel keeps both the wrapped settings and the two presets.
        return new ProbeChannel(idNode, prefs, g1, g2);
    }

    public ProbeChannel buildSingleSession(String idNode) {
        // String concatenation calls toString on the mode, so this id has the same form as the
        // ones built in buildDualSession.
        ProbePreset g1 = buildCompoundPreset(idNode+ "." + ProbePreset.Mode.DEFAULT);
        SettingGroup n1 = g1.probeSettings;
        List<ProbePreset> items = new ArrayList<>();
        items.add(g1);
        Settings2.BuildInPaOption node = new Settings2.BuildInPaOption(false, false, items, false);
        ItemGroup it1 = new ItemGroup();
        it1.putStream(n1, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(it1);
        SettingGroup prefs = SettingGroup.of(node);
        // ProbeChannel gets one preset here, against two in buildDualSession.
        return new ProbeChannel(idNode, prefs, g1);
    }
}
