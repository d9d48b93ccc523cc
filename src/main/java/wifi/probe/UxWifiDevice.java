package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import processing.DelayScheduler;

public class UxWifiDevice extends ProbeBase {
    /**
     * Only row 0 has nonzero gains: value 1 gives 7 and value 2 gives -7, matching offsets[1] and
     * offsets[2]. Everything else is 0.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt( int row, int value) {
            if (row == 0) {
                if (value == 1) return 7.0F;
                if (value == 2) return -7.0F;
            }
            return 0.0F;
        }
    }

    /**
     * rName needs a space followed by at least two characters, or substring and charAt throw. For
     * example, "AB C-12" gives typeCode 'C' and displayName "UXH12".
     */
    public UxWifiDevice(String rName) {
        int p = rName.indexOf(" ");
        displayName = "UXH" + rName.substring(p + 3);
        displayName = displayName.toUpperCase();
        model = "UX-2H";
        typeCode = rName.charAt(p + 1);
        rawName = rName;

        // Concatenating PROBE_WIFI calls its toString, so these labels match the form built with
        // an explicit toString call.
        String label1 = ProbeType.PROBE_WIFI + "." + getFamily() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String label2 = ProbeType.PROBE_WIFI + "." + getFamily() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel defaultProbe = createInitialTrack(label1);
        ProbeChannel wifiProbe = createSecondaryTrack(label2);

        // Order matters: buildChain binds channels.get(0) as TRANS_A and channels.get(1) as
        // TRANS_B, and its mapping lists 0 then 1. The list must be filled before buildChain runs
        // below.
        channels = new ArrayList<>();
        channels.add(defaultProbe); channels.add(wifiProbe);

        settings = buildChain();
    }

    @Override
    public SettingGroup buildChain() {
        // Build device tree
        List<Integer> mapping = new ArrayList<>();
        // One entry per channel index, in the order of channels.
        mapping.add(0); mapping.add(1);
        ScanNode deviceTree =
                new ImageUnitSet(true, true, channels, mapping);

        // Channels
        ChannelSelector linkControl = new ChannelSelector();
        deviceTree.addChild(linkControl);
        SettingGroup frontProbe = channels.get(0).settings;
        SettingGroup rearProbe = channels.get(1).settings;
        linkControl.putStream(frontProbe, ChannelSelector.ChannelType.TRANS_A.toString());
        linkControl.putStream(rearProbe, ChannelSelector.ChannelType.TRANS_B.toString());

        // Add live Mode
        Settings2.LiveOption liveSettings = new Settings2.LiveOption(true, true, false);

        // Add Wi-Fi module
        WifiChannels.WifiModule whpControl = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.idOf(rawName));

        // Created terminal and without flagB, so any non-empty value set later reaches the filter
        // when one is attached.
        SnProbeMessage serialNumber = SnProbeMessage.create(true, false);

