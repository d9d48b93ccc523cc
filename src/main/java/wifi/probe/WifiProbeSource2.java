/*
 * Describes a Wi-Fi probe with two streams and builds the objects that configure it. The
 * constructor derives an id and key prefixes from the code string. It then builds stream A, which
 * holds a preview and a capture preset, and stream B, which holds one video preset with
 * compounding switched on, and finally builds a settings tree over both. Each preset is made the
 * same way: it fills GeneralSettings, GainParams and BandParams, hands them to a PageFactory to
 * create the settings page, and then attaches an ImageProcessor pipeline. createConnection joins a
 * transport, a freshly built node tree, a ConfigHolder carrying WifiGainCurve and this source into
 * one ScanSession.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.probe.ProfileBuilder.BandParams;
import wifi.probe.ProfileBuilder.GainParams;
import wifi.probe.ProfileBuilder.GeneralSettings;

/**
 * The id, model, variant, name, channels and tree fields are not declared here, so they come from
 * ProbeBase, and the constructor sets each of them.
 */
public class WifiProbeSource2 extends ProbeBase {

    public WifiProbeSource2(String code) {
        // The character right after the first space becomes the variant and the next character is
        // skipped. The rest, upper-cased behind "UXH", becomes the id, so "X 1-ab" gives variant
        // '1' and id "UXHAB". With no space, i is -1, so the variant is the first character and
        // the id takes everything from index 2. Input shorter than i + 3 throws
        // StringIndexOutOfBoundsException.
        int i = code.indexOf(" ");
        this.id = ("UXH" + code.substring(i + 3)).toUpperCase();
        // The model is fixed and does not depend on the code string, unlike id, variant and name.
        this.model = "UX-8HS";
        variant = code.charAt(i + 1);
        // The name keeps the whole code unchanged, and buildTree passes it to ProbeBase.probeTag
        // when it builds the module node.
        this.name = code;

        ProbeType type = ProbeType.PROBE_WIFI;
        // Each key joins the type, the id and a transport kind with dots, so the two keys differ
        // only in their last part. buildStream and buildSecondaryStream add a preset mode to these
        // prefixes.
        String localKeyA = type.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String localKeyB = type.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        // Prepare stream data
        ProbeChannel streamA = buildStream(localKeyA);
        // Both streams must exist before buildTree runs, because it reads channels.get(0) and
        // channels.get(1). The add order makes index 0 TRANS_A and index 1 TRANS_B.
        ProbeChannel streamB = buildSecondaryStream(localKeyB);
        // A new list replaces any earlier channels, so the tree only ever sees the two streams
        // built here.
        channels = new ArrayList<>();
        channels.add(streamA);
        channels.add(streamB);

        // Prepare graph data
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // This reads the channels field, so it needs the constructor to have filled it first.
        ScanNode channelSwitch = new Settings2.TransducerOption(false, true, channels, 0);
        // The selector links each transport name to the settings group of the stream at the
        // matching index, so it relies on the add order in the constructor.
        ChannelSelector switchGroup = new ChannelSelector();
        channelSwitch.addChild(switchGroup);
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;
        switchGroup.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        switchGroup.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());

