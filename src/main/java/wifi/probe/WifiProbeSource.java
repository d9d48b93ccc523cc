package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import w1.DelayScheduler;

// 探头源码
public class WifiProbeSource extends ProbeBase
{
    // 构建
    public WifiProbeSource(String txt)
    {
        // Expects a space followed by at least two characters. For "AB CX12", spIndex is 2, the
        // channel is 'C' and deviceId is "UXH12". With no space, spIndex is -1, so parsing starts
        // from the front of the text.
        int spIndex = txt.indexOf(" ");

        deviceId = ("UXH" + txt.substring(spIndex + 3)).toUpperCase();

        model = "UX-8H";// 阵列型号
        s_channel = txt.charAt(spIndex+1);// 通道类型
        rawName = txt;

        // The channel list must exist before buildSettings runs at the end of the constructor,
        // because buildSettings reads probes.get(0) and probes.get(1).
        this.probes = new ArrayList<>();
        // Each key is the probe type, this source's key and the transport kind, joined by dots.
        // Preset keys built from it add one more dotted part.
        String keyA = ProbeBase.ProbeType.PROBE_WIFI + "." + this.getKey() + "."
                + ProbeChannel.TransportKind.TRANS_A.toString();
        String keyB = ProbeBase.ProbeType.PROBE_WIFI + "." + this.getKey() + "."
                + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel probeA = buildPrimaryPipeline(keyA);
        ProbeChannel probeB = buildSecondaryPipeline(keyB);
        // Order matters: A must sit at index 0 and B at index 1, because buildSettings maps them
        // that way.
        probes.add(probeA);
        probes.add(probeB);

        graph = buildSettings();
    }

    @Override
    public SettingGroup buildSettings()
    {
        Settings2.TransducerOption transdec = new Settings2.TransducerOption(false, true , probes, 0);

        ChannelSelector selector = new ChannelSelector();
        transdec.addChild(selector);
        // Index 0 is channel A and index 1 is channel B, matching the order the constructor adds
        // them.
        SettingGroup presetA = probes.get(0).settings;
        SettingGroup presetB = probes.get(1).settings;
        selector.putStream(presetA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(presetB, ChannelSelector.ChannelType.TRANS_B.toString());

        ScanNode actual2d = new Settings2.LiveOption(true, true, false);
        ScanNode wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.buildId(rawName));

        return SettingGroup.of(
                wifiModule, actual2d, transdec
        );
    }

    @Override
    public BaseDevice createTask(Transport t)
    {
        ScanSession socket = new ScanSession(t);
        // Each call to buildSettings makes new option nodes. The per-channel groups still come
        // from probes, so this tree shares them with graph.
        NodeRegistry tree = NodeRegistry.fromTree(this.buildSettings());
        socket.setNodeTree(tree);
        ConfigHolder profile = ProfileFactoryWifi.create();
        // The gain curve returns the same 0, +7 and -7 steps that the compound profile uses as
        // gain offsets.
        profile.curve = new GainCurve();
        socket.setDataHandler(profile);
        socket.probe = this;

        return socket;
    }

    @Override
    public Transport createTransport()
    {
        return new HostTransport();
    }

