package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration for the WLP probe.
 * Uses the USB probe type.
 */
public class WlpProbeDevice extends ProbeBase {

    /**
     * The name needs a space with at least two more characters after it. The letter right after
     * the space becomes variant, and everything from two places past it is appended to
     * "WLP". For example, "X AB123" gives space index 1, variant 'A' and id "WLP123".
     * With no space, indexOf gives -1, so the id takes substring(2) and variant takes
     * charAt(0).
     */
    public WlpProbeDevice(String name) {
        int posLocation = name.indexOf(' ');
        this.id = "WLP" + name.substring(posLocation+3);
        this.id = this.id.toUpperCase();
        this.model = "SL-5HS";
        this.variant = name.charAt(posLocation+1);
        this.name = name;

        // The channel definition reads "<probe type>.<channel code>.<transport>". createConnection
        // appends one more ".<mode>" part to build the preset name.
        String channelDefinition = ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel defaultChannel = createConnection(channelDefinition);
        channels = new ArrayList<>();
        channels.add(defaultChannel);
        // This must run after channels holds the default channel, because buildTree reads
        // channels.get(0).
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode scanRoot = new ModeStates.NotifyingCount(false, false, channels,  0);
        ChannelSelector connSettings = new ChannelSelector();
        scanRoot.addChild(connSettings);
        // This binds only the first channel. With an empty channels list, get(0) throws.
        connSettings.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag sensorId = new ModeStates.NotifyingFlag(true, true, false);
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name)),
                sensorId,
                scanRoot
        );
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // This calls buildTree again instead of reusing tree, so each session gets a
        // node tree built from new objects.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder handler = ConfigHolder.create();
        // This swaps the factory-made handler's gainCurve for SteerLookup before the handler is
        // attached to the session.
        handler.gainCurve = new SteerLookup();
        session.setDataHandler(handler);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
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
        general.angle = AngleMath.computeAngle(38.4f);
        general.enabled = true;
        general.txFrequency = 38.4f;
        general.width = 128;
        general.height = 512;

        // The loop near the end divides by entries 0 to 3 of gains, so all four must be
        // set and non-zero.
        general.gains[0] = 20000000;
        general.gains[1] = 10000000;
        general.gains[2] = 6.6666665E06f;
        general.gains[3] = 4000000;

        general.delays[0] = 0x1F6;
        general.delays[1] = 0x1F6;
        general.delays[2] = 0x1F6;
        general.delays[3] = 0x1F6;

        general.scales[0] = 20;
        general.scales[1] = 40;
        general.scales[2] = 60;
        general.scales[3] = 100;


        general.clockHz = 40000000;

        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;

        general.grayMap  = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6;
        gain.primaryTable[0][1] = 15;
        gain.primaryTable[1][0] = 9;
        gain.primaryTable[1][1] = 20;
        gain.primaryTable[2][0] = 12;
        gain.primaryTable[2][1] = 25;
        gain.primaryTable[3][0] = 15;
        gain.primaryTable[3][1] = 30;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 4;
        gain.secondaryTable[0][1] = 9;
        gain.secondaryTable[1][0] = 9;
        gain.secondaryTable[1][1] = 15;
        gain.secondaryTable[2][0] = 9;
        gain.secondaryTable[2][1] = 20;
        gain.secondaryTable[3][0] = 12;
        gain.secondaryTable[3][1] = 25;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10f;
        // This count must match the nine entries set below. The order (0, 7, 12, -7, -12, 18, -18,
        // 24, -24) is the same one CompoundParamDecoder uses for codes 0 to 8.
        gain.variant = 9;
        // variantValues holds eight entries unless given more.
        gain.variantValues = new int[9];
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = 12;
        gain.variantValues[3] = -7;
        gain.variantValues[4] = -12;
        gain.variantValues[5] = 18;
        gain.variantValues[6] = -18;
        gain.variantValues[7] = 24;
        gain.variantValues[8] = -24;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6;
        band.levels[1] = 12;
        band.levels[2] = 20;
        band.levels[3] = 25;
        band.spacing = 0xa;
        band.minSpacing = 16;
        // Integer division of height: 512 / 2 = 256. Changing height changes this
        // value too.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;

        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;

        band.ratio = 6.6666665f;

        band.tapCount = 16;
        // This count must match the five offsets entries below, and weightCount likewise
        // matches its angles.
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;

        band.sideCount = 4;
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;
        band.bandDivider = 8;

        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;

        // This count must match the eight bandFrequencies entries set above.
        band.bandCount = 8;
        band.gainScale = 6.6666665f;

        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        // This count must match the three tones entries below.
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 256;
        buffer.b = 128;
        buffer.c = 32;
        buffer.d = 128;
        buffer.e = 32;

        ProfileBuilder profileBuilder = new PageFactory();
        profileBuilder.core = general;
        profileBuilder.flagB = true;
        profileBuilder.shortSettings = gain;
        profileBuilder.simpleMode = true;
        profileBuilder.longSettings = band;
        profileBuilder.fullMode = true;
        profileBuilder.extraSettings = buffer;
        profileBuilder.omitBase = true;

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
        // B and BM use a fixed 256 with a trailing 0. The other modes use general.width (128) with
        // 32.
        buffLengths.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        buffLengths.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        buffLengths.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        buffLengths.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        buffLengths.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        imgHandler.source = buffLengths;

        CaptureOptions imgDecoder = new CaptureOptions();
        imgDecoder.rows = 2;
        imgDecoder.cols = 2;
        imgDecoder.configure(false, -1);
        imgDecoder.enabled = false;
        imgHandler.sink = FilterAdapter.of(imgDecoder);
        imgHandler.camera = LensProcessor.of(imgDecoder);
        imgHandler.output = new FrameSplitter();
        imgHandler.filter = new ByteSource();
        imgHandler.scanConverter = new DelayScheduler(1);

        BeaconSet compounder = new BeaconSet();
        float[] levelList = new float[4];
        // The division is done in double and then cast. For example, 770000 / 20000000 = 0.0385,
        // 770000 / 10000000 = 0.077 and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < 4; i++)
            levelList[i] = (float) (770000.0 / general.gains[i]);
        FilterChain defPlan = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, levelList, 1.0f);
        // This differs from defPlan only in its first argument, buffer.a (256) instead of
        // general.width (128). Only B and BM use it; every other mode falls back to defPlan.
        FilterChain cfPlan = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0f, levelList, 1.0f);
        compounder.add(defPlan);
        compounder.put(cfPlan, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(cfPlan, ConfigNode.ImagingMode.MODE_BM.toString());

        imgHandler.compounder = compounder;
        page.pipeline = imgHandler;

        return page;
    }

    /**
     * Maps a steer key to a steer angle.
     */
    public static class SteerLookup implements GainCurve {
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
