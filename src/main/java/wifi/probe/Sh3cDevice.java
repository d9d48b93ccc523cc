/*
 * Describes a probe model whose settings tree includes a Wi-Fi module node ahead of the flag and
 * count nodes, with one channel holding a single default preset. The identifier is parsed as in
 * DwC1sDevice, then createProfile fills general, gain, band and buffer parameters, builds the
 * preset through PageFactory and attaches an ImageRenderer. That renderer adds a per-mode table of
 * line sizes and a compounder that picks a filter chain by imaging mode. Each connection gets a
 * ConfigHolder whose gain curve is a GainTable.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class Sh3cDevice extends ProbeBase {
    public Sh3cDevice(String ent) {
        int ik;
        ik = ent.indexOf(" ");
        // Parses the identifier the same way as DwC1sDevice but uses the "WHP" prefix: the variant
        // is the character after the first space, and the id takes the text from three
        // characters past it.
        this.id = ("WHP" + ent.substring(ik + 3)).toUpperCase();
        this.model = "SH-3C";
        this.variant = ent.charAt(ik + 1);
        this.name = ent;
        // The channel name joins the probe type, the id and the transport kind with dots and
        // prefixes the preset id.
        ProbeChannel pg = this.createGroup((ProbeBase.ProbeType.PROBE_USB.toString()) + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

        this.channels = new ArrayList<>();
        this.channels.add(pg);
        // buildTree reads both name and channels, so both must already be set here.
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // common options
        ModeStates.NotifyingCount nc = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector cs = new ChannelSelector();
        nc.addChild(cs);
        // Only channel 0's settings are registered in the selector.
        cs.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag nf = new ModeStates.NotifyingFlag(true, true, false);

        // The Wi-Fi channel is resolved from the device name.
        WifiChannels.WifiModule wf = new WifiChannels.WifiModule(
                true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                probeTag(name));

        // The Wi-Fi node comes first, then the flag node, then the count node.
        return SettingGroup.of(wf, nf, nc);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Each call builds a new session, a new node registry from a freshly built tree, and a new
        // holder.
        ScanSession dc = new ScanSession(transport);
        NodeRegistry nt = NodeRegistry.fromTree(this.buildTree());
        dc.setNodeTree(nt);
        ConfigHolder cf = ConfigHolder.create();
        // 设置 gainCurve
        cf.gainCurve = new GainTable();
        // The holder goes to the session only after its gain curve is set.
        dc.setDataHandler(cf);
        dc.setState(this);
        return dc;
    }

    @Override
    public Transport createTransport() {
        // A new ProbeSession with a new Sh3cProfile attached is built on each call.
        ProbeSession ps = new ProbeSession();
        Sh3cProfile pf_sh3c = new Sh3cProfile();
        ps.attachSocket(pf_sh3c);
        return ps;
    }

    public ProbeChannel createGroup(String ipn) {
        String idf = ipn + "." + ProbePreset.Mode.DEFAULT.toString();
        String idb = ipn + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        // Only the default preset is built, so the option node and the channel each receive just
        // that one preset.
        ProbePreset pc_df = this.createProfile(idf);

        SettingGroup sr_df = pc_df.probeSettings;

        List<ProbePreset> ps = new ArrayList<>();
        ps.add(pc_df);
        ScanNode os = new Settings2.BuildInPaOption(true, false, ps, false);

        ItemGroup itg = new ItemGroup();
        itg.putStream(sr_df, ItemGroup.PresetKey.DEFAULT.toString());
        os.addChild(itg);
        SettingGroup si = SettingGroup.of(os);
        ProbeChannel pg = new ProbeChannel(ipn, si, pc_df);
        return pg;
    }

    public ProbePreset createProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        // sampleRate 100000 and the computed angle are also passed to both FilterChain objects
        // built at the end of this method.
        gn.sampleRate = 100000;
        // The angle is computed from 19.2, the same value stored in txFrequency, so changing one
        // without the other leaves them out of step.
        gn.angle = AngleMath.computeAngle((float) 19.2);
        gn.enabled = true;
        gn.txFrequency = (float) 19.2;
        gn.width = 192;
        gn.height = 512;

        // Each rate is 100 MHz divided by the matching ratio (2, 3, 5, 6): 50e6, 33.3e6,
        // 20e6, 16.7e6.
        gn.gains[0] = 50000000;
        gn.gains[1] = (float) 33333333.3;
        gn.gains[2] = 20000000;
        gn.gains[3] = (float) 16666666.7;

        gn.delays[0] = 502;
        gn.delays[1] = 502;
        gn.delays[2] = 502;
        gn.delays[3] = 502;

        // Each scale is 3.94 times the matching ratio: 2 gives 7.88, 5 gives 19.7, 6 gives 23.64,
        // and 3 gives 11.82, stored as 11.8.
        gn.scales[0] = (float) 7.88;
        gn.scales[1] = (float) 11.8;
        gn.scales[2] = (float) 19.7;
        gn.scales[3] = (float) 23.64;

        gn.clockHz = 100000000;
        gn.ratios[0] = 2;
        gn.ratios[1] = 3;
        gn.ratios[2] = 5;
        gn.ratios[3] = 6;

        int[] flc = new TableBuilder(5).build();
        // The built array is assigned directly, not copied, so grayMap is that array with whatever
        // length build returns.
        gn.grayMap = (flc);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // startIndex is 0 here, against 1 in DwC1sDevice.
        gp.startIndex = 0;
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 4;
        gp.primaryTable[1][0] = 6;
        gp.primaryTable[2][0] = 9;
        gp.primaryTable[3][0] = 15;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 4;
        gp.secondaryTable[1][0] = 6;
        gp.secondaryTable[2][0] = 9;
        gp.secondaryTable[3][0] = 15;
        gp.harmonicLow = 18;
        gp.harmonicHigh = 22;
        gp.variant = 3;
        // Three variantValues entries are filled, matching variant 3.
        gp.variantValues[0] = 0;
        gp.variantValues[1] = 7;
        gp.variantValues[2] = -7;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;
        bp.levels[0] = 4;
        bp.levels[1] = 6;
        bp.levels[2] = 12;
        bp.levels[3] = 18;

        bp.spacing = 10;
        bp.minSpacing = 16;
        // 512 / 2 gives 256.
        bp.midHeight = gn.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.frequencies[0] = 1000;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 2500;
        bp.frequencies[3] = 4000;
        bp.ratio = (float) 16.6;
        // ratioChoiceCount 4 matches the four ratioChoices filled below, the first of which equals
        // ratio 16.6.
        bp.ratioChoiceCount = 4;

        bp.ratioChoices[0] = (float) 16.6;
        bp.ratioChoices[1] = (float) 14.2;
        bp.ratioChoices[2] = (float) 14.2;
        bp.ratioChoices[3] = (float) 14.2;
        bp.tapCount = 16;
        // The counts here equal the entries filled below: order 5 with offsets[0..4], bandCount 8 with
        // bandFrequencies[0..7], weightCount 5 with angles[0..4]. Keep them in step when adding entries.
        bp.order = 5;
        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;

        bp.sideCount = 4;
        bp.thresholds[0] = 4;
        bp.thresholds[1] = 6;
        bp.thresholds[2] = 12;
        bp.thresholds[3] = 18;
        bp.bandCount = 8;
        bp.bandFrequencies[0] = 1600;
        bp.bandFrequencies[1] = 2500;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandFrequencies[4] = 3200;
        bp.bandFrequencies[5] = 5000;
        bp.bandFrequencies[6] = 6400;
        bp.bandFrequencies[7] = 8000;
        bp.bandDivider = 8;
        bp.gainScale = (float) 16.6;
        // gainCount 4 matches the four weights filled below, and weights[0] equals gainScale 16.6.
        bp.gainCount = 4;
        bp.weights[0] = (float) 16.6;
        bp.weights[1] = (float) 14.2;
        bp.weights[2] = (float) 14.2;
        bp.weights[3] = (float) 14.2;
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

        // a is twice the width of 192, while b and d equal it; these values size the modes in the
        // table below and the BM filter chain.
        ProfileBuilder.BufferParams bu = new ProfileBuilder.BufferParams();
        bu.a = 384;
        bu.b = 192;
        bu.c = 32;
        bu.d = 192;
        bu.e = 32;

        PageFactory pf = new PageFactory();
        pf.core = gn;
        pf.extendedMode = true;
        pf.shortSettings = gp;
        pf.simpleMode = true;
        pf.longSettings = bp;
        pf.fullMode = true;
        pf.extraSettings = bu;
        // This profile sets extendedMode, extraSettings and omitBase, which the DwC1sDevice
        // profiles leave unset, and does not set flagB.
        pf.omitBase = true;
        ProbePreset pr = pf.createPage(ipn);
        // The COMPOUND node may be absent or have no parent, and both cases are skipped; a parent
        // that is not a FlagArraySetting makes the cast throw ClassCastException.
        ScanNode as = pr.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (as != null && as.getParent() != null) {
            SettingTypes.FlagArraySetting fa = (SettingTypes.FlagArraySetting) as.getParent();
            fa.setActive(true);
        }

        //ie-modeTable/co-option
        ImageRenderer ie = new ImageRenderer();
        ModeTable lc = new ModeTable();
        // B and BM use the full 384-sample line with 0. BC and BP use b 192 with 32, and
        // BD uses d 192 with 32.
        lc.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gn.height, bu.a, 0);
        lc.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gn.height, bu.a, 0);
        lc.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gn.height, bu.b, 32);
        lc.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gn.height, bu.b, 32);
        lc.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gn.height, bu.d, 32);
        ie.source = lc;

        CaptureOptions co = new CaptureOptions();
        co.rows = 2;
        co.cols = 2;
        co.configure(false, -1);
        // Capture is disabled here, while both DwC1sDevice profiles enable it.
        co.enabled = false;
        ie.sink = FilterAdapter.of(co);
        ie.camera = LensProcessor.of(co);
        ie.output = new FrameSplitter();
        // FrameReader takes the place of the plain ByteSource used by DwC1sDevice.
        ie.filter = new FrameReader();
        ie.scanConverter = new DelayScheduler(1);

        BeaconSet cm = new BeaconSet();
        float[] cmf = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each factor is 770000 over the matching gain, e.g. 770000 / 50000000 = 0.0154 and
            // 770000 / 20000000 = 0.0385; a zero gain would give Infinity rather than throw.
            cmf[i] = (float) (770000.0 / gn.gains[i]);
        }
        FilterChain cpsen_dfac = new FilterChain(gn.width, gn.height,
                gn.sampleRate,
                gn.angle,
                7,
                (cmf),
                (float) 0.7);
        // The BM chain takes bu.a 384 instead of width 192. The same cmf array object
        // is passed to both chains.
        FilterChain cpsen_dfac_bm = new FilterChain(bu.a, gn.height,
                gn.sampleRate,
                gn.angle,
                7,
                cmf
                , (float) 0.7);

        // The width-192 chain is added without a mode key, and the 384-wide chain is registered
        // for MODE_B and MODE_BM, the same two modes that use bu.a in the mode table.
        cm.add(cpsen_dfac);
        cm.put(cpsen_dfac_bm, ConfigNode.ImagingMode.MODE_B.toString());
        cm.put(cpsen_dfac_bm, ConfigNode.ImagingMode.MODE_BM.toString());
        ie.compounder = cm;
        pr.pipeline = ie;
        return pr;
    }

    /**
     * Returns a fixed value from modeIndex alone, ignoring depthIndex: 7 for mode 1, -7 for mode 3
     * and 0 for every other mode.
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
     * Delegates buildPacket to ByteSource unchanged, so it produces the same packets as its
     * parent.
     */
    public static class FrameReader extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession dc, int frame_id) {
            return super.buildPacket(dc, frame_id);
        }
    }
}
