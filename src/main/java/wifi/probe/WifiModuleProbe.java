package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

public class WifiModuleProbe extends ProbeBase{

    /**
     * Expects an id with a space in it. The character right after the space becomes channelIndex,
     * and everything from two characters after that becomes the WXP number. For "X 1-23", mid is
     * 1, channelIndex is '1' and wxpCode is "WXP23". With no space, mid is -1 and both reads start
     * at the front of the string. An id too short for mid+3 throws
     * StringIndexOutOfBoundsException.
     */
    public WifiModuleProbe(String id) {
        int mid = id.indexOf(" ");
        String wxpNo = id.substring(mid+3);
        this.wxpCode = "WXP"+wxpNo;
        this.moduleModel = "SX-1CS";
        this.channelIndex = id.charAt(mid+1);

        // Must be set before createPipeline runs below, because the pipeline parses the model from
        // rawId.
        rawId = id;

        ProbeType pt = ProbeType.PROBE_WIFI;
        String idPrefix = pt.toString() + "." + this.getId();
        String idChA = idPrefix + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idChB = idPrefix + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        ProbeChannel chA = createChannelA(idChA);
        ProbeChannel chB = createChannelB(idChB);

        // Channel A must be added first and channel B second, because createPipeline reads index 0
        // as TRANS_A and index 1 as TRANS_B.
        channels = new ArrayList<>();
        channels.add(chA);
        channels.add(chB);

        // Runs last because it reads both channels and rawId.
        this.pipeline = createPipeline();
    }

    @Override
    public SettingGroup createPipeline() {
        Settings2.TransducerOption ms = new Settings2.TransducerOption(false, true, channels, 0);

        ChannelSelector cs = new ChannelSelector();
        ms.addChild(cs);
        SettingGroup spa = channels.get(0).settings;
        SettingGroup spb = channels.get(1).settings;
        cs.putStream(spa, ChannelSelector.ChannelType.TRANS_A.toString());
        cs.putStream(spb, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption ls = new Settings2.LiveOption(true, true, false);

        WifiChannels.WifiModule wp = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.parseModel(rawId));
        SettingGroup root = SettingGroup.of(wp, ls, ms);
        return root;
    }

    @Override
    public BaseDevice createSession(Transport factory) {
        ScanSession s = new ScanSession(factory);
        // Builds a fresh setting tree for each session instead of reusing the stored pipeline.
        s.setNodeTree(NodeRegistry.fromTree(createPipeline()));
        s.setDataHandler(ProfileFactoryWifi.create());
        s.setState(this);
        return s;
    }

    @Override
    public Transport createFactory() {
        return new ProbeConnection2();
    }

    /**
     * Profile for channel A: 160 lines of 512 samples, a 60 degree angle (1.0471975512 rad) and
     * four depth steps.
     */
    public final RadioStream buildFastProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.rangeLimit = 60.f;
        gsA.angleRad =  1.0471975512f;
        gsA.wideMode = false;

        gsA.lines = 160;
        gsA.samples = 512;

        // thresholds[n] = maxFreq / steps[n]
        gsA.thresholds[0] = 4444444.5f;
        gsA.thresholds[1] = 2500000f;
        gsA.thresholds[2] = 1818181.9f;
        gsA.thresholds[3] = 1290322.6f;

        gsA.sizes[0] = 512;
        gsA.sizes[1] = 512;
        gsA.sizes[2] = 512;
        gsA.sizes[3] = 512;

        gsA.depths[0] = 90;
        gsA.depths[1] = 160;
        gsA.depths[2] = 220;
        gsA.depths[3] = 305;

        gsA.maxFreq = 40000000f;
        // The thresholds above are written out by hand, so changing a step means changing its
        // threshold too. For example, 40000000 / 16 = 2500000.
        gsA.steps[0] = 9;
        gsA.steps[1] = 16;
        gsA.steps[2] = 22;
        gsA.steps[3] = 31;

        // Copies exactly 256 entries, so both the built table and lut must hold at least 256 or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(new TableBuilder(5).build(), 0, gsA.lut, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 1;
        // count and curveCount are 1 because only column 0 of each curve row is filled. The burst
        // profile fills two columns and uses 2.
        gp.count = 1;

