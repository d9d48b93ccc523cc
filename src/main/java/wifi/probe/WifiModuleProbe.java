package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WifiModuleProbe extends ProbeBase{

    /**
     * Expects an id with a space in it. The character right after the space becomes variant,
     * and everything from two characters after that becomes the WXP number. For "X 1-23", mid is
     * 1, variant is '1' and id is "WXP23". With no space, mid is -1 and both reads start
     * at the front of the string. An id too short for mid+3 throws
     * StringIndexOutOfBoundsException.
     */
    public WifiModuleProbe(String id) {
        int mid = id.indexOf(" ");
        String wxpNo = id.substring(mid+3);
        this.id = "WXP"+wxpNo;
        this.model = "SX-1CS";
        this.variant = id.charAt(mid+1);

        // Must be set before buildTree runs below, because the tree parses the model from
        // name.
        name = id;

        ProbeType pt = ProbeType.PROBE_WIFI;
        String idPrefix = pt.toString() + "." + this.getId();
        String idChA = idPrefix + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String idChB = idPrefix + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        ProbeChannel chA = createChannelA(idChA);
        ProbeChannel chB = createChannelB(idChB);

        // Channel A must be added first and channel B second, because buildTree reads index 0
        // as TRANS_A and index 1 as TRANS_B.
        channels = new ArrayList<>();
        channels.add(chA);
        channels.add(chB);

        // Runs last because it reads both channels and name.
        this.tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        Settings2.TransducerOption ms = new Settings2.TransducerOption(false, true, channels, 0);

        ChannelSelector cs = new ChannelSelector();
        ms.addChild(cs);
        SettingGroup spa = channels.get(0).settings;
        SettingGroup spb = channels.get(1).settings;
        cs.putStream(spa, ChannelSelector.ChannelType.TRANS_A.toString());
        cs.putStream(spb, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption ls = new Settings2.LiveOption(true, true, false);

        WifiChannels.WifiModule wp = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        SettingGroup root = SettingGroup.of(wp, ls, ms);
        return root;
    }

    @Override
    public BaseDevice createConnection(Transport factory) {
        ScanSession s = new ScanSession(factory);
        // Builds a fresh setting tree for each session instead of reusing the stored tree.
        s.setNodeTree(NodeRegistry.fromTree(buildTree()));
        s.setDataHandler(ConfigHolder.create());
        s.setState(this);
        return s;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Profile for channel A: 160 lines of 512 samples, a 60 degree angle (1.0471975512 rad) and
     * four depth steps.
     */
    public final ProbePreset buildFastProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.sampleRate = 60.f;
        gsA.angle =  1.0471975512f;
        gsA.enabled = false;

        gsA.width = 160;
        gsA.height = 512;

        // gains[n] = clockHz / ratios[n]
        gsA.gains[0] = 4444444.5f;
        gsA.gains[1] = 2500000f;
        gsA.gains[2] = 1818181.9f;
        gsA.gains[3] = 1290322.6f;

        gsA.delays[0] = 512;
        gsA.delays[1] = 512;
        gsA.delays[2] = 512;
        gsA.delays[3] = 512;

        gsA.scales[0] = 90;
        gsA.scales[1] = 160;
        gsA.scales[2] = 220;
        gsA.scales[3] = 305;

        gsA.clockHz = 40000000f;
        // The gains above are written out by hand, so changing a ratio means changing its
        // gain too. For example, 40000000 / 16 = 2500000.
        gsA.ratios[0] = 9;
        gsA.ratios[1] = 16;
        gsA.ratios[2] = 22;
        gsA.ratios[3] = 31;

        // Copies exactly 256 entries, so both the built table and grayMap must hold at least 256 or
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(new TableBuilder(5).build(), 0, gsA.grayMap, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        // count and tableCount are 1 because only column 0 of each curve row is filled. The burst
        // profile fills two columns and uses 2.
        gp.endIndex = 1;

        gp.primaryTable[0][0] = 40.f;
        gp.primaryTable[1][0] = 60.f;
        gp.primaryTable[2][0] = 80.f;
        gp.primaryTable[3][0] = 100f;
        gp.tableCount = 1;

        gp.secondaryTable[0][0] = 40.f;
        gp.secondaryTable[1][0] = 60.f;
        gp.secondaryTable[2][0] = 80.f;
        gp.secondaryTable[3][0] = 100f;
        // Matches the three variantValues set below.
        gp.variant = 3;

        gp.variantValues[0] = 0;
        gp.variantValues[1] = -7;
        gp.variantValues[2] = 7;

        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 5.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 40.f;
        bp.levels[1] = 60.f;
        bp.levels[2] = 80.f;
        bp.levels[3] = 100f;
        bp.spacing = 20;
        bp.minSpacing = 16;
        // Integer division: 512 * 2 / 5 = 204, dropping the .8.
        bp.midHeight = (gsA.height * 2) / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 80;

        bp.sampleCount = 4;
        bp.frequencies[0] = 1000;
        bp.frequencies[1] = 1250;
        bp.frequencies[2] = 1600;
        bp.frequencies[3] = 2000;
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 1;

        bp.offsets[0] = 0;

        bp.sideCount = 4;
        bp.thresholds[0] = 40;
        bp.thresholds[1] = 60;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 100;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2000;
        bp.bandFrequencies[3] = 2500;
        bp.bandDivider = 8;
        // These values are copied at this point, so later changes to ratio, order or offsets do not
        // carry over to the B set.
        bp.gainScale = bp.ratio;
        bp.weightCount = bp.order;

        bp.angles[0] = (int) bp.offsets[0];

        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;

        bp.enabledA = false;
        bp.enabledB = false;

        ProfileBuilder pb = new PageFactory();
        pb.core = gsA;
        pb.flagB = true;
        pb.shortSettings = gp;
        pb.simpleMode = true;
        pb.longSettings = bp;
        pb.fullMode = true;

        ProbePreset prof = pb.createPage(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.create(gsA.height, gsA.width, 40);
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 0x02;
        cfg.cols = 2;
        cfg.configure(false, -1);
        cfg.enabled = false;
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.pipeline = dp;

        return prof;
    }


    /**
     * Same layout as the fast profile, but with 128 lines, an 80 degree angle (1.3962634016 rad)
     * and a shallower step table.
     */
    public final ProbePreset buildSlowProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.sampleRate = 0.f;
        gsA.angle =  1.3962634016f;
        gsA.enabled = false;

        gsA.width = 128;
        gsA.height = 512;

        // gains[n] = clockHz / ratios[n]
        gsA.gains[0] = 4444444.5f;
        gsA.gains[1] = 3333333.3f;
        gsA.gains[2] = 2857142.8f;
        gsA.gains[3] = 2500000f;

        gsA.delays[0] = 512;
        gsA.delays[1] = 512;
        gsA.delays[2] = 512;
        gsA.delays[3] = 512;

        gsA.scales[0] = 90;
        gsA.scales[1] = 120;
        gsA.scales[2] = 140;
        gsA.scales[3] = 160;

        gsA.clockHz = 40000000f;
        gsA.ratios[0] = 9;
        // Gains above follow from these ratios. For example, 40000000 / 14 is about
        // 2857142.86, which is stored as the nearest float, 2857142.8.
        gsA.ratios[1] = 12;
        gsA.ratios[2] = 14;
        gsA.ratios[3] = 16;

        System.arraycopy(new TableBuilder(5).build(), 0, gsA.grayMap, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;

        gp.primaryTable[0][0] = 50.f;
        gp.primaryTable[1][0] = 50.f;
        gp.primaryTable[2][0] = 80.f;
        gp.primaryTable[3][0] = 80.f;

        gp.tableCount = 1;

        gp.secondaryTable[0][0] = 50.f;
        gp.secondaryTable[1][0] = 50.f;
        gp.secondaryTable[2][0] = 80.f;
        gp.secondaryTable[3][0] = 80.f;
        gp.variant = 3;

        gp.variantValues[0] = 0;
        gp.variantValues[1] = -7;
        gp.variantValues[2] = 7;

        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 5.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 50.f;
        bp.levels[1] = 50.f;
        bp.levels[2] = 80.f;
        bp.levels[3] = 80.f;
        bp.spacing = 20;

        bp.minSpacing = 16;
        // 204, as in the fast profile.
        bp.midHeight = (gsA.height * 2) / 5;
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
        bp.gainScale = bp.ratio;
        bp.weightCount = bp.order;

        bp.angles[0] = (int) bp.offsets[0];

        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;

        bp.enabledA = false;
        bp.enabledB = false;

        ProfileBuilder pb = new PageFactory();
        pb.core = gsA;
        pb.flagB = true;
        pb.shortSettings = gp;
        pb.simpleMode = true;
        pb.longSettings = bp;
        pb.fullMode = true;

        ProbePreset prof = pb.createPage(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.create(gsA.height, gsA.width, 0x20);
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 0x02;
        cfg.cols = 3;
        cfg.mode = 1;
        cfg.configure(true, 24);
        cfg.enabled = true;
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.pipeline = dp;

        return prof;
    }


    /**
     * Profile for channel B: wide mode, two-column gain curves and five band offsets.
     */
    public final ProbePreset buildBurstProfile(String id){

        ProfileBuilder.GeneralSettings gsA = new ProfileBuilder.GeneralSettings();
        gsA.sampleRate = 100000.f;
        // The same 38.4 is stored as frequency below.
        gsA.angle =  AngleMath.computeAngle(38.4f);
        gsA.enabled = true;

        gsA.txFrequency = 38.4f;
        gsA.width = 128;

        gsA.height = 512;
        // gains[n] = clockHz / ratios[n]
        gsA.gains[0] = 20000000f;
        gsA.gains[1] = 10000000f;
        gsA.gains[2] = 6666666.5f;
        gsA.gains[3] = 5000000f;
        gsA.delays[0] = 502;
        gsA.delays[1] = 502;
        gsA.delays[2] = 502;
        gsA.delays[3] = 502;
        gsA.scales[0] = 20;
        gsA.scales[1] = 40;
        gsA.scales[2] = 60;
        gsA.scales[3] = 80;

        gsA.clockHz = 40000000f;
        // 40000000 / 6 = 6666666.67, stored above as the nearest float, 6666666.5.
        gsA.ratios[0] = 2;
        gsA.ratios[1] = 4;
        gsA.ratios[2] = 6;
        gsA.ratios[3] = 8;

        System.arraycopy(new TableBuilder(5).build(), 0, gsA.grayMap, 0, 256);

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 0;
        // count and tableCount are 2 because columns 0 and 1 of each curve row are filled.
        gp.endIndex = 2;

        gp.primaryTable[0][0] = 6f;
        gp.primaryTable[0][1] = 15f;
        gp.primaryTable[1][0] = 9f;
        gp.primaryTable[1][1] = 20f;
        gp.primaryTable[2][0] = 12f;
        gp.primaryTable[2][1] = 25f;
        gp.primaryTable[3][0] = 15f;
        gp.primaryTable[3][1] = 30f;
        gp.tableCount = 2;

        gp.secondaryTable[0][0] = 4f;
        gp.secondaryTable[0][1] = 9f;
        gp.secondaryTable[1][0] = 9f;
        gp.secondaryTable[1][1] = 15f;
        gp.secondaryTable[2][0] = 9f;
        gp.secondaryTable[2][1] = 20f;
        gp.secondaryTable[3][0] = 12f;
        gp.secondaryTable[3][1] = 25f;

        gp.harmonicLow = 7.5f;
        gp.harmonicHigh = 10.f;

        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 0;
        bp.levelCount = 4;
        bp.levels[0] = 6f;
        bp.levels[1] = 12f;
        bp.levels[2] = 20f;
        bp.levels[3] = 25f;
        bp.spacing = 10;
        bp.minSpacing = 16;
        // 512 / 2 = 256, unlike the 204 used by the other two profiles.
        bp.midHeight = gsA.height / 2;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;

        bp.sampleCount = 4;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 2000;
        bp.frequencies[2] = 3200;
        bp.frequencies[3] = 4000;
        bp.ratio = 6.66666666f;
        bp.tapCount = 16;
        bp.order = 0x05;

        bp.offsets[0] = 0;
        bp.offsets[1] = 7;
        bp.offsets[2] = 12;
        bp.offsets[3] = -7;
        bp.offsets[4] = -12;

        bp.sideCount = 4;
        bp.thresholds[0] = 6;
        bp.thresholds[1] = 12;
        bp.thresholds[2] = 20;
        bp.thresholds[3] = 25;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 2000;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandDivider = 8;
        bp.gainScale = bp.ratio;
        bp.weightCount = bp.order;

        // All five offsets are mirrored into angles, one per index.
        bp.angles[0] = (int) bp.offsets[0];
        bp.angles[1] = (int) bp.offsets[1];
        bp.angles[2] = (int) bp.offsets[2];
        bp.angles[3] = (int) bp.offsets[3];
        bp.angles[4] = (int) bp.offsets[4];

        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;

        bp.enabledA = true;
        bp.enabledB = true;

        ProfileBuilder pb = new PageFactory();
        pb.core = gsA;
        pb.flagB = true;
        pb.shortSettings = gp;
        pb.simpleMode = true;
        pb.longSettings = bp;
        pb.fullMode = true;

        ProbePreset prof = pb.createPage(id);
        ImageProcessor dp = new ImageProcessor();
        dp.source = ModeTable.create(gsA.height, gsA.width, 32);
        CaptureOptions cfg = new CaptureOptions();
        cfg.rows = 0x02;
        cfg.cols = 2;
        cfg.configure(false, -1);
        cfg.enabled = false;
        dp.sink = FilterAdapter.of(cfg);
        dp.camera = LensProcessor.of(cfg);
        dp.output = new FrameSplitter();
        dp.filter = new FrameEncoder();
        dp.scanConverter = new DelayScheduler(0);

        prof.pipeline = dp;

        return prof;
    }


    /**
     * Wraps the fast profile's own settings under the DEFAULT preset key inside a BuildInPaOption node.
     * The channel gets that wrapper as its root, not ap.probeSettings. The profile id is the channel id
     * plus "." and the DEFAULT mode name.
     */
    public final ProbeChannel createChannelA(String id)
    {
        ProbePreset ap = buildFastProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup root = ap.probeSettings;

        List<ProbePreset> ps = new ArrayList<>();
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
        ProbePreset ap = buildBurstProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup root = ap.probeSettings;

        List<ProbePreset> ps = new ArrayList<>();
        ps.add(ap);
        Settings2.BuildInPaOption bipa = new Settings2.BuildInPaOption(false, false, ps, false);
        ItemGroup root1 = new ItemGroup();
        root1.putStream(root, ItemGroup.PresetKey.DEFAULT.toString());
        bipa.addChild(root1);

        root = SettingGroup.of(bipa);
        return new ProbeChannel(id,  root, ap);
    }
}
