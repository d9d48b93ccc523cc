package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.imaging.DelayScheduler;

/**
 * Builds a device from an identifier string, with one USB channel that holds two presets: the
 * default preset and the built-in preset.
 */
public class DwC1sDevice extends ProbeBase {
    public DwC1sDevice(String ient) {
        int ik;
        // The character just after the first space becomes the variant, and the name takes the
        // text from three characters past that space. For example, "X A-12b" gives variant 'A' and
        // name "DWP12B". With no space, ik is -1, so the variant is the first character and the
        // name starts at index 2. Strings too short for either index throw
        // StringIndexOutOfBoundsException.
        ik = ient.indexOf(" ");
        this.name = ("DWP" + ient.substring(ik + 3)).toUpperCase();
        this.model = "DW-C1S";
        this.variant = ient.charAt(ik + 1);
        this.id = ient;
        ProbeChannel pg = this.createGroup((ProbeBase.ProbeType.PROBE_USB.toString()) + "." + this.getIdSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // probes must be assigned before createConfig runs, because createConfig reads
        // probes.get(0).
        this.probes = new ArrayList<>();
        this.probes.add(pg);
        this.sessionConfig = this.createConfig();
    }

    @Override
    public SettingGroup createConfig() {
        ModeStates.NotifyingCount nc = new ModeStates.NotifyingCount(false, false, this.probes, 0);
        ChannelSelector cs = new ChannelSelector();
        nc.addChild(cs);
        // Binds to the first channel only, and the constructor adds just one.
        cs.putStream(this.probes.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag nf = new ModeStates.NotifyingFlag(true, true, false);
        return SettingGroup.of(nf, nc);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ActiveSession dc = new ActiveSession(transport);
        // createConfig builds new nodes on every call, so this registry does not hold the same
        // node objects as sessionConfig.
        NodeRegistry nt = NodeRegistry.fromTree(this.createConfig());
        dc.nodeRegistry = nt;
        ConfigHolder cf = ConfigFactory.create();
        dc.factory = cf;
        dc.device = this;
        return dc;
    }

    @Override
    public Transport createStream() {
        // Each call returns a new ProbeSession with its own profile.
        ProbeSession ps = new ProbeSession();
        DwC1sProfile pf_dwc1s = new DwC1sProfile();
        ps.attachSocket(pf_dwc1s);
        return ps;
    }

    public ProbeChannel createGroup(String ipn) {
        String idf = ipn + "." + ProbePreset.Mode.DEFAULT.toString();
        String idb = ipn + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset pc_df = this.createDefaultProfile(idf);
        ProbePreset pc_bt = this.createBuildInProfile(idb);
        SettingGroup sr_df = pc_df.probeSettings;
        SettingGroup sr_bt = pc_bt.probeSettings;
        List<ProbePreset> ps = new ArrayList<>();
        ps.add(pc_df);
        ps.add(pc_bt);
        // The list holds the default preset first, then the built-in one. The ItemGroup keys below
        // register the settings of these same two presets.
        ScanNode os = new Settings2.BuildInPaOption(true, false, ps, false);

        ItemGroup itg = new ItemGroup();
        itg.putStream(sr_df, ItemGroup.PresetKey.DEFAULT.toString());
        itg.putStream(sr_bt, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        os.addChild(itg);
        SettingGroup si = SettingGroup.of(os);
        ProbeChannel pg = new ProbeChannel(ipn, si, pc_df, pc_bt);
        return pg;
    }

    public ProbePreset createDefaultProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        gn.angle = 60;
        // π/3, the radian value of the 60 degrees in angle.
        gn.angleRadians = (float) (1.0471976);
        gn.enabled = false;
        gn.lineCount = 128;
        gn.sampleCount = 512;

        // The first three rates equal clockRate divided by the matching decimation: 40e6 / 9 ≈
        // 4444444, 40e6 / 16 = 2500000, 40e6 / 24 ≈ 1666667.
        gn.sampleRates[0] = (float) 4444444.6;
        gn.sampleRates[1] = 2500000;
        gn.sampleRates[2] = (float) 1666666.6;
        gn.sampleRates[3] = (float) 1311475.4;

        gn.bufferSizes[0] = 512;
        gn.bufferSizes[1] = 512;
        gn.bufferSizes[2] = 512;
        gn.bufferSizes[3] = 512;

        gn.thresholds[0] = 90;
        gn.thresholds[1] = 160;
        gn.thresholds[2] = 240;
        gn.thresholds[3] = 305;

        gn.clockRate = (float) 40000000.0;
        gn.decimations[0] = 9;
        gn.decimations[1] = 16;
        gn.decimations[2] = 24;
        gn.decimations[3] = 31;

        float[] flc = new TableBuilder(5).build();
        // Both arrays need at least 256 entries, or arraycopy throws. Values are copied, so
        // lookupTable keeps its own array.
        System.arraycopy(flc, 0, gn.lookupTable, 0, 256);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 1;
        gp.count = 1;
        gp.gainLevels[0][0] = 20;
        gp.gainLevels[1][0] = 50;
        gp.gainLevels[2][0] = 70;
        gp.gainLevels[3][0] = 100;
        gp.passes = 1;
        gp.gainLimits[0][0] = 40;
        gp.gainLimits[1][0] = 60;
        gp.gainLimits[2][0] = 80;
        gp.gainLimits[3][0] = 100;
        gp.order = 1;
        gp.minGain = (float) 3.2;
        gp.maxGain = 4;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.type = 1;
        bp.bandCount = 4;
        bp.bandLevels[0] = 30;
        bp.bandLevels[1] = 60;
        bp.bandLevels[2] = 80;
        bp.bandLevels[3] = 100;

        bp.taps = 20;
        bp.windowSize = 16;
        // 512 * 2 / 5 = 1024 / 5 = 204 after integer truncation. Writing 2 / 5 first would give 0.
        bp.stride = gn.sampleCount * 2 / 5;
        bp.padding = 16;
        bp.blockSize = 64;
        bp.stages = 4;
        bp.centerHz[0] = 1250;
        bp.centerHz[1] = 1600;
        bp.centerHz[2] = 2500;
        bp.centerHz[3] = 3200;
        bp.bandwidth = (float) 2.5;
        bp.history = 16;
        bp.mode = 1;
        bp.offsets[0] = 0;
        bp.channels = 4;
        bp.weights[0] = 30;
        bp.weights[1] = 60;
        bp.weights[2] = 80;
        bp.weights[3] = 100;
        bp.ranks = 4;
        bp.rates[0] = 1250;
        bp.rates[1] = 1600;
        bp.rates[2] = 2000;
        bp.rates[3] = 2500;
        bp.steps = 8;
        bp.gainScale = (float) 2.5;
        bp.variant = 1;
        bp.selectors[0] = 0;
        bp.count = 3;
        bp.masks[0] = 255;
        bp.masks[1] = 128;
        bp.masks[2] = 64;
        bp.active = true;
        bp.visible = true;

        PageFactory pf = new PageFactory();
        pf.general = gn;
        pf.generalEnabled = true;
        pf.gain = gp;
        pf.gainEnabled = true;
        pf.band = bp;
        pf.bandEnabled = true;

        ProbePreset pr = pf.createPage(ipn);

        ImageRenderer iw = new StandardImageRenderer();
        // The buffer is sized from sampleCount 512 by lineCount 128.
        iw.source = SampleBuffer.create(gn.sampleCount, gn.lineCount, 32);
        CaptureOptions co = new CaptureOptions();
        co.lanes = 2;
        co.bitDepth = 2;
        // This profile uses bitDepth 2 with configure(false, -1), while the built-in profile uses
        // bitDepth 3 and configure(true, 24).
        co.configure(false, -1);
        co.enabled = true;
        iw.sink = FilterAdapter.of(co);
        iw.camera = LensProcessor.of(co);
        iw.output = new FrameSplitter();
        iw.filter = new ByteSource();
        iw.scanConverter = new DelayScheduler(1);
        pr.pipeline = iw;
        return pr;
    }

    public ProbePreset createBuildInProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        gn.angle = 0;
        gn.angleRadians = (float) (1.3962634);
        gn.enabled = false;
        gn.lineCount = 128;
        gn.sampleCount = 512;

        // All four rates equal 40e6 divided by the matching decimation, e.g. 40e6 / 13 ≈ 3076923
        // and 40e6 / 20 = 2000000.
        gn.sampleRates[0] = (float) 4444444.6;
        gn.sampleRates[1] = (float) 3076923;
        gn.sampleRates[2] = 2500000;
        gn.sampleRates[3] = 2000000;

        gn.bufferSizes[0] = 512;
        gn.bufferSizes[1] = 512;
        gn.bufferSizes[2] = 512;
        gn.bufferSizes[3] = 512;

        gn.thresholds[0] = 90;
        gn.thresholds[1] = 130;
        gn.thresholds[2] = 160;
        gn.thresholds[3] = 200;

        gn.clockRate = (float) 40000000.0;
        gn.decimations[0] = 9;
        gn.decimations[1] = 13;
        gn.decimations[2] = 16;
        gn.decimations[3] = 20;

        float[] flc = new TableBuilder(5).build();
        System.arraycopy(flc, 0, gn.lookupTable, 0, 256);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.type = 1;
        gp.count = 1;
        gp.gainLevels[0][0] = 50;
        gp.gainLevels[1][0] = 50;
        gp.gainLevels[2][0] = 80;
        gp.gainLevels[3][0] = 80;
        gp.passes = 1;
        gp.gainLimits[0][0] = 50;
        gp.gainLimits[1][0] = 50;
        gp.gainLimits[2][0] = 80;
        gp.gainLimits[3][0] = 80;
        gp.order = 1;
        gp.minGain = (float) 3.6;
        gp.maxGain = 4;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.type = 1;
        bp.bandCount = 4;
        bp.bandLevels[0] = 50;
        bp.bandLevels[1] = 50;
        bp.bandLevels[2] = 80;
        bp.bandLevels[3] = 80;

        bp.taps = 20;
        bp.windowSize = 16;
        // Same stride as the default profile: 1024 / 5 truncates to 204.
        bp.stride = gn.sampleCount * 2 / 5;
        bp.padding = 16;
        bp.blockSize = 64;
        bp.stages = 4;
        bp.centerHz[0] = 2500;
        bp.centerHz[1] = 3200;
        bp.centerHz[2] = 4000;
        bp.centerHz[3] = 5000;
        bp.bandwidth = (float) 2.5;
        bp.history = 16;
        bp.mode = 1;
        bp.offsets[0] = 0;
        bp.channels = 4;
        bp.weights[0] = 50;
        bp.weights[1] = 50;
        bp.weights[2] = 80;
        bp.weights[3] = 80;
        bp.ranks = 4;
        bp.rates[0] = 2000;
        bp.rates[1] = 2500;
        bp.rates[2] = 3200;
        bp.rates[3] = 4000;
        bp.steps = 8;
        bp.gainScale = (float) 2.5;
        bp.variant = 1;
        bp.selectors[0] = 0;
        bp.count = 3;
        bp.masks[0] = 255;
        bp.masks[1] = 128;
        bp.masks[2] = 64;
        bp.active = true;
        bp.visible = true;

        PageFactory pf = new PageFactory();
        pf.general = gn;
        pf.generalEnabled = true;
        pf.gain = gp;
        pf.gainEnabled = true;
        pf.band = bp;
        pf.bandEnabled = true;
        ProbePreset pr = pf.createPage(ipn);


        ImageRenderer ie = new StandardImageRenderer();
        // Unlike the default profile, the source comes from ModeTable.create, with the same 512 ×
        // 128 dimensions.
        ie.source = ModeTable.create(gn.sampleCount, gn.lineCount, 32);

        CaptureOptions co = new CaptureOptions();
        co.lanes = 2;
        co.bitDepth = 3;
        co.mode = 1;
        co.configure(true, 24);
        co.enabled = true;
        ie.sink = FilterAdapter.of(co);
        ie.camera = LensProcessor.of(co);
        ie.output = new FrameSplitter();
        ie.filter = new ByteSource();
        // The default profile passes 1 here.
        ie.scanConverter = new DelayScheduler(0);
        pr.pipeline = ie;
        return pr;
    }
}
