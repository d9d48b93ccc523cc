package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.imaging.DelayScheduler;

/**
 * A single-preset USB device whose config also carries a WiFi module node and whose sessions get a
 * fixed gain curve.
 */
public class Sh3cDevice extends ProbeBase {
    public Sh3cDevice(String ent) {
        int ik;
        ik = ent.indexOf(" ");
        // Parses the identifier the same way as DwC1sDevice but uses the "WHP" prefix: the variant
        // is the character after the first space, and the name takes the text from three
        // characters past it.
        this.name = ("WHP" + ent.substring(ik + 3)).toUpperCase();
        this.model = "SH-3C";
        this.variant = ent.charAt(ik + 1);
        this.id = ent;
        ProbeChannel pg = this.createGroup((ProbeBase.ProbeType.PROBE_USB.toString()) + "." + this.getIdSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        this.probes = new ArrayList<>();
        this.probes.add(pg);
        // createConfig reads both id and probes, so both must already be set here.
        this.sessionConfig = this.createConfig();
    }

    @Override
    public SettingGroup createConfig() {
        // common options
        ModeStates.NotifyingCount nc = new ModeStates.NotifyingCount(false, false, this.probes, 0);
        ChannelSelector cs = new ChannelSelector();
        nc.addChild(cs);
        cs.putStream(this.probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag nf = new ModeStates.NotifyingFlag(true, true, false);

        // The channel list is resolved from the device id.
        WifiChannels.WifiModule wf = new WifiChannels.WifiModule(
                true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                resolveChannels(id));

        // Groups are passed in the order WiFi module, flag, count.
        return SettingGroup.of(wf, nf, nc);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession dc = new ScanSession(transport);
        NodeRegistry nt = NodeRegistry.fromTree(this.createConfig());
        dc.setNodeTree(nt);
        ConfigHolder cf = ConfigFactory.create();
        // 设置 gainCurve
        cf.gainCurve = new GainTable();
        // The gain curve is placed on the holder before the holder goes to the session.
        dc.setDataHandler(cf);
        dc.device = this;
        return dc;
    }

    @Override
    public Transport createStream() {
        ProbeSession ps = new ProbeSession();
        Sh3cProfile pf_sh3c = new Sh3cProfile();
        ps.attachSocket(pf_sh3c);
        return ps;
    }

    public ProbeChannel createGroup(String ipn) {
        String idf = ipn + "." + ProbePreset.Mode.DEFAULT.toString();
        String idb = ipn + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset pc_df = this.createProfile(idf);

        SettingGroup sr_df = pc_df.probeSettings;

        List<ProbePreset> ps = new ArrayList<>();
        ps.add(pc_df);
        ScanNode os = new Settings2.BuildInPaOption(true, false, ps, false);

        ItemGroup itg = new ItemGroup();
        itg.putStream(sr_df, ItemGroup.PresetKey.DEFAULT.toString());
        os.addChild(itg);
        SettingGroup si = SettingGroup.of(os);
        // Only the default preset is built, so the channel receives a single preset.
        ProbeChannel pg = new ProbeChannel(ipn, si, pc_df);
        return pg;
    }

    public ProbePreset createProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        gn.angle = 100000;
        // The value 19.2 also appears in frequency as a separate literal, so changing one does not
        // change the other.
        gn.angleRadians = AngleMath.computeAngle((float) 19.2);
        gn.enabled = true;
        gn.frequency = (float) 19.2;
        gn.lineCount = 192;
        gn.sampleCount = 512;

        // Each rate is 100 MHz divided by the matching decimation (2, 3, 5, 6): 50e6, 33.3e6,
        // 20e6, 16.7e6.
        gn.sampleRates[0] = 50000000;
        gn.sampleRates[1] = (float) 33333333.3;
        gn.sampleRates[2] = 20000000;
        gn.sampleRates[3] = (float) 16666666.7;

        gn.bufferSizes[0] = 502;
        gn.bufferSizes[1] = 502;
        gn.bufferSizes[2] = 502;
        gn.bufferSizes[3] = 502;

        gn.thresholds[0] = (float) 7.88;
        gn.thresholds[1] = (float) 11.8;
        gn.thresholds[2] = (float) 19.7;
        gn.thresholds[3] = (float) 23.64;

        gn.clockRate = 100000000;
        gn.decimations[0] = 2;
        gn.decimations[1] = 3;
        gn.decimations[2] = 5;
        gn.decimations[3] = 6;

        float[] flc = new TableBuilder(5).build();
        // This stores the builder's own array without copying it, so the table length is whatever
        // TableBuilder returns.
        gn.lookupTable = (flc);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 0;
        gp.count = 1;
        gp.gainLevels[0][0] = 4;
        gp.gainLevels[1][0] = 6;
        gp.gainLevels[2][0] = 9;
        gp.gainLevels[3][0] = 15;
        gp.passes = 1;
        gp.gainLimits[0][0] = 4;
        gp.gainLimits[1][0] = 6;
        gp.gainLimits[2][0] = 9;
        gp.gainLimits[3][0] = 15;
        gp.minGain = 18;
        gp.maxGain = 22;
        gp.order = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = 7;
        gp.offsets[2] = -7;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.type = 0;
        bp.bandCount = 4;
        bp.bandLevels[0] = 4;
        bp.bandLevels[1] = 6;
        bp.bandLevels[2] = 12;
        bp.bandLevels[3] = 18;

        bp.taps = 10;
        bp.windowSize = 16;
        // 512 / 2 = 256.
        bp.stride = gn.sampleCount / 2;
        bp.padding = 16;
        bp.blockSize = 64;
        bp.stages = 4;
        bp.centerHz[0] = 1000;
        bp.centerHz[1] = 1600;
        bp.centerHz[2] = 2500;
        bp.centerHz[3] = 4000;
        bp.bandwidth = (float) 16.6;
        bp.decimation = 4;

        bp.decimationGains[0] = (float) 16.6;
        bp.decimationGains[1] = (float) 14.2;
        bp.decimationGains[2] = (float) 14.2;
        bp.decimationGains[3] = (float) 14.2;
        bp.history = 16;
        // The counts here equal the entries filled below: mode 5 with offsets[0..4], ranks 8 with
        // rates[0..7], variant 5 with selectors[0..4]. Keep them in step when adding entries.
        bp.mode = 5;
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;

        bp.channels = 4;
        bp.weights[0] = 4;
        bp.weights[1] = 6;
        bp.weights[2] = 12;
        bp.weights[3] = 18;
        bp.ranks = 8;
        bp.rates[0] = 1600;
        bp.rates[1] = 2500;
        bp.rates[2] = 3200;
        bp.rates[3] = 4000;
        bp.rates[4] = 3200;
        bp.rates[5] = 5000;
        bp.rates[6] = 6400;
        bp.rates[7] = 8000;
        bp.steps = 8;
        bp.gainScale = (float) 16.6;
        bp.rank = 4;
        bp.gainTable[0] = (float) 16.6;
        bp.gainTable[1] = (float) 14.2;
        bp.gainTable[2] = (float) 14.2;
        bp.gainTable[3] = (float) 14.2;
        bp.variant = 5;
        bp.selectors[0] = 0;
        bp.selectors[1] = 7;
        bp.selectors[2] = 12;
        bp.selectors[3] = -7;
        bp.selectors[4] = -12;
        bp.count = 3;
        bp.masks[0] = 255;
        bp.masks[1] = 128;
        bp.masks[2] = 64;
        bp.active = true;
        bp.visible = true;

        ProfileBuilder.BufferParams bu = new ProfileBuilder.BufferParams();
        bu.lineLength = 384;
        bu.halfLength = 192;
        bu.overlap = 32;
        bu.wrapLength = 192;
        bu.tail = 32;

        PageFactory pf = new PageFactory();
        pf.general = gn;
        pf.generalEnabled = true;
        pf.gain = gp;
        pf.gainEnabled = true;
        pf.band = bp;
        pf.bandEnabled = true;
        pf.buffer = bu;
        pf.bufferEnabled = true;
        ProbePreset pr = pf.createPage(ipn);
        // If the compound setting or its parent is absent, this step is skipped. A parent of any
        // other type than FlagArraySetting throws ClassCastException.
        ScanNode as = pr.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (as != null && as.getParent() != null) {
            SettingTypes.FlagArraySetting fa = (SettingTypes.FlagArraySetting) as.getParent();
            fa.setActive(true);
        }

        //ie-modeTable/co-option
        ImageRenderer ie = new StandardImageRenderer();
        ModeTable lc = new ModeTable();
        // B and BM use the full 384-sample line with 0. BC and BP use halfLength 192 with 32, and
        // BD uses wrapLength 192 with 32.
        lc.put(ConfigNode.ImagingMode.MODE_B.toString(), gn.sampleCount, bu.lineLength, 0);
        lc.put(ConfigNode.ImagingMode.MODE_BM.toString(), gn.sampleCount, bu.lineLength, 0);
        lc.put(ConfigNode.ImagingMode.MODE_BC.toString(), gn.sampleCount, bu.halfLength, 32);
        lc.put(ConfigNode.ImagingMode.MODE_BP.toString(), gn.sampleCount, bu.halfLength, 32);
        lc.put(ConfigNode.ImagingMode.MODE_BD.toString(), gn.sampleCount, bu.wrapLength, 32);
        ie.source = lc;

        CaptureOptions co = new CaptureOptions();
        co.lanes = 2;
        co.bitDepth = 2;
        co.configure(false, -1);
        co.enabled = false;
        ie.sink = FilterAdapter.of(co);
        ie.camera = LensProcessor.of(co);
        ie.output = new FrameSplitter();
        ie.filter = new FrameReader();
        ie.scanConverter = new DelayScheduler(1);

        BeaconSet cm = new BeaconSet();
        float[] cmf = new float[4];
        for (int i = 0; i < 4; i++) {
            // For example, 770000 / 50e6 = 0.0154 and 770000 / 16666666.7 ≈ 0.0462. A zero rate
            // gives float Infinity, not an exception.
            cmf[i] = (float) (770000.0 / gn.sampleRates[i]);
        }
        FilterChain cpsen_dfac = new FilterChain(gn.lineCount, gn.sampleCount,
                gn.angle,
                gn.angleRadians,
                7,
                (cmf),
                (float) 0.7);
        // The BM chain takes bu.lineLength 384 instead of lineCount 192. The same cmf array object
        // is passed to both chains.
        FilterChain cpsen_dfac_bm = new FilterChain(bu.lineLength, gn.sampleCount,
                gn.angle,
                gn.angleRadians,
                7,
                cmf
                , (float) 0.7);

        // B and BM share one chain instance. BC, BP, BD and any other mode use the default chain.
        cm.setDefault(cpsen_dfac);
        cm.put(cpsen_dfac_bm, ConfigNode.ImagingMode.MODE_B.toString());
        cm.put(cpsen_dfac_bm, ConfigNode.ImagingMode.MODE_BM.toString());
        ie.compounder = cm;
        pr.pipeline = ie;
        return pr;
    }

    /**
     * Returns +7 for mode 1, -7 for mode 3, and 0 for every other mode, including negative ones.
     * depthIndex is ignored.
     */
    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int depthIndex, int modeIndex) {
            if (modeIndex == 1) return 7.0f;
            if (modeIndex == 3) return -7.0f;
            return 0.0f;
        }
    }


    /**
     * Delegates every read unchanged to ByteSource. It is used as the Sh3c filter.
     */
    public static class FrameReader extends ByteSource {
        @Override
        public byte[] readFrame(ScanSession dc, int frame_id) {
            return super.readFrame(dc, frame_id);
        }
    }
}
