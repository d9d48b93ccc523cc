package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

public class WhpDevice2 extends ProbeBase {

    public WhpDevice2(String name) {
        int start = name.indexOf(" ");
        // start is the index of the first space. The variant is the one character after it, and
        // the id takes everything from two characters after it, upper-cased. For example, "AB
        // C-9x" gives variant 'C' and id "WHP9X". With no space, start is -1, so variant is
        // name[0] and the id uses name from index 2.
        this.id = ("WHP" + name.substring(start+3)).toUpperCase();
        this.model = "SH-1C";
        this.variant = name.charAt(start+1);
        this.name = name;

        String wifiProbePath = ProbeBase.ProbeType.PROBE_USB.toString() + "." + probeKey()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel probe = buildProbe(wifiProbePath);
        // probes must be filled before buildPipeline(), which reads probes.get(0).
        probes = new ArrayList<>();
        probes.add(probe);
        profile = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode wifiProbes = new ModeStates.NotifyingCount(false, false, probes, 0);
        ChannelSelector wifiSet = new ChannelSelector();
        wifiProbes.addChild(wifiSet);
        // Binds the first (and only) probe's address as the default transducer channel.
        wifiSet.putStream(probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());//配置通道地址

        ScanNode mode = new ModeStates.NotifyingFlag(true, true, false);
        // WiFi module node built from the BM23 module type and the module name derived from this
        // device's name.
        ScanNode wifi = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleName(name));//创建wifi模组