        return SettingGroup.of(whpControl, liveSettings, deviceTree, serialNumber);
    }

    /**
     * Each session gets a fresh node tree and GainTable, and uses DefaultConfigHolder rather than
     * the factory profile.
     */
    @Override
    public BaseDevice createSession(Transport transport) {
        ImageController controller = new ImageController(transport);
        NodeRegistry sRegistry = NodeRegistry.fromTree(buildChain());
        controller.setNodeTree(sRegistry);

        ConfigHolder  sData = new DefaultConfigHolder ();
        sData.gainCurve = new GainTable();
        controller.setDataHandler(sData);
        controller.state = this;

        return controller;
    }

    /**
     * Every transport made here targets the same fixed host.
     */
    @Override
    public Transport createTransport() {
        return new RemoteTransport("192.168.1.1");
    }

    /**
     * Profile for the first channel. It is enabled, activates the compound group and gets a
     * compounder; buildRecipe builds the second channel without the compound step or compounder.
     */
    public ProbePreset createMainTrack(String label) {
        ProfileBuilder.GeneralSettings generalSettings = new ProfileBuilder.GeneralSettings();
        ProfileBuilder.GainParams gainSettings = new ProfileBuilder.GainParams();
        ProfileBuilder.BandParams proSettings = new ProfileBuilder.BandParams();
        ProfileBuilder.BufferParams smartSettings = new ProfileBuilder.BufferParams();

        // General settings
        generalSettings.pulseRate = 100000;
        // steerAngle repeats the 64.0 passed to computeAngle, so change both together.
        generalSettings.angle = AngleMath.computeAngle(64.0f);
        generalSettings.enabled = true;
        generalSettings.steerAngle = 64.0f;
        generalSettings.beamCount = 128;
        generalSettings.sampleCount = 512;
        // Frequency table
        generalSettings.frequencies[0] = 10000000;
        generalSettings.frequencies[1] = 6.6666665E06F;
        generalSettings.frequencies[2] = 5000000;
        generalSettings.frequencies[3] = 4000000;

        generalSettings.pulseCodes[0] = 502;
        generalSettings.pulseCodes[1] = 502;
        generalSettings.pulseCodes[2] = 502;
        generalSettings.pulseCodes[3] = 502;

        generalSettings.levels[0] = 40;
        generalSettings.levels[1] = 60;
        generalSettings.levels[2] = 80;
        generalSettings.levels[3] = 100;

        generalSettings.sampleLimit = 40000000;

        generalSettings.orders[0] = 4;
        generalSettings.orders[1] = 6;
        generalSettings.orders[2] = 8;
        generalSettings.orders[3] = 10;

        generalSettings.table = new ArrayFactory(5).create();

        // Gain settings
        gainSettings.rowStart = 1;
        gainSettings.rowEnd = 2;

        // gainDepth 2 matches columns 0 and 1 being filled for each of the four rows.
        gainSettings.gainTable[0][0] = 10.0f;
        gainSettings.gainTable[0][1] = 20.0f;
        gainSettings.gainTable[1][0] = 10.0f;
        gainSettings.gainTable[1][1] = 30.0f;
        gainSettings.gainTable[2][0] = 15.0f;
        gainSettings.gainTable[2][1] = 40.0f;
        gainSettings.gainTable[3][0] = 15.0f;
        gainSettings.gainTable[3][1] = 70.0f;

        gainSettings.gainDepth = 2;
        gainSettings.gainTableAlt[0][0] = 10;
        gainSettings.gainTableAlt[0][2] = 20;
        gainSettings.gainTableAlt[1][0] = 10;
        gainSettings.gainTableAlt[1][1] = 25;
        gainSettings.gainTableAlt[2][0] = 15;
        gainSettings.gainTableAlt[2][1] = 30;
        gainSettings.gainTableAlt[3][0] = 15;
        gainSettings.gainTableAlt[3][1] = 40;

        // count equals the three offsets below. bandCount 3 and tapOrder 3 likewise match their
        // shift arrays, and tapCount 4 matches tapFreqs.
        gainSettings.count = 3;
        gainSettings.offsets[0] = 0;
        gainSettings.offsets[1] = 7;
        gainSettings.offsets[2] = -7;

        gainSettings.maxGain = 6.5F;
        gainSettings.minGain = 8.0F;

        proSettings.startBand = 1;
        proSettings.endBand = 4;
        // Band settings
        proSettings.bandCoeffs[0] = 10;
        proSettings.bandCoeffs[1] = 20;
        proSettings.bandCoeffs[2] = 30;
        proSettings.bandCoeffs[3] = 50;

        proSettings.bandDepth = 10;
        proSettings.bandWidth = 16;
        // 512 / 2 = 256.
        proSettings.bandLines = generalSettings.sampleCount/2;
        proSettings.bandStep = 16;
        proSettings.bandSamples = 64;

        proSettings.bandOrder = 4;
        proSettings.bandFreqs[0] = 1250;
        proSettings.bandFreqs[1] = 1600;
        proSettings.bandFreqs[2] = 3200;
        proSettings.bandFreqs[3] = 4000;

        proSettings.bandScale = 5;
        proSettings.bandPhase = 16;
        proSettings.bandCount = 3;

        proSettings.bandShifts[0] = 0;
        proSettings.bandShifts[1] = 7;
        proSettings.bandShifts[2] = -7;

        proSettings.bandSpan = 4;
        proSettings.bandLevels[0] = 10;
        proSettings.bandLevels[1] = 20;
        proSettings.bandLevels[2] = 30;
        proSettings.bandLevels[3] = 50;

        proSettings.tapCount = 4;
        proSettings.tapFreqs[0] = 1250;
        proSettings.tapFreqs[1] = 1600;
        proSettings.tapFreqs[2] = 3200;
        proSettings.tapFreqs[3] = 4000;

        proSettings.tapTotal = 8;
        proSettings.tapScale = 5;
        proSettings.tapOrder = 3;

        proSettings.tapShifts[0] = 0;
        proSettings.tapShifts[1] = 7;
        proSettings.tapShifts[2] = -7;

        proSettings.tapWindow = 3;
        proSettings.tapWindows[0] = 255;
        proSettings.tapWindows[1] = 128;
        proSettings.tapWindows[2] = 64;

        proSettings.bandEnabled = true;
        proSettings.bandInverted = true;

        smartSettings.bufferSize = 256;
        // 120 + 8 = 128.
        smartSettings.bufferLines = 120 + 8;
        smartSettings.bufferStep = 32;
        smartSettings.bufferSamples = 128;
        smartSettings.bufferStride = 32;

        // Build profile
        ProfileBuilder processSettings = new ProfileBuilder();
        processSettings.general = generalSettings;
        processSettings.generalEnabled = true;

        processSettings.gain = gainSettings;
        processSettings.gainEnabled = true;

        processSettings.band = proSettings;
        processSettings.bandEnabled = true;

        processSettings.buffer = smartSettings;
        processSettings.bufferEnabled = true;

        ProbePreset result = processSettings.build(label);

        // Activate the group holding the compound setting
        ScanNode compound = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The compound node's parent must be a FlagArraySetting. A missing node or parent leaves
        // the profile unchanged.
        if (compound != null)
            if (compound.getParent() != null)
                ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);

        // Raw data processor
        RawDataProcessor2 rawProcessor = new RawDataProcessor2();
        // Modes
        ModeTable modeTable = new ModeTable();
        // B and BM use 256, the same as bufferSize, which sizes the smartLink these two modes get
        // below. The other modes use beamCount (128).
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        rawProcessor.rawSource = modeTable;
        // Left with its defaults here; no counts, setup call or enabled flag are set.
        CaptureOptions cleanupSettings = new CaptureOptions ();
        // Filter
        rawProcessor.byteTransformer = FilterAdapter.of(cleanupSettings);
        rawProcessor.scanSettings = LensProcessor.of(cleanupSettings);
        // FrameSplitter
        rawProcessor.pwFilter = new FrameSplitter();
        // ProbeCommandBuilder
        rawProcessor.mapper = new ProbeCommandBuilder();
        // Constructed with 0 here, while WhpWifiDevice passes 1.
        rawProcessor.biopsyEnhancer = new DelayScheduler(0);
        // Compound processor
        BeaconSet compounder = new BeaconSet();
        double freqCoeff = 770000.0;
        float[] frequencies = new float[4];
        // For example, 770000 / 10000000 = 0.077 and 770000 / 4000000 = 0.1925. The division is
        // done in double, so a zero frequency yields Infinity instead of throwing.
        for (int i = 0; i < 4; i++)  frequencies[i] = (float) (freqCoeff/generalSettings.frequencies[i]);
        FilterChain defaultLink = new FilterChain (generalSettings.beamCount, generalSettings.sampleCount, generalSettings.pulseRate,
                generalSettings.angle, 7, frequencies, 1);
        FilterChain smartLink = new FilterChain (smartSettings.bufferSize, generalSettings.sampleCount, generalSettings.pulseRate,
                generalSettings.angle, 7, frequencies, 1);

        // Set up compounder
        compounder.addDefault(defaultLink);
        // The same smartLink instance is registered for both B and BM.
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_BM.toString());

        rawProcessor.compoundProcessor = compounder;

        result.pipeline = rawProcessor;
        return result;
    }

    /**
     * Profile for the second channel. It is disabled, takes a fixed angle instead of computeAngle,
     * leaves steerAngle unset, uses a table of 4 and single offsets and shifts, and has no
     * compound step or compounder.
     */
    public ProbePreset buildRecipe(String label) {
        ProfileBuilder.GeneralSettings generalSettings = new ProfileBuilder.GeneralSettings();
        ProfileBuilder.GainParams gainSettings = new ProfileBuilder.GainParams();
        ProfileBuilder.BandParams proSettings = new ProfileBuilder.BandParams();
        ProfileBuilder.BufferParams smartSettings = new ProfileBuilder.BufferParams();

        // General settings
        generalSettings.pulseRate = 10;
        // Assigned directly, not through AngleMath, and steerAngle is not set in this profile.
        generalSettings.angle = 2.6354473F;
        generalSettings.enabled = false;
        generalSettings.beamCount = 128;
        generalSettings.sampleCount = 512;
        // Frequency table
        generalSettings.frequencies[0] = 10000000;
        generalSettings.frequencies[1] = 6.6666665E06F;
        generalSettings.frequencies[2] = 5000000;
        generalSettings.frequencies[3] = 4000000;

        generalSettings.pulseCodes[0] = 512;
        generalSettings.pulseCodes[1] = 512;
        generalSettings.pulseCodes[2] = 512;
        generalSettings.pulseCodes[3] = 512;

        generalSettings.levels[0] = 40;
        generalSettings.levels[1] = 60;
        generalSettings.levels[2] = 80;
        generalSettings.levels[3] = 100;

        generalSettings.sampleLimit = 40000000;

        generalSettings.orders[0] = 4;
        generalSettings.orders[1] = 6;
        generalSettings.orders[2] = 8;
        generalSettings.orders[3] = 10;

        // Size 4 here, while createMainTrack uses 5.
        generalSettings.table = new ArrayFactory(4).create();

        // Gain settings
        gainSettings.rowStart = 1;
        gainSettings.rowEnd = 2;

        gainSettings.gainTable[0][0] = 6;
        gainSettings.gainTable[0][1] = 15;
        gainSettings.gainTable[1][0] = 12;
        gainSettings.gainTable[1][1] = 25;
        gainSettings.gainTable[2][0] = 15;
        gainSettings.gainTable[2][1] = 30;
        gainSettings.gainTable[3][0] = 20;
        gainSettings.gainTable[3][1] = 50;

        gainSettings.gainDepth = 2;
        gainSettings.gainTableAlt[0][0] = 6;
        gainSettings.gainTableAlt[0][1] = 15;
        gainSettings.gainTableAlt[1][0] = 12;
        gainSettings.gainTableAlt[1][1] = 25;
        gainSettings.gainTableAlt[2][0] = 15;
        gainSettings.gainTableAlt[2][1] = 30;
        gainSettings.gainTableAlt[3][0] = 20;
        gainSettings.gainTableAlt[3][1] = 50;

        // A single offset, matching bandCount 1 and tapOrder 1, each with one shift.
        gainSettings.count = 1;
        gainSettings.offsets[0] = 0;

        gainSettings.maxGain = 6.5F;
        gainSettings.minGain = 8.0F;

        proSettings.startBand = 0;
        proSettings.endBand = 4;
        // Band settings
        proSettings.bandCoeffs[0] = 12;
        proSettings.bandCoeffs[1] = 20;
        proSettings.bandCoeffs[2] = 30;
        proSettings.bandCoeffs[3] = 50;

        proSettings.bandDepth = 10;
        proSettings.bandWidth = 16;
        // Integer division: 512 / 3 = 170.
        proSettings.bandLines = generalSettings.sampleCount/3;
        proSettings.bandStep = 16;
        proSettings.bandSamples = 64;

        proSettings.bandOrder = 4;
        proSettings.bandFreqs[0] = 1250;
        proSettings.bandFreqs[1] = 2000;
        proSettings.bandFreqs[2] = 3200;
        proSettings.bandFreqs[3] = 4000;

        proSettings.bandScale = 8;
        proSettings.bandPhase = 16;
        proSettings.bandCount = 1;
        proSettings.bandShifts[0] = 0;

        proSettings.bandSpan = 4;
        proSettings.bandLevels[0] = 12;
        proSettings.bandLevels[1] = 20;
        proSettings.bandLevels[2] = 30;
        proSettings.bandLevels[3] = 50;

        proSettings.tapCount = 4;
        proSettings.tapFreqs[0] = 1250;
        proSettings.tapFreqs[1] = 2000;
        proSettings.tapFreqs[2] = 3200;
        proSettings.tapFreqs[3] = 4000;

        proSettings.tapTotal = 8;
        proSettings.tapScale = 8;
        proSettings.tapOrder = 1;

        proSettings.tapShifts[0] = 0;

        proSettings.tapWindow = 3;
        proSettings.tapWindows[0] = 255;
        proSettings.tapWindows[1] = 128;
        proSettings.tapWindows[2] = 64;

        proSettings.bandEnabled = true;
        proSettings.bandInverted = true;

        smartSettings.bufferSize = 256;
        smartSettings.bufferLines = 120 + 8;
        smartSettings.bufferStep = 32;
        smartSettings.bufferSamples = 128;
        smartSettings.bufferStride = 32;

        // Build profile
        ProfileBuilder processSettings = new ProfileBuilder();
        processSettings.general = generalSettings;
        processSettings.generalEnabled = true;

        processSettings.gain = gainSettings;
        processSettings.gainEnabled = true;

        processSettings.band = proSettings;
        processSettings.bandEnabled = true;

        processSettings.buffer = smartSettings;
        processSettings.bufferEnabled = true;

        // No compound activation follows, so the compound group stays as build left it.
        ProbePreset result = processSettings.build(label);

        // Raw data processor
        RawDataProcessor2 rawProcessor = new RawDataProcessor2();
        // Modes
        ModeTable modeTable = new ModeTable();
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        rawProcessor.rawSource = modeTable;
        CaptureOptions cleanupSettings = new CaptureOptions ();
        // Filter
        rawProcessor.byteTransformer = FilterAdapter.of(cleanupSettings);
        rawProcessor.scanSettings = LensProcessor.of(cleanupSettings);
        // FrameSplitter
        rawProcessor.pwFilter = new FrameSplitter();
        // ProbeCommandBuilder
        rawProcessor.mapper = new ProbeCommandBuilder();
        rawProcessor.biopsyEnhancer = new DelayScheduler(0);

        // This pipeline gets no compound processor.
        result.pipeline = rawProcessor;
        return result;
    }

    /**
     * First channel, built from createMainTrack. Its BuildInPaOption gets true as first argument,
     * while the second channel passes false.
     */
    public ProbeChannel createInitialTrack(String label) {
        // Create modes
        String label2 = label + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset firstMode = createMainTrack(label2);

        SettingGroup d = firstMode.probeSettings;
        List<ProbePreset> allMode = new ArrayList<>();
        allMode.add(firstMode);
        ScanNode probeConfig = new Settings2.BuildInPaOption(true, false, allMode, false);

        ItemGroup modeNode = new ItemGroup();
        modeNode.putStream(d, ItemGroup.PresetKey.DEFAULT.toString());
        probeConfig.addChild(modeNode);

        SettingGroup settings = SettingGroup.of(probeConfig);
        return new ProbeChannel(label, settings, firstMode);
    }

    /**
     * Appending Mode.DEFAULT calls its toString, so the label has the same form as in
     * createInitialTrack.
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
