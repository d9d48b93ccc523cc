package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

/**
 * SL-7C probe on USB with one default channel. The constructor sets the model fields, builds the
 * single channel entry, then builds the settings tree from it.
 */
public class Sl7cDevice extends ProbeBase {

    public Sl7cDevice(String label) {
        // The label needs a space followed by at least two characters. The character right after
        // the space becomes the variant, and the text from three past the space forms the id. For
        // example, "SL-7C X-ab12" gives variant 'X' and deviceId "WHPAB12". With no space, indexOf
        // returns -1, so the id starts at index 2 and the variant is the first character. A
        // shorter label throws StringIndexOutOfBoundsException.
        int spaceIdx = label.indexOf(" ");
        deviceId = ("WHP" + label.substring(spaceIdx + 3)).toUpperCase();
        model = "SL-7C";
        variant = label.charAt(spaceIdx + 1);
        name = label;
        ProbeChannel entry = createDeviceEntry(
                ProbeType.PROBE_USB.toString() + "." + getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must hold the entry before buildPipeline runs, because buildPipeline reads
        // channels.get(0).
        channels = new ArrayList<>();
        channels.add(entry);
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode tree = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tree.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag moduleToggle = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), formatId(name));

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
    public BaseDevice createSession(Transport socket) {
        ScanSession config = new ScanSession(socket);
        config.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        ConfigHolder asm = ConfigFactory.create();
        asm.gainCurve = new LevelOffsetTable();
        config.setDataHandler(asm);
        config.probe = this;
        return config;
    }

