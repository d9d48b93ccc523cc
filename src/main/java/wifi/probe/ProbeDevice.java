/*
 * Describes one probe device and builds its configuration objects. The constructor derives the id
 * and variant from the name, makes a single USB channel through createProbe, which gets its preset
 * from buildConfig, and then builds the setting tree. createTransport and createConnection make
 * new session objects on every call. The connection gets a freshly built tree, a data handler with
 * PowerCurve, and this device as its state.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ProbeDevice extends ProbeBase {

    public ProbeDevice(String name) {
        // The name must contain a space followed by at least three characters, or substring/charAt
        // throw. Example: "X AB123" gives variant 'A' and id "WLP123". Without a space, indexOf
        // is -1, so the id starts two characters in and the variant is the first character.
        int index = name.indexOf(" ");
        this.id = ("WLP" + name.substring(index + 3)).toUpperCase();
        this.model = "SL-6H";
        this.variant = name.charAt(index + 1);
        this.name = name;

        // The key joins the USB probe type, getId() and the default transport with dots.
        ProbeChannel probe = this.createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels starts with one entry, which buildTree needs for its index 0.
        this.channels = new ArrayList<>();
        this.channels.add(probe);

        // buildTree reads channels and name, so it must run after both are set.
        this.tree = this.buildTree();
    }

    /**
     * Each call pairs a new ProbeSession with a new Sl7cProfile.
     */
    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new Sl7cProfile());

        return session;
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // buildTree makes new nodes, but the channel list and the first channel's settings group
        // are the same objects the device's own tree uses.
        session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        ConfigHolder picture = ConfigHolder.create();
        picture.gainCurve = new PowerCurve();
        session.setDataHandler(picture);
        session.setState(this);
        return session;
    }

    /**
     * The group holds three children in this order: the Wi-Fi module, a NotifyingFlag, and a
     * NotifyingCount root over all channels with a channel selector beneath it.
     */
    @Override
    public SettingGroup buildTree() {
        ScanNode root = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector channelSelector = new ChannelSelector();
        root.addChild(channelSelector);
        // Uses the first channel's group, so channels must not be empty.
        channelSelector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag flag = new ModeStates.NotifyingFlag(true, true, false);

        // With volatileMode true and persistent false, the module's setValue stores and reports a
        // new channel while its setChannel does nothing; probeTag(name) gives the initially
        // selected channel.
        SettingGroup group = SettingGroup.of(
                new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(this.name))
                , flag, root);
        return group;
    }

    /**
     * The preset name is the channel name plus a dot and the DEFAULT mode string. The preset's
     * probe settings sit in an ItemGroup under the DEFAULT key, below a BuildInPaOption that holds
     * a one-element preset list. The returned channel keeps the name, this group and the preset.
     */
    public ProbeChannel createProbe(String name) {
        ProbePreset other = this.buildConfig(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup model = other.probeSettings;

        List<ProbePreset> parameterSet = new ArrayList<>();
        parameterSet.add(other);

        ScanNode root = new Settings2.BuildInPaOption(false, false, parameterSet, false);
        ItemGroup paramItem = new ItemGroup();
        paramItem.putStream(model, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(paramItem);

        SettingGroup group = SettingGroup.of(root);

        return new ProbeChannel(name, group, other);
    }

    /**
     * Fills four parameter blocks and has a PageFactory turn them into a preset under presetName.
     * It then attaches an imaging pipeline whose mode table and filter chains reuse the width,
     * height, sample rate, angle and gains set here.
     */
    public ProbePreset buildConfig(String presetName) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0f;
        // computeAngle takes the same 38.4 that txFrequency holds.
        general.angle = AngleMath.computeAngle(38.4f);
        general.enabled = true;
        general.txFrequency = 38.4f;
        general.width = 128;
        general.height = 512;
        // Each gain equals clockHz / ratios[i]: 4.0E7 / 2, 4, 6 and 10. Keep all three in step when
        // changing any of them.
        general.gains[0] = 2.0E7f;
        general.gains[1] = 1.0E7f;
        general.gains[2] = 6666666.5f;
        general.gains[3] = 4000000.0f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 20.0f;
        general.scales[1] = 40.0f;
        general.scales[2] = 60.0f;
        general.scales[3] = 100.0f;
        general.clockHz = 4.0E7f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.startIndex = 0;
        gainParams.endIndex = 2;
        gainParams.primaryTable[0][0] = 6.0f;
        gainParams.primaryTable[0][1] = 15.0f;
        gainParams.primaryTable[1][0] = 9.0f;
        gainParams.primaryTable[1][1] = 20.0f;
        gainParams.primaryTable[2][0] = 12.0f;
        gainParams.primaryTable[2][1] = 25.0f;
        gainParams.primaryTable[3][0] = 15.0f;
        gainParams.primaryTable[3][1] = 30.0f;
        gainParams.tableCount = 2;
        gainParams.secondaryTable[0][0] = 6.0f;
        gainParams.secondaryTable[0][1] = 9.0f;
        gainParams.secondaryTable[1][0] = 9.0f;
        gainParams.secondaryTable[1][1] = 15.0f;
        gainParams.secondaryTable[2][0] = 9.0f;
        gainParams.secondaryTable[2][1] = 20.0f;
        gainParams.secondaryTable[3][0] = 12.0f;
        gainParams.secondaryTable[3][1] = 25.0f;
        gainParams.harmonicLow = 7.5f;
        gainParams.harmonicHigh = 10.0f;
        gainParams.variant = 3;
        gainParams.variantValues[0] = 0;
        gainParams.variantValues[1] = 7;
        gainParams.variantValues[2] = -7;

        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 0;
        bandParams.levelCount = 4;
        bandParams.levels[0] = 6.0f;
        bandParams.levels[1] = 12.0f;
        bandParams.levels[2] = 20.0f;
        bandParams.levels[3] = 25.0f;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // With height 512 this is 256.
        bandParams.midHeight = general.height / 2;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 2000;
        bandParams.frequencies[2] = 3200;
        bandParams.frequencies[3] = 4000;
        bandParams.ratio = 6.6666665f;
        bandParams.tapCount = 16;
        bandParams.order = 5;
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 7;
        bandParams.offsets[2] = 12;
        bandParams.offsets[3] = -7;
        bandParams.offsets[4] = -12;
        bandParams.sideCount = 4;
        bandParams.thresholds[0] = 6;
        bandParams.thresholds[1] = 12;
        bandParams.thresholds[2] = 20;
        bandParams.thresholds[3] = 25;
        bandParams.bandCount = 8;
        // Entries 4 to 7 double entries 0 to 3: 1250, 2000, 3200 and 4000 become 2500, 4000, 6400
        // and 8000.
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 2000;
        bandParams.bandFrequencies[2] = 3200;
        bandParams.bandFrequencies[3] = 4000;
        bandParams.bandFrequencies[4] = 2500;
        bandParams.bandFrequencies[5] = 4000;
        bandParams.bandFrequencies[6] = 6400;
        bandParams.bandFrequencies[7] = 8000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 8.0f;
        bandParams.gainCount = 4;
        bandParams.weights[0] = 5.0f;
        bandParams.weights[1] = 5.0f;
        bandParams.weights[2] = 5.0f;
        bandParams.weights[3] = 4.4444447f;
        bandParams.weightCount = 5;
        // angles repeat the five offsets set above: 0, 7, 12, -7 and -12.
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 7;
        bandParams.angles[2] = 12;
        bandParams.angles[3] = -7;
        bandParams.angles[4] = -12;
        bandParams.phaseCount = 3;
        // Three tones, matching phaseCount 3.
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;

        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        // a is also the line count of the second filter chain below.
        bufferParams.a = 256;
        bufferParams.b = 128;
        bufferParams.c = 32;
        bufferParams.d = 128;
        bufferParams.e = 32;

        PageFactory pageFactory = new PageFactory();

        // Each settings block is paired with its flag before createPage builds the preset from
        // them.
        pageFactory.core = general;
        pageFactory.extendedMode = true;

        pageFactory.shortSettings = gainParams;
        pageFactory.simpleMode = true;

        pageFactory.longSettings = bandParams;
        pageFactory.fullMode = true;

        pageFactory.extraSettings = bufferParams;
        pageFactory.omitBase = true;
        ProbePreset preset = pageFactory.createPage(presetName);

        // When the preset has a COMPOUND setting with a parent, that parent must be a
        // FlagArraySetting or the cast throws; it is then switched on.
        ScanNode compound = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compound.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageRenderer();
        ModeTable source = new ModeTable();
        // B and BM use 256 and 0 as the last two arguments. BC, BP and BD use width (128) and
        // 32.
        source.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        source.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        source.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        source.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        source.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        pipeline.source = source;
        CaptureOptions options = new CaptureOptions();
        // enabled is set after configure, so it ends false whatever configure sets.
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        // The sink and the camera are both built from this same options object.
        pipeline.sink = FilterAdapter.of(options);
        pipeline.camera = LensProcessor.of(options);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ByteSource();
        pipeline.scanConverter = new DelayScheduler(1);
        BeaconSet compounder = new BeaconSet();

        // Each factor is 7.7E5 divided by the gain, computed in double: 0.0385, 0.077, about
        // 0.1155 and 0.1925 for the four gains above.
        float[] gains = new float[4];
        for (int index = 0; index < 4; index++) {
            gains[index] = (float) (7.7E5d / ((double) general.gains[index]));
        }
        // The two chains differ only in the first argument: width 128 against buffer size 256.
        // The 256 chain is registered for B and BM, matching the 256 in the mode table.
        FilterChain filterChain1byLineCount = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, gains, 1.0f);
        FilterChain filterChain1byBufferSize = new FilterChain(bufferParams.a, general.height, general.sampleRate, general.angle, 7.0f, gains, 1.0f);
        // The line-count chain is added without a mode key.
        compounder.add(filterChain1byLineCount);
        compounder.put(filterChain1byBufferSize, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(filterChain1byBufferSize, ConfigNode.ImagingMode.MODE_BM.toString());
        pipeline.compounder = compounder;
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Ignores start: an end of 144 gives 7.0, 160 gives -7.0, and every other end gives 0.0; for
     * example, gainAt(0, 160) is -7.0.
     */
    public static class PowerCurve implements GainCurve {
        @Override
        public float gainAt(int start, int end) {
            if (end == 144) {
                return 7.0f;
            } else if (end == 160) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }
}