        SettingGroup pipe = SettingGroup.of(wifi, mode, wifiProbes);
        return pipe;
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession chls = new ScanSession(transport);//创建通道话题
        // A fresh pipeline is built per session, so sessions never share node instances.
        chls.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        ConfigHolder settings = ConfigFactory.create();
        // GainMapper turns level codes 0x81/0x83 into +7/-7 for this probe.
        settings.mapper = new GainMapper();
        chls.setDataHandler(settings);
        chls.state = this;
        return chls;
    }

    @Override
    public Transport createTransport() {
        // whp is usb connection
        ProbeSession core = new ProbeSession();
        ProbeModelTable dev = new ProbeModelTable();
        core.attachSocket(dev);
        return core;
    }

    public ProbeChannel buildProbe(String path){
        String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
        String paModePath = ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset config = buildConfig(probeModePath);
        SettingGroup probeModePipe = config.probeSettings;
        List<ProbePreset> probePresets = new ArrayList<>();
        probePresets.add(config);
        // Wraps the single default preset; the DEFAULT key below is the only entry in the group.
        ScanNode probePreset = new Settings2.BuildInPaOption(true, false, probePresets, false);
        ItemGroup probePresetGroup = new ItemGroup();
        probePresetGroup.putStream(probeModePipe, ItemGroup.PresetKey.DEFAULT.toString());
        probePreset.addChild(probePresetGroup);
        SettingGroup paModePipe = SettingGroup.of(probePreset);
        ProbeChannel probe = new ProbeChannel(path, paModePipe, config);
        return probe;
    }

    public ProbePreset buildConfig(String path) {
        ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
        pc1.radius = 100000;
        pc1.angle = AngleMath.computeAngle(12.8f);
        pc1.linear = true;
        pc1.width = 12.8f;
        pc1.lineCount = 128;
        pc1.sampleCount = 512;
        // Each sample rate is clockRate / dividers[i]: 80e6/2 = 40e6, 80e6/3 = 26666666
        // (truncated), 80e6/4 = 20e6, 80e6/5 = 16e6. Keep rates, dividers and depths
        // index-aligned.
        pc1.sampleRates[0] = 40000000;
        pc1.sampleRates[1] = 26666666;
        pc1.sampleRates[2] = 20000000;
        pc1.sampleRates[3] = 16000000;
        pc1.sampleLengths[0] = 502;
        pc1.sampleLengths[1] = 502;
        pc1.sampleLengths[2] = 502;
        pc1.sampleLengths[3] = 502;
        pc1.depths[0] = 10;
        pc1.depths[1] = 15;
        pc1.depths[2] = 20;
        pc1.depths[3] = 25;
        pc1.clockRate = 80000000;
        pc1.dividers[0] = 2;
        pc1.dividers[1] = 3;
        pc1.dividers[2] = 4;
        pc1.dividers[3] = 5;
        TableBuilder buildTable = new TableBuilder(5);
        pc1.table = buildTable.build();
        ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
        pc2.mode = 0;
        pc2.gainCount = 1;
        // One gain entry per depth index, so gainCount is 1.
        pc2.gains[0][0] = 4;
        pc2.gains[1][0] = 6;
        pc2.gains[2][0] = 9;
        pc2.gains[3][0] = 12;
        //advanced
        pc2.advancedGainCount = 1;
        pc2.advancedGains[0][0] = 4;
        pc2.advancedGains[1][0] = 6;
        pc2.advancedGains[2][0] = 9;
        pc2.advancedGains[3][0] = 12;
        pc2.minGain = 16;
        pc2.maxGain = 20;
        pc2.levelCount = 3;
        pc2.levels[0] = 0;
        pc2.levels[1] = 7;
        pc2.levels[2] = -7;
        ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
        pc3.mode = 0;
        pc3.focusCount = 4;
        pc3.focuses[0] = 4;
        pc3.focuses[1] = 6;
        pc3.focuses[2] = 9;
        pc3.focuses[3] = 12;
        pc3.pulseFrequency = 10;//pulse f
        pc3.pulseCount = 16;//pulse n
        // Half the sample count: 512 / 2 = 256.
        pc3.channelCount = pc1.sampleCount/2;//ch n
        pc3.filterCount = 16;//filter n
        //advanced
        pc3.bmFilterCount = 64;//filter n bm
        pc3.frequencyCount = 4;
        pc3.frequencies[0] = 1000;
        pc3.frequencies[1] = 1600;
        pc3.frequencies[2] = 2500;
        pc3.frequencies[3] = 4000;
        pc3.pulseVoltage = 16;//pulse v
        pc3.filterLength = 16;//filter n
        pc3.levelCount = 5;
        pc3.levels[0] = 0;
        pc3.levels[1] = 7;
        pc3.levels[2] = 12;
        pc3.levels[3] = -7;
        pc3.levels[4] = -12;
        //p trans
        pc3.primaryEnabled = true;
        pc3.secondaryEnabled = true;
        pc3.pwFocusCount = 4;
        pc3.pwFocuses[0] = 4;
        pc3.pwFocuses[1] = 6;
        pc3.pwFocuses[2] = 9;
        pc3.pwFocuses[3] = 12;
        pc3.pwFrequencyCount = 8;
        pc3.pwFrequencies[0] = 1250;
        pc3.pwFrequencies[1] = 2000;
        pc3.pwFrequencies[2] = 3200;
        pc3.pwFrequencies[3] = 4000;
        pc3.pwFrequencies[4] = 2500;
        pc3.pwFrequencies[5] = 4000;
        pc3.pwFrequencies[6] = 6400;
        pc3.pwFrequencies[7] = 8000;
        pc3.pwFilterCount = 8;
        pc3.pwPulseVoltage = 16.0f;
        pc3.pwLevelCount = 5;
        pc3.pwLevels[0] = 0;
        pc3.pwLevels[1] = 7;
        pc3.pwLevels[2] = 12;
        pc3.pwLevels[3] = -7;
        pc3.pwLevels[4] = -12;
        pc3.intensityCount = 3;
        pc3.intensities[0] = 0xFF;
        pc3.intensities[1] = 0x80;
        pc3.intensities[2] = 0x40;
        //d trans
        ProfileBuilder.BufferParams pc4 = new ProfileBuilder.BufferParams();
        pc4.bLines = 256;
        // Color and doppler line counts follow lineCount (128), while B-mode uses 256 lines.
        pc4.colorLines =  pc1.lineCount;
        pc4.colorEnsemble = 32;
        pc4.dopplerLines =  pc1.lineCount;
        pc4.dopplerEnsemble = 32;

        PageFactory detailBuilder = new PageFactory();
        detailBuilder.general = pc1;
        detailBuilder.generalEnabled = true;
        detailBuilder.gain = pc2;
        detailBuilder.gainEnabled = true;
        detailBuilder.band = pc3;
        detailBuilder.bandEnabled = true;
        detailBuilder.buffer = pc4;
        detailBuilder.bufferEnabled = true;

        ProbePreset config = detailBuilder.createPage(path);
        // If the compound setting exists, its parent group is switched on. The cast assumes that
        // parent is a FlagArraySetting; any other type throws ClassCastException.
        ScanNode node = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }
        //build pipeline
        ImageProcessor dataPipeline = new UsbImageProcessor();
        ModeTable mSource = new ModeTable();
        // B and BM use 256 lines with no ensemble, matching bLines. BC/BP/BD use lineCount (128)
        // with an ensemble of 32, matching the color/doppler ensemble.
        mSource.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pc1.sampleCount, 256, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pc1.sampleCount, 256, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pc1.sampleCount, pc1.lineCount, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pc1.sampleCount, pc1.lineCount, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pc1.sampleCount, pc1.lineCount, 32);
        dataPipeline.source = mSource;
        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 2;
        cap.configure(false, -1);
        cap.enabled = false;
        dataPipeline.sink = FilterAdapter.of(cap);
        dataPipeline.camera = LensProcessor.of(cap);
        dataPipeline.output = new FrameSplitter();
        dataPipeline.filter = new FrameReader();
        dataPipeline.scanConverter = new DelayScheduler(1);
        BeaconSet compound = new BeaconSet();
        float[] gn = new float[4];
        for(int i = 0; i < 4; i++) {
            // 500/1000.0f is float division (0.5); integer 500/1000 would be 0 and zero every
            // entry. Example for index 0: 1.54e6 * 0.5 / 40e6 = 0.01925.
            gn[i] = 1.54e6f*(500/1000.0f)/pc1.sampleRates[i];
        }
        // The default chain is sized for 128 lines. B and BM get a 256-line chain so each matches
        // the line count those modes use in the mode table.
        FilterChain cd = new FilterChain(pc1.lineCount, pc1.sampleCount
                , pc1.radius, pc1.angle, 7, gn, 1);
        FilterChain cd1 = new FilterChain(pc4.bLines, pc1.sampleCount
                , pc1.radius, pc1.angle, 7, gn, 1);
        compound.setDefault(cd);
        compound.setForMode(cd1, ConfigNode.ImagingMode.MODE_B.toString());
        compound.setForMode(cd1, ConfigNode.ImagingMode.MODE_BM.toString());
        dataPipeline.compounder = compound;
        config.pipeline = dataPipeline;
        return config;
    }

    /**
     * Adds no behaviour over ByteSource; frame encoding is inherited unchanged.
     */
    public static class FrameReader extends ByteSource {

        @Override
        public byte[] encodeFrame(ScanSession state, int wfIndex) {
            return super.encodeFrame(state, wfIndex);
        }
    }

    public static class GainMapper implements GainCurve {

        @Override
        public float gainAt(int i, int level) {
            // Compares the whole level code, so 0x01 or 0x82 fall to 0. The channel index i is
            // ignored.
            switch (level) {
                case 0x81: return 7;
                case 0x83: return -7;
                default: return 0;
            }
        }
    }

}
