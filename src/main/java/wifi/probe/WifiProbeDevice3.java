/*
 * Models one WiFi probe device of model SS-6H. The constructor takes its id and variant from the
 * profile name, builds one default transport channel and then the settings tree that wraps that
 * channel. Each channel holds two presets, a default one from buildActiveProfile and a built-in PA
 * one from buildPassiveProfile. Both presets fill fixed acquisition, gain and band tables and
 * attach an image pipeline whose filter is a ZoomFrameFilter. createConnection opens a session on
 * a transport from createTransport, with a fresh tree and a ZoomStateParser whose gain curve is a
 * ZoomOffsetTable.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * WiFi 探头设备
 */
public class WifiProbeDevice3 extends ProbeBase {

    /**
     * Parses the profile name: the variant letter is the character just after the first space, and
     * the id suffix starts two characters after that letter. With no space, indexOf gives -1, so
     * the letter is read from index 0 and the suffix from index 2. A null name, or one shorter
     * than spaceIndex + 3 characters, throws.
     */
    public WifiProbeDevice3(String profileName) {
        int spaceIndex = profileName.indexOf(" ");
        // Example: "Probe C5abc" has its space at index 5, so the suffix starts at index 8 and the
        // id is "WAPABC".
        id = ("WAP" + profileName.substring(spaceIndex + 3)).toUpperCase();
        // The model is fixed and does not depend on the profile name.
        model = "SS-6H";
        variant = profileName.charAt(spaceIndex + 1);
        name = profileName;

        // The id must be set before this line, because the channel name is built from getId()
        // joined to the probe type and transport kind with dots.
        ProbeChannel defaultChannel = createProbe(ProbeBase.ProbeType.PROBE_WIFI + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT);
        (this.channels = new ArrayList<>()).add(defaultChannel);
        // The channels list must already hold the default channel here, because buildTree reads
        // channels.get(0).
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The root option receives the live channels list itself, not a copy, together with index
        // 0.
        ScanNode rootNode = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        rootNode.addChild(channelSelector);
        // Only the first channel is bound, so channels must not be empty.
        ProbeChannel probeChannel = this.channels.get(0);
        // The default channel's settings group is registered under the TRANS_DEFAULT key, so
        // lookups by that key reach the first channel.
        channelSelector.putStream(probeChannel.settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        // The WiFi module is tagged with probeTag(name), so name must already be set when
        // buildTree runs; the constructor assigns it before calling buildTree.
        return SettingGroup.of((new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name))),
                liveOption, rootNode);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Each session gets its own tree from a new buildTree call, not the device's stored
        // tree.
        session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        // create() returns a parser whose settings are disabled; the gain curve is then set to a
        // new ZoomOffsetTable.
        ConfigHolder holder = ZoomStateParser.create();
        holder.gainCurve = new ZoomOffsetTable();
        session.setDataHandler(holder);
        // The session keeps a reference to this device as its state.
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Each call returns a new connection object; no transport is shared between calls.
        return new ProbeConnection2();
    }

    /**
     * A gain curve that ignores zoomLevel and depends only on depthIndex.
     */
    public static class ZoomOffsetTable implements GainCurve {
        @Override
        public float gainAt(int zoomLevel, int depthIndex) {
            // For example, gainAt(3, 0x81) gives 7.0, gainAt(0, 0x83) gives -7.0, and gainAt(0,
            // 0x82) gives 0.0.
            return depthIndex == 0x81 ? 7.0f : (depthIndex == 0x83 ? -7.0f : 0.0f);
        }
    }

    public static class ZoomStateParser extends ConfigHolder {
        public static ConfigHolder create() {
            ConfigHolder result = new ZoomStateParser();
            result.settings.enabled = false;
            return result;
        }

        @Override
        public Map<String, Object> parseState(byte[] packet) {
            // If the base parser returns null or a map without "state", that result is passed back
            // unchanged.
            Map<String, Object> result = super.parseState(packet);
            if (result != null && result.containsKey("state")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> state = (Map<String, Object>) result.get("state");
                // The zoom is the low three bits of the third packet byte, so it ranges from 0 to
                // 7; a byte of 0x2D gives 5. The packet must have at least three bytes to reach
                // this line.
                state.put("zoom", packet[2] & 0x07);
                result.put("state", state);
            }
            return result;
        }
    }

    public static class ZoomFrameFilter extends ControlPacketBuilder {
        @Override
        public byte[] buildControlBits(ScanSession device, boolean mirror) {
            // A null result from the base builder is passed on as null, with no zoom byte added.
            byte[] base = super.buildControlBits(device, mirror);
            if (base == null) return null;
            // The base array must have at least four bytes. The result always has eight bytes, and
            // bytes 5 to 7 stay zero.
            byte[] packet = new byte[]{base[0], base[1], base[2], base[3], 0, 0, 0, 0};
            // The node found under the ZOOM key must be a ZoomOption, or the cast throws
            // ClassCastException.
            Settings2.ZoomOption zoomOption = (Settings2.ZoomOption)
                    device.lookupNode(ConfigNode.ParamKey.ZOOM.toString());
            // Only the low eight bits of the limit are kept; a limit of 300 becomes 44. Because
            // packet[4] starts at zero, the OR acts as a plain store.
            packet[4] |= (byte) (zoomOption.getLimit() & 0xff);
            return packet;
        }
    }

    /**
     * 创建探头通道
     */
    public ProbeChannel createProbe(String channelName) {
        // Both preset keys start with the channel name and differ only in the mode suffix.
        String defaultKey = channelName + "." + ProbePreset.Mode.DEFAULT;
        String paKey = channelName + "." + ProbePreset.Mode.BUILD_IN_PA;

        ProbePreset defaultPreset = buildActiveProfile(defaultKey);
        ProbePreset paPreset = buildPassiveProfile(paKey);

        SettingGroup defaultSettings = defaultPreset.probeSettings;
        SettingGroup paSettings = paPreset.probeSettings;
        List<ProbePreset> presetList = new ArrayList<>();
        presetList.add(defaultPreset);
        presetList.add(paPreset);
        // The list order matters to the option: the default preset is first and the PA preset
        // second.
        ScanNode node = new Settings2.BuildInPaOption(true, false, presetList, false);

        ItemGroup group = new ItemGroup();
        // The same two settings groups are also registered by preset key, so each can be looked up
        // by name as well as by list position.
        group.putStream(defaultSettings, ItemGroup.PresetKey.DEFAULT.toString());
        group.putStream(paSettings, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        node.addChild(group);

        SettingGroup mainGroup = SettingGroup.of(node);
        // The channel keeps the wrapping group and direct references to both presets.
        return new ProbeChannel(channelName, mainGroup, defaultPreset, paPreset);
    }

    /**
     * 构建默认预设
     */
    public ProbePreset buildActiveProfile(String name) {
        // Builds the default preset. It differs from the PA preset in sample rate, angle, depth
        // and rate tables, gains, band frequencies, capture options, scheduler argument and the
        // compound step.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60.0f;
        general.angle = 1.0471976f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;

        float[] pulseRates = general.gains;
        // Each pulse rate is clockHz / depthSteps[i], for example 4.0E7 / 9 = 4444444.5 and
        // 4.0E7 / 31 = 1290322.6. If a depth changes, update all three tables together.
        pulseRates[0] = 4444444.5f; pulseRates[1] = 3333333.2f; pulseRates[2] = 2857142.8f;
        pulseRates[3] = 2500000.0f; pulseRates[4] = 2000000.0f; pulseRates[5] = 1666666.6f;
        pulseRates[6] = 1428571.4f; pulseRates[7] = 1290322.6f;

        // All eight entries equal the height of 512.
        int[] sampleSizes = general.delays;
        sampleSizes[0] = 512; sampleSizes[1] = 512; sampleSizes[2] = 512; sampleSizes[3] = 512;
        sampleSizes[4] = 512; sampleSizes[5] = 512; sampleSizes[6] = 512; sampleSizes[7] = 512;

        float[] depths = general.scales;
        depths[0] = 90.0f; depths[1] = 120.0f; depths[2] = 140.0f; depths[3] = 160.0f;
        depths[4] = 200.0f; depths[5] = 240.0f; depths[6] = 280.0f; depths[7] = 310.0f;
        general.clockHz = 4.0E7f;
        int[] depthSteps = general.ratios;
        depthSteps[0] = 9; depthSteps[1] = 12; depthSteps[2] = 14; depthSteps[3] = 16;
        depthSteps[4] = 20; depthSteps[5] = 24; depthSteps[6] = 28; depthSteps[7] = 31;

        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        float[][] lowGains = gain.primaryTable;
        // The primary and secondary gain tables hold the same four values: 40, 60, 80 and 100.
        lowGains[0][0] = 40.0f; lowGains[1][0] = 60.0f; lowGains[2][0] = 80.0f; lowGains[3][0] = 100.0f;
        gain.tableCount = 1;
        float[][] highGains = gain.secondaryTable;
        highGains[0][0] = 40.0f; highGains[1][0] = 60.0f; highGains[2][0] = 80.0f; highGains[3][0] = 100.0f;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 5.0f;
        gain.variant = 3;
        int[] offsets = gain.variantValues;
        offsets[0] = 0; offsets[1] = -7; offsets[2] = 7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        float[] thresholds = band.levels;
        thresholds[0] = 40.0f; thresholds[1] = 60.0f; thresholds[2] = 80.0f; thresholds[3] = 100.0f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Integer arithmetic gives 512 * 2 / 5 = 1024 / 5 = 204.
        band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        int[] frequencies = band.frequencies;
        frequencies[0] = 1250; frequencies[1] = 1600; frequencies[2] = 2000; frequencies[3] = 2500;
        band.ratio = 2.5f;
        band.tapCount = 16;
        band.order = 1;
        band.offsets[0] = 0;
        band.sideCount = 4;
        int[] levelValues = band.thresholds;
        levelValues[0] = 40; levelValues[1] = 60; levelValues[2] = 80; levelValues[3] = 100;
        band.bandCount = 4;
        float[] levelFrequencies = band.bandFrequencies;
        levelFrequencies[0] = 1250; levelFrequencies[1] = 1600; levelFrequencies[2] = 2000; levelFrequencies[3] = 2500;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        int[] weights = band.tones;
        weights[0] = 255; weights[1] = 128; weights[2] = 64;
        band.enabledA = false;
        band.enabledB = false;

        // The three settings objects are attached to the builder before createPage; the builder
        // holds these objects, not copies made here.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(name);
        // Only the default preset does this step. It runs only when the compound node exists and
        // has a parent, and that parent must be a FlagArraySetting or the cast throws.
        ScanNode compNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compNode != null && compNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compNode.getParent()).setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        // The source table is built from height 512, width 128 and 32.
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions options = new CaptureOptions();
        // Capture uses a 2 by 2 layout, configure(false, -1) and stays disabled; options must be
        // configured before the sink and camera are made from it.
        options.rows = 2; options.cols = 2; options.configure(false, -1); options.enabled = false;
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ZoomFrameFilter();
        // The default preset passes 1 to its scheduler; the PA preset passes 0.
        processor.scanConverter = new DelayScheduler(1);
        preset.pipeline = processor;
        return preset;
    }

    /**
     * 构建内置PA预设
     */
    public ProbePreset buildPassiveProfile(String name) {
        // Builds the built-in PA preset, with sample rate 0 and its own depth range of 90 to 200.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 0.0f;
        general.angle = 1.3962634f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        float[] pulseRates = general.gains;
        // The same rule holds here: each rate is clockHz / depthSteps[i], so 4.0E7 / 11 =
        // 3636363.8 and 4.0E7 / 19 = 2105263.2.
        pulseRates[0] = 4444444.5f; pulseRates[1] = 4000000.0f; pulseRates[2] = 3636363.8f;
        pulseRates[3] = 3333333.2f; pulseRates[4] = 2857142.8f; pulseRates[5] = 2500000.0f;
        pulseRates[6] = 2105263.2f; pulseRates[7] = 2000000.0f;
        int[] sampleSizes = general.delays;
        sampleSizes[0] = 512; sampleSizes[1] = 512; sampleSizes[2] = 512; sampleSizes[3] = 512;
        sampleSizes[4] = 512; sampleSizes[5] = 512; sampleSizes[6] = 512; sampleSizes[7] = 512;
        float[] depths = general.scales;
        depths[0] = 90.0f; depths[1] = 100.0f; depths[2] = 110.0f; depths[3] = 120.0f;
        depths[4] = 140.0f; depths[5] = 160.0f; depths[6] = 190.0f; depths[7] = 200.0f;
        general.clockHz = 4.0E7f;
        int[] depthSteps = general.ratios;
        depthSteps[0] = 9; depthSteps[1] = 10; depthSteps[2] = 11; depthSteps[3] = 12;
        depthSteps[4] = 14; depthSteps[5] = 16; depthSteps[6] = 19; depthSteps[7] = 20;
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1; gain.endIndex = 1;
        float[][] lowGains = gain.primaryTable;
        // Gains pair up as 50, 50, 80 and 80, not four separate steps as in the default preset.
        lowGains[0][0] = 50.0f; lowGains[1][0] = 50.0f; lowGains[2][0] = 80.0f; lowGains[3][0] = 80.0f;
        gain.tableCount = 1;
        float[][] highGains = gain.secondaryTable;
        highGains[0][0] = 50.0f; highGains[1][0] = 50.0f; highGains[2][0] = 80.0f; highGains[3][0] = 80.0f;
        gain.harmonicLow = 3.2f; gain.harmonicHigh = 5.0f; gain.variant = 3;
        int[] offsets = gain.variantValues;
        offsets[0] = 0; offsets[1] = -7; offsets[2] = 7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1; band.levelCount = 4;
        float[] thresholds = band.levels;
        thresholds[0] = 50.0f; thresholds[1] = 50.0f; thresholds[2] = 80.0f; thresholds[3] = 80.0f;
        band.spacing = 20; band.minSpacing = 16; band.midHeight = general.height * 2 / 5;
        band.maxSpacing = 16; band.maxLimit = 64; band.sampleCount = 4;
        int[] frequencies = band.frequencies;
        // Unlike the default preset, these frequencies differ from levelFrequencies below, which
        // start at 2000 instead of 2250.
        frequencies[0] = 2250; frequencies[1] = 3200; frequencies[2] = 4000; frequencies[3] = 5000;
        band.ratio = 2.5f; band.tapCount = 16; band.order = 1; band.offsets[0] = 0;
        band.sideCount = 4;
        int[] levelValues = band.thresholds;
        levelValues[0] = 50; levelValues[1] = 50; levelValues[2] = 80; levelValues[3] = 80;
        band.bandCount = 4;
        float[] levelFrequencies = band.bandFrequencies;
        levelFrequencies[0] = 2000; levelFrequencies[1] = 2500; levelFrequencies[2] = 3200; levelFrequencies[3] = 4000;
        band.bandDivider = 8; band.gainScale = 2.5f; band.weightCount = 1; band.angles[0] = 0;
        band.phaseCount = 3;
        int[] weights = band.tones;
        weights[0] = 255; weights[1] = 128; weights[2] = 64;
        band.enabledA = false; band.enabledB = false;

        ProfileBuilder builder = new PageFactory();
        builder.core = general; builder.flagB = true;
        builder.shortSettings = gain; builder.simpleMode = true;
        builder.longSettings = band; builder.fullMode = true;

        // No compound flag is activated for this preset.
        ProbePreset preset = builder.createPage(name);
        ImageProcessor processor = new ImageProcessor();
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions options = new CaptureOptions();
        // Capture uses a 2 by 3 layout, mode 1, configure(true, 24), and is enabled, unlike the
        // default preset.
        options.rows = 2; options.cols = 3; options.mode = 1; options.configure(true, 24);
        options.enabled = true;
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ZoomFrameFilter();
        processor.scanConverter = new DelayScheduler(0);
        preset.pipeline = processor;
        return preset;
    }
}
