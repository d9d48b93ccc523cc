package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduler.DelayScheduler;

public class WifiProbeDevice6 extends ProbeBase {

    public WifiProbeDevice6(String name) {
        // The id and channel are taken from the text after the first space
        int dashIdx = name.indexOf(" ");
        // The character right after the first space becomes the channel, the next character is
        // skipped, and the rest forms the id. For example, "ab cdEF" gives channel 'c' and id
        // "WXPEF". With no space, indexOf returns -1, so the channel is the first character and
        // the id starts at index 2. A name shorter than the space index plus three throws
        // StringIndexOutOfBoundsException.
        this.id      = ("WXP" + name.substring(dashIdx + 3)).toUpperCase();
        this.model   = "SX-1CH";
        this.channel = name.charAt(dashIdx + 1);
        this.name    = name;

        // The two keys differ only in the transport suffix, TRANS_A or TRANS_B.
        String baseKeyA = ProbeType.PROBE_WIFI.toString() + "." + getCode() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String baseKeyB = ProbeType.PROBE_WIFI.toString() + "." + getCode() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        ProbeChannel psDualA   = this.createDualProfileSet(baseKeyA);
        ProbeChannel singleSet = this.createSingleProfileSet(baseKeyB);

        // Order matters here. buildPipeline takes channel 0 as TRANS_A and channel 1 as TRANS_B,
        // so the dual set must be added before the single set.
        this.channels = new ArrayList<>();
        this.channels.add(psDualA);
        this.channels.add(singleSet);

        // This call must stay last, because buildPipeline reads this.channels and this.name, both
        // assigned above.
        this.settings = this.buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode tdGroup  = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tdGroup.addChild(selector);

        SettingGroup setA = this.channels.get(0).settings;
        SettingGroup setB = this.channels.get(1).settings;
        // Each settings group is registered under the same transport kind that was used to build
        // its channel's key.
        selector.putStream(setA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(setB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption liveMode = new Settings2.LiveOption(true, true, false);
        SettingGroup root = SettingGroup.of(
                new WifiChannels.WifiModule(true, false,
                        ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                        ProbeBase.normalize(name)),
                liveMode,
                tdGroup
        );
        return root;
    }

    @Override
    public BaseDevice createRenderer(Transport source) {
        ScanSession rd = new ScanSession(source);
        // buildPipeline is called again so the renderer gets a freshly built tree rather than
        // this.settings.
        rd.setNodeTree(NodeRegistry.fromTree(this.buildPipeline()));
        ConfigHolder imgProc = ProfileFactoryWifi.create();
        imgProc.gainCurve = new ChannelGainCurve();
        rd.setDataHandler(imgProc);
        rd.state = this;
        return rd;
    }

    @Override
    public Transport createSource() {
        return new HostTransport();
    }

    // Returns an offset for control codes 129 and 131 when the index is 1
    public static class ChannelGainCurve implements GainCurve {
        @Override
        public float gainAt(int index, int code) {
            if (index == 1) {
                if (code == 129) return 7.0f;
                if (code == 131) return -7.0f;
            }
            // Any other index, or any other code at index 1, yields no offset.
            return 0.0f;
        }
    }

    public ProbePreset buildProfileA(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.rate = 60;
        // 1.0471976 radians is 60 degrees (pi / 3).
        gs.angle = 1.0471976f;
        gs.enabled = false;
        gs.depth = 128;
        gs.sampleCount = 512;
        // Each frequency is maxFreq divided by the step at the same index: 40000000 / 9 ≈
        // 4.4444445E6, / 16 = 2500000, / 24 ≈ 1.6666666E6 and / 31 ≈ 1.2903226E6. Changing a step
        // or maxFreq means recomputing the matching frequency.
        gs.frequencies[0] = 4.4444445E6f;
        gs.frequencies[1] = 2500000;
        gs.frequencies[2] = 1.6666666E6f;
        gs.frequencies[3] = 1.2903226E6f;
        gs.sizes[0] = 512; gs.sizes[1] = 512; gs.sizes[2] = 512; gs.sizes[3] = 512;
        gs.limits[0] = 90; gs.limits[1] = 160; gs.limits[2] = 240; gs.limits[3] = 305;
        gs.maxFreq = 40000000;
        gs.steps[0] = 9; gs.steps[1] = 16; gs.steps[2] = 24; gs.steps[3] = 31;
        gs.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 1;
        gp.count = 1;
        gp.primaryGains[0][0] = 20; gp.primaryGains[1][0] = 50; gp.primaryGains[2][0] = 70; gp.primaryGains[3][0] = 100;
        gp.primaryCount = 1;
        gp.secondaryGains[0][0] = 40; gp.secondaryGains[1][0] = 60; gp.secondaryGains[2][0] = 80; gp.secondaryGains[3][0] = 100;
        gp.stages = 1;
        gp.offsets[0] = 0;
        gp.minGain = 3.2f;
        gp.maxGain = 4f;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.type = 1;
        bd.bands = 4;
        bd.levels[0] = 30; bd.levels[1] = 50; bd.levels[2] = 70; bd.levels[3] = 100;
        bd.count = 20;
        bd.blockSize = 16;
        // Integer division truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        bd.bufferLen = gs.sampleCount * 2 / 5;
        bd.rows = 16;
        bd.columns = 64;
        bd.depth = 4;
        bd.freqs[0] = 1250; bd.freqs[1] = 1600; bd.freqs[2] = 2500; bd.freqs[3] = 3200;
        bd.ratio = 2.5f;
        bd.taps = 16;
        bd.mode = 1;
        bd.offsets[0] = 0;
        bd.passes = 4;
        bd.thresholds[0] = 30; bd.thresholds[1] = 50; bd.thresholds[2] = 70; bd.thresholds[3] = 100;
        bd.width = 4;
        bd.frequencies[0] = 1250; bd.frequencies[1] = 1600; bd.frequencies[2] = 2000; bd.frequencies[3] = 2500;
        bd.wCount = 8;
        bd.gain = 2.5f;
        bd.selector = 1;
        bd.shifts[0] = 0;
        bd.extraCount = 3;
        bd.weights[0] = 255; bd.weights[1] = 128; bd.weights[2] = 64;
        bd.enabledFlag = true;
        bd.activeFlag = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gain = gp;
        builder.gainEnabled = true;
        builder.band = bd;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(presetName);

        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(gs.sampleCount, gs.depth, 32);
        CaptureOptions sink  = new CaptureOptions();
        sink.lines = 2;
        sink.count = 2;
        sink.configure(false, -1);
        sink.enabled = false;
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbePreset buildProfileB(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.rate = 0;
        // 1.3962634 radians is 80 degrees.
        gs.angle = 1.3962634f;
        gs.enabled = false;
        gs.depth = 128;
        gs.sampleCount = 512;
        // Same rule as profile A: 40000000 divided by steps 9, 12, 16 and 20.
        gs.frequencies[0] = 4.4444445E6f;
        gs.frequencies[1] = 3.3333332E6f;
        gs.frequencies[2] = 2500000;
        gs.frequencies[3] = 2000000;
        gs.sizes[0] = 512; gs.sizes[1] = 512; gs.sizes[2] = 512; gs.sizes[3] = 512;
        gs.limits[0] = 90; gs.limits[1] = 120; gs.limits[2] = 160; gs.limits[3] = 200;
        gs.maxFreq = 40000000;
        gs.steps[0] = 9; gs.steps[1] = 12; gs.steps[2] = 16; gs.steps[3] = 20;
        gs.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 1;
        gp.count = 1;
        gp.primaryGains[0][0] = 50; gp.primaryGains[1][0] = 50; gp.primaryGains[2][0] = 80; gp.primaryGains[3][0] = 80;
        gp.primaryCount = 1;
        gp.secondaryGains[0][0] = 50; gp.secondaryGains[1][0] = 50; gp.secondaryGains[2][0] = 80; gp.secondaryGains[3][0] = 80;
        gp.stages = 1;
        gp.offsets[0] = 0;
        gp.minGain = 4f;
        gp.maxGain = 4f;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.type = 1;
        bd.bands = 4;
        bd.levels[0] = 50; bd.levels[1] = 50; bd.levels[2] = 80; bd.levels[3] = 80;
        bd.count = 20;
        bd.blockSize = 16;
        bd.bufferLen = gs.sampleCount * 2 / 5;
        bd.rows = 16;
        bd.columns = 64;
        bd.depth = 4;
        bd.freqs[0] = 1600; bd.freqs[1] = 2000; bd.freqs[2] = 3200; bd.freqs[3] = 4000;
        bd.ratio = 2.5f;
        bd.taps = 16;
        bd.mode = 1;
        bd.offsets[0] = 0;
        bd.passes = 4;
        bd.thresholds[0] = 50; bd.thresholds[1] = 50; bd.thresholds[2] = 80; bd.thresholds[3] = 80;
        bd.width = 4;
        bd.frequencies[0] = 2000; bd.frequencies[1] = 2500; bd.frequencies[2] = 3200; bd.frequencies[3] = 4000;
        bd.wCount = 8;
        bd.gain = 2.5f;
        bd.selector = 1;
        bd.shifts[0] = 0;
        bd.extraCount = 3;
        bd.weights[0] = 255; bd.weights[1] = 128; bd.weights[2] = 64;
        bd.enabledFlag = true;
        bd.activeFlag = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gain = gp;
        builder.gainEnabled = true;
        builder.band = bd;
        builder.bandEnabled = true;

        ProbePreset preset = builder.build(presetName);

        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(gs.sampleCount, gs.depth, 32);
        CaptureOptions sink = new CaptureOptions();
        sink.lines = 2;
        sink.count = 3;
        sink.passes = 1;
        // Unlike profiles A and C, capture here is configured with true and 24 and left enabled,
        // with a count of three and one pass.
        sink.configure(true, 24);
        sink.enabled = true;
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    // Compound preset with five imaging modes
    public ProbePreset buildProfileC(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.rate = 100000;
        gs.angle = AngleMath.computeAngle(38.4f);
        gs.enabled = true;
        gs.frequency = 38.4f;
        gs.depth = 128;
        gs.sampleCount = 512;
        // 40000000 divided by steps 2, 4, 6 and 10.
        gs.frequencies[0] = 20000000;
        gs.frequencies[1] = 10000000;
        gs.frequencies[2] = 6.6666665E6f;
        gs.frequencies[3] = 4000000;
        gs.sizes[0] = 502; gs.sizes[1] = 502; gs.sizes[2] = 502; gs.sizes[3] = 502;
        gs.limits[0] = 20; gs.limits[1] = 40; gs.limits[2] = 60; gs.limits[3] = 100;
        gs.maxFreq = 40000000;
        gs.steps[0] = 2; gs.steps[1] = 4; gs.steps[2] = 6; gs.steps[3] = 10;
        gs.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 0;
        gp.count = 1;
        gp.primaryGains[0][0] = 6; gp.primaryGains[1][0] = 12; gp.primaryGains[2][0] = 20; gp.primaryGains[3][0] = 25;
        gp.primaryCount = 1;
        gp.secondaryGains[0][0] = 6; gp.secondaryGains[1][0] = 12; gp.secondaryGains[2][0] = 20; gp.secondaryGains[3][0] = 25;
        gp.minGain = 7.5f;
        gp.maxGain = 10f;
        // Three stages, one for each offset filled below. Profiles A and B use one stage with a
        // single offset.
        gp.stages = 3;
        gp.offsets[0] = 0; gp.offsets[1] = 7; gp.offsets[2] = -7;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.type = 0;
        bd.bands = 4;
        bd.levels[0] = 6; bd.levels[1] = 12; bd.levels[2] = 20; bd.levels[3] = 25;
        bd.count = 10;
        bd.blockSize = 16;
        // 512 / 2 = 256.
        bd.bufferLen = gs.sampleCount / 2;
        bd.rows = 16;
        bd.columns = 64;
        bd.depth = 4;
        bd.freqs[0] = 1250; bd.freqs[1] = 2000; bd.freqs[2] = 3200; bd.freqs[3] = 4000;
        bd.steps = 4;
        bd.bandGains[0] = 5; bd.bandGains[1] = 5; bd.bandGains[2] = 5; bd.bandGains[3] = 4.4444447f;
        bd.taps = 16;
        // mode 5 matches the five offsets, selector 5 matches the five shifts, and width 8 matches
        // the eight frequencies. Profiles A and B use 1, 1 and 4.
        bd.mode = 5;
        bd.offsets[0] = 0; bd.offsets[1] = 7; bd.offsets[2] = 12; bd.offsets[3] = -7; bd.offsets[4] = -12;
        bd.passes = 4;
        bd.thresholds[0] = 6; bd.thresholds[1] = 12; bd.thresholds[2] = 20; bd.thresholds[3] = 25;
        bd.width = 8;
        bd.frequencies[0] = 1250; bd.frequencies[1] = 2000; bd.frequencies[2] = 3200; bd.frequencies[3] = 4000;
        bd.frequencies[4] = 2500; bd.frequencies[5] = 4000; bd.frequencies[6] = 6400; bd.frequencies[7] = 8000;
        bd.wCount = 8;
        bd.gain = 6.6666665f;
        bd.extra = 4;
        bd.gainLevels[0] = 5; bd.gainLevels[1] = 5; bd.gainLevels[2] = 5; bd.gainLevels[3] = 4.4444447f;
        bd.selector = 5;
        bd.shifts[0] = 0; bd.shifts[1] = 7; bd.shifts[2] = 12; bd.shifts[3] = -7; bd.shifts[4] = -12;
        bd.extraCount = 3;
        bd.weights[0] = 255; bd.weights[1] = 128; bd.weights[2] = 64;
        bd.enabledFlag = true;
        bd.activeFlag = true;

        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.width = 256;
        bf.height = 128;
        bf.pad = 32;
        bf.depth = 128;
        bf.stride = 32;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gs;
        builder.generalEnabled = true;
        builder.gain = gp;
        builder.gainEnabled = true;
        builder.band = bd;
        builder.bandEnabled = true;
        builder.buffer = bf;
        builder.bufferEnabled = true;

        ProbePreset preset = builder.build(presetName);

        ScanNode compoundNode = preset.probeSettings.settings.get(
                ConfigNode.ImageFeature.COMPOUND.toString());
        // The lookup may find no compound node, or one without a parent, so both cases are
        // checked. The parent is cast without a type check, so any parent that is not a
        // FlagArraySetting throws ClassCastException.
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compoundNode.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageProcessor();
        ModeTable modes = new ModeTable();
        // B and BM use a fixed 256 and 0, while the other three modes use gs.depth and 32. Keep
        // this 256 in step with bf.width, which sizes roiBM below.
        modes.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gs.sampleCount, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gs.sampleCount, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gs.sampleCount, gs.depth, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gs.sampleCount, gs.depth, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gs.sampleCount, gs.depth, 32);
        pipeline.source = modes;
        CaptureOptions sink = new CaptureOptions();
        sink.lines = 2;
        sink.count = 2;
        sink.configure(false, -1);
        sink.enabled = false;
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        // Profile C alone passes 1 to DelayScheduler; A and B pass 0.
        pipeline.scanConverter = new DelayScheduler(1);

        BeaconSet compound = new BeaconSet();
        float[] cfreqs = new float[4];
        // The division is done in double and then narrowed to float. With frequencies 20000000,
        // 10000000, 6.6666665E6 and 4000000 this gives about 0.0385, 0.077, 0.1155 and 0.1925. All
        // four entries are read, so frequencies[0..3] must be filled first.
        for (int i = 0; i < 4; i++) cfreqs[i] = (float)(770000.0 / gs.frequencies[i]);
        FilterChain roiB = new FilterChain(
                gs.depth, gs.sampleCount, gs.rate, gs.angle, 7, cfreqs, 1);
        // roiB is sized by gs.depth (128), while roiBM is sized by bf.width (256). That 256
        // matches the width given to MODE_B and MODE_BM in the mode table, and roiBM is mapped to
        // exactly those two modes. roiB is the entry added without a mode.
        FilterChain roiBM = new FilterChain(
                bf.width, gs.sampleCount, gs.rate, gs.angle, 7, cfreqs, 1);
        compound.add(roiB);
        compound.put(roiBM, ConfigNode.ImagingMode.MODE_B.toString());
        compound.put(roiBM, ConfigNode.ImagingMode.MODE_BM.toString());
        pipeline.compounder = compound;

        preset.pipeline = pipeline;
        return preset;
    }

    // Two presets: default and built-in PA
    public ProbeChannel createDualProfileSet(String baseName) {
        String modeDefault = baseName + "." + ProbePreset.Mode.DEFAULT.toString();
        String modePa      = baseName + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        // Profile A backs the default preset and profile B the PA preset. The list and the item
        // keys below follow that same pairing.
        ProbePreset presetDefault = buildProfileA(modeDefault);
        ProbePreset presetPa      = buildProfileB(modePa);

        SettingGroup sgDefault = presetDefault.probeSettings;
        SettingGroup sgPa      = presetPa.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(presetDefault);
        presets.add(presetPa);
        // Only the dual set passes true as the first flag; the single set passes false.
        ScanNode pa = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(sgDefault, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(sgPa, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        pa.addChild(itemGroup);

        SettingGroup root = SettingGroup.of(pa);
        return new ProbeChannel(baseName, root, presetDefault, presetPa);
    }

    // A single default preset
    public ProbeChannel createSingleProfileSet(String baseName) {
        // String concatenation calls the enum's toString, which gives the same name form as the
        // explicit call in createDualProfileSet.
        ProbePreset presetDefault = buildProfileC(baseName + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup sgDefault = presetDefault.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(presetDefault);
        ScanNode pa = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(sgDefault, ItemGroup.PresetKey.DEFAULT.toString());
        pa.addChild(itemGroup);

        SettingGroup root = SettingGroup.of(pa);
        return new ProbeChannel(baseName, root, presetDefault);
    }
}
