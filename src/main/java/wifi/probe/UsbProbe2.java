package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import processing.DelayScheduler;

public class UsbProbe2 extends ProbeBase {

    /**
     * The model is parsed the same way as in WifiProbe and needs a space followed by two more
     * characters. The label keeps the case it is given. For example, "X A-12" gives "USC12" and
     * letter 'A'.
     */
    public UsbProbe2(String model) {
        int pos = model.indexOf(" ");
        label = "USC" + model.substring(pos + 3);
        this.model = "US-2A";
        letter = model.charAt(pos + 1);
        name = model;
        // This local shadows the field name. createConfig uses the field, which holds the full
        // model.
        String name = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + probeKey() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        ProbeChannel probeHandle = this.createProbeHandle(name);
        this.channels = new ArrayList();
        this.channels.add(probeHandle);
        // This must come after the channels list is filled, because createConfig reads
        // channels.get(0).
        this.config = this.createConfig();
    }

    @Override
    public SettingGroup createConfig() {
        Settings2.TransducerOption settingsNode1 = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector setup = new ChannelSelector();
        settingsNode1.addChild(setup);
        setup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        Settings2.LiveOption linkNode = new Settings2.LiveOption(true, true, false);
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), buildId(name)), linkNode, settingsNode1);
    }

    @Override
    public Controller createProbe(Transport transport) {
        ProbeSession probe = new ProbeSession(transport);
        probe.setNodeTree(NodeRegistry.fromTree(createConfig()));
        ConfigHolder data = ProfileFactoryWifi.build();
        data.gainCurve = new SimpleSteerLookup();
        probe.setDataHandler(data);
        probe.setProbe(this);
        return probe;
    }

    @Override
    public ByteUtils createCodec() {
        ByteUtils codec = new ControlPacketBuilder();
        codec.codec = new SteerIndexMapper();
        return codec;
    }

    @Override
    public Transport createTransport() {
        return new DefaultTransport();
    }

    /**
     * This is final, so the call from the constructor through createProbeHandle cannot reach a
     * subclass override.
     */
    public final RadioStream buildScanConfig(String name) {
        ProfileBuilder.GeneralSettings data1 = new ProfileBuilder.GeneralSettings();
        data1.maxRange = 10f;
        data1.angle = 2.12930155f;
        data1.flag = false;
        data1.lineCount = 160;
        data1.sampleCount = 512;
        data1.rates[0] = 20000000;
        data1.rates[1] = 10000000;
        data1.rates[2] = 20000000 / 3.0f;
        data1.rates[3] = 4000000;
        data1.levels[0] = 512;
        data1.levels[1] = 512;
        data1.levels[2] = 512;
        data1.levels[3] = 512;
        data1.thresholds[0] = 20;
        data1.thresholds[1] = 40;
        data1.thresholds[2] = 60;
        data1.thresholds[3] = 100;
        data1.maxRate = 40000000;
        data1.depths[0] = 16 / 8;
        data1.depths[1] = 32 / 8;
        data1.depths[2] = 48 / 8;
        // These are integer divisions giving 2, 4, 6 and 10.
        data1.depths[3] = 80 / 8;
        byte[] table =  new ArrayFactory(5).create();
        // This copies 256 bytes into the array data1 already holds instead of replacing it. Both
        // arrays need at least 256 entries, or this throws.
        System.arraycopy(table, 0, data1.table, 0, 256);

        ProfileBuilder.GainParams data2 = new ProfileBuilder.GainParams();
        data2.stage = 2;
        data2.steerTable[0][0] = 12;
        data2.steerTable[0][1] = 25;

        data2.steerTable[1][0] = 15;
        data2.steerTable[1][1] = 30;

        data2.steerTable[2][0] = 20;
        data2.steerTable[2][1] = 40;

        data2.steerTable[3][0] = 25;
        data2.steerTable[3][1] = 15;

        data2.altStage = 2;
        data2.altTable[0][0] = 6;
        data2.altTable[0][1] = 15;

        data2.altTable[1][0] = 12;
        data2.altTable[1][1] = 25;

        data2.altTable[2][0] = 15;
        data2.altTable[2][1] = 30;

        data2.altTable[3][0] = 20;
        data2.altTable[3][1] = 40;

        // count matches the three steerDegrees entries set below.
        data2.count = 3;
        data2.steerDegrees[0] = 0;
        data2.steerDegrees[1] = 7;
        data2.steerDegrees[2] = -7;
        data2.spacing = 6.6f;
        data2.limit = 8;

        ProfileBuilder.BandParams data3 = new ProfileBuilder.BandParams();
        data3.mode = 1;
        data3.stepCount = 4;
        data3.steps[0] = 12;
        data3.steps[1] = 20;
        data3.steps[2] = 30;
        data3.steps[3] = 40;
        data3.baseLevel = 10;
        data3.blockSize = 16;
        // This is integer division: 512 / 3 = 170, with the remainder dropped.
        data3.sampleWindow = data1.sampleCount / 3;
        data3.minBlock = 16;
        data3.maxBlock = 64;
        data3.frequencyCount = 8;
        data3.frequencies[0] = 1250;
        data3.frequencies[1] = 2000;
        data3.frequencies[2] = 3200;
        data3.frequencies[3] = 4000;
        data3.frequencies[4] = 2500;
        data3.frequencies[5] = 4000;
        data3.frequencies[6] = 6400;
        data3.frequencies[7] = 8000;
        data3.rateFactor = 5;
        data3.weightCount = 4;
        data3.weights[0] = 5;
        data3.weights[1] = 5;
        data3.weights[2] = 5;
        data3.weights[3] = 4.4f;
        data3.angleBlock = 16;
        data3.angleCount = 5;
        data3.angles[0] = 0;
        data3.angles[1] = 7;
        data3.angles[2] = 12;
        data3.angles[3] = -7;
        data3.angles[4] = -12;
        data3.ratioCount = 4;
        data3.ratios[0] = 12;
        data3.ratios[1] = 20;
        data3.ratios[2] = 30;
        data3.ratios[3] = 40;
        data3.bandFrequencyCount = 8;
        data3.bandFrequencies[0] = 1250;
        data3.bandFrequencies[1] = 2000;
        data3.bandFrequencies[2] = 3200;
        data3.bandFrequencies[3] = 4000;
        data3.bandFrequencies[4] = 2500;
        data3.bandFrequencies[5] = 4000;
        data3.bandFrequencies[6] = 6400;
        data3.bandFrequencies[7] = 8000;
        data3.bandBlock = 8;
        data3.bandRateFactor = 5;
        data3.weight2Count = 4;
        data3.weights2[0] = 5;
        data3.weights2[1] = 5;
        data3.weights2[2] = 5;
        data3.weights2[3] = 4.4f;
        data3.offsetCount = 5;
        data3.offsets[0] = 0;
        data3.offsets[1] = 7;
        data3.offsets[2] = 12;
        data3.offsets[3] = -7;
        data3.offsets[4] = -12;
        data3.maskCount = 3;
        data3.masks[0] = 255;
        data3.masks[1] = 128;
        data3.masks[2] = 64;
        data3.enabledA = true; data3.enabledB = true;

        ProfileBuilder data = new ProfileBuilder();
        data.general = data1; data.generalEnabled = true;
        data.gain = data2; data.gainEnabled = true;
        data.band = data3; data.bandEnabled = true;

        RadioStream config = data.build(name);
        ScanNode steerConfig = config.settings.nodes.get((ConfigNode.ImageFeature.COMPOUND.toString()));
        if (null != steerConfig && null != steerConfig.getParent()) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) steerConfig.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        // It is sized from the same 512 samples and 160 lines as data1.
        ModeTable processor_data = ModeTable.create(data1.sampleCount, data1.lineCount, 32);
        processor.source = processor_data;

        CaptureOptions processor_record = new CaptureOptions();
        processor_record.setDepth(2);
        processor_record.setCount(2);
        processor_record.configure(false, -1);
        // This is set after configure(), so it ends false whatever configure sets.
        processor_record.setEnabled(false);
        processor.sink = FilterAdapter.of(processor_record);
        processor.camera = LensProcessor.of(processor_record);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(0);
        float decayMap[] = new float[4];
        // The rates match WifiProbe's, so the values are 0.0385, 0.077, about 0.1155 and 0.1925.
        for (int i = 0; i < decayMap.length; i++){
            decayMap[i] = (float) (770000.0 / data1.rates[i]);
        }
        // A single chain of 160 lines by 512 samples is used here, with no per-mode entries.
        processor.compounder = new FilterChain(data1.lineCount, data1.sampleCount, data1.maxRange, data1.angle, 7, decayMap, 1.0f);

        config.processor = processor;
        return config;
    }

    /**
     * This is final for the same reason as buildScanConfig. It wraps the one DEFAULT stream in a
     * group under a DEFAULT preset.
     */
    public final ProbeChannel createProbeHandle(String name) {
        RadioStream config1 = this.buildScanConfig(name + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup channelConfig = config1.settings;
        List<RadioStream> channels1 = new ArrayList();
        channels1.add(config1);
        ScanNode group = new Settings2.BuildInPaOption(false, false, channels1, false);
        ItemGroup preset = new ItemGroup();
        preset.putStream(channelConfig, ItemGroup.PresetKey.DEFAULT.toString());
        group.addChild(preset);
        SettingGroup config = SettingGroup.of(group);
        return new ProbeChannel(name, config, config1);
    }

    public static class SimpleSteerLookup implements GainCurve {
        @Override
        public float gainAt(int Idx, int gainIndex) {
            // Only 0x81 and 0x83 give a nonzero angle, +7 and -7 respectively; every other index
            // returns 0.
            switch (gainIndex) {
                case 0x80 + 1:
                    return 7;
                case 0x80 + 3:
                    return -7;
                default:
                    return 0;
            }
        }
    }

    /**
     * Index 1 for +7 and index 3 for -7 line up with SimpleSteerLookup's 0x80 + 1 and 0x80 + 3.
     */
    public static class SteerIndexMapper implements LevelMapper {

        @Override
        public int map(float angle, int limit) {
            if (Math.abs(angle - 7) <= 0.1) { return 1; }
            if (Math.abs(angle - 12) <= 0.1) { return 2; }
            if (Math.abs(angle + 7) <= 0.1) { return 3; }
            if (Math.abs(angle + 12) <= 0.1) { return 4; }
            return 0;
        }
    }

}
