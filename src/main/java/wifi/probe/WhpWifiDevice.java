package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import processing.DelayScheduler;

public class WhpWifiDevice extends ProbeBase {
    /**
     * Gain lookup for this device's sessions. The row is ignored, and only values 144 and 160 give
     * a nonzero gain.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt( int row, int value) {
            // 7 and -7 match offsets[1] and offsets[2] in buildRecipe. Every other value gives 0.
            if (value == 144) return 7.0F;
            if (value == 160) return -7.0F;
            return 0.0F;
        }
    }

    /**
     * rName must contain a space followed by at least two characters, or substring and charAt
     * throw. For example, "AB C-12" gives typeCode 'C' and displayName "WHP12". Without a space, p
     * is -1, so the name is read from index 2 and typeCode from index 0.
     */
    public WhpWifiDevice(String rName) {
        int p = rName.indexOf(" ");
        displayName = "WHP" + rName.substring(p + 3);
        displayName = displayName.toUpperCase();
        model = "SH-1C";
        typeCode = rName.charAt(p + 1);
        rawName = rName;

        ProbeChannel defaultProbe = createTrack(ProbeType.PROBE_WIFI.toString() + "." + getFamily() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        // buildChain reads channels.get(0), so this list must hold the default channel before
        // settings is built below.
        channels = new ArrayList<>();
        channels.add(defaultProbe);

        settings = buildChain();
    }

    /**
     * Builds new wrapper nodes on every call. The channel setting groups bound inside are the same
     * objects held in channels, so the device and every session share them.
     */
    @Override
    public SettingGroup buildChain() {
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
        WifiChannels.WifiModule frequency = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.idOf(rawName));

        return SettingGroup.of(frequency, liveMode, deviceTree);
    }

    /**
     * Each session gets its own node tree from a fresh buildChain call and its own GainTable,
     * rather than reusing the settings field.
     */
    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession probeSession = new ScanSession(transport);
        NodeRegistry sRegistry = NodeRegistry.fromTree(buildChain());
        probeSession.setNodeTree(sRegistry);

        ConfigHolder  sData = ProfileFactoryWifi.create();
        sData.gainCurve = new GainTable();
        probeSession.setDataHandler(sData);
        probeSession.state = this;
        return probeSession;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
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
        generalSettings.pulseRate = 100000;
        // steerAngle repeats the 12.8 passed to computeAngle, so change both together.
        generalSettings.angle = AngleMath.computeAngle(12.8f);
        generalSettings.enabled = true;
        generalSettings.steerAngle = 12.8f;
        generalSettings.beamCount = 128;
        generalSettings.sampleCount = 512;
        // Frequency table
        generalSettings.frequencies[0] = 40000000;
        generalSettings.frequencies[1] = 26666666;
        generalSettings.frequencies[2] = 20000000;
        generalSettings.frequencies[3] = 16000000;

        generalSettings.pulseCodes[0] = 502;
        generalSettings.pulseCodes[1] = 502;
        generalSettings.pulseCodes[2] = 502;
        generalSettings.pulseCodes[3] = 502;

        generalSettings.levels[0] = 10;
        generalSettings.levels[1] = 15;
        generalSettings.levels[2] = 20;
        generalSettings.levels[3] = 25;

        generalSettings.sampleLimit = 80000000;

        generalSettings.orders[0] = 2;
        generalSettings.orders[1] = 3;
        generalSettings.orders[2] = 4;
        generalSettings.orders[3] = 5;

        generalSettings.table = new ArrayFactory(5).create();

        // Gain settings
        gainSettings.rowStart = 0;
        gainSettings.rowEnd = 1;

        gainSettings.gainTable[0][0] = 4;
        gainSettings.gainTable[1][0] = 6;
        gainSettings.gainTable[2][0] = 9;
        gainSettings.gainTable[3][0] = 12;

        gainSettings.gainDepth = 1;
        gainSettings.gainTableAlt[0][0] = 4;
        gainSettings.gainTableAlt[1][0] = 6;
        gainSettings.gainTableAlt[2][0] = 9;
        gainSettings.gainTableAlt[3][0] = 12;

        gainSettings.maxGain = 16;
        gainSettings.minGain = 20;

