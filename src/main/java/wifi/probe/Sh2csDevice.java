/*
 * Defines the SH-2CS probe. The constructor derives the id and variant from the name, then builds
 * one default-transport channel through createDeviceEntry, which calls createChannel. Next it
 * builds the settings tree from that channel. createChannel fills the general, gain, band and
 * buffer parameter objects and turns them into a preset through PageFactory, then attaches an
 * imaging pipeline to the preset. createConnection builds a ScanSession on a given transport, with
 * a fresh tree from buildTree and a data handler whose gain curve is LevelOffsetTable.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class Sh2csDevice extends ProbeBase {

    public Sh2csDevice(String name) {
        // The name needs a space followed by at least two characters. For example, "SH-2CS A-xy9"
        // has its space at 6, so the variant is 'A' (index 7) and the id is "WHP" + "xy9"
        // upper-cased, giving "WHPXY9". With no space, c is -1, so the id starts at index 2 and
        // the variant is the first character.
        int c = name.indexOf(" ");
        id = ("WHP" + name.substring(c + 3)).toUpperCase();
        model = "SH-2CS";
        variant = name.charAt(c + 1);
        this.name = name;

        // The key joins the probe type, the id and the transport kind with dots. createDeviceEntry
        // appends one more dotted part for the preset mode.
        ProbeChannel channel = createDeviceEntry(
                ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." +
                        ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be filled before buildTree, which reads channels.get(0).
        channels = new ArrayList<>();
        channels.add(channel);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The root is built over the whole channels list, but only channel 0's settings are
        // registered in the selector, under the TRANS_DEFAULT key.
        ScanNode tree = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tree.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag outerEnable = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name));
        // The group holds, in order, the WiFi module node, the enable flag and the channel root.
        return SettingGroup.of(wifiModule, outerEnable, tree);
    }

    @Override
    public BaseDevice createConnection(Transport socket) {
        ScanSession scanSess = new ScanSession(socket);
        // buildTree runs again here, so each connection gets its own node objects rather than the
        // tree stored by the constructor.
        scanSess.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder dataHandler = ConfigHolder.create();
        dataHandler.gainCurve = new LevelOffsetTable();
        scanSess.setDataHandler(dataHandler);
        // setState runs only after the node tree and the data handler are in place.
        scanSess.setState(this);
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
     * The ±7 equal gp.variantValues[1] and [2] below.
     */
    public static class LevelOffsetTable implements GainCurve {

        @Override
        public float gainAt(int band, int val) {
            // For example, gainAt(3, 0x81) returns 7 and gainAt(3, 0x82) returns 0.
            if (val == 0x81) return 7;
            if (val == 0x83) return -7;
            return 0;
        }
    }


    /**
     * The returned channel carries the given name, a tree with a BuildInPaOption over a one-preset
     * list, and the preset itself. The preset's settings sit under the DEFAULT item key.
     */
    public ProbeChannel createDeviceEntry(String name) {
        String pathKey = name + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset chan = createChannel(pathKey);
        SettingGroup settingTree = chan.probeSettings;
        List<ProbePreset> list = new ArrayList<>();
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
    public ProbePreset createChannel(String key) {
        // create channel & probe
        ProfileBuilder.GeneralSettings chan = new ProfileBuilder.GeneralSettings();
        chan.sampleRate = 100000;
        // The angle is computed from 19.2, the same value as txFrequency, so change both together.
        chan.angle = AngleMath.computeAngle(19.2f);
        chan.enabled = true;
        chan.txFrequency = 19.2f;
        chan.width = 128;
        chan.height = 512;
        // Each gain is clockHz / ratio: 80e6 / {2, 4, 6, 8} = 40e6, 20e6, 13.33e6, 10e6.
        // Change clockHz, ratios and these together.
        chan.gains[0] = 40e6f;
        chan.gains[1] = 20e6f;
        chan.gains[2] = 1.3333333e7f;
        chan.gains[3] = 10e6f;
        chan.delays[0] = 502;
        chan.delays[1] = 502;
        chan.delays[2] = 502;
        chan.delays[3] = 502;
        chan.scales[0] = 10;
        chan.scales[1] = 20;
        chan.scales[2] = 30;
        chan.scales[3] = 40;
        chan.clockHz = 80e6f;
        chan.ratios[0] = 2;
        chan.ratios[1] = 4;
        chan.ratios[2] = 6;
        chan.ratios[3] = 8;
        chan.grayMap = new TableBuilder(5).build();

        // GainParams
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        // One step, so only column 0 of primaryTable is filled. tableCount is 1 for the same reason in
        // secondaryTable.
        gp.endIndex = 1;
        // The four values 3, 6, 12, 20 also appear in secondaryTable, bp.levels and bp.thresholds.
        // Keep all four sets in step.
        gp.primaryTable[0][0] = 3;
        gp.primaryTable[1][0] = 6;
        gp.primaryTable[2][0] = 12;
        gp.primaryTable[3][0] = 20;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 3;
        gp.secondaryTable[1][0] = 6;
        gp.secondaryTable[2][0] = 12;
        gp.secondaryTable[3][0] = 20;
        gp.harmonicLow = 16;
        gp.harmonicHigh = 20;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;

        // BandParams
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        // levelCount matches the four levels set below.
        bp.levelCount = 4;
        bp.levels[0] = 3;
        bp.levels[1] = 6;
        bp.levels[2] = 12;
        bp.levels[3] = 20;
        bp.spacing = 10;
        bp.minSpacing = 16;
        // With height 512, midHeight is 256.
        bp.midHeight = chan.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        // sampleCount equals the number of frequencies entries set below (four).
        bp.sampleCount = 4;
        bp.frequencies[0] = 1000;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 2500;
        bp.frequencies[3] = 4000;
        bp.ratio = 10;
        bp.tapCount = 16;
        bp.order = 5;
        // The same five values are repeated in bp.angles, and weightCount is 5 to match.
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;
        // sideCount matches the four thresholds set below.
        bp.sideCount = 4;
        bp.thresholds[0] = 3;
        bp.thresholds[1] = 6;
        bp.thresholds[2] = 12;
        bp.thresholds[3] = 20;
        bp.bandDivider = 8;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 2500;
        bp.bandFrequencies[5] = 4000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;
        // bandCount matches the eight bandFrequencies entries above.
        bp.bandCount = 8;
        bp.gainScale = 10;
        bp.weightCount = 5;
        bp.angles[0] = 0;
        bp.angles[1] = 7;
        bp.angles[2] = 12;
        bp.angles[3] = -7;
        bp.angles[4] = -12;
        // phaseCount matches the three tones set below.
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        // BufferParams
        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.a = 256;
        bf.b = 128;
        bf.c = 32;
        bf.d = 128;
        bf.e = 32;

        PageFactory f = new PageFactory();
        f.core = chan;
        f.extendedMode = true;
        f.shortSettings = gp;
        f.simpleMode = true;
        f.longSettings = bp;
        f.fullMode = true;
        f.extraSettings = bf;
        f.omitBase = true;

        // The flags and parameter objects set on the factory above decide what settings the preset
        // gets.
        ProbePreset params = f.createPage(key);

        // If the COMPOUND node is present and has a parent, that parent is treated as a
        // FlagArraySetting and switched on. Without either one, nothing changes.
        ScanNode node = params.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            ((SettingTypes.FlagArraySetting) node.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageRenderer();

        ModeTable desc = new ModeTable();

        // MODE_B and MODE_BM use 256, matching bf.a, and 0. The other modes use the beam count
        // and 32.
        desc.addMode(ConfigNode.ImagingMode.MODE_B.toString(), chan.height, 256, 0);
        desc.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), chan.height, 256, 0);
        desc.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), chan.height, chan.width, 32);
        desc.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), chan.height, chan.width, 32);
        desc.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), chan.height, chan.width, 32);
        pipeline.source = desc;

        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 2;
        cap.configure(false, -1);

        // This is assigned after configure, so the final value is false.
        cap.enabled = false;
        pipeline.sink = FilterAdapter.of(cap);
        // The sink and the camera are built from the same cap object.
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
        int ifs = 770_000;
        for (int i = 0; i < 4; ++i)
            wl[i] = (float) ((double) ifs / chan.gains[i]);
        // It is built with the beam count 128, height 512, the channel's sample rate and angle, 7,
        // the four wl values and 0.4.
        FilterChain comp = new FilterChain(chan.width, chan.height, chan.sampleRate, chan.angle, 7, wl, .4f);

        // Uses bf.a (256) in place of the beam count. comp is added without a mode name, and
        // compPs is put only under MODE_B and MODE_BM.
        FilterChain compPs = new FilterChain(bf.a, chan.height, chan.sampleRate, chan.angle, 7, wl, .4f);

        pc.add(comp);
        pc.put(compPs, ConfigNode.ImagingMode.MODE_B.toString());
        pc.put(compPs, ConfigNode.ImagingMode.MODE_BM.toString());

        pipeline.compounder = pc;

        // The pipeline is stored on the preset that createPage produced, and createDeviceEntry
        // receives that same preset.
        params.pipeline = pipeline;

        return params;
    }

    /**
     * buildPacket only delegates to ByteSource, so blocks are read exactly as by the base class.
     */
    public static class PassthroughReader extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession s, int sz) {
            return super.buildPacket(s, sz);
        }
    }

}
