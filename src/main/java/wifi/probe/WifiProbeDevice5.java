/*
 * Describes one probe device and builds everything it needs from its name. The constructor fills
 * in the inherited identity fields, opens a single channel whose preset comes from buildProfile,
 * and then builds the settings tree around that channel. createConnection wraps a Transport in a
 * ScanSession with a newly built node tree and a ConfigHolder whose gain curve is
 * ChannelOffsetMap. buildProfile fills four parameter groups, turns them into a ProbePreset
 * through PageFactory, switches on the compound setting if the preset has one, and attaches an
 * image pipeline. That pipeline has a mode table and two FilterChain resamplers.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * id, model, variant, name, channels and tree are not declared here, so they are inherited and are
 * all assigned by the constructor.
 */
public class WifiProbeDevice5 extends ProbeBase {

    public WifiProbeDevice5(String inName) {
        // The name is read around its first space: the char after it is the variant, and the
        // id starts two chars further on. For "ABC X-12", pos = 3, the variant is 'X'
        // and the id is "WHP12". With no space, pos = -1, so the variant is char 0 and
        // the id starts at index 2. If nothing follows the space, charAt throws.
        int pos = inName.indexOf(" ");
        id = ("WHP" + inName.substring(pos + 3)).toUpperCase();
        model = "SH-2C";
        variant = inName.charAt(pos + 1);
        name = inName;
        // The path is the USB probe type, getId() and the default transport kind joined by dots.
        // id is assigned on the line above, before this call, and openChannel adds one more mode
        // segment to the path.
        ProbeChannel ch = openChannel(ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must hold the channel before buildTree runs, because buildTree reads
        // channels.get(0).
        channels = new ArrayList<>();
        channels.add(ch);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The group is given the channels list itself, and the channel selector is then nested
        // under it.
        ScanNode frameGroup = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector channelSelect = new ChannelSelector();
        frameGroup.addChild(channelSelect);
        // Only the first channel is selected; an empty channels list throws here.
        channelSelect.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        ModeStates.NotifyingFlag notify = new ModeStates.NotifyingFlag(true, true, false);
        // The address is parsed from name, so name must be set before this method runs.
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        // The tree has three top-level groups: the Wi-Fi module, the notify flag and the frame
        // group with its channel selector.
        SettingGroup sc = SettingGroup.of(wifi, notify, frameGroup);
        return sc;
    }

    @Override
    public BaseDevice createConnection(Transport inBus) {
        ScanSession sess = new ScanSession(inBus);
        // Each call builds a new node tree rather than reusing tree.
        sess.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The holder's gain curve is ChannelOffsetMap, so the session sees the ±7 offsets defined
        // below.
        ConfigHolder state = ConfigHolder.create();
        state.gainCurve = new ChannelOffsetMap();
        sess.setDataHandler(state);
        sess.setState(this);
        return sess;
    }

    /**
     * Ignores inIndex and depends only on the iteration. gainAt(5, 129) returns 7, gainAt(5, 131)
     * returns -7, and gainAt(5, 130) returns 0. The same ±7 values appear in variantValues in
     * buildProfile.
     */
    public static class ChannelOffsetMap implements GainCurve {
        @Override
        public float gainAt(int inIndex, int inIteration) {
            if (inIteration == 129)
                return 7;
            else if (inIteration == 131)
                return -7;
            else
                return 0;
        }
    }

    @Override
    public Transport createTransport() {
        // Each call creates a new session with its own new SettingsTable attached.
        ProbeSession bus = new ProbeSession();
        SettingsTable cs = new SettingsTable();
        bus.attachSocket(cs);
        return bus;
    }

    public ProbeChannel openChannel(String inPath) {
        // For a channel path P, the preset is named "P." followed by the DEFAULT mode string.
        String profile = inPath + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset pg = buildProfile(profile);
        SettingGroup pc = pg.probeSettings;
        List<ProbePreset> profiles = new ArrayList<>();
        profiles.add(pg);
        // The option node gets a list with exactly one preset, the one just built.
        ScanNode boolNode = new Settings2.BuildInPaOption(true, false, profiles, false);

        ItemGroup enumNode = new ItemGroup();
        // The preset's settings group is stored under the DEFAULT preset key and nested beneath
        // the option node.
        enumNode.putStream(pc, ItemGroup.PresetKey.DEFAULT.toString());
        boolNode.addChild(enumNode);

        SettingGroup channel = SettingGroup.of(boolNode);

        return new ProbeChannel(inPath, channel, pg);
    }

    public ProbePreset buildProfile(String inName) {
        // Fills the general, gain, band and buffer parameter groups, then builds a preset from
        // them and gives it a rendering pipeline.
        ProfileBuilder.GeneralSettings generalConfig = new ProfileBuilder.GeneralSettings();
        generalConfig.sampleRate = 100000.0f;
        // The angle is derived from 19.2, the same value stored as txFrequency.
        generalConfig.angle = AngleMath.computeAngle(19.2f);
        generalConfig.enabled = true;
        generalConfig.txFrequency = 19.2f;
        generalConfig.width = 128;
        generalConfig.height = 512;
        // the settings' arrays already exist; only their leading entries are filled in
        float[] gains = generalConfig.gains;
        // Entry n holds 4e7 / (n + 1): 4e7, 2e7, 1.333e7 and 1e7. txCurve later divides 770000 by
        // these values.
        gains[0] = 4e7f;
        gains[1] = 2e7f;
        gains[2] = 1.3333333e7f;
        gains[3] = 1e7f;
        // The local names differ from the fields they alias. This block sets delays to 502, and
        // the next block sets scales to 10, 20, 30 and 40.
        int[] pulseCounts = generalConfig.delays;
        pulseCounts[0] = 502;
        pulseCounts[1] = 502;
        pulseCounts[2] = 502;
        pulseCounts[3] = 502;
        float[] delays = generalConfig.scales;
        delays[0] = 10f;
        delays[1] = 20f;
        delays[2] = 30f;
        delays[3] = 40f;
        generalConfig.clockHz = 80e6f;
        int[] multipliers = generalConfig.ratios;
        multipliers[0] = 2;
        multipliers[1] = 4;
        multipliers[2] = 6;
        multipliers[3] = 8;
        generalConfig.grayMap = new TableBuilder(5).build();
        ProfileBuilder.GainParams gainConfig = new ProfileBuilder.GainParams();
        gainConfig.startIndex = 0;
        gainConfig.endIndex = 1;
        // Only column 0 of rows 0 to 3 is written, so both tables need at least four rows.
        float[][] gainTable = gainConfig.primaryTable;
        gainTable[0][0] = 3f;
        gainTable[1][0] = 6f;
        gainTable[2][0] = 12f;
        gainTable[3][0] = 20f;
        gainConfig.tableCount = 1;
        float[][] altGainTable = gainConfig.secondaryTable;
        altGainTable[0][0] = 3f;
        altGainTable[1][0] = 6f;
        altGainTable[2][0] = 12f;
        altGainTable[3][0] = 20f;
        gainConfig.harmonicLow = 16;
        gainConfig.harmonicHigh = 20;
        // variant is 3, and exactly three variantValues are filled: 0, 7 and -7.
        gainConfig.variant = 3;
        int[] gainOffsets = gainConfig.variantValues;
        gainOffsets[0] = 0;
        gainOffsets[1] = 7;
        gainOffsets[2] = -7;
        ProfileBuilder.BandParams spectrumConfig = new ProfileBuilder.BandParams();
        spectrumConfig.minIndex = 0;
        spectrumConfig.levelCount = 4;
        float[] bandWeights = spectrumConfig.levels;
        bandWeights[0] = 3f;
        bandWeights[1] = 6f;
        bandWeights[2] = 12f;
        bandWeights[3] = 20f;
        spectrumConfig.spacing = 10;
        spectrumConfig.minSpacing = 0x10;
        // With height 512, midHeight is 256.
        spectrumConfig.midHeight = generalConfig.height / 2;
        spectrumConfig.maxSpacing = 0x10;
        spectrumConfig.maxLimit = 64;
        spectrumConfig.sampleCount = 4;
        int[] centerFrequencies = spectrumConfig.frequencies;
        centerFrequencies[0] = 1000;
        centerFrequencies[1] = 1600;
        centerFrequencies[2] = 2500;
        centerFrequencies[3] = 4000;
        spectrumConfig.ratio = 10.0f;
        spectrumConfig.tapCount = 0x10;
        spectrumConfig.order = 5;
        float[] offsets = spectrumConfig.offsets;
        offsets[0] = 0;
        offsets[1] = 7;
        offsets[2] = 12;
        offsets[3] = -7;
        offsets[4] = -12;
        spectrumConfig.sideCount = 4;
        int[] weights = spectrumConfig.thresholds;
        weights[0] = 3;
        weights[1] = 6;
        weights[2] = 12;
        weights[3] = 20;
        spectrumConfig.bandCount = 8;
        // Exactly bandCount (8) entries are filled. The first four are 1250 to 4000, and the last
        // four are 2500 to 8000.
        float[] sampleRates = spectrumConfig.bandFrequencies;
        sampleRates[0] = 1250;
        sampleRates[1] = 2000;
        sampleRates[2] = 3200;
        sampleRates[3] = 4000;
        sampleRates[4] = 2500;
        sampleRates[5] = 4000;
        sampleRates[6] = 6400;
        sampleRates[7] = 8000;
        spectrumConfig.bandDivider = 8;
        spectrumConfig.gainScale = 10.0f;
        spectrumConfig.weightCount = 5;
        int[] steps2 = spectrumConfig.angles;
        steps2[0] = 0;
        steps2[1] = 7;
        steps2[2] = 12;
        steps2[3] = -7;
        steps2[4] = -12;
        spectrumConfig.phaseCount = 3;
        int[] coefficients = spectrumConfig.tones;
        coefficients[0] = 255;
        coefficients[1] = 128;
        coefficients[2] = 64;
        spectrumConfig.enabledA = true;
        spectrumConfig.enabledB = true;
        ProfileBuilder.BufferParams imageConfig = new ProfileBuilder.BufferParams();
        // a (0x100 = 256) also sets the row count of the secondary resampler further down.
        imageConfig.a = 0x100;
        imageConfig.b = 0x80;
        imageConfig.c = 0x20;
        imageConfig.d = 0x80;
        imageConfig.e = 0x20;
        // The factory receives all four parameter groups, and createPage turns them into the
        // preset named inName.
        PageFactory factory = new PageFactory();
        factory.core = generalConfig;
        factory.flagB = true;
        factory.shortSettings = gainConfig;
        factory.simpleMode = true;
        factory.longSettings = spectrumConfig;
        factory.fullMode = true;
        factory.extraSettings = imageConfig;
        factory.omitBase = true;
        ProbePreset pg = factory.createPage(inName);
        // If the preset has no COMPOUND setting, or that setting has no parent, the step is
        // skipped. A parent of any type other than FlagArraySetting throws ClassCastException at
        // the cast.
        ScanNode compoundOpt = pg.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundOpt != null) {
            SettingTypes.FlagArraySetting compoundNode = (SettingTypes.FlagArraySetting) compoundOpt.getParent();
            if (compoundNode != null) {
                compoundNode.setActive(true);
            }
        }
        ImageProcessor handler = new ImageRenderer();
        ModeTable mode = new ModeTable();
        // B and BM use a fixed 256 rows and 0 as the last argument; the other modes use width
        // (128) and 32.
        mode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalConfig.height, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalConfig.height, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalConfig.height, generalConfig.width, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalConfig.height, generalConfig.width, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalConfig.height, generalConfig.width, 32);
        handler.source = mode;
        CaptureOptions renderer = new CaptureOptions();
        renderer.rows = 2;
        renderer.cols = 2;
        // configure runs before enabled is set to false, so the renderer ends up disabled whatever
        // configure sets.
        renderer.configure(false, -1);
        renderer.enabled = false;
        handler.sink = FilterAdapter.of(renderer);
        handler.camera = LensProcessor.of(renderer);
        handler.output = new FrameSplitter();
        handler.filter = new FrameSource();
        // The renderer shares one CaptureOptions instance between the sink and the camera.
        handler.scanConverter = new DelayScheduler(1);

