/*
 * Builds a WLP probe in the same way as UscProbe. The constructor parses the name, openChannel
 * builds the single channel from buildSettings, and buildTree wraps that channel, putting a wifi
 * module node first. buildSettings sets its own general, gain and band values plus buffer
 * parameters. It then switches on the group that holds the COMPOUND feature, builds a per-mode
 * ModeTable, and installs a BeaconSet holding two filter chains keyed by imaging mode.
 * createTransport binds a ProbeSession to an SlTableProvider, and createConnection gives each
 * ScanSession a ConfigHolder that carries a new TimeGainCurve.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Probe with one channel, built from a single default preset, and a settings tree that also
 * carries a wifi module node keyed by the address taken from name.
 */
public class WlpProbe extends ProbeBase {
    public WlpProbe(String str) {
        // The name must hold a space: variant is the character after it, and id takes the
        // text from three characters after it. For "name A-5", index is 4, variant is 'A' and
        // id is "WLP5".
        int index = str.indexOf(" ");
        id = ("WLP"+str.substring(index+3)).toUpperCase();

        model = "SL-6C";
        variant = str.charAt(index+1);
        name = str;
        // For id "WLP5", the key is the PROBE_USB text, "WLP5" and the TRANS_DEFAULT text joined
        // by dots.
        String key = ProbeType.PROBE_USB.toString()+"."+getId()+"."+ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        // openChannel does not read channels, so it may run before the list exists. buildTree
        // reads channels.get(0), so tree must be built last.
        ProbeChannel channel1 = openChannel(key);
        channels = new ArrayList<>();
        channels.add(channel1);
        tree = this.buildTree();
    }

