package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WhpWifiDevice extends ProbeBase {
    /**
     * Gain lookup for this device's sessions. The row is ignored, and only values 144 and 160 give
     * a nonzero gain.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt( int row, int value) {
            // 7 and -7 match variantValues[1] and variantValues[2] in buildRecipe. Every other value gives 0.
            if (value == 144) return 7.0F;
            if (value == 160) return -7.0F;
            return 0.0F;
        }
    }

    /**
     * rName must contain a space followed by at least two characters, or substring and charAt
     * throw. For example, "AB C-12" gives variant 'C' and id "WHP12". Without a space, p
     * is -1, so the id is read from index 2 and variant from index 0.
     */
    public WhpWifiDevice(String rName) {
        int p = rName.indexOf(" ");
        id = "WHP" + rName.substring(p + 3);
        id = id.toUpperCase();
        model = "SH-1C";
        variant = rName.charAt(p + 1);
        name = rName;

        ProbeChannel defaultProbe = createTrack(ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        // buildTree reads channels.get(0), so this list must hold the default channel before
        // tree is built below.
        channels = new ArrayList<>();
        channels.add(defaultProbe);

        tree = buildTree();
    }

    /**
     * Builds new wrapper nodes on every call. The channel setting groups bound inside are the same
     * objects held in channels, so the device and every session share them.
     */
    @Override
    public SettingGroup buildTree() {
        // Build device tree
        ScanNode deviceTree =
                new Settings2.TransducerOption(false, false, channels, 0);

        // Channels
        ChannelSelector linkControl = new ChannelSelector();
        deviceTree.addChild(linkControl);
        // Only the first channel is bound; this device creates exactly one.
        linkControl.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // Add live Mode
        Settings2.LiveOption liveMode = new Settings2.LiveOption(true, true, false);

        // Add Wi-Fi module
        WifiChannels.WifiModule frequency = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        return SettingGroup.of(frequency, liveMode, deviceTree);
    }

    /**
     * Each session gets its own node tree from a fresh buildTree call and its own GainTable,
     * rather than reusing the tree field.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession probeSession = new ScanSession(transport);
        NodeRegistry sRegistry = NodeRegistry.fromTree(buildTree());
        probeSession.setNodeTree(sRegistry);

        ConfigHolder  sData = ConfigHolder.create();
        sData.gainCurve = new GainTable();
        probeSession.setDataHandler(sData);
        probeSession.setState(this);
        return probeSession;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    public ProbeChannel createTrack(String label) {
        // Create modes
        ProbePreset defaultMode = buildRecipe(label + "." + ProbePreset.Mode.DEFAULT.toString());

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

    public ProbePreset buildRecipe(String label) {
        ProfileBuilder.GeneralSettings generalSettings = new ProfileBuilder.GeneralSettings();
        ProfileBuilder.GainParams gainSettings = new ProfileBuilder.GainParams();
        ProfileBuilder.BandParams proSettings = new ProfileBuilder.BandParams();
        ProfileBuilder.BufferParams smartSettings = new ProfileBuilder.BufferParams();

        // General settings
        generalSettings.sampleRate = 100000;
        // frequency repeats the 12.8 passed to computeAngle, so change both together.
        generalSettings.angle = AngleMath.computeAngle(12.8f);
        generalSettings.enabled = true;
        generalSettings.txFrequency = 12.8f;
        generalSettings.width = 128;
        generalSettings.height = 512;
        // Frequency table
        generalSettings.gains[0] = 40000000;
        generalSettings.gains[1] = 26666666;
        generalSettings.gains[2] = 20000000;
        generalSettings.gains[3] = 16000000;

        generalSettings.delays[0] = 502;
        generalSettings.delays[1] = 502;
        generalSettings.delays[2] = 502;
        generalSettings.delays[3] = 502;

        generalSettings.scales[0] = 10;
        generalSettings.scales[1] = 15;
        generalSettings.scales[2] = 20;
        generalSettings.scales[3] = 25;

        generalSettings.clockHz = 80000000;

        generalSettings.ratios[0] = 2;
        generalSettings.ratios[1] = 3;
        generalSettings.ratios[2] = 4;
        generalSettings.ratios[3] = 5;

        generalSettings.grayMap = new TableBuilder(5).build();

        // Gain settings
        gainSettings.startIndex = 0;
        gainSettings.endIndex = 1;

        gainSettings.primaryTable[0][0] = 4;
        gainSettings.primaryTable[1][0] = 6;
        gainSettings.primaryTable[2][0] = 9;
        gainSettings.primaryTable[3][0] = 12;

        gainSettings.tableCount = 1;
        gainSettings.secondaryTable[0][0] = 4;
        gainSettings.secondaryTable[1][0] = 6;
        gainSettings.secondaryTable[2][0] = 9;
        gainSettings.secondaryTable[3][0] = 12;

        gainSettings.harmonicHigh = 16;
        gainSettings.harmonicLow = 20;

        // variant equals the number of variantValues filled below (3). In the same way, order 5,
        // weightCount 5, bandCount 8, sampleCount 4 and phaseCount 3 each match the entries filled in
        // their arrays.
        gainSettings.variant = 3;
        gainSettings.variantValues[0] = 0;
        gainSettings.variantValues[1] = 7;
        gainSettings.variantValues[2] = -7;

        proSettings.minIndex = 0;
        proSettings.levelCount = 4;
        // Band settings
        proSettings.levels[0] = 4;
        proSettings.levels[1] = 6;
        proSettings.levels[2] = 9;
        proSettings.levels[3] = 12;

        proSettings.spacing = 10;
        proSettings.minSpacing = 16;
        // Derived from height: 512 / 2 = 256.
        proSettings.midHeight = generalSettings.height/2;
        proSettings.maxSpacing = 16;
        proSettings.maxLimit = 64;

        proSettings.sampleCount = 4;
        proSettings.frequencies[0] = 1000;
        proSettings.frequencies[1] = 1600;
        proSettings.frequencies[2] = 2500;
        proSettings.frequencies[3] = 4000;

        proSettings.ratio = 16;
        proSettings.tapCount = 16;
        proSettings.order = 5;

        proSettings.offsets[0] = 0;
        proSettings.offsets[1] = 7;
        proSettings.offsets[2] = 12;
        proSettings.offsets[3] = -7;
        proSettings.offsets[4] = -12;

        proSettings.sideCount = 4;
        proSettings.thresholds[0] = 4;
        proSettings.thresholds[1] = 6;
        proSettings.thresholds[2] = 9;
        proSettings.thresholds[3] = 12;

        proSettings.bandCount = 8;
        proSettings.bandFrequencies[0] = 1250;
        proSettings.bandFrequencies[1] = 2000;
        proSettings.bandFrequencies[2] = 3200;
        proSettings.bandFrequencies[3] = 4000;
        proSettings.bandFrequencies[4] = 2500;
        proSettings.bandFrequencies[5] = 4000;
        proSettings.bandFrequencies[6] = 6400;
        proSettings.bandFrequencies[7] = 8000;

        proSettings.bandDivider = 8;
        proSettings.gainScale = 16;
        proSettings.weightCount = 5;

        proSettings.angles[0] = 0;
        proSettings.angles[1] = 7;
        proSettings.angles[2] = 12;
        proSettings.angles[3] = -7;
        proSettings.angles[4] = -12;

        proSettings.phaseCount = 3;
        proSettings.tones[0] = 255;
        proSettings.tones[1] = 128;
        proSettings.tones[2] = 64;

        proSettings.enabledA = true;
        proSettings.enabledB = true;

        smartSettings.a = 256;
        // 120 + 8 = 128.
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

        ProbePreset result = processSettings.createPage(label);

        // Activate the group holding the compound setting
        ScanNode compound = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The compound node's parent must be a FlagArraySetting. A missing node or parent leaves
        // the profile unchanged.
        if (compound != null)
            if (compound.getParent() != null)
               ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // Raw data processor
        ImageProcessor rawProcessor = new ImageProcessor();
        // Modes
        ModeTable modeTable = new ModeTable();
        // B and BM are listed with 256, the same as smartSettings.a, and are the modes given smartLink
        // below. The other modes use width (128).
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.height, generalSettings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.height, generalSettings.width, 32);
        rawProcessor.source = modeTable;
        CaptureOptions cleanupSettings = new CaptureOptions ();
        cleanupSettings.rows = 2;
        cleanupSettings.cols = 2;
        // enabled is cleared after configure, so it ends false whatever configure assigned.
        cleanupSettings.configure(false, -1);
        cleanupSettings.enabled = false;
        // Filter
        rawProcessor.sink = FilterAdapter.of(cleanupSettings);
        rawProcessor.camera = LensProcessor.of(cleanupSettings);
        rawProcessor.output = new FrameSplitter();
        rawProcessor.filter = new ControlPacketBuilder();
        rawProcessor.scanConverter = new DelayScheduler(1);
        // Compound processor
        BeaconSet compounder = new BeaconSet();
        double freqCoeff = 770000.0;
        float[] frequencies = new float[4];
        // Each entry is 770000 divided by the matching frequency, e.g. 770000 / 40000000 = 0.01925
        // and 770000 / 16000000 = 0.048125. The division is done in double, so a zero frequency
        // yields Infinity instead of throwing.
        for (int i = 0; i < 4; i++)  frequencies[i] = (float) (freqCoeff/generalSettings.gains[i]);
        FilterChain defaultLink = new FilterChain (generalSettings.width, generalSettings.height, generalSettings.sampleRate,
                generalSettings.angle, 7, frequencies, 1);
        // Differs from defaultLink only in its first argument: smartSettings.a (256) instead of
        // width (128).
        FilterChain smartLink = new FilterChain (smartSettings.a, generalSettings.height, generalSettings.sampleRate,
                generalSettings.angle, 7, frequencies, 1);

        // Set up compounder
        compounder.add(defaultLink);
        // The same smartLink instance is registered for both B and BM.
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_BM.toString());

        rawProcessor.compounder = compounder;

        result.pipeline = rawProcessor;
        return result;
    }
}