        // The three boolean flags are passed exactly as written, and nothing here reads them back.
        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);
        // The module node is given a fixed module name plus a tag taken from the probe name, so
        // two sources built from different codes get different tags.
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(
                true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(),
                ProbeBase.probeTag(name)
        );
        // The root group holds the module, the live option and the channel switch in that order,
        // and the selector with both stream groups hangs under the switch.
        SettingGroup rootGroup = SettingGroup.of(module, live, channelSwitch);
        return rootGroup;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // The session takes the transport it is given, and it is set up further before being
        // returned.
        ScanSession device = new ScanSession(transport);
        // This builds a fresh graph from the current streams rather than reusing the tree field
        // set in the constructor.
        NodeRegistry tree = NodeRegistry.fromTree(buildTree());
        device.setNodeTree(tree);
        // Each connection gets its own ConfigHolder, and its gain curve is a new WifiGainCurve,
        // which holds no state.
        ConfigHolder dataHandler = ConfigHolder.create();
        dataHandler.gainCurve =  new WifiGainCurve();
        device.setDataHandler(dataHandler);
        // The session keeps a reference back to this source, so the channels and presets stay
        // reachable from the connection.
        device.setState(this);
        return device;
    }

    @Override
    public Transport createTransport() {
        // Each call creates a new ProbeConnection2, and nothing is cached between calls.
        Transport driver = new ProbeConnection2();
        return driver;
    }

    /**
     * This is the preview preset for stream A: 192 by 512, ratios 9 to 31, gain levels 40 to 100,
     * camera disabled and DelayScheduler(1).
     */
    public ProbePreset buildPreviewProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data = new GeneralSettings();
        // The sample rate differs per profile: 45 here, 0 for capture and 100000 for video.
        data.sampleRate = 45;
        data.angle = 1.0454522f;
        data.enabled = false;
        // The chained assignment keeps the locals equal to the stored size, and the locals later
        // feed midHeight and ModeTable.create.
        width = data.width = 192;
        height = data.height = 512;
        // Each gain is 40,000,000 divided by the ratio at the same position further down (9
        // gives about 4,444,444.5). A changed ratio needs its gain changed too, here and in
        // the other profiles.
        data.gains[0] = 40000000 / 9.0f;
        data.gains[1] = 40000000 / 16.0f;
        data.gains[2] = 40000000 / 24.0f;
        data.gains[3] = 40000000 / 31.0f;

        // Each delay works out to (int) 512.0f = 512, and it is the same in all four slots.
        data.delays[0] = (int) (1.0f * 512);
        data.delays[1] = (int) (1.0f * 512);
        data.delays[2] = (int) (1.0f * 512);
        data.delays[3] = (int) (1.0f * 512);

        data.scales[0] = 90.0f;
        data.scales[1] = 160.0f;
        data.scales[2] = 240.0f;
        data.scales[3] = 305.0f;

        // The clock uses the same 40,000,000 numerator as the gains, and dividing by 1.0f leaves
        // 4.0E7.
        data.clockHz = 40000000 / 1.0f;
        data.ratios[0] = 9;
        data.ratios[1] = 16;
        data.ratios[2] = 24;
        data.ratios[3] = 31;

        // A new gray map is built for each profile from TableBuilder(5), so profiles do not share
        // one table.
        TableBuilder calculator = new TableBuilder(5);
        data.grayMap = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 40.0f;
        gain.primaryTable[1][0] = 60.0f;
        gain.primaryTable[2][0] = 80.0f;
        gain.primaryTable[3][0] = 100.0f;
        // A count of 1 matches filling only column 0 of each row in both tables.
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40.0f;
        gain.secondaryTable[1][0] = 60.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 100.0f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4.0f;

        // Band settings
        BandParams band = new BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 40;
        band.levels[1] = 60;
        band.levels[2] = 80;
        band.levels[3] = 100;
        band.spacing = 20;
        band.minSpacing = 16;
        // Integer division gives 512 * 2 / 5 = 1024 / 5 = 204, with the remainder dropped.
        band.midHeight = height * 2 / 5;
        band.maxSpacing = 16;
        // 0x40 is 64 here, while the capture profile uses 0x30, which is 48.
        band.maxLimit = 0x40;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 3200;

        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 40;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2500;
        band.bandFrequencies[3] = 3200;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        // The three tones 0xFF, 0x80 and 0x40 (255, 128 and 64) match phaseCount 3, and every
        // profile uses the same three.
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = false;

        // Build preset
        ProfileBuilder builder = new PageFactory();
        builder.core = data;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        preset = builder.createPage(localKey);

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        // Height is passed before width, so this call receives 512 and 192.
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        camera.rows = 2;
        camera.cols = 2;
        // configure is called before enabled is set, so the final enabled value is the one
        // assigned on the next line.
        camera.configure(false, -1);
        camera.enabled = false;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        // Preview and video use DelayScheduler(1), while capture uses DelayScheduler(0).
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * This is the capture preset for stream A, stored under BUILD_IN_PA: 128 by 512, ratios 9 to
     * 20, camera enabled with mode 1 and DelayScheduler(0).
     */
    public ProbePreset buildCaptureProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data = new GeneralSettings();
        data.sampleRate = 0;
        data.angle = 1.4835298f;
        data.enabled = false;
        // Capture is narrower than the other two profiles, 128 columns instead of 192, with the
        // same 512 rows.
        width = data.width = 128;
        height = data.height = 512;
        data.gains[0] = 40000000 / 9.0f;
        data.gains[1] = 40000000 / 12.0f;
        data.gains[2] = 40000000 / 16.0f;
        data.gains[3] = 40000000 / 20.0f;

        data.delays[0] = (int) (1.0f * 512);
        data.delays[1] = (int) (1.0f * 512);
        data.delays[2] = (int) (1.0f * 512);
        data.delays[3] = (int) (1.0f * 512);

        // Each scale here is ten times the ratio at the same position, for example 9 gives 90 and
        // 20 gives 200.
        data.scales[0] = 90.0f;
        data.scales[1] = 120.0f;
        data.scales[2] = 160.0f;
        data.scales[3] = 200.0f;

        data.clockHz = 40000000 / 1.0f;
        data.ratios[0] = 9;
        data.ratios[1] = 12;
        data.ratios[2] = 16;
        data.ratios[3] = 20;

        TableBuilder calculator = new TableBuilder(5);
        data.grayMap = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        // The gain tables hold 50, 50, 80, 80, and the levels and thresholds further down repeat
        // those same values.
        gain.primaryTable[0][0] = 50.0f;
        gain.primaryTable[1][0] = 50.0f;
        gain.primaryTable[2][0] = 80.0f;
        gain.primaryTable[3][0] = 80.0f;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50.0f;
        gain.secondaryTable[1][0] = 50.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 80.0f;
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4.0f;

        // Band settings
        BandParams band = new BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 50;
        band.levels[1] = 50;
        band.levels[2] = 80;
        band.levels[3] = 80;
        band.spacing = 20;
        band.minSpacing = 16;
        band.midHeight = height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 0x30;
        band.sampleCount = 4;
        // These four frequencies differ from the bandFrequencies set below (2000, 2500, 3200,
        // 4000), so the two arrays are set independently.
        band.frequencies[0] = 2000;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;

        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        band.thresholds[0] = 50;
        band.thresholds[1] = 50;
        band.thresholds[2] = 80;
        band.thresholds[3] = 80;
        band.bandCount = 4;
        band.bandFrequencies[0] = 2000;
        band.bandFrequencies[1] = 2500;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        band.enabledB = false;

        // Build preset
        ProfileBuilder builder = new PageFactory();
        builder.core = data;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        preset = builder.createPage(localKey);

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        camera.rows = 2;
        // Capture uses a 2 by 3 grid and mode 1, while preview uses 2 by 2 and leaves mode unset.
        camera.cols = 3;
        camera.mode = 1;
        // The 0x30 passed here equals the maxLimit of 48 set in this profile's band settings.
        camera.configure(true, 0x30);
        camera.enabled = true;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbePreset buildVideoProfile(String localKey) {
        ProbePreset preset;
        int width, height;

        // General settings
        GeneralSettings data;
        data = new GeneralSettings();
        // Both this rate and the angle from the next line are passed unchanged to the FilterChain
        // at the end of the method.
        data.sampleRate = 100000;
        // The same 31.68 feeds both angle and frequency, and the resulting angle and sampleRate are
        // also passed to the FilterChain at the end.
        data.angle = AngleMath.computeAngle(31.68f);
        data.enabled = true;
        data.txFrequency = 31.68f;
        data.width = width = 192;
        data.height = height = 512;
        // These gains are 20,000,000, 10,000,000, about 6,666,666.5 and 4,000,000, and the loop
        // near the end turns them into compounding ratios.
        data.gains[0] = 40000000 / 2.0f;
        data.gains[1] = 40000000 / 4.0f;
        data.gains[2] = 40000000 / 6.0f;
        data.gains[3] = 40000000 / 10.0f;
        // 0x1F6 is 502, so every delay here is a little shorter than the 512 used in the other two
        // profiles.
        data.delays[0] = 0x1F6;
        data.delays[1] = 0x1F6;
        data.delays[2] = 0x1F6;
        data.delays[3] = 0x1F6;
        // As in capture, each scale is ten times its ratio: 2 gives 20 and 10 gives 100.
        data.scales[0] = 20.0f;
        data.scales[1] = 40.0f;
        data.scales[2] = 60.0f;
        data.scales[3] = 100.0f;

        data.clockHz = 40000000 / 1.0f;
        data.ratios[0] = 2;
        data.ratios[1] = 4;
        data.ratios[2] = 6;
        data.ratios[3] = 10;

        TableBuilder calculator = new TableBuilder(5);
        data.grayMap = calculator.build();

        // Gain/TCG settings
        GainParams gain = new GainParams();
        // Video starts at index 0 and sets tableCount to 2, while the other profiles start at 1
        // and use a count of 1.
        gain.startIndex = 0;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 6.0f;
        gain.primaryTable[1][0] = 10.0f;
        gain.primaryTable[2][0] = 20.0f;
        gain.primaryTable[3][0] = 30.0f;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6.0f;
        gain.secondaryTable[1][0] = 10.0f;
        gain.secondaryTable[2][0] = 20.0f;
        gain.secondaryTable[3][0] = 30.0f;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10.0f;
        // Each count here matches the number of entries filled after it: 3 variantValues, 5
        // offsets, 5 angles and 8 bandFrequencies. Change a count and its entries together.
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;

        // Band settings
        BandParams band = new BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 10;
        band.levels[1] = 15;
        band.levels[2] = 25;
        band.levels[3] = 35;
        band.spacing = 10;
        band.minSpacing = 16;
        // Integer division gives 512 / 2 = 256.
        band.midHeight = height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 0x40;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;

        // The ratio and gainScale match here (both 5), just as both are 2.5 in the other profiles.
        band.ratio = 5f;
        band.tapCount = 16;
        band.order = 5;
        // The five offsets are the same values as the five angles set further down.
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 10;
        band.thresholds[1] = 15;
        band.thresholds[2] = 25;
        band.thresholds[3] = 35;
        // The last four band frequencies are twice the first four: 1250, 2000, 3200 and 4000
        // become 2500, 4000, 6400 and 8000.
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 5f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 0xFF;
        band.tones[1] = 0x80;
        band.tones[2] = 0x40;
        band.enabledA = true;
        // Only the video profile sets enabledB to true.
        band.enabledB = true;

        // Build preset
        ProfileBuilder builder = new PageFactory();
        builder.core = data;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        preset = builder.createPage(localKey);

        // Enable compound
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The lookup only finds a node after builder.createPage has filled probeSettings. A missing or
        // parentless node is skipped, but a parent that is not a FlagArraySetting throws
        // ClassCastException at the cast.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compound.getParent()).setActive(true);
        }

        // Build pipeline
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(height, width, 32);

        CaptureOptions camera = new CaptureOptions();
        // Only cols is set on this camera, and configure is never called, so every other field
        // keeps whatever CaptureOptions starts with.
        camera.cols = 2;
        pipeline.sink = FilterAdapter.of(camera);
        pipeline.camera = LensProcessor.of(camera);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(1);
        // The array length of 4 sets how many gains the loop reads.
        float[] ratios = new float[4];
        for (int i = 0; i < ratios.length; i++) {
            // Each ratio is 770000 divided by a gain. 20,000,000 gives 0.0385, 10,000,000
            // gives 0.077, about 6,666,667 gives about 0.1155, and 4,000,000 gives 0.1925. The
            // loop reads four gains, so the gains array must hold at least four.
            ratios[i] = (float) (770000.0 / data.gains[i]);
        }
        // With this profile's values the chain receives width 192, height 512, sample rate 100000,
        // the computed angle, 7.0f, the four ratios and 1.0f.
        pipeline.compounder = new FilterChain(width, height, data.sampleRate, data.angle,  7.0f, ratios, 1.0f);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbeChannel buildStream(String localKey) {
        // The two keys differ only in their mode part, for example prefix.DEFAULT and
        // prefix.BUILD_IN_PA.
        String previewKey = localKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String captureKey = localKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        // Each call builds new presets, so two streams never share preset objects.
        ProbePreset previewPreset = buildPreviewProfile(previewKey);
        ProbePreset capturePreset = buildCaptureProfile(captureKey);

        SettingGroup previewGroup = previewPreset.probeSettings;
        SettingGroup captureGroup = capturePreset.probeSettings;
        // The list order is preview first and capture second, which is the order BuildInPaOption
        // receives.
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(previewPreset);
        presets.add(capturePreset);

        // Stream A passes true as the first flag here, while buildSecondaryStream passes false.
        ScanNode presetGroup = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        // The item group maps each preset key name to the settings page built for that preset.
        itemGroup.putStream(previewGroup, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(captureGroup, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        presetGroup.addChild(itemGroup);
        SettingGroup localSettings = SettingGroup.of(presetGroup);
        // The channel keeps the prefix key without a mode, its settings group, and both presets in
        // the same order as the list.
        ProbeChannel data = new ProbeChannel(localKey, localSettings, previewPreset, capturePreset);
        return data;
    }

    public ProbeChannel buildSecondaryStream(String localKey) {
        // String concatenation calls toString on the enum implicitly, so the key has the same form
        // as the preview key in buildStream.
        ProbePreset videoPreset = buildVideoProfile(localKey + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup presetGroup1 = videoPreset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(videoPreset);
        ScanNode  presetGroup = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(presetGroup1, ItemGroup.PresetKey.DEFAULT.toString());
        presetGroup.addChild(itemGroup);
        SettingGroup localSettings = SettingGroup.of(presetGroup);
        // This channel receives only the video preset, unlike the two presets in stream A.
        ProbeChannel data = new ProbeChannel(localKey, localSettings, videoPreset);
        return data;
    }

    /**
     * Holds no state, so every instance returns the same values, and createConnection gives each
     * session a new one.
     */
    public static class WifiGainCurve implements GainCurve {

        public WifiGainCurve() {

        }

        @Override
        public float gainAt(int group, int index) {
            // The value starts at 0 and is only changed for two cases, so every other input
            // returns 0.
            float value = 0;
            // Only the low four bits of index count, so 17 behaves as 1. Group 1 yields +7 at
            // index 1 and -7 at index 3, the same magnitudes as the variantValues in the video
            // profile. Every other group and index yields 0.
            index &= 0xf;
            if (group == 1) {
                if (index == 1) {
                    value = 7.0f;
                }
                else
                if (index == 3) {
                    value = -7.0f;
                }
            }
            return value;
        }
    }
}
