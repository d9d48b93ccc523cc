package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import w1.DelayScheduler;

public class ProbeDevice2 extends ProbeBase {
    /**
     * Parses content around its first space. The character after the space becomes letter, and the
     * label takes everything from two characters past it. For example, "AB C-512" gives letter 'C'
     * and label "WHP512". content needs at least three characters after the space; with no space,
     * position is -1.
     */
    public ProbeDevice2 (String content){
        int position = content.indexOf(" ");
        label = "WHP" + content.substring(position + 3);
        label = label.toUpperCase();
        model = "SH-2CS";
        letter = content.charAt(position + 1);
        fullName = content; // 全名
        // channels must be filled before buildPipeline, which reads channels.get(0).
        ProbeChannel channel = buildProbeChain(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        pipeline = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        // 通道选择节点
        boolean permanent = true; // 是否永久
        ScanNode uiNode = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector channelSelectNode = new ChannelSelector();
        uiNode.addChild(channelSelectNode);
        channelSelectNode.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        // live
        ScanNode live = new Settings2.LiveOption(permanent, true, false);
        // WIFI
        ScanNode wifiTuner = new WifiChannels.WifiModule(permanent, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleId(fullName));
        return SettingGroup.of(
                wifiTuner,
                live,
                uiNode
        );
    }

    @Override
    public BaseDevice createSession(Transport model) {
        ScanSession session = new ScanSession(model);
        // Builds a new settings tree, so each session gets its own nodes and flags, separate from
        // the pipeline field.
        SettingGroup settings = buildPipeline();
        NodeRegistry<ConfigNode> hashGraph = (NodeRegistry<ConfigNode>) NodeRegistry.fromTree(settings);
        session.setNodeTree(hashGraph);
        ConfigHolder profile = ProfileFactoryWifi.create();
        SteerOffsetCurve curve = new SteerOffsetCurve();
        profile.curve = curve;
        session.setDataHandler(profile);
        // 存储状态
        session.device = this;
        return session;
    }

    @Override
    public Transport createDeviceModel() {
        return new HostTransport();
    }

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
        float txcFreq = 100000f;
        // step1: 收发采参数
        ProfileBuilder.GeneralSettings frontend                = new ProfileBuilder.GeneralSettings();
        frontend.rate                        = txcFreq; // 发射脉冲频率
        // The steer angle and max_insonate_depth both come from 19.2.
        frontend.steerAngle                        = AngleMath.computeAngle(19.2f);
        frontend.enabled                        = true;
        frontend.max_insonate_depth                        = 19.2f;

        frontend.cells                      = 128; // 活跃阵元
        frontend.channels                   = 512; // 接收通道
        frontend.frequencies[0] = 40000000f;
        frontend.frequencies[1] = 20000000f;
        frontend.frequencies[2] = 13333333f;
        frontend.frequencies[3] = 10000000f;
        frontend.samples[0] = 502;
        frontend.samples[1] = 502;
        frontend.samples[2] = 502;
        frontend.samples[3] = 502;
        frontend.gains[0] = 10f;
        frontend.gains[1] = 20f;
        frontend.gains[2] = 30f;
        frontend.gains[3] = 40f;
        frontend.maxFrequency                    = 80000000f;
        frontend.steps[0] = 2;
        frontend.steps[1] = 4;
        frontend.steps[2] = 6;
        frontend.steps[3] = 8;
        frontend.table = new TableBuilder(5).build();
        // step2: 增益参数
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex                    = 0;
        gainParams.endIndex                      = 1;
        gainParams.curve[0][0] = 3.f;
        gainParams.curve[1][0] = 6.f;
        gainParams.curve[2][0] = 12.f;
        gainParams.curve[3][0] = 20.f;
        gainParams.columns = 1;
        gainParams.altCurve[0][0] = 3.f;
        gainParams.altCurve[1][0] = 6.f;
        gainParams.altCurve[2][0] = 12.f;
        gainParams.altCurve[3][0] = 20.f;
        gainParams.minGain                     = 16.f;
        gainParams.maxGain                      = 20.f;
        gainParams.count                = 3;
        gainParams.offsets[0] = 0;
        gainParams.offsets[1] = 7;
        gainParams.offsets[2] = -7;
        // step3: 滤波参数
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.startBand                     = 0;
        bandParams.bandCount                     = 4;
        bandParams.bandGains[0] = 3f;
        bandParams.bandGains[1] = 6f;
        bandParams.bandGains[2] = 12f;
        bandParams.bandGains[3] = 20f;
        bandParams.sampleCount                         = 10;
        bandParams.filterLength                        = 16;
        // 512 / 2 = 256.
        bandParams.halfLength                 = frontend.channels / 2;
        bandParams.decimation                         = 16;
        bandParams.pointCount                     = 64;
        bandParams.bandSteps                   = 4;
        bandParams.frequencies[0] = 1000;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 2500;
        bandParams.frequencies[3] = 4000;
        bandParams.threshold                = 10f;
        bandParams.tapCount                     = 16;
        bandParams.order                 = 5;
        bandParams.steerOffsets[0] = 0;
        bandParams.steerOffsets[1] = 7;
        bandParams.steerOffsets[2] = 12;
        bandParams.steerOffsets[3] = -7;
        bandParams.steerOffsets[4] = -12;
        bandParams.focusCount                        = 4;
        bandParams.focusDepths[0] = 3f;
        bandParams.focusDepths[1] = 6f;
        bandParams.focusDepths[2] = 12f;
        bandParams.focusDepths[3] = 20f;
        bandParams.rowCount                   = 8 ;
        bandParams.rowFrequencies[0] = 1250;
        bandParams.rowFrequencies[1] = 2000;
        bandParams.rowFrequencies[2] = 3200;
        bandParams.rowFrequencies[3] = 4000;
        bandParams.rowFrequencies[4] = 2500;
        bandParams.rowFrequencies[5] = 4000;
        bandParams.rowFrequencies[6] = 6400;
        bandParams.rowFrequencies[7] = 8000;
        bandParams.columnCount              = 8;
        bandParams.scale                 = 10f;
        bandParams.shift                     = 5;
        bandParams.shiftOffsets[0] = 0;
        bandParams.shiftOffsets[1] = 7;
        bandParams.shiftOffsets[2] = 12;
        bandParams.shiftOffsets[3] = -7;
        bandParams.shiftOffsets[4] = -12;
        bandParams.shiftCount              = 3;
        bandParams.weights[0] = 255;
        bandParams.weights[1] = 128;
        bandParams.weights[2] = 64;
        bandParams.useFilter                = true;
        bandParams.useSteer                      = true;
        // step4: 缓存参数
        ProfileBuilder.BufferParams ringParams = new ProfileBuilder.BufferParams();
        ringParams.bufferSize                    = 256;
        ringParams.frameCount                     = 128;
        ringParams.chunk                       = 32;
        ringParams.capacity                        = 128;
        ringParams.chunkSize                    = 32;
        // profile Builder
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = frontend;
        builder.hasGeneral = true;
        builder.gain = gainParams;
        builder.hasGain = true;
        builder.band = bandParams;
        builder.hasBand = true;
        builder.buffer = ringParams;
        builder.hasBuffer = true;
        ProbePreset probePreset = builder.build(prefix);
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
        // B and BM use 256 with 0. The colour and Doppler modes use the 128 active cells with 32.
        modeTable.add(ConfigNode.ImagingMode.MODE_B.toString(), frontend.channels, 256, 0);
        modeTable.add(ConfigNode.ImagingMode.MODE_BM.toString(), frontend.channels, 256, 0);
        modeTable.add(ConfigNode.ImagingMode.MODE_BC.toString(), frontend.channels, frontend.cells, 32);
        modeTable.add(ConfigNode.ImagingMode.MODE_BP.toString(), frontend.channels, frontend.cells, 32);
        modeTable.add(ConfigNode.ImagingMode.MODE_BD.toString(), frontend.channels, frontend.cells, 32);
        processor.source = modeTable;
        // FilterAdapter and LensProcessor share this one instance, so a change to it reaches both.
        CaptureOptions config = new CaptureOptions();
        config.count = 2;
        config.mode = 2;
        config.setOrientation(false, -1);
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
        // frequencies needs at least 4 entries. 770000 / 40 MHz = 0.01925, and 770000 / 10 MHz =
        // 0.077.
        for (int i = 0; i < resampleRate.length; i++) {
            resampleRate[i] = (float) (770000.0 / frontend.frequencies[i]);
        }
        FilterChain defaultSelector = new FilterChain(
                frontend.cells, frontend.channels, frontend.rate, frontend.steerAngle,
                7.0f, resampleRate, 0.4f);
        // B BM模式
        FilterChain wifiChainSelector = new FilterChain(
                ringParams.bufferSize, frontend.channels, frontend.rate, frontend.steerAngle, 7.0f, resampleRate, 0.4f);
        adapter.setDefault(defaultSelector);
        adapter.put(wifiChainSelector, ConfigNode.ImagingMode.MODE_B.toString());
        adapter.put(wifiChainSelector, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = adapter;
        probePreset.pipeline = processor;
        return probePreset;
    }

    /**
     * Ignores pointIndex. Group 144 returns +7, group 160 returns -7, and every other group
     * returns 0.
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
