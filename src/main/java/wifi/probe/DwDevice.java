/*
 * Describes one probe device. The constructor derives its id, variant and name from a single label
 * string, builds one ProbeChannel through buildProbe, and then builds the device tree through
 * buildTree, which wraps that channel's settings. buildDefaultPage fills the ProfileBuilder
 * parameter blocks with fixed values and lets PageFactory turn them into a settings plan. It then
 * attaches an image pipeline whose sizes reuse those same values. createTransport and
 * createConnection produce the session objects, and each connection gets a freshly built node tree
 * and a ConfigHolder carrying GainOffsetCurve.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * id, model, variant, name, channels and tree are assigned here but not declared in this class, so
 * they are inherited through ProbeBase.
 */
public class DwDevice extends ProbeBase {

    public DwDevice(String acronym_modelLetter_index) {
        // The variant is the character just after the first space, and id takes the text from
        // three places past that space. For example, "ab c-3" gives variant 'c' and id "DWP3".
        // Shorter names throw StringIndexOutOfBoundsException.
        int pos = acronym_modelLetter_index.indexOf(" ");
        // Upper-casing covers the whole string, so lowercase letters in the suffix come out
        // uppercase. With no space at all, indexOf gives -1, so id starts at index 2 and variant
        // becomes the first character.
        id = ("DWP" + acronym_modelLetter_index.substring(pos + 3)).toUpperCase();
        model = "DW-L1S";
        variant = acronym_modelLetter_index.charAt(pos + 1);
        // The full label is kept unchanged and later goes through ProbeBase.probeTag in buildTree.
        name = acronym_modelLetter_index;

        // channels must be filled before buildTree, which reads channels.get(0).
        ProbeChannel probe = buildProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(probe);
        // Sessions do not use this stored tree, because createConnection builds another one.
        tree = buildTree();
    }

    /**
     * Each call creates new pipeline, selector and module nodes but reuses the first channel's
     * settings group, so channels must hold at least one channel.
     */
    @Override
    public SettingGroup buildTree() {
        // The counting node receives the whole channels list, so it sees the same single channel
        // that the selector below exposes.
        ScanNode pipeline = new ModeStates.NotifyingCount(false, false, channels, 0);

        ChannelSelector group = new ChannelSelector();
        pipeline.addChild(group);
        group.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // The flag node is not the child of anything; it becomes a top-level entry of the returned
        // group, next to the module node and the pipeline.
        ModeStates.NotifyingFlag present = new ModeStates.NotifyingFlag(true, true, false);
        ScanNode root = new WifiChannels.WifiModule(true,
                false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                ProbeBase.probeTag(name));
        return SettingGroup.of(root, present, pipeline);
    }

    @Override
    public BaseDevice createConnection(Transport conn) {
        ScanSession session = new ScanSession(conn);
        // A fresh buildTree gives each session its own node objects, except for the channel
        // settings group placed under the selector, which is the same for every session.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder dataHandler=ConfigHolder.create();
        dataHandler.gainCurve = new GainOffsetCurve();
        session.setDataHandler(dataHandler);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        // The socket profile is attached before the session is returned as a Transport.
        session.attachSocket(new Sl7cProfile());
        return session;
    }