        gp.curveA[0][0] = 40.f;
        gp.curveA[1][0] = 60.f;
        gp.curveA[2][0] = 80.f;
        gp.curveA[3][0] = 100f;
        gp.curveCount = 1;

        gp.curveB[0][0] = 40.f;
        gp.curveB[1][0] = 60.f;
        gp.curveB[2][0] = 80.f;
        gp.curveB[3][0] = 100f;
        // Matches the three offsets set below.
        gp.offsetCount = 3;

        gp.offsets[0] = 0;
        gp.offsets[1] = -7;
        gp.offsets[2] = 7;

        gp.ratioA = 3.2f;
        gp.ratioB = 5.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.mode = 1;
        bp.bands = 4;
        bp.bandEdges[0] = 40.f;
        bp.bandEdges[1] = 60.f;
        bp.bandEdges[2] = 80.f;
        bp.bandEdges[3] = 100f;
        bp.pulses = 20;
        bp.pulseCount = 16;
        // Integer division: 512 * 2 / 5 = 204, dropping the .8.
        bp.windowSize = (gsA.samples * 2) / 5;
        bp.gapA = 16;
        bp.depth = 80;

        bp.stepCount = 4;
        bp.freqs[0] = 1000;
        bp.freqs[1] = 1250;
        bp.freqs[2] = 1600;
        bp.freqs[3] = 2000;
        bp.ratio = 2.5f;
        bp.nA = 16;
        bp.kind = 1;

        bp.offsets[0] = 0;

        bp.countB = 4;
        bp.edgesB[0] = 40.f;
        bp.edgesB[1] = 60.f;
        bp.edgesB[2] = 80.f;
        bp.edgesB[3] = 100f;
        bp.countC = 4;
        bp.freqsB[0] = 1250;
        bp.freqsB[1] = 1600;
        bp.freqsB[2] = 2000;
        bp.freqsB[3] = 2500;
        bp.taps = 8;
        // These values are copied at this point, so later changes to ratio, kind or offsets do not
        // carry over to the B set.
        bp.ratioB = bp.ratio;
        bp.kindB = bp.kind;

        bp.offsetsB[0] = bp.offsets[0];

        bp.levels = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;

        bp.flagA = false;
        bp.flagB = false;

        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gsA;
        pb.generalEnabled = true;
        pb.gain = gp;
        pb.gainEnabled = true;
        pb.band = bp;
        pb.bandEnabled = true;

        RadioStream prof = pb.build(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.build(gsA.samples, gsA.lines, 40);
        CaptureOptions cfg = new CaptureOptions();
        cfg.setMode(0x02);
        cfg.setLevels(2);
        cfg.setRange(false, -1);
        cfg.setFlag(false);
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.imager = dp;

        return prof;
    }


    /**
     * Same layout as the fast profile, but with 128 lines, an 80 degree angle (1.3962634016 rad)
     * and a shallower step table.
     */
    public final RadioStream buildSlowProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.rangeLimit = 0.f;
        gsA.angleRad =  1.3962634016f;
        gsA.wideMode = false;

        gsA.lines = 128;
        gsA.samples = 512;

        // thresholds[n] = maxFreq / steps[n]
        gsA.thresholds[0] = 4444444.5f;
        gsA.thresholds[1] = 3333333.3f;
        gsA.thresholds[2] = 2857142.8f;
        gsA.thresholds[3] = 2500000f;

        gsA.sizes[0] = 512;
        gsA.sizes[1] = 512;
        gsA.sizes[2] = 512;
        gsA.sizes[3] = 512;

        gsA.depths[0] = 90;
        gsA.depths[1] = 120;
        gsA.depths[2] = 140;
        gsA.depths[3] = 160;

        gsA.maxFreq = 40000000f;
        gsA.steps[0] = 9;
        // Thresholds above follow from these steps. For example, 40000000 / 14 is about
        // 2857142.86, which is stored as the nearest float, 2857142.8.
        gsA.steps[1] = 12;
        gsA.steps[2] = 14;
        gsA.steps[3] = 16;

