package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

public class UxlDevice extends ProbeBase {

    public GainStage gainStage;
    public ProbeCommandBuilder indexStage;
    public UxlDevice(String name) {
        int start = name.indexOf(" ");
        this.id = ("UXL" + name.substring(start+3)).toUpperCase();
        this.model = "UX-2L";
        this.variant = name.charAt(start+1);
        this.name = name;

        // Both stages must exist before buildProbes(): buildConfig installs indexStage as the
        // pipeline filter, which would otherwise be null.
        indexStage = new ProbeCommandBuilder();
        indexStage.levelMapper = new IndexMapper();
        gainStage = new GainStage();
        gainStage.mapper = new LevelGainMapper();
        // probes is set before buildPipeline(), which reads probes.get(0).
        probes = buildProbes();
        profile = buildPipeline();
    }

    @Override
    public ModuleLookup createResult() {
        //create probes
        buildProbes();

        // The registry is built from a fresh pipeline on each call.
        return DeviceRegistry.create(buildPipeline());
    }

    @Override
    public SettingGroup buildPipeline() {
        // Index 0 refers to the single probe in probes.
        List<Integer> cm1 = new ArrayList<>();
        cm1.add(0);
        ScanNode wifiAntennas = new ImageUnitSet(true, false, probes, cm1);
        ChannelSelector wa1 = new ChannelSelector();
        wifiAntennas.addChild(wa1);
        wa1.putStream(probes.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        ScanNode mode = new Settings2.LiveOption(true, true, false);
        SettingGroup pipe = SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.moduleName(name))
                , mode, wifiAntennas, SnProbeMessage.create(true, false));
        return pipe;
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ImageController chls = new ImageController(transport);
        chls.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        // The session's data handler is the shared gainStage, so every session uses the same
        // LevelGainMapper.
        chls.setDataHandler(gainStage);
        chls.state = this;
        return chls;
    }

    @Override
    public Transport createTransport() {
        // Connects over the network to a fixed host rather than through a USB session.
        NetworkTransport core = new NetworkTransport("192.168.1.1");
        return core;
    }

    public List<ProbeChannel> buildProbes(){
        List<ProbeChannel> probes = new ArrayList<ProbeChannel>();
        String wifiProbePath = ProbeBase.ProbeType.PROBE_WIFI + "." + probeKey()
                + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        ProbeChannel wifiProbe = buildProbe(wifiProbePath);
        probes.add(wifiProbe);
        return probes;
    }

    public ProbePreset buildConfig(String path) {
        ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
        pc1.radius = 100000;
        pc1.angle = AngleMath.computeAngle(51.2f);
        pc1.linear = true;
        pc1.width = 51.2f;
        pc1.lineCount = 256;
        pc1.sampleCount = 512;
        // Rates are clockRate / dividers[i]: 40e6/2 = 20e6, 40e6/3 = 13333333, 40e6/4 = 10e6,
        // 40e6/6 = 6.6666665E6.
        pc1.sampleRates[0] = 20000000;
        pc1.sampleRates[1] = 13333333;
        pc1.sampleRates[2] = 10000000;
        pc1.sampleRates[3] = 6.6666665E6f;
        pc1.sampleLengths[0] = 502;
        pc1.sampleLengths[1] = 502;
        pc1.sampleLengths[2] = 502;
        pc1.sampleLengths[3] = 502;
        pc1.depths[0] = 20;
        pc1.depths[1] = 30;
        pc1.depths[2] = 40;
        pc1.depths[3] = 60; ;
        pc1.clockRate = 40000000;
        pc1.dividers[0] = 2;
        pc1.dividers[1] = 3;
        pc1.dividers[2] = 4;
        pc1.dividers[3] = 6;;
        TableBuilder buildTable = new TableBuilder(5);
        pc1.table = buildTable.build();
        ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
        pc2.mode = 1;
        // Two gain entries per depth index, so gains[d][0] and gains[d][1] are both set.
        pc2.gainCount = 2;
        pc2.gains[0][0] = 10;
        pc2.gains[0][1] = 20;
        pc2.gains[1][0] = 10;
        pc2.gains[1][1] = 30;
        pc2.gains[2][0] = 15;
        pc2.gains[2][1] = 40;
        pc2.gains[3][0] = 15;
        pc2.gains[3][1] = 70;
        pc2.advancedGainCount = 2;
        pc2.advancedGains[0][0] = 10;
        pc2.advancedGains[0][1] = 20;
        pc2.advancedGains[1][0] = 10;
        pc2.advancedGains[1][1] = 25;
        pc2.advancedGains[2][0] = 15;
        pc2.advancedGains[2][1] = 30;
        pc2.advancedGains[3][0] = 15;
        pc2.advancedGains[3][1] = 40;
        //adv
        pc2.minGain = 6.5f;
        pc2.maxGain = 8;
        pc2.levelCount = 3;
        pc2.levels[0] = 0;
        pc2.levels[1] = 7;
        pc2.levels[2] = -7;
        //end
        ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
        pc3.mode = 1;
        pc3.focusCount = 4;
        pc3.focuses[0] = 10;
        pc3.focuses[1] = 20;
        pc3.focuses[2] = 30;
        pc3.focuses[3] = 50;
        pc3.pulseFrequency = 10;//pulse f
        pc3.pulseCount = 16;//pulse n
        // Half the sample count: 512 / 2 = 256.
        pc3.channelCount = pc1.sampleCount/2;//ch n
        pc3.filterCount = 16;//filter n
        //adv
        pc3.bmFilterCount = 64;//filter n bm
        pc3.frequencyCount = 4;
        pc3.frequencies[0] = 1250;
        pc3.frequencies[1] = 2000;
        pc3.frequencies[2] = 3200;
        pc3.frequencies[3] = 4000;
        pc3.pulseVoltage = 5;//pulse v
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
        pc3.pwFocuses[0] = 10;
        pc3.pwFocuses[1] = 20;
        pc3.pwFocuses[2] = 30;
        pc3.pwFocuses[3] = 50;
        pc3.pwFrequencyCount = 4;
        pc3.pwFrequencies[0] = 1250;
        pc3.pwFrequencies[1] = 2000;
        pc3.pwFrequencies[2] = 3200;
        pc3.pwFrequencies[3] = 4000;
        pc3.pwFilterCount = 8;
        pc3.pwPulseVoltage = 8;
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
        pc4.colorLines =  256;
        pc4.colorEnsemble = 32;
        pc4.dopplerLines =  256;
        pc4.dopplerEnsemble = 32;
        //end

        ProfileBuilder detailBuilder = new ProfileBuilder();
        detailBuilder.general = pc1;
        detailBuilder.generalEnabled = true;
        detailBuilder.gain = pc2;
        detailBuilder.gainEnabled = true;
        detailBuilder.band = pc3;
        detailBuilder.bandEnabled = true;
        detailBuilder.buffer = pc4;
        detailBuilder.bufferEnabled = true;
        ProbePreset config = detailBuilder.createPage(path);
        ScanNode node = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }
        //data pipeline
        RawDataProcessor2 dataPipeline = new RawDataProcessor2();
        ModeTable mSource = new ModeTable();
        // Line counts come from pc4: 256 for B/BM, colorLines for BC/BP, dopplerLines for BD.
        mSource.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pc1.sampleCount, pc4.bLines, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pc1.sampleCount, pc4.bLines, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pc1.sampleCount, pc4.colorLines, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pc1.sampleCount, pc4.colorLines, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pc1.sampleCount, pc4.dopplerLines, 32);
        dataPipeline.source = mSource;
        CaptureOptions cap = new CaptureOptions();
        dataPipeline.sink = FilterAdapter.of(cap);
        dataPipeline.camera = LensProcessor.of(cap);
        dataPipeline.output = new FrameSplitter();
        dataPipeline.filter = indexStage;
        dataPipeline.scanConverter = new DelayScheduler(0);
        BeaconSet cd = new BeaconSet();
        float[] gn = new float[4];
        for(int i = 0; i < 4; i++) {
            // Example for index 0: 1.54e6 * 0.5 / 20e6 = 0.0385.
            gn[i] = 1.54e6f*(500/1000.0f)/pc1.sampleRates[i];
        }
        // lineCount and bLines are both 256 here, so the default and B/BM chains are the same
        // size.
        FilterChain cdchain = new FilterChain(pc1.lineCount, pc1.sampleCount, pc1.radius
                , pc1.angle, 7, gn, 1);
        FilterChain cdchain1 = new FilterChain(pc4.bLines, pc1.sampleCount, pc1.radius
                , pc1.angle, 7, gn, 1);
        cd.setDefault(cdchain);
        cd.setForMode(cdchain1, ConfigNode.ImagingMode.MODE_B.toString());
        cd.setForMode(cdchain1, ConfigNode.ImagingMode.MODE_BM.toString());
        dataPipeline.compounder = cd;
        config.pipeline = dataPipeline;
        return config;
    }

    public ProbeChannel buildProbe(String path){
        String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
        String paModePath = ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset config = buildConfig(probeModePath);
        SettingGroup probeModePipe = config.probeSettings;
        List<ProbePreset> probePresets = new ArrayList<>();
        probePresets.add(config);
        ScanNode probePreset = new Settings2.BuildInPaOption(true, false, probePresets, false);
        ItemGroup probePresetGroup = new ItemGroup();
        probePresetGroup.putStream(probeModePipe, ItemGroup.PresetKey.DEFAULT.toString());
        probePreset.addChild(probePresetGroup);
        SettingGroup paModePipe = SettingGroup.of(probePreset);
        ProbeChannel probe = new ProbeChannel(path, paModePipe, config);
        return probe;
    }

    public static class IndexMapper implements LevelMapper {

        @Override
        public int map(float gain, int position) {
            int lev = 0;
            // Returns the position of the gain in pc3.levels {0, 7, 12, -7, -12}, within a 0.1
            // tolerance. Example: 6.95 gives 1 and -12.05 gives 4. Any other gain gives 0.
            // position is ignored.
            if (Math.abs(gain - 7) <= 0.1) lev = 1;
            else if (Math.abs(gain - 12) <= 0.1) lev = 2;
            else if (Math.abs(gain + 7) <= 0.1) lev = 3;
            else if (Math.abs(gain + 12) <= 0.1) lev = 4;
            return lev;
        }
    }

    public static class LevelGainMapper implements GainCurve {

        @Override
        public float gainAt(int i, int level) {
            float gain = 0;
            // Only the low nibble is used, so 0x81 and 0x01 both mean level 1.
            level = level & 0xF;
            // Only index 0 yields a nonzero gain: level 1 gives +7 and level 2 gives -7, matching
            // pc2.levels[1] and pc2.levels[2].
            if(i == 0) {
                if (level == 1) gain = 7;
                else if (level == 2) gain = -7;
            }

            return gain;
        }
    }
}
