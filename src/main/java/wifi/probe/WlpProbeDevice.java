package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timing.DelayScheduler;

/**
 * Configuration for the WLP probe.
 * Uses the USB probe type.
 */
public class WlpProbeDevice extends ProbeBase {

    /**
     * The name needs a space with at least two more characters after it. The letter right after
     * the space becomes channelLetter, and everything from two places past it is appended to
     * "WLP". For example, "X AB123" gives space index 1, channelLetter 'A' and label "WLP123".
     * With no space, indexOf gives -1, so the label takes substring(2) and channelLetter takes
     * charAt(0).
     */
    public WlpProbeDevice(String name) {
        int posLocation = name.indexOf(' ');
        this.label = "WLP" + name.substring(posLocation+3);
        this.label = this.label.toUpperCase();
        this.model = "SL-5HS";
        this.channelLetter = name.charAt(posLocation+1);
        this.name = name;

        // The channel definition reads "<probe type>.<channel code>.<transport>". createConnection
        // appends one more ".<mode>" part to build the preset name.
        String channelDefinition = ProbeType.PROBE_USB.toString() + "." + getChannelCode() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel defaultChannel = createConnection(channelDefinition);
        channels = new ArrayList<>();
        channels.add(defaultChannel);
        // This must run after channels holds the default channel, because buildPipeline reads
        // channels.get(0).
        sessionConfig = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode scanRoot = new ModeStates.NotifyingCount(false, false, channels,  0);
        ChannelSelector connSettings = new ChannelSelector();
        scanRoot.addChild(connSettings);
        // This binds only the first channel. With an empty channels list, get(0) throws.
        connSettings.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag sensorId = new ModeStates.NotifyingFlag(true, true, false);
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.formatId(name)),
                sensorId,
                scanRoot
        );
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // This calls buildPipeline again instead of reusing sessionConfig, so each session gets a
        // node tree built from new objects.
        session.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        ConfigHolder handler = ConfigFactory.create();
        // This swaps the factory-made handler's curveHandler for SteerLookup before the handler is
        // attached to the session.
        handler.curveHandler = new SteerLookup();
        session.setDataHandler(handler);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createSampler() {
        // Every call returns a new ProbeSession wired to its own SlTableProvider.
        ProbeSession probeConnection = new ProbeSession();
        probeConnection.attachSocket(new SlTableProvider());
        return probeConnection;
    }

    /**
     * The channel carries exactly one preset, built for the DEFAULT mode and bound under the
     * DEFAULT preset key.
     */
    public ProbeChannel createConnection(String channelDef) {
        String defName = channelDef + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset defProbe = buildProbeConfig(defName);
        SettingGroup defaults = defProbe.probeSettings;

        List<ProbePreset> probes = new ArrayList<>();
        probes.add(defProbe);
        ScanNode configRoot = new Settings2.BuildInPaOption(false, false, probes, false);
        ItemGroup presetFamily = new ItemGroup();
        presetFamily.putStream(defaults, ItemGroup.PresetKey.DEFAULT.toString());
        configRoot.addChild(presetFamily);
        SettingGroup settings = SettingGroup.of(configRoot);
        return new ProbeChannel(channelDef, settings, defProbe);
    }

    /**
     * Builds the single preset: general, gain, band and buffer parameter blocks, then an image
     * pipeline. The blocks must be filled before createPage, which receives them through the
     * builder.
     */
    public ProbePreset buildProbeConfig(String presetName) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000f;
        general.speedOfSound = AngleMath.computeAngle(38.4f);
        general.compoundEnabled = true;
        general.maxDepth = 38.4f;
        general.lines = 128;
        general.samplesPerLine = 512;

        // The loop near the end divides by entries 0 to 3 of frequencyList, so all four must be
        // set and non-zero.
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
        general.stepList[3] = 8;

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
        // This count must match the nine entries set below. The order (0, 7, 12, -7, -12, 18, -18,
        // 24, -24) is the same one CompoundParamDecoder uses for codes 0 to 8.
        gain.steerAngleCount = 9;
        gain.steerAngleList[0] = 0;
        gain.steerAngleList[1] = 7;
        gain.steerAngleList[2] = 12;
        gain.steerAngleList[3] = -7;
        gain.steerAngleList[4] = -12;
        gain.steerAngleList[5] = 18;
        gain.steerAngleList[6] = -18;
        gain.steerAngleList[7] = 24;
        gain.steerAngleList[8] = -24;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.startGain = 0;
        band.multiplier = 4;
        band.gainFollowingTable[0] = 6;
        band.gainFollowingTable[1] = 12;
        band.gainFollowingTable[2] = 20;
        band.gainFollowingTable[3] = 25;
        band.dynampSet = 0xa;
        band.driverVoltageTx = 16;
        // Integer division of samplesPerLine: 512 / 2 = 256. Changing samplesPerLine changes this
        // value too.
        band.driverVoltageRx = general.samplesPerLine / 2;
        band.dynampBitShift = 16;
        band.startOffset = 64;
        band.dynampStart = 4;

        band.achCenterCodeList[0] = 1250;
        band.achCenterCodeList[1] = 2000;
        band.achCenterCodeList[2] = 3200;
        band.achCenterCodeList[3] = 4000;

        band.frameRate = 6.6666665f;

        band.fhTuningShift = 16;
        // This count must match the five fhTuningList entries below, and fhTuningCountBc likewise
        // matches its list.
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

        // This count must match the eight achCenterCodeListBm entries set above.
        band.achCenterCodeCountBm = 8;
        band.frameRateBm = 6.6666665f;

        band.fhTuningCountBc = 5;
        band.fhTuningListBc[0] = 0;
        band.fhTuningListBc[1] = 7;
        band.fhTuningListBc[2] = 12;
        band.fhTuningListBc[3] = -7;
        band.fhTuningListBc[4] = -12;
        // This count must match the three znoneDelayListBc entries below.
        band.codeNumBc = 3;
        band.znoneDelayListBc[0] = 0xFF;
        band.znoneDelayListBc[1] = 0x80;
        band.znoneDelayListBc[2] = 0x40;
        band.noneTxFlagBc = true;
        band.noneRxFlagBc = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.maxDepth = 256;
        buffer.lines = 128;
        buffer.samplesPerLine = 32;
        buffer.maxDepthCI = 128;
        buffer.samplesPerLineCI = 32;

        BufferedProfileBuilder profileBuilder = new BufferedProfileBuilder();
        profileBuilder.general = general;
        profileBuilder.generalEnabled = true;
        profileBuilder.gain = gain;
        profileBuilder.gainEnabled = true;
        profileBuilder.band = band;
        profileBuilder.bandEnabled = true;
        profileBuilder.buffer = buffer;
        profileBuilder.bufferEnabled = true;

        ProbePreset page = profileBuilder.createPage(presetName);

        // This has to run after createPage, because it reads the page's settings. If the COMPOUND
        // node is missing or has no parent, nothing is activated.
        ScanNode compFlag = page.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compFlag != null && compFlag.getParent() != null) {
            // The cast throws ClassCastException if the COMPOUND node's parent is not a
            // FlagArraySetting.
            SettingTypes.FlagArraySetting flags = (SettingTypes.FlagArraySetting) compFlag.getParent();
            flags.setActive(true);
        }

        ImageProcessor imgHandler = new ImageRenderer();
        ModeTable buffLengths = new ModeTable();
        // B and BM use a fixed 256 with a trailing 0. The other modes use general.lines (128) with
        // 32.
        buffLengths.put(ConfigNode.ImagingMode.MODE_B.toString(), general.samplesPerLine, 256, 0);
        buffLengths.put(ConfigNode.ImagingMode.MODE_BM.toString(), general.samplesPerLine, 256, 0);
        buffLengths.put(ConfigNode.ImagingMode.MODE_BC.toString(), general.samplesPerLine, general.lines, 32);
        buffLengths.put(ConfigNode.ImagingMode.MODE_BP.toString(), general.samplesPerLine, general.lines, 32);
        buffLengths.put(ConfigNode.ImagingMode.MODE_BD.toString(), general.samplesPerLine, general.lines, 32);
        imgHandler.source = buffLengths;

        CaptureOptions imgDecoder = new CaptureOptions();
        imgDecoder.channels = 2;
        imgDecoder.bufferIndex = 2;
        imgDecoder.configure(false, -1);
        imgDecoder.printImg = false;
        imgHandler.sink = FilterAdapter.of(imgDecoder);
        imgHandler.frameDecoder = LensProcessor.of(imgDecoder);
        imgHandler.output = new FrameSplitter();
        imgHandler.filter = new ByteSource();
        imgHandler.scanConverter = new DelayScheduler(1);

        BeaconSet compounder = new BeaconSet();
        float[] levelList = new float[4];
        // The division is done in double and then cast. For example, 770000 / 20000000 = 0.0385,
        // 770000 / 10000000 = 0.077 and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < 4; i++)
            levelList[i] = (float) (770000.0 / general.frequencyList[i]);
        FilterChain defPlan = new FilterChain(general.lines, general.samplesPerLine, general.sampleRate, general.speedOfSound, 7.0f, levelList, 1.0f);
        // This differs from defPlan only in its first argument, buffer.maxDepth (256) instead of
        // general.lines (128). Only B and BM use it; every other mode falls back to defPlan.
        FilterChain cfPlan = new FilterChain(buffer.maxDepth, general.samplesPerLine, general.sampleRate, general.speedOfSound, 7.0f, levelList, 1.0f);
        compounder.setDefault(defPlan);
        compounder.addForMode(cfPlan, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.addForMode(cfPlan, ConfigNode.ImagingMode.MODE_BM.toString());

        imgHandler.compounder = compounder;
        page.pipeline = imgHandler;

        return page;
    }

    /**
     * Maps a steer key to a steer angle.
     */
    public static class SteerLookup implements QTable {
        /**
         * slice is ignored. Keys not listed below return 0.
         */
        @Override
        public float gainAt(int slice, int keyValue) {
            if (keyValue == 128) return 0f;
            if (keyValue == 136) return -7f;
            if (keyValue == 144) return -12f;
            if (keyValue == 136) return 7f;
            if (keyValue == 144) return 12f;
            if (keyValue == 152) return -18f;
            if (keyValue == 160) return 18f;
            if (keyValue == 168) return -24f;
            if (keyValue == 176) return 24f;
            return 0f;
        }
    }

    /**
     * Decodes the compound flag (bit 7) and the steer setting (bits 2 to 5) of a control byte.
     */
    public static class CompoundParamDecoder implements StatusSource {
        /**
         * index is ignored. Bits 0, 1 and 6 of controlByte are never read.
         */
        @Override
        public Map<String, Object> query(int controlByte, int index) {
            Map<String, Object> params = new HashMap<>();
            boolean hasCompound = false;

            // compound_enabled is only put when bit 7 is set. Otherwise the key is absent rather
            // than false.
            if ((controlByte & 0x80) > 0) {
                params.put("compound_enabled", true);
                hasCompound = true;
            }

            float steerDegree;

            steerDegree = 0;
            if (hasCompound) {
                // Bits 2 to 5 give a code from 0 to 15. For example, 0x94 has bit 7 set, and (0x94
                // & 0x3c) >> 2 = 0x14 >> 2 = 5, giving 18. Codes 9 to 15 match no case and leave
                // 0.
                int compSetting = (controlByte  & 0x3c) >>2;
                switch (compSetting) {
                    case 0:
                        steerDegree = 0;
                        break;
                    case 1:
                        steerDegree = 7 ;
                        break;
                    case 2:
                        steerDegree = 12;
                        break;
                    case 3:
                        steerDegree = -7;
                        break;
                    case 4:
                        steerDegree = -12;
                        break;
                    case 5:
                        steerDegree = 18;
                        break;
                    case 6:
                        steerDegree = -18;
                        break;
                    case 7:
                        steerDegree = 24;
                        break;
                    case 8:
                        steerDegree = -24;
                        break;
                }
            }
            // This key is always present. It is 0 when bit 7 is clear.
            params.put("compound_steer_degree", steerDegree);

            return params;
        }
    }
}