        System.arraycopy(new TableBuilder(5).build(), 0, gsA.lut, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 1;
        gp.count = 1;

        gp.curveA[0][0] = 50.f;
        gp.curveA[1][0] = 50.f;
        gp.curveA[2][0] = 80.f;
        gp.curveA[3][0] = 80.f;

        gp.curveCount = 1;

        gp.curveB[0][0] = 50.f;
        gp.curveB[1][0] = 50.f;
        gp.curveB[2][0] = 80.f;
        gp.curveB[3][0] = 80.f;
        gp.offsetCount = 3;

        gp.offsets[0] = 0;
        gp.offsets[1] = -7;
        gp.offsets[2] = 7;

        gp.ratioA = 3.2f;
        gp.ratioB = 5.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.mode = 1;
        bp.bands = 4;
        bp.bandEdges[0] = 50.f;
        bp.bandEdges[1] = 50.f;
        bp.bandEdges[2] = 80.f;
        bp.bandEdges[3] = 80.f;
        bp.pulses = 20;

        bp.pulseCount = 16;
        // 204, as in the fast profile.
        bp.windowSize = (gsA.samples * 2) / 5;
        bp.gapA = 16;
        bp.depth = 64;

        bp.stepCount = 4;
        bp.freqs[0] = 2500;
        bp.freqs[1] = 3200;
        bp.freqs[2] = 4000;
        bp.freqs[3] = 5000;
        bp.ratio = 2.5f;
        bp.nA = 16;
        bp.kind = 1;

        bp.offsets[0] = 0;

        bp.countB = 4;
        bp.edgesB[0] = 50.f;
        bp.edgesB[1] = 50.f;
        bp.edgesB[2] = 80.f;
        bp.edgesB[3] = 80.f;
        bp.countC = 4;
        bp.freqsB[0] = 2000;
        bp.freqsB[1] = 2500;
        bp.freqsB[2] = 3200;
        bp.freqsB[3] = 4000;
        bp.taps = 8;
        bp.ratioB = bp.ratio;
        bp.kindB = bp.kind;

        bp.offsetsB[0] = bp.offsets[0];

        bp.levels = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;

        bp.flagA = false;
        bp.flagB = false;

        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gsA;
        pb.generalEnabled = true;
        pb.gain = gp;
        pb.gainEnabled = true;
        pb.band = bp;
        pb.bandEnabled = true;

        RadioStream prof = pb.build(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.build(gsA.samples, gsA.lines, 0x20);
        CaptureOptions cfg = new CaptureOptions();
        cfg.setMode(0x02);
        cfg.setLevels(3);
        cfg.setDepthIndex(1);
        cfg.setRange(true, 24);
        cfg.setFlag(true);
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.imager = dp;

        return prof;
    }


    /**
     * Profile for channel B: wide mode, two-column gain curves and five band offsets.
     */
    public final RadioStream buildBurstProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.rangeLimit = 100000.f;
        // The same 38.4 is stored as sampleRate below.
        gsA.angleRad =  AngleMath.computeAngle(38.4f);
        gsA.wideMode = true;

        gsA.sampleRate = 38.4f;
        gsA.lines = 128;

        gsA.samples = 512;
        // thresholds[n] = maxFreq / steps[n]
        gsA.thresholds[0] = 20000000f;
        gsA.thresholds[1] = 10000000f;
        gsA.thresholds[2] = 6666666.5f;
        gsA.thresholds[3] = 5000000f;
        gsA.sizes[0] = 502;
        gsA.sizes[1] = 502;
        gsA.sizes[2] = 502;
        gsA.sizes[3] = 502;
        gsA.depths[0] = 20;
        gsA.depths[1] = 40;
        gsA.depths[2] = 60;
        gsA.depths[3] = 80;

        gsA.maxFreq = 40000000f;
        // 40000000 / 6 = 6666666.67, stored above as the nearest float, 6666666.5.
        gsA.steps[0] = 2;
        gsA.steps[1] = 4;
        gsA.steps[2] = 6;
        gsA.steps[3] = 8;

        System.arraycopy(new TableBuilder(5).build(), 0, gsA.lut, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.mode = 0;
        // count and curveCount are 2 because columns 0 and 1 of each curve row are filled.
        gp.count = 2;

        gp.curveA[0][0] = 6f;
        gp.curveA[0][1] = 15f;
        gp.curveA[1][0] = 9f;
        gp.curveA[1][1] = 20f;
        gp.curveA[2][0] = 12f;
        gp.curveA[2][1] = 25f;
        gp.curveA[3][0] = 15f;
        gp.curveA[3][1] = 30f;
        gp.curveCount = 2;

        gp.curveB[0][0] = 4f;
        gp.curveB[0][1] = 9f;
        gp.curveB[1][0] = 9f;
        gp.curveB[1][1] = 15f;
        gp.curveB[2][0] = 9f;
        gp.curveB[2][1] = 20f;
        gp.curveB[3][0] = 12f;
        gp.curveB[3][1] = 25f;

        gp.ratioA = 7.5f;
        gp.ratioB = 10.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.mode = 0;
        bp.bands = 4;
        bp.bandEdges[0] = 6f;
        bp.bandEdges[1] = 12f;
        bp.bandEdges[2] = 20f;
        bp.bandEdges[3] = 25f;
        bp.pulses = 10;
        bp.pulseCount = 16;
        // 512 / 2 = 256, unlike the 204 used by the other two profiles.
        bp.windowSize = gsA.samples / 2;
        bp.gapA = 16;
        bp.depth = 64;

        bp.stepCount = 4;
        bp.freqs[0] = 1250;
        bp.freqs[1] = 2000;
        bp.freqs[2] = 3200;
        bp.freqs[3] = 4000;
        bp.ratio = 6.66666666f;
        bp.nA = 16;
        bp.kind = 0x05;

        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;

        bp.countB = 4;
        bp.edgesB[0] = 6f;
        bp.edgesB[1] = 12f;
        bp.edgesB[2] = 20f;
        bp.edgesB[3] = 25f;
        bp.countC = 4;
        bp.freqsB[0] = 1250;
        bp.freqsB[1] = 2000;
        bp.freqsB[2] = 3200;
        bp.freqsB[3] = 4000;
        bp.taps = 8;
        bp.ratioB = bp.ratio;
        bp.kindB = bp.kind;

        // All five offsets are mirrored into offsetsB, one per index.
        bp.offsetsB[0] = bp.offsets[0];
        bp.offsetsB[1] = bp.offsets[1];
        bp.offsetsB[2] = bp.offsets[2];
        bp.offsetsB[3] = bp.offsets[3];
        bp.offsetsB[4] = bp.offsets[4];

        bp.levels = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;

        bp.flagA = true;
        bp.flagB = true;

        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gsA;
        pb.generalEnabled = true;
        pb.gain = gp;
        pb.gainEnabled = true;
        pb.band = bp;
        pb.bandEnabled = true;

        RadioStream prof = pb.build(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.build(gsA.samples, gsA.lines, 32);
        CaptureOptions cfg = new CaptureOptions();
        cfg.setMode(0x02);
        cfg.setLevels(2);
        cfg.setRange(false, -1);
        cfg.setFlag(false);
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.imager = dp;

        return prof;
    }


    /**
     * Wraps the fast profile's own settings under the DEFAULT preset key inside a BuildInPaOption node.
     * The channel gets that wrapper as its root, not ap.settings. The profile id is the channel id
     * plus "." and the DEFAULT mode name.
     */
    public final ProbeChannel createChannelA(String id)
    {
        RadioStream ap = buildFastProfile(id + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup root = ap.settings;

        List<RadioStream> ps = new ArrayList<>();
        ps.add(ap);
        Settings2.BuildInPaOption bipa = new Settings2.BuildInPaOption(true, false, ps, false);

        ItemGroup root1 = new ItemGroup();
        root1.putStream(root, ItemGroup.PresetKey.DEFAULT.toString());
        bipa.addChild(root1);

        root = SettingGroup.of(bipa);
        return new ProbeChannel(id, root, ap);
    }

    /**
     * Same wrapping as createChannelA, but with the burst profile and the first BuildInPaOption flag set
     * to false.
     */
    public final ProbeChannel createChannelB(String id)
    {
        RadioStream ap = buildBurstProfile(id + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup root = ap.settings;

        List<RadioStream> ps = new ArrayList<>();
        ps.add(ap);
        Settings2.BuildInPaOption bipa = new Settings2.BuildInPaOption(false, false, ps, false);
        ItemGroup root1 = new ItemGroup();
        root1.putStream(root, ItemGroup.PresetKey.DEFAULT.toString());
        bipa.addChild(root1);

        root = SettingGroup.of(bipa);
        return new ProbeChannel(id,  root, ap);
    }
}
