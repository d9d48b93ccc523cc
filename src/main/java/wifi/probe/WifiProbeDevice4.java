package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.probe.Decoder;

/**
 * Single-channel device whose name, band and id all come from the id string.
 */
public class WifiProbeDevice4 extends ProbeBase {
    public WifiProbeDevice4(String id) {
        // For id "x ab123" the space is at 1, so the name is "WAP123" and the band is 'a'. An id
        // without a space reads from index 2 for the name and index 0 for the band.
        int pos = id.indexOf(" ");
        this.name = ("WAP" + id.substring(pos + 3)).toUpperCase();
        this.model = "SS-6H";
        this.band = id.charAt(pos + 1);
        this.id = id;
        ProbeChannel channel = createProbeChannel(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getModel() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // Must be filled before createStage, which selects channels.get(0).
        this.channels = new ArrayList<>();
        this.channels.add(channel);
        this.profile = createStage();
    }

    @Override
    public Transport createTransport() {
        ProbeSession transport = new ProbeSession();
        transport.attachSocket(new Ss6hProfile());
        return transport;
    }

    @Override
    public SettingGroup createStage() {
        ScanNode node = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector chselector = new ChannelSelector();
        node.addChild(chselector);
        chselector.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag trgate = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifimodule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.normalize(this.id));
        return SettingGroup.of(wifimodule, trgate, node);
    }

