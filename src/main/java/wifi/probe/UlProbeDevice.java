package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Configuration for the ULC probe.
 * Uses the WiFi probe type.
 */
public class UlProbeDevice extends ProbeBase {

    /**
     * This follows the same name rule as the WLP constructor. For example, "X AB123" gives label
     * "ULC123" and channelLetter 'A'. With no space, it uses substring(2) and charAt(0).
     */
    public UlProbeDevice(String name) {
        int posLocation = name.indexOf(' ');
        this.label = "ULC" + name.substring(posLocation+3);
        this.label = this.label.toUpperCase();
        this.model = "UL-1H";
        this.channelLetter = name.charAt(posLocation+1);
        this.name = name;
        // This uses the WiFi probe type, so channel and preset names start with that type's string
        // instead of the USB one.
        String channelDefinition = ProbeType.PROBE_WIFI.toString() + "." + getChannelCode() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel defaultChannel = createConnection(channelDefinition);
        channels = new ArrayList<>();
        channels.add(defaultChannel);
        // This must follow channels.add, because buildPipeline reads channels.get(0) and throws if
        // the list is empty.
        sessionConfig = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode scanRoot = new Settings2.TransducerOption(false, false,channels, 0);
        ChannelSelector connSettings = new ChannelSelector();
        scanRoot.addChild(connSettings);
        connSettings.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        Settings2.LiveOption sensorId = new Settings2.LiveOption(true, true, false);
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.formatId(name)),
                sensorId,
                scanRoot
        );
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Each session gets a node tree built from new objects, not the sessionConfig built in the
        // constructor.
        session.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        session.setDataHandler(ProfileFactoryWifi.create());
        session.probe = this;
        return session;
    }

    @Override
    public Transport createSampler() {
        // Every call returns a new HostTransport.
        return new HostTransport();
    }

    /**
     * The channel carries exactly one preset, for the DEFAULT mode, bound under the DEFAULT preset
     * key.
     */
    public ProbeChannel createConnection(String channelDef) {
        String defName = channelDef + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset defProbe = buildProbeConfig(defName);
        SettingGroup defaults = defProbe.probeSettings;

        List<ProbePreset> probes = new ArrayList<>();
        probes.add(defProbe);
        ScanNode configRoot = new Settings2.BuildInPaOption(false, false,  probes, false);
        ItemGroup presetFamily = new ItemGroup();
        presetFamily.putStream(defaults, ItemGroup.PresetKey.DEFAULT.toString());
        configRoot.addChild(presetFamily);
        SettingGroup settings = SettingGroup.of(configRoot);
        return new ProbeChannel(channelDef, settings, defProbe);
    }

    /**
     * Unlike the WLP probe, this sets no steer angles and no buffer block, and uses a plain
     * ProfileBuilder. The pipeline has one compounding plan for all modes.
     */
    public ProbePreset buildProbeConfig(String presetName) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0f;
        general.speedOfSound = AngleMath.computeAngle(38.4f);
        general.maxDepth = 38.4f;

        general.compoundEnabled = true;
        general.lines = 128;
        general.samplesPerLine = 512;

        general.frequencyList[0] = 20000000;
        general.frequencyList[1] = 10000000;
        general.frequencyList[2] = 6.6666665E06f;
        general.frequencyList[3] = 4000000;

        general.centerCodeList[0] = 0x1F6;
        general.centerCodeList[1] = 0x1F6;
        general.centerCodeList[2] = 0x1F6;
        general.centerCodeList[3] = 0x1F6;

        general.startOffsetList[0] = 20;
        general.startOffsetList[1] = 40;
        general.startOffsetList[2] = 60;
        general.startOffsetList[3] = 100;


        general.clockFrequency = 40000000;

        general.stepList[0] = 2;
        general.stepList[1] = 4;
        general.stepList[2] = 6;
        general.stepList[3] = 10;

        general.slopGainList  = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startGain = 0;
        gain.multiplier = 2;
        gain.gainFollowingTable[0][0] = 6;
        gain.gainFollowingTable[0][1] = 15;
        gain.gainFollowingTable[1][0] = 9;
        gain.gainFollowingTable[1][1] = 20;
        gain.gainFollowingTable[2][0] = 12;
        gain.gainFollowingTable[2][1] = 25;
        gain.gainFollowingTable[3][0] = 15;
        gain.gainFollowingTable[3][1] = 30;
        gain.voltage = 2;
        gain.harmonicGainFollowingTable[0][0] = 4;
        gain.harmonicGainFollowingTable[0][1] = 9;
        gain.harmonicGainFollowingTable[1][0] = 9;
        gain.harmonicGainFollowingTable[1][1] = 15;
        gain.harmonicGainFollowingTable[2][0] = 9;
        gain.harmonicGainFollowingTable[2][1] = 20;
        gain.harmonicGainFollowingTable[3][0] = 12;
        gain.harmonicGainFollowingTable[3][1] = 25;
        gain.dynFreqStart = 7.5f;
        gain.dynFreqStop = 10f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startGain = 0;
        band.multiplier = 4;
        band.gainFollowingTable[0] = 6;
        band.gainFollowingTable[1] = 12;
        band.gainFollowingTable[2] = 20;
        band.gainFollowingTable[3] = 25;
        band.dynampSet = 0xa;
        band.driverVoltageTx = 16;
        // Integer division of samplesPerLine: 512 / 2 = 256.
        band.driverVoltageRx = general.samplesPerLine / 2;
        band.dynampBitShift = 16;
        band.startOffset = 64;
        band.dynampStart = 4;

        band.achCenterCodeList[0] = 1250;
        band.achCenterCodeList[1] = 2000;
        band.achCenterCodeList[2] = 3200;
        band.achCenterCodeList[3] = 4000;
        band.frameRate = 5.0f;
        // This matches the four frameRateList entries below. frameRateMaxBm matches
        // frameRateListBm the same way.
        band.frameRateMax = 4;
        band.frameRateList[0] = 5.0f;
        band.frameRateList[1] = 5.0f;
        band.frameRateList[2] = 5.0f;
        band.frameRateList[3] = 4.4f;

        band.fhTuningShift = 16;
        // This count must match the five fhTuningList entries below. fhTuningCountBc and codeNumBc
        // likewise match their lists.
        band.fhTuningCount = 5;
        band.fhTuningList[0] = 0;
        band.fhTuningList[1] = 7;
        band.fhTuningList[2] = 12;
        band.fhTuningList[3] = -7;
        band.fhTuningList[4] = -12;

        band.multiplierBm = 4;
        band.gainFollowingTableBm[0] = 6;
        band.gainFollowingTableBm[1] = 12;
        band.gainFollowingTableBm[2] = 20;
        band.gainFollowingTableBm[3] = 25;
        band.dynampStartBm = 8;

        band.achCenterCodeListBm[0] = 1250;
        band.achCenterCodeListBm[1] = 2000;
        band.achCenterCodeListBm[2] = 3200;
        band.achCenterCodeListBm[3] = 4000;
        band.achCenterCodeListBm[4] = 2500;
        band.achCenterCodeListBm[5] = 4000;
        band.achCenterCodeListBm[6] = 6400;
        band.achCenterCodeListBm[7] = 8000;

        band.achCenterCodeCountBm = 8;
        band.frameRateBm = 5.0f;
        band.frameRateMaxBm = 4;
        band.frameRateListBm[0] = 5.0f;
        band.frameRateListBm[1] = 5.0f;
        band.frameRateListBm[2] = 5.0f;
        band.frameRateListBm[3] = 4.4f;

        band.fhTuningCountBc = 5;
        band.fhTuningListBc[0] = 0;
        band.fhTuningListBc[1] = 7;
        band.fhTuningListBc[2] = 12;
        band.fhTuningListBc[3] = -7;
        band.fhTuningListBc[4] = -12;
        band.codeNumBc = 3;
        band.znoneDelayListBc[0] = 0xFF;
        band.znoneDelayListBc[1] = 0x80;
        band.znoneDelayListBc[2] = 0x40;
        band.noneTxFlagBc = true;
        band.noneRxFlagBc = true;

        ProfileBuilder profileBuilder = new ProfileBuilder();
        profileBuilder.general = general;
        profileBuilder.generalEnabled = true;
        profileBuilder.gain = gain;
        profileBuilder.gainEnabled = true;
        profileBuilder.band = band;
        profileBuilder.bandEnabled = true;
        ProbePreset page = profileBuilder.createPage(presetName);

        // This reads the page's settings, so it must follow createPage. A missing node or parent
        // skips activation, and a parent that is not a FlagArraySetting makes the cast throw.
        ScanNode compFlag = page.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compFlag != null && compFlag.getParent() != null) {
            SettingTypes.FlagArraySetting flags = (SettingTypes.FlagArraySetting) compFlag.getParent();
            flags.setActive(true);
        }

        ImageProcessor imgHandler = new ImageProcessor();
        // One table built from samplesPerLine (512), lines (128) and 32, with no per-mode entries.
        imgHandler.source = ModeTable.create(general.samplesPerLine, general.lines, 32);
        CaptureOptions imgDecoder = new CaptureOptions();
        imgDecoder.channels = 2;
        imgDecoder.printRaw = false;
        imgDecoder.printForDemo = true;
        imgHandler.sink = FilterAdapter.of(imgDecoder);
        imgHandler.frameDecoder = LensProcessor.of(imgDecoder);
        imgHandler.output = new FrameSplitter();
        imgHandler.filter = new ControlPacketBuilder();
        imgHandler.scanConverter = new DelayScheduler(0);

        float[] levelList = new float[4];
        // Entries 0 to 3 of frequencyList must be set and non-zero. For example, 770000 / 20000000
        // = 0.0385 and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < 4; i++)
            levelList[i] = (float)(770000.0 / general.frequencyList[i]);

        imgHandler.compounder =
                new FilterChain(general.lines, general.samplesPerLine, general.sampleRate, general.speedOfSound, 7.0f, levelList, 1.0f);

        page.pipeline = imgHandler;

        return page;
    }
}
