package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Setup for the US-2A: one default channel, one preset, and a single filter chain shared by all
 * modes.
 */
public class Us2aPrinter extends ProbeBase {
    /**
     * Keys only on var: +7 at 129, -7 at 131, 0 otherwise. i is ignored.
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
     * Maps a value to its index in band.offsets: 7 gives 1, 12 gives 2, -7 gives 3, -12 gives 4,
     * and anything else, including 0, gives 0. The 0.1 window absorbs float rounding, so 6.95
     * gives 1. i is ignored.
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
     * Same name split as above with a USC prefix: "X AB12" gives shortName "USC12" and
     * channelLetter 'A'. A name shorter than wh + 3 characters throws.
     */
    public Us2aPrinter(String name) {
        int wh = name.indexOf(" ");
        this.shortName = ("USC" + name.substring(wh + 3)).toUpperCase();
        this.model = "US-2A";
        this.channelLetter = name.charAt(wh + 1);
        this.fullName = name;

        ProbeChannel deviceId = createDevice(ProbeBase.ProbeType.PROBE_USB.toString() + "." + this.key() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        this.channels = new ArrayList<>();
        this.channels.add(deviceId);

        // channels must exist first, because buildSource reads channels.get(0).
        this.settings = this.buildSource();
    }

    @Override
    public SettingGroup buildSource() {
        ModeStates.NotifyingCount chanin = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector baseSelector = new ChannelSelector();
        chanin.addChild(baseSelector);
        baseSelector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag liveOption = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleFor(this.fullName));

        return SettingGroup.of(wifiModule, liveOption, chanin);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession connection = new ScanSession(transport);
        NodeRegistry tree = NodeRegistry.fromTree(buildSource());
        connection.setNodeTree(tree);
        ConfigHolder profile = ConfigFactory.create();
        profile.gainCurve = new UsbToneCurve();
        connection.setDataHandler(profile);
        connection.probe = this;
        return connection;
    }

    /**
     * buildProfile takes its pipeline filter from here, so an override changes that filter.
     */
    @Override
    public ByteUtils createHeadControl() {
        return new ByteSource();
    }

