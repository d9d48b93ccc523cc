/*
 * Describes a USB probe model by turning an identifier string into an id, variant and name, then
 * building one channel that holds two presets, a default one and a built-in PA one. Each preset is
 * assembled the same way: general, gain and band parameter objects go to a PageFactory, and an
 * ImageRenderer pipeline is attached to the page it returns. The constructor must fill the channel
 * list before calling buildTree, whose settings tree reads channel 0. createConnection and
 * createTransport build new objects on each call, so the device itself is the only thing sessions
 * share through it.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class DwC1sDevice extends ProbeBase {
    public DwC1sDevice(String ient) {
        int ik;
        // The character just after the first space becomes the variant, and the id takes the
        // text from three characters past that space. For example, "X A-12b" gives variant 'A' and
        // id "DWP12B". With no space, ik is -1, so the variant is the first character and the
        // id starts at index 2. Strings too short for either index throw
        // StringIndexOutOfBoundsException.
        ik = ient.indexOf(" ");
        this.id = ("DWP" + ient.substring(ik + 3)).toUpperCase();
        this.model = "DW-C1S";
        this.variant = ient.charAt(ik + 1);
        this.name = ient;
        // The channel name joins the probe type, the id and the transport kind with dots, and it
        // becomes the prefix of both preset ids built in createGroup.
        ProbeChannel pg = this.createGroup((ProbeBase.ProbeType.PROBE_USB.toString()) + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be assigned before buildTree runs, because buildTree reads
        // channels.get(0).
        this.channels = new ArrayList<>();
        this.channels.add(pg);
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The count node carries the channel list and a selector, but only channel 0's settings go
        // into the selector, under the TRANS_DEFAULT key, so further entries in channels would not
        // appear there.
        ModeStates.NotifyingCount nc = new ModeStates.NotifyingCount(false, false, this.channels, 0);
        ChannelSelector cs = new ChannelSelector();
        nc.addChild(cs);
        cs.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag nf = new ModeStates.NotifyingFlag(true, true, false);
        // SettingGroup.of receives the flag node before the count node.
        return SettingGroup.of(nf, nc);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession dc = new ScanSession(transport);
        // buildTree builds new nodes on every call, so this registry does not hold the same
        // node objects as tree.
        NodeRegistry nt = NodeRegistry.fromTree(this.buildTree());
        dc.setNodeTree(nt);
        // Each connection gets its own ConfigHolder; unlike Sh3cDevice, no gain curve is set on
        // it.
        ConfigHolder cf = ConfigHolder.create();
        dc.setDataHandler(cf);
        // The session is handed this device last, after its node tree and data handler are in
        // place.
        dc.setState(this);
        return dc;
    }

    @Override
    public Transport createTransport() {
        // A new ProbeSession with a new DeviceProfile attached is built on each call, and the
        // device keeps no reference to it.
        ProbeSession ps = new ProbeSession();
        DeviceProfile pf_dwc1s = new DeviceProfile();
        ps.attachSocket(pf_dwc1s);
        return ps;
    }

    public ProbeChannel createGroup(String ipn) {
        String idf = ipn + "." + ProbePreset.Mode.DEFAULT.toString();
        String idb = ipn + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        // Both presets are named ipn plus a dot and the mode string, so they share the channel
        // prefix and differ only in the suffix.
        ProbePreset pc_df = this.createDefaultProfile(idf);
        ProbePreset pc_bt = this.createBuildInProfile(idb);
        SettingGroup sr_df = pc_df.probeSettings;
        SettingGroup sr_bt = pc_bt.probeSettings;
        List<ProbePreset> ps = new ArrayList<>();
        ps.add(pc_df);
        ps.add(pc_bt);
        // The option node gets both presets in default, built-in order, and the ItemGroup below it
        // maps each preset key to that preset's settings, so the two keys must stay matched with
        // the two presets.
        ScanNode os = new Settings2.BuildInPaOption(true, false, ps, false);

        ItemGroup itg = new ItemGroup();
        itg.putStream(sr_df, ItemGroup.PresetKey.DEFAULT.toString());
        itg.putStream(sr_bt, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        os.addChild(itg);
        SettingGroup si = SettingGroup.of(os);
        // The channel keeps the settings tree and the presets themselves, again default first.
        ProbeChannel pg = new ProbeChannel(ipn, si, pc_df, pc_bt);
        return pg;
    }

    public ProbePreset createDefaultProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        // sampleRate is 60 here and 0 in the built-in profile.
        gn.sampleRate = 60;
        // π/3, 60 degrees in radians.
        gn.angle = (float) (1.0471976);
        gn.enabled = false;
        gn.width = 128;
        gn.height = 512;

        // The first three rates equal clockHz divided by the matching ratio: 40e6 / 9 ≈
        // 4444444, 40e6 / 16 = 2500000, 40e6 / 24 ≈ 1666667.
        gn.gains[0] = (float) 4444444.6;
        gn.gains[1] = 2500000;
        gn.gains[2] = (float) 1666666.6;
        gn.gains[3] = (float) 1311475.4;

        gn.delays[0] = 512;
        gn.delays[1] = 512;
        gn.delays[2] = 512;
        gn.delays[3] = 512;

        gn.scales[0] = 90;
        gn.scales[1] = 160;
        gn.scales[2] = 240;
        gn.scales[3] = 305;

        gn.clockHz = (float) 40000000.0;
        gn.ratios[0] = 9;
        gn.ratios[1] = 16;
        gn.ratios[2] = 24;
        gn.ratios[3] = 31;

        // A new table is built for each profile, and only its first 256 entries reach grayMap.
        int[] flc = new TableBuilder(5).build();
        // Both arrays need at least 256 entries, or arraycopy throws. Values are copied, so
        // grayMap keeps its own array.
        System.arraycopy(flc, 0, gn.grayMap, 0, 256);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // startIndex, endIndex and tableCount are all 1, and only column 0 is filled in each of
        // the four rows of both tables.
        gp.startIndex = 1;
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 20;
        gp.primaryTable[1][0] = 50;
        gp.primaryTable[2][0] = 70;
        gp.primaryTable[3][0] = 100;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 40;
        gp.secondaryTable[1][0] = 60;
        gp.secondaryTable[2][0] = 80;
        gp.secondaryTable[3][0] = 100;
        gp.variant = 1;
        gp.harmonicLow = (float) 3.2;
        gp.harmonicHigh = 4;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 30;
        bp.levels[1] = 60;
        bp.levels[2] = 80;
        bp.levels[3] = 100;

        bp.spacing = 20;
        bp.minSpacing = 16;
        bp.midHeight = gn.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 2500;
        bp.frequencies[3] = 3200;
        bp.ratio = (float) 2.5;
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
        bp.gainScale = (float) 2.5;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        // PageFactory combines the general, gain and band objects with its mode flags; createPage
        // builds the preset under the given id, and the pipeline is attached to the returned
        // preset afterwards.
        PageFactory pf = new PageFactory();
        pf.core = gn;
        pf.flagB = true;
        pf.shortSettings = gp;
        pf.simpleMode = true;
        pf.longSettings = bp;
        pf.fullMode = true;

        ProbePreset pr = pf.createPage(ipn);

        ImageRenderer iw = new ImageRenderer();
        // The buffer is sized from height 512 by width 128.
        iw.source = ModeTable.create(gn.height, gn.width, 32);
        CaptureOptions co = new CaptureOptions();
        co.rows = 2;
        co.cols = 2;
        // This profile uses cols 2 with configure(false, -1), while the built-in profile uses
        // cols 3 and configure(true, 24).
        co.configure(false, -1);
        co.enabled = true;
        iw.sink = FilterAdapter.of(co);
        iw.camera = LensProcessor.of(co);
        iw.output = new FrameSplitter();
        iw.filter = new ByteSource();
        // DelayScheduler gets 1 here and 0 in the built-in profile.
        iw.scanConverter = new DelayScheduler(1);
        pr.pipeline = iw;
        return pr;
    }

    /**
     * Built the same way as createDefaultProfile; what differs is the angle, sampleRate 0, the
     * gains, scales and ratios, the gain and band tables, the capture options and the scheduler
     * argument.
     */
    public ProbePreset createBuildInProfile(String ipn) {
        ProfileBuilder.GeneralSettings gn = new ProfileBuilder.GeneralSettings();
        gn.sampleRate = 0;
        // 1.3962634 radians is 80 degrees, wider than the 60 degrees of the default profile.
        gn.angle = (float) (1.3962634);
        gn.enabled = false;
        gn.width = 128;
        gn.height = 512;

        // All four rates equal 40e6 divided by the matching ratio, e.g. 40e6 / 13 ≈ 3076923
        // and 40e6 / 20 = 2000000.
        gn.gains[0] = (float) 4444444.6;
        gn.gains[1] = (float) 3076923;
        gn.gains[2] = 2500000;
        gn.gains[3] = 2000000;

        gn.delays[0] = 512;
        gn.delays[1] = 512;
        gn.delays[2] = 512;
        gn.delays[3] = 512;

        // Each scale is ten times the matching ratio below: 9 gives 90, 13 gives 130, 16 gives
        // 160, 20 gives 200.
        gn.scales[0] = 90;
        gn.scales[1] = 130;
        gn.scales[2] = 160;
        gn.scales[3] = 200;

        gn.clockHz = (float) 40000000.0;
        gn.ratios[0] = 9;
        gn.ratios[1] = 13;
        gn.ratios[2] = 16;
        gn.ratios[3] = 20;

        int[] flc = new TableBuilder(5).build();
        // Copies the first 256 entries, so the same length rule holds as in the default profile.
        System.arraycopy(flc, 0, gn.grayMap, 0, 256);

        // settings
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        // The rows come in pairs, 50 for rows 0 and 1 and 80 for rows 2 and 3, and the secondary
        // table repeats the primary one.
        gp.primaryTable[0][0] = 50;
        gp.primaryTable[1][0] = 50;
        gp.primaryTable[2][0] = 80;
        gp.primaryTable[3][0] = 80;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 50;
        gp.secondaryTable[1][0] = 50;
        gp.secondaryTable[2][0] = 80;
        gp.secondaryTable[3][0] = 80;
        gp.variant = 1;
        gp.harmonicLow = (float) 3.6;
        gp.harmonicHigh = 4;

        // settings
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 50;
        bp.levels[1] = 50;
        bp.levels[2] = 80;
        bp.levels[3] = 80;

        bp.spacing = 20;
        bp.minSpacing = 16;
        // Same midHeight as the default profile: 1024 / 5 truncates to 204.
        bp.midHeight = gn.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        // These frequencies run from 2500 to 5000, against 1250 to 3200 in the default profile.
        bp.frequencies[0] = 2500;
        bp.frequencies[1] = 3200;
        bp.frequencies[2] = 4000;
        bp.frequencies[3] = 5000;
        bp.ratio = (float) 2.5;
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
        bp.gainScale = (float) 2.5;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = true;
        bp.enabledB = true;

        PageFactory pf = new PageFactory();
        pf.core = gn;
        pf.flagB = true;
        pf.shortSettings = gp;
        pf.simpleMode = true;
        pf.longSettings = bp;
        pf.fullMode = true;
        ProbePreset pr = pf.createPage(ipn);


        ImageRenderer ie = new ImageRenderer();
        // As in the default profile, the source comes from ModeTable.create, with the same 512 ×
        // 128 dimensions.
        ie.source = ModeTable.create(gn.height, gn.width, 32);

        CaptureOptions co = new CaptureOptions();
        co.rows = 2;
        co.cols = 3;
        // mode 1 is set only in this profile, before configure(true, 24).
        co.mode = 1;
        co.configure(true, 24);
        co.enabled = true;
        ie.sink = FilterAdapter.of(co);
        ie.camera = LensProcessor.of(co);
        ie.output = new FrameSplitter();
        ie.filter = new ByteSource();
        ie.scanConverter = new DelayScheduler(0);
        pr.pipeline = ie;
        return pr;
    }
}
