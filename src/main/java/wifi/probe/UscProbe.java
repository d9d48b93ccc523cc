/*
 * Describes a USC probe. The constructor takes id, variant and name from the given text, builds
 * one channel through openChannel and buildSettings, and then builds the settings tree from that
 * channel. buildSettings fills in fixed general, gain and band values, lets a PageFactory turn
 * them into a ProbePreset, and attaches an image pipeline. createTransport returns a ProbeSession
 * bound to a new DeviceProfile, and createConnection wraps a transport in a ScanSession that has
 * its own freshly built tree and a new ConfigHolder. Compared with WlpProbe, the tree has no wifi
 * module node, the connection gets no gain curve and the pipeline has no compounder.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UscProbe extends ProbeBase {
    public UscProbe(String str) {
        // Same name parsing as WlpProbe: the text needs a space, and id starts three
        // characters after it.
        int index = str.indexOf(" ");
        // For "probe C-2", index is 5, so id is "USC2" and variant is 'C'.
        id = ("USC"+str.substring(index+3)).toUpperCase();

        model = "US-1C";
        variant = str.charAt(index+1);
        name = str;
        // The key joins the probe type, the id and the transport kind with dots. openChannel
        // appends the DEFAULT preset mode as a last part to form the preset name.
        String key = ProbeType.PROBE_USB.toString()+"."+getId()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT.toString();

        // Runs before channels is assigned. buildTree reads channels.get(0), so it must come
        // after the list is filled.
        ProbeChannel channel1 = openChannel(key);
        channels = new ArrayList<>();
        channels.add(channel1);
        tree = this.buildTree();
    }

    /**
     * Each call builds new count, selector and flag nodes around channel 0's settings. It reads
     * channels, so the list must not be empty.
     */
    @Override
    public SettingGroup buildTree() {
        ModeStates.NotifyingCount count = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        count.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag flag = new ModeStates.NotifyingFlag(true, true, false);
        return SettingGroup.of(flag, count);
    }

    /**
     * The tree is rebuilt here rather than taken from the tree field, so each connection gets its
     * own node objects. setState links the session back to this probe.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession controller = new ScanSession(transport);
        controller.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        controller.setDataHandler(ConfigHolder.create());
        controller.setState(this);
        return controller;
    }

    /**
     * attachSocket runs before the session is returned, because ProbeSession's connect, resume,
     * stop and close call the profile directly.
     */
    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new DeviceProfile());
        return session;
    }
    /**
     * The option node gets a one-element list, so the channel offers just this preset. The
     * ItemGroup holds that preset's settings under the DEFAULT key.
     */
    public ProbeChannel openChannel(String str){
        ProbePreset preset =this.buildSettings(str+"."+ProbePreset.Mode.DEFAULT.toString());
        SettingGroup group = preset.probeSettings;
        List<ProbePreset> arrayList = new ArrayList<>();
        arrayList.add(preset);
        ScanNode node1 = new Settings2.BuildInPaOption(true, false, arrayList, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(group, ItemGroup.PresetKey.DEFAULT.toString());

        node1.addChild(itemGroup);
        ProbeChannel channel = new ProbeChannel(str, SettingGroup.of(node1), preset);
        return channel;
    }

    /**
     * The tables below are written in place into arrays that the settings classes allocate. Each
     * array must be at least as long as the highest index used here, such as 3 for the per-depth
     * tables, or the write throws.
     */
    public ProbePreset buildSettings(String str) {
        ProfileBuilder.GeneralSettings settings= new ProfileBuilder.GeneralSettings();
        settings.sampleRate = 60.0f;
        // 1.0471976 radians is π/3, which is 60 degrees.
        settings.angle = 1.0471976f;
        settings.enabled = false;
        settings.width = 128;
        settings.height = 512;
        float[] clockRates = settings.gains;
        clockRates[0] = 4.4444445E6f;
        clockRates[1] = 2.5E6f;
        clockRates[2] = 1.8181819E6f;
        clockRates[3] = 1.31147541E6f;
        int[] lineLengths = settings.delays;
        lineLengths[0] = 512;
        lineLengths[1] = 512;
        lineLengths[2] = 512;
        lineLengths[3] = 512;
        float[] depths = settings.scales;
        depths[0] = 90.0f;
        depths[1] = 160.0f;
        depths[2] = 220.0f;
        depths[3] = 305.0f;
        settings.clockHz = 40.0E6f;
        int[] frameSteps = settings.ratios;
        frameSteps[0] = 9;
        frameSteps[1] = 16;
        frameSteps[2] = 22;
        frameSteps[3] = 31;

        TableBuilder builder1 = new TableBuilder(5);
        // Copies exactly 256 entries into the existing grayMap array and does not replace it. Throws
        // if either array is shorter.
        System.arraycopy(builder1.build(), 0, settings.grayMap, 0, 256);

        //Setup gain parameter
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        // startIndex and endIndex are both 1 and tableCount is 1, so in both gain tables only
        // column 0 of each of the four rows is filled.
        gainParams.startIndex = 1;
        gainParams.endIndex = 1;
        float[][] fArr = gainParams.primaryTable;
        (fArr)[0][0] = 40.0f;
        (fArr)[1][0] = 60.0f;
        (fArr)[2][0] = 80.0f;
        (fArr)[3][0] = 100.0f;
        gainParams.tableCount = 1;
        float[][] fArr2 = gainParams.secondaryTable;
        (fArr2)[0][0] = 40.0f;
        (fArr2)[1][0] = 60.0f;
        (fArr2)[2][0] = 80.0f;
        (fArr2)[3][0] = 100.0f;
        gainParams.variant = 1;
        int[] shifts = gainParams.variantValues;
        shifts[0] = 0;
        shifts[1] = -7;
        shifts[2] = 7;
        gainParams.harmonicLow = 3.5f;
        gainParams.harmonicHigh = 5.0f;


        //setup band parameter
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 1;
        bandParams.levelCount = 4;
        float[] thresholds = bandParams.levels;
        thresholds[0] = 30.0f;
        thresholds[1] = 60.0f;
        thresholds[2] = 80.0f;
        thresholds[3] = 100.0f;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // Integer division: 512 / 3 gives 170.
        bandParams.midHeight = settings.height/3;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        int[] iArr = bandParams.frequencies;
        iArr[0] = 1000;
        iArr[1] = 1250;
        iArr[2] = 1600;
        iArr[3] = 2000;
        bandParams.ratio = 2.5f;
        bandParams.tapCount = 16;
        // One band, so only index 0 of offsets and angles is set.
        bandParams.order = 1;
        float[] offsets = bandParams.offsets;
        offsets[0] = 0;
        bandParams.sideCount = 4;

        int[] levels = bandParams.thresholds;
        levels[0] = 40;
        levels[1] = 60;
        levels[2] = 80;
        levels[3] = 100;
        // Matches the four cutoffs filled in below.
        bandParams.bandCount = 4;
        float[] cutoffs = bandParams.bandFrequencies;
        cutoffs[0] = 1250;
        cutoffs[1] = 1600;
        cutoffs[2] = 2000;
        cutoffs[3] = 2500;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 2.5f;
        bandParams.weightCount = 1;
        int[] shifts1 = bandParams.angles;
        shifts1[0] = 0;
        bandParams.phaseCount = 3;
        int[] masks = bandParams.tones;
        masks[0] = 0xFF;
        masks[1] = 128;
        masks[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;


        //Create all page parameters
        PageFactory fac = new PageFactory();
        // No extraSettings or omitBase is set here, so the factory receives only general, gain and
        // band values.
        fac.core = settings;
        fac.flagB = true;
        fac.shortSettings = gainParams;
        fac.simpleMode = true;
        fac.longSettings = bandParams;
        fac.fullMode = true;

	    //Create parameter setting tree
        ProbePreset preset = fac.createPage(str);

        // No compounder is set on this renderer.
        ImageRenderer renderer = new ImageRenderer();

        // One table is built from height 512, width 128 and 0x20 (32), where WlpProbe adds a
        // separate entry for each imaging mode.
        renderer.source = ModeTable.create(settings.height, settings.width, 0x20);//Create processing buffer
        // One options object is passed to both FilterAdapter.of and LensProcessor.of. It is
        // enabled here and disabled in WlpProbe.
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = true;
        renderer.sink = FilterAdapter.of(options);
        renderer.camera = LensProcessor.of(options);

        renderer.output = new FrameSplitter();
        renderer.filter = new ByteSource();
        renderer.scanConverter = new DelayScheduler(1);
        preset.pipeline = renderer;

        return  preset;
    }
}