    /**
     * Each call builds a new session with its own WifiChannelConfig socket.
     */
    @Override
    public Transport createTransport() {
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
        general.limit = 10f;
        general.angle = 2.1293015f;
        general.enabled = false;

        general.lines = 160;
        general.samples = 512;

        // clockRate / divisors[i]: 40 MHz / 2 = 20 MHz, / 4 = 10 MHz, / 6 ≈ 6.67 MHz, / 10 = 4
        // MHz. Keep both tables in step.
        general.frequencies[0] = 20000000f;
        general.frequencies[1] = 10000000f;
        general.frequencies[2] = 6666666.6667f;
        general.frequencies[3] = 4000000f;

        general.levels[0] = 512;
        general.levels[1] = 512;
        general.levels[2] = 512;
        general.levels[3] = 512;

        general.thresholds[0] = 20;
        general.thresholds[1] = 40;
        general.thresholds[2] = 60;
        general.thresholds[3] = 100;

        general.clockRate = 40000000f;
        general.divisors[0] = 2;
        general.divisors[1] = 4;
        general.divisors[2] = 6;
        general.divisors[3] = 10;
        // Copies 256 entries into the existing table. Both arrays need at least 256 elements, or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(new ArrayFactory(5).build(), 0, general.table, 0, 256);


        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.maxIndex = 2;
        gain.upperCurve[0][0] = 12.0f;
        gain.upperCurve[0][1] = 25.0f;
        gain.upperCurve[1][0] = 15.0f;
        gain.upperCurve[1][1] = 30;
        gain.upperCurve[2][0] = 20;
        gain.upperCurve[2][1] = 40;
        gain.upperCurve[3][0] = 25;
        gain.upperCurve[3][1] = 15;
        gain.count = 2;
        gain.lowerCurve[0][0] = 6;
        gain.lowerCurve[0][1] = 15;
        gain.lowerCurve[1][0] = 12;
        gain.lowerCurve[1][1] = 25;
        gain.lowerCurve[2][0] = 15;
        gain.lowerCurve[2][1] = 30;
        gain.lowerCurve[3][0] = 20;
        gain.lowerCurve[3][1] = 40;
        gain.steps = 3;
        gain.offsets[0] = 0;
        gain.offsets[1] = 7;
        gain.offsets[2] = -7;
        gain.low = 6.6f;
        gain.high = 8.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.firstBand = 1;
        band.bandCount = 4;
        band.bandGains[0] = 12;
        band.bandGains[1] = 20;
        band.bandGains[2] = 30;
        band.bandGains[3] = 40;
        band.kernelSize = 10;
        band.kernelStep = 16;
        // Integer division: 512 / 3 = 170.
        band.bandSamples = general.samples / 3;
        band.decimation = 16;
        band.frameCount = 64;
        band.stride = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandScale = 5f;
        band.bandLimit = 4;
        band.bandWeights[0] = 5f;
        band.bandWeights[1] = 5f;
        band.bandWeights[2] = 5f;
        band.bandWeights[3] = 4.4f;

        band.tapCount = 16;
        band.offsetCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.levelCount = 4;
        band.levelGains[0] = 12;
        band.levelGains[1] = 20;
        band.levelGains[2] = 30;
        band.levelGains[3] = 40;
        band.levelStride = 8;
        band.levelFrequencies[0] = 1250;
        band.levelFrequencies[1] = 2000;
        band.levelFrequencies[2] = 3200;
        band.levelFrequencies[3] = 4000;
        band.levelFrequencies[4] = 2500;
        band.levelFrequencies[5] = 4000;
        band.levelFrequencies[6] = 6400;
        band.levelFrequencies[7] = 8000;
        band.levelTapCount = 8;
        band.levelScale = 5f;
        band.levelDecimation = 4;
        band.levelWeights[0] = 5f;
        band.levelWeights[1] = 5f;
        band.levelWeights[2] = 5f;
        band.levelWeights[3] = 4.4f;

        band.lineCount = 5;
        band.lineOffsets[0] = 0;
        band.lineOffsets[1] = 7;
        band.lineOffsets[2] = 12;
        band.lineOffsets[3] = -7;
        band.lineOffsets[4] = -12;
        band.lineGroups = 3;
        band.lineLevels[0] = 255;
        band.lineLevels[1] = 128;
        band.lineLevels[2] = 64;
        band.enableOffsets = true;
        band.enableScale = true;

        ProfileFactory builder = new ProfileFactory();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        ProbePreset profile = builder.createPage(label);
        // Activates the parent of the compound feature. This is skipped when the setting or its
        // parent is absent, and the cast throws unless the parent is a FlagArraySetting.
        ScanNode cpaDevice = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (cpaDevice != null && cpaDevice.getParent() != null) {
            ((SettingTypes.FlagArraySetting) cpaDevice.getParent()).setActive(true);
        }
        ImageProcessor control = new ImageRenderer();
        // One mode table serves every imaging mode, with general.lines (160), samples and 32.
        control.source = ModeTable.create(general.samples, general.lines, 32);
        CaptureOptions flow = new CaptureOptions();
        flow.setLevel(2);
        flow.setCount(2);
        flow.configure(false, -1);
        flow.setEnabled(false);
        control.sink = FilterAdapter.of(flow);
        control.camera = LensProcessor.of(flow);
        FrameSplitter renderer = new FrameSplitter();
        control.output = renderer;
        ByteUtils dataFilter = this.createHeadControl();
        control.filter = dataFilter;
        DelayScheduler buffer2 = new DelayScheduler(0);
        control.scanConverter = buffer2;
        // one offset per transmit frequency
        float[] offsets = new float[4];
        // 0.0385 at 20 MHz, 0.077 at 10 MHz, ≈ 0.1155 at 6.67 MHz, 0.1925 at 4 MHz.
        for (int i = 0; i < 4; i++) {
            offsets[i] = (float) (770000.0 / general.frequencies[i]);
        }
        // A single chain, sized general.lines by samples, serves every mode.
        FilterChain post = new FilterChain(general.lines, general.samples, general.limit, general.angle, 7.0f, offsets, 1.0f);

        control.compounder = post;

        profile.pipeline = control;
        return profile;
    }
}