    public ProbePreset createMainProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        septal.maxRange = 60;
        // In radians, about 44.9 degrees.
        septal.angle = 0.78365284f;
        septal.begin = false;
        septal.sampleCount = 96;// 扫描线
        septal.width = 512;// 象素
        septal.rates       [0] = 4444444.5f;
        septal.rates       [1] = 2500000f;
        septal.rates       [2] = 1.6666666E06f;
        septal.rates       [3] = 1290322.625f;
        septal.sizes       [0] = 512;
        septal.sizes       [1] = 512;
        septal.sizes       [2] = 512;
        septal.sizes       [3] = 512;
        septal.thresholds  [0] = 90;
        septal.thresholds  [1] = 160;
        septal.thresholds  [2] = 240;
        septal.thresholds  [3] = 305;
        septal.sampleRate = 40000000;// 采样率
        // Each rowCounts entry here equals sampleRate divided by the matching rate. For example,
        // 40000000 / 2500000 = 16. Change them together.
        septal.rowCounts   [0] = 9;
        septal.rowCounts   [1] = 16;
        septal.rowCounts   [2] = 24;
        septal.rowCounts   [3] = 31;
        septal.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.stepIndex = 1;
        // The levels and limits columns match entry for entry. With levelCount 1, only column 0 is
        // filled.
        gain.levels[0][0] = 40;
        gain.levels[1][0] = 60;
        gain.levels[2][0] = 80;
        gain.levels[3][0] = 100;
        gain.levelCount = 1;
        gain.limits        [0][0] = 40;
        gain.limits        [1][0] = 60;
        gain.limits        [2][0] = 80;
        gain.limits        [3][0] = 100;
        gain.pointCount = 1;
        gain.offsets    [0] = 0;
        gain.attack = 3.2f;
        gain.release = 4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.bandIndex            = 1     ;
        band.bandCount            = 4     ;
        band.bandLevels        [0] = 20    ;
        band.bandLevels        [1] = 60    ;
        band.bandLevels        [2] = 80    ;
        band.bandLevels        [3] = 100   ;
        band.blockSize             = 20    ;
        band.rowCount              = 16    ;
        // Integer arithmetic: 512 * 2 / 5 = 204.
        band.sampleWidth = septal.width*2/5;
        band.rowStep               = 16    ;
        band.maxRows               = 48    ;
        band.subBands              = 4     ;
        band.bandFrequencies    [0] = 1250  ;
        band.bandFrequencies    [1] = 1600  ;
        band.bandFrequencies    [2] = 2500  ;
        band.bandFrequencies    [3] = 3200  ;
        band.bandGain              = 2.5f  ;
        band.smoothing             = 16    ;
        band.filterOrder           = 1     ;
        band.phaseOffsets      [0] = 0     ;
        band.holdTime = 4;
        band.altLevels         [0] = 20    ;
        band.altLevels         [1] = 40    ;
        band.altLevels         [2] = 80    ;
        band.altLevels         [3] = 100   ;
        band.altCount              = 4     ;
        band.altFrequencies    [0] = 1250  ;
        band.altFrequencies    [1] = 1600  ;
        band.altFrequencies    [2] = 2000  ;
        band.altFrequencies    [3] = 2500  ;
        band.decay                 = 8     ;
        band.scale                 = 2.5f  ;
        band.mode                  = 1     ;
        band.offsetTable       [0] = 0     ;
        band.channels              = 3     ;
        band.intensity         [0] = 0xff  ;
        band.intensity         [1] = 0x80  ;
        band.intensity         [2] = 0x40  ;
        band.enabledFlag = true;
        band.invertFlag = false;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = septal;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;

        // 封装
        ProbePreset self = builder.build(Key);

        ImageProcessor pipeline = new ImageProcessor();
        // Takes its sizes from septal, so septal must be fully set before this line.
        pipeline.source = ModeTable.create(septal.width, septal.sampleCount, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.frameType = 2;
        captureOptions.frameMode = 2;
        captureOptions.SelectFrame2paired(false, -1);
        captureOptions.disabled = false;
        pipeline.sink    = FilterAdapter.of(captureOptions);
        pipeline.camera  = LensProcessor.of(captureOptions);
        pipeline.output      = new FrameSplitter();

        pipeline.filter    = new ControlPacketBuilder();

        // The main profile is the only one that passes 1 here. The other two profiles pass 0.
        pipeline.scanConverter = new DelayScheduler(1);

        self.pipeline = pipeline;
        return self;
    }

