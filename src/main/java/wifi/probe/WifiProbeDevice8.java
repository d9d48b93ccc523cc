/*
 * Describes an SX-8CT Wi-Fi probe. The constructor takes the id and variant from the device
 * string, then builds two channels. Channel A holds a preview preset and a low-light preset, and
 * channel B holds one capture preset. It then builds a settings tree that maps each channel's
 * settings under its transport type. Each create*Profile method fills general, gain and band
 * parameter blocks, with four-entry per-depth arrays, turns them into a preset and attaches an
 * image pipeline. The steps must run in order: id, then channels, then tree, since each step reads
 * the one before it.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WifiProbeDevice8
extends ProbeBase {
    public WifiProbeDevice8(String deviceId) {
        // deviceId needs a space with at least two characters after it, or substring/charAt throws
        // StringIndexOutOfBoundsException. With no space, indexOf gives -1, so variant is the
        // first character and the id starts at index 2. Example: "ab c1x9" gives variant 'c'
        // (not uppercased) and id "WXPX9".
        int portIndex = deviceId.indexOf(" ");
        // Id is "WXP" plus the text that starts three characters after the space
        this.id = ("WXP" + deviceId.substring(portIndex + 3)).toUpperCase();
        // The model is fixed, whatever the device string says.
        this.model = "SX-8CT";
        this.variant = deviceId.charAt(portIndex + 1);
        // Must be set before buildTree, which passes name to probeTag.
        this.name = deviceId;
        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Reads getId(), so id must be assigned first. Keys have the shape
        // type.id.transport.
        String typeKeyA = probeType + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String typeKeyB = probeType + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Building these channels runs all three profile methods once during construction.
        ProbeChannel channelA = this.buildProbeChannel(typeKeyA);
        ProbeChannel channelB = this.buildDefaultChannel(typeKeyB);
        // Order matters: buildTree takes index 0 as TRANS_A and index 1 as TRANS_B.
        this.channels = new ArrayList<>();
        this.channels.add(channelA);
        this.channels.add(channelB);
        // Runs last because it reads both channels and name.
        this.tree = this.buildTree();
    }

    /**
     * Builds new node objects on every call and reads channels at indices 0 and 1, so channels
     * must already hold both entries.
     */
    @Override
    public SettingGroup buildTree() {
        // The transducer option gets the whole channel list, with 0 as its starting index.
        ScanNode transducer = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector dataRoot = new ChannelSelector();
        transducer.addChild(dataRoot);
        SettingGroup settingsA = this.channels.get(0).settings;
        SettingGroup settingsB = this.channels.get(1).settings;
        dataRoot.putStream(settingsA,ChannelSelector.ChannelType.TRANS_A.toString());
        dataRoot.putStream(settingsB,ChannelSelector.ChannelType.TRANS_B.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        // Groups are passed as module, live option, then transducer, which carries the channel
        // selector as its child.
        return SettingGroup.of(wifiModule,liveOption, transducer);
    }

    /**
     * Each session gets its own node tree from a fresh buildTree call rather than
     * this.tree, plus a back-reference to this probe.
     */
    @Override
    public BaseDevice createConnection(Transport input) {
        ScanSession session = new ScanSession(input);
        session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        ConfigHolder holder = ConfigHolder.create();
        holder.gainCurve = new WifiProbeProfile.SignalCurve();
        session.setDataHandler(holder);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Each call returns a new ProbeConnection2.
        return new ProbeConnection2();
    }

    public ProbePreset createPreviewProfile(String typeKey) {
        // Entries at one index go together: frequency = clockHz / rowCount and depth =
        // rowCount × 10, e.g. 40E6 / 9 ≈ 4.444E6 and 9 × 10 = 90. If a row count changes, both
        // partners must follow.
        float[] frequencies = {4.4444445E06F, 2.5E06F, 1.6666666E06F, 1.3333334E06F};
        // All four depths use 512 samples, stored into general.delays.
        int[] sampleCounts = {512, 512, 512, 512};
        float[] depths = {90.0f, 160.0f, 240.0f, 300.0f};
        int[] rowCounts = {9, 16, 24, 30};

        // Steps follow a fixed order: fill the builder fields, call createPage, then attach a
        // pipeline to the preset it returns.
        ProfileBuilder profileBuilder = new PageFactory();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60.0f;
        // 1.0471976 rad is π/3, which is 60°.
        general.angle = 1.0471976f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;

        // Each loop writes indices 0 to 3, so the target arrays in GeneralSettings must hold at
        // least four slots or the write throws ArrayIndexOutOfBoundsException.
        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.gains[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.delays[n] = sampleCounts[n];
        }

        for (n = 0; n < depths.length; ++n) {
            general.scales[n] = depths[n];
        }

        general.clockHz = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.ratios[n] = rowCounts[n];
        }
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // Start and end index are both 1 in this profile and in the low-light one.
        gain.startIndex = 1;
        gain.endIndex = 1;
        // Row n of each gain table pairs with depth index n. The same 20/60/100/140 values appear
        // again in band.levels and band.thresholds.
        gain.primaryTable[0][0] = 20.0f;
        gain.primaryTable[1][0] = 60.0f;
        gain.primaryTable[2][0] = 100.0f;
        gain.primaryTable[3][0] = 140.0f;
        // tableCount is how many entries of each gain row are filled; only index 0 here.
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 20.0f;
        gain.secondaryTable[1][0] = 60.0f;
        gain.secondaryTable[2][0] = 100.0f;
        gain.secondaryTable[3][0] = 140.0f;
        // variant must match the number of variantValues filled.
        gain.variant = 1;
        gain.variantValues[0] = 0;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5.0f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        // levelCount 4 matches the four levels filled below, and sampleCount 4 matches the four
        // frequencies.
        band.levelCount = 4;
        band.levels[0] = 20.0f;
        band.levels[1] = 60.0f;
        band.levels[2] = 100.0f;
        band.levels[3] = 140.0f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Integer division: 2 × 512 / 5 = 1024 / 5 = 204.
        band.midHeight = 2 * general.height / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 800;
        band.frequencies[1] = 1250;
        band.frequencies[2] = 1600;
        band.frequencies[3] = 2500;
        band.ratio = 2.5f;
        band.tapCount = 16;
        // order equals the number of offsets filled; weightCount does the same for
        // angles, and phaseCount for tones.
        band.order = 3;
        band.offsets[0] = 0;
        band.offsets[1] = 12;
        band.offsets[2] = -12;
        // sideCount 4 matches the four thresholds filled.
        band.sideCount = 4;
        band.thresholds[0] = 20;
        band.thresholds[1] = 60;
        band.thresholds[2] = 100;
        band.thresholds[3] = 140;
        // bandCount equals the number of bandFrequencies filled, as levelCount does for the band
        // arrays.
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2000;
        band.bandFrequencies[3] = 2500;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        // weightCount 3 matches the three angles and phaseCount 3 matches the three tones; the
        // angles repeat the offsets 0, 12, −12.
        band.weightCount = 3;
        band.angles[0] = 0;
        band.angles[1] = 12;
        band.angles[2] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        // createPage reads these fields, so all of them must be set before it is called.
        profileBuilder.core = general;
        profileBuilder.flagB = true;
        profileBuilder.shortSettings = gain;
        profileBuilder.simpleMode = true;
        profileBuilder.longSettings = band;
        profileBuilder.fullMode = true;
        ProbePreset preset = profileBuilder.createPage(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        // Source modes are built from height 512, width 128 and 32.
        pipeline.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.rows = 2;
        delayFilter.cols = 2;
        // Passes false and −1 with enabled false; the low-light profile passes true and 24 with
        // enabled true instead.
        delayFilter.configure(false, -1);
        delayFilter.enabled = false;
        pipeline.sink = FilterAdapter.of(delayFilter);
        pipeline.camera = LensProcessor.of(delayFilter);
        pipeline.output = new FrameSplitter();
        // Preview and capture use ControlPacketBuilder here, while low light uses FrameEncoder.
        pipeline.filter = new ControlPacketBuilder();
        // Scheduler argument is 0 here and in low light, and 1 in capture.
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbePreset createLowLightProfile(String typeKey) {
        // Pairs follow the same rule as in preview, e.g. 40E6 / 14 ≈ 2.857E6 and 14 × 10 = 140.
        float[] frequencies = {4.4444445E06F, 3.3333332E06F, 2.8571428E06F, 2.5E06F};
        int[] sampleCounts = {512, 512, 512, 512};
        float[] depths = {90.0f, 120.0f, 140.0f, 160.0f};
        int[] rowCounts = {9, 12, 14, 16};

        ProfileBuilder profileBuilder = new PageFactory();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // Sample rate is 0 here, against 60 in preview and 100000 in capture.
        general.sampleRate = 0.0f;
        // 1.3962634 rad is 4π/9, which is 80°.
        general.angle = 1.3962634f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;

        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.gains[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.delays[n] = sampleCounts[n];
        }
        for (n = 0; n < depths.length; ++n) {
            general.scales[n] = depths[n];
        }
        general.clockHz = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.ratios[n] = rowCounts[n];
        }
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        // Gains go 50, 50, 80, 80 by depth index, and the same values are used again in levels and
        // thresholds.
        gain.primaryTable[0][0] = 50.0f;
        gain.primaryTable[1][0] = 50.0f;
        gain.primaryTable[2][0] = 80.0f;
        gain.primaryTable[3][0] = 80.0f;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 50.0f;
        gain.secondaryTable[1][0] = 50.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 80.0f;
        // Three variantValues, so variant is 3.
        gain.variant = 3;
        gain.variantValues[0] = 0;
        // Symmetric values 0, −7 and 7.
        gain.variantValues[1] = -7;
        gain.variantValues[2] = 7;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 50.0f;
        band.levels[1] = 50.0f;
        band.levels[2] = 80.0f;
        band.levels[3] = 80.0f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Same integer result as preview: 204.
        band.midHeight = 2 * general.height / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 2500;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 5000;
        band.ratio = 2.5f;
        band.tapCount = 16;
        // Only one offset is filled, so order is 1; weightCount is likewise 1 for the single
        // angle.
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
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        // Both band flags are false here and true in the other two profiles.
        band.enabledA = false;
        band.enabledB = false;

        profileBuilder.core = general;
        profileBuilder.flagB = true;
        profileBuilder.shortSettings = gain;
        profileBuilder.simpleMode = true;
        profileBuilder.longSettings = band;
        profileBuilder.fullMode = true;
        ProbePreset preset = profileBuilder.createPage(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.rows = 2;
        delayFilter.cols = 3;
        // Mode is set before configure, as are rows 2 and cols 3.
        delayFilter.mode = 1;
        delayFilter.configure(true, 24);
        delayFilter.enabled = true;
        pipeline.sink = FilterAdapter.of(delayFilter);
        pipeline.camera = LensProcessor.of(delayFilter);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbePreset createCaptureProfile(String typeKey) {
        // For indices 0 to 2, frequency = clockHz / rowCount and depth = rowCount × 10, e.g. 40E6
        // / 4 = 1E7 and 4 × 10 = 40. Index 3 pairs row count 8 with 4E6 and depth 100.
        float[] frequencies = {2E07F, 1E07F, 6.6666665E06F, 4E06F};
        // This profile uses 502 samples per depth instead of 512.
        int[] sampleCounts = {502, 502, 502, 502};
        float[] depths = {20.0f, 40.0f, 60.0f, 100.0f};
        int[] rowCounts = {2, 4, 6, 8};

        ProfileBuilder general1 = new PageFactory();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0f;
        // Same 38.4 as frequency; keep them equal.
        general.angle = AngleMath.computeAngle(38.4f);
        general.enabled = true;
        // This is the only profile that sets txFrequency.
        general.txFrequency = 38.4f;
        general.width = 128;
        general.height = 512;

        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.gains[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.delays[n] = sampleCounts[n];
        }
        for (n = 0; n < depths.length; ++n) {
            general.scales[n] = depths[n];
        }
        general.clockHz = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.ratios[n] = rowCounts[n];
        }
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // Index range 0 to 2, with two columns per gain row, so tableCount below is 2.
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6.0f;
        gain.primaryTable[0][1] = 15.0f;
        gain.primaryTable[1][0] = 9.0f;
        gain.primaryTable[1][1] = 20.0f;
        gain.primaryTable[2][0] = 12.0f;
        gain.primaryTable[2][1] = 25.0f;
        gain.primaryTable[3][0] = 15.0f;
        gain.primaryTable[3][1] = 30.0f;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 4.0f;
        gain.secondaryTable[0][1] = 9.0f;
        gain.secondaryTable[1][0] = 9.0f;
        gain.secondaryTable[1][1] = 15.0f;
        gain.secondaryTable[2][0] = 9.0f;
        gain.secondaryTable[2][1] = 20.0f;
        gain.secondaryTable[3][0] = 12.0f;
        gain.secondaryTable[3][1] = 25.0f;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 25.0f;
        band.spacing = 10;
        band.minSpacing = 16;
        // Half the height: 512 / 2 = 256, not the 204 used by the other two profiles.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        // ratio and gainScale hold the same value in every profile: 2.5 in the others, 6.6666665
        // here.
        band.ratio = 6.6666665f;
        band.tapCount = 16;
        // Five offsets, so order is 5; the angles below repeat them, with weightCount 5.
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;
        // Eight bandFrequencies, so bandCount is 8.
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        // Entries 4 to 7 are twice entries 0 to 3, e.g. 2 × 1250 = 2500.
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 6.6666665f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        // Only this profile builds buffer parameters, and only here are extraSettings and omitBase
        // set.
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 256;
        buffer.b = 128;
        buffer.c = 32;
        buffer.d = 128;
        buffer.e = 32;

        general1.core = general;
        general1.flagB = true;
        general1.shortSettings = gain;
        general1.simpleMode = true;
        general1.longSettings = band;
        general1.fullMode = true;
        general1.extraSettings = buffer;
        general1.omitBase = true;
        ProbePreset preset = general1.createPage(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        // Unlike the other profiles, modes are added one by one instead of through
        // ModeTable.create.
        ModeTable table1 = new ModeTable();
        // The 256 equals buffer.a, which filters2 below uses as its line count for MODE_B and MODE_BM.
        table1.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        table1.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        // The remaining three modes use width 128 and 32, like ModeTable.create in the other
        // profiles.
        table1.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        table1.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        table1.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        pipeline.source = table1;
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.rows = 2;
        delayFilter.cols = 2;
        delayFilter.configure(false, -1);
        delayFilter.enabled = false;
        pipeline.sink = FilterAdapter.of(delayFilter);
        pipeline.camera = LensProcessor.of(delayFilter);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(1);
        BeaconSet r = new BeaconSet();
        // The loop below reads general.gains, so it must follow the copy loop. First value:
        // 770000 / 2E7 = 0.0385.
        float[] scaledDepths = new float[4];

        // 770000 divided by each band's frequency
        for (n = 0; n < 4; ++n) {
            scaledDepths[n] = (float)(770000.0 / (double)general.gains[n]);
        }

        // The chains differ only in the first argument: 128 lines for filters1 and 256 for
        // filters2, which is registered under MODE_B and MODE_BM.
        FilterChain filters1 = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, scaledDepths, 1.0f);
        FilterChain filters2 = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0f, scaledDepths, 1.0f);
        // filters1 is added with no mode key, while filters2 is put under MODE_B and MODE_BM.
        r.add(filters1);
        r.put(filters2,ConfigNode.ImagingMode.MODE_B.toString());
        r.put(filters2,ConfigNode.ImagingMode.MODE_BM.toString());
        // Only this profile sets a compounder on its pipeline.
        pipeline.compounder = r;
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbeChannel buildProbeChannel(String typeKey) {
        // Keys extend the channel key with the mode name, giving the shape type.id.transport.mode.
        String previewKey = typeKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String lowLightKey = typeKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset previewMode = this.createPreviewProfile(previewKey);
        ProbePreset lowLightMode = this.createLowLightProfile(lowLightKey);
        SettingGroup previewSettings = previewMode.probeSettings;
        SettingGroup lowLightSettings = lowLightMode.probeSettings;
        // Presets are added preview first, then low light.
        List<ProbePreset> presets = new ArrayList<ProbePreset>();
        presets.add(previewMode);
        presets.add(lowLightMode);
        ScanNode modeRoot = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup modeSelect = new ItemGroup();
        // Each preset's probeSettings is registered under its preset key: DEFAULT for preview and
        // BUILD_IN_PA for low light.
        modeSelect.putStream(previewSettings,ItemGroup.PresetKey.DEFAULT.toString());
        modeSelect.putStream(lowLightSettings,ItemGroup.PresetKey.BUILD_IN_PA.toString());
        modeRoot.addChild(modeSelect);
        SettingGroup tree = SettingGroup.of(modeRoot);
        // The channel is built with both presets, in the same order as the list.
        return new ProbeChannel(typeKey, tree, previewMode, lowLightMode);
    }

    public ProbeChannel buildDefaultChannel(String typeKey) {
        // String concatenation calls the enum's toString, as the explicit call in
        // buildProbeChannel does.
        String defaultKey =  typeKey + "." + ProbePreset.Mode.DEFAULT;
        ProbePreset captureMode = this.createCaptureProfile(defaultKey);
        SettingGroup captureSettings = captureMode.probeSettings;
        List<ProbePreset> presets = new ArrayList<ProbePreset>();
        presets.add(captureMode);
        // The first flag is false here and true for the two-preset channel.
        ScanNode modeRoot = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup modeSelect = new ItemGroup();
        modeSelect.putStream(captureSettings, ItemGroup.PresetKey.DEFAULT.toString());
        modeRoot.addChild(modeSelect);
        SettingGroup tree = SettingGroup.of(modeRoot);
        return new ProbeChannel(typeKey, tree, captureMode);
    }
}