        BeaconSet beaconFactory = new BeaconSet();
        float[] txCurve = new float[4];
        // txCurve[i] = 770000 / gains[i]. With the gains above this gives 0.01925, 0.0385, 0.05775
        // and 0.077.
        for (int i = 0; i < 4; i++) {
            txCurve[i] = (float) (770000.0 / generalConfig.gains[i]);
        }
        // The primary chain is sized 128 by 512 from width and height, and shares sampleRate,
        // angle, txCurve and the constants 7 and 0.4 with the secondary chain.
        FilterChain primaryResampler = new FilterChain(generalConfig.width, generalConfig.height, generalConfig.sampleRate, generalConfig.angle, 7f, txCurve, 0.4f);
        // Rows come from imageConfig.a (0x100 = 256), matching the 256 rows that MODE_B and
        // MODE_BM declare in the mode table; the primary chain uses width (128) for the other
        // modes.
        FilterChain secondaryResampler = new FilterChain(imageConfig.a, generalConfig.height, generalConfig.sampleRate, generalConfig.angle, 7f, txCurve, 0.4f);
        beaconFactory.add(primaryResampler);
        // The secondary chain is registered under both MODE_B and MODE_BM. The primary chain is
        // added without a mode key.
        beaconFactory.put(secondaryResampler, ConfigNode.ImagingMode.MODE_B.toString());
        beaconFactory.put(secondaryResampler, ConfigNode.ImagingMode.MODE_BM.toString());
        handler.compounder = beaconFactory;

        // Because the pipeline is attached to the preset, each channel opened through openChannel
        // carries its own pipeline.
        pg.pipeline = handler;

        return pg;
    }


    /**
     * buildPacket returns the packet from ByteSource unchanged. The subclass only gives the
     * pipeline a distinct filter type.
     */
    public static class FrameSource extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession inSource, int inDirection) {
            byte[] blob = super.buildPacket(inSource, inDirection);
            return blob;
        }
    }

}
