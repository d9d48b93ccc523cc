/*
 * Describes a single-channel probe device: the constructor derives its identity from a string,
 * builds one channel whose preset comes from buildProfile, then builds the settings tree around
 * that channel. buildProfile fills fixed general, gain and band parameter blocks, turns them into
 * a preset through a PageFactory and attaches an image-processing pipeline. createTransport and
 * createConnection give each connection an Ss6hProfile socket, a freshly built node tree and a
 * gain curve that offsets two columns. Order matters in the constructor: the id must be set before
 * the channel tag is made, and channels before buildTree.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-channel device whose id, variant and name all come from the given string.
 */
public class WifiProbeDevice4 extends ProbeBase {
    public WifiProbeDevice4(String id) {
        // For "x ab123" the space is at 1, so the id is "WAP123" and the variant is 'a'. A string
        // without a space reads from index 2 for the id and index 0 for the variant.
        int pos = id.indexOf(" ");
        this.id = ("WAP" + id.substring(pos + 3)).toUpperCase();
        this.model = "SS-6H";
        this.variant = id.charAt(pos + 1);
        this.name = id;
        // The tag joins the USB probe type, the id from getId() and the default transport kind
        // with dots, so this.id has to be assigned first; the same tag also names the preset mode.
        ProbeChannel channel = createProbeChannel(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // Must be filled before buildTree, which selects channels.get(0).
        this.channels = new ArrayList<>();
        this.channels.add(channel);
        this.tree = buildTree();
    }

    @Override
    public Transport createTransport() {
        // Every call returns a new session with its own Ss6hProfile socket.
        ProbeSession transport = new ProbeSession();
        transport.attachSocket(new Ss6hProfile());
        return transport;
    }

    @Override
    public SettingGroup buildTree() {
        // The count node wraps this.channels at index 0, the device's only channel.
        ScanNode node = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector chselector = new ChannelSelector();
        node.addChild(chselector);
        chselector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag trgate = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifimodule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name));
        // The group holds the Wi-Fi module, the flag gate and the channel node in that order.
        return SettingGroup.of(wifimodule, trgate, node);
    }

    /**
     * Fills the three parameter blocks, hands them to a PageFactory to build the preset for the
     * given mode, switches the compound option on and attaches a fresh pipeline; each call builds
     * new objects.
     */
    public ProbePreset buildProfile(String mode) {
        ProfileBuilder.GeneralSettings gparam = new ProfileBuilder.GeneralSettings();
        gparam.sampleRate = 60.0f;
        gparam.angle = 1.0471976f;
        gparam.enabled = false;
        gparam.width = 128;
        gparam.height = 512;
        // Each gain equals clockHz / ratios[i]: 40 MHz / 9, 16, 24 and 30. The two
        // tables must change together.
        gparam.gains[0] = 4.4444445E06f;
        gparam.gains[1] = 2500000.0f;
        gparam.gains[2] = 1666666.6f;
        gparam.gains[3] = 1333333.4f;
        gparam.delays[0] = 512;
        gparam.delays[1] = 512;
        gparam.delays[2] = 512;
        gparam.delays[3] = 512;
        // Each scale is ten times the ratio at the same index, for example 9 gives 90 and 30 gives
        // 300.
        gparam.scales[0] = 90.0f;
        gparam.scales[1] = 160.0f;
        gparam.scales[2] = 240.0f;
        gparam.scales[3] = 300.0f;
        gparam.clockHz = 4.0E7f;
        gparam.ratios[0] = 9;
        gparam.ratios[1] = 16;
        gparam.ratios[2] = 24;
        gparam.ratios[3] = 30;
        gparam.grayMap = new TableBuilder(5).build();
        ProfileBuilder.GainParams gaincon = new ProfileBuilder.GainParams();
        gaincon.startIndex = 1;
        gaincon.endIndex = 1;
        // Both gain tables use the same first-column values 20, 60, 100 and 140, which also appear
        // as the band levels and thresholds below.
        gaincon.primaryTable[0][0] = 20.0f;
        gaincon.primaryTable[1][0] = 60.0f;
        gaincon.primaryTable[2][0] = 100.0f;
        gaincon.primaryTable[3][0] = 140.0f;
        gaincon.tableCount = 1;
        gaincon.secondaryTable[0][0] = 20.0f;
        gaincon.secondaryTable[1][0] = 60.0f;
        gaincon.secondaryTable[2][0] = 100.0f;
        gaincon.secondaryTable[3][0] = 140.0f;
        gaincon.harmonicLow = 3.2f;
        gaincon.harmonicHigh = 5.0f;
        gaincon.variant = 1;
        gaincon.variantValues[0] = 0;
        ProfileBuilder.BandParams bdcal = new ProfileBuilder.BandParams();
        bdcal.minIndex = 1;
        bdcal.levelCount = 4;
        bdcal.levels[0] = 20.0f;
        bdcal.levels[1] = 60.0f;
        bdcal.levels[2] = 100.0f;
        bdcal.levels[3] = 140.0f;
        bdcal.spacing = 20;
        bdcal.minSpacing = 16;
        // Integer division: 512 * 2 / 5 is 1024 / 5, which gives 204, so this follows any change
        // to height.
        bdcal.midHeight = ((gparam.height * 2) / 5) + 0;
        bdcal.maxSpacing = 16;
        bdcal.maxLimit = 64;
        bdcal.sampleCount = 4;
        bdcal.frequencies[0] = 800;
        bdcal.frequencies[1] = 1250;
        bdcal.frequencies[2] = 1600;
        bdcal.frequencies[3] = 2500;
        bdcal.ratio = 2.5f;
        bdcal.tapCount = 16;
        bdcal.order = 3;
        // These offsets repeat the 0, 12, -12 pattern used for the angles further down.
        bdcal.offsets[0] = 0;
        bdcal.offsets[1] = 12;
        bdcal.offsets[2] = -12;
        bdcal.sideCount = 4;
        bdcal.thresholds[0] = 20;
        bdcal.thresholds[1] = 60;
        bdcal.thresholds[2] = 100;
        bdcal.thresholds[3] = 140;
        bdcal.bandCount = 4;
        bdcal.bandFrequencies[0] = 1250;
        bdcal.bandFrequencies[1] = 1600;
        bdcal.bandFrequencies[2] = 2000;
        bdcal.bandFrequencies[3] = 2500;
        bdcal.bandDivider = 8;
        bdcal.gainScale = 2.5f;
        bdcal.weightCount = 3;
        bdcal.angles[0] = 0;
        bdcal.angles[1] = 12;
        bdcal.angles[2] = -12;
        bdcal.phaseCount = 3;
        bdcal.tones[0] = 255;
        bdcal.tones[1] = 128;
        bdcal.tones[2] = 64;
        bdcal.enabledA = true;
        bdcal.enabledB = true;
        ProfileBuilder builder = new PageFactory();
        builder.core = gparam;
        builder.flagB = true;
        builder.shortSettings = gaincon;
        builder.simpleMode = true;
        builder.longSettings = bdcal;
        builder.fullMode = true;
        // The mode string comes from the caller; createProbeChannel passes the channel tag plus
        // the default preset mode.
        ProbePreset preset = builder.createPage(mode);
        // compound imaging is switched on by default
        ScanNode opt = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // If the compound setting is absent or has no parent nothing changes; otherwise its parent
        // is expected to be a flag array setting.
        if (opt != null && opt.getParent() != null) {
            ((SettingTypes.FlagArraySetting) opt.getParent()).setActive(true);
        }
        ImageProcessor proc = new ImageRenderer();
        // The source table is sized from the profile's own height and width, 512 by 128, with 32
        // as the third argument.
        proc.source = ModeTable.create(gparam.height, gparam.width, 32);
        CaptureOptions infocus = new CaptureOptions();
        infocus.rows = 2;
        infocus.cols = 2;
        // The same capture options object feeds both the sink and the camera, so settings made
        // here reach both.
        infocus.configure(false, -1);
        infocus.enabled = false;
        proc.sink = FilterAdapter.of(infocus);
        proc.camera = LensProcessor.of(infocus);
        proc.output = new FrameSplitter();
        proc.filter = new PassthroughFrameBuilder();
        proc.scanConverter = new DelayScheduler(0);
        preset.pipeline = proc;
        return preset;
    }

    public ProbeChannel createProbeChannel(String tag) {
        // Builds one preset, wraps it in a built-in option node holding a single preset list, and
        // returns a channel pairing the tag, that config group and the preset.
        ProbePreset chan = buildProfile(tag + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup c = chan.probeSettings;
        List<ProbePreset> chanlist = new ArrayList<>();
        chanlist.add(chan);
        ScanNode pasetup = new Settings2.BuildInPaOption(true, false, chanlist, false);
        ItemGroup ig = new ItemGroup();
        // The preset's settings are stored in the item group under the default preset key, so
        // lookups by that key reach them.
        ig.putStream(c, ItemGroup.PresetKey.DEFAULT.toString());
        pasetup.addChild(ig);
        SettingGroup con = SettingGroup.of(pasetup);
        return new ProbeChannel(tag, con, chan);
    }

    @Override
    public BaseDevice createConnection(Transport conn) {
        ScanSession sess = new ScanSession(conn);
        // Each session gets a fresh tree rather than sharing this.tree.
        sess.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder hubcfg = ConfigHolder.create();
        hubcfg.gainCurve = new OffsetTable();
        sess.setDataHandler(hubcfg);
        sess.setState(this);
        return sess;
    }

    // fixed offsets for columns 129 and 131
    public static class OffsetTable implements GainCurve {
        @Override
        public float gainAt(int row, int col) {
            if (col == 129) {
                return 7.0f;
            }
            if (col == 131) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    public static class PassthroughFrameBuilder extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession sess, int fid) {
            return super.buildPacket(sess, fid);
        }
    }
}
