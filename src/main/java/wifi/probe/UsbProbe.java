/*
 * Describes a single-channel probe. The constructor derives the id and variant from the probe
 * name, builds one channel holding two presets, then builds the setting tree. createConnection
 * wires a ScanSession to a transport with a fresh node tree, a data handler and this probe as its
 * state. The two preset builders fill the same parameter groups with different values: general
 * imaging settings, gain curves and band parameters go into a PageFactory, and each preset gets
 * its own image pipeline. createProbeSet files the narrow preset under DEFAULT and the wide one
 * under BUILD_IN_PA, beneath a BuildInPaOption.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UsbProbe extends ProbeBase {
    public UsbProbe(String probeName) {
        // The name is read around its first space: variant is the character just after it, and id
        // is USC plus the text from three characters after it, upper-cased. Example: "Probe L-7x"
        // has its space at 5, so variant is 'L' and id is USC7X. With no space, index is -1, so
        // variant is the first character and id uses the text from index 2. Fewer than two
        // characters after the space throws StringIndexOutOfBoundsException.
        int index = probeName.indexOf(" ");
        id = ("USC" + probeName.substring(index + 3)).toUpperCase();
        model = "US-1H";
        variant = probeName.charAt(index + 1);
        name = probeName;

        // Joins the probe type, the id and the default transport with dots; createProbeSet extends
        // this id for each preset.
        String channelId = ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        
        ProbeChannel channel = createProbeSet(channelId);
        channels = new ArrayList<>();
        channels.add(channel);
        // channels must be filled before this call, because buildTree reads channels.get(0).
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The transducer node gets the channel list and a starting 0. Its selector maps the first
        // channel's settings under TRANS_DEFAULT.
        ScanNode transducer = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        
        transducer.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        
        return SettingGroup.of(
            new ModeStates.NotifyingFlag(true, true, false),
            transducer
        );
    }

    @Override
    public Transport createTransport() {
        // Each call makes a new session bound to a new device profile.
        ProbeSession session = new ProbeSession();
        session.attachSocket(new DeviceProfile());
        return session;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // The ScanSession constructor already starts the transport. Until setState runs below,
        // getProbe returns null, so preset lookups give null.
        ScanSession controller = new ScanSession(transport);
        // buildTree runs again here, so each connection gets its own node objects rather than
        // sharing the tree field.
        controller.setNodeTree(NodeRegistry.fromTree(buildTree()));
        controller.setDataHandler(ConfigHolder.create());
        controller.setState(this);
        return controller;
    }

    /**
     * Builds the preset stored under BUILD_IN_PA. Compared with the narrow preset, it has
     * sampleRate 0, a larger angle, higher band frequencies, a 2 x 3 capture grid with
     * configure(true, 24), and DelayScheduler(0).
     */
    public ProbePreset createWideSettings(String presetId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 0.0f;
        general.angle = 1.3962634f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        // Each rate is clockHz / ratios[i]: 4e7 / 9 = 4444444.4 and 4e7 / 13 = 3076923. Change
        // a divider and its rate together.
        general.gains[0] = 4444444.5f;
        general.gains[1] = 3076923.0f;
        // Slots 2 and 3 follow the same rule: 4e7 / 16 = 2500000 and 4e7 / 20 = 2000000.
        general.gains[2] = 2500000.0f;
        general.gains[3] = 2000000.0f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        // Slot i here lines up with slot i of gains and ratios; deeper slots use larger
        // ratios.
        general.scales[0] = 90.0f;
        general.scales[1] = 130.0f;
        general.scales[2] = 160.0f;
        general.scales[3] = 200.0f;
        general.clockHz = 4.0E7f;
        general.ratios[0] = 9;
        general.ratios[1] = 13;
        general.ratios[2] = 16;
        general.ratios[3] = 20;
        // Copies exactly 256 entries. Both the built table and general.grayMap must hold at least
        // 256, or arraycopy throws.
        System.arraycopy(new TableBuilder(5).build(), 0, general.grayMap, 0, 256);
        
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        // With count and tableCount at 1, only column 0 of each curve row is filled.
        gain.endIndex = 1;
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
        gain.harmonicLow = 3.6f;
        gain.harmonicHigh = 4.0f;
        
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 50.0f;
        band.levels[1] = 50.0f;
        band.levels[2] = 80.0f;
        band.levels[3] = 80.0f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Integer arithmetic: (512 * 2) / 5 = 1024 / 5 = 204, with the remainder dropped.
        band.midHeight = (general.height * 2) / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 2500;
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
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        PageFactory pageFactory = new PageFactory();
        pageFactory.core = general;
        pageFactory.flagB = true;
        pageFactory.shortSettings = gain;
        pageFactory.simpleMode = true;
        pageFactory.longSettings = band;
        pageFactory.fullMode = true;

        // presetId is the channel id joined to the BUILD_IN_PA mode name, as built in
        // createProbeSet.
        ProbePreset preset = pageFactory.createPage(presetId);

        ImageProcessor pipeline = new ImageRenderer();
        // Buffer size follows general.height and width, so it tracks changes made above.
        pipeline.source = ModeTable.create(general.height, general.width, 32);
        
        CaptureOptions options = new CaptureOptions();
        // The same options object is passed to both FilterAdapter.of and LensProcessor.of below.
        options.rows = 2;
        options.cols = 3;
        options.mode = 1;
        options.configure(true, 24);
        options.enabled = true;
        
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new DelayScheduler(0);
        // The pipeline is attached after createPage. ScanSession.sendRaw and loadBytes read it
        // from the preset, and loadBytes casts it to ImageProcessor.
        preset.pipeline = pipeline;
        return preset;
    }

    // Default and built-in PA presets, switched by the BUILD_IN_PA option.
    public ProbeChannel createProbeSet(String channelId) {
        // preset1 (narrow) and preset2 (wide) keep this order in the option list, the ItemGroup
        // keys and the ProbeChannel arguments.
        String presetId1 = channelId + "." + ProbePreset.Mode.DEFAULT.toString();
        String presetId2 = channelId + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        
        ProbePreset preset1 = createNarrowSettings(presetId1);
        ProbePreset preset2 = createWideSettings(presetId2);
        
        SettingGroup tree1 = preset1.probeSettings;
        SettingGroup tree2 = preset2.probeSettings;
        
        List<ProbePreset> settingsList = new ArrayList<>();
        settingsList.add(preset1);
        settingsList.add(preset2);
        
        // Arguments follow the BuildInPaOption constructor shown in DualChannelSettingsList:
        // active true, bLiveExist false, both presets, multiFrematting false. Its isConnected
        // therefore comes from the base class.
        ScanNode option = new Settings2.BuildInPaOption(true, false, settingsList, false);

        ItemGroup map = new ItemGroup();
        map.putStream(tree1, ItemGroup.PresetKey.DEFAULT.toString());
        map.putStream(tree2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        // The ItemGroup holding both preset trees hangs below the option, and the option is the
        // channel tree's only root node.
        option.addChild(map);
        
        SettingGroup tree = SettingGroup.of(option);
        
        // Arguments: the id, the option tree, then the DEFAULT and BUILD_IN_PA presets in that
        // order.
        return new ProbeChannel(channelId, tree, preset1, preset2);
    }

    /**
     * Builds the DEFAULT preset in the same steps as createWideSettings. It uses a 60 sample rate,
     * a smaller angle, lower band frequencies, a 2 x 2 capture grid with configure(false, -1), and
     * DelayScheduler(1).
     */
    public ProbePreset createNarrowSettings(String presetId) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60.0f;
        general.angle = 1.0471976f;
        general.enabled = false;
        general.width = 128;
        general.height = 512;
        // Entries 0 to 2 are clockHz / ratios[i]: 4e7 / 16 = 2500000 and 4e7 / 24 = 1666666.6.
        general.gains[0] = 4444444.5f;
        general.gains[1] = 2500000.0f;
        general.gains[2] = 1666666.6f;
        general.gains[3] = 1311475.4f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 90.0f;
        general.scales[1] = 160.0f;
        general.scales[2] = 240.0f;
        general.scales[3] = 305.0f;
        general.clockHz = 4.0E7f;
        general.ratios[0] = 9;
        general.ratios[1] = 16;
        general.ratios[2] = 24;
        general.ratios[3] = 31;
        // Same 256-entry copy as the wide preset, with the same size requirement on both arrays.
        System.arraycopy(new TableBuilder(5).build(), 0, general.grayMap, 0, 256);
        
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 1;
        gain.endIndex = 1;
        // These curve values rise in four steps (20, 50, 70, 100) instead of the wide preset's two
        // levels of 50 and 80.
        gain.primaryTable[0][0] = 20.0f;
        gain.primaryTable[1][0] = 50.0f;
        gain.primaryTable[2][0] = 70.0f;
        gain.primaryTable[3][0] = 100.0f;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 40.0f;
        gain.secondaryTable[1][0] = 60.0f;
        gain.secondaryTable[2][0] = 80.0f;
        gain.secondaryTable[3][0] = 100.0f;
        gain.variant = 1;
        gain.harmonicLow = 3.2f;
        gain.harmonicHigh = 4.0f;
        
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 30.0f;
        band.levels[1] = 60.0f;
        band.levels[2] = 80.0f;
        band.levels[3] = 100.0f;
        band.spacing = 20;
        band.minSpacing = 16;
        // Again 204, since the height is also 512.
        band.midHeight = (general.height * 2) / 5;
        band.maxSpacing = 16;
        band.maxLimit = 64;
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
        band.thresholds[0] = 30;
        band.thresholds[1] = 60;
        band.thresholds[2] = 80;
        band.thresholds[3] = 100;
        band.bandCount = 4;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 2000;
        band.bandFrequencies[3] = 2500;
        band.bandDivider = 8;
        band.gainScale = 2.5f;
        band.weightCount = 1;
        band.angles[0] = 0;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        PageFactory pageFactory = new PageFactory();
        pageFactory.core = general;
        pageFactory.flagB = true;
        pageFactory.shortSettings = gain;
        pageFactory.simpleMode = true;
        pageFactory.longSettings = band;
        pageFactory.fullMode = true;

        ProbePreset preset = pageFactory.createPage(presetId);

        ImageProcessor pipeline = new ImageRenderer();
        // The same ModeTable as the wide preset with zero radius, though this preset is convex.
        pipeline.source = ModeTable.create(general.height, general.width, 32);
        
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = true;
        
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new DelayScheduler(1);
        preset.pipeline = pipeline;
        return preset;
    }
}
