/*
 * Describes one probe model and builds its settings and image-processing setup. The constructor
 * parses the name into id and variant, then calls createProbe, which calls buildProfile, to make
 * the single channel. buildTree then reads that channel, so the channel list must be filled first.
 * buildProfile fills three ProfileBuilder groups, turns them into a preset through PageFactory,
 * and attaches a pipeline: a five-mode ModeTable plus two FilterChains, one of which serves the B
 * and BM modes. createConnection and createTransport pair a ScanSession and a ProbeSession with
 * this device.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the id, model, variant, name, channels and tree fields, none of which are declared in this
 * class, so their types come from the superclass.
 */
public class UsbProbeDevice extends ProbeBase {
    public UsbProbeDevice(String name) {
        // The name needs a space followed by at least two characters. For "P A-12", i is 1,
        // variant is 'A' and id is "WHP12". With no space, indexOf gives -1 and parsing
        // starts at the front of the name. A name too short throws
        // StringIndexOutOfBoundsException.
        int i = name.indexOf(" ");
        // toUpperCase covers the whole id, so the name "p a-1x" gives "WHP1X".
        id = ("WHP" + name.substring(i + 3)).toUpperCase();
        model = "SL-7C";
        variant = name.charAt(i+1);
        this.name = name;
        // id is assigned above before getId() is called here. The option string has the form
        // "<PROBE_USB>.<id>.<TRANS_DEFAULT>", and createProbe appends the DEFAULT mode to it to
        // name the profile.
        ProbeChannel channel = createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        // buildTree reads channels.get(0), so it may run only after the channel list above has
        // been filled.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The adapter holds the channels field and index 0. Its ChannelSelector child is given
        // channel 0's settings under the TRANS_DEFAULT key, so a list with no channels fails at
        // channels.get(0).
        ScanNode adapter = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector stream = new ChannelSelector();
        adapter.addChild(stream);
        stream.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag enable = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        return SettingGroup.of(module, enable, adapter);

    }

    @Override
    public BaseDevice createConnection(Transport t) {
        ScanSession c = new ScanSession(t);
        // The controller's node tree comes from a new buildTree() call, not from the tree
        // field built in the constructor.
        c.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The holder carries GainCurveA, and setState links the session back to this device.
        ConfigHolder h = ConfigHolder.create();
        h.gainCurve = new GainCurveA();
        c.setDataHandler(h);
        c.setState(this);
        return c;
    }

    @Override
    public Transport createTransport() {
        // The SL7C profile is attached to the session before it is returned, to match model
        // "SL-7C".
        ProbeSession ps = new ProbeSession();
        ps.attachSocket(new Sl7cProfile());
        return ps;
    }

