package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * SL-7C probe on USB with one default channel. The constructor sets the model fields, builds the
 * single channel entry, then builds the settings tree from it.
 */
public class Sl7cDevice extends ProbeBase {

    public Sl7cDevice(String label) {
        // The label needs a space followed by at least two characters. The character right after
        // the space becomes the variant, and the text from three past the space forms the id. For
        // example, "SL-7C X-ab12" gives variant 'X' and id "WHPAB12". With no space, indexOf
        // returns -1, so the id starts at index 2 and the variant is the first character. A
        // shorter label throws StringIndexOutOfBoundsException.
        int spaceIdx = label.indexOf(" ");
        id = ("WHP" + label.substring(spaceIdx + 3)).toUpperCase();
        model = "SL-7C";
        variant = label.charAt(spaceIdx + 1);
        name = label;
        ProbeChannel entry = createDeviceEntry(
                ProbeType.PROBE_USB.toString() + "." + getId() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must hold the entry before buildTree runs, because buildTree reads
        // channels.get(0).
        channels = new ArrayList<>();
        channels.add(entry);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode tree = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tree.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag moduleToggle = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name));

        return SettingGroup.of(wifi, moduleToggle, tree);
    }

    @Override
    public Transport createTransport() {
        ProbeSession socket = new ProbeSession();
        Sl7cProfile profile = new Sl7cProfile();
        socket.attachSocket(profile);
        return socket;
    }

    @Override
    public BaseDevice createConnection(Transport socket) {
        ScanSession config = new ScanSession(socket);
        config.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder asm = ConfigHolder.create();
        asm.gainCurve = new LevelOffsetTable();
        config.setDataHandler(asm);
        config.setState(this);
        return config;
    }

    /**
     * Only the second argument matters: 0x90 gives +7, 0xA0 gives -7, and anything else gives 0.
     * The first argument is ignored. The ±7 equal gp.variantValues[1] and [2] in createChannel.
     */
    public static class LevelOffsetTable implements GainCurve {
        @Override
        public float gainAt(int c0, int c1) {
            if (c1 == 0x90) return 7;
            if (c1 == 0xA0) return -7;
            return 0;
        }
    }

    /* ---- section: channel setup ---- */

    public ProbeChannel createDeviceEntry(String key) {
        String channelKey = key + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset params = createChannel(channelKey);
        SettingGroup config = params.probeSettings;

        List<ProbePreset> presetList = new ArrayList<>();
        presetList.add(params);
        ScanNode control = new Settings2.BuildInPaOption(false, false, presetList, false);
        ItemGroup baseNode = new ItemGroup();
        baseNode.putStream(config, ItemGroup.PresetKey.DEFAULT.toString());
        control.addChild(baseNode);
        SettingGroup settingTree = SettingGroup.of(control);
        return new ProbeChannel(key, settingTree, params);
    }

    /**
     * Fills the general, gain, band and buffer blocks, turns them into a settings page, then
     * attaches the imaging pipeline to that page.
     */
    public ProbePreset createChannel(String key) {
        // ---- channel & probe parameters ----
        ProfileBuilder.GeneralSettings config = new ProfileBuilder.GeneralSettings();
        config.sampleRate = 100000f;
        config.angle = AngleMath.computeAngle(25.6f);
        config.enabled = true;
        config.txFrequency = 25.6f;
        config.width = 128;
        config.height = 512;
        // Each gain is clockHz / ratio: 40e6 / {2, 3, 4, 6} = 20e6, 13.33e6, 10e6, 6.67e6.
        // Change clockHz, ratios and these four together.
        config.gains[0] = 20e6f;
        config.gains[1] = 1.3333333e7f;
        config.gains[2] = 10e6f;
        config.gains[3] = 6.6666665e6f;
        config.delays[0] = 0x1F6;
        config.delays[1] = 0x1F6;
        config.delays[2] = 0x1F6;
        config.delays[3] = 0x1F6;
        config.scales[0] = 20f;
        config.scales[1] = 30f;
        config.scales[2] = 40f;
        config.scales[3] = 60f;
        config.clockHz = 40e6f;
        config.ratios[0] = 2;
        config.ratios[1] = 3;
        config.ratios[2] = 4;
        config.ratios[3] = 6;

        config.grayMap = new TableBuilder(5).build();

        // ---- gain table ----
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        gp.endIndex = 2;

        gp.primaryTable[0][0] = 6;
        gp.primaryTable[0][1] = 12;
        gp.primaryTable[1][0] = 9;
        gp.primaryTable[1][1] = 15;
        gp.primaryTable[2][0] = 12;
        gp.primaryTable[2][1] = 20;
        gp.primaryTable[3][0] = 15;
        gp.primaryTable[3][1] = 30;

        gp.tableCount = 2;

        gp.secondaryTable[0][0] = 6;
        gp.secondaryTable[0][1] = 12;
        gp.secondaryTable[1][0] = 9;
        gp.secondaryTable[1][1] = 15;
        gp.secondaryTable[2][0] = 12;
        gp.secondaryTable[2][1] = 20;
        gp.secondaryTable[3][0] = 15;
        gp.secondaryTable[3][1] = 25;

        gp.harmonicLow = 10;
        gp.harmonicHigh = 13.2f;

        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;

        // ---- band params ----
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;

        bp.levels[0] = 6;
        bp.levels[1] = 12;
        bp.levels[2] = 20;
        bp.levels[3] = 30;

        bp.spacing = 10;
        bp.minSpacing = 16;
        // Half the sample count: 512 / 2 = 256.
        bp.midHeight = config.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;

        // sampleCount equals the number of frequencies entries set below (eight).
        bp.sampleCount = 8;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 3200;
        bp.frequencies[3] = 4000;
        bp.frequencies[4] = 2500;
        bp.frequencies[5] = 3200;
        bp.frequencies[6] = 4000;
        bp.frequencies[7] = 6400;

        bp.ratio = 8;
        bp.tapCount = 16;
        bp.order = 5;

        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;

        bp.sideCount = 4;
        bp.thresholds[0] = 6;
        bp.thresholds[1] = 12;
        bp.thresholds[2] = 20;
        bp.thresholds[3] = 30;

        bp.bandDivider = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 4000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;

        bp.bandCount = 8;
        bp.gainScale = 8;
        bp.gainCount = 4;

        bp.weights[0] = 8;
        bp.weights[1] = 8;
        bp.weights[2] = 8;
        bp.weights[3] = 6.6666665f;

        bp.weightCount = 5;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = 12;
        bp.angles[3] = -7;
        bp.angles[4] = -12;

        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;

        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.a = 256;
        bf.b = 128;
        bf.c = 32;
        bf.d = 128;
        bf.e = 32;

        PageFactory factory = new PageFactory();
        factory.core = config;
        factory.extendedMode = true;
        factory.shortSettings = gp;
        factory.simpleMode = true;
        factory.longSettings = bp;
        factory.fullMode = true;
        factory.extraSettings = bf;
        factory.omitBase = true;

        ProbePreset params = factory.createPage(key);

        // enable compound if found
        ScanNode node = params.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // A missing COMPOUND node or parent is skipped. A parent that is not a FlagArraySetting
        // throws ClassCastException.
        if (node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }

        // ---- imaging pipeline ----
        ImageProcessor proc = new ImageRenderer();
        ModeTable desc = new ModeTable();
        // MODE_B and MODE_BM use 256, the same as bf.a, and 0. The other three modes use the
        // beam count and 32.
        desc.addMode(ConfigNode.ImagingMode.MODE_B.toString(), config.height, 256,
                0);
        desc.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), config.height, 256,
                0);
        desc.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), config.height,
                config.width, 32);
        desc.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), config.height,
                config.width, 32);
        desc.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), config.height,
                config.width, 32);
        proc.source = desc;

        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 2;
        cap.configure(false, -1);
        cap.enabled = false;

        proc.sink = FilterAdapter.of(cap);
        LensProcessor cp = LensProcessor.of(cap);
        proc.camera = cp;

        FrameSplitter fs = new FrameSplitter();
        proc.output = fs;

        ByteSource rdr = new ByteSource();
        proc.filter = rdr;

        proc.scanConverter = new DelayScheduler(1);

        BeaconSet cb = new BeaconSet();
        float[] wl = new float[4];
        // 7.7e5 divided by each frequency gives 0.0385, 0.05775, 0.077 and 0.1155. A zero
        // frequency would yield Infinity, not an exception.
        for (int i = 0; i < 4; i++) {
            wl[i] = (float) (7.7e5 / config.gains[i]);
        }

        FilterChain comp = new FilterChain(config.width, config.height,
                config.sampleRate, config.angle, 7f, wl, 1f);

        // Built with bf.a (256) in place of the beam count. Below, comp is added without a mode
        // name, while compPs is put only under MODE_B and MODE_BM.
        FilterChain compPs = new FilterChain(bf.a, config.height,
                config.sampleRate, config.angle, 7f, wl, 1f);

        cb.add(comp);
        cb.put(compPs, ConfigNode.ImagingMode.MODE_B.toString());
        cb.put(compPs, ConfigNode.ImagingMode.MODE_BM.toString());
        proc.compounder = cb;

        params.pipeline = proc;
        return params;
    }

}

/*
 * ==== summary ====
 * =description:
 * SL-7C probe driver: wires channel presets, pipeline nodes and
 * imaging beacon for USB acquisition.
 *
 * =overrides:
 * createConnection() - builds & initializes session with pipeline and gain handler
 * createTransport() - returns probe session
 * buildTree() - builds pipeline and channel entry
 */
