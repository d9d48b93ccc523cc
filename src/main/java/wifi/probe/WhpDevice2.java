/*
 * Describes a probe device registered under a PROBE_USB path. The constructor builds one probe
 * channel through buildProbe and buildConfig, then builds the setting tree from that channel.
 * buildConfig fills four parameter blocks, creates the preset page, switches on the compound
 * setting group when it is present, and attaches an ImageRenderer pipeline with per-mode line
 * counts and compound filter chains. createConnection gives each session a fresh tree and a fresh
 * ConfigHolder that uses GainMapper. createTransport wraps a ProbeSession around a
 * ProbeModelTable.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WhpDevice2 extends ProbeBase {

    public WhpDevice2(String name) {
        // The id is "WHP" plus the name from three characters past the first space, uppercased.
        // For example, "Probe H-3c" gives "WHP3C" and variant 'H'. A name shorter than start+3
        // throws at the substring call.
        int start = name.indexOf(" ");
        this.id = ("WHP" + name.substring(start+3)).toUpperCase();
        this.model = "SH-1C";
        this.variant = name.charAt(start+1);
        this.name = name;

        // TRANS_DEFAULT here is the same kind that buildTree uses as the ChannelSelector key.
        String wifiProbePath = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel probe = buildProbe(wifiProbePath);
        // channels must be filled before buildTree(), which reads channels.get(0).
        channels = new ArrayList<>();
        channels.add(probe);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // NotifyingCount receives the channel list and index 0, which is the same first probe
        // whose settings are registered below.
        ScanNode wifiProbes = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector wifiSet = new ChannelSelector();
        wifiProbes.addChild(wifiSet);
        wifiSet.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());//配置通道地址

        ScanNode mode = new ModeStates.NotifyingFlag(true, true, false);
        ScanNode wifi = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));//创建wifi模组

        SettingGroup pipe = SettingGroup.of(wifi, mode, wifiProbes);
        return pipe;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession chls = new ScanSession(transport);//创建通道话题
        // A fresh tree is built per session, so sessions never share node instances.
        chls.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder settings = ConfigHolder.create();
        // Each session gets its own handler and its own GainMapper, unlike UxlDevice, where one
        // gainStage is shared by all connections.
        settings.gainCurve = new GainMapper();
        chls.setDataHandler(settings);
        chls.setState(this);
        return chls;
    }

    @Override
    public Transport createTransport() {
        // whp is usb connection
        ProbeSession core = new ProbeSession();
        ProbeModelTable dev = new ProbeModelTable();
        // The model table is attached before the session is returned, so callers receive a
        // transport already wired to it.
        core.attachSocket(dev);
        return core;
    }

    public ProbeChannel buildProbe(String path){
        String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
        String paModePath = ProbePreset.Mode.BUILD_IN_PA.toString();
        // The preset path is the probe path followed by the DEFAULT mode name.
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

    public ProbePreset buildConfig(String path) {
        ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
        pc1.sampleRate = 100000;
        // angle is derived from the same 12.8f that is stored in txFrequency, so change both
        // together.
        pc1.angle = AngleMath.computeAngle(12.8f);
        pc1.enabled = true;
        pc1.txFrequency = 12.8f;
        pc1.width = 128;
        pc1.height = 512;
        // Each sample rate is clockHz / ratios[i]: 80e6/2 = 40e6, 80e6/3 = 26666666
        // (truncated), 80e6/4 = 20e6, 80e6/5 = 16e6. Keep gains, ratios and scales
        // index-aligned.
        pc1.gains[0] = 40000000;
        pc1.gains[1] = 26666666;
        pc1.gains[2] = 20000000;
        pc1.gains[3] = 16000000;
        pc1.delays[0] = 502;
        pc1.delays[1] = 502;
        pc1.delays[2] = 502;
        pc1.delays[3] = 502;
        pc1.scales[0] = 10;
        pc1.scales[1] = 15;
        pc1.scales[2] = 20;
        pc1.scales[3] = 25;
        pc1.clockHz = 80000000;
        pc1.ratios[0] = 2;
        pc1.ratios[1] = 3;
        pc1.ratios[2] = 4;
        pc1.ratios[3] = 5;
        TableBuilder buildTable = new TableBuilder(5);
        pc1.grayMap = buildTable.build();
        ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
        // Depth indices start at 0 here, while the other devices start at 1.
        pc2.startIndex = 0;
        pc2.endIndex = 1;
        // One gain entry per depth index, so count is 1.
        pc2.primaryTable[0][0] = 4;
        pc2.primaryTable[1][0] = 6;
        pc2.primaryTable[2][0] = 9;
        pc2.primaryTable[3][0] = 12;
        //advanced
        pc2.tableCount = 1;
        pc2.secondaryTable[0][0] = 4;
        pc2.secondaryTable[1][0] = 6;
        pc2.secondaryTable[2][0] = 9;
        pc2.secondaryTable[3][0] = 12;
        pc2.harmonicLow = 16;
        pc2.harmonicHigh = 20;
        pc2.variant = 3;
        pc2.variantValues[0] = 0;
        pc2.variantValues[1] = 7;
        pc2.variantValues[2] = -7;
        ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
        pc3.minIndex = 0;
        pc3.levelCount = 4;
        pc3.levels[0] = 4;
        pc3.levels[1] = 6;
        pc3.levels[2] = 9;
        pc3.levels[3] = 12;
        pc3.spacing = 10;//pulse f
        pc3.minSpacing = 16;//pulse n
        // Integer division: 512 / 2 = 256.
        pc3.midHeight = pc1.height/2;//ch n
        pc3.maxSpacing = 16;//filter n
        //advanced
        pc3.maxLimit = 64;//filter n bm
        pc3.sampleCount = 4;
        pc3.frequencies[0] = 1000;
        pc3.frequencies[1] = 1600;
        pc3.frequencies[2] = 2500;
        pc3.frequencies[3] = 4000;
        pc3.ratio = 16;//pulse v
        pc3.tapCount = 16;//filter n
        pc3.order = 5;
        pc3.offsets[0] = 0;
        pc3.offsets[1] = 7;
        pc3.offsets[2] = 12;
        pc3.offsets[3] = -7;
        pc3.offsets[4] = -12;
        //p trans
        pc3.enabledA = true;
        pc3.enabledB = true;
        pc3.sideCount = 4;
        pc3.thresholds[0] = 4;
        pc3.thresholds[1] = 6;
        pc3.thresholds[2] = 9;
        pc3.thresholds[3] = 12;
        // bandCount is 8 and all eight bandFrequencies are filled, so that array must hold at
        // least 8 entries or these writes throw ArrayIndexOutOfBoundsException.
        pc3.bandCount = 8;
        pc3.bandFrequencies[0] = 1250;
        pc3.bandFrequencies[1] = 2000;
        pc3.bandFrequencies[2] = 3200;
        pc3.bandFrequencies[3] = 4000;
        pc3.bandFrequencies[4] = 2500;
        pc3.bandFrequencies[5] = 4000;
        pc3.bandFrequencies[6] = 6400;
        pc3.bandFrequencies[7] = 8000;
        pc3.bandDivider = 8;
        pc3.gainScale = 16.0f;
        pc3.weightCount = 5;
        pc3.angles[0] = 0;
        pc3.angles[1] = 7;
        pc3.angles[2] = 12;
        pc3.angles[3] = -7;
        pc3.angles[4] = -12;
        pc3.phaseCount = 3;
        pc3.tones[0] = 0xFF;
        pc3.tones[1] = 0x80;
        pc3.tones[2] = 0x40;
        //d trans
        ProfileBuilder.BufferParams pc4 = new ProfileBuilder.BufferParams();
        pc4.a = 256;
        // Color and doppler line counts follow width (128), while B-mode uses 256 lines.
        pc4.b =  pc1.width;
        pc4.c = 32;
        pc4.d =  pc1.width;
        pc4.e = 32;

        PageFactory detailBuilder = new PageFactory();
        detailBuilder.core = pc1;
        detailBuilder.flagB = true;
        detailBuilder.shortSettings = pc2;
        detailBuilder.simpleMode = true;
        detailBuilder.longSettings = pc3;
        detailBuilder.fullMode = true;
        detailBuilder.extraSettings = pc4;
        detailBuilder.omitBase = true;

        ProbePreset config = detailBuilder.createPage(path);
        // The parent is activated only when the COMPOUND node and its parent both exist. A parent
        // of any type other than FlagArraySetting throws ClassCastException at the cast.
        ScanNode node = config.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if(node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }
        //build pipeline
        ImageProcessor dataPipeline = new ImageRenderer();
        ModeTable mSource = new ModeTable();
        // B and BM use 256 lines with no ensemble, matching a. BC/BP/BD use width (128)
        // with an ensemble of 32, matching the color/doppler ensemble.
        mSource.addMode(ConfigNode.ImagingMode.MODE_B.toString(), pc1.height, 256, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), pc1.height, 256, 0);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), pc1.height, pc1.width, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), pc1.height, pc1.width, 32);
        mSource.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), pc1.height, pc1.width, 32);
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
        // DelayScheduler gets 1 here, while the other devices pass 0.
        dataPipeline.scanConverter = new DelayScheduler(1);
        BeaconSet compound = new BeaconSet();
        float[] gn = new float[4];
        for(int i = 0; i < 4; i++) {
            // Each gn[i] is 770000 / gains[i]. For example, 770000 / 40000000 = 0.01925 and 770000
            // / 16000000 = 0.048125.
            gn[i] = 1.54e6f*(500/1000.0f)/pc1.gains[i];
        }
        // The default chain is 128 wide, while cd1 uses pc4.a = 256, which matches the 256 lines
        // registered for B and BM in the mode table.
        FilterChain cd = new FilterChain(pc1.width, pc1.height
                , pc1.sampleRate, pc1.angle, 7, gn, 1);
        FilterChain cd1 = new FilterChain(pc4.a, pc1.height
                , pc1.sampleRate, pc1.angle, 7, gn, 1);
        compound.add(cd);
        compound.put(cd1, ConfigNode.ImagingMode.MODE_B.toString());
        compound.put(cd1, ConfigNode.ImagingMode.MODE_BM.toString());
        dataPipeline.compounder = compound;
        config.pipeline = dataPipeline;
        return config;
    }

    /**
     * Overrides buildPacket only to call the ByteSource version with the same arguments, so
     * packets come out exactly as ByteSource builds them.
     */
    public static class FrameReader extends ByteSource {

        @Override
        public byte[] buildPacket(ScanSession state, int wfIndex) {
            return super.buildPacket(state, wfIndex);
        }
    }

    public static class GainMapper implements GainCurve {

        @Override
        public float gainAt(int i, int level) {
            // Matches the full level value with no masking and ignores i. 0x81 gives 7, 0x83 gives
            // -7, and anything else, including 0x01, gives 0. At index 0, LevelGainMapper would
            // return 7 and 0 for 0x81 and 0x83.
            switch (level) {
                case 0x81: return 7;
                case 0x83: return -7;
                default: return 0;
            }
        }
    }

}