    public ProbePreset createAltProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        // A range of 0 here, unlike 60 for the main profile and 100000 for the compound profile.
        septal.maxRange = 0;
        septal.angle = 1.3962634f;// 80°
        septal.begin = false;
        septal.sampleCount = 128;// 扫描线
        septal.width = 512;// 象素
        septal.rates      [0] = 4444444.5f;
        septal.rates      [1] = 3.3333332E06f;
        septal.rates      [2] = 2500000f;
        septal.rates      [3] = 2000000;
        septal.sizes      [0] = 512;
        septal.sizes      [1] = 512;
        septal.sizes      [2] = 512;
        septal.sizes      [3] = 512;
        septal.thresholds [0] = 90;
        septal.thresholds [1] = 120;
        septal.thresholds [2] = 160;
        septal.thresholds [3] = 200;
        septal.sampleRate = 40000000;// 采样率
        // The hex counts 12, 16 and 20 equal 40000000 divided by rates 1 to 3, like the decimal
        // entries in the main profile.
        septal.rowCounts  [0] = 9;
        septal.rowCounts  [1] = 0xc;
        septal.rowCounts  [2] = 0x10;
        septal.rowCounts  [3] = 0x14;
        septal.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.stepIndex = 1;
        gain.levels       [0][0] = 50f;
        gain.levels       [1][0] = 50f;
        gain.levels       [2][0] = 80f;
        gain.levels       [3][0] = 80f;
        gain.levelCount = 1;
        gain.limits       [0][0] = 50f;
        gain.limits       [1][0] = 50f;
        gain.limits       [2][0] = 80f;
        gain.limits       [3][0] = 80f;
        gain.pointCount = 1;
        gain.offsets   [0] = 0;
        gain.attack = 3.6f;
        gain.release = 4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.bandIndex            = 1     ;
        band.bandCount            = 4     ;
        band.bandLevels        [0] = 50.0f ;
        band.bandLevels        [1] = 50.0f ;
        band.bandLevels        [2] = 80    ;
        band.bandLevels        [3] = 80.0f ;
        band.blockSize             = 20    ;
        band.rowCount              = 16    ;
        // Gives 204, the same as the main profile.
        band.sampleWidth = septal.width*2/5;
        band.rowStep               = 16    ;
        band.maxRows               = 48    ;
        band.subBands              = 4     ;
        band.bandFrequencies   [0] = 2000  ;
        band.bandFrequencies   [1] = 2500  ;
        band.bandFrequencies   [2] = 4000  ;
        band.bandFrequencies   [3] = 5000  ;
        band.bandGain              = 2.5f  ;
        band.smoothing             = 16    ;
        band.filterOrder           = 1     ;
        band.phaseOffsets      [0] = 0     ;
        band.holdTime = 4;
        band.altLevels         [0] = 50    ;
        band.altLevels         [1] = 50    ;
        band.altLevels         [2] = 80    ;
        band.altLevels         [3] = 80    ;
        band.altCount              = 4     ;
        band.altFrequencies    [0] = 2000  ;
        band.altFrequencies    [1] = 2500  ;
        band.altFrequencies    [2] = 3200  ;
        band.altFrequencies    [3] = 4000  ;
        band.decay                 = 8     ;
        band.scale                 = 2.5f  ;
        band.mode                  = 1     ;
        band.offsetTable       [0] = 0     ;
        band.channels              = 3     ;
        band.intensity         [0] = 0xff  ;
        band.intensity         [1] = 0x80  ;
        band.intensity         [2] = 0x40  ;
        band.enabledFlag = true;
        band.invertFlag = false;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = septal;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;

        // 封装
        ProbePreset self = builder.build(Key);

        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(septal.width, septal.sampleCount, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.frameType = 2;
        captureOptions.frameMode = 3;
        captureOptions.frameStep = 1;
        captureOptions.SelectFrame2paired(true, 48);
        // This profile leaves capture disabled, while the main profile enables it.
        captureOptions.disabled = true;
        pipeline.sink            = FilterAdapter.of(captureOptions);
        pipeline.camera          = LensProcessor.of(captureOptions);
        pipeline.output          = new FrameSplitter();

        pipeline.filter            = new ControlPacketBuilder();

        pipeline.scanConverter = new DelayScheduler(0);

        self.pipeline = pipeline;

        return self;
    }

