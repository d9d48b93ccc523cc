/*
 * Builds a Wi-Fi probe device with one channel that holds two presets, a default stream and a
 * preview stream, and a setting tree over that channel. The constructor parses the name into id
 * and variant, builds the channel through buildDualBinding, stores it in channels and only then
 * calls buildTree, which reads channels.get(0). Each preset is filled in through a PageFactory and
 * then given an ImageProcessor pipeline. createConnection wraps a Transport in a ScanSession that
 * has its own freshly built node tree and a ConfigHolder using GainTableB. FrameEncoder and
 * GainTableB are the packet builder and gain curve plugged into those paths.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares no fields of its own: id, model, variant, name, channels and tree are inherited from
 * ProbeBase and assigned in the constructor.
 */
public class UsDevice extends ProbeBase {

    /**
     * Same parsing as above: at least two characters must follow the first space. For example, "ab
     * X1234" gives variant 'X' and id "USC234".
     */
    public UsDevice(String name) {
        // Only the first space counts. For example, "ab x12ab" gives suffix 3, the substring from
        // index 5 is "2ab", and id becomes "USC2AB".
        int spaceIdx = name.indexOf(" ");
        int suffix = spaceIdx + 1;
        String display = "USC" + name.substring(suffix + 2);
        id = display.toUpperCase();
        model = "US-1H";
        // variant is taken before uppercasing, so "ab x12ab" keeps 'x' as a lowercase variant
        // while the id is uppercased.
        variant = name.charAt(suffix);
        this.name = name;

        // The channel key joins the probe type, getId() and the transport kind with dots.
        // buildDualBinding then appends one mode name per preset to this key.
        ProbeChannel channel = buildDualBinding(
            ProbeType.PROBE_WIFI.toString()
                + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT
        );

        // channels must be filled before buildTree runs, because buildTree reads channels.get(0).
        channels = new ArrayList<>();
        channels.add(channel);

        // The tree is kept on the instance, but createConnection builds its own tree for each
        // session.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The option node receives the channels list itself, not a copy made here, with 0 as its
        // last argument.
        ScanNode tx = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector sel = new ChannelSelector();
        tx.addChild(sel);

        String channelKey = ChannelSelector.ChannelType.TRANS_DEFAULT.toString();
        // Binds the settings of the only channel under the TRANS_DEFAULT key. An empty channels
        // list would make get(0) throw IndexOutOfBoundsException.
        sel.putStream(channels.get(0).settings, channelKey);

        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);

        // The Wi-Fi module node is tagged with probeTag(this.name), so name must already be set
        // when buildTree runs.
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(
            true, false,
            ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
            probeTag(this.name)
        );

