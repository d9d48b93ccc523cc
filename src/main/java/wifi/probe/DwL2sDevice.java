package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * DW-L2S Wi-Fi probe device.
 */
public class DwL2sDevice extends ProbeBase {

    /**
     * @param rawName the raw device name; the character after its first space
     *                is taken as the variant
     */
    public DwL2sDevice(String rawName) {
        // If rawName has no space, indexOf gives -1, so the id starts at index 2 and the variant
        // is the first character. rawName must reach at least two characters past the space, or
        // substring throws. Example: "AB CDEF" gives id "DWPEF" and variant 'C'.
        int spaceIndex = rawName.indexOf(" ");
        // Device id: "DWP" followed by the raw name from three characters past
        // the space, in uppercase
        String rawId = rawName.substring(spaceIndex + 3);
        this.id = ("DWP" + rawId).toUpperCase();

        this.model = "DW-L2S";
        this.variant = rawName.charAt(spaceIndex + 1);

        this.name = rawName;

        // Attach one probe entry using the default Wi-Fi transport
        ProbeChannel entry = createProbeEntry(
                ProbeBase.ProbeType.PROBE_WIFI.toString()
                        + "." + getKey()
                        + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be assigned before buildTree below, which reads channels.get(0).
        // createProbeEntry runs earlier and does not touch channels.
        channels = new ArrayList<>();
        channels.add(entry);

        // Build the initial configuration tree for this device
        tree = buildTree();
    }

    /** Builds the settings node tree and returns a SettingGroup wrapping it. */
    @Override
    public SettingGroup buildTree() {
        // Needs channels to hold at least one entry; the constructor always adds exactly one. Every
        // call builds new nodes, so the tree is never shared with the tree field.
        ScanNode rootNode = new Settings2.TransducerOption(false, false, channels, 0);

        // Attach a transport selector child node
        ChannelSelector tSetup = new ChannelSelector();
        rootNode.addChild(tSetup);
        tSetup.putStream(channels.get(0).settings,
                ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        Settings2.LiveOption linkNode = new Settings2.LiveOption(true, true, false);

        String moduleOption = ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString();
        WifiChannels.WifiModule moduleOpts = new WifiChannels.WifiModule(
                true, false, moduleOption, ProbeBase.probeTag(name));

        return SettingGroup.of(moduleOpts, linkNode, rootNode);
    }

    /**
     * Creates an IO controller for this device over the given transport,
     * using the default ConfigHolder with the DW-L2S gain curve.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession dev = new ScanSession(transport);
        // A fresh tree from buildTree, not the tree field, is handed to the controller.
        dev.setNodeTree(NodeRegistry.fromTree(buildTree()));

        ConfigHolder setup = ConfigHolder.create();
        // Replaces the gain curve set by the factory with this model's steer lookup.
        setup.gainCurve = new DwSteerLookup();

        dev.setDataHandler(setup);
        dev.setState(this);

        return dev;
    }

    /** DW-L2S always uses the default Wi-Fi transport. */
    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Creates a single ProbeChannel for the given key.
     * Builds a ProbePreset and wraps it in a minimal SettingGroup.
     */
    public ProbeChannel createProbeEntry(String key) {
        // The preset key extends the channel key by one more dot-separated part, as
        // "<type>.<key>.<transport>.<mode>".
        ProbePreset preset = buildRadioProfile(key + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup profile = preset.probeSettings;

        List<ProbePreset> list = new ArrayList<>();
        list.add(preset);
        ScanNode groupNode = new Settings2.BuildInPaOption(false, false, list, false);
        ItemGroup entry = new ItemGroup();
        entry.putStream(profile, ItemGroup.PresetKey.DEFAULT.toString());
        groupNode.addChild(entry);

        SettingGroup configTree = SettingGroup.of(groupNode);
        return new ProbeChannel(key, configTree, preset);
    }

    /**
     * Builds and returns the default ProbePreset for this device, including
     * its image pipeline.
     */
    public ProbePreset buildRadioProfile(String presetKey) {

        // General parameters: beam geometry and frequency table
        ProfileBuilder.GeneralSettings generalParams = new ProfileBuilder.GeneralSettings();
        generalParams.sampleRate = 100000;
        // angle and frequency both come from 19.2; change them together.
        generalParams.angle = AngleMath.computeAngle(19.2f);
        generalParams.enabled = true;
        generalParams.txFrequency = 19.2f;
        generalParams.width = 128;
        generalParams.height = 512;

        // Array of 4 transmit frequencies
        float[] frequencies = generalParams.gains;
        frequencies[0] = 40 * 1000000.0f;
        frequencies[1] = 20 * 1000000.0f;
        // The 3.0f keeps the division in float, giving about 13.33 MHz; 40 / 3 in int arithmetic
        // would give 13.
        frequencies[2] = 40 / 3.0f * 1000000.0f;
        frequencies[3] = 10 * 1000000.0f;

        int[] codes = generalParams.delays;
        codes[0] = 502;
        codes[1] = 502;
        codes[2] = 502;
        codes[3] = 502;

        float[] gains = generalParams.scales;
        gains[0] = 10;
        gains[1] = 20;
        gains[2] = 30;
        gains[3] = 40;

        // Twice the highest transmit frequency (2 × 40 MHz).
        generalParams.clockHz = 80 * 1000000.0f;

        int[] offsets = generalParams.ratios;
        offsets[0] = 2;
        offsets[1] = 4;
        offsets[2] = 6;
        offsets[3] = 8;

        final TableBuilder factory = new TableBuilder(5);
        generalParams.grayMap = factory.build();

        ProfileBuilder.GainParams compoundShort = new ProfileBuilder.GainParams();
        compoundShort.startIndex = 0;
        // count = 1 matches filling only column 0 of each table row below; tableCount is also 1.
        compoundShort.endIndex = 1;

        float[][] compTable = compoundShort.primaryTable;
        compTable[0][0] = 3;
        compTable[1][0] = 6;
        compTable[2][0] = 12;
        compTable[3][0] = 20;
        compoundShort.tableCount = 1;

        float[][] compTable2 = compoundShort.secondaryTable;
        compTable2[0][0] = 3;
        compTable2[1][0] = 6;
        compTable2[2][0] = 12;
        compTable2[3][0] = 20;
        compoundShort.harmonicLow = 16;
        compoundShort.harmonicHigh = 20;
        // variant = 3 matches the three steer offsets below.
        compoundShort.variant = 3;

        int[] shortOffsets = compoundShort.variantValues;
        shortOffsets[0] = 0;
        shortOffsets[1] = +7;
        shortOffsets[2] = -7;

        ProfileBuilder.BandParams compoundLong = new ProfileBuilder.BandParams();
        compoundLong.minIndex = 0;
        compoundLong.levelCount = 4;

        float[] longLevels = compoundLong.levels;
        longLevels[0] = 3.0f;
        longLevels[1] = 6.0f;
        longLevels[2] = 12.0f;
        longLevels[3] = 20.0f;

        compoundLong.spacing = 10;
        compoundLong.minSpacing = 16;
        // 512 / 2 = 256; follows height if that changes.
        compoundLong.midHeight = generalParams.height / 2;

        compoundLong.maxSpacing = 16;
        compoundLong.maxLimit = 64;
        compoundLong.sampleCount = 4;

        int[] longFrequencies = compoundLong.frequencies;
        longFrequencies[0] = 1000;
        longFrequencies[1] = 1600;
        longFrequencies[2] = 2500;
        longFrequencies[3] = 4000;

        compoundLong.ratio = 10;
        compoundLong.tapCount = 16;
        compoundLong.order = 5;

        float[] longOffsets = compoundLong.offsets;
        longOffsets[0] = 0;
        longOffsets[1] = +7;
        longOffsets[2] = +12;
        longOffsets[3] = -7;
        longOffsets[4] = -12;

        // sideCount = 4 matches the four thresholds below, and bandCount = 8 matches the eight band
        // frequencies.
        compoundLong.sideCount = 4;

        int[] longWeights = compoundLong.thresholds;
        longWeights[0] = 3;
        longWeights[1] = 6;
        longWeights[2] = 12;
        longWeights[3] = 20;

        compoundLong.bandCount = 8;

        float[] longBins = compoundLong.bandFrequencies;
        longBins[0] = 1250;
        longBins[1] = 2000;
        longBins[2] = 3200;
        longBins[3] = 4000;
        longBins[4] = 2500;
        longBins[5] = 4000;
        longBins[6] = 6400;
        longBins[7] = 8000;

        compoundLong.bandDivider = 8;
        compoundLong.gainScale = 10;
        compoundLong.weightCount = 5;

        int[] longOffsets2 = compoundLong.angles;
        longOffsets2[0] = 0;
        longOffsets2[1] = +7;
        longOffsets2[2] = +12;
        longOffsets2[3] = -7;
        longOffsets2[4] = -12;

        compoundLong.phaseCount = 3;

        int[] longValues = compoundLong.tones;
        longValues[0] = 255;
        longValues[1] = 128;
        longValues[2] = 64;

        compoundLong.enabledA = true;
        compoundLong.enabledB = true;

        ProfileBuilder.BufferParams extra = new ProfileBuilder.BufferParams();

        extra.a = 256;
        extra.b = 128;
        extra.c = 32;
        extra.d = 128;
        extra.e = 32;

        ProfileBuilder settings = new PageFactory();

        settings.core = generalParams;
        settings.flagB = true;

        settings.shortSettings = compoundShort;
        settings.simpleMode = true;

        settings.longSettings = compoundLong;
        settings.fullMode = true;

        settings.extraSettings = extra;
        settings.omitBase = true;

        ProbePreset preset = settings.createPage(presetKey);
        SettingGroup setting = preset.probeSettings;

        // Activate the parent of the compound setting, if present
        ScanNode cur = setting.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (cur != null && cur.getParent() != null) {
            // The cast requires the parent of the compound node to be a FlagArraySetting; any
            // other parent type throws ClassCastException.
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) cur.getParent();
            parent.setActive(true);
        }

        // === Image pipeline configuration ===

        ImageProcessor comp = new ImageProcessor();
        ModeTable modes = new ModeTable();
        // B and BM are 256 wide, matching extra.a used by chain2, which is registered for
        // those two modes. The other modes use generalParams.width (128).
        modes.addMode(ConfigNode.ImagingMode.MODE_B.toString(), generalParams.height, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), generalParams.height, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), generalParams.height, generalParams.width, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), generalParams.height, generalParams.width, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), generalParams.height, generalParams.width, 32);
        comp.source = modes;

        CaptureOptions option = new CaptureOptions();
        option.rows = 2;
        option.cols = 2;
        option.configure(false, -1);
        option.enabled = false;
        comp.sink = FilterAdapter.of(option);
        comp.camera = LensProcessor.of(option);

        comp.output = new FrameSplitter();
        comp.filter = new ControlPacketBuilder();
        comp.scanConverter = new DelayScheduler(1);

        BeaconSet beacons = new BeaconSet();

        float[] sos = new float[4];
        for (int i = 0; i < 4; i++) {
            float freq_hz = frequencies[i];
            // One value per transmit frequency, in the same order: 770000 / 40e6 = 0.01925, then
            // 0.0385, 0.05775 and 0.077.
            float sos_mm_us = (float) (770000.0 / freq_hz);
            sos[i] = sos_mm_us;
        }
        FilterChain chain = new FilterChain(generalParams.width, generalParams.height,
                generalParams.sampleRate, generalParams.angle, 7.0f, sos, 0.4f);

        FilterChain chain2 = new FilterChain(extra.a, generalParams.height,
                generalParams.sampleRate, generalParams.angle, 7.0f, sos, 0.4f);

        // chain is added as the default; B and BM are registered with chain2, sized by extra.a
        // instead of width.
        beacons.add(chain);
        beacons.put(chain2, ConfigNode.ImagingMode.MODE_B.toString());
        beacons.put(chain2, ConfigNode.ImagingMode.MODE_BM.toString());

        comp.compounder = beacons;
        preset.pipeline = comp;

        return preset;
    }

    /**
     * Steer lookup for DW-L2S: 0x90 maps to +7, 0xa0 to -7, anything else to 0.
     */
    public static class DwSteerLookup implements GainCurve {

        @Override
        public float gainAt(int side, int freq) {
            // Only the second argument is read; side is ignored.
            return switch (freq) {
                case 0x90 -> 7;

                case 0xa0 -> -7;

                default -> 0;
            };

        }
    }
}
