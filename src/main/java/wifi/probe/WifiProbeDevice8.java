package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

/**
 * Probe with two channels: TRANS_A holds a preview and a low-light preset, TRANS_B a single
 * capture preset. All tables are fixed in code.
 */
public class WifiProbeDevice8
extends ProbeBase {
    public WifiProbeDevice8(String deviceId) {
        // deviceId needs a space with at least two characters after it, or substring/charAt throws
        // StringIndexOutOfBoundsException. With no space, indexOf gives -1, so variant is the
        // first character and the code starts at index 2. Example: "ab c1x9" gives variant 'c'
        // (not uppercased) and code "WXPX9".
        int portIndex = deviceId.indexOf(" ");
        // Code is "WXP" plus the text that starts three characters after the space
        this.code = ("WXP" + deviceId.substring(portIndex + 3)).toUpperCase();
        this.model = "SX-8CT";
        this.variant = deviceId.charAt(portIndex + 1);
        // Must be set before buildPipeline, which passes deviceId to deriveName.
        this.deviceId = deviceId;
        ProbeType probeType = ProbeType.PROBE_WIFI;
        // Reads getCode(), so code must be assigned first. Keys have the shape
        // type.code.transport.
        String typeKeyA = probeType + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String typeKeyB = probeType + "." + this.getCode() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel channelA = this.buildProbeChannel(typeKeyA);
        ProbeChannel channelB = this.buildDefaultChannel(typeKeyB);
        // Order matters: buildPipeline takes index 0 as TRANS_A and index 1 as TRANS_B.
        this.channels = new ArrayList<>();
        this.channels.add(channelA);
        this.channels.add(channelB);
        // Runs last because it reads both channels and deviceId.
        this.settings = this.buildPipeline();
    }

    /**
     * Called from the constructor and again for every session. The top nodes are new on each call,
     * but the two channel SettingGroups are the same objects held in this.channels.
     */
    @Override
    public SettingGroup buildPipeline() {
        ScanNode transducer = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector dataRoot = new ChannelSelector();
        transducer.addChild(dataRoot);
        SettingGroup settingsA = this.channels.get(0).settings;
        SettingGroup settingsB = this.channels.get(1).settings;
        dataRoot.putStream(settingsA,ChannelSelector.ChannelType.TRANS_A.toString());
        dataRoot.putStream(settingsB,ChannelSelector.ChannelType.TRANS_B.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.deriveName(deviceId));
        return SettingGroup.of(wifiModule,liveOption, transducer);
    }

    /**
     * Each session gets its own node tree from a fresh buildPipeline call rather than
     * this.settings, plus a back-reference to this probe.
     */
    @Override
    public BaseDevice createSession(Transport input) {
        ScanSession session = new ScanSession(input);
        session.nodeTree = NodeRegistry.fromTree(this.buildPipeline());
        ConfigHolder holder = ProfileFactoryWifi.create();
        holder.curve = new WifiProbeProfile.SignalCurve();
        session.setDataHandler(holder);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createInput() {
        return new HostTransport();
    }

    public ProbePreset createPreviewProfile(String typeKey) {
        // Entries at one index go together: frequency = maxFrequency / rowCount and depth =
        // rowCount × 10, e.g. 40E6 / 9 ≈ 4.444E6 and 9 × 10 = 90. If a row count changes, both
        // partners must follow.
        float[] frequencies = {4.4444445E06F, 2.5E06F, 1.6666666E06F, 1.3333334E06F};
        int[] sampleCounts = {512, 512, 512, 512};
        float[] depths = {90.0f, 160.0f, 240.0f, 300.0f};
        int[] rowCounts = {9, 16, 24, 30};

        ProfileBuilder profileBuilder = new ProfileBuilder();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.fovDegrees = 60.0f;
        // π/3, the radian form of the 60 degrees above; change both together.
        general.fovRadians = 1.0471976f;
        general.linear = false;
        general.lineCount = 128;
        general.sampleCount = 512;

        // The copy loops assume general's arrays hold at least four slots.
        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.frequencies[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.sampleCounts[n] = sampleCounts[n];
        }

        for (n = 0; n < depths.length; ++n) {
            general.depths[n] = depths[n];
        }

        general.maxFrequency = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.rowCounts[n] = rowCounts[n];
        }
        general.tables = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainTable[0][0] = 20.0f;
        gain.gainTable[1][0] = 60.0f;
        gain.gainTable[2][0] = 100.0f;
        gain.gainTable[3][0] = 140.0f;
        // columns is how many entries of each gain row are filled; only index 0 here.
        gain.columns = 1;
        gain.altGainTable[0][0] = 20.0f;
        gain.altGainTable[1][0] = 60.0f;
        gain.altGainTable[2][0] = 100.0f;
        gain.altGainTable[3][0] = 140.0f;
        // offsetCount must match the number of offsets filled.
        gain.offsetCount = 1;
        gain.offsets[0] = 0;
        gain.gainMin = 3.2f;
        gain.gainMax = 5.0f;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.kind = 1;
        band.bandCount = 4;
        band.bandEdges[0] = 20.0f;
        band.bandEdges[1] = 60.0f;
        band.bandEdges[2] = 100.0f;
        band.bandEdges[3] = 140.0f;
        band.bandStep = 20;
        band.bandGroup = 16;
        // Integer division: 2 × 512 / 5 = 204.
        band.bandWidth = 2 * general.sampleCount / 5;
        band.bandAlign = 16;
        band.bandSize = 64;
        band.bandDepth = 4;
        band.bandFreqs[0] = 800;
        band.bandFreqs[1] = 1250;
        band.bandFreqs[2] = 1600;
        band.bandFreqs[3] = 2500;
        band.bandScale = 2.5f;
        band.bandLimit = 16;
        // bandOrder equals the number of bandOffsets filled; levelOrder does the same for
        // levelOffsets, and levelRepeat for levelWeights.
        band.bandOrder = 3;
        band.bandOffsets[0] = 0;
        band.bandOffsets[1] = 12;
        band.bandOffsets[2] = -12;
        band.bandSteps = 4;
        band.bandLevels[0] = 20.0f;
        band.bandLevels[1] = 60.0f;
        band.bandLevels[2] = 100.0f;
        band.bandLevels[3] = 140.0f;
        // levelCount equals the number of levelFreqs filled, as bandCount does for the band
        // arrays.
        band.levelCount = 4;
        band.levelFreqs[0] = 1250;
        band.levelFreqs[1] = 1600;
        band.levelFreqs[2] = 2000;
        band.levelFreqs[3] = 2500;
        band.levelStep = 8;
        band.levelScale = 2.5f;
        band.levelOrder = 3;
        band.levelOffsets[0] = 0;
        band.levelOffsets[1] = 12;
        band.levelOffsets[2] = -12;
        band.levelRepeat = 3;
        band.levelWeights[0] = 255;
        band.levelWeights[1] = 128;
        band.levelWeights[2] = 64;
        band.bandsEnabled = true;
        band.levelsEnabled = true;

        // Each part is set together with its has-flag.
        profileBuilder.general = general;
        profileBuilder.hasGeneral = true;
        profileBuilder.gain = gain;
        profileBuilder.hasGain = true;
        profileBuilder.band = band;
        profileBuilder.hasBand = true;
        // The pipeline is attached to the preset after build.
        ProbePreset preset = profileBuilder.build(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(general.sampleCount, general.lineCount, 32);
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.frameCount = 2;
        delayFilter.sliceCount = 2;
        // configure(false, -1) is paired with enabled = false; the low-light profile pairs
        // configure(true, 24) with enabled = true.
        delayFilter.configure(false, -1);
        delayFilter.enabled = false;
        pipeline.sink = FilterAdapter.of(delayFilter);
        pipeline.camera = LensProcessor.of(delayFilter);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    public ProbePreset createLowLightProfile(String typeKey) {
        // Same pairing as in the preview profile: 40E6 / 12 ≈ 3.333E6 with depth 120.
        float[] frequencies = {4.4444445E06F, 3.3333332E06F, 2.8571428E06F, 2.5E06F};
        int[] sampleCounts = {512, 512, 512, 512};
        float[] depths = {90.0f, 120.0f, 140.0f, 160.0f};
        int[] rowCounts = {9, 12, 14, 16};

        ProfileBuilder profileBuilder = new ProfileBuilder();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.fovDegrees = 0.0f;
        // 1.3962634 rad is 80 degrees.
        general.fovRadians = 1.3962634f;
        general.linear = false;
        general.lineCount = 128;
        general.sampleCount = 512;

        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.frequencies[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.sampleCounts[n] = sampleCounts[n];
        }
        for (n = 0; n < depths.length; ++n) {
            general.depths[n] = depths[n];
        }
        general.maxFrequency = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.rowCounts[n] = rowCounts[n];
        }
        general.tables = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 1;
        gain.maxIndex = 1;
        gain.gainTable[0][0] = 50.0f;
        gain.gainTable[1][0] = 50.0f;
        gain.gainTable[2][0] = 80.0f;
        gain.gainTable[3][0] = 80.0f;
        gain.columns = 1;
        gain.altGainTable[0][0] = 50.0f;
        gain.altGainTable[1][0] = 50.0f;
        gain.altGainTable[2][0] = 80.0f;
        gain.altGainTable[3][0] = 80.0f;
        // Three offsets, so offsetCount is 3.
        gain.offsetCount = 3;
        gain.offsets[0] = 0;
        gain.offsets[1] = -7;
        gain.offsets[2] = 7;
        gain.gainMin = 3.2f;
        gain.gainMax = 5.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.kind = 1;
        band.bandCount = 4;
        band.bandEdges[0] = 50.0f;
        band.bandEdges[1] = 50.0f;
        band.bandEdges[2] = 80.0f;
        band.bandEdges[3] = 80.0f;
        band.bandStep = 20;
        band.bandGroup = 16;
        band.bandWidth = 2 * general.sampleCount / 5;
        band.bandAlign = 16;
        band.bandSize = 64;
        band.bandDepth = 4;
        band.bandFreqs[0] = 2500;
        band.bandFreqs[1] = 3200;
        band.bandFreqs[2] = 4000;
        band.bandFreqs[3] = 5000;
        band.bandScale = 2.5f;
        band.bandLimit = 16;
        // One offset each for bands and levels, so both orders are 1.
        band.bandOrder = 1;
        band.bandOffsets[0] = 0;
        band.bandSteps = 4;
        band.bandLevels[0] = 50.0f;
        band.bandLevels[1] = 50.0f;
        band.bandLevels[2] = 80.0f;
        band.bandLevels[3] = 80.0f;
        band.levelCount = 4;
        band.levelFreqs[0] = 2000;
        band.levelFreqs[1] = 2500;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.levelStep = 8;
        band.levelScale = 2.5f;
        band.levelOrder = 1;
        band.levelOffsets[0] = 0;
        band.levelRepeat = 3;
        band.levelWeights[0] = 255;
        band.levelWeights[1] = 128;
        band.levelWeights[2] = 64;
        // The band and level values above stay filled while both are switched off.
        band.bandsEnabled = false;
        band.levelsEnabled = false;

        profileBuilder.general = general;
        profileBuilder.hasGeneral = true;
        profileBuilder.gain = gain;
        profileBuilder.hasGain = true;
        profileBuilder.band = band;
        profileBuilder.hasBand = true;
        ProbePreset preset = profileBuilder.build(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(general.sampleCount, general.lineCount, 32);
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.frameCount = 2;
        delayFilter.sliceCount = 3;
        delayFilter.lineSkip = 1;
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
        // For the first three entries, frequency is 40E6 / rowCount and depth is rowCount × 10,
        // e.g. 40E6 / 2 = 2E7 and 2 × 10 = 20.
        float[] frequencies = {2E07F, 1E07F, 6.6666665E06F, 4E06F};
        int[] sampleCounts = {502, 502, 502, 502};
        float[] depths = {20.0f, 40.0f, 60.0f, 100.0f};
        int[] rowCounts = {2, 4, 6, 8};

        ProfileBuilder general1 = new ProfileBuilder();
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.fovDegrees = 100000.0f;
        // Same 38.4 as rateMhz; keep them equal.
        general.fovRadians = AngleMath.computeAngle(38.4f);
        general.linear = true;
        general.rateMhz = 38.4f;
        general.lineCount = 128;
        general.sampleCount = 512;

        int n = 0;
        for (n = 0; n < frequencies.length; ++n) {
            general.frequencies[n] = frequencies[n];
        }
        for (n = 0; n < sampleCounts.length; ++n) {
            general.sampleCounts[n] = sampleCounts[n];
        }
        for (n = 0; n < depths.length; ++n) {
            general.depths[n] = depths[n];
        }
        general.maxFrequency = 40.0E6f;
        for (n = 0; n < rowCounts.length; ++n) {
            general.rowCounts[n] = rowCounts[n];
        }
        general.tables = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 2;
        gain.gainTable[0][0] = 6.0f;
        gain.gainTable[0][1] = 15.0f;
        gain.gainTable[1][0] = 9.0f;
        gain.gainTable[1][1] = 20.0f;
        gain.gainTable[2][0] = 12.0f;
        gain.gainTable[2][1] = 25.0f;
        gain.gainTable[3][0] = 15.0f;
        gain.gainTable[3][1] = 30.0f;
        // Two filled entries per gain row.
        gain.columns = 2;
        gain.altGainTable[0][0] = 4.0f;
        gain.altGainTable[0][1] = 9.0f;
        gain.altGainTable[1][0] = 9.0f;
        gain.altGainTable[1][1] = 15.0f;
        gain.altGainTable[2][0] = 9.0f;
        gain.altGainTable[2][1] = 20.0f;
        gain.altGainTable[3][0] = 12.0f;
        gain.altGainTable[3][1] = 25.0f;
        gain.gainMin = 7.5f;
        gain.gainMax = 10.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.kind = 0;
        band.bandCount = 4;
        band.bandEdges[0] = 6.0f;
        band.bandEdges[1] = 12.0f;
        band.bandEdges[2] = 20.0f;
        band.bandEdges[3] = 25.0f;
        band.bandStep = 10;
        band.bandGroup = 16;
        // 512 / 2 = 256.
        band.bandWidth = general.sampleCount / 2;
        band.bandAlign = 16;
        band.bandSize = 64;
        band.bandDepth = 4;
        band.bandFreqs[0] = 1250;
        band.bandFreqs[1] = 2000;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.bandScale = 6.6666665f;
        band.bandLimit = 16;
        // Five offsets each for bands and levels, matching both orders of 5.
        band.bandOrder = 5;
        band.bandOffsets[0] = 0;
        band.bandOffsets[1] = 7;
        band.bandOffsets[2] = 12;
        band.bandOffsets[3] = -7;
        band.bandOffsets[4] = -12;
        band.bandSteps = 4;
        band.bandLevels[0] = 6.0f;
        band.bandLevels[1] = 12.0f;
        band.bandLevels[2] = 20.0f;
        band.bandLevels[3] = 25.0f;
        // Eight levelFreqs, so levelCount is 8.
        band.levelCount = 8;
        band.levelFreqs[0] = 1250;
        band.levelFreqs[1] = 2000;
        band.levelFreqs[2] = 3200;
        band.levelFreqs[3] = 4000;
        band.levelFreqs[4] = 2500;
        band.levelFreqs[5] = 4000;
        band.levelFreqs[6] = 6400;
        band.levelFreqs[7] = 8000;
        band.levelStep = 8;
        band.levelScale = 6.6666665f;
        band.levelOrder = 5;
        band.levelOffsets[0] = 0;
        band.levelOffsets[1] = 7;
        band.levelOffsets[2] = 12;
        band.levelOffsets[3] = -7;
        band.levelOffsets[4] = -12;
        band.levelRepeat = 3;
        band.levelWeights[0] = 255;
        band.levelWeights[1] = 128;
        band.levelWeights[2] = 64;
        band.bandsEnabled = true;
        band.levelsEnabled = true;

        // Only this profile sets buffer parameters.
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.capacity = 256;
        buffer.chunkSize = 128;
        buffer.chunkCount = 32;
        buffer.depth = 128;
        buffer.step = 32;

        general1.general = general;
        general1.hasGeneral = true;
        general1.gain = gain;
        general1.hasGain = true;
        general1.band = band;
        general1.hasBand = true;
        general1.buffer = buffer;
        general1.hasBuffer = true;
        ProbePreset preset = general1.build(typeKey);
        ImageProcessor pipeline = new ImageProcessor();
        ModeTable table1 = new ModeTable();
        // The 256 equals buffer.capacity, which filters2 below uses as its line count for MODE_B.
        table1.put(ConfigNode.ImagingMode.MODE_B.toString(), general.sampleCount, 256, 0);
        table1.put(ConfigNode.ImagingMode.MODE_BM.toString(), general.sampleCount, 256, 0);
        table1.put(ConfigNode.ImagingMode.MODE_BC.toString(), general.sampleCount, general.lineCount, 32);
        table1.put(ConfigNode.ImagingMode.MODE_BP.toString(), general.sampleCount, general.lineCount, 32);
        table1.put(ConfigNode.ImagingMode.MODE_BD.toString(), general.sampleCount, general.lineCount, 32);
        pipeline.source = table1;
        CaptureOptions delayFilter = new CaptureOptions();
        delayFilter.frameCount = 2;
        delayFilter.sliceCount = 2;
        delayFilter.configure(false, -1);
        delayFilter.enabled = false;
        pipeline.sink = FilterAdapter.of(delayFilter);
        pipeline.camera = LensProcessor.of(delayFilter);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        // This profile alone passes 1 to DelayScheduler.
        pipeline.scanConverter = new DelayScheduler(1);
        BeaconSet r = new BeaconSet();
        // The loop below reads general.frequencies, so it must follow the copy loop. First value:
        // 770000 / 2E7 = 0.0385.
        float[] scaledDepths = new float[4];

        // 770000 divided by each band's frequency
        for (n = 0; n < 4; ++n) {
            scaledDepths[n] = (float)(770000.0 / (double)general.frequencies[n]);
        }

        // The chains differ only in the first argument: 128 lines for filters1 and 256 for
        // filters2, which is registered under MODE_B.
        FilterChain filters1 = new FilterChain(general.lineCount, general.sampleCount, general.fovDegrees, general.fovRadians, 7.0f, scaledDepths, 1.0f);
        FilterChain filters2 = new FilterChain(buffer.capacity, general.sampleCount, general.fovDegrees, general.fovRadians, 7.0f, scaledDepths, 1.0f);
        r.add(filters1);
        r.put(filters2,ConfigNode.ImagingMode.MODE_B.toString());
        pipeline.compounder = r;
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Keys are typeKey plus the mode: DEFAULT for preview, BUILD_IN_PA for low light.
     */
    public ProbeChannel buildProbeChannel(String typeKey) {
        String previewKey = typeKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String lowLightKey = typeKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset previewMode = this.createPreviewProfile(previewKey);
        ProbePreset lowLightMode = this.createLowLightProfile(lowLightKey);
        SettingGroup previewSettings = previewMode.probeSettings;
        SettingGroup lowLightSettings = lowLightMode.probeSettings;
        // List order is preview then low light, the same as the ProbeChannel arguments.
        List<ProbePreset> presets = new ArrayList<ProbePreset>();
        presets.add(previewMode);
        presets.add(lowLightMode);
        ScanNode modeRoot = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup modeSelect = new ItemGroup();
        // Each preset's settings are registered under the matching PresetKey.
        modeSelect.putStream(previewSettings,ItemGroup.PresetKey.DEFAULT.toString());
        modeSelect.putStream(lowLightSettings,ItemGroup.PresetKey.BUILD_IN_PA.toString());
        modeRoot.addChild(modeSelect);
        SettingGroup tree = SettingGroup.of(modeRoot);
        return new ProbeChannel(typeKey, tree, previewMode, lowLightMode);
    }

    /**
     * Channel B has one preset, stored under DEFAULT.
     */
    public ProbeChannel buildDefaultChannel(String typeKey) {
        // String concatenation calls toString on the enum, so the key matches the form used in
        // buildProbeChannel.
        String defaultKey =  typeKey + "." + ProbePreset.Mode.DEFAULT;
        ProbePreset captureMode = this.createCaptureProfile(defaultKey);
        SettingGroup captureSettings = captureMode.probeSettings;
        List<ProbePreset> presets = new ArrayList<ProbePreset>();
        presets.add(captureMode);
        ScanNode modeRoot = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup modeSelect = new ItemGroup();
        modeSelect.putStream(captureSettings, ItemGroup.PresetKey.DEFAULT.toString());
        modeRoot.addChild(modeSelect);
        SettingGroup tree = SettingGroup.of(modeRoot);
        return new ProbeChannel(typeKey, tree, captureMode);
    }
}