    /**
     * Only the second argument matters: 0x90 gives +7, 0xA0 gives -7, and anything else gives 0.
     * The first argument is ignored. The ±7 equal gp.offsets[1] and [2] in createChannel.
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
        String channelKey = key + "." + ProbeSettings.Mode.DEFAULT.toString();
        ProbeSettings params = createChannel(channelKey);
        SettingGroup config = params.probeSettings;

        List<ProbeSettings> presetList = new ArrayList<>();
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
    public ProbeSettings createChannel(String key) {
        // ---- channel & probe parameters ----
        ProfileBuilder.GeneralParams config = new ProfileBuilder.GeneralParams();
        config.limit = 100000f;
        config.angle = AngleMath.computeAngle(25.6f);
        config.enabled = true;
        config.degrees = 25.6f;
        config.beams = 128;
        config.samples = 512;
        // Each frequency is rate / divisor: 40e6 / {2, 3, 4, 6} = 20e6, 13.33e6, 10e6, 6.67e6.
        // Change rate, divisors and these four together.
        config.frequencies[0] = 20e6f;
        config.frequencies[1] = 1.3333333e7f;
        config.frequencies[2] = 10e6f;
        config.frequencies[3] = 6.6666665e6f;
        config.offsets[0] = 0x1F6;
        config.offsets[1] = 0x1F6;
        config.offsets[2] = 0x1F6;
        config.offsets[3] = 0x1F6;
        config.levels[0] = 20f;
        config.levels[1] = 30f;
        config.levels[2] = 40f;
        config.levels[3] = 60f;
        config.rate = 40e6f;
        config.divisors[0] = 2;
        config.divisors[1] = 3;
        config.divisors[2] = 4;
        config.divisors[3] = 6;

        config.table = new TableBuilder(5).build();

        // ---- gain table ----
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        gp.stepCount = 2;

        gp.gainTable[0][0] = 6;
        gp.gainTable[0][1] = 12;
        gp.gainTable[1][0] = 9;
        gp.gainTable[1][1] = 15;
        gp.gainTable[2][0] = 12;
        gp.gainTable[2][1] = 20;
        gp.gainTable[3][0] = 15;
        gp.gainTable[3][1] = 30;

        gp.altCount = 2;

        gp.altGainTable[0][0] = 6;
        gp.altGainTable[0][1] = 12;
        gp.altGainTable[1][0] = 9;
        gp.altGainTable[1][1] = 15;
        gp.altGainTable[2][0] = 12;
        gp.altGainTable[2][1] = 20;
        gp.altGainTable[3][0] = 15;
        gp.altGainTable[3][1] = 25;

        gp.minGain = 10;
        gp.maxGain = 13.2f;

        gp.size = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;

        // ---- band params ----
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.startBand = 0;
        bp.bandCount = 4;

        bp.bandGains[0] = 6;
        bp.bandGains[1] = 12;
        bp.bandGains[2] = 20;
        bp.bandGains[3] = 30;

        bp.passes = 10;
        bp.width = 16;
        // Half the sample count: 512 / 2 = 256.
        bp.halfWidth = config.samples / 2;
        bp.binCount = 16;
        bp.lineLength = 64;

        // depth equals the number of bandFrequencies entries set below (eight).
        bp.depth = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 3200;
        bp.bandFrequencies[6] = 4000;
        bp.bandFrequencies[7] = 6400;

        bp.maxGain = 8;
        bp.blockSize = 16;
        bp.order = 5;

        bp.bandOffsets[0] = 0;
        bp.bandOffsets[1] = 7;
        bp.bandOffsets[2] = 12;
        bp.bandOffsets[3] = -7;
        bp.bandOffsets[4] = -12;

        bp.offsetCount = 4;
        bp.bandLevels[0] = 6;
        bp.bandLevels[1] = 12;
        bp.bandLevels[2] = 20;
        bp.bandLevels[3] = 30;

        bp.repeats = 8;
        bp.sampleRates[0] = 1250;
        bp.sampleRates[1] = 2000;
        bp.sampleRates[2] = 3200;
        bp.sampleRates[3] = 4000;
        bp.sampleRates[4] = 2500;
        bp.sampleRates[5] = 4000;
        bp.sampleRates[6] = 6400;
        bp.sampleRates[7] = 8000;

        bp.rateCount = 8;
        bp.scale = 8;
        bp.lanes = 4;

        bp.weights[0] = 8;
        bp.weights[1] = 8;
        bp.weights[2] = 8;
        bp.weights[3] = 6.6666665f;

        bp.weightCount = 5;
        bp.taps[0] = 0;
        bp.taps[1] = 7;
        bp.taps[2] = 12;
        bp.taps[3] = -7;
        bp.taps[4] = -12;

        bp.tapCount = 3;
        bp.masks[0] = 255;
        bp.masks[1] = 128;
        bp.masks[2] = 64;

        bp.enabled = true;
        bp.active = true;

        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.size = 256;
        bf.depth = 128;
        bf.pitch = 32;
        bf.width = 128;
        bf.stride = 32;

        PageFactory factory = new PageFactory();
        factory.general = config;
        factory.hasGeneral = true;
        factory.gainParams = gp;
        factory.hasGain = true;
        factory.bandParams = bp;
        factory.hasBands = true;
        factory.bufferParams = bf;
        factory.hasBuffer = true;

        ProbeSettings params = factory.createPage(key);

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
        // MODE_B and MODE_BM use 256, the same as bf.size, and 0. The other three modes use the
        // beam count and 32.
        desc.add(ConfigNode.ImagingMode.MODE_B.toString(), config.samples, 256,
                0);
        desc.add(ConfigNode.ImagingMode.MODE_BM.toString(), config.samples, 256,
                0);
        desc.add(ConfigNode.ImagingMode.MODE_BC.toString(), config.samples,
                config.beams, 32);
        desc.add(ConfigNode.ImagingMode.MODE_BP.toString(), config.samples,
                config.beams, 32);
        desc.add(ConfigNode.ImagingMode.MODE_BD.toString(), config.samples,
                config.beams, 32);
        proc.source = desc;

        CaptureOptions cap = new CaptureOptions();
        cap.rxChannels = 2;
        cap.txChannels = 2;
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
            wl[i] = (float) (7.7e5 / config.frequencies[i]);
        }

        FilterChain comp = new FilterChain(config.beams, config.samples,
                config.limit, config.angle, 7f, wl, 1f);

        // Built with bf.size (256) in place of the beam count. Below, comp is added without a mode
        // name, while compPs is put only under MODE_B and MODE_BM.
        FilterChain compPs = new FilterChain(bf.size, config.samples,
                config.limit, config.angle, 7f, wl, 1f);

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
 * createSession() - builds & initializes session with pipeline and gain handler
 * createTransport() - returns probe session
 * buildPipeline() - builds pipeline and channel entry
 */
