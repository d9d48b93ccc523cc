/*
 * Describes a two-channel WiFi probe and builds all of its settings and image pipelines when it is
 * constructed. The constructor takes the id and variant from the device name. It then builds
 * channel A with two presets, the fast one as default and the slow one as built-in PA, and channel
 * B with the single full preset. Last it builds the option tree over both channels. Each
 * build*Pipeline method fills general, gain and band parameter objects, has a PageFactory turn
 * them into a preset's settings, then attaches an ImageProcessor chain to that preset.
 * createConnection builds a fresh option tree for every session, and createTransport opens a
 * connection to a fixed address.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI探头2
 * 双通道探头，有PA设备
 */
public class WifiProbe2 extends ProbeBase {

    /**
     * Fields are assigned in dependency order: id before the channel keys that embed getId(), and
     * channels and name before buildTree, which reads both.
     */
    public WifiProbe2(String deviceName) {
        int pos = deviceName.indexOf(" ");
        // The serial starts three characters past the first space, skipping the space, the variant
        // read below and one more character. For "AB C-42", pos is 2, the variant is 'C' and the
        // id becomes "WXP42". With no space, pos is -1, so the serial starts at index 2 and
        // the variant is the first character. A name too short for these indexes throws
        // StringIndexOutOfBoundsException.
        String serialText = "WXP" + deviceName.substring(pos + 3);
        this.id = serialText;
        this.model = "SX-1CTS";
        this.variant = deviceName.charAt(pos + 1);
        this.name = deviceName;

        // Each channel key joins the probe type, the id and the transport kind with dots. The
        // pipeline builders extend it with a mode suffix for every preset.
        String deviceInfoA = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String deviceInfoB = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Channel A gets two presets and channel B gets one. buildTree reads list index 0 as
        // TRANS_A and index 1 as TRANS_B, so the add order below must stay A then B.
        ProbeChannel channelA = buildDualPipeline(deviceInfoA);
        ProbeChannel channelB = buildSinglePipeline(deviceInfoB);
        this.channels = new ArrayList<>();
        this.channels.add(channelA);
        this.channels.add(channelB);

        // The tree is built last because buildTree reads both channels and name.
        this.tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The transducer option is given the live channel list, so it sees the same ProbeChannel
        // objects the constructor created.
        ScanNode transduceOption = new Settings2.TransducerOption(true, true, this.channels,0);
        ChannelSelector channelSelector = new ChannelSelector();
        transduceOption.addChild(channelSelector);

        // Each channel's settings group, the one holding its BuildInPaOption, is registered in the
        // selector under its transport key.
        SettingGroup presetGroupA = channels.get(0).settings;
        SettingGroup presetGroupB = channels.get(1).settings;

        channelSelector.putStream(presetGroupA, ChannelSelector.ChannelType.TRANS_A.toString());
        channelSelector.putStream(presetGroupB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption liveOption = new Settings2.LiveOption(true,true,false);

        // The module option is tagged from this.name, which must already be set when the
        // constructor reaches buildTree.
        WifiChannels.WifiModule moduleChannel = new WifiChannels.WifiModule(true,false,ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.name));

        // The root group holds the module, live and transducer options in that order, with the
        // channel selector nested under the transducer option.
        SettingGroup settings2 = SettingGroup.of(moduleChannel, liveOption,transduceOption);
        return settings2;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Wraps the given transport in a new session and equips it with a node registry built from
        // a fresh tree, an enabled config holder as data handler, a frame encoder and this probe
        // as state.
        ScanSession session = new ScanSession(transport);
        // Each session gets its own option tree rather than this.tree. Both trees still bind the
        // same channel settings groups.
        SettingGroup root = buildTree();
        session.setNodeTree(NodeRegistry.fromTree(root));
        // The data handler's settings are switched on before the holder is handed to the session.
        ConfigHolder channelConfig = new ConfigHolder();
        channelConfig.settings.enabled = true;
        session.setDataHandler(channelConfig);
        session.settings = new FrameEncoder();
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Returns a new connection object on every call, always aimed at the same fixed address.
        return new ProbeConnection2("203.0.113.1");
    }