    public ProbePreset buildProfile(String mode) {
        ProfileBuilder.GeneralSettings gparam = new ProfileBuilder.GeneralSettings();
        gparam.frameRate = 60.0f;
        // 60 degrees in radians.
        gparam.sectorAngle = 1.0471976f;
        gparam.interleaved = false;
        gparam.lineCount = 128;
        gparam.sampleCount = 512;
        // Each frequency equals clockRate / pulseCounts[i]: 40 MHz / 9, 16, 24 and 30. The two
        // tables must change together.
        gparam.txFrequencies[0] = 4.4444445E06f;
        gparam.txFrequencies[1] = 2500000.0f;
        gparam.txFrequencies[2] = 1666666.6f;
        gparam.txFrequencies[3] = 1333333.4f;
        gparam.txCounts[0] = 512;
        gparam.txCounts[1] = 512;
        gparam.txCounts[2] = 512;
        gparam.txCounts[3] = 512;
        gparam.txDepths[0] = 90.0f;
        gparam.txDepths[1] = 160.0f;
        gparam.txDepths[2] = 240.0f;
        gparam.txDepths[3] = 300.0f;
        gparam.clockRate = 4.0E7f;
        gparam.pulseCounts[0] = 9;
        gparam.pulseCounts[1] = 16;
        gparam.pulseCounts[2] = 24;
        gparam.pulseCounts[3] = 30;
        gparam.timingTable = new TableBuilder(5).build();
        ProfileBuilder.GainParams gaincon = new ProfileBuilder.GainParams();
        gaincon.rows = 1;
        gaincon.cols = 1;
        gaincon.rowThresholds[0][0] = 20.0f;
        gaincon.rowThresholds[1][0] = 60.0f;
        gaincon.rowThresholds[2][0] = 100.0f;
        gaincon.rowThresholds[3][0] = 140.0f;
        gaincon.rowCount = 1;
        gaincon.colThresholds[0][0] = 20.0f;
        gaincon.colThresholds[1][0] = 60.0f;
        gaincon.colThresholds[2][0] = 100.0f;
        gaincon.colThresholds[3][0] = 140.0f;
        gaincon.ratioA = 3.2f;
        gaincon.ratioB = 5.0f;
        gaincon.gainMode = 1;
        gaincon.gainIndices[0] = 0;
        ProfileBuilder.BandParams bdcal = new ProfileBuilder.BandParams();
        bdcal.mode = 1;
        bdcal.channels = 4;
        bdcal.thresholds[0] = 20.0f;
        bdcal.thresholds[1] = 60.0f;
        bdcal.thresholds[2] = 100.0f;
        bdcal.thresholds[3] = 140.0f;
        bdcal.blockSize = 20;
        bdcal.sampleWidth = 16;
        // Integer division: 512 * 2 / 5 = 204.
        bdcal.frameLimit = ((gparam.sampleCount * 2) / 5) + 0;
        bdcal.bandIndex = 16;
        bdcal.bandSpan = 64;
        bdcal.bandStep = 4;
        bdcal.bandFreqs[0] = 800;
        bdcal.bandFreqs[1] = 1250;
        bdcal.bandFreqs[2] = 1600;
        bdcal.bandFreqs[3] = 2500;
        bdcal.bandScale = 2.5f;
        bdcal.bandCount = 16;
        bdcal.bandOrder = 3;
        bdcal.bandOffsets[0] = 0;
        bdcal.bandOffsets[1] = 12;
        bdcal.bandOffsets[2] = -12;
        bdcal.filterOrder = 4;
        bdcal.filterThresholds[0] = 20.0f;
        bdcal.filterThresholds[1] = 60.0f;
        bdcal.filterThresholds[2] = 100.0f;
        bdcal.filterThresholds[3] = 140.0f;
        bdcal.filterStep = 4;
        bdcal.filterFreqs[0] = 1250;
        bdcal.filterFreqs[1] = 1600;
        bdcal.filterFreqs[2] = 2000;
        bdcal.filterFreqs[3] = 2500;
        bdcal.filterSpan = 8;
        bdcal.filterScale = 2.5f;
        bdcal.filterOrder2 = 3;
        bdcal.filterOffsets[0] = 0;
        bdcal.filterOffsets[1] = 12;
        bdcal.filterOffsets[2] = -12;
        bdcal.filterCount = 3;
        bdcal.filterLimits[0] = 255;
        bdcal.filterLimits[1] = 128;
        bdcal.filterLimits[2] = 64;
        bdcal.bandEnabled = true;
        bdcal.bandActive = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gparam;
        builder.generalSet = true;
        builder.gain = gaincon;
        builder.gainSet = true;
        builder.band = bdcal;
        builder.bandSet = true;
        ProbePreset preset = builder.build(mode);
        // compound imaging is switched on by default
        ScanNode opt = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (opt != null && opt.getParent() != null) {
            ((SettingTypes.FlagArraySetting) opt.getParent()).setActive(true);
        }
        ImageProcessor proc = new ImageRenderer();
        proc.source = ModeTable.create(gparam.sampleCount, gparam.lineCount, 32);
        CaptureOptions infocus = new CaptureOptions();
        infocus.rows = 2;
        infocus.cols = 2;
        infocus.setOrientation(false, -1);
        infocus.interleaved = false;
        proc.sink = FilterAdapter.of(infocus);
        proc.camera = LensProcessor.of(infocus);
        proc.output = new FrameSplitter();
        proc.filter = new PassthroughFrameBuilder();
        proc.scanConverter = new Decoder(0);
        preset.pipeline = proc;
        return preset;
    }

    public ProbeChannel createProbeChannel(String tag) {
        // The mode key is the channel tag followed by ".DEFAULT".
        ProbePreset chan = buildProfile(tag + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup c = chan.probeSettings;
        List<ProbePreset> chanlist = new ArrayList<>();
        chanlist.add(chan);
        ScanNode pasetup = new Settings2.BuildInPaOption(true, false, chanlist, false);
        ItemGroup ig = new ItemGroup();
        ig.putStream(c, ItemGroup.PresetKey.DEFAULT.toString());
        pasetup.addChild(ig);
        SettingGroup con = SettingGroup.of(pasetup);
        return new ProbeChannel(tag, con, chan);
    }

    @Override
    public BaseDevice createSession(Transport conn) {
        ScanSession sess = new ScanSession(conn);
        // Each session gets a fresh stage tree rather than sharing this.profile.
        sess.setNodeTree(NodeRegistry.fromTree(createStage()));
        ConfigHolder hubcfg = ConfigFactory.create();
        hubcfg.offsets = new OffsetTable();
        sess.setDataHandler(hubcfg);
        sess.state = this;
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

    /**
     * Adds nothing to the base packet, so no channel byte is written.
     */
    public static class PassthroughFrameBuilder extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession sess, int fid) {
            return super.buildPacket(sess, fid);
        }
    }
}
