/*
 * Describes one USB probe model, set up the same way as the SL-7C: a name split for id and
 * variant, one default channel built from buildProfile, and a settings tree. It differs in the
 * ModeStates tree options and in UsbToneCurve. createCodec's ByteSource becomes the pipeline
 * filter, and a ProbeSession with a WifiChannelConfig socket is the transport. One mode table and
 * one filter chain serve every imaging mode.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class Us2aPrinter extends ProbeBase {
    /**
     * The index i is unused: var 129 gives 7, 131 gives -7 and anything else gives 0.
     */
    public static class UsbToneCurve implements GainCurve {
        @Override
        public float gainAt(int i, int var) {
            if (var == 129) {
                return 7.0f;
            }
            if (var == 131) {
                return -7.0f;
            }
            return 0.0f;
        }
    }
    /**
     * Maps values within 0.1 of 7, 12, -7 and -12 to 1, 2, 3 and 4. These are the indexes of those
     * values in band.offsets. For example, 6.95 gives 1, -12.05 gives 4, and 0 or 9 gives 0. The
     * index i is unused.
     */
    public static class UsbOffsetClassifier implements LevelMapper {
        @Override
        public int map(float var, int i) {
            if (Math.abs(var - 7.0f) <= 0.1) {
                return 1;
            }
            if (Math.abs(var - 12.0f) <= 0.1) {
                return 2;
            }
            if (Math.abs(7.0f + var) <= 0.1) {
                return 3;
            }
            if (Math.abs(var + 12.0f) <= 0.1) {
                return 4;
            }
            return 0;
        }
    }
    /**
     * Same name split as above with a USC prefix: "X AB12" gives id "USC12" and
     * variant 'A'. A name shorter than wh + 3 characters throws.
     */
    public Us2aPrinter(String name) {
        // With no space, wh is -1: "AB12" gives id "USC12" and variant 'A'.
        int wh = name.indexOf(" ");
        this.id = ("USC" + name.substring(wh + 3)).toUpperCase();
        this.model = "US-2A";
        this.variant = name.charAt(wh + 1);
        this.name = name;

        ProbeChannel deviceId = createDevice(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        this.channels = new ArrayList<>();
        this.channels.add(deviceId);

        // channels must exist first, because buildTree reads channels.get(0).
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Same layout as the SL-7C tree, using the ModeStates notifying options in place of the
        // Settings2 ones.
        ModeStates.NotifyingCount chanin = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector baseSelector = new ChannelSelector();
        chanin.addChild(baseSelector);
        baseSelector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag liveOption = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name));

        return SettingGroup.of(wifiModule, liveOption, chanin);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession connection = new ScanSession(transport);
        NodeRegistry tree = NodeRegistry.fromTree(buildTree());
        connection.setNodeTree(tree);
        ConfigHolder profile = ConfigHolder.create();
        profile.gainCurve = new UsbToneCurve();
        connection.setDataHandler(profile);
        connection.setState(this);
        return connection;
    }

    /**
     * Returns a new ByteSource on each call. buildProfile uses it as the pipeline filter.
     */
    @Override
    public ByteUtils createCodec() {
        return new ByteSource();
    }

    @Override
    public Transport createTransport() {
        // Each transport gets a new WifiChannelConfig attached as its socket before it is
        // returned.
        ProbeSession connection = new ProbeSession();
        connection.attachSocket(new WifiChannelConfig());
        return connection;
    }

    public ProbeChannel createDevice(String id) {
        ProbePreset profile = buildProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup group = profile.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(profile);
        Settings2.BuildInPaOption settings = new Settings2.BuildInPaOption(true, false, presets, false);

        ItemGroup createGroup = new ItemGroup();
        createGroup.putStream(group, ItemGroup.PresetKey.DEFAULT.toString());
        settings.addChild(createGroup);

        SettingGroup ds = SettingGroup.of(settings);
        ProbeChannel device = new ProbeChannel(id, ds, profile);
        return device;
    }

    public ProbePreset buildProfile(String label) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        // angle is a fixed value here rather than computed through AngleMath. No txFrequency is
        // set in this profile.
        general.sampleRate = 10f;
        general.angle = 2.1293015f;
        general.enabled = false;

        general.width = 160;
        general.height = 512;

        // clockHz / ratios[i]: 40 MHz / 2 = 20 MHz, / 4 = 10 MHz, / 6 ≈ 6.67 MHz, / 10 = 4
        // MHz. Keep both tables in step.
        general.gains[0] = 20000000f;
        general.gains[1] = 10000000f;
        general.gains[2] = 6666666.6667f;
        general.gains[3] = 4000000f;

        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;

        // Each scale is ten times ratios[i]: 2, 4, 6 and 10 give 20, 40, 60 and 100.
        general.scales[0] = 20;
        general.scales[1] = 40;
        general.scales[2] = 60;
        general.scales[3] = 100;

        general.clockHz = 40000000f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;
        // Copies 256 entries into the existing grayMap. Both arrays need at least 256 elements, or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(new TableBuilder(5).build(), 0, general.grayMap, 0, 256);


        // startIndex is not set here, so it keeps whatever GainParams starts with.
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 12.0f;
        gain.primaryTable[0][1] = 25.0f;
        gain.primaryTable[1][0] = 15.0f;
        gain.primaryTable[1][1] = 30;
        gain.primaryTable[2][0] = 20;
        gain.primaryTable[2][1] = 40;
        gain.primaryTable[3][0] = 25;
        gain.primaryTable[3][1] = 15;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6;
        gain.secondaryTable[0][1] = 15;
        gain.secondaryTable[1][0] = 12;
        gain.secondaryTable[1][1] = 25;
        gain.secondaryTable[2][0] = 15;
        gain.secondaryTable[2][1] = 30;
        gain.secondaryTable[3][0] = 20;
        gain.secondaryTable[3][1] = 40;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        gain.harmonicLow = 6.6f;
        gain.harmonicHigh = 8.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        band.levelCount = 4;
        band.levels[0] = 12;
        band.levels[1] = 20;
        band.levels[2] = 30;
        band.levels[3] = 40;
        band.spacing = 10;
        band.minSpacing = 16;
        // Integer division: 512 / 3 gives 170.
        band.midHeight = general.height / 3;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 4000;
        band.frequencies[6] = 6400;
        band.frequencies[7] = 8000;
        // ratio, gainScale, ratioChoices[0..2] and weights[0..2] are all 5. Index 3 of both
        // ratioChoices and weights is 4.4.
        band.ratio = 5f;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 5f;
        band.ratioChoices[1] = 5f;
        band.ratioChoices[2] = 5f;
        band.ratioChoices[3] = 4.4f;

        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 12;
        band.thresholds[1] = 20;
        band.thresholds[2] = 30;
        band.thresholds[3] = 40;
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
        band.gainCount = 4;
        band.weights[0] = 5f;
        band.weights[1] = 5f;
        band.weights[2] = 5f;
        band.weights[3] = 4.4f;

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

        // No extraSettings is passed and omitBase is not set, unlike the SL-7C profile.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        ProbePreset profile = builder.createPage(label);
        ScanNode cpaDevice = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (cpaDevice != null && cpaDevice.getParent() != null) {
            ((SettingTypes.FlagArraySetting) cpaDevice.getParent()).setActive(true);
        }
        // An ImageRenderer is used through the ImageProcessor type.
        ImageProcessor control = new ImageRenderer();
        // One mode table serves every imaging mode, with general.width (160), height and 32.
        control.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions flow = new CaptureOptions();
        flow.rows = 2;
        flow.cols = 2;
        flow.configure(false, -1);
        flow.enabled = false;
        control.sink = FilterAdapter.of(flow);
        control.camera = LensProcessor.of(flow);
        FrameSplitter renderer = new FrameSplitter();
        control.output = renderer;
        ByteUtils dataFilter = this.createCodec();
        control.filter = dataFilter;
        // Built with 0, where the SL-7C profile passes 1.
        DelayScheduler buffer2 = new DelayScheduler(0);
        control.scanConverter = buffer2;
        // one offset per transmit frequency
        float[] offsets = new float[4];
        for (int i = 0; i < 4; i++) {
            // 770000 / gains[i] gives 0.0385 at 20 MHz, 0.077 at 10 MHz, about 0.1155 at 6.67 MHz
            // and 0.1925 at 4 MHz.
            offsets[i] = (float) (770000.0 / general.gains[i]);
        }
        // A single chain, sized general.width by height, serves every mode.
        FilterChain post = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, offsets, 1.0f);

        control.compounder = post;

        profile.pipeline = control;
        return profile;
    }
}
