package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

/**
 * SH-2CS probe on USB. It is built the same way as the SL-7C driver but with its own transport
 * profile, gain mapping, channel parameters and block reader.
 */
public class Sh2csDevice extends ProbeBase {

    public Sh2csDevice(String name) {
        // Same label rule: the character after the space is the variant, and the text from three
        // past the space forms the id. For example, "SH-2CS Y-cd34" gives 'Y' and "WHPCD34". A
        // label without a space, or too short, behaves or throws as described for the SL-7C.
        int c = name.indexOf(" ");
        deviceId = ("WHP" + name.substring(c + 3)).toUpperCase();
        model = "SH-2CS";
        variant = name.charAt(c + 1);
        this.name = name;

        ProbeChannel channel = createDeviceEntry(
                ProbeBase.ProbeType.PROBE_USB.toString() + "." + getKey() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be filled before buildPipeline, which reads channels.get(0).
        channels = new ArrayList<>();
        channels.add(channel);
        settings = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {
        ScanNode tree = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tree.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag outerEnable = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), formatId(name));
        return SettingGroup.of(wifiModule, outerEnable, tree);
    }

    @Override
    public BaseDevice createSession(Transport socket) {
        ScanSession scanSess = new ScanSession(socket);
        scanSess.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        ConfigHolder dataHandler = ConfigFactory.create();
        dataHandler.gainCurve = new LevelOffsetTable();
        scanSess.setDataHandler(dataHandler);
        scanSess.probe = this;
        return scanSess;
    }

    @Override
    public Transport createTransport() {
        ProbeSession newSocket = new ProbeSession();
        newSocket.attachSocket(new SettingsTable());
        return newSocket;
    }

    /**
     * Only val counts: 0x81 gives +7, 0x83 gives -7, and anything else gives 0. band is ignored.
     * The ±7 equal gp.offsets[1] and [2] below.
     */
    public static class LevelOffsetTable implements GainCurve {

        @Override
        public float gainAt(int band, int val) {
            if (val == 0x81) return 7;
            if (val == 0x83) return -7;
            return 0;
        }
    }


    public ProbeChannel createDeviceEntry(String name) {
        String pathKey = name + "." + ProbeSettings.Mode.DEFAULT.toString();
        ProbeSettings.Mode.BUILD_IN_PA.toString();
        ProbeSettings chan = createChannel(pathKey);
        SettingGroup settingTree = chan.probeSettings;
        List<ProbeSettings> list = new ArrayList<>();
        list.add(chan);
        ScanNode wizard =
                new Settings2.BuildInPaOption(true, false, list, false);
        ItemGroup key = new ItemGroup();
        key.putStream(settingTree, ItemGroup.PresetKey.DEFAULT.toString());
        wizard.addChild(key);
        SettingGroup tree = SettingGroup.of(wizard);
        return new ProbeChannel(name, tree, chan);
    }