    public ProbePreset createCompoundProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        septal.maxRange = 100000;
        // The angle is derived from the same 31.68 that is stored in span below. Keep both values
        // equal.
        septal.angle = AngleMath.computeAngle(31.68f);
        septal.begin = true;
        septal.span = 31.68f;
        septal.sampleCount = 192;// 扫描线
        septal.width = 512;// 象素
        septal.rates   [0] = 20000000;
        septal.rates   [1] = 10000000;
        septal.rates   [2] = 6666666.5f;
        septal.rates   [3] = 4000000;
        // Sizes are 502 here, while width stays 512.
        septal.sizes   [0] = 502;
        septal.sizes   [1] = 502;
        septal.sizes   [2] = 502;
        septal.sizes   [3] = 502;
        septal.thresholds      [0] = 20;
        septal.thresholds      [1] = 40;
        septal.thresholds      [2] = 60;
        septal.thresholds      [3] = 100;
        septal.sampleRate = 40000000;// 采样率
        // Again equal to sampleRate / rates[k]: 2, 4, 6, 10.
        septal.rowCounts       [0] = 2;
        septal.rowCounts       [1] = 4;
        septal.rowCounts       [2] = 6;
        septal.rowCounts       [3] = 10;
        septal.table = new TableBuilder(5).build();

        // 增益
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;// 范围的起点
        gain.stepIndex = 1;// 步进
        gain.levels    [0][0] = 6f;
        gain.levels    [1][0] = 10f;
        gain.levels    [2][0] = 20f;
        gain.levels    [3][0] = 30f;
        gain.levelCount = 2;
        gain.limits    [0][0] = 6f;
        gain.limits    [1][0] = 10f;
        gain.limits    [2][0] = 20f;
        gain.limits    [3][0] = 30f;
        // Three points match the three offsets set below: 0, +7 and -7.
        gain.pointCount = 3;
        gain.attack = 7.5f;
        gain.release = 10f;
        gain.offsets[0] = 0;
        gain.offsets[1] = 7;
        gain.offsets[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.bandIndex            = 0;
        band.bandCount            = 4;
        band.bandLevels        [0] = 10;
        band.bandLevels        [1] = 15;
        band.bandLevels        [2] = 25;
        band.bandLevels        [3] = 35;
        band.blockSize             = 10;
        band.rowCount              = 16;
        // 512 / 2 = 256.
        band.sampleWidth = septal.width/2;
        band.rowStep               = 16;
        band.maxRows               = 64;
        band.subBands              = 4;
        band.bandFrequencies   [0] = 1250;
        band.bandFrequencies   [1] = 2000;
        band.bandFrequencies   [2] = 3200;
        band.bandFrequencies   [3] = 4000;
        band.bandGain              = 5;
        band.smoothing             = 16;
        // filterOrder 5 matches the five phaseOffsets. mode 5 matches the five offsetTable
        // entries. altCount 8 matches the eight altFrequencies.
        band.filterOrder           = 5;
        band.phaseOffsets      [0] = 0;
        band.phaseOffsets      [1] = 7;
        band.phaseOffsets      [2] = 12;
        band.phaseOffsets      [3] = -7;
        band.phaseOffsets      [4] = -12;
        band.holdTime = 4;
        band.altLevels         [0] = 10;
        band.altLevels         [1] = 15;
        band.altLevels         [2] = 25;
        band.altLevels         [3] = 35;
        band.altCount              = 8;
        band.altFrequencies    [0] = 1250;
        band.altFrequencies    [1] = 2000;
        band.altFrequencies    [2] = 3200;
        band.altFrequencies    [3] = 4000;
        band.altFrequencies    [4] = 2500;
        band.altFrequencies    [5] = 4000;
        band.altFrequencies    [6] = 6400;
        band.altFrequencies    [7] = 8000;
        band.decay                 = 8;
        band.scale                 = 5;
        band.mode                  = 5;
        band.offsetTable       [0] = 0;
        band.offsetTable       [1] = 7;
        band.offsetTable       [2] = 12;
        band.offsetTable       [3] = -7;
        band.offsetTable       [4] = -12;
        band.channels              = 3;
        band.intensity         [0] = 0xff;
        band.intensity         [1] = 0x80;
        band.intensity         [2] = 0x40;
        band.enabledFlag = true;
        band.invertFlag = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = septal;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;

        // 封装
        ProbePreset preset = builder.build(Key);
        // Switches the compound feature on by default. If the built settings have no such node, or
        // it has no parent, the step is skipped. A parent of any other type would fail the cast.
        ScanNode boolOption = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (boolOption != null && boolOption.getParent() != null)
        {
            ((SettingTypes.FlagArraySetting)(boolOption.getParent())).setActive(true);
        }


        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(septal.width, septal.sampleCount, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        // Only frameMode is set. The other capture fields keep their constructed values.
        captureOptions.frameMode = 2;
        pipeline.sink            = FilterAdapter.of(captureOptions);
        pipeline.camera          = LensProcessor.of(captureOptions);
        pipeline.output          = new FrameSplitter();

        pipeline.filter            = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);

        BeaconSet muster = new BeaconSet();

        // 每档采样率对应的系数
        float[] muote = new float[4];
        for (int k = 0; k < muote.length; k++)
        {
            // This depends on every rate being nonzero. For example, 770000 / 20000000 = 0.0385
            // and 770000 / 4000000 = 0.1925.
            muote[k] = (float) (770000.0 / septal.rates[k]);
        }

        // Takes its geometry from septal, so any change to sampleCount, width, maxRange or angle
        // carries over here.
        FilterChain radom2 = new FilterChain(
                septal.sampleCount,
                septal.width,
                septal.maxRange,
                septal.angle,
                7.0f,
                muote,
                1.0f);

        muster.add(radom2);
        // Only the compound profile sets a compounder.
        pipeline.compounder = muster;

        preset.pipeline = (pipeline);

        return preset;
    }

