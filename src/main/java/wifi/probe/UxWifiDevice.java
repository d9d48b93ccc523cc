/*
 * Describes one two-channel Wi-Fi probe device. The constructor derives the id and variant from
 * the device name and builds two channels: TRANS_A from createMainTrack's profile and TRANS_B from
 * buildRecipe's. It then builds the settings tree from those channels. buildTree puts both
 * channels' settings into a channel selector under an image-unit node and adds live, Wi-Fi module
 * and serial-number nodes. createConnection gives each session a controller with a newly built
 * tree and a ConfigHolder backed by GainTable. Each profile method fills four settings blocks,
 * turns them into a preset through PageFactory, and attaches a raw-data pipeline.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UxWifiDevice extends ProbeBase {
    /**
     * Gain curve handed to each session's ConfigHolder in createConnection.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt( int row, int value) {
            // Only row 0 yields a non-zero gain: value 1 gives 7.0 and value 2 gives -7.0, so
            // gainAt(1, 1) and gainAt(0, 3) both return 0.0.
            if (row == 0) {
                if (value == 1) return 7.0F;
                if (value == 2) return -7.0F;
            }
            return 0.0F;
        }
    }

    /**
     * rName needs a space followed by at least two characters, or substring and charAt throw. For
     * example, "AB C-12" gives variant 'C' and id "UXH12".
     */
    public UxWifiDevice(String rName) {
        // With no space, p is -1, so the id then starts at index 2 and the variant is the first
        // character.
        int p = rName.indexOf(" ");
        id = "UXH" + rName.substring(p + 3);
        // Uppercasing runs after the prefix is added, so only the name suffix changes: "ab c-x1"
        // gives "UXHX1".
        id = id.toUpperCase();
        model = "UX-2H";
        variant = rName.charAt(p + 1);
        name = rName;

        // The two labels differ only in their last part, TRANS_A or TRANS_B; both place getId()
        // between PROBE_WIFI and that kind.
        String label1 = ProbeType.PROBE_WIFI + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String label2 = ProbeType.PROBE_WIFI + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // TRANS_A gets the enabled createMainTrack profile, and TRANS_B, built next, gets the
        // disabled buildRecipe profile.
        ProbeChannel defaultProbe = createInitialTrack(label1);
        ProbeChannel wifiProbe = createSecondaryTrack(label2);

        // Order matters: buildTree binds channels.get(0) as TRANS_A and channels.get(1) as
        // TRANS_B, and its mapping lists 0 then 1. The list must be filled before buildTree runs
        // below.
        channels = new ArrayList<>();
        channels.add(defaultProbe); channels.add(wifiProbe);

        // This stored tree is separate from the trees that createConnection builds, because that
        // method calls buildTree again.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Build device tree
        List<Integer> mapping = new ArrayList<>();
        // Indices into channels, in the order the image-unit node receives them.
        mapping.add(0); mapping.add(1);
        ScanNode deviceTree =
                new ImageUnitSet(true, true, channels, mapping);

        // Channels
        ChannelSelector linkControl = new ChannelSelector();
        deviceTree.addChild(linkControl);
        // Both groups are read from channels rather than built here; only the nodes around them
        // are new on each call.
        SettingGroup frontProbe = channels.get(0).settings;
        SettingGroup rearProbe = channels.get(1).settings;
        linkControl.putStream(frontProbe, ChannelSelector.ChannelType.TRANS_A.toString());
        linkControl.putStream(rearProbe, ChannelSelector.ChannelType.TRANS_B.toString());

        // Add live Mode
        Settings2.LiveOption liveSettings = new Settings2.LiveOption(true, true, false);

        // Add Wi-Fi module
        WifiChannels.WifiModule whpControl = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        // With terminal true and flagB false, a later non-empty setValue on this node also calls
        // its filter's onBlockChanged, if a filter is set.
        SnProbeMessage serialNumber = SnProbeMessage.create(true, false);

        // Top-level order is Wi-Fi module, live option, device tree, then serial number.
        return SettingGroup.of(whpControl, liveSettings, deviceTree, serialNumber);
    }

    /**
     * Each session gets a fresh node tree and GainTable, and uses a plain ConfigHolder rather than
     * the factory profile.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ImageController controller = new ImageController(transport);
        // The registry is built from a new buildTree result, not from the tree field set in the
        // constructor.
        NodeRegistry sRegistry = NodeRegistry.fromTree(buildTree());
        controller.setNodeTree(sRegistry);

        ConfigHolder  sData = ConfigHolder.create();
        sData.gainCurve = new GainTable();
        controller.setDataHandler(sData);
        // Passes this device itself as the controller's state.
        controller.setState(this);

        return controller;
    }

    @Override
    public Transport createTransport() {
        // Each call returns a new ProbeConnection2 built with a fixed host string.
        return new ProbeConnection2("192.168.1.1");
    }

    /**
     * Builds the TRANS_A preset. Four settings blocks go to a PageFactory, and the compound group
     * is activated if present. Then a RawDataProcessor2 pipeline with a mode table, shared capture
     * options and a compounder is attached.
     */
    public ProbePreset createMainTrack(String label) {
        ProfileBuilder.GeneralSettings generalSettings = new ProfileBuilder.GeneralSettings();
        ProfileBuilder.GainParams gainSettings = new ProfileBuilder.GainParams();
        ProfileBuilder.BandParams proSettings = new ProfileBuilder.BandParams();
        ProfileBuilder.BufferParams smartSettings = new ProfileBuilder.BufferParams();

        // General settings
        generalSettings.sampleRate = 100000;
        // frequency repeats the 64.0 passed to computeAngle, so change both together.
        generalSettings.angle = AngleMath.computeAngle(64.0f);
        // Enabled here, while buildRecipe's TRANS_B profile sets this to false.
        generalSettings.enabled = true;
        generalSettings.txFrequency = 64.0f;
        generalSettings.width = 128;
        // Height 512 also sets midHeight below and the first size of every mode in the mode table.
        generalSettings.height = 512;
        // Frequency table
        generalSettings.gains[0] = 10000000;
        // At the end of this method, 770000 is divided by each of these four gains to give the
        // FilterChain frequencies.
        generalSettings.gains[1] = 6.6666665E06F;
        generalSettings.gains[2] = 5000000;
        generalSettings.gains[3] = 4000000;

        // All four delays are 502 here, while buildRecipe uses 512.
        generalSettings.delays[0] = 502;
        generalSettings.delays[1] = 502;
        generalSettings.delays[2] = 502;
        generalSettings.delays[3] = 502;

        generalSettings.scales[0] = 40;
        generalSettings.scales[1] = 60;
        generalSettings.scales[2] = 80;
        generalSettings.scales[3] = 100;

        generalSettings.clockHz = 40000000;

        generalSettings.ratios[0] = 4;
        generalSettings.ratios[1] = 6;
        generalSettings.ratios[2] = 8;
        generalSettings.ratios[3] = 10;

        // TableBuilder(5) here, against TableBuilder(4) in buildRecipe.
        generalSettings.grayMap = new TableBuilder(5).build();

        // Gain settings
        gainSettings.startIndex = 1;
        // startIndex 1 to endIndex 2, the same range buildRecipe uses.
        gainSettings.endIndex = 2;

        // tableCount 2 matches columns 0 and 1 being filled for each of the four rows.
        gainSettings.primaryTable[0][0] = 10.0f;
        gainSettings.primaryTable[0][1] = 20.0f;
        gainSettings.primaryTable[1][0] = 10.0f;
        gainSettings.primaryTable[1][1] = 30.0f;
        gainSettings.primaryTable[2][0] = 15.0f;
        gainSettings.primaryTable[2][1] = 40.0f;
        gainSettings.primaryTable[3][0] = 15.0f;
        gainSettings.primaryTable[3][1] = 70.0f;

        gainSettings.tableCount = 2;
        // The secondary table keeps the primary table's first column. Its second column matches in
        // row 0 and is lower in rows 1 to 3, for example 40 against 70 in row 3.
        gainSettings.secondaryTable[0][0] = 10;
        gainSettings.secondaryTable[0][1] = 20;
        gainSettings.secondaryTable[1][0] = 10;
        gainSettings.secondaryTable[1][1] = 25;
        gainSettings.secondaryTable[2][0] = 15;
        gainSettings.secondaryTable[2][1] = 30;
        gainSettings.secondaryTable[3][0] = 15;
        gainSettings.secondaryTable[3][1] = 40;

        // variant equals the three variantValues below. order 3 and weightCount 3 likewise
        // match their offsets and angles, and bandCount 4 matches bandFrequencies.
        gainSettings.variant = 3;
        // The values 7 and -7 here equal the gains GainTable returns for row 0.
        gainSettings.variantValues[0] = 0;
        gainSettings.variantValues[1] = 7;
        gainSettings.variantValues[2] = -7;

        // harmonicLow 6.5 sits below harmonicHigh 8.0, the same pair buildRecipe uses.
        gainSettings.harmonicLow = 6.5F;
        gainSettings.harmonicHigh = 8.0F;

        // minIndex is 1 here, while buildRecipe starts at 0.
        proSettings.minIndex = 1;
        proSettings.levelCount = 4;
        // Band settings
        proSettings.levels[0] = 10;
        proSettings.levels[1] = 20;
        proSettings.levels[2] = 30;
        proSettings.levels[3] = 50;

        proSettings.spacing = 10;
        proSettings.minSpacing = 16;
        // Half of height: 512 / 2 = 256. buildRecipe uses a third instead.
        proSettings.midHeight = generalSettings.height/2;
        proSettings.maxSpacing = 16;
        proSettings.maxLimit = 64;

        proSettings.sampleCount = 4;
        // These are the same four values as bandFrequencies below, and sampleCount 4 covers all of
        // them.
        proSettings.frequencies[0] = 1250;
        proSettings.frequencies[1] = 1600;
        proSettings.frequencies[2] = 3200;
        proSettings.frequencies[3] = 4000;

        proSettings.ratio = 5;
        proSettings.tapCount = 16;
        proSettings.order = 3;

        // offsets, angles and variantValues all hold the same sequence 0, 7, -7.
        proSettings.offsets[0] = 0;
        proSettings.offsets[1] = 7;
        proSettings.offsets[2] = -7;

        proSettings.sideCount = 4;
        proSettings.thresholds[0] = 10;
        proSettings.thresholds[1] = 20;
        proSettings.thresholds[2] = 30;
        proSettings.thresholds[3] = 50;

        proSettings.bandCount = 4;
        proSettings.bandFrequencies[0] = 1250;
        proSettings.bandFrequencies[1] = 1600;
        proSettings.bandFrequencies[2] = 3200;
        proSettings.bandFrequencies[3] = 4000;

        proSettings.bandDivider = 8;
        proSettings.gainScale = 5;
        proSettings.weightCount = 3;

        proSettings.angles[0] = 0;
        proSettings.angles[1] = 7;
        proSettings.angles[2] = -7;

        // phaseCount 3 matches the three tones, which fall from 255 to 128 to 64.
        proSettings.phaseCount = 3;
        proSettings.tones[0] = 255;
        proSettings.tones[1] = 128;
        proSettings.tones[2] = 64;

        proSettings.enabledA = true;
        proSettings.enabledB = true;

        smartSettings.a = 256;
        // 120 + 8 evaluates to 128, equal to d.
        smartSettings.b = 120 + 8;
        smartSettings.c = 32;
        smartSettings.d = 128;
        smartSettings.e = 32;

        // Build profile
        ProfileBuilder processSettings = new PageFactory();
        // Each settings block is set together with its own flag: core with flagB, short with
        // simpleMode, long with fullMode, and extra with omitBase.
        processSettings.core = generalSettings;
        processSettings.flagB = true;

        processSettings.shortSettings = gainSettings;
        processSettings.simpleMode = true;

        processSettings.longSettings = proSettings;
        processSettings.fullMode = true;

        processSettings.extraSettings = smartSettings;
        processSettings.omitBase = true;

        // createInitialTrack later reads this preset's probeSettings as the channel's DEFAULT
        // entry.
        ProbePreset result = processSettings.createPage(label);

        // Activate the group holding the compound setting
        ScanNode compound = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Skips silently when there is no compound setting or it has no parent. Otherwise the
        // parent must be a FlagArraySetting, or the cast throws ClassCastException.
        if (compound != null)
            if (compound.getParent() != null)
                ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // Raw data processor
        RawDataProcessor2 rawProcessor = new RawDataProcessor2();
        // Modes
        ModeTable modeTable = new ModeTable();
        // B and BM use 256, the same as smartSettings.a, which sizes the smartLink these two modes
        // get below. The other modes use width (128).
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.height, 256, 0);
        // Arguments are the name, height, a size, and a last value that is 0 for B and BM and 32
        // for the other three modes.
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.height, generalSettings.width, 32);
        rawProcessor.rawSource = modeTable;
        // One CaptureOptions instance, left at its defaults here, is shared by FilterAdapter.of
        // and LensProcessor.of.
        CaptureOptions cleanupSettings = new CaptureOptions ();
        // Filter
        rawProcessor.byteTransformer = FilterAdapter.of(cleanupSettings);
        rawProcessor.scanSettings = LensProcessor.of(cleanupSettings);
        // FrameSplitter
        rawProcessor.pwFilter = new FrameSplitter();
        // ProbeCommandBuilder
        rawProcessor.mapper = new ProbeCommandBuilder();
        // DelayScheduler is given 0 here, while WhpWifiDevice passes 1.
        rawProcessor.biopsyEnhancer = new DelayScheduler(0);
        // Compound processor
        BeaconSet compounder = new BeaconSet();
        double freqCoeff = 770000.0;
        float[] frequencies = new float[4];
        // Worked values: 770000 / 10000000 = 0.077, 770000 / 6666666.5 ≈ 0.1155, 770000 / 5000000
        // = 0.154 and 770000 / 4000000 = 0.1925. The loop reads exactly four gains.
        for (int i = 0; i < 4; i++)  frequencies[i] = (float) (freqCoeff/generalSettings.gains[i]);
        // defaultLink takes width 128, height 512, the sample rate and the computed angle, along
        // with these frequencies.
        FilterChain defaultLink = new FilterChain (generalSettings.width, generalSettings.height, generalSettings.sampleRate,
                generalSettings.angle, 7, frequencies, 1);
        // Same arguments as defaultLink except the first, which is smartSettings.a (256) in place
        // of width (128).
        FilterChain smartLink = new FilterChain (smartSettings.a, generalSettings.height, generalSettings.sampleRate,
                generalSettings.angle, 7, frequencies, 1);

        // Set up compounder
        compounder.add(defaultLink);
        // defaultLink is added without a mode, while the single smartLink instance is registered
        // under both B and BM.
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_BM.toString());

        rawProcessor.compoundProcessor = compounder;

        result.pipeline = rawProcessor;
        return result;
    }

    /**
     * Profile for the second channel. It is disabled, takes a fixed angle instead of computeAngle,
     * leaves frequency unset, uses a table of 4 and single offsets and shifts, and has no
     * compound step or compounder.
     */
    public ProbePreset buildRecipe(String label) {
        ProfileBuilder.GeneralSettings generalSettings = new ProfileBuilder.GeneralSettings();
        ProfileBuilder.GainParams gainSettings = new ProfileBuilder.GainParams();
        ProfileBuilder.BandParams proSettings = new ProfileBuilder.BandParams();
        ProfileBuilder.BufferParams smartSettings = new ProfileBuilder.BufferParams();

        // General settings
        generalSettings.sampleRate = 10;
        // Assigned directly, not through AngleMath, and frequency is not set in this profile.
        generalSettings.angle = 2.6354473F;
        // Disabled, unlike createMainTrack's profile. Width, height, gains, scales, clock and
        // ratios in this general block keep the same values.
        generalSettings.enabled = false;
        generalSettings.width = 128;
        generalSettings.height = 512;
        // Frequency table
        generalSettings.gains[0] = 10000000;
        generalSettings.gains[1] = 6.6666665E06F;
        generalSettings.gains[2] = 5000000;
        generalSettings.gains[3] = 4000000;

        // Delays are 512 here, against 502 in createMainTrack.
        generalSettings.delays[0] = 512;
        generalSettings.delays[1] = 512;
        generalSettings.delays[2] = 512;
        generalSettings.delays[3] = 512;

        generalSettings.scales[0] = 40;
        generalSettings.scales[1] = 60;
        generalSettings.scales[2] = 80;
        generalSettings.scales[3] = 100;

        generalSettings.clockHz = 40000000;

        generalSettings.ratios[0] = 4;
        generalSettings.ratios[1] = 6;
        generalSettings.ratios[2] = 8;
        generalSettings.ratios[3] = 10;

        generalSettings.grayMap = new TableBuilder(4).build();

        // Gain settings
        gainSettings.startIndex = 1;
        gainSettings.endIndex = 2;

        // The primary and secondary tables hold identical values in this profile.
        gainSettings.primaryTable[0][0] = 6;
        gainSettings.primaryTable[0][1] = 15;
        gainSettings.primaryTable[1][0] = 12;
        gainSettings.primaryTable[1][1] = 25;
        gainSettings.primaryTable[2][0] = 15;
        gainSettings.primaryTable[2][1] = 30;
        gainSettings.primaryTable[3][0] = 20;
        gainSettings.primaryTable[3][1] = 50;

        gainSettings.tableCount = 2;
        gainSettings.secondaryTable[0][0] = 6;
        gainSettings.secondaryTable[0][1] = 15;
        gainSettings.secondaryTable[1][0] = 12;
        gainSettings.secondaryTable[1][1] = 25;
        gainSettings.secondaryTable[2][0] = 15;
        gainSettings.secondaryTable[2][1] = 30;
        gainSettings.secondaryTable[3][0] = 20;
        gainSettings.secondaryTable[3][1] = 50;

        // A single offset, matching order 1 and weightCount 1, each with one shift.
        gainSettings.variant = 1;
        gainSettings.variantValues[0] = 0;

        gainSettings.harmonicLow = 6.5F;
        gainSettings.harmonicHigh = 8.0F;

        // minIndex is 0 here and 1 in createMainTrack.
        proSettings.minIndex = 0;
        proSettings.levelCount = 4;
        // Band settings
        proSettings.levels[0] = 12;
        proSettings.levels[1] = 20;
        proSettings.levels[2] = 30;
        proSettings.levels[3] = 50;

        proSettings.spacing = 10;
        proSettings.minSpacing = 16;
        // A third of height, instead of the half used in createMainTrack.
        proSettings.midHeight = generalSettings.height/3;
        proSettings.maxSpacing = 16;
        proSettings.maxLimit = 64;

        proSettings.sampleCount = 4;
        proSettings.frequencies[0] = 1250;
        // frequencies[1] and bandFrequencies[1] are 2000 here, against 1600 in createMainTrack.
        proSettings.frequencies[1] = 2000;
        proSettings.frequencies[2] = 3200;
        proSettings.frequencies[3] = 4000;

        // ratio 8 and gainScale 8 here, while createMainTrack uses 5 for both.
        proSettings.ratio = 8;
        proSettings.tapCount = 16;
        proSettings.order = 1;
        proSettings.offsets[0] = 0;

        proSettings.sideCount = 4;
        proSettings.thresholds[0] = 12;
        proSettings.thresholds[1] = 20;
        proSettings.thresholds[2] = 30;
        proSettings.thresholds[3] = 50;

        proSettings.bandCount = 4;
        proSettings.bandFrequencies[0] = 1250;
        proSettings.bandFrequencies[1] = 2000;
        proSettings.bandFrequencies[2] = 3200;
        proSettings.bandFrequencies[3] = 4000;

        proSettings.bandDivider = 8;
        proSettings.gainScale = 8;
        proSettings.weightCount = 1;

        proSettings.angles[0] = 0;

        proSettings.phaseCount = 3;
        proSettings.tones[0] = 255;
        proSettings.tones[1] = 128;
        proSettings.tones[2] = 64;

        proSettings.enabledA = true;
        proSettings.enabledB = true;

        smartSettings.a = 256;
        smartSettings.b = 120 + 8;
        smartSettings.c = 32;
        smartSettings.d = 128;
        smartSettings.e = 32;

        // Build profile
        ProfileBuilder processSettings = new PageFactory();
        processSettings.core = generalSettings;
        processSettings.flagB = true;

        processSettings.shortSettings = gainSettings;
        processSettings.simpleMode = true;

        processSettings.longSettings = proSettings;
        processSettings.fullMode = true;

        processSettings.extraSettings = smartSettings;
        processSettings.omitBase = true;

        // No compound group is activated after createPage in this profile.
        ProbePreset result = processSettings.createPage(label);

        // Raw data processor
        RawDataProcessor2 rawProcessor = new RawDataProcessor2();
        // Modes
        ModeTable modeTable = new ModeTable();
        // Same five modes and sizes as createMainTrack's table.
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.height, generalSettings.width, 32);
        rawProcessor.rawSource = modeTable;
        // As in createMainTrack, one default CaptureOptions feeds both the filter adapter and the
        // lens processor.
        CaptureOptions cleanupSettings = new CaptureOptions ();
        // Filter
        rawProcessor.byteTransformer = FilterAdapter.of(cleanupSettings);
        rawProcessor.scanSettings = LensProcessor.of(cleanupSettings);
        // FrameSplitter
        rawProcessor.pwFilter = new FrameSplitter();
        // ProbeCommandBuilder
        rawProcessor.mapper = new ProbeCommandBuilder();
        rawProcessor.biopsyEnhancer = new DelayScheduler(0);

        result.pipeline = rawProcessor;
        return result;
    }

    /**
     * Wraps createMainTrack's preset in a channel. Its settings go under ItemGroup's DEFAULT key,
     * inside a BuildInPaOption whose list holds only this preset.
     */
    public ProbeChannel createInitialTrack(String label) {
        // Create modes
        String label2 = label + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();

        // The preset gets the channel label plus a dot and the DEFAULT mode name, while the
        // channel itself keeps the shorter label.
        ProbePreset firstMode = createMainTrack(label2);

        SettingGroup d = firstMode.probeSettings;
        List<ProbePreset> allMode = new ArrayList<>();
        allMode.add(firstMode);
        // The first argument is true here and false in createSecondaryTrack; the other arguments
        // match.
        ScanNode probeConfig = new Settings2.BuildInPaOption(true, false, allMode, false);

        ItemGroup modeNode = new ItemGroup();
        modeNode.putStream(d, ItemGroup.PresetKey.DEFAULT.toString());
        probeConfig.addChild(modeNode);

        SettingGroup settings = SettingGroup.of(probeConfig);
        // The channel keeps the settings group, which buildTree later reads through channels,
        // along with the preset.
        return new ProbeChannel(label, settings, firstMode);
    }

    /**
     * Same wrapping as createInitialTrack, but around buildRecipe's preset and with a
     * BuildInPaOption whose first argument is false.
     */
    public ProbeChannel createSecondaryTrack(String label) {
        // Create modes
        ProbePreset defaultMode = buildRecipe(label + "." + ProbePreset.Mode.DEFAULT);

        SettingGroup d = defaultMode.probeSettings;
        List<ProbePreset> allMode = new ArrayList<>();
        allMode.add(defaultMode);
        ScanNode probeConfig = new Settings2.BuildInPaOption(false, false, allMode, false);

        ItemGroup modeNode = new ItemGroup();
        modeNode.putStream(d, ItemGroup.PresetKey.DEFAULT.toString());
        probeConfig.addChild(modeNode);

        SettingGroup settings = SettingGroup.of(probeConfig);
        return new ProbeChannel(label, settings, defaultMode);
    }

}
