package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

/**
 * Probe with one channel and no wifi module node. Its preset uses a sample buffer and has no
 * compounder.
 */
public class UscProbe extends ProbeBase {
    public UscProbe(String str) {
        // Same name parsing as WlpProbe: the text needs a space, and shortName starts three
        // characters after it.
        int index = str.indexOf(" ");
        shortName = ("USC"+str.substring(index+3)).toUpperCase();

        model = "US-1C";
        typeCode = str.charAt(index+1);
        fullName = str;
        String key = ProbeType.PROBE_USB.toString()+"."+getTag()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT.toString();

        // Runs before channels is assigned. buildGroup reads channels.get(0), so it must come
        // after the list is filled.
        ProbeChannel channel1 = openChannel(key);
        channels = new ArrayList<>();
        channels.add(channel1);
        config = this.buildGroup();
    }

    @Override
    public SettingGroup buildGroup() {
        ModeStates.NotifyingCount count = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        count.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag flag = new ModeStates.NotifyingFlag(true, true, false);
        return SettingGroup.of(flag, count);
    }

    @Override
    public BaseDevice createController(Transport transport) {
        ActiveSession controller = new ActiveSession(transport);
        controller.nodeTree = NodeRegistry.fromTree(this.buildGroup());
        controller.setDataHandler(ConfigFactory.create());
        controller.probe = this;
        return controller;
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new UscTableProvider());
        return session;
    }
    /**
     * Same as WlpProbe.openChannel except for the first BuildInPaOption argument.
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

    public ProbePreset buildSettings(String str) {
        ProfileBuilder.GeneralSettings settings= new ProfileBuilder.GeneralSettings();
        settings.sampleRate = 60.0f;
        settings.angle = 1.0471976f;
        settings.enabled = false;
        settings.lines = 128;
        settings.samples = 512;
        float[] clockRates = settings.clockRates;
        clockRates[0] = 4.4444445E6f;
        clockRates[1] = 2.5E6f;
        clockRates[2] = 1.8181819E6f;
        clockRates[3] = 1.31147541E6f;
        int[] lineLengths = settings.lineLengths;
        lineLengths[0] = 512;
        lineLengths[1] = 512;
        lineLengths[2] = 512;
        lineLengths[3] = 512;
        float[] depths = settings.depths;
        depths[0] = 90.0f;
        depths[1] = 160.0f;
        depths[2] = 220.0f;
        depths[3] = 305.0f;
        settings.maxClock = 40.0E6f;
        int[] frameSteps = settings.frameSteps;
        frameSteps[0] = 9;
        frameSteps[1] = 16;
        frameSteps[2] = 22;
        frameSteps[3] = 31;

        TableBuilder builder1 = new TableBuilder(5);
        // Copies exactly 256 entries into the existing lut array and does not replace it. Throws
        // if either array is shorter.
        System.arraycopy(builder1.build(), 0, settings.lut, 0, 256);

        //Setup gain parameter
        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        // With count 1, only column 0 of each curve row is written.
        gainParams.startIndex = 1;
        gainParams.count = 1;
        float[][] fArr = gainParams.curves;
        (fArr)[0][0] = 40.0f;
        (fArr)[1][0] = 60.0f;
        (fArr)[2][0] = 80.0f;
        (fArr)[3][0] = 100.0f;
        gainParams.altCount = 1;
        float[][] fArr2 = gainParams.altCurves;
        (fArr2)[0][0] = 40.0f;
        (fArr2)[1][0] = 60.0f;
        (fArr2)[2][0] = 80.0f;
        (fArr2)[3][0] = 100.0f;
        gainParams.steps = 1;
        int[] shifts = gainParams.shifts;
        shifts[0] = 0;
        shifts[1] = -7;
        shifts[2] = 7;
        gainParams.step = 3.5f;
        gainParams.maxGain = 5.0f;


        //setup band parameter
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.index = 1;
        bandParams.count = 4;
        float[] thresholds = bandParams.thresholds;
        thresholds[0] = 30.0f;
        thresholds[1] = 60.0f;
        thresholds[2] = 80.0f;
        thresholds[3] = 100.0f;
        bandParams.depth = 10;
        bandParams.width = 16;
        // Integer division: 512 / 3 = 170.
        bandParams.sampleCount = settings.samples/3;
        bandParams.filterTaps = 16;
        bandParams.length = 64;
        bandParams.stages = 4;
        int[] iArr = bandParams.freqs;
        iArr[0] = 1000;
        iArr[1] = 1250;
        iArr[2] = 1600;
        iArr[3] = 2000;
        bandParams.gain = 2.5f;
        bandParams.order = 16;
        // One band, so only index 0 of offsets and shifts is set.
        bandParams.bands = 1;
        int[] offsets = bandParams.offsets;
        offsets[0] = 0;
        bandParams.passes = 4;

        float[] levels = bandParams.levels;
        levels[0] = 40.0f;
        levels[1] = 60.0f;
        levels[2] = 80.0f;
        levels[3] = 100.0f;
        bandParams.sections = 4;
        int[] cutoffs = bandParams.cutoffs;
        cutoffs[0] = 1250;
        cutoffs[1] = 1600;
        cutoffs[2] = 2000;
        cutoffs[3] = 2500;
        bandParams.cutoffCount = 8;
        bandParams.ratio = 2.5f;
        bandParams.mixMode = 1;
        int[] shifts1 = bandParams.shifts;
        shifts1[0] = 0;
        bandParams.rounds = 3;
        int[] masks = bandParams.masks;
        masks[0] = 0xFF;
        masks[1] = 128;
        masks[2] = 64;
        bandParams.symmetric = true;
        bandParams.adaptive = true;


        //Create all page parameters
        PageFactory fac = new PageFactory();
        fac.general = settings;
        fac.hasGeneral = true;
        fac.gain = gainParams;
        fac.hasGain = true;
        fac.band = bandParams;
        fac.hasBand = true;

	    //Create parameter setting tree
        ProbePreset preset = fac.createPage(str);

        ImageRenderer renderer = new ImageRenderer();

        // 0x20 is 32, the same last value WlpProbe gives its colour modes.
        renderer.source = SampleBuffer.create(settings.samples, settings.lines, 0x20);//Create processing buffer
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.columns = 2;
        options.configure(false, -1);
        // Enabled here, while WlpProbe disables capture.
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
