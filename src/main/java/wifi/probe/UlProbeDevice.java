/*
 * Builds the settings for one WiFi probe from its name. The constructor derives id and variant
 * from the name, makes one default channel through createConnection(String), whose preset comes
 * from buildProbeConfig, and then builds the device tree around that channel.
 * createConnection(Transport) opens a ScanSession with a newly built tree and a new ConfigHolder,
 * and createTransport supplies the ProbeConnection2 it can run on. The constructor must set name
 * and channels before it calls buildTree, because buildTree reads both.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for the ULC probe.
 * Uses the WiFi probe type.
 */
public class UlProbeDevice extends ProbeBase {

    /**
     * This follows the same name rule as the WLP constructor. For example, "X AB123" gives id
     * "ULC123" and variant 'A'. With no space, it uses substring(2) and charAt(0).
     */
    public UlProbeDevice(String name) {
        // substring throws StringIndexOutOfBoundsException when the name ends less than two
        // characters after the space. For example, "X A" has length 3 and asks for substring(4),
        // while "X AB" gives an empty suffix and the id "ULC".
        int posLocation = name.indexOf(' ');
        this.id = "ULC" + name.substring(posLocation+3);
        // Upper-casing runs after the prefix is joined, so "x ab12c" gives "ULC12C".
        this.id = this.id.toUpperCase();
        this.model = "UL-1H";
        this.variant = name.charAt(posLocation+1);
        this.name = name;
        // The definition joins three parts with dots: probe type, id and transport kind. It runs
        // after id is set, because getId() is part of the string.
        String channelDefinition = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        // A String argument chooses the overload that builds a ProbeChannel, not the one that
        // takes a Transport and opens a session.
        ProbeChannel defaultChannel = createConnection(channelDefinition);
        channels = new ArrayList<>();
        channels.add(defaultChannel);
        // This must follow channels.add, because buildTree reads channels.get(0) and throws if
        // the list is empty.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // scanRoot gets the channels list itself, not a copy made here.
        ScanNode scanRoot = new Settings2.TransducerOption(false, false,channels, 0);
        ChannelSelector connSettings = new ChannelSelector();
        scanRoot.addChild(connSettings);
        // Only channel 0's settings are placed in the selector, under the TRANS_DEFAULT key.
        connSettings.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        Settings2.LiveOption sensorId = new Settings2.LiveOption(true, true, false);
        // The group holds three nodes in a fixed order: the WiFi module tagged with this probe's
        // name, the live option, then the scan root.
        return SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name)),
                sensorId,
                scanRoot
        );
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Each session gets a node tree built from new objects, not the tree built in the
        // constructor.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The handler from ConfigHolder.create() is attached unchanged, with no gainCurve
        // replaced.
        session.setDataHandler(ConfigHolder.create());
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        // Every call returns a new ProbeConnection2.
        return new ProbeConnection2();
    }

    public ProbeChannel createConnection(String channelDef) {
        // The preset name is the channel definition with the DEFAULT mode appended after a dot.
        String defName = channelDef + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset defProbe = buildProbeConfig(defName);
        SettingGroup defaults = defProbe.probeSettings;

        List<ProbePreset> probes = new ArrayList<>();
        probes.add(defProbe);
        // The option node gets a list that holds only the default preset. The ItemGroup added
        // below files that preset's settings under the DEFAULT key.
        ScanNode configRoot = new Settings2.BuildInPaOption(false, false,  probes, false);
        ItemGroup presetFamily = new ItemGroup();
        presetFamily.putStream(defaults, ItemGroup.PresetKey.DEFAULT.toString());
        configRoot.addChild(presetFamily);
        SettingGroup settings = SettingGroup.of(configRoot);
        // The channel keeps the wrapped settings tree and the preset object together, and
        // buildTree later reads its settings field.
        return new ProbeChannel(channelDef, settings, defProbe);
    }

    /**
     * Unlike the WLP probe, this sets no steer angles and no buffer block, and uses a plain
     * PageFactory. The pipeline has one compounding plan for all modes.
     */
    public ProbePreset buildProbeConfig(String presetName) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0f;
        general.angle = AngleMath.computeAngle(38.4f);
        general.txFrequency = 38.4f;

        general.enabled = true;
        general.width = 128;
        general.height = 512;

        general.gains[0] = 20000000;
        general.gains[1] = 10000000;
        general.gains[2] = 6.6666665E06f;
        general.gains[3] = 4000000;

        general.delays[0] = 0x1F6;
        general.delays[1] = 0x1F6;
        general.delays[2] = 0x1F6;
        general.delays[3] = 0x1F6;

        general.scales[0] = 20;
        general.scales[1] = 40;
        general.scales[2] = 60;
        general.scales[3] = 100;


        general.clockHz = 40000000;

        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;

        general.grayMap  = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6;
        gain.primaryTable[0][1] = 15;
        gain.primaryTable[1][0] = 9;
        gain.primaryTable[1][1] = 20;
        gain.primaryTable[2][0] = 12;
        gain.primaryTable[2][1] = 25;
        gain.primaryTable[3][0] = 15;
        gain.primaryTable[3][1] = 30;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 4;
        gain.secondaryTable[0][1] = 9;
        gain.secondaryTable[1][0] = 9;
        gain.secondaryTable[1][1] = 15;
        gain.secondaryTable[2][0] = 9;
        gain.secondaryTable[2][1] = 20;
        gain.secondaryTable[3][0] = 12;
        gain.secondaryTable[3][1] = 25;
        gain.harmonicLow = 7.5f;
        gain.harmonicHigh = 10f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6;
        band.levels[1] = 12;
        band.levels[2] = 20;
        band.levels[3] = 25;
        band.spacing = 0xa;
        band.minSpacing = 16;
        // Integer division of height: 512 / 2 = 256.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;

        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.ratio = 5.0f;
        // This matches the four ratioChoices entries below. gainCount matches weights the same
        // way.
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 5.0f;
        band.ratioChoices[1] = 5.0f;
        band.ratioChoices[2] = 5.0f;
        band.ratioChoices[3] = 4.4f;

        band.tapCount = 16;
        // This count must match the five offsets entries below. weightCount and phaseCount
        // likewise match their lists.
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
        band.gainScale = 5.0f;
        band.gainCount = 4;
        band.weights[0] = 5.0f;
        band.weights[1] = 5.0f;
        band.weights[2] = 5.0f;
        band.weights[3] = 4.4f;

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
        band.enabledB = true;

        ProfileBuilder profileBuilder = new PageFactory();
        profileBuilder.core = general;
        profileBuilder.flagB = true;
        profileBuilder.shortSettings = gain;
        profileBuilder.simpleMode = true;
        profileBuilder.longSettings = band;
        profileBuilder.fullMode = true;
        // createPage reads the builder fields set above, so every field must be assigned before
        // this call.
        ProbePreset page = profileBuilder.createPage(presetName);

        ScanNode compFlag = page.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The flag array is activated only when the page has a COMPOUND node that has a parent.
        // Otherwise nothing changes. A parent that is not a FlagArraySetting makes the cast throw
        // ClassCastException.
        if (compFlag != null && compFlag.getParent() != null) {
            SettingTypes.FlagArraySetting flags = (SettingTypes.FlagArraySetting) compFlag.getParent();
            flags.setActive(true);
        }

        ImageProcessor imgHandler = new ImageProcessor();
        // One table built from height (512), width (128) and 32, with no per-mode entries.
        imgHandler.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions imgDecoder = new CaptureOptions();
        // Rows is set to 2, cols is left at its default, and the decoder is enabled. The same
        // decoder object feeds both the sink and the camera.
        imgDecoder.rows = 2;
        imgDecoder.phaseArrayEnabled = false;
        imgDecoder.enabled = true;
        imgHandler.sink = FilterAdapter.of(imgDecoder);
        imgHandler.camera = LensProcessor.of(imgDecoder);
        imgHandler.output = new FrameSplitter();
        imgHandler.filter = new ControlPacketBuilder();
        // The scheduler is built with argument 0.
        imgHandler.scanConverter = new DelayScheduler(0);

        float[] levelList = new float[4];
        // Entries 0 to 3 of gains must be set and non-zero. For example, 770000 / 20000000
        // = 0.0385 and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < 4; i++)
            levelList[i] = (float)(770000.0 / general.gains[i]);

        // The plan gets width 128, height 512, the sample rate, the computed angle and the four
        // levels from the loop above. The 7.0f and 1.0f are passed as written.
        imgHandler.compounder =
                new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, levelList, 1.0f);

        // The pipeline is attached only after its compounder is set, so the returned page carries
        // a complete pipeline.
        page.pipeline = imgHandler;

        return page;
    }
}