        // count equals the number of offsets filled below (3). In the same way, bandCount 5,
        // tapOrder 5, tapCount 8, bandOrder 4 and tapWindow 3 each match the entries filled in
        // their arrays.
        gainSettings.count = 3;
        gainSettings.offsets[0] = 0;
        gainSettings.offsets[1] = 7;
        gainSettings.offsets[2] = -7;

        proSettings.startBand = 0;
        proSettings.endBand = 4;
        // Band settings
        proSettings.bandCoeffs[0] = 4;
        proSettings.bandCoeffs[1] = 6;
        proSettings.bandCoeffs[2] = 9;
        proSettings.bandCoeffs[3] = 12;

        proSettings.bandDepth = 10;
        proSettings.bandWidth = 16;
        // Derived from sampleCount: 512 / 2 = 256.
        proSettings.bandLines = generalSettings.sampleCount/2;
        proSettings.bandStep = 16;
        proSettings.bandSamples = 64;

        proSettings.bandOrder = 4;
        proSettings.bandFreqs[0] = 1000;
        proSettings.bandFreqs[1] = 1600;
        proSettings.bandFreqs[2] = 2500;
        proSettings.bandFreqs[3] = 4000;

        proSettings.bandScale = 16;
        proSettings.bandPhase = 16;
        proSettings.bandCount = 5;

        proSettings.bandShifts[0] = 0;
        proSettings.bandShifts[1] = 7;
        proSettings.bandShifts[2] = 12;
        proSettings.bandShifts[3] = -7;
        proSettings.bandShifts[4] = -12;

        proSettings.bandSpan = 4;
        proSettings.bandLevels[0] = 4;
        proSettings.bandLevels[1] = 6;
        proSettings.bandLevels[2] = 9;
        proSettings.bandLevels[3] = 12;

        proSettings.tapCount = 8;
        proSettings.tapFreqs[0] = 1250;
        proSettings.tapFreqs[1] = 2000;
        proSettings.tapFreqs[2] = 3200;
        proSettings.tapFreqs[3] = 4000;
        proSettings.tapFreqs[4] = 2500;
        proSettings.tapFreqs[5] = 4000;
        proSettings.tapFreqs[6] = 6400;
        proSettings.tapFreqs[7] = 8000;

        proSettings.tapTotal = 8;
        proSettings.tapScale = 16;
        proSettings.tapOrder = 5;

        proSettings.tapShifts[0] = 0;
        proSettings.tapShifts[1] = 7;
        proSettings.tapShifts[2] = 12;
        proSettings.tapShifts[3] = -7;
        proSettings.tapShifts[4] = -12;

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
        ImageProcessor rawProcessor = new ImageProcessor();
        // Modes
        ModeTable modeTable = new ModeTable();
        // B and BM are listed with 256, the same as bufferSize, and are the modes given smartLink
        // below. The other modes use beamCount (128).
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalSettings.sampleCount, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalSettings.sampleCount, generalSettings.beamCount, 32);
        rawProcessor.source = modeTable;
        CaptureOptions cleanupSettings = new CaptureOptions ();
        cleanupSettings.lineCount = 2;
        cleanupSettings.channelCount = 2;
        // enabled is cleared after setup, so it ends false whatever setup assigned.
        cleanupSettings.setup(false, -1);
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
        for (int i = 0; i < 4; i++)  frequencies[i] = (float) (freqCoeff/generalSettings.frequencies[i]);
        FilterChain defaultLink = new FilterChain (generalSettings.beamCount, generalSettings.sampleCount, generalSettings.pulseRate,
                generalSettings.angle, 7, frequencies, 1);
        // Differs from defaultLink only in its first argument: bufferSize (256) instead of
        // beamCount (128).
        FilterChain smartLink = new FilterChain (smartSettings.bufferSize, generalSettings.sampleCount, generalSettings.pulseRate,
                generalSettings.angle, 7, frequencies, 1);

        // Set up compounder
        compounder.addDefault(defaultLink);
        // The same smartLink instance is registered for both B and BM.
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(smartLink, ConfigNode.ImagingMode.MODE_BM.toString());

        rawProcessor.compounder = compounder;

        result.pipeline = rawProcessor;
        return result;
    }
}