    /* Channel creation */
    public ProbeSettings createChannel(String key) {
        // create channel & probe
        ProfileBuilder.GeneralParams chan = new ProfileBuilder.GeneralParams();
        chan.limit = 100000;
        chan.angle = AngleMath.computeAngle(19.2f);
        chan.enabled = true;
        chan.degrees = 19.2f;
        chan.beams = 128;
        chan.samples = 512;
        // Each frequency is rate / divisor: 80e6 / {2, 4, 6, 8} = 40e6, 20e6, 13.33e6, 10e6.
        // Change rate, divisors and these together.
        chan.frequencies[0] = 40e6f;
        chan.frequencies[1] = 20e6f;
        chan.frequencies[2] = 1.3333333e7f;
        chan.frequencies[3] = 10e6f;
        chan.offsets[0] = 502;
        chan.offsets[1] = 502;
        chan.offsets[2] = 502;
        chan.offsets[3] = 502;
        chan.levels[0] = 10;
        chan.levels[1] = 20;
        chan.levels[2] = 30;
        chan.levels[3] = 40;
        chan.rate = 80e6f;
        chan.divisors[0] = 2;
        chan.divisors[1] = 4;
        chan.divisors[2] = 6;
        chan.divisors[3] = 8;
        chan.table = new TableBuilder(5).build();

        // GainParams
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        // One step, so only column 0 of gainTable is filled. altCount is 1 for the same reason in
        // altGainTable.
        gp.stepCount = 1;
        gp.gainTable[0][0] = 3;
        gp.gainTable[1][0] = 6;
        gp.gainTable[2][0] = 12;
        gp.gainTable[3][0] = 20;
        gp.altCount = 1;
        gp.altGainTable[0][0] = 3;
        gp.altGainTable[1][0] = 6;
        gp.altGainTable[2][0] = 12;
        gp.altGainTable[3][0] = 20;
        gp.minGain = 16;
        gp.maxGain = 20;
        gp.size = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;

        // BandParams
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.startBand = 0;
        bp.bandCount = 4;
        bp.bandGains[0] = 3;
        bp.bandGains[1] = 6;
        bp.bandGains[2] = 12;
        bp.bandGains[3] = 20;
        bp.passes = 10;
        bp.width = 16;
        // 512 / 2 = 256.
        bp.halfWidth = chan.samples / 2;
        bp.binCount = 16;
        bp.lineLength = 64;
        // depth equals the number of bandFrequencies entries set below (four).
        bp.depth = 4;
        bp.bandFrequencies[0] = 1000;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2500;
        bp.bandFrequencies[3] = 4000;
        bp.maxGain = 10;
        bp.blockSize = 16;
        bp.order = 5;
        bp.bandOffsets[0] = 0;
        bp.bandOffsets[1] = 7;
        bp.bandOffsets[2] = 12;
        bp.bandOffsets[3] = -7;
        bp.bandOffsets[4] = -12;
        bp.offsetCount = 4;
        bp.bandLevels[0] = 3;
        bp.bandLevels[1] = 6;
        bp.bandLevels[2] = 12;
        bp.bandLevels[3] = 20;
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
        bp.scale = 10;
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

        // BufferParams
        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.size = 256;
        bf.depth = 128;
        bf.pitch = 32;
        bf.width = 128;
        bf.stride = 32;

        PageFactory f = new PageFactory();
        f.general = chan;
        f.hasGeneral = true;
        f.gainParams = gp;
        f.hasGain = true;
        f.bandParams = bp;
        f.hasBands = true;
        f.bufferParams = bf;
        f.hasBuffer = true;

        ProbeSettings params = f.createPage(key);

        ScanNode node = params.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // A missing node or parent is skipped. A parent of any type other than FlagArraySetting
        // throws ClassCastException.
        if (node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageRenderer();

        ModeTable desc = new ModeTable();

        // MODE_B and MODE_BM use 256, matching bf.size, and 0. The other modes use the beam count
        // and 32.
        desc.add(ConfigNode.ImagingMode.MODE_B.toString(), chan.samples, 256, 0);
        desc.add(ConfigNode.ImagingMode.MODE_BM.toString(), chan.samples, 256, 0);
        desc.add(ConfigNode.ImagingMode.MODE_BC.toString(), chan.samples, chan.beams, 32);
        desc.add(ConfigNode.ImagingMode.MODE_BP.toString(), chan.samples, chan.beams, 32);
        desc.add(ConfigNode.ImagingMode.MODE_BD.toString(), chan.samples, chan.beams, 32);
        pipeline.source = desc;

        CaptureOptions cap = new CaptureOptions();
        cap.rxChannels = 2;
        cap.txChannels = 2;
        cap.configure(false, -1);

        cap.enabled = false;
        pipeline.sink = FilterAdapter.of(cap);
        LensProcessor cp = LensProcessor.of(cap);
        pipeline.camera = cp;

        FrameSplitter fs = new FrameSplitter();
        pipeline.output = fs;

        ByteSource rdr = new PassthroughReader();
        pipeline.filter = rdr;

        DelayScheduler mm = new DelayScheduler(1);
        pipeline.scanConverter = mm;

        // compounding
        BeaconSet pc = new BeaconSet();
        float[] wl = new float[4];
        // Same 7.7e5 as the SL-7C driver. The division runs in double and is then narrowed to
        // float: 40e6 gives 0.01925, 20e6 gives 0.0385, 13.33e6 gives 0.05775, 10e6 gives 0.077.
        int ifs = 770_000;
        for (int i = 0; i < 4; ++i)
            wl[i] = (float) ((double) ifs / chan.frequencies[i]);
        FilterChain comp = new FilterChain(chan.beams, chan.samples, chan.limit, chan.angle, 7, wl, .4f);

        // Uses bf.size (256) in place of the beam count. comp is added without a mode name, and
        // compPs is put only under MODE_B and MODE_BM.
        FilterChain compPs = new FilterChain(bf.size, chan.samples, chan.limit, chan.angle, 7, wl, .4f);

        pc.add(comp);
        pc.put(compPs, ConfigNode.ImagingMode.MODE_B.toString());
        pc.put(compPs, ConfigNode.ImagingMode.MODE_BM.toString());

        pipeline.compounder = pc;

        params.pipeline = pipeline;

        return params;
    }

    /**
     * readBlock only delegates to ByteSource, so blocks are read exactly as by the base class.
     */
    public static class PassthroughReader extends ByteSource {
        @Override
        public byte[] readBlock(ScanSession s, int sz) {
            return super.readBlock(s, sz);
        }
    }

}
