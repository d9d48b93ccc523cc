/*
 * Describes one WiFi probe. The constructor parses the text into an id and a channel letter,
 * builds two channels and assembles the settings tree from them. Channel A holds a default preset
 * and a built-in preset from createMainProfile and createAltProfile, and channel B holds one
 * compound preset from createCompoundProfile. Each profile method fills general, gain and band
 * blocks, turns them into a preset through a PageFactory, then attaches an image pipeline.
 * createConnection wraps a transport in a ScanSession with a freshly built node tree, a config
 * holder whose GainCurve maps beacon codes to ±7 offsets, and this source as its state.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

// 探头源码
public class WifiProbeSource extends ProbeBase
{
    // 构建
    public WifiProbeSource(String txt)
    {
        // Expects a space followed by at least two characters. For "AB CX12", spIndex is 2, the
        // channel is 'C' and id is "UXH12". With no space, spIndex is -1, so parsing starts
        // from the front of the text.
        int spIndex = txt.indexOf(" ");

        // With no space, "ABCD" gives id "UXHCD" and channel 'A', because substring starts at
        // index 2 and charAt reads index 0.
        id = ("UXH" + txt.substring(spIndex + 3)).toUpperCase();

        model = "UX-8H";// 阵列型号
        variant = txt.charAt(spIndex+1);// 通道类型
        // name keeps the raw text. buildTree later passes it through ProbeBase.probeTag for the
        // module node.
        name = txt;

        // The channel list must exist before buildTree runs at the end of the constructor,
        // because buildTree reads channels.get(0) and channels.get(1).
        this.channels = new ArrayList<>();
        // Each key is the probe type, this source's id and the transport kind, joined by dots.
        // Preset keys built from it add one more dotted part.
        String keyA = ProbeBase.ProbeType.PROBE_WIFI + "." + this.getId() + "."
                + ProbeChannel.TransportKind.TRANS_A.toString();
        String keyB = ProbeBase.ProbeType.PROBE_WIFI + "." + this.getId() + "."
                + ProbeChannel.TransportKind.TRANS_B.toString();
        // The primary builder adds two presets under keyA, and the secondary builder adds one
        // compound preset under keyB.
        ProbeChannel probeA = buildPrimaryPipeline(keyA);
        ProbeChannel probeB = buildSecondaryPipeline(keyB);
        // Order matters: A must sit at index 0 and B at index 1, because buildTree maps them
        // that way.
        channels.add(probeA);
        channels.add(probeB);

        // buildTree reads both name and channels, so it has to run after both are set.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree()
    {
        // Receives the whole channel list and index 0, and is the node that holds the channel
        // selector.
        Settings2.TransducerOption transdec = new Settings2.TransducerOption(false, true , channels, 0);

        ChannelSelector selector = new ChannelSelector();
        transdec.addChild(selector);
        // Index 0 is the primary channel and index 1 the secondary one. Each group is mapped under
        // its transport type name.
        SettingGroup presetA = channels.get(0).settings;
        SettingGroup presetB = channels.get(1).settings;
        selector.putStream(presetA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(presetB, ChannelSelector.ChannelType.TRANS_B.toString());

        // Passed to SettingGroup.of below together with the module node and the transducer option,
        // in that order.
        ScanNode actual2d = new Settings2.LiveOption(true, true, false);
        ScanNode wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        return SettingGroup.of(
                wifiModule, actual2d, transdec
        );
    }

    @Override
    public BaseDevice createConnection(Transport t)
    {
        ScanSession socket = new ScanSession(t);
        // Each call to buildTree makes new option nodes. The per-channel groups still come
        // from channels, so this tree shares them with the tree field.
        NodeRegistry tree = NodeRegistry.fromTree(this.buildTree());
        socket.setNodeTree(tree);
        // Each connection gets a new ConfigHolder with its own GainCurve, which becomes the
        // session's data handler.
        ConfigHolder profile = ConfigHolder.create();
        profile.gainCurve = new GainCurve();
        socket.setDataHandler(profile);
        // The session's state is this source object itself.
        socket.setState(this);

        return socket;
    }

    @Override
    public Transport createTransport()
    {
        // Returns a new ProbeConnection2 on each call.
        return new ProbeConnection2();
    }

    /**
     * Builds channel A's default preset: 96 lines of 512 samples, four gain, delay, scale and
     * ratio steps, one gain table column and four bands. It then attaches a pipeline with a 2 by 2
     * capture grid, capture enabled and DelayScheduler(1).
     */
    public ProbePreset createMainProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        septal.sampleRate = 60;
        // 0.78365284 radians is about 44.9°, against 80° in the alternate profile.
        septal.angle = 0.78365284f;
        septal.enabled = false;
        septal.width = 96;// 扫描线
        septal.height = 512;// 象素
        // Each gain is 40000000 divided by the matching ratio, rounded to float. For example,
        // 40000000 / 9 = 4444444.4 and 40000000 / 31 = 1290322.6.
        septal.gains       [0] = 4444444.5f;
        septal.gains       [1] = 2500000f;
        septal.gains       [2] = 1.6666666E06f;
        septal.gains       [3] = 1290322.625f;
        // All four delays equal the height of 512 here.
        septal.delays       [0] = 512;
        septal.delays       [1] = 512;
        septal.delays       [2] = 512;
        septal.delays       [3] = 512;
        septal.scales  [0] = 90;
        septal.scales  [1] = 160;
        septal.scales  [2] = 240;
        septal.scales  [3] = 305;
        septal.clockHz = 40000000;// 采样率
        // Each ratios entry here equals clockHz divided by the matching gain. For example,
        // 40000000 / 2500000 = 16. Change them together.
        septal.ratios   [0] = 9;
        septal.ratios   [1] = 16;
        septal.ratios   [2] = 24;
        septal.ratios   [3] = 31;
        // TableBuilder(5) is used for the gray map in all three profiles.
        septal.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // Both indexes are 1 here, while the compound profile starts at 0.
        gain.startIndex = 1;
        gain.endIndex = 1;
        // The primaryTable and secondaryTable columns match entry for entry. With tableCount 1, only
        // column 0 is filled.
        gain.primaryTable[0][0] = 40;
        gain.primaryTable[1][0] = 60;
        gain.primaryTable[2][0] = 80;
        gain.primaryTable[3][0] = 100;
        gain.tableCount = 1;
        gain.secondaryTable        [0][0] = 40;
        gain.secondaryTable        [1][0] = 60;
        gain.secondaryTable        [2][0] = 80;
        gain.secondaryTable        [3][0] = 100;
        // One variant with a single value of 0. The compound profile has three.
        gain.variant = 1;
        gain.variantValues    [0] = 0;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        // Each count matches the entries filled for it: levelCount 4 for levels, sampleCount 4 for
        // frequencies, sideCount 4 for thresholds and bandCount 4 for bandFrequencies.
        band.minIndex            = 1     ;
        band.levelCount            = 4     ;
        band.levels        [0] = 20    ;
        band.levels        [1] = 60    ;
        band.levels        [2] = 80    ;
        band.levels        [3] = 100   ;
        band.spacing             = 20    ;
        band.minSpacing              = 16    ;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204.
        band.midHeight = septal.height*2/5;
        band.maxSpacing               = 16    ;
        band.maxLimit               = 48    ;
        band.sampleCount              = 4     ;
        band.frequencies    [0] = 1250  ;
        band.frequencies    [1] = 1600  ;
        band.frequencies    [2] = 2500  ;
        band.frequencies    [3] = 3200  ;
        band.ratio              = 2.5f  ;
        band.tapCount             = 16    ;
        band.order           = 1     ;
        band.offsets      [0] = 0     ;
        band.sideCount = 4;
        band.thresholds         [0] = 20    ;
        band.thresholds         [1] = 40    ;
        band.thresholds         [2] = 80    ;
        band.thresholds         [3] = 100   ;
        band.bandCount              = 4     ;
        band.bandFrequencies    [0] = 1250  ;
        band.bandFrequencies    [1] = 1600  ;
        band.bandFrequencies    [2] = 2000  ;
        band.bandFrequencies    [3] = 2500  ;
        band.bandDivider                 = 8     ;
        band.gainScale                 = 2.5f  ;
        band.weightCount                  = 1     ;
        band.angles       [0] = 0     ;
        // phaseCount 3 matches the three tones entries below. All three profiles use the same
        // tones.
        band.phaseCount              = 3     ;
        band.tones         [0] = 0xff  ;
        band.tones         [1] = 0x80  ;
        band.tones         [2] = 0x40  ;
        band.enabledA = true;
        band.enabledB = false;

        // Every builder field is set before createPage, which makes the preset from them.
        ProfileBuilder builder = new PageFactory();
        builder.core = septal;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // 封装
        ProbePreset self = builder.createPage(Key);

        // The pipeline is built separately and attached only after createPage has returned the
        // preset.
        ImageProcessor pipeline = new ImageProcessor();
        // The table is sized from the profile's height and width, here 512 by 96.
        pipeline.source = ModeTable.create(septal.height, septal.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.rows = 2;
        captureOptions.cols = 2;
        captureOptions.configure(false, -1);
        captureOptions.enabled = true;
        // sink and camera are both built from the same captureOptions, so its fields must be set
        // before these calls.
        pipeline.sink    = FilterAdapter.of(captureOptions);
        pipeline.camera  = LensProcessor.of(captureOptions);
        pipeline.output      = new FrameSplitter();

        pipeline.filter    = new ControlPacketBuilder();

        // DelayScheduler(1) is used only here. The other two profiles pass 0.
        pipeline.scanConverter = new DelayScheduler(1);

        self.pipeline = pipeline;
        return self;
    }

    /**
     * Builds channel A's built-in preset. It has the same shape as the main profile but with 128
     * lines, an 80° angle, sampleRate 0, gain tables of 50 and 80 and higher band frequencies. Its
     * pipeline has a 2 by 3 capture grid with capture disabled and DelayScheduler(0).
     */
    public ProbePreset createAltProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        septal.sampleRate = 0;
        septal.angle = 1.3962634f;// 80°
        septal.enabled = false;
        septal.width = 128;// 扫描线
        septal.height = 512;// 象素
        // gains[0] and ratios[0] are the same as in the main profile: 40000000 / 9.
        septal.gains      [0] = 4444444.5f;
        septal.gains      [1] = 3.3333332E06f;
        septal.gains      [2] = 2500000f;
        septal.gains      [3] = 2000000;
        septal.delays      [0] = 512;
        septal.delays      [1] = 512;
        septal.delays      [2] = 512;
        septal.delays      [3] = 512;
        septal.scales [0] = 90;
        septal.scales [1] = 120;
        septal.scales [2] = 160;
        septal.scales [3] = 200;
        septal.clockHz = 40000000;// 采样率
        // The hex counts 12, 16 and 20 equal 40000000 divided by gains 1 to 3, like the decimal
        // entries in the main profile.
        septal.ratios  [0] = 9;
        septal.ratios  [1] = 0xc;
        septal.ratios  [2] = 0x10;
        septal.ratios  [3] = 0x14;
        septal.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        // The values come in pairs, 50, 50, 80, 80, so steps 0 and 1 share a value, as do steps 2
        // and 3. The secondary table repeats them.
        gain.primaryTable       [0][0] = 50f;
        gain.primaryTable       [1][0] = 50f;
        gain.primaryTable       [2][0] = 80f;
        gain.primaryTable       [3][0] = 80f;
        gain.tableCount = 1;
        gain.secondaryTable       [0][0] = 50f;
        gain.secondaryTable       [1][0] = 50f;
        gain.secondaryTable       [2][0] = 80f;
        gain.secondaryTable       [3][0] = 80f;
        gain.variant = 1;
        gain.variantValues   [0] = 0;
        gain.harmonicLow = 3.6f;
        gain.harmonicHigh = 4f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex            = 1     ;
        band.levelCount            = 4     ;
        band.levels        [0] = 50.0f ;
        band.levels        [1] = 50.0f ;
        band.levels        [2] = 80    ;
        band.levels        [3] = 80.0f ;
        band.spacing             = 20    ;
        band.minSpacing              = 16    ;
        // Same as the main profile: 512 * 2 / 5 = 204.
        band.midHeight = septal.height*2/5;
        band.maxSpacing               = 16    ;
        band.maxLimit               = 48    ;
        band.sampleCount              = 4     ;
        band.frequencies   [0] = 2000  ;
        band.frequencies   [1] = 2500  ;
        band.frequencies   [2] = 4000  ;
        band.frequencies   [3] = 5000  ;
        band.ratio              = 2.5f  ;
        band.tapCount             = 16    ;
        band.order           = 1     ;
        band.offsets      [0] = 0     ;
        band.sideCount = 4;
        band.thresholds         [0] = 50    ;
        band.thresholds         [1] = 50    ;
        band.thresholds         [2] = 80    ;
        band.thresholds         [3] = 80    ;
        band.bandCount              = 4     ;
        band.bandFrequencies    [0] = 2000  ;
        band.bandFrequencies    [1] = 2500  ;
        band.bandFrequencies    [2] = 3200  ;
        band.bandFrequencies    [3] = 4000  ;
        band.bandDivider                 = 8     ;
        band.gainScale                 = 2.5f  ;
        band.weightCount                  = 1     ;
        band.angles       [0] = 0     ;
        band.phaseCount              = 3     ;
        band.tones         [0] = 0xff  ;
        band.tones         [1] = 0x80  ;
        band.tones         [2] = 0x40  ;
        band.enabledA = true;
        band.enabledB = false;

        ProfileBuilder builder = new PageFactory();
        builder.core = septal;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // 封装
        ProbePreset self = builder.createPage(Key);

        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(septal.height, septal.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.rows = 2;
        captureOptions.cols = 3;
        // mode is set only in this profile. The other two keep the constructed value.
        captureOptions.mode = 1;
        // Capture is configured with true and 48 but left disabled, while the main profile enables
        // it.
        captureOptions.configure(true, 48);
        captureOptions.enabled = false;
        pipeline.sink            = FilterAdapter.of(captureOptions);
        pipeline.camera          = LensProcessor.of(captureOptions);
        pipeline.output          = new FrameSplitter();

        pipeline.filter            = new ControlPacketBuilder();

        pipeline.scanConverter = new DelayScheduler(0);

        self.pipeline = pipeline;

        return self;
    }

    /**
     * Builds channel B's only preset: 192 lines, a transmit frequency that also sets the angle,
     * three steering values and eight band frequencies. It also switches on the parent flag of the
     * compound feature and adds a FilterChain compounder to the pipeline.
     */
    public ProbePreset createCompoundProfile(String Key)
    {
        ProfileBuilder.GeneralSettings septal = new ProfileBuilder.GeneralSettings();
        // Also passed to the FilterChain built near the end of this method.
        septal.sampleRate = 100000;
        // The angle is derived from the same 31.68 that is stored in frequency below. Keep both values
        // equal.
        septal.angle = AngleMath.computeAngle(31.68f);
        septal.enabled = true;
        septal.txFrequency = 31.68f;
        septal.width = 192;// 扫描线
        septal.height = 512;// 象素
        // These gains also feed muote below, and each is 40000000 divided by the matching ratio.
        septal.gains   [0] = 20000000;
        septal.gains   [1] = 10000000;
        septal.gains   [2] = 6666666.5f;
        septal.gains   [3] = 4000000;
        // Delays are 502 here, while height stays 512.
        septal.delays   [0] = 502;
        septal.delays   [1] = 502;
        septal.delays   [2] = 502;
        septal.delays   [3] = 502;
        septal.scales      [0] = 20;
        septal.scales      [1] = 40;
        septal.scales      [2] = 60;
        septal.scales      [3] = 100;
        septal.clockHz = 40000000;// 采样率
        // Again equal to clockHz / gains[k]: 2, 4, 6, 10.
        septal.ratios       [0] = 2;
        septal.ratios       [1] = 4;
        septal.ratios       [2] = 6;
        septal.ratios       [3] = 10;
        septal.grayMap = new TableBuilder(5).build();

        // 增益
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;// 范围的起点
        gain.endIndex = 1;// 步进
        gain.primaryTable    [0][0] = 6f;
        gain.primaryTable    [1][0] = 10f;
        gain.primaryTable    [2][0] = 20f;
        gain.primaryTable    [3][0] = 30f;
        gain.tableCount = 2;
        gain.secondaryTable    [0][0] = 6f;
        gain.secondaryTable    [1][0] = 10f;
        gain.secondaryTable    [2][0] = 20f;
        gain.secondaryTable    [3][0] = 30f;
        // Three points match the three variantValues set below: 0, +7 and -7.
        gain.variant = 3;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10f;
        // The same ±7 appears in GainCurve.gainAt, which returns 7 for beacon 1 and -7 for beacon
        // 3 when span is 1.
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex            = 0;
        band.levelCount            = 4;
        band.levels        [0] = 10;
        band.levels        [1] = 15;
        band.levels        [2] = 25;
        band.levels        [3] = 35;
        band.spacing             = 10;
        band.minSpacing              = 16;
        // 512 / 2 = 256, where the channel A profiles use 2/5 of the height.
        band.midHeight = septal.height/2;
        band.maxSpacing               = 16;
        band.maxLimit               = 64;
        band.sampleCount              = 4;
        band.frequencies   [0] = 1250;
        band.frequencies   [1] = 2000;
        band.frequencies   [2] = 3200;
        band.frequencies   [3] = 4000;
        // ratio and gainScale are 5 here and 2.5 in the other two profiles.
        band.ratio              = 5;
        band.tapCount             = 16;
        // order 5 matches the five offsets. weightCount 5 matches the five angles
        // entries. bandCount 8 matches the eight bandFrequencies.
        band.order           = 5;
        band.offsets      [0] = 0;
        band.offsets      [1] = 7;
        band.offsets      [2] = 12;
        band.offsets      [3] = -7;
        band.offsets      [4] = -12;
        band.sideCount = 4;
        band.thresholds         [0] = 10;
        band.thresholds         [1] = 15;
        band.thresholds         [2] = 25;
        band.thresholds         [3] = 35;
        band.bandCount              = 8;
        band.bandFrequencies    [0] = 1250;
        band.bandFrequencies    [1] = 2000;
        band.bandFrequencies    [2] = 3200;
        band.bandFrequencies    [3] = 4000;
        // Entries 4 to 7 are entries 0 to 3 doubled: 1250 to 2500, 2000 to 4000, 3200 to 6400 and
        // 4000 to 8000.
        band.bandFrequencies    [4] = 2500;
        band.bandFrequencies    [5] = 4000;
        band.bandFrequencies    [6] = 6400;
        band.bandFrequencies    [7] = 8000;
        band.bandDivider                 = 8;
        band.gainScale                 = 5;
        band.weightCount                  = 5;
        band.angles       [0] = 0;
        band.angles       [1] = 7;
        band.angles       [2] = 12;
        band.angles       [3] = -7;
        band.angles       [4] = -12;
        band.phaseCount              = 3;
        band.tones         [0] = 0xff;
        band.tones         [1] = 0x80;
        band.tones         [2] = 0x40;
        band.enabledA = true;
        // enabledB is true only in this profile.
        band.enabledB = true;

        ProfileBuilder builder = new PageFactory();
        builder.core = septal;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        // 封装
        ProbePreset preset = builder.createPage(Key);
        // Looks up the compound feature node in the new preset's settings. When it has a parent,
        // that parent must be a FlagArraySetting, or the cast throws ClassCastException.
        ScanNode boolOption = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (boolOption != null && boolOption.getParent() != null)
        {
            ((SettingTypes.FlagArraySetting)(boolOption.getParent())).setActive(true);
        }


        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(septal.height, septal.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        // Only cols is set. The other capture fields keep their constructed values.
        captureOptions.cols = 2;
        pipeline.sink            = FilterAdapter.of(captureOptions);
        pipeline.camera          = LensProcessor.of(captureOptions);
        pipeline.output          = new FrameSplitter();

        pipeline.filter            = new ControlPacketBuilder();
        // DelayScheduler(0), as in the alternate profile.
        pipeline.scanConverter = new DelayScheduler(0);

        // Holds the pipeline's compounders. Only one FilterChain is added, and no other profile
        // sets a compounder.
        BeaconSet muster = new BeaconSet();

        // 每档采样率对应的系数
        float[] muote = new float[4];
        for (int k = 0; k < muote.length; k++)
        {
            // Float division, so 770000 / 20000000 = 0.0385, 770000 / 10000000 = 0.077, 770000 /
            // 6666666.5 ≈ 0.1155 and 770000 / 4000000 = 0.1925.
            muote[k] = (float) (770000.0 / septal.gains[k]);
        }

        // Takes its geometry from septal, so any change to width, height, sampleRate or angle
        // carries over here.
        FilterChain radom2 = new FilterChain(
                septal.width,
                septal.height,
                septal.sampleRate,
                septal.angle,
                7.0f,
                muote,
                1.0f);

        muster.add(radom2);
        pipeline.compounder = muster;

        preset.pipeline = (pipeline);

        return preset;
    }

    /**
     * Returns a gain offset for a span and beacon. Only span 1 gives non-zero values. For example,
     * beacon 0x13 masks to 3 and yields -7 with span 1, but 0.0 with span 2.
     */
    public static class GainCurve implements wifi.probe.GainCurve
    {
        @Override
        public float gainAt(int span, int beacon)
        {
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

    /**
     * Builds channel A with a default preset and a built-in preset. Each key is the channel key
     * plus a dotted mode name, and both presets are offered through a BuildInPaOption whose
     * ItemGroup maps preset keys to settings groups.
     */
    public ProbeChannel buildPrimaryPipeline(String key)
    {
        String mainKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
        String altKey = key + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset mainProfile = this.createMainProfile(mainKey);
        ProbePreset detectProfile = this.createAltProfile(altKey);

        SettingGroup mainBev = mainProfile.probeSettings;
        SettingGroup detectBev = detectProfile.probeSettings;

        List<ProbePreset> bevCollection = new ArrayList<>();
        bevCollection.add(mainProfile);
        bevCollection.add(detectProfile);
        // condition is true here and false in buildSecondaryPipeline. b2d and condition5 are false
        // in both.
        boolean condition = true;
        boolean b2d = false;
        boolean condition5 = false;

        ScanNode options = new Settings2.BuildInPaOption(condition, b2d, bevCollection, condition5);

        ItemGroup unit = new ItemGroup();
        unit.putStream(mainBev, ItemGroup.PresetKey.DEFAULT.toString());
        unit.putStream(detectBev, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        options.addChild(unit);

        SettingGroup root = SettingGroup.of(options);
        // mainProfile is passed before detectProfile, in the same order as in bevCollection.
        ProbeChannel preset = new ProbeChannel(key, root, mainProfile, detectProfile);

        return preset;
    }

    /**
     * Builds channel B around the single compound preset, in the same way as buildPrimaryPipeline.
     */
    public ProbeChannel buildSecondaryPipeline(String key)
    {
        // Concatenation calls toString on the enum, so the key has the same dotted form as in
        // buildPrimaryPipeline.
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
        // Unlike channel A, this ProbeChannel gets a single preset.
        ProbeChannel preset = new ProbeChannel(key, root, compountProfile);
        return preset;
    }
}
