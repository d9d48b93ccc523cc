/*
 * Describes a Wi-Fi probe with five channels. The constructor parses a raw name into id, model and
 * variant, builds the channel list through buildProbes, and then assembles the top settings tree
 * with buildTree. Each channel wraps one or two ProbePresets from a profile builder. A profile
 * builder fills GeneralSettings, GainParams and BandParams, hands them to a PageFactory and
 * attaches an ImageProcessor pipeline. createConnection wires a ScanSession to a fresh tree, a
 * StatusParser that decodes four-byte status frames, and an OffsetProvider gain curve. The
 * constructor order matters, because buildProbes calls getId and buildTree reads name and
 * channels.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi probe device offering five transducer channels.
 */
public class WifiDevice extends ProbeBase {

    /**
     * Derives the fields from rawName around its first space. For "ab cd1234" the space is at
     * index 2, so variant is 'c' and id is "XRC" plus everything from index 5, giving "XRC1234".
     * With no space the index is -1, so variant is the first character and the id part starts at
     * index 2. If rawName has fewer than spaceIndex + 3 characters, substring throws
     * StringIndexOutOfBoundsException.
     */
    public WifiDevice(String rawName) {
        // indexOf finds only the first space, so any later space stays in the id part. For "ab cd
        // 12", substring(5) is " 12", giving id "XRC 12" and variant 'c'.
        int spaceIndex = rawName.indexOf(" ");
        id = ("XRC" + rawName.substring(spaceIndex + 3)).toUpperCase();
        model = "XR-2C";
        variant = rawName.charAt(spaceIndex + 1);
        // name must be set before buildTree runs, because buildTree passes it to
        // ProbeBase.probeTag.
        name = rawName;
        // channels must be built before tree, because buildTree reads the first five entries of
        // this.channels.
        channels = buildProbes();
        tree = buildTree();
    }