        // The group holds three children in this order: Wi-Fi module, live option and transducer
        // option.
        SettingGroup group = SettingGroup.of(wifi, live, tx);
        return group;
    }

    @Override
    public BaseDevice createConnection(Transport proxy) {
        // Builds new option nodes for every session instead of reusing tree. The bound
        // channel settings still come from channels.
        ScanSession session = new ScanSession(proxy);
        SettingGroup group = buildTree();
        NodeRegistry tree = NodeRegistry.fromTree(group);
        session.setNodeTree(tree);

        // Each session gets its own ConfigHolder, and GainTableB sets the gain curve used for its
        // data.
        ConfigHolder holder = ConfigHolder.create();
        holder.gainCurve = new GainTableB();
        session.setDataHandler(holder);
        // The session state is this device, so sessions opened from the same device share its
        // channels and presets.
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Builds the preview preset for the BUILD_IN_PA id that buildDualBinding passes in. Compared
     * with buildStream, it uses a wider angle, sampleRate 0, a different gain ladder, flatter gain
     * tables, capture turned on and DelayScheduler(0).
     */
    public ProbePreset buildPreviewStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.sampleRate = 0;
            // 80 degrees is converted to radians: 80 × π / 180 ≈ 1.396.
            g.angle = (float) ((Math.PI / 180) * 80.0d);
            g.enabled = false;
            g.width = 128;
            g.height = 512;

            // Each gains entry is clockHz divided by the matching ratios entry: 40 MHz / 9, 13, 16
            // and 20 gives 4.44, 3.08, 2.5 and 2 MHz.
            g.gains[0] = 4444444.5f;
            g.gains[1] = 3076923.0f;
            g.gains[2] = 2500000.0f;
            g.gains[3] = 2000000.0f;

            g.delays[0] = 512;
            g.delays[1] = 512;
            g.delays[2] = 512;
            g.delays[3] = 512;

            // Each scales entry is 10 times the matching ratios entry: 9, 13, 16 and 20 give 90,
            // 130, 160 and 200.
            g.scales[0] = 90.0f;
            g.scales[1] = 130.0f;
            g.scales[2] = 160.0f;
            g.scales[3] = 200.0f;

            g.clockHz = 40000000.0f;

            g.ratios[0] = 9;
            g.ratios[1] = 13;
            g.ratios[2] = 16;
            g.ratios[3] = 20;

            // Copies 256 entries into the existing g.grayMap array instead of replacing the reference.
            // Both arrays need at least 256 entries, or arraycopy throws IndexOutOfBoundsException.
            int[] tab = new TableBuilder(5).build();
            System.arraycopy(tab, 0, g.grayMap, 0, 256);

            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            gp.startIndex = 1;
            gp.endIndex = 1;
            // Only column 0 of each of the four rows is filled, which agrees with tableCount 1
            // below.
            gp.primaryTable[0][0] = 50.0f;
            gp.primaryTable[1][0] = 50.0f;
            gp.primaryTable[2][0] = 80.0f;
            gp.primaryTable[3][0] = 80.0f;
            gp.tableCount = 1;
            gp.secondaryTable[0][0] = 50.0f;
            gp.secondaryTable[1][0] = 50.0f;
            gp.secondaryTable[2][0] = 80.0f;
            gp.secondaryTable[3][0] = 80.0f;
            gp.variant = 1;
            gp.harmonicLow = 3.6f;
            gp.harmonicHigh = 4.0f;

            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.minIndex = 1;
            bp.levelCount = 4;
            bp.levels[0] = 50.0f;
            bp.levels[1] = 50.0f;
            bp.levels[2] = 80.0f;
            bp.levels[3] = 80.0f;
            bp.spacing = 20;
            bp.minSpacing = 16;
            // Integer division: 512 × 2 = 1024, and 1024 / 5 = 204, with the remainder dropped.
            bp.midHeight = (g.height * 2) / 5;
            bp.maxSpacing = 16;
            bp.maxLimit = 64;
            bp.sampleCount = 4;
            bp.frequencies[0] = 2500;
            bp.frequencies[1] = 3200;
            bp.frequencies[2] = 4000;
            bp.frequencies[3] = 5000;
            bp.ratio = 2.5f;
            bp.tapCount = 16;
            bp.order = 1;
            bp.offsets[0] = 0;
            bp.sideCount = 4;
            bp.thresholds[0] = 50;
            bp.thresholds[1] = 50;
            bp.thresholds[2] = 80;
            bp.thresholds[3] = 80;
            bp.bandCount = 4;
            bp.bandFrequencies[0] = 2000;
            bp.bandFrequencies[1] = 2500;
            bp.bandFrequencies[2] = 3200;
            bp.bandFrequencies[3] = 4000;
            bp.bandDivider = 8;
            bp.gainScale = 2.5f;
            bp.weightCount = 1;
            bp.angles[0] = 0;
            bp.phaseCount = 3;
            bp.tones[0] = 255;
            bp.tones[1] = 128;
            bp.tones[2] = 64;
            bp.enabledA = true;
            bp.enabledB = true;
            // The ProfileBuilder fields must all be set before createPage runs, since the page is
            // built from them at that call. The returned preset is then given its pipeline.
            ProfileBuilder builder = new PageFactory();
            builder.core = g;
            builder.flagB = true;
            builder.shortSettings = gp;
            builder.simpleMode = true;
            builder.longSettings = bp;
            builder.fullMode = true;
            preset = builder.createPage(string);
            ImageProcessor pipeline = new ImageProcessor();
            // The pipeline source uses a single mode table sized by height 512 and width 128, with
            // 32 as its third argument.
            pipeline.source = ModeTable.create(g.height, g.width, 32);
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.rows = 2;
            captureOpts.cols = 3;
            captureOpts.mode = 1;
            // Unlike buildStream, this preset turns capture on: cols 3, mode 1,
            // configure(true, 24).
            captureOpts.configure(true, 24);
            captureOpts.enabled = true;
            pipeline.sink = FilterAdapter.of(captureOpts);
            pipeline.camera = LensProcessor.of(captureOpts);
            pipeline.output = new FrameSplitter();
            // FrameEncoder adds the zoom limit to the control bits, where WlpDevice uses a plain
            // ControlPacketBuilder.
            pipeline.filter = new FrameEncoder();
            // The scheduler gets 0 here and 1 in buildStream.
            pipeline.scanConverter = new DelayScheduler(0);
            preset.pipeline = pipeline;
        }
        return preset;
    }

    /**
     * Builds the channel for the given key. It makes the default preset from key + "." + DEFAULT
     * and the preview preset from key + "." + BUILD_IN_PA, lists them in that order, and maps each
     * preset's probeSettings under the matching ItemGroup key.
     */
    public ProbeChannel buildDualBinding(String string) {
        ProbePreset f0;
        ProbePreset preset1;
        String pid0 = string + "." + ProbePreset.Mode.DEFAULT;
        String pid1 = string + "." + ProbePreset.Mode.BUILD_IN_PA;
        // Both presets are built fresh on every call. The ProbeChannel receives the same two
        // instances that the option node lists.
        f0 = buildStream(pid0);
        preset1 = buildPreviewStream(pid1);
        SettingGroup tp0 = f0.probeSettings;
        SettingGroup tp1 = preset1.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(f0);
        presets.add(preset1);
        // The first argument here is true, where the single-preset WlpDevice.buildChannel passes
        // false.
        ScanNode preset = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemNode = new ItemGroup();
        itemNode.putStream(tp0, ItemGroup.PresetKey.DEFAULT.toString());
        itemNode.putStream(tp1, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        preset.addChild(itemNode);
        SettingGroup group = SettingGroup.of(preset);
        // The channel keeps the key, the option group and both presets, with the default preset
        // first.
        ProbeChannel chan = new ProbeChannel(string, group, f0, preset1);
        return chan;
    }

    /**
     * Builds the default preset. Its angle is 60 degrees, about 1.047 radians. It also uses a
     * sample rate of 60, capture turned off and DelayScheduler(1).
     */
    public ProbePreset buildStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.sampleRate = 60.0f;
            g.angle = (float) ((Math.PI / 180) * 60.0d);
            g.enabled = false;
            g.width = 128;
            g.height = 512;

            g.gains[0] = 4444444.5f;
            g.gains[1] = 2500000.0f;
            g.gains[2] = 1666666.6f;
            g.gains[3] = 1311475.4f;

            g.delays[0] = 512;
            g.delays[1] = 512;
            g.delays[2] = 512;
            g.delays[3] = 512;

            g.scales[0] = 90.0f;
            g.scales[1] = 160.0f;
            g.scales[2] = 240.0f;
            g.scales[3] = 305.0f;

            g.clockHz = 40000000.0f;

            // The scales entries are again 10 times the ratios entries, except the last: 9, 16 and
            // 24 give 90, 160 and 240, and 31 pairs with 305.
            g.ratios[0] = 9;
            g.ratios[1] = 16;
            g.ratios[2] = 24;
            g.ratios[3] = 31;

            int[] tab = new TableBuilder(5).build();
            System.arraycopy(tab, 0, g.grayMap, 0, 256);

            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            gp.startIndex = 1;
            gp.endIndex = 1;
            // The gain tables rise in four steps, from 20 to 100 in the primary table and from 40
            // to 100 in the secondary table. Only column 0 is used, so tableCount stays 1.
            gp.primaryTable[0][0] = 20.0f;
            gp.primaryTable[1][0] = 50.0f;
            gp.primaryTable[2][0] = 70.0f;
            gp.primaryTable[3][0] = 100.0f;
            gp.tableCount = 1;
            gp.secondaryTable[0][0] = 40.0f;
            gp.secondaryTable[1][0] = 60.0f;
            gp.secondaryTable[2][0] = 80.0f;
            gp.secondaryTable[3][0] = 100.0f;
            gp.variant = 1;
            gp.harmonicLow = 3.2f;
            gp.harmonicHigh = 4.0f;

            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.minIndex = 1;
            bp.levelCount = 4;
            bp.levels[0] = 30.0f;
            bp.levels[1] = 60.0f;
            bp.levels[2] = 80.0f;
            bp.levels[3] = 100.0f;
            bp.spacing = 20;
            bp.minSpacing = 16;
            // midHeight is 204, the same integer result as in buildPreviewStream.
            bp.midHeight = (g.height * 2) / 5;
            bp.maxSpacing = 16;
            bp.maxLimit = 64;
            bp.sampleCount = 4;
            bp.frequencies[0] = 1250;
            bp.frequencies[1] = 1600;
            bp.frequencies[2] = 2500;
            bp.frequencies[3] = 3200;
            bp.ratio = 2.5f;
            bp.tapCount = 16;
            bp.order = 1;
            bp.offsets[0] = 0;
            bp.sideCount = 4;
            bp.thresholds[0] = 30;
            bp.thresholds[1] = 60;
            bp.thresholds[2] = 80;
            bp.thresholds[3] = 100;
            bp.bandCount = 4;
            bp.bandFrequencies[0] = 1250;
            bp.bandFrequencies[1] = 1600;
            bp.bandFrequencies[2] = 2000;
            bp.bandFrequencies[3] = 2500;
            bp.bandDivider = 8;
            bp.gainScale = 2.5f;
            bp.weightCount = 1;
            bp.angles[0] = 0;
            bp.phaseCount = 3;
            bp.tones[0] = 255;
            bp.tones[1] = 128;
            bp.tones[2] = 64;
            bp.enabledA = true;
            bp.enabledB = true;
            ProfileBuilder builder = new PageFactory();
            builder.core = g;
            builder.flagB = true;
            builder.shortSettings = gp;
            builder.simpleMode = true;
            builder.longSettings = bp;
            builder.fullMode = true;
            preset = builder.createPage(string);
            ImageProcessor pipeline = new ImageProcessor();
            pipeline.source = ModeTable.create(g.height, g.width, 32);
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.rows = 2;
            captureOpts.cols = 2;
            // Capture is configured off with -1 and left disabled. The grid is 2 by 2 here instead
            // of the preview's 2 by 3.
            captureOpts.configure(false, -1);
            captureOpts.enabled = false;
            pipeline.sink = FilterAdapter.of(captureOpts);
            pipeline.camera = LensProcessor.of(captureOpts);
            pipeline.output = new FrameSplitter();
            pipeline.filter = new FrameEncoder();
            pipeline.scanConverter = new DelayScheduler(1);
            preset.pipeline = pipeline;
        }
        return preset;
    }

    /**
     * Extends the base control packet to eight bytes and ORs the session's zoom limit into byte 4.
     */
    public static class FrameEncoder extends ControlPacketBuilder {

        @Override
        public byte[] buildControlBits(ScanSession session, boolean gammaEnabled) {
            // The base packet is copied into a fresh 8-byte array, so any byte past the base
            // length stays 0. A base longer than 8 bytes makes the loop throw
            // ArrayIndexOutOfBoundsException.
            byte[] base = super.buildControlBits(session, gammaEnabled);
            byte[] bits = new byte[8];
            for (int i = 0; i < base.length; i++) {
                bits[i] = base[i];
            }
            // merge the zoom limit into byte 4
            Settings2.ZoomOption zoom = (Settings2.ZoomOption) session.lookupNode(ConfigNode.ParamKey.ZOOM.toString());
            // Only the low 8 bits of the limit are kept and ORed in, so existing bits in byte 4
            // are preserved. For example, byte 0x10 with limit 0x105 gives 0x15. A null lookup
            // result throws NullPointerException.
            bits[4] = (byte) (bits[4] | (zoom.getLimit() & 0xff));
            return bits;
        }
    }

    public static class GainTableB implements GainCurve {

        @Override
        public float gainAt(int depth, int line) {
            if (line == 0x81) return 7.0f;
            if (line == 0x83) return -7.0f;
            return 0.0f;
        }
    }
}