    /**
     * The local list named channels shadows the field. During construction the field is still
     * unassigned here, so this method works only from the preset it builds. The preset's settings
     * go into an ItemGroup under a BuildInPaOption node that holds a one-entry preset list. The
     * returned ProbeChannel carries the option string, that wrapped group and the preset.
     */
    public ProbeChannel createProbe(String probeOption) {
        ProbePreset stream = buildProfile(probeOption + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup sG = stream.probeSettings;
        List<ProbePreset> channels = new ArrayList<>();
        channels.add(stream);
        ScanNode probeConnector = new Settings2.BuildInPaOption(false, false, channels, false);
        ItemGroup item = new ItemGroup();
        item.putStream(sG, ItemGroup.PresetKey.DEFAULT.toString());
        probeConnector.addChild(item);
        SettingGroup cfg = SettingGroup.of(probeConnector);
        ProbeChannel probe = new ProbeChannel(probeOption, cfg, stream);
        return probe;
    }

    public ProbePreset buildProfile(String name) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000f;
        // angle and frequency come from the same 25.6, so change both together.
        general.angle = AngleMath.computeAngle(25.6f);
        general.enabled = true;
        general.txFrequency = 25.6f;
        general.width = 128;
        general.height = 512;
        // Each gain equals clockHz / ratios[i]: 40000000/2 = 20000000, /3 = 13333333, /4 =
        // 10000000, /6 = 6666666.5. Each scale is ten times its ratio. Change clockHz, ratios,
        // gains and scales together.
        general.gains[0] = 20000000f;
        general.gains[1] = 13333333f;
        general.gains[2] = 10000000f;
        general.gains[3] = 6666666.5f;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 20;
        general.scales[1] = 30;
        general.scales[2] = 40;
        general.scales[3] = 60;
        general.clockHz = 40000000f;
        general.ratios[0] = 2;
        general.ratios[1] = 3;
        general.ratios[2] = 4;
        general.ratios[3] = 6;
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();    //设置增益曲线参数
        // The primary and secondary tables differ only in row 3, column 1 (30 versus 25).
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6.0f;
        gain.primaryTable[0][1] = 12.0f;
        gain.primaryTable[1][0] = 9.0f;
        gain.primaryTable[1][1] = 15.0f;
        gain.primaryTable[2][0] = 12.0f;
        gain.primaryTable[2][1] = 20.0f;
        gain.primaryTable[3][0] = 15.0f;
        gain.primaryTable[3][1] = 30.0f;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6.0f;
        gain.secondaryTable[0][1] = 12.0f;
        gain.secondaryTable[1][0] = 9.0f;
        gain.secondaryTable[1][1] = 15.0f;
        gain.secondaryTable[2][0] = 12.0f;
        gain.secondaryTable[2][1] = 20.0f;
        gain.secondaryTable[3][0] = 15.0f;
        gain.secondaryTable[3][1] = 25.0f;
        gain.harmonicLow = 10.0f;
        gain.harmonicHigh = 13.2f;
        gain.variant = 3;
        // These values are 0, 7 and -7, the same values GainCurveA returns.
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        // The four levels and the four thresholds below hold the same values (6, 12, 20, 30).
        band.levelCount = 4;
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 30.0f;
        band.spacing = 10;
        band.minSpacing = 16;
        // With a height of 512, this gives 256.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        // sampleCount, and bandCount further down, both match the eight frequencies that follow.
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 3200;
        band.frequencies[6] = 4000;
        band.frequencies[7] = 6400;
        band.ratio = 8.0f;
        band.tapCount = 16;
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
        band.thresholds[3] = 30;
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
        band.gainScale = 8.0f;
        band.gainCount = 4;
        band.weights[0] = 8.0f;
        band.weights[1] = 8.0f;
        band.weights[2] = 8.0f;
        band.weights[3] = 6.6666665f;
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

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 256;
        buffer.b = 128;
        buffer.c = 32;
        buffer.d = 128;
        buffer.e = 32;

        // Each settings group is assigned next to its flag. createPage(name) builds the preset
        // whose probeSettings are read next.
        PageFactory builder = new PageFactory();
        builder.core = general;
        builder.extendedMode = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        builder.extraSettings = buffer;
        builder.omitBase = true;
        ProbePreset profile = builder.createPage(name);
        ScanNode compound = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // If there is no COMPOUND node, or the node has no parent, nothing is activated. Otherwise
        // the parent is cast to FlagArraySetting, which throws ClassCastException if it is any
        // other type.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
        }
        ImageProcessor pipe = new ImageRenderer();
        ModeTable codec = new ModeTable();
        // B and BM use 256 in place of general.width, the same value as buffer.a, which sizes
        // their filter chain below.
        codec.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        pipe.source = codec;
        CaptureOptions options = new CaptureOptions();
        // The chained assignment sets both rows and cols to 2.
        options.rows = options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        pipe.sink = FilterAdapter.of(options);
        pipe.camera = LensProcessor.of(options);
        pipe.output = new FrameSplitter();
        pipe.filter = new ByteSource();
        pipe.scanConverter = new DelayScheduler(1);
        BeaconSet pool = new BeaconSet();
        float[] freqScale = new float[4];
        for (int i = 0; i < freqScale.length; i++) {
            // This gives 770000 / gains[i]: 0.0385, 0.05775, 0.077 and about 0.1155 for the four
            // gains above.
            freqScale[i] = (float)(770000.0 / general.gains[i]);
        }
        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, freqScale, 1.0f);
        // Same arguments as chain except the line count: buffer.a (256) instead of
        // general.width (128), to fit the 256-line B and BM modes.
        FilterChain bm = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0f, freqScale, 1.0f);
        // chain is added without a mode name. The single bm instance is registered under both B
        // and BM.
        pool.add(chain);
        pool.put(bm, ConfigNode.ImagingMode.MODE_B.toString());
        pool.put(bm, ConfigNode.ImagingMode.MODE_BM.toString());
        pipe.compounder = pool;
        profile.pipeline = pipe;
        return profile;
    }


    /**
     * Returns 7 for mode 0x90, -7 for 0xa0 and 0 for every other mode, and ignores lineIndex.
     */
    public static class GainCurveA implements GainCurve {
        @Override
        public float gainAt(int lineIndex, int mode) {
            if (mode == 0x90) {
                return 7.0f;
            }
            if (mode == 0xa0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }
}
