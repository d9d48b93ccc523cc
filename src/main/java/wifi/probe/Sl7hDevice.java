package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

/**
 * Wi-Fi probe profile for the SL-7H model.
 */
public class Sl7hDevice extends ProbeBase {

    /**
     * Expects a space followed by at least one character. The suffix is the first character after
     * the space, and the name keeps everything from two characters past it. For "Probe A-12" the
     * space is at 5, so the suffix is 'A' and the name is "WHP12". A name too short after the
     * space throws StringIndexOutOfBoundsException. With no space, sep is -1, so the suffix is the
     * first character and the name starts at index 2.
     */
    public Sl7hDevice(String wifiName) {
        int sep = wifiName.indexOf(" ");
        this.name = ("WHP" + wifiName.substring(sep + 3)).toUpperCase();
        this.model = "SL-7H";
        this.suffix = wifiName.charAt(sep + 1);
        this.deviceId = wifiName;
        ProbeChannel ch = this.probe(ProbeBase.ProbeType.PROBE_WIFI.toString()
                + "." + this.getDeviceCode() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // probes is assigned only after probe() returns. It must be set before buildPipeline(),
        // which reads probes.get(0).
        this.probes = new ArrayList<ProbeChannel>();
        this.probes.add(ch);
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode chH = new Settings2.TransducerOption(false, false, this.probes, 0);
        ChannelSelector chS = new ChannelSelector();
        chH.addChild(chS);
        chS.putStream(this.probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption lv = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wfch = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.formatDeviceId(this.deviceId));
        return SettingGroup.of(wfch, lv, chH);
    }

    @Override
    public BaseDevice createRenderer(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // This builds a fresh option tree rather than reusing this.settings. The new nodes still
        // bind the same probe channel settings.
        NodeRegistry registry = NodeRegistry.fromTree(this.buildPipeline());
        session.setNodeTree(registry);
        ConfigHolder dataHandler = ProfileFactoryWifi.createHolder();
        dataHandler.gainCurve = new Sl7hGainOffsets();
        session.setDataHandler(dataHandler);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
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
        // This offset is also passed into both filter chains built below.
        g.offset = 100000.0f;
        // Takes the same 25.6 that is assigned to g.depth.
        g.scale = AngleMath.computeAngle(25.6f);
        g.inverted = true;
        g.depth = 25.6f;
        g.lines = 128;
        g.samples = 512;
        // Each frequency is maxValue divided by the matching divisor: 40e6 / 2, / 3, / 4 and / 6.
        // Keep the three arrays in step when changing any of them.
        g.frequencies[0] = 20000000.0f;
        g.frequencies[1] = 13333333.0f;
        g.frequencies[2] = 10000000.0f;
        g.frequencies[3] = 6666666.5f;
        g.rates[0] = 502;
        g.rates[1] = 502;
        g.rates[2] = 502;
        g.rates[3] = 502;
        g.thresholds[0] = 20.0f;
        g.thresholds[1] = 30.0f;
        g.thresholds[2] = 40.0f;
        g.thresholds[3] = 60.0f;
        g.maxValue = 40000000.0f;
        g.divisors[0] = 2;
        g.divisors[1] = 3;
        g.divisors[2] = 4;
        g.divisors[3] = 6;
        g.levels = new TableBuilder(5).build();
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.minIndex = 0;
        gainParams.columns = 2;
        gainParams.lowTable[0][0] = 6.0f;  gainParams.lowTable[0][1] = 12.0f;
        gainParams.lowTable[1][0] = 9.0f;  gainParams.lowTable[1][1] = 15.0f;
        gainParams.lowTable[2][0] = 12.0f; gainParams.lowTable[2][1] = 20.0f;
        gainParams.lowTable[3][0] = 15.0f; gainParams.lowTable[3][1] = 30.0f;
        gainParams.highColumns = 2;
        // Same as lowTable except the last entry, which is 25 here instead of 30.
        gainParams.highTable[0][0] = 6.0f;  gainParams.highTable[0][1] = 12.0f;
        gainParams.highTable[1][0] = 9.0f;  gainParams.highTable[1][1] = 15.0f;
        gainParams.highTable[2][0] = 12.0f; gainParams.highTable[2][1] = 20.0f;
        gainParams.highTable[3][0] = 15.0f; gainParams.highTable[3][1] = 25.0f;
        gainParams.ceiling = 10.0f;
        gainParams.knee = 13.2f;
        gainParams.order = 3;
        gainParams.offsets[0] = 0;
        gainParams.offsets[1] = 7;
        gainParams.offsets[2] = -7;
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.startIndex = 0;
        // Each count field matches the number of entries filled below it: 4 weights, 5 band
        // offsets, 4 levels, 5 phase offsets, 3 alt values.
        bandParams.count = 4;
        bandParams.weights[0] = 6.0f;
        bandParams.weights[1] = 12.0f;
        bandParams.weights[2] = 20.0f;
        bandParams.weights[3] = 30.0f;
        bandParams.tapCount = 10;
        bandParams.size = 16;
        // 512 / 2 = 256, so this follows g.samples.
        bandParams.halfSize = g.samples / 2;
        bandParams.stride = 16;
        bandParams.length = 64;
        bandParams.step = 8;
        bandParams.centerFreqs[0] = 1250;
        bandParams.centerFreqs[1] = 1600;
        bandParams.centerFreqs[2] = 3200;
        bandParams.centerFreqs[3] = 4000;
        bandParams.centerFreqs[4] = 2500;
        bandParams.centerFreqs[5] = 3200;
        bandParams.centerFreqs[6] = 4000;
        bandParams.centerFreqs[7] = 6400;
        bandParams.bandwidth = 6.6666665f;
        bandParams.order = 16;
        bandParams.bandCount = 5;
        bandParams.bandOffsets[0] = 0;
        bandParams.bandOffsets[1] = 7;
        bandParams.bandOffsets[2] = 12;
        bandParams.bandOffsets[3] = -7;
        bandParams.bandOffsets[4] = -12;
        bandParams.channels = 4;
        bandParams.levels[0] = 6.0f;
        bandParams.levels[1] = 12.0f;
        bandParams.levels[2] = 20.0f;
        bandParams.levels[3] = 30.0f;
        bandParams.depth = 8;
        // Matches centerFreqs except at indices 1, 5 and 7.
        bandParams.altFreqs[0] = 1250;
        bandParams.altFreqs[1] = 2000;
        bandParams.altFreqs[2] = 3200;
        bandParams.altFreqs[3] = 4000;
        bandParams.altFreqs[4] = 2500;
        bandParams.altFreqs[5] = 4000;
        bandParams.altFreqs[6] = 6400;
        bandParams.altFreqs[7] = 8000;
        bandParams.rate = 8;
        bandParams.scale = 6.6666665f;
        bandParams.ratio = 4;
        bandParams.gains[0] = 8.0f;
        bandParams.gains[1] = 8.0f;
        bandParams.gains[2] = 8.0f;
        bandParams.gains[3] = 6.6666665f;
        bandParams.phaseCount = 5;
        bandParams.phaseOffsets[0] = 0;
        bandParams.phaseOffsets[1] = 7;
        bandParams.phaseOffsets[2] = 12;
        bandParams.phaseOffsets[3] = -7;
        bandParams.phaseOffsets[4] = -12;
        bandParams.modeCount = 3;
        bandParams.altValues[0] = 255;
        bandParams.altValues[1] = 128;
        bandParams.altValues[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;
        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        bufferParams.lines = 256;
        bufferParams.samples = 128;
        bufferParams.blockSize = 32;
        bufferParams.capacity = 128;
        bufferParams.pageSize = 32;
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = g;
        pb.generalEnabled = true;
        pb.gain = gainParams;
        pb.gainEnabled = true;
        pb.band = bandParams;
        pb.bandEnabled = true;
        pb.buffer = bufferParams;
        pb.bufferEnabled = true;
        ProbePreset ps = pb.build(ds);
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
        // B and BM use a fixed 256 lines. That equals bufferParams.lines, which feeds the filter
        // chain registered for those two modes below. The other modes use g.lines (128).
        mr.addMode(ConfigNode.ImagingMode.MODE_B.toString(), g.samples, 256, 0);
        mr.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), g.samples, 256, 0);
        mr.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), g.samples, g.lines, 32);
        mr.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), g.samples, g.lines, 32);
        mr.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), g.samples, g.lines, 32);
        camera.source = mr;
        CaptureOptions si = new CaptureOptions();
        si.sampling = 2;
        si.averages = 2;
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
            // matches the four frequencies set above.
            weights[i] = (float) (770000.0 / g.frequencies[i]);
        }
        FilterChain pog = new FilterChain(g.lines, g.samples, g.offset, g.scale, 7.0f, weights, 1.0f);
        // Uses bufferParams.lines (256) instead of g.lines (128). It is registered only for B and
        // BM; the other modes get the chain added with addDefault.
        FilterChain bog = new FilterChain(bufferParams.lines, g.samples, g.offset, g.scale, 7.0f, weights, 1.0f);
        cc.addDefault(pog);
        cc.addForMode(bog, ConfigNode.ImagingMode.MODE_B.toString());
        cc.addForMode(bog, ConfigNode.ImagingMode.MODE_BM.toString());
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
