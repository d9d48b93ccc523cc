/*
 * Describes a Wi-Fi probe model. The constructor parses the device string into id and variant,
 * builds one transducer channel through buildProbeChain and buildChannel, and then builds the
 * settings tree from that channel. buildChannel loads fixed front-end, gain, band and buffer
 * parameters into a ProfileBuilder, turns on compound imaging and attaches an image pipeline whose
 * mode table and filter chains vary by imaging mode. createConnection gives each session its own
 * tree and node registry, a data handler with SteerOffsetCurve, and this device as state, while
 * createTransport supplies a ProbeConnection2.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ProbeDevice2 extends ProbeBase {
    /**
     * Parses content around its first space. The character after the space becomes variant, and the
     * id takes everything from two characters past it. For example, "AB C-512" gives variant 'C'
     * and id "WHP512". content needs at least three characters after the space; with no space,
     * position is -1.
     */
    public ProbeDevice2 (String content){
        int position = content.indexOf(" ");
        id = "WHP" + content.substring(position + 3);
        id = id.toUpperCase();
        model = "SH-2CS";
        variant = content.charAt(position + 1);
        name = content; // 全名
        // channels must be filled before buildTree, which reads channels.get(0).
        ProbeChannel channel = buildProbeChain(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // 通道选择节点
        boolean permanent = true; // 是否永久
        // The transducer option holds all channels with index 0 selected, and its ChannelSelector
        // child exposes the first channel's settings under the default transport key, so buildTree
        // needs channels to be non-empty.
        ScanNode uiNode = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector channelSelectNode = new ChannelSelector();
        uiNode.addChild(channelSelectNode);
        channelSelectNode.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        // live
        ScanNode live = new Settings2.LiveOption(permanent, true, false);
        // WIFI
        ScanNode wifiTuner = new WifiChannels.WifiModule(permanent, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        return SettingGroup.of(
                wifiTuner,
                live,
                uiNode
        );
    }

    @Override
    public BaseDevice createConnection(Transport model) {
        ScanSession session = new ScanSession(model);
        // Builds a new settings tree, so each session gets its own nodes and flags, separate from
        // the tree field.
        SettingGroup settings = buildTree();
        // The registry is built from the fresh tree, so node lookups in this session reach only
        // its own copies.
        NodeRegistry hashGraph = (NodeRegistry) NodeRegistry.fromTree(settings);
        session.setNodeTree(hashGraph);
        ConfigHolder profile = ConfigHolder.create();
        SteerOffsetCurve curve = new SteerOffsetCurve();
        profile.gainCurve = curve;
        session.setDataHandler(profile);
        // 存储状态
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Builds one preset for prefix plus ".DEFAULT" and wraps its settings in an ItemGroup under a
     * built-in preset option that holds a one-element preset list. It returns a ProbeChannel
     * pairing the prefix, that status group and the preset.
     */
    public ProbeChannel buildProbeChain(String prefix) {
        // 单个通道的参数导入
        ProbePreset preset = buildChannel(prefix + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup trSettings = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode pre = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup presetManager = new ItemGroup();
        presetManager.putStream(trSettings, ItemGroup.PresetKey.DEFAULT.toString());
        pre.addChild(presetManager);

        SettingGroup row_status = SettingGroup.of(pre);
        ProbeChannel channel = new ProbeChannel(prefix, row_status, preset);

        return channel;
    }

    public ProbePreset buildChannel(String prefix) {
        // txcFreq (100000) becomes the front end's sampleRate, which both FilterChain instances
        // below also receive.
        float txcFreq = 100000f;
        // step1: 收发采参数
        ProfileBuilder.GeneralSettings frontend                = new ProfileBuilder.GeneralSettings();
        frontend.sampleRate                        = txcFreq; // 发射脉冲频率
        // The angle and frequency both come from 19.2.
        frontend.angle                        = AngleMath.computeAngle(19.2f);
        frontend.enabled                        = true;
        frontend.txFrequency                        = 19.2f;

        frontend.width                      = 128; // 活跃阵元
        frontend.height                   = 512; // 接收通道
        // Each gain equals clockHz divided by the matching ratio: 80 MHz / 2, 4, 6 and 8 gives 40,
        // 20, 13.33 and 10 MHz.
        frontend.gains[0] = 40000000f;
        frontend.gains[1] = 20000000f;
        frontend.gains[2] = 13333333f;
        frontend.gains[3] = 10000000f;
        frontend.delays[0] = 502;
        frontend.delays[1] = 502;
        frontend.delays[2] = 502;
        frontend.delays[3] = 502;
        frontend.scales[0] = 10f;
        frontend.scales[1] = 20f;
        frontend.scales[2] = 30f;
        frontend.scales[3] = 40f;
        frontend.clockHz                    = 80000000f;
        frontend.ratios[0] = 2;
        frontend.ratios[1] = 4;
        frontend.ratios[2] = 6;
        frontend.ratios[3] = 8;
        frontend.grayMap = new TableBuilder(5).build();
        // step2: 增益参数
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex                    = 0;
        gainParams.endIndex                      = 1;
        gainParams.primaryTable[0][0] = 3.f;
        gainParams.primaryTable[1][0] = 6.f;
        gainParams.primaryTable[2][0] = 12.f;
        gainParams.primaryTable[3][0] = 20.f;
        gainParams.tableCount = 1;
        gainParams.secondaryTable[0][0] = 3.f;
        gainParams.secondaryTable[1][0] = 6.f;
        gainParams.secondaryTable[2][0] = 12.f;
        gainParams.secondaryTable[3][0] = 20.f;
        gainParams.harmonicLow                     = 16.f;
        gainParams.harmonicHigh                      = 20.f;
        gainParams.variant                = 3;
        gainParams.variantValues[0] = 0;
        gainParams.variantValues[1] = 7;
        gainParams.variantValues[2] = -7;
        // step3: 滤波参数
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex                     = 0;
        bandParams.levelCount                     = 4;
        bandParams.levels[0] = 3f;
        bandParams.levels[1] = 6f;
        bandParams.levels[2] = 12f;
        bandParams.levels[3] = 20f;
        bandParams.spacing                         = 10;
        bandParams.minSpacing                        = 16;
        // Derived from height: 512 / 2 = 256.
        bandParams.midHeight                 = frontend.height / 2;
        bandParams.maxSpacing                         = 16;
        bandParams.maxLimit                     = 64;
        bandParams.sampleCount                   = 4;
        bandParams.frequencies[0] = 1000;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 2500;
        bandParams.frequencies[3] = 4000;
        bandParams.ratio                = 10f;
        bandParams.tapCount                     = 16;
        bandParams.order                 = 5;
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 7;
        bandParams.offsets[2] = 12;
        bandParams.offsets[3] = -7;
        bandParams.offsets[4] = -12;
        bandParams.sideCount                        = 4;
        bandParams.thresholds[0] = 3;
        bandParams.thresholds[1] = 6;
        bandParams.thresholds[2] = 12;
        bandParams.thresholds[3] = 20;
        bandParams.bandCount                   = 8 ;
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 2000;
        bandParams.bandFrequencies[2] = 3200;
        bandParams.bandFrequencies[3] = 4000;
        bandParams.bandFrequencies[4] = 2500;
        bandParams.bandFrequencies[5] = 4000;
        bandParams.bandFrequencies[6] = 6400;
        bandParams.bandFrequencies[7] = 8000;
        bandParams.bandDivider              = 8;
        bandParams.gainScale                 = 10f;
        bandParams.weightCount                     = 5;
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 7;
        bandParams.angles[2] = 12;
        bandParams.angles[3] = -7;
        bandParams.angles[4] = -12;
        bandParams.phaseCount              = 3;
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        bandParams.enabledA                = true;
        bandParams.enabledB                      = true;
        // step4: 缓存参数
        ProfileBuilder.BufferParams ringParams = new ProfileBuilder.BufferParams();
        ringParams.a                    = 256;
        ringParams.b                     = 128;
        ringParams.c                       = 32;
        ringParams.d                        = 128;
        ringParams.e                    = 32;
        // profile Builder
        ProfileBuilder builder = new PageFactory();
        builder.core = frontend;
        builder.flagB = true;
        builder.shortSettings = gainParams;
        builder.simpleMode = true;
        builder.longSettings = bandParams;
        builder.fullMode = true;
        builder.extraSettings = ringParams;
        builder.omitBase = true;
        ProbePreset probePreset = builder.createPage(prefix);
        // 开启COMPOUND
        ScanNode flagArray = probePreset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (flagArray != null && flagArray.getParent() != null) {
            SettingTypes.FlagArraySetting compound = (SettingTypes.FlagArraySetting) flagArray.getParent();
            compound.setActive(true);
        }
        // 插入混成器节点
        ImageProcessor processor = new ImageProcessor();
        // 对混成器节点进行赋值操作
        ModeTable modeTable = new ModeTable();
        // B and BM use 256 in the third slot, matching the ringParams.a width of their filter
        // chain below, while BC, BP and BD use the width 128 and 32.
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), frontend.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), frontend.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), frontend.height, frontend.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), frontend.height, frontend.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), frontend.height, frontend.width, 32);
        processor.source = modeTable;
        // One CaptureOptions instance backs both FilterAdapter and LensProcessor, so any change to
        // it is seen by both stages.
        CaptureOptions config = new CaptureOptions();
        config.rows = 2;
        config.cols = 2;
        config.configure(false, -1);
        config.enabled = false;
        processor.sink = FilterAdapter.of(config);
        processor.camera = LensProcessor.of(config);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(1);
        // 对混成器节点进行赋值操作
        BeaconSet adapter = new BeaconSet();
        // 默认
        float[] resampleRate = new float[4];
        // gains needs at least 4 entries. 770000 / 40 MHz = 0.01925, and 770000 / 10 MHz =
        // 0.077.
        for (int i = 0; i < resampleRate.length; i++) {
            // The other entries are 770000 / 20 MHz = 0.0385 and 770000 / 13333333 ≈ 0.05775.
            resampleRate[i] = (float) (770000.0 / frontend.gains[i]);
        }
        // The default chain uses width 128 and is added without a mode key. B and BM are put with
        // a chain that differs only in width, 256 from ringParams.a.
        FilterChain defaultSelector = new FilterChain(
                frontend.width, frontend.height, frontend.sampleRate, frontend.angle,
                7.0f, resampleRate, 0.4f);
        // B BM模式
        FilterChain wifiChainSelector = new FilterChain(
                ringParams.a, frontend.height, frontend.sampleRate, frontend.angle, 7.0f, resampleRate, 0.4f);
        adapter.add(defaultSelector);
        adapter.put(wifiChainSelector, ConfigNode.ImagingMode.MODE_B.toString());
        adapter.put(wifiChainSelector, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = adapter;
        probePreset.pipeline = processor;
        return probePreset;
    }

    /**
     * Ignores pointIndex: group 144 gets 7, group 160 gets -7, and every other group gets 0.
     */
    public static class SteerOffsetCurve implements GainCurve {
        @Override
        public float gainAt(int pointIndex, int groupIndex) {
            if (groupIndex == 144) return 7f;
            else if (groupIndex == 160) return -7f;
            return 0f;
        }
    }
}
