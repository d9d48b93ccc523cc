package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi probe profile for the SL-7H model.
 */
public class Sl7hDevice extends ProbeBase {

    /**
     * Expects a space followed by at least one character. The variant is the first character after
     * the space, and the id keeps everything from two characters past it. For "Probe A-12" the
     * space is at 5, so the variant is 'A' and the id is "WHP12". A name too short after the
     * space throws StringIndexOutOfBoundsException. With no space, sep is -1, so the variant is the
     * first character and the id starts at index 2.
     */
    public Sl7hDevice(String wifiName) {
        int sep = wifiName.indexOf(" ");
        this.id = ("WHP" + wifiName.substring(sep + 3)).toUpperCase();
        this.model = "SL-7H";
        this.variant = wifiName.charAt(sep + 1);
        this.name = wifiName;
        ProbeChannel ch = this.probe(ProbeBase.ProbeType.PROBE_WIFI.toString()
                + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels is assigned only after probe() returns. It must be set before buildTree(),
        // which reads channels.get(0).
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(ch);
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode chH = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector chS = new ChannelSelector();
        chH.addChild(chS);
        chS.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption lv = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wfch = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name));
        return SettingGroup.of(wfch, lv, chH);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // This builds a fresh option tree rather than reusing this.tree. The new nodes still
        // bind the same probe channel settings.
        NodeRegistry registry = NodeRegistry.fromTree(this.buildTree());
        session.setNodeTree(registry);
        ConfigHolder dataHandler = ConfigHolder.create();
        dataHandler.gainCurve = new Sl7hGainOffsets();
        session.setDataHandler(dataHandler);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * The channel is keyed by trans, while the preset is built from trans with the default mode
     * appended after a dot. Only one preset is offered.
     */
    public ProbeChannel probe(String trans) {
        String url = trans + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset preset = this.buildProbeSession(url);
        SettingGroup psH = preset.probeSettings;
        List<ProbePreset> defaults = new ArrayList<ProbePreset>();
        defaults.add(preset);
        ScanNode msH = new Settings2.BuildInPaOption(false, false, defaults, false);
        ItemGroup ts = new ItemGroup();
        ts.putStream(psH, ItemGroup.PresetKey.DEFAULT.toString());
        msH.addChild(ts);
        SettingGroup msetts = SettingGroup.of(msH);
        return new ProbeChannel(trans, msetts, preset);
    }