    /**
     * Same layout as UscProbe.buildSettings with different numbers. The extra steps are the buffer
     * parameters, the COMPOUND activation, the per-mode ModeTable and the compounder.
     */
    public ProbePreset buildSettings(String str) {
        ProfileBuilder.GeneralSettings settings = new ProfileBuilder.GeneralSettings();
        // sampleRate and angle are also passed to both filter chains at the end, so a change here
        // reaches them too.
        settings.sampleRate = 100000.0f;
        // The angle is derived from the field of view, so change the argument and frequency together.
        settings.angle = AngleMath.computeAngle(38.4f);
        settings.enabled = true;
        settings.txFrequency = 38.4f;
        settings.width = 128;
        settings.height = 512;
        float[] clockRates = settings.gains;
        clockRates[0] = 20.0E6f;
        clockRates[1] = 10.0E6f;
        clockRates[2] = 6.6666665E6f;
        clockRates[3] = 4.0E6f;
        int[] lineLengths = settings.delays;
        lineLengths[0] = 502;
        lineLengths[1] = 502;
        lineLengths[2] = 502;
        lineLengths[3] = 502;
        float[] depths = settings.scales;
        depths[0] = 20.0f;
        depths[1] = 40.0f;
        depths[2] = 60.0f;
        depths[3] = 100.0f;
        settings.clockHz = 40.0E6f;
        int[] frameSteps = settings.ratios;
        frameSteps[0] = 2;
        frameSteps[1] = 4;
        frameSteps[2] = 6;
        frameSteps[3] = 8;
        TableBuilder builder1 = new TableBuilder(5);
        // The builder's array replaces grayMap outright, where UscProbe copies 256 entries into
        // the existing array.
        settings.grayMap = builder1.build();

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        // startIndex 0 to endIndex 2, with tableCount 2, matches the two columns filled in per row
        // in both tables.
        gainParams.startIndex = 0;
        gainParams.endIndex = 2;

        float[][] fArr = gainParams.primaryTable;
        (fArr)[0][0] = 6.0f;
        (fArr)[0][1] = 15.0f;
        (fArr)[1][0] = 9.0f;
        (fArr)[1][1] = 20.0f;
        (fArr)[2][0] = 12.0f;
        (fArr)[2][1] = 25.0f;
        (fArr)[3][0] = 15.0f;
        (fArr)[3][1] = 30.0f;
        gainParams.tableCount = 2;
        float[][] fArr2 = gainParams.secondaryTable;
        (fArr2)[0][0] = 4.0f;
        (fArr2)[0][1] = 9.0f;
        (fArr2)[1][0] = 9.0f;
        (fArr2)[1][1] = 15.0f;
        (fArr2)[2][0] = 9.0f;
        (fArr2)[2][1] = 20.0f;
        (fArr2)[3][0] = 12.0f;
        (fArr2)[3][1] = 25.0f;
        gainParams.harmonicLow = 7.5f;
        gainParams.harmonicHigh = 10.0f;
        gainParams.variant = 3;
        int[] shifts = gainParams.variantValues;
        shifts[0] = 0;
        shifts[1] = 7;
        shifts[2] = -7;

        //setup band parameter
        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 0;
        bandParams.levelCount = 4;
        float[] thresholds = bandParams.levels;
        thresholds[0] = 6.0f;
        thresholds[1] = 12.0f;
        thresholds[2] = 20.0f;
        thresholds[3] = 25.0f;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // Integer division: 512 / 2 gives 256.
        bandParams.midHeight = settings.height/2;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        int[] iArr = bandParams.frequencies;
        iArr[0] = 1250;
        iArr[1] = 2000;
        iArr[2] = 3200;
        iArr[3] = 4000;
        bandParams.ratio = 6.6666665f;
        bandParams.tapCount = 16;
        // order 5 matches the five offsets filled in next. weightCount 5 below matches the five
        // angles.
        bandParams.order = 5;
        float[] offsets = bandParams.offsets;
        offsets[0] = 0;
        offsets[1] = 7;
        offsets[2] = 12;
        offsets[3] = -7;
        offsets[4] = -12;
        bandParams.sideCount = 4;
        int[] levels = bandParams.thresholds;
        levels[0] = 6;
        levels[1] = 12;
        levels[2] = 20;
        levels[3] = 25;
        // There are eight cutoffs, and entries 4 to 7 are twice entries 0 to 3. For example, 2 ×
        // 1250 = 2500.
        bandParams.bandCount = 8;
        float[] cutoffs = bandParams.bandFrequencies;
        cutoffs[0] = 1250;
        cutoffs[1] = 2000;
        cutoffs[2] = 3200;
        cutoffs[3] = 4000;
        cutoffs[4] = 2500;
        cutoffs[5] = 4000;
        cutoffs[6] = 6400;
        cutoffs[7] = 8000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 6.6666665f;
        // gainCount 4 matches the four weights filled in next.
        bandParams.gainCount = 4;
        float[] weights = bandParams.weights;
        weights[0] = 5.0f;
        weights[1] = 5.0f;
        weights[2] = 5.0f;
        weights[3] = 4.4444447f;
        bandParams.weightCount = 5;
        int[] shifts1 = bandParams.angles;
        shifts1[0] = 0;
        shifts1[1] = 7;
        shifts1[2] = 12;
        shifts1[3] = -7;
        shifts1[4] = -12;
        bandParams.phaseCount = 3;
        int[] masks = bandParams.tones;
        masks[0] = 0xFF;
        masks[1] = 128;
        masks[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;

	    //setup parameter of buffer
        ProfileBuilder.BufferParams bufferParams = new ProfileBuilder.BufferParams();
        // a also sets filter2's width below, 256 against filter1's 128.
        bufferParams.a = 256;
        bufferParams.b = 128;
        bufferParams.c = 32;
        bufferParams.d = 128;
        bufferParams.e = 32;

        //Create all page parameters
        PageFactory fac = new PageFactory();
        fac.core = settings;
        fac.flagB = true;
        fac.shortSettings = gainParams;
        fac.simpleMode = true;
        fac.longSettings = bandParams;
        fac.fullMode = true;
        fac.extraSettings = bufferParams;
        // Only this probe sets extraSettings and omitBase; UscProbe leaves them unset.
        fac.omitBase = true;

        ProbePreset preset = fac.createPage(str);
        // Looks up COMPOUND in the new preset and turns on its parent group. If the node or its
        // parent is absent, nothing changes. A parent of any type other than FlagArraySetting
        // throws ClassCastException.
        ScanNode node = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node !=null && node.getParent() !=null)
            ((SettingTypes.FlagArraySetting)node.getParent()).setActive(true);

        ImageRenderer renderer = new ImageRenderer();

        // Each entry maps an imaging mode to the height, a width and a third value. BC, BP and BD
        // use width 128 and 32.
        ModeTable modeTable = new ModeTable();
        // B and BM use 256 in place of settings.width and 0 in place of 32, matching filter2
        // below.
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), settings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), settings.height, 256, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), settings.height, settings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), settings.height, settings.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), settings.height, settings.width, 32);
        renderer.source = modeTable;

        CaptureOptions options1 = new CaptureOptions();
        options1.rows = 2;
        options1.cols = 2;
        options1.configure(false, -1);
        // Disabled here, where UscProbe enables it.
        options1.enabled = false;
        renderer.sink = FilterAdapter.of(options1);
        renderer.camera = LensProcessor.of(options1);

        renderer.output = new FrameSplitter();
        renderer.filter = new ByteSource();
        renderer.scanConverter = new DelayScheduler(1);

        // The set receives filter1 through add and filter2 through put under two mode keys, and
        // then becomes renderer.compounder. UscProbe sets none.
        BeaconSet compounder = new BeaconSet();

        // one shared array of values derived from the clock rates
        float[] periods = new float[4];
        for (int i = 0; i < 4; i++) {
            // 77.0E4 is a double, so the division runs in double before the cast. gains[0] = 20e6
            // gives 0.0385 and gains[3] = 4e6 gives 0.1925. The loop must stay after the gains are
            // set above.
            periods[i] = (float)(77.0E4/settings.gains[i]);
        }

        //Initialize filter chain parameter;
        FilterChain filter1 = new FilterChain(settings.width, settings.height, settings.sampleRate,
                settings.angle,7.0f, periods, 1.0f);

        // Built with bufferParams.a (256) where filter1 uses settings.width (128), and
        // registered for B and BM only. filter1 is set as the default.
        FilterChain filter2 = new FilterChain(bufferParams.a, settings.height,
                settings.sampleRate, settings.angle, 7.0f, periods, 1.0f);
        compounder.add(filter1);
        compounder.put(filter2, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(filter2, ConfigNode.ImagingMode.MODE_BM.toString());
        renderer.compounder = compounder;
        preset.pipeline = renderer;
        return  preset;
    }

    /**
     * Same as UscProbe.openChannel, except that the option node's first flag is false here.
     */
    public ProbeChannel openChannel(String str) {
        ProbePreset preset = this.buildSettings(str+"."+ProbePreset.Mode.DEFAULT.toString());
        SettingGroup group = preset.probeSettings;
        List<ProbePreset> arrayList = new ArrayList<>();
        arrayList.add(preset);
        ScanNode node1 = new Settings2.BuildInPaOption(false, false, arrayList, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(group, ItemGroup.PresetKey.DEFAULT.toString());

        node1.addChild(itemGroup);
        ProbeChannel channel = new ProbeChannel(str, SettingGroup.of(node1), preset);
        return channel;
    }

    /**
     * channels and name must both be set before this runs: channels.get(0) feeds the selector, and
     * probeTag(name) keys the wifi module. The constructor assigns both first.
     */
    @Override
    public SettingGroup buildTree() {
        ModeStates.NotifyingCount count = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        count.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag flag = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        return SettingGroup.of(wifiModule, flag, count);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Each connection gets a fresh tree and a new TimeGainCurve on its ConfigHolder.
        ScanSession controller = new ScanSession(transport);
        controller.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        ConfigHolder configFactory = ConfigHolder.create();
        configFactory.gainCurve = new TimeGainCurve();
        controller.setDataHandler(configFactory);
        controller.setState(this);
        return controller;
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        // SlTableProvider is passed where attachSocket expects a DeviceProfile.
        session.attachSocket(new SlTableProvider());
        return session;
    }

    /**
     * Ignores start. Target 144 gives 7, target 160 gives -7 and any other value gives 0, so
     * gainAt(0, 144) returns 7.0.
     */
    public static class TimeGainCurve implements GainCurve {
        @Override
        public float gainAt(int start, int target) {
            if (target == 144)
                return 7.0f;
            else if (target == 160)
                return -7.0f;
            return 0.0f;
        }
    }
}