    /**
     * Extra gain per steering beacon. It is nonzero only for span 1, and these values match the
     * compound profile's gain offsets.
     */
    public static class GainCurve implements SteerFunction
    {
        @Override
        public float gainAt(int span, int beacon)
        {
            // Any higher bits are discarded, so 0x13 is treated as 3 and gives -7.
            beacon = 0xf & beacon;// 低四位
            if (span == 1)
            {
                if (beacon == 1)
                    return 7;

                if (beacon == 3)
                    return -7;
            }
            return 0.0f;
        }
    }

    public ProbeChannel buildPrimaryPipeline(String key)
    {
        String mainKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
        String altKey = key + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        // The main preset is built first. The list and the channel both take it ahead of the
        // built-in preset.
        ProbePreset mainProfile = this.createMainProfile(mainKey);
        ProbePreset detectProfile = this.createAltProfile(altKey);

        SettingGroup mainBev = mainProfile.probeSettings;
        SettingGroup detectBev = detectProfile.probeSettings;

        List<ProbePreset> bevCollection = new ArrayList<>();
        bevCollection.add(mainProfile);
        bevCollection.add(detectProfile);
        boolean condition = true;
        boolean b2d = false;
        boolean condition5 = false;

        // The first flag is true here and false in the secondary pipeline, and it is the only flag
        // that differs between them.
        ScanNode options = new Settings2.BuildInPaOption(condition, b2d, bevCollection, condition5);

        ItemGroup unit = new ItemGroup();
        unit.putStream(mainBev, ItemGroup.PresetKey.DEFAULT.toString());
        unit.putStream(detectBev, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        options.addChild(unit);

        SettingGroup root = SettingGroup.of(options);
        ProbeChannel preset = new ProbeChannel(key, root, mainProfile, detectProfile);

        return preset;
    }

    public ProbeChannel buildSecondaryPipeline(String key)
    {
        // String concatenation calls toString on the enum, so the key has the same form as in the
        // primary pipeline.
        String compountKey = key + "." + ProbePreset.Mode.DEFAULT;

        ProbePreset compountProfile = this.createCompoundProfile(compountKey);
        SettingGroup compountBev = compountProfile.probeSettings;

        List<ProbePreset> bevCollection = new ArrayList<>();
        bevCollection.add(compountProfile);
        boolean condition = false;
        boolean b2d = false;
        boolean condition5 = false;

        ScanNode options = new Settings2.BuildInPaOption(condition, b2d, bevCollection, condition5);

        ItemGroup unit = new ItemGroup();
        unit.putStream(compountBev, ItemGroup.PresetKey.DEFAULT.toString());
        options.addChild(unit);

        SettingGroup root = SettingGroup.of(options);
        // This channel is built with a single preset, unlike the primary channel's two.
        ProbeChannel preset = new ProbeChannel(key, root, compountProfile);
        return preset;
    }
}