    /**
     * Builds channel B's only preset. It is the only builder that sets txFrequency, enables the
     * general and band settings, activates the COMPOUND option and attaches a compounder. Every
     * four-element array below is indexed by depth, so index i of scales, gains, ratios and delays
     * describes the same depth.
     */
    public final ProbePreset buildFullPipeline(String deviceInfo) {
        // ========================================================================
        // Common General Configuration
        // ========================================================================
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();

        // Depths
        general.scales[0] = 20.0f;
        general.scales[1] = 40.0f;
        general.scales[2] = 60.0f;
        general.scales[3] = 80.0f;

        // Frequencies
        general.gains[0] = 20000000.0f;
        // Each gain is clockHz divided by the ratio at the same index: 40 MHz / 2 = 20 MHz
        // above, 40 MHz / 4 = 10 MHz here, 6.67 MHz for 6 and 5 MHz for 8. Change ratios and
        // gains together.
        general.gains[1] = 10000000.0f;
        general.gains[2] = 6666666.67f;
        general.gains[3] = 5000000.0f;

        // Sizes
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;

        // Sampling
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;

        // Rate, lines, samples
        general.txFrequency = 38.4f;
        // clockHz is the numerator behind every gains entry, so changing it means recomputing all
        // four gains.
        general.clockHz = 40000000.0f;
        // The 128 by 512 size also feeds band.midHeight, the ModeTable source and the FilterChain
        // further down.
        general.width = 128;
        general.height = 512;
        // Only this builder enables the general settings. The slow and fast builders pass false.
        general.enabled = true;

        // Table (index 5, 256 entries)
        TableBuilder tableBuilder = new TableBuilder(5);
        int[] builtTable = tableBuilder.build();
        // Exactly 256 entries are copied. Both the built table and general.grayMap must hold at
        // least that many, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(builtTable, 0, general.grayMap, 0, 256);

        // sampleRate is passed to the FilterChain below together with width, height and angle.
        general.sampleRate = 100000.0f;
        // The angle is derived from frequency, so frequency has to be assigned first. The slow and
        // fast builders set no frequency and give the angle directly.
        general.angle = AngleMath.computeAngle(general.txFrequency);

        // ========================================================================
        // Common Gain Configuration
        // ========================================================================
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();

        gain.startIndex = 0;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10.0f;
        // count matches the two primaryTable columns filled per depth below. The slow and fast
        // builders use 1 and set only column 0.
        gain.endIndex = 2;
        // The variant is 3 in all three builders, and three variantValues entries are filled in
        // each.
        gain.variant = 3;
        // A gains, 2 per depth
        gain.primaryTable[0][0] = 6.0f;
        gain.primaryTable[0][1] = 15.0f;
        gain.primaryTable[1][0] = 9.0f;
        gain.primaryTable[1][1] = 20.0f;
        gain.primaryTable[2][0] = 12.0f;
        gain.primaryTable[2][1] = 25.0f;
        gain.primaryTable[3][0] = 15.0f;
        gain.primaryTable[3][1] = 30.0f;

        // B gains, 2 per depth
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 4.0f;
        gain.secondaryTable[0][1] = 9.0f;
        gain.secondaryTable[1][0] = 9.0f;
        gain.secondaryTable[1][1] = 15.0f;
        gain.secondaryTable[2][0] = 9.0f;
        gain.secondaryTable[2][1] = 20.0f;
        gain.secondaryTable[3][0] = 12.0f;
        gain.secondaryTable[3][1] = 25.0f;

        // gainOffsets is the same array object as gain.variantValues, so the writes below land in
        // gain directly. The same aliasing holds for shifts, rates, shiftsB, ratesB and flagsB
        // further down.
        int[] gainOffsets = gain.variantValues;
        gainOffsets[0] = 0;
        gainOffsets[1] = 7;
        gainOffsets[2] = -7;

        // ========================================================================
        // Common Advanced Configuration
        // ========================================================================
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 25.0f;

        // A channel
        band.levelCount = 4;
        band.minIndex = 0;
        // Integer division truncates: (512 * 3) / 7 = 1536 / 7 = 219. The slow and fast builders
        // use (512 * 2) / 5 = 204.
        band.midHeight = (general.height * 3) / 7;
        band.spacing = 10;
        band.minSpacing = 16;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.ratio = 5.0f;
        band.tapCount = 16;
        // order is 5 and five offsets entries follow. The slow and fast builders pair order 1 with
        // a single offsets entry.
        band.order = 5;

        float[] shifts = band.offsets;
        shifts[0] = 0;
        shifts[1] = 7;
        shifts[2] = 12;
        shifts[3] = -7;
        shifts[4] = -12;

        int[] rates = band.frequencies;
        rates[0] = 1250;
        rates[1] = 2000;
        rates[2] = 3200;
        rates[3] = 4000;

        // B channel
        band.sideCount = 4;
        // bandCount matches the eight bandFrequencies entries filled below. The slow and fast
        // builders use 4 with four entries.
        band.bandCount = 8;
        band.bandDivider = 8;
        band.gainScale = 5.0f;
        // weightCount is 5 and five angles entries follow. The slow and fast builders pair 1 with
        // a single entry.
        band.weightCount = 5;

        int[] shiftsB = band.angles;
        shiftsB[0] = 0;
        shiftsB[1] = 7;
        shiftsB[2] = 12;
        shiftsB[3] = -7;
        shiftsB[4] = -12;

        // Entries 4 to 7 are double entries 0 to 3: 2500 = 2 * 1250, 4000 = 2 * 2000, 6400 = 2 *
        // 3200 and 8000 = 2 * 4000.
        float[] ratesB = band.bandFrequencies;
        ratesB[0] = 1250;
        ratesB[1] = 2000;
        ratesB[2] = 3200;
        ratesB[3] = 4000;
        ratesB[4] = 2500;
        ratesB[5] = 4000;
        ratesB[6] = 6400;
        ratesB[7] = 8000;

        // thresholds repeat levels value for value: 6, 12, 20 and 25. The slow and fast builders
        // keep the same pairing.
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;

        int[] flagsB = band.tones;
        flagsB[0] = 0xFF;
        flagsB[1] = 0x80;
        flagsB[2] = 0x40;
        // phaseCount matches the three tones entries above.
        band.phaseCount = 3;

        band.enabledA = true;
        band.enabledB = true;

        // All builder fields are assigned before createPage is called. The flag values are the
        // same in all three builders, and only the parameter objects differ.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // deviceInfo already carries the mode suffix added by the channel builder, so every preset
        // gets its own key.
        ProbePreset preset = builder.createPage(deviceInfo);

        // Activate the option that holds the COMPOUND node
        ScanNode compoundNode = preset.probeSettings.settings
                .get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The COMPOUND node only exists once createPage() has made the settings tree, so this step
        // must come after it. A missing node or parent is skipped. A parent that is not a
        // FlagArraySetting throws ClassCastException.
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compoundNode.getParent()).setActive(true);
        }

        // ========================================================================
        // Pipeline Construction
        // ========================================================================
        ImageProcessor fullPipeline = new ImageProcessor();
        // The source table uses height 512, width 128 and 32.
        fullPipeline.source = ModeTable.create(general.height, general.width, 32);

        CaptureOptions captureOptions = new CaptureOptions();
        // Only rows is set here. The slow builder also sets cols, mode, configure and enabled, and
        // the fast builder sets cols, configure and enabled.
        captureOptions.rows = 2;

        // The sink and the camera are both built from the same captureOptions instance.
        fullPipeline.sink = FilterAdapter.of(captureOptions);
        fullPipeline.camera = LensProcessor.of(captureOptions);
        fullPipeline.output = new FrameSplitter();
        fullPipeline.filter = new FrameEncoder();
        fullPipeline.scanConverter = new DelayScheduler(0);

        // ========================================================================
        // Compound filter
        // ========================================================================
        BeaconSet beaconSet = new BeaconSet();
        // Each value is 770000 / gains[i], computed in double and narrowed to float: 770000 / 20
        // MHz = 0.0385, / 10 MHz = 0.077, / 6.67 MHz ≈ 0.1155, / 5 MHz = 0.154.
        float[] values = new float[4];
        for(int i = 0; i < 4; i++) {
            values[i] = (float) (770000.0 / general.gains[i]);
        }

        // The chain takes the general width, height, sampleRate and angle, so all four must be
        // final before this point.
        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, values, 1.5f);

        beaconSet.add(chain);
        // Only this builder sets a compounder. The slow and fast pipelines leave that field
        // unassigned.
        fullPipeline.compounder = beaconSet;
        // The pipeline is attached after createPage, so it is not part of what the page factory
        // builds from the parameter objects.
        preset.pipeline = fullPipeline;

        return preset;
    }

    /**
     * Builds channel A's built-in PA preset with deeper scales (90 to 160), lower gains and
     * disabled general and band settings. Its pipeline has no compounder.
     */
    public final ProbePreset buildSlowPipeline(String deviceInfo) {
        // ========================================================================
        // Common General Configuration
        // ========================================================================
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();

        // Depths
        general.scales[0] = 90.0f;
        general.scales[1] = 120.0f;
        general.scales[2] = 140.0f;
        general.scales[3] = 160.0f;

        // Frequencies
        general.gains[0] = 4444444.45f;
        // Gains follow clockHz / ratio: 40 MHz / 9 ≈ 4.44 MHz above, / 12 ≈ 3.33 MHz here, /
        // 14 ≈ 2.86 MHz and / 16 = 2.5 MHz.
        general.gains[1] = 3333333.32f;
        general.gains[2] = 2857142.8f;
        general.gains[3] = 2500000.0f;

        // Sizes
        general.ratios[0] = 9;
        general.ratios[1] = 12;
        general.ratios[2] = 14;
        general.ratios[3] = 16;

        // Sampling
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;

        // Lines, samples
        general.clockHz = 40000000.0f;
        general.width = 128;
        general.height = 512;
        // General settings are disabled, unlike in the full builder.
        general.enabled = false;

        // Table (index 5, 256 entries)
        TableBuilder tableBuilder = new TableBuilder(5);
        int[] builtTable = tableBuilder.build();
        System.arraycopy(builtTable, 0, general.grayMap, 0, 256);

        // The angle is fixed at 80 degrees, about 1.396 radians, instead of being derived from
        // txFrequency, which this builder never sets.
        general.angle = (float) Math.toRadians(80.0f);
        // sampleRate is 0 here, while the full builder uses 100000 and the fast builder 60.
        general.sampleRate = 0.0f;

        // ========================================================================
        // Common Gain Configuration
        // ========================================================================
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();

        // startIndex 1 and endIndex 1 differ from the full builder's 0 and 2.
        gain.startIndex = 1;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5.0f;
        gain.endIndex = 1;
        gain.variant = 3;

        // A gains, 1 per depth
        gain.primaryTable[0][0] = 50.0f;
        gain.primaryTable[1][0] = 50.0f;
        gain.primaryTable[2][0] = 80.0f;
        gain.primaryTable[3][0] = 80.0f;

        // B gains, 1 per depth
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50.0f;
        gain.secondaryTable[1][0] = 50.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 80.0f;

        // The offset signs are the reverse of the full builder: -7 then 7 instead of 7 then -7.
        int[] gainOffsets = gain.variantValues;
        gainOffsets[0] = 0;
        gainOffsets[1] = -7;
        gainOffsets[2] = 7;

        // ========================================================================
        // Common Advanced Configuration
        // ========================================================================
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();

        band.levels[0] = 50.0f;
        band.levels[1] = 50.0f;
        band.levels[2] = 80.0f;
        band.levels[3] = 80.0f;

        // A channel
        band.levelCount = 4;
        band.minIndex = 1;
        // (512 * 2) / 5 = 1024 / 5 = 204.8, truncated to 204 by integer division.
        band.midHeight = (general.height * 2) / 5;
        band.spacing = 20;
        band.minSpacing = 16;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;

        int[] ratesA = band.frequencies;
        ratesA[0] = 2500;
        ratesA[1] = 3200;
        ratesA[2] = 4000;
        ratesA[3] = 5000;

        // B channel
        band.sideCount = 4;
        band.bandCount = 4;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.thresholds[0] = 50;
        band.thresholds[1] = 50;
        band.thresholds[2] = 80;
        band.thresholds[3] = 80;

        // Four band frequencies, matching bandCount 4, unlike the full builder's eight.
        float[] rates2B = band.bandFrequencies;
        rates2B[0] = 2000;
        rates2B[1] = 2500;
        rates2B[2] = 3200;
        rates2B[3] = 4000;

        int[] flagsB = band.tones;
        flagsB[0] = 0xFF;
        flagsB[1] = 0x80;
        flagsB[2] = 0x40;
        band.phaseCount = 3;

        // Both band channels are disabled, as in the fast builder.
        band.enabledA = false;
        band.enabledB = false;

        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // No COMPOUND activation follows createPage here, unlike in the full builder.
        ProbePreset preset = builder.createPage(deviceInfo);

        // ========================================================================
        // Pipeline Construction
        // ========================================================================
        ImageProcessor slowPipeline = new ImageProcessor();
        slowPipeline.source = ModeTable.create(general.height, general.width, 32);

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.rows = 2;
        // Columns 3 and mode 1 are set only in this builder.
        captureOptions.cols = 3;
        captureOptions.mode = 1;
        // configure(true, 24) is set here, where the fast builder passes false and -1.
        captureOptions.configure(true, 24);
        captureOptions.enabled = true;

        slowPipeline.sink = FilterAdapter.of(captureOptions);
        slowPipeline.camera = LensProcessor.of(captureOptions);
        slowPipeline.output = new FrameSplitter();
        slowPipeline.filter = new FrameEncoder();
        slowPipeline.scanConverter = new DelayScheduler(0);

        // preset.pipeline is the last assignment before the preset is returned.
        preset.pipeline = slowPipeline;

        return preset;
    }

    /**
     * Builds channel A's default preset. It shares the slow builder's structure but has deeper
     * scales (90 to 305), steeper gains and a 60-degree angle.
     */
    public final ProbePreset buildFastPipeline(String deviceInfo) {
        // ========================================================================
        // Common General Configuration
        // ========================================================================
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();

        // Depths
        general.scales[0] = 90.0f;
        general.scales[1] = 160.0f;
        general.scales[2] = 220.0f;
        general.scales[3] = 305.0f;

        // Frequencies
        general.gains[0] = 4444444.45f;
        // Gains follow clockHz / ratio: 40 MHz / 9 ≈ 4.44 MHz above, / 16 = 2.5 MHz here, /
        // 22 ≈ 1.82 MHz and / 31 ≈ 1.29 MHz.
        general.gains[1] = 2500000.0f;
        general.gains[2] = 1818181.93f;
        general.gains[3] = 1290322.6f;

        // Sizes
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 22;
        general.ratios[3] = 31;

        // Sampling
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;

        // Lines, samples
        general.clockHz = 40000000.0f;
        general.width = 128;
        general.height = 512;
        general.enabled = false;

        // Table (index 5, 256 entries)
        TableBuilder tableBuilder = new TableBuilder(5);
        int[] builtTable = tableBuilder.build();
        System.arraycopy(builtTable, 0, general.grayMap, 0, 256);

        // 60 degrees is about 1.047 radians, set directly as in the slow builder.
        general.angle = (float) Math.toRadians(60.0f);
        // sampleRate is 60 here, not 0 as in the slow builder.
        general.sampleRate = 60.0f;

        // ========================================================================
        // Common Gain Configuration
        // ========================================================================
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();

        gain.startIndex = 1;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5.0f;
        gain.endIndex = 1;
        gain.variant = 3;

        // A gains, 1 per depth
        gain.primaryTable[0][0] = 40.0f;
        gain.primaryTable[1][0] = 60.0f;
        gain.primaryTable[2][0] = 80.0f;
        gain.primaryTable[3][0] = 100.0f;

        // B gains, 1 per depth
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40.0f;
        gain.secondaryTable[1][0] = 60.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 100.0f;

        int[] gainOffsets = gain.variantValues;
        gainOffsets[0] = 0;
        gainOffsets[1] = -7;
        gainOffsets[2] = 7;

        // ========================================================================
        // Common Advanced Configuration
        // ========================================================================
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();

        band.levels[0] = 40.0f;
        band.levels[1] = 60.0f;
        band.levels[2] = 80.0f;
        band.levels[3] = 100.0f;

        // A channel
        band.levelCount = 4;
        band.minIndex = 1;
        band.midHeight = (general.height * 2) / 5;
        band.spacing = 20;
        band.minSpacing = 16;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;

        // In this builder, frequencies and bandFrequencies hold the same four values: 1250, 1600,
        // 2000 and 2500.
        int[] ratesA = band.frequencies;
        ratesA[0] = 1250;
        ratesA[1] = 1600;
        ratesA[2] = 2000;
        ratesA[3] = 2500;

        // B channel
        band.sideCount = 4;
        band.bandCount = 4;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.thresholds[0] = 40;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;

        float[] rates2B = band.bandFrequencies;
        rates2B[0] = 1250;
        rates2B[1] = 1600;
        rates2B[2] = 2000;
        rates2B[3] = 2500;

        int[] flagsB = band.tones;
        flagsB[0] = 0xFF;
        flagsB[1] = 0x80;
        flagsB[2] = 0x40;
        band.phaseCount = 3;

        band.enabledA = false;
        band.enabledB = false;

        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(deviceInfo);

        // ========================================================================
        // Pipeline Construction
        // ========================================================================
        ImageProcessor fastPipeline = new ImageProcessor();
        fastPipeline.source = ModeTable.create(general.height, general.width, 32);

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.rows = 2;
        captureOptions.cols = 2;
        // configure(false, -1) and enabled false switch capture off, where the slow builder passes
        // true, 24 and enabled true.
        captureOptions.configure(false, -1);
        captureOptions.enabled = false;

        fastPipeline.sink = FilterAdapter.of(captureOptions);
        fastPipeline.camera = LensProcessor.of(captureOptions);
        fastPipeline.output = new FrameSplitter();
        fastPipeline.filter = new FrameEncoder();
        fastPipeline.scanConverter = new DelayScheduler(0);

        preset.pipeline = fastPipeline;

        return preset;
    }

    /**
     * Channel A's key gets two suffixed preset keys: DEFAULT for the fast preset and BUILD_IN_PA
     * for the slow one. The ProbeChannel keeps the unsuffixed key.
     */
    public final ProbeChannel buildDualPipeline(String deviceInfo1) {
        String deviceInfo = deviceInfo1 + "." + ProbePreset.Mode.DEFAULT.toString();
        String deviceInfo1A = deviceInfo1 + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        // The fast preset is built first, and the presets list and the ProbeChannel arguments both
        // keep fast before slow.
        ProbePreset preset1 = buildFastPipeline(deviceInfo);
        ProbePreset preset2 = buildSlowPipeline(deviceInfo1A);

        SettingGroup settings1 = preset1.probeSettings;
        SettingGroup settings2 = preset2.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset1);
        presets.add(preset2);

        // The first argument is true here and false in buildSinglePipeline, the only difference
        // between the two options.
        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(true, false, presets,false);
        ItemGroup presetGroup = new ItemGroup();
        // The fast preset's settings sit under DEFAULT and the slow preset's under BUILD_IN_PA, so
        // the same pairing is kept in the item group.
        presetGroup.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
        presetGroup.putStream(settings2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        buildInPaOption.addChild(presetGroup);

        // The returned channel's settings group is the one buildTree later registers under the
        // transport key.
        SettingGroup settings = SettingGroup.of(buildInPaOption);
        return new ProbeChannel(deviceInfo1, settings, preset1, preset2);
    }

    /**
     * Channel B has one preset, the full pipeline, keyed with the DEFAULT suffix and registered
     * under the DEFAULT key only.
     */
    public final ProbeChannel buildSinglePipeline(String deviceInfo) {
        String deviceInfo0 = deviceInfo + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset1 = buildFullPipeline(deviceInfo0);

        SettingGroup settings1 = preset1.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset1);

        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(false, false, presets,false);
        ItemGroup presetGroup = new ItemGroup();
        presetGroup.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
        buildInPaOption.addChild(presetGroup);

        SettingGroup settings = SettingGroup.of(buildInPaOption);
        // The channel keeps the unsuffixed key and receives only the one preset.
        return new ProbeChannel(deviceInfo, settings, preset1);
    }
}