    /**
     * Wraps the one DEFAULT preset from buildShortRangeProfile into a channel. The preset id is
     * the channel id, a dot and the DEFAULT mode name. The preset's settings go into an ItemGroup
     * under the DEFAULT preset key, and that group hangs under a BuildInPaOption root listing the
     * same preset. SettingGroup.of(root) becomes the channel settings, which buildTree later
     * places under the selector.
     */
    public ProbeChannel buildShortRange(String id) {
        ProbePreset preset = buildShortRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        // The first flag is false for each single-preset channel. buildDualBand passes true with
        // its two-preset list.
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    /**
     * Repeats the buildShortRange steps with the preset from buildMediumRangeProfile. buildProbes
     * uses it for channel B.
     */
    public ProbeChannel buildMediumRange(String id) {
        ProbePreset preset = buildMediumRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    /**
     * Repeats the buildShortRange steps with the preset from buildLongRangeProfile. buildProbes
     * uses it for channel C.
     */
    public ProbeChannel buildLongRange(String id) {
        ProbePreset preset = buildLongRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    /**
     * Repeats the buildShortRange steps with the preset from buildExtendedRangeProfile.
     * buildProbes uses it for channel D.
     */
    public ProbeChannel buildExtendedRange(String id) {
        ProbePreset preset = buildExtendedRangeProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup s = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset);
        return probeChannel;
    }

    /**
     * Builds channel E with two presets: id1 ends in the DEFAULT mode name and comes from
     * buildDualBandProfile, and id2 ends in BUILD_IN_PA and comes from buildScanningProfile. Both
     * settings groups share one ItemGroup, each under its own preset key.
     */
    public ProbeChannel buildDualBand(String id) {
        String id1 = id + "." + ProbePreset.Mode.DEFAULT.toString();
        String id2 = id + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset preset1 = buildDualBandProfile(id1);
        ProbePreset preset2 = buildScanningProfile(id2);
        SettingGroup s1 = preset1.probeSettings;
        SettingGroup s2 = preset2.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset1);
        presets.add(preset2);
        // Keep three orders aligned: the list, the ItemGroup keys and the ProbeChannel arguments
        // all put the DEFAULT preset first and the BUILD_IN_PA preset second.
        ScanNode root = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(s1, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(s2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        root.addChild(itemGroup);
        SettingGroup probeSettings = SettingGroup.of(root);
        ProbeChannel probeChannel = new ProbeChannel(id, probeSettings, preset1, preset2);
        return probeChannel;
    }

    /**
     * Builds the top settings tree: module settings, a live-image option, and a transducer root
     * whose channel selector holds each channel's settings. this.channels must hold at least five
     * channels in A to E order, or get throws IndexOutOfBoundsException. Each call returns a new
     * tree, and createConnection calls this again instead of reusing tree.
     */
    @Override
    public SettingGroup buildTree() {
        // This option receives the same channel list whose settings groups are placed under the
        // selector below.
        ScanNode root = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector channelSelectorSetting = new ChannelSelector();
        root.addChild(channelSelectorSetting);
        SettingGroup transAParams = channels.get(0).settings;
        SettingGroup transBParams = channels.get(1).settings;
        SettingGroup transCParams = channels.get(2).settings;
        SettingGroup transDParams = channels.get(3).settings;
        SettingGroup transEParams = channels.get(4).settings;
        // Each selector key pairs with one list index: TRANS_A takes index 0 (short range) and
        // TRANS_E takes index 4 (dual band). This follows the add order in buildProbes.
        channelSelectorSetting.putStream(transAParams, ChannelSelector.ChannelType.TRANS_A.toString());
        channelSelectorSetting.putStream(transBParams, ChannelSelector.ChannelType.TRANS_B.toString());
        channelSelectorSetting.putStream(transCParams, ChannelSelector.ChannelType.TRANS_C.toString());
        channelSelectorSetting.putStream(transDParams, ChannelSelector.ChannelType.TRANS_D.toString());
        channelSelectorSetting.putStream(transEParams, ChannelSelector.ChannelType.TRANS_E.toString());
        Settings2.LiveOption imageOutputOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule moduleSettings = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name));
        // The returned group lists the module node, then the live option, then the transducer
        // root.
        SettingGroup commonSettings = SettingGroup.of(moduleSettings, imageOutputOption, root);
        return commonSettings;
    }

    @Override
    public BaseDevice createConnection(Transport std) {
        // The session gets a tree built by a new buildTree call. That tree is a separate object
        // from this.tree, but it holds the same channel settings groups, because buildTree reads
        // them from this.channels.
        ScanSession sess = new ScanSession(std);
        sess.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        // The data handler is a StatusParser with settings disabled. Its gain curve gives +7 for
        // level 0x81 and -7 for 0x83, the same magnitudes that AngleSlotMapper maps to slots 1 and
        // 3.
        ConfigHolder reader = StatusParser.createPlain();
        reader.gainCurve = new OffsetProvider();
        sess.setDataHandler(reader);
        // setState receives this device after the node tree and the data handler are attached.
        sess.setState(this);
        return sess;
    }

    @Override
    public ByteUtils createCodec() {
        // Each call returns a new ControlPacketBuilder with a new AngleSlotMapper codec, so each
        // range profile gets its own instance. The dual-band and scanning profiles build
        // ControlPacketBuilder directly and assign no codec.
        ByteUtils pb = new ControlPacketBuilder();
        pb.codec = new AngleSlotMapper();
        return pb;
    }

    @Override
    public Transport createTransport() {
        // Each call returns a new transport object, not a shared one.
        return new ProbeConnection2();
    }

    /**
     * Each channel id is the PROBE_WIFI type, getId() and the transport kind joined by dots.
     * buildTree reads indices 0 to 4 of this list, so the A to E order must be kept.
     */
    public List<ProbeChannel> buildProbes() {
        // getId is called here, which is why the constructor assigns id before it calls
        // buildProbes. With id "XRC1234", each channel id joins the PROBE_WIFI name, "XRC1234" and
        // the transport kind name with dots.
        String idA = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idB = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        String idC = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_C.toString();
        String idD = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_D.toString();
        String idE = ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_E.toString();
        // Channel A uses short range, B medium, C long, D extended and E dual band. Only E carries
        // two presets.
        ProbeChannel transA = buildShortRange(idA);
        ProbeChannel transB = buildMediumRange(idB);
        ProbeChannel transC = buildLongRange(idC);
        ProbeChannel transD = buildExtendedRange(idD);
        ProbeChannel transE = buildDualBand(idE);
        List<ProbeChannel> probes = new ArrayList<>();
        probes.add(transA);
        probes.add(transB);
        probes.add(transC);
        probes.add(transD);
        probes.add(transE);
        return probes;
    }

    // ==================== Profile Builders ====================

    public ProbePreset buildShortRangeProfile(String id) {
        // Fills GeneralSettings, GainParams and BandParams and passes them to a PageFactory as
        // core, shortSettings and longSettings, with flagB, simpleMode and fullMode set true. It
        // then activates the compound image node's parent if one exists and attaches an image
        // pipeline. The other five profile builders follow the same outline with different values.
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 60.0f;
        gs.angle = 1.0471975512f;
        gs.enabled = false;
        gs.width = 160;
        gs.height = 512;
        // In every profile, each gain equals clockHz divided by the ratio at the same index. Here
        // 40000000 / 9 ≈ 4444444.5, / 16 = 2500000, / 22 ≈ 1818181.9 and / 31 ≈ 1290322.6. Change
        // a ratio and its gain together.
        gs.gains[0] = 4.4444445E06f;
        gs.gains[1] = 2500000.0f;
        gs.gains[2] = 1.8181819E06f;
        gs.gains[3] = 1290322.6f;
        // Delays are 512 here and in the long, dual-band and scanning profiles. They are 502 in
        // the medium and extended profiles, the two that set enabled true and assign txFrequency.
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 90.0f;
        gs.scales[1] = 160.0f;
        gs.scales[2] = 220.0f;
        gs.scales[3] = 305.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 9;
        gs.ratios[1] = 16;
        gs.ratios[2] = 22;
        gs.ratios[3] = 31;
        // Every profile builds its grayMap from a TableBuilder constructed with 5.
        TableBuilder td = new TableBuilder(5);
        gs.grayMap = td.build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // count = 1 fills only column 0 of primaryTable, while the profiles with count = 2 fill
        // columns 0 and 1. tableCount works the same way for secondaryTable.
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 30.0f;
        gp.primaryTable[1][0] = 60.0f;
        gp.primaryTable[2][0] = 80.0f;
        gp.primaryTable[3][0] = 100.0f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 30.0f;
        gp.secondaryTable[1][0] = 60.0f;
        gp.secondaryTable[2][0] = 80.0f;
        gp.secondaryTable[3][0] = 100.0f;
        // variant equals the number of variantValues written after it. Profiles with three
        // offsets use 0, 7 and -7.
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;

        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 5.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();

        bp.minIndex = 1;
        bp.levelCount = 4;
        // In every profile, levels match thresholds entry for entry: floats here and ints in
        // thresholds. Keep the two equal when tuning.
        bp.levels[0] = 30.0f;
        bp.levels[1] = 60.0f;
        bp.levels[2] = 80.0f;
        bp.levels[3] = 100.0f;
        bp.spacing = 10;
        bp.minSpacing = 16;
        // Integer division gives 512 / 3 = 170. Medium and extended use height / 2 = 256. Dual
        // band and scanning use height * 2 / 5 = 1024 / 5 = 204, because the multiplication runs
        // first.
        bp.midHeight = gs.height / 3;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.frequencies[0] = 1000;
        bp.frequencies[1] = 1250;
        bp.frequencies[2] = 1600;
        bp.frequencies[3] = 2500;
        // In every profile, ratio equals gainScale (2.5 here).
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 3;
        // offsets, angles and gp.variantValues all hold 0, 7 and -7 here, and order and
        // weightCount both give their count of 3.
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = -7;
        bp.sideCount = 4;
        bp.thresholds[0] = 30;
        bp.thresholds[1] = 60;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 100;
        bp.bandCount = 4;
        // Here bandFrequencies differ from frequencies (1250 to 2500 against 1000 to 2500). The
        // medium, long and extended profiles write the same eight values into both arrays.
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2000;
        bp.bandFrequencies[3] = 2500;
        bp.bandDivider = 8;
        bp.gainScale = 2.5f;
        bp.weightCount = 3;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = -7;
        bp.phaseCount = 3;
        // phaseCount 3 with tones 255, 128 and 64 is the same in all six profiles.
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        // Looks up the COMPOUND feature node by name in the preset's settings map. If that node
        // exists and has a parent, the parent is cast to FlagArraySetting and activated; a parent
        // of any other type throws ClassCastException. Only the four range profiles do this, and
        // the dual-band and scanning profiles skip it along with the compounder.
        ScanNode compImgNode = preset.probeSettings.settings
                .get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        // ModeTable.create takes height before width (512, then 160), while FilterChain below
        // takes width first.
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            // Divides in double and then casts to float. For this profile, 770000 / 4444444.5 ≈
            // 0.17325 and 770000 / 2500000 = 0.308. A zero gain would give Infinity rather than
            // throw.
            nomVal[k] = (float) (770000.0 / gs.gains[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.sampleRate, gs.angle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams =  new CaptureOptions();
        envparams.rows = 2;
        envparams.cols = 2;
        // Only the short-range profile clears enabled here as well.
        envparams.enabled = false;
        // configure runs before the final enabled assignment, so enabled ends false whatever
        // configure leaves in it.
        envparams.configure(false, -1);
        envparams.enabled = false;
        // The sink and the camera are both built from the same CaptureOptions object.
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        // Goes through createCodec so that the AngleSlotMapper codec is attached.
        pipe.filter = this.createCodec();
        // Every profile uses DelayScheduler(0) except the dual-band profile, which passes 1.
        DelayScheduler mode = new DelayScheduler(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /**
     * Follows the short-range outline but with two-column gain tables, eight band frequencies and
     * five offsets. It also sets txFrequency with a computed angle, and fills ratioChoices and
     * weights.
     */
    public ProbePreset buildMediumRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 100000.0f;
        gs.angle = AngleMath.computeAngle(33.6f);
        // linear goes with frequency. angle is computed from the same 33.6, so
        // change the two values together.
        gs.enabled = true;
        gs.txFrequency = 33.6f;
        gs.width = 160;
        gs.height = 512;


        gs.gains[0] = 20000000.0f;
        gs.gains[1] = 10000000.0f;
        gs.gains[2] = 6666666.5f;
        gs.gains[3] = 4000000.0f;
        gs.delays[0] = 502;
        gs.delays[1] = 502;
        gs.delays[2] = 502;
        gs.delays[3] = 502;
        gs.scales[0] = 20.0f;
        gs.scales[1] = 40.0f;
        gs.scales[2] = 60.0f;
        gs.scales[3] = 100.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 2;
        gs.ratios[1] = 4;
        gs.ratios[2] = 6;
        gs.ratios[3] = 10;
        TableBuilder gd = new TableBuilder(5);
        gs.grayMap = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // startIndex is set to 0 here and in the extended profile, and to 1 in the dual-band and
        // scanning profiles. The short and long profiles do not assign it.
        gp.startIndex = 0;
        gp.endIndex = 2;
        gp.primaryTable[0][0] = 6.0f;
        gp.primaryTable[0][1] = 15.0f;
        gp.primaryTable[1][0] = 9.0f;
        gp.primaryTable[1][1] = 20.0f;
        gp.primaryTable[2][0] = 12.0f;
        gp.primaryTable[2][1] = 25.0f;
        gp.primaryTable[3][0] = 15.0f;
        gp.primaryTable[3][1] = 30.0f;
        gp.tableCount = 2;
        gp.secondaryTable[0][0] = 4.0f;
        gp.secondaryTable[0][1] = 9.0f;
        gp.secondaryTable[1][0] = 9.0f;
        gp.secondaryTable[1][1] = 15.0f;
        gp.secondaryTable[2][0] = 9.0f;
        gp.secondaryTable[2][1] = 20.0f;
        gp.secondaryTable[3][0] = 12.0f;
        gp.secondaryTable[3][1] = 25.0f;
        gp.harmonicLow = 7.5f;
        gp.harmonicHigh = 10.0f;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;
        bp.levels[0] = 6.0f;
        bp.levels[1] = 12.0f;
        bp.levels[2] = 20.0f;
        bp.levels[3] = 25.0f;
        bp.spacing = 10;
        bp.minSpacing = 16;
        bp.midHeight = gs.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        // sampleCount = 8 pairs with the eight frequencies entries below. The profiles with
        // sampleCount 4 write four entries, and bandCount follows the same rule.
        bp.sampleCount = 8;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 2000;
        bp.frequencies[2] = 3200;
        bp.frequencies[3] = 4000;
        bp.frequencies[4] = 2500;
        bp.frequencies[5] = 4000;
        bp.frequencies[6] = 6400;
        bp.frequencies[7] = 8000;
        bp.ratio = 5.0f;
        // ratioChoices and weights both hold 5, 5, 5 and 4.4, with counts of 4, here and in the
        // long profile. The extended profile sets neither array.
        bp.ratioChoiceCount = 4;
        bp.ratioChoices[0] = 5.0f;
        bp.ratioChoices[1] = 5.0f;
        bp.ratioChoices[2] = 5.0f;
        bp.ratioChoices[3] = 4.4f;
        bp.tapCount = 16;
        // order = 5 with five offsets adds ±12 to the ±7 used elsewhere. AngleSlotMapper
        // maps ±12 to slots 2 and 4.
        bp.order = 5;
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;
        bp.sideCount = 4;
        bp.thresholds[0] = 6;
        bp.thresholds[1] = 12;
        bp.thresholds[2] = 20;
        bp.thresholds[3] = 25;
        bp.bandCount = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 4000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;
        bp.bandDivider = 8;
        bp.gainScale = 5.0f;
        bp.gainCount = 4;
        bp.weights[0] = 5.0f;
        bp.weights[1] = 5.0f;
        bp.weights[2] = 5.0f;
        bp.weights[3] = 4.4f;
        // weightCount of 5 counts the five angles below, while gainCount of 4 counts the weights
        // above.
        bp.weightCount = 5;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = 12;
        bp.angles[3] = -7;
        bp.angles[4] = -12;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ScanNode compImgNode = preset.probeSettings.settings
                .get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            // With these gains, nomVal is 770000 / 20000000 = 0.0385 and 770000 / 10000000 = 0.077
            // for the first two entries.
            nomVal[k] = (float) (770000.0 / gs.gains[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.sampleRate, gs.angle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.rows = 2;
        envparams.cols = 2;
        envparams.configure(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createCodec();
        DelayScheduler mode = new DelayScheduler(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /**
     * Same structure as the medium profile, with higher gain-table and level values. Unlike
     * medium, it keeps enabled false, uses a fixed angle without txFrequency, keeps 512 delays,
     * and uses height / 3 for midHeight.
     */
    public ProbePreset buildLongRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 10.0f;
        gs.angle = 2.1293015f;
        gs.enabled = false;
        gs.width = 160;
        gs.height = 512;
        gs.gains[0] = 20000000.0f;
        gs.gains[1] = 10000000.0f;
        gs.gains[2] = 6666666.5f;
        gs.gains[3] = 4000000.0f;
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 20.0f;
        gs.scales[1] = 40.0f;
        gs.scales[2] = 60.0f;
        gs.scales[3] = 100.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 2;
        gs.ratios[1] = 4;
        gs.ratios[2] = 6;
        gs.ratios[3] = 10;
        TableBuilder gd = new TableBuilder(5);
        gs.grayMap = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // Two-column tables as in the medium profile. startIndex is left unassigned here.
        gp.endIndex = 2;
        gp.primaryTable[0][0] = 12.0f;
        gp.primaryTable[0][1] = 25.0f;
        gp.primaryTable[1][0] = 15.0f;
        gp.primaryTable[1][1] = 30.0f;
        gp.primaryTable[2][0] = 20.0f;
        gp.primaryTable[2][1] = 40.0f;
        gp.primaryTable[3][0] = 25.0f;
        gp.primaryTable[3][1] = 50.0f;
        gp.tableCount = 2;
        gp.secondaryTable[0][0] = 6.0f;
        gp.secondaryTable[0][1] = 15.0f;
        gp.secondaryTable[1][0] = 12.0f;
        gp.secondaryTable[1][1] = 25.0f;
        gp.secondaryTable[2][0] = 15.0f;
        gp.secondaryTable[2][1] = 30.0f;
        gp.secondaryTable[3][0] = 20.0f;
        gp.secondaryTable[3][1] = 40.0f;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;
        gp.harmonicLow = 6.6f;
        gp.harmonicHigh = 8.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 12.0f;
        bp.levels[1] = 20.0f;
        bp.levels[2] = 30.0f;
        bp.levels[3] = 40.0f;
        bp.spacing = 10;
        bp.minSpacing = 16;
        bp.midHeight = gs.height / 3;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 8;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 2000;
        bp.frequencies[2] = 3200;
        bp.frequencies[3] = 4000;
        bp.frequencies[4] = 2500;
        bp.frequencies[5] = 4000;
        bp.frequencies[6] = 6400;
        bp.frequencies[7] = 8000;
        bp.ratio = 5.0f;
        bp.ratioChoiceCount = 4;
        bp.ratioChoices[0] = 5.0f;
        bp.ratioChoices[1] = 5.0f;
        bp.ratioChoices[2] = 5.0f;
        bp.ratioChoices[3] =  4.4f;
        bp.tapCount = 16;
        bp.order = 5;
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;
        bp.sideCount = 4;
        bp.thresholds[0] = 12;
        bp.thresholds[1] = 20;
        bp.thresholds[2] = 30;
        bp.thresholds[3] = 40;
        bp.bandCount = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 4000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;
        bp.bandDivider = 8;
        bp.gainScale = 5.0f;
        bp.gainCount = 4;
        bp.weights[0] = 5.0f;
        bp.weights[1] = 5.0f;
        bp.weights[2] = 5.0f;
        bp.weights[3] = 4.4f;
        bp.weightCount = 5;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = 12;
        bp.angles[3] = -7;
        bp.angles[4] = -12;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ScanNode compImgNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            nomVal[k] = (float) (770000.0 / gs.gains[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.sampleRate, gs.angle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.rows = 2;
        envparams.cols = 2;
        envparams.configure(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createCodec();
        DelayScheduler mode = new DelayScheduler(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /**
     * Same structure as the medium profile, driven by 21.28 for both the computed angle and
     * txFrequency. Its gains divide 40000000 by 2, 3, 4 and 6, and ratio and gainScale are both
     * 6.6666665. It sets no ratioChoices, gainCount or weights, yet weightCount is 5 with five
     * angles.
     */
    public ProbePreset buildExtendedRangeProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 100000.0f;
        gs.angle = AngleMath.computeAngle(21.28f);
        // As in the medium-range profile, angle and frequency share 21.28 and must change
        // together.
        gs.enabled = true;
        gs.txFrequency = 21.28f;
        gs.width = 160;
        gs.height = 512;
        gs.gains[0] = 20000000.0f;
        // 40000000 / 3 = 13333333.3, which keeps the gain-equals-clockHz-over-ratio rule with
        // ratios[1] = 3.
        gs.gains[1] = 13333333.3f;
        gs.gains[2] = 10000000.0f;
        gs.gains[3] = 6666666.5f;
        gs.delays[0] = 502;
        gs.delays[1] = 502;
        gs.delays[2] = 502;
        gs.delays[3] = 502;
        gs.scales[0] = 20.0f;
        gs.scales[1] = 30.0f;
        gs.scales[2] = 40.0f;
        gs.scales[3] = 60.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 2;
        gs.ratios[1] = 3;
        gs.ratios[2] = 4;
        gs.ratios[3] = 6;
        TableBuilder gd = new TableBuilder(5);
        gs.grayMap = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        gp.endIndex = 2;
        gp.primaryTable[0][0] = 8.0f;
        gp.primaryTable[0][1] = 20.0f;
        gp.primaryTable[1][0] = 12.0f;
        gp.primaryTable[1][1] = 25.0f;
        gp.primaryTable[2][0] = 15.0f;
        gp.primaryTable[2][1] = 30.0f;
        gp.primaryTable[3][0] = 20.0f;
        gp.primaryTable[3][1] = 40.0f;
        gp.tableCount = 2;
        gp.secondaryTable[0][0] = 6.0f;
        gp.secondaryTable[0][1] = 12.0f;
        gp.secondaryTable[1][0] = 8.0f;
        gp.secondaryTable[1][1] = 20.0f;
        gp.secondaryTable[2][0] = 12.0f;
        gp.secondaryTable[2][1] = 25.0f;
        gp.secondaryTable[3][0] = 15.0f;
        gp.secondaryTable[3][1] = 30.0f;
        gp.harmonicLow = 10.0f;
        gp.harmonicHigh = 13.2f;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;
        bp.levels[0] = 8.0f;
        bp.levels[1] = 15.0f;
        bp.levels[2] = 20.0f;
        bp.levels[3] = 30.0f;
        bp.spacing = 10;
        bp.minSpacing = 16;
        bp.midHeight = gs.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 8;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 2000;
        bp.frequencies[2] = 3200;
        bp.frequencies[3] = 4000;
        bp.frequencies[4] = 2500;
        bp.frequencies[5] = 4000;
        bp.frequencies[6] = 6400;
        bp.frequencies[7] = 8000;
        bp.ratio = 6.6666665f;
        bp.tapCount = 16;
        bp.order = 5;
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;
        bp.sideCount = 4;
        bp.thresholds[0] = 8;
        bp.thresholds[1] = 15;
        bp.thresholds[2] = 20;
        bp.thresholds[3] = 30;
        bp.bandCount = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 4000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;
        bp.bandDivider = 8;
        bp.gainScale = 6.6666665f;
        bp.weightCount = 5;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = 12;
        bp.angles[3] = -7;
        bp.angles[4] = -12;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ScanNode compImgNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compImgNode != null && compImgNode.getParent() != null) {
            SettingTypes.FlagArraySetting paSetting = (SettingTypes.FlagArraySetting) compImgNode.getParent();
            paSetting.setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        float[] nomVal = new float[4];
        for (int k = 0; k < 4; k++) {
            // With these gains, nomVal[1] is 770000 / 13333333 ≈ 0.05775.
            nomVal[k] = (float) (770000.0 / gs.gains[k]);
        }
        pipe.compounder = new FilterChain(gs.width, gs.height, gs.sampleRate, gs.angle, 7.0f, nomVal, 1.0f);
        CaptureOptions envparams = new CaptureOptions();
        envparams.rows = 2;
        envparams.cols = 2;
        envparams.configure(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = this.createCodec();
        DelayScheduler mode = new DelayScheduler(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /**
     * Builds the DEFAULT preset for channel E: a 96-column image, single-column gain tables and
     * one zero offset. It skips the compound activation and the FilterChain compounder, and it
     * gives the pipeline a plain ControlPacketBuilder instead of one from createCodec.
     */
    public ProbePreset buildDualBandProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 60.0f;
        gs.angle = 0.7853981634f;
        gs.enabled = false;
        gs.width = 96;
        gs.height = 512;
        gs.gains[0] = 4.4444445E06f;
        gs.gains[1] = 2500000.0f;
        // 40000000 / 24 ≈ 1666666.6, matching ratios[2] = 24.
        gs.gains[2] = 1666666.6f;
        gs.gains[3] = 1290322.6f;
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 90.0f;
        gs.scales[1] = 160.0f;
        gs.scales[2] = 220.0f;
        gs.scales[3] = 305.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 9;
        gs.ratios[1] = 16;
        gs.ratios[2] = 24;
        gs.ratios[3] = 31;
        TableBuilder gd = new TableBuilder(5);
        gs.grayMap = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // variant is 1 here and in the scanning profile. The medium and extended profiles set 0,
        // and the short and long profiles leave it unset.
        gp.startIndex = 1;
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 40.0f;
        gp.primaryTable[1][0] = 60.0f;
        gp.primaryTable[2][0] = 80.0f;
        gp.primaryTable[3][0] = 100.0f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 40.0f;
        gp.secondaryTable[1][0] = 60.0f;
        gp.secondaryTable[2][0] = 80.0f;
        gp.secondaryTable[3][0] = 100.0f;
        // Uses a single zero offset, with order and weightCount of 1 below, unlike the
        // three or five offsets in the range profiles.
        gp.variant = 1;
        gp.variantValues[0] = 0;
        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 4.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 40.0f;
        bp.levels[1] = 60.0f;
        bp.levels[2] = 80.0f;
        bp.levels[3] = 100.0f;
        // spacing is 20 here and in the scanning profile but 10 in the range profiles. maxLimit of
        // 48 appears only here; the others use 64.
        bp.spacing = 20;
        bp.minSpacing = 16;
        bp.midHeight = gs.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 48;
        bp.sampleCount = 4;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 2500;
        bp.frequencies[3] = 3200;
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 1;
        bp.offsets[0] = 0;
        bp.sideCount = 4;
        bp.thresholds[0] = 40;
        bp.thresholds[1] = 60;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 100;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2000;
        bp.bandFrequencies[3] = 2500;
        bp.bandDivider = 8;
        bp.gainScale = 2.5f;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        CaptureOptions envparams = new CaptureOptions();
        envparams.rows = 2;
        envparams.cols = 2;
        envparams.configure(false, -1);
        envparams.enabled = false;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        // This code assigns no codec, unlike createCodec, which attaches an AngleSlotMapper.
        pipe.filter = new ControlPacketBuilder();
        DelayScheduler mode = new DelayScheduler(1);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /**
     * Builds the BUILD_IN_PA preset for channel E: a 128-column image, sampleRate 0, gain steps of
     * 50 and 80 each used twice, and the only capture settings left enabled. Like the dual-band
     * profile, it skips the compound activation and the compounder and uses a plain
     * ControlPacketBuilder.
     */
    public ProbePreset buildScanningProfile(String id) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 0.0f;
        gs.angle = 1.3962634016f;
        gs.enabled = false;
        gs.width = 128;
        gs.height = 512;
        gs.gains[0] = 4.4444445E06f;
        // 40000000 / 12 ≈ 3333333.3, matching ratios[1] = 12.
        gs.gains[1] = 3333333.2f;
        gs.gains[2] = 2500000.0f;
        gs.gains[3] = 2000000.0f;
        gs.delays[0] = 512;
        gs.delays[1] = 512;
        gs.delays[2] = 512;
        gs.delays[3] = 512;
        gs.scales[0] = 90.0f;
        gs.scales[1] = 120.0f;
        gs.scales[2] = 160.0f;
        gs.scales[3] = 200.0f;
        gs.clockHz = 40000000.0f;
        gs.ratios[0] = 9;
        gs.ratios[1] = 12;
        gs.ratios[2] = 16;
        gs.ratios[3] = 20;
        TableBuilder gd = new TableBuilder(5);
        gs.grayMap = gd.build();
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        // Values come in pairs (50, 50, 80, 80) in both tables and again in levels and thresholds.
        gp.primaryTable[0][0] = 50.0f;
        gp.primaryTable[1][0] = 50.0f;
        gp.primaryTable[2][0] = 80.0f;
        gp.primaryTable[3][0] = 80.0f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 50.0f;
        gp.secondaryTable[1][0] = 50.0f;
        gp.secondaryTable[2][0] = 80.0f;
        gp.secondaryTable[3][0] = 80.0f;
        gp.variant = 1;
        gp.variantValues[0] = 0;
        gp.harmonicLow = 4.5f;
        gp.harmonicHigh = 4.0f;
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 50.0f;
        bp.levels[1] = 50.0f;
        bp.levels[2] = 80.0f;
        bp.levels[3] = 80.0f;
        bp.spacing = 20;
        bp.minSpacing = 16;
        bp.midHeight = gs.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        // frequencies run from 2500 to 5000 here, while bandFrequencies run from 2000 to 4000.
        bp.frequencies[0] = 2500;
        bp.frequencies[1] = 3200;
        bp.frequencies[2] = 4000;
        bp.frequencies[3] = 5000;
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 1;
        bp.offsets[0] = 0;
        bp.sideCount = 4;
        bp.thresholds[0] = 50;
        bp.thresholds[1] = 50;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 80;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 2000;
        bp.bandFrequencies[1] = 2500;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandDivider = 8;
        bp.gainScale = 2.5f;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;
        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bp;
        builder.fullMode = true;
        ProbePreset preset = builder.createPage(id);
        ImageProcessor pipe = new ImageProcessor();
        pipe.source = ModeTable.create(gs.height, gs.width, 32);
        CaptureOptions envparams = new CaptureOptions();
        envparams.rows = 2;
        // This is the only profile with capture enabled, using cols 3, mode 1 and
        // configure(true, 24).
        envparams.cols = 3;
        envparams.mode = 1;
        envparams.configure(true, 24);
        // enabled is assigned after configure(true, 24), so capture ends enabled whatever
        // configure leaves in it.
        envparams.enabled = true;
        pipe.sink = FilterAdapter.of(envparams);
        pipe.camera = LensProcessor.of(envparams);
        pipe.output = new FrameSplitter();
        pipe.filter = new ControlPacketBuilder();
        DelayScheduler mode = new DelayScheduler(0);
        pipe.scanConverter = mode;
        preset.pipeline = pipe;
        return preset;
    }

    /* ---- Custom protocol helpers ---- */

    public static class StatusParser extends ConfigHolder {

        /**
         * Returns a parser whose settings.enabled is false. createConnection installs it as the
         * session's data handler.
         */
        public static ConfigHolder createPlain() {
            ConfigHolder picker = new StatusParser();
            picker.settings.enabled = false;
            return picker;
        }

        // Parses a status frame starting with the 0x5A 0xA5 header.
        @Override
        public Map<String, Object> parseState(byte[] data) {
            // Returns an empty map, never null, when the frame has fewer than four bytes or lacks
            // the header. Bytes past index 3 are ignored. On a match, the map holds one "state"
            // entry whose nested map has live, trans, zoom and gain.
            Map<String, Object> results = new HashMap<>();
            if (data.length >= 4) {
                int[] v = new int[4];
                // Masking with 0xFF turns each signed byte into 0 to 255. Without it, 0xA5 would
                // read as -91 and the header test would fail.
                for (int i = 0; i < 4; i++) v[i] = data[i] & 0xFF;
                if (v[0] == 0x5A && v[1] == 0xA5) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("live", (v[2] & 0x80) > 0);
                    // Bits 4 to 6 of byte 2 give 0 to 7. Values 1 to 5 become indices 0 to 4, in
                    // the A to E order buildTree uses, and 0, 6 and 7 fall to the default 0. For
                    // byte 2 = 0xB1: live is true, (0xB1 & 0x70) >> 4 = 3 gives trans 2, and zoom
                    // is 0xB1 & 0x3 = 1.
                    int t = (v[2] & 0x70) >> 4;
                    switch (t) {
                        case 1:
                            t = 0;
                            break;
                        case 2:
                            t = 1;
                            break;
                        case 3:
                            t = 2;
                            break;
                        case 4:
                            t = 3;
                            break;
                        case 5:
                            t = 4;
                            break;
                        default:
                            t = 0;
                    }
                    m.put("trans", t);
                    m.put("zoom", v[2] & 0x3);
                    // Keeps the low seven bits of byte 3, so 0x85 gives gain 5.
                    m.put("gain", v[3] & 0x7F);
                    results.put("state", m);
                }
            }
            return results;
        }
    }

    /**
     * Returns +7 for level 0x81, -7 for 0x83 and 0 for any other level, without reading fps.
     * createConnection sets it as the parser's gainCurve.
     */
    public static class OffsetProvider implements GainCurve {
        @Override
        public float gainAt(int fps, int level) {
            if (level == 0x81) return 7.0f;
            if (level == 0x83) return -7.0f;
            return 0.0f;
        }
    }

    /**
     * Used as the codec of the builder returned by createCodec.
     */
    public static class AngleSlotMapper implements LevelMapper {
        @Override
        public int map(float offset, int fps) {
            // This is the inverse of the offsets: +7 gives 1, +12 gives 2, -7 gives 3, -12
            // gives 4, and anything else gives 0. The 0.1 window absorbs float error. The targets
            // are at least 5 apart, so the windows never overlap and the test order does not
            // matter. fps is not used.
            if (Math.abs(offset - 7.0f) <= 0.1) return 1;
            if (Math.abs(offset - 12.0f) <= 0.1) return 2;
            if (Math.abs(7.0f + offset) <= 0.1) return 3;
            if (Math.abs(offset + 12.0f) <= 0.1) return 4;
            return 0;
        }
    }
}