    /**
     * Wraps one default page in two layers. The page's settings go into an ItemGroup under the
     * DEFAULT key, and that group sits beneath a BuildInPaOption whose library holds only this
     * page. For a key K, the page is named K, then ".", then the DEFAULT mode string, and the
     * channel is named K.
     */
    public ProbeChannel buildProbe(String modelIndex_channelIndex) {
        ProbePreset page = buildDefaultPage(modelIndex_channelIndex + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup profile = page.probeSettings;
        List<ProbePreset> library = new ArrayList<>();
        library.add(page);
        ScanNode pageLibrary = new Settings2.BuildInPaOption(false, false, library, false);
        ItemGroup groups = new ItemGroup();
        groups.putStream(profile, ItemGroup.PresetKey.DEFAULT.toString());
        pageLibrary.addChild(groups);
        SettingGroup finalProfile = SettingGroup.of(pageLibrary);
        ProbeChannel probe = new ProbeChannel(modelIndex_channelIndex, finalProfile, page);
        return probe;
    }

    /**
     * Writes straight into arrays that the parameter blocks already own, so those arrays must be
     * allocated with at least the lengths indexed here. core.gains needs a sixth slot, because
     * PageFactory.buildPages reads index 5. The pipeline is added only after PageFactory has built
     * the plan.
     */
    public ProbePreset buildDefaultPage(String id_modeIndex_channelIndex) {
        ProfileBuilder.GeneralSettings core = new ProfileBuilder.GeneralSettings();
        core.sampleRate = 1f * 100000;
        // The angle is computed from the same 38.4 that is stored as txFrequency.
        core.angle = AngleMath.computeAngle(38.4f);
        core.enabled = true;
        core.txFrequency = 38.4f;
        core.width = 128;
        core.height = 512;
        // baseGains is the same array as core.gains, so these writes change core directly; the
        // same holds for the delay, scale and ratio arrays below.
        float[] baseGains = core.gains;
        baseGains[0] = 1f * 20000000;
        baseGains[1] = 1f * 10000000;
        baseGains[2] = 1f * 6666666.666666667f;
        baseGains[3] = 1f * 4000000;
        int[] baseDelays = core.delays;
        baseDelays[0] = 502;
        baseDelays[1] = 502;
        baseDelays[2] = 502;
        baseDelays[3] = 502;
        float[] baseScales = core.scales;
        baseScales[0] = 20f;
        baseScales[1] = 40f;
        baseScales[2] = 60f;
        baseScales[3] = 100f;
        // Must follow the write to gains[1]: 10,000,000 times 4 gives 40,000,000, which
        // buildSpectrumPage divides into 770000 for a factor of 0.01925.
        core.clockHz = baseGains[1] * 4;
        int[] ratios = core.ratios;
        ratios[0] = 2;
        ratios[1] = 4;
        ratios[2] = 6;
        ratios[3] = 10;
        core.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams shortSettings = new ProfileBuilder.GainParams();
        shortSettings.startIndex = 0;
        shortSettings.endIndex = 2;
        // PageFactory builds focus settings over rows 0 to 3 of this table for harmonic off and of
        // the secondary table for harmonic on.
        float[][] primary = shortSettings.primaryTable;
        primary[0][0] = 6f;
        primary[0][1] = 15f;
        primary[1][0] = 9f;
        primary[1][1] = 20f;
        primary[2][0] = 12f;
        primary[2][1] = 25f;
        primary[3][0] = 15f;
        primary[3][1] = 30f;
        shortSettings.tableCount = 2;
        float[][] secondary = shortSettings.secondaryTable;
        secondary[0][0] = 6f;
        secondary[0][1] = 9f;
        secondary[1][0] = 9f;
        secondary[1][1] = 15f;
        secondary[2][0] = 9f;
        secondary[2][1] = 20f;
        secondary[3][0] = 12f;
        secondary[3][1] = 25f;
        shortSettings.harmonicLow = 7.5f;
        shortSettings.harmonicHigh = 10f;
        // variant matches the three variantValues entries set below.
        shortSettings.variant = 3;
        // buildHarmonicPages reads these values only while variant is 3, and it picks its
        // multi-option flag setting when the array has more than one entry.
        int[] variantValues = shortSettings.variantValues;
        variantValues[0] = 0;
        variantValues[1] = 7;
        variantValues[2] = -7;

        ProfileBuilder.BandParams longSettings;
        ProfileBuilder.BandParams longSettings1 = new ProfileBuilder.BandParams();
        // longSettings and longSettings1 refer to the same object.
        longSettings = longSettings1;
        longSettings1.minIndex = 0;
        // PageFactory turns each of the four levels into a one-value focus preset, giving 6, 12,
        // 20 and 25.
        longSettings.levelCount = 4;
        float[] levels = longSettings.levels;
        levels[0] = 6.0f;
        levels[1] = 12.0f;
        levels[2] = 20.0f;
        levels[3] = 25.0f;
        // spacing, minSpacing, midHeight, maxSpacing and maxLimit go unchanged into the quadrangle
        // parameter built in PageFactory.buildFullPlan.
        longSettings.spacing = 10;
        longSettings.minSpacing = 16;
        longSettings.midHeight = core.height / 2;
        longSettings.maxSpacing = 16;
        longSettings.maxLimit = 64;
        longSettings.sampleCount = 4;
        int[] frequencies = longSettings.frequencies;
        frequencies[0] = 1250;
        frequencies[1] = 2000;
        frequencies[2] = 3200;
        frequencies[3] = 4000;
        // Evaluates in float to about 6.667, the value given to the colour F0 parameter.
        longSettings.ratio = 1f * 20 / 3.0f;
        // A tapCount of 16 gives the wall filter an index range of 0 to 15.
        longSettings.tapCount = 16;
        // An order of 5 means the first five offsets are copied into the steer values, so offsets
        // needs at least five entries.
        longSettings.order = 5;
        float[] offsets = longSettings.offsets;
        offsets[0] = 0;
        offsets[1] = 7;
        offsets[2] = 12;
        offsets[3] = -7;
        offsets[4] = -12;
        longSettings.sideCount = 4;
        int[] thresholds = longSettings.thresholds;
        thresholds[0] = 6;
        thresholds[1] = 12;
        thresholds[2] = 20;
        thresholds[3] = 25;
        // PageFactory divides each band frequency by bandDivider with integer division, so 1250
        // becomes 156 and 2500 becomes 312.
        longSettings.bandCount = 8;
        float[] bandFrequencies = longSettings.bandFrequencies;
        bandFrequencies[0] = 1250;
        bandFrequencies[1] = 2000;
        bandFrequencies[2] = 3200;
        bandFrequencies[3] = 4000;
        bandFrequencies[4] = 2500;
        bandFrequencies[5] = 4000;
        bandFrequencies[6] = 6400;
        bandFrequencies[7] = 8000;
        longSettings.bandDivider = 8;
        longSettings.gainScale = 8.0f;
        // A gainCount above 1 makes PageFactory hand the first four weights to the F0 parameter.
        longSettings.gainCount = 4;
        float[] gains = longSettings.weights;
        gains[0] = 5.0f;
        gains[1] = 5.0f;
        gains[2] = 5.0f;
        gains[3] = 5.0f * 8 / 9;
        longSettings.weightCount = 5;
        int[] angles = longSettings.angles;
        angles[0] = 0;
        angles[1] = 7;
        angles[2] = 12;
        angles[3] = -7;
        angles[4] = -12;
        // A phaseCount of 3 makes buildSpectrumPage scale the three tones 255, 128 and 64.
        longSettings.phaseCount = 3;
        int[] tones = longSettings.tones;
        tones[0] = 255;
        tones[1] = 128;
        tones[2] = 64;
        // With enabledA true, the harmonic node built for the BC and BP modes stays unsuppressed.
        longSettings.enabledA = true;
        longSettings.enabledB = true;

        ProfileBuilder.BufferParams extraSettings = new ProfileBuilder.BufferParams();
        // PageFactory sizes the MODE_B base option with a and sets the line position to a / 2 =
        // 128. It uses b for MODE_BC and MODE_BP and d for MODE_BD, and filterB below also takes a
        // as its width.
        extraSettings.a = 256;
        extraSettings.b = 128;
        extraSettings.c = 32;
        extraSettings.d = 128;
        extraSettings.e = 32;

        PageFactory pageFactory = new PageFactory();
        pageFactory.core = core;
        pageFactory.flagB = true;
        pageFactory.shortSettings = shortSettings;
        // With simpleMode and fullMode both set, PageFactory.selectPlan builds the full plan.
        pageFactory.simpleMode = true;
        pageFactory.longSettings = longSettings;
        pageFactory.fullMode = true;
        pageFactory.extraSettings = extraSettings;
        // omitBase drops the shared frame node from buildPages and gives each mode its own base
        // option instead.
        pageFactory.omitBase = true;
        ProbePreset page = pageFactory.createPage(id_modeIndex_channelIndex);
        SettingGroup profile = page.probeSettings;
        // The compound node is looked up by key. When it exists and has a parent, that parent is
        // cast to FlagArraySetting and switched on, and a parent of any other type would throw
        // ClassCastException.
        ScanNode compound = profile.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compound != null) {
            if (compound.getParent() != null) {
                ((SettingTypes.FlagArraySetting) compound.getParent()).setActive(true);
            }
        }
        ImageProcessor controller = new ImageRenderer();
        ModeTable modeTable = new ModeTable();
        // MODE_B and MODE_BM get width 256, matching extraSettings.a and filterB, while the other
        // three modes use core.width of 128. The five keys are the ones offered by the mode option
        // in PageFactory.buildFullPlan.
        modeTable.addMode(ConfigNode.ImagingMode.MODE_B.toString(), core.height, 128 * 2, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), core.height, 128 * 2, 0);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), core.height, core.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), core.height, core.width, 32);
        modeTable.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), core.height, core.width, 32);
        controller.source = modeTable;
        // One CaptureOptions object feeds both the sink adapter and the camera, so they share its
        // two-by-two layout and its disabled state.
        CaptureOptions pin = new CaptureOptions();
        pin.rows = 2;
        pin.cols = 2;
        pin.configure(false, -1);
        pin.enabled = false;
        controller.sink = FilterAdapter.of(pin);
        controller.camera = LensProcessor.of(pin);
        controller.output = new FrameSplitter();
        controller.filter = new ByteSource();
        controller.scanConverter = new DelayScheduler(1);
        BeaconSet dataSource = new BeaconSet();
        // Each coefficient is 770000 divided by the matching gain, computed in double and then
        // narrowed, giving 0.0385, 0.077, about 0.1155 and 0.1925.
        float[] delayCoefficients = new float[4];
        for (int i = 0; i < 4; i++) {
            delayCoefficients[i] = (float) (770000.0 / core.gains[i]);
        }
        // filterA is added without a mode key and uses core.width 128. filterB uses 256 and is
        // registered for MODE_B and MODE_BM, which get the same 256 width in the mode table.
        FilterChain filterA = new FilterChain(core.width,
                core.height,
                core.sampleRate,
                core.angle,
                1f * 7, delayCoefficients, 1);
        FilterChain filterB = new FilterChain(extraSettings.a,
                core.height,
                core.sampleRate,
                core.angle,
                1f * 7, delayCoefficients, 1);
        dataSource.add(filterA);
        dataSource.put(filterB, ConfigNode.ImagingMode.MODE_B.toString());
        dataSource.put(filterB, ConfigNode.ImagingMode.MODE_BM.toString());
        controller.compounder = dataSource;
        page.pipeline = controller;
        return page;
    }

    /**
     * Ignores gain and maps offset 144 to 7, offset 160 to -7, and every other offset to 0.
     */
    public static class GainOffsetCurve implements GainCurve {
        @Override
        public float gainAt(int gain, int offset) {
            if (offset == 128 + 16) {
                return 7;
            } else if (offset == 128 + 16 + 16) {
                return -7;
            }
            return 0;
        }
    }
}