    public ProbePreset buildProbeSession(String ds) {
        ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
        // This sampleRate is also passed into both filter chains built below.
        g.sampleRate = 100000.0f;
        // Takes the same 25.6 that is assigned to g.txFrequency.
        g.angle = AngleMath.computeAngle(25.6f);
        g.enabled = true;
        g.txFrequency = 25.6f;
        g.width = 128;
        g.height = 512;
        // Each gain is clockHz divided by the matching ratio: 40e6 / 2, / 3, / 4 and / 6.
        // Keep the three arrays in step when changing any of them.
        g.gains[0] = 20000000.0f;
        g.gains[1] = 13333333.0f;
        g.gains[2] = 10000000.0f;
        g.gains[3] = 6666666.5f;
        g.delays[0] = 502;
        g.delays[1] = 502;
        g.delays[2] = 502;
        g.delays[3] = 502;
        g.scales[0] = 20.0f;
        g.scales[1] = 30.0f;
        g.scales[2] = 40.0f;
        g.scales[3] = 60.0f;
        g.clockHz = 40000000.0f;
        g.ratios[0] = 2;
        g.ratios[1] = 3;
        g.ratios[2] = 4;
        g.ratios[3] = 6;
        g.grayMap = new TableBuilder(5).build();
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex = 0;
        gainParams.endIndex = 2;
        gainParams.primaryTable[0][0] = 6.0f;  gainParams.primaryTable[0][1] = 12.0f;
        gainParams.primaryTable[1][0] = 9.0f;  gainParams.primaryTable[1][1] = 15.0f;
        gainParams.primaryTable[2][0] = 12.0f; gainParams.primaryTable[2][1] = 20.0f;
        gainParams.primaryTable[3][0] = 15.0f; gainParams.primaryTable[3][1] = 30.0f;
        gainParams.tableCount = 2;
        // Same as primaryTable except the last entry, which is 25 here instead of 30.
        gainParams.secondaryTable[0][0] = 6.0f;  gainParams.secondaryTable[0][1] = 12.0f;
        gainParams.secondaryTable[1][0] = 9.0f;  gainParams.secondaryTable[1][1] = 15.0f;
        gainParams.secondaryTable[2][0] = 12.0f; gainParams.secondaryTable[2][1] = 20.0f;
        gainParams.secondaryTable[3][0] = 15.0f; gainParams.secondaryTable[3][1] = 25.0f;
        gainParams.harmonicLow = 10.0f;
        gainParams.harmonicHigh = 13.2f;
        gainParams.variant = 3;
        gainParams.variantValues[0] = 0;
        gainParams.variantValues[1] = 7;
        gainParams.variantValues[2] = -7;
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 0;
        // Each count field matches the number of entries filled below it: 4 levels, 5 offsets, 4
        // thresholds, 5 angles, 3 tones.
        bandParams.levelCount = 4;
        bandParams.levels[0] = 6.0f;
        bandParams.levels[1] = 12.0f;
        bandParams.levels[2] = 20.0f;
        bandParams.levels[3] = 30.0f;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // 512 / 2 = 256, so this follows g.height.
        bandParams.midHeight = g.height / 2;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 8;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 3200;
        bandParams.frequencies[3] = 4000;
        bandParams.frequencies[4] = 2500;
        bandParams.frequencies[5] = 3200;
        bandParams.frequencies[6] = 4000;
        bandParams.frequencies[7] = 6400;
        bandParams.ratio = 6.6666665f;
        bandParams.tapCount = 16;
        bandParams.order = 5;
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 7;
        bandParams.offsets[2] = 12;
        bandParams.offsets[3] = -7;
        bandParams.offsets[4] = -12;
        bandParams.sideCount = 4;
        bandParams.thresholds[0] = 6;
        bandParams.thresholds[1] = 12;
        bandParams.thresholds[2] = 20;
        bandParams.thresholds[3] = 30;
        bandParams.bandCount = 8;
        // Matches frequencies except at indices 1, 5 and 7.
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 2000;
        bandParams.bandFrequencies[2] = 3200;
        bandParams.bandFrequencies[3] = 4000;
        bandParams.bandFrequencies[4] = 2500;
        bandParams.bandFrequencies[5] = 4000;
        bandParams.bandFrequencies[6] = 6400;
        bandParams.bandFrequencies[7] = 8000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 6.6666665f;
        bandParams.gainCount = 4;
        bandParams.weights[0] = 8.0f;
        bandParams.weights[1] = 8.0f;
        bandParams.weights[2] = 8.0f;
        bandParams.weights[3] = 6.6666665f;
        bandParams.weightCount = 5;
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 7;
        bandParams.angles[2] = 12;
        bandParams.angles[3] = -7;
        bandParams.angles[4] = -12;
        bandParams.phaseCount = 3;
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;
        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        bufferParams.a = 256;
        bufferParams.b = 128;
        bufferParams.c = 32;
        bufferParams.d = 128;
        bufferParams.e = 32;
        ProfileBuilder pb = new PageFactory();
        pb.core = g;
        pb.flagB = true;
        pb.shortSettings = gainParams;
        pb.simpleMode = true;
        pb.longSettings = bandParams;
        pb.fullMode = true;
        pb.extraSettings = bufferParams;
        pb.omitBase = true;
        ProbePreset ps = pb.createPage(ds);
        // Activate the parent of the compound node, if there is one.
        ScanNode compoundChild = ps.probeSettings.settings.get(
                ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundChild != null && compoundChild.getParent() != null) {
            // The cast requires the parent to be a FlagArraySetting; any other parent type throws
            // ClassCastException.
            SettingTypes.FlagArraySetting compoundFa =
                    (SettingTypes.FlagArraySetting) compoundChild.getParent();
            compoundFa.setActive(true);
        }
        ImageProcessor camera = new ImageProcessor();
        ModeTable mr = new ModeTable();
        // B and BM use a fixed 256 lines. That equals bufferParams.a, which feeds the filter
        // chain registered for those two modes below. The other modes use g.width (128).
        mr.addMode(ConfigNode.ImagingMode.MODE_B.toString(), g.height, 256, 0);
        mr.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), g.height, 256, 0);
        mr.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), g.height, g.width, 32);
        mr.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), g.height, g.width, 32);
        mr.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), g.height, g.width, 32);
        camera.source = mr;
        CaptureOptions si = new CaptureOptions();
        si.rows = 2;
        si.cols = 2;
        si.configure(false, -1);
        // Assigned after configure(), so this value stands whatever configure() sets.
        si.enabled = false;
        camera.sink = FilterAdapter.of(si);
        camera.camera = LensProcessor.of(si);
        camera.output = new FrameSplitter();
        camera.filter = new ControlPacketBuilder();
        camera.scanConverter = new DelayScheduler(1);
        BeaconSet cc = new BeaconSet();
        float[] weights = new float[4];
        for (int i = 0; i < 4; ++i) {
            // 770000 / frequency gives about 0.0385, 0.0578, 0.077 and 0.1155. The loop bound of 4
            // matches the four gains set above.
            weights[i] = (float) (770000.0 / g.gains[i]);
        }
        FilterChain pog = new FilterChain(g.width, g.height, g.sampleRate, g.angle, 7.0f, weights, 1.0f);
        // Uses bufferParams.a (256) instead of g.width (128). It is registered only for B and
        // BM; the other modes get the chain added with add.
        FilterChain bog = new FilterChain(bufferParams.a, g.height, g.sampleRate, g.angle, 7.0f, weights, 1.0f);
        cc.add(pog);
        cc.put(bog, ConfigNode.ImagingMode.MODE_B.toString());
        cc.put(bog, ConfigNode.ImagingMode.MODE_BM.toString());
        camera.compounder = cc;
        ps.pipeline = camera;
        return ps;
    }

    public static class Sl7hGainOffsets implements GainCurve {
        @Override
        public float gainAt(int k, int lineIndex) {
            if (lineIndex == 144) {
                return 7.0f;
            }
            if (lineIndex == 160) {
                return -7.0f;
            }
            return 0.0f;
        }
    }
}
