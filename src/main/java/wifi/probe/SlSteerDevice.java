package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SL-5HS Wi-Fi probe device with compound steering support.
 */
public class SlSteerDevice extends ProbeBase {

    /**
     * @param rawName the raw device name; the character after its first space
     *                is taken as the variant
     */
    public SlSteerDevice(String rawName) {
        // If rawName has no space, indexOf gives -1, so the id starts at index 2 and the variant
        // is the first character. rawName must reach at least two characters past the space, or
        // substring throws. Example: "AB CDEF" gives id "WLPEF" and variant 'C'.
        int spaceIndex = rawName.indexOf(" ");
        // Device id: "WLP" followed by the raw name from three characters past
        // the space, in uppercase
        String rawId = rawName.substring(spaceIndex + 3);
        this.id = ("WLP" + rawId).toUpperCase();

        this.model = "SL-5HS";
        this.variant = rawName.charAt(spaceIndex + 1);

        this.name = rawName;

        // Attach one probe entry for this device using the default Wi-Fi transport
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
     * Creates an IO controller for this device over the given transport.
     * Wires up a steer-specific ConfigHolder (with SlSteerLookup and
     * CompoundSteerParams) instead of the default factory setup.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession dev = new ScanSession(transport);
        // A fresh tree from buildTree, not the tree field, is handed to the controller.
        dev.setNodeTree(NodeRegistry.fromTree(buildTree()));

        // Use the steer-capable factory to include compound parameter support
        ConfigHolder setup = ConfigHolder.create();
        setup.gainCurve = new SlSteerLookup();
        setup.statusSource = new CompoundSteerParams();

        dev.setDataHandler(setup);
        dev.setState(this);

        return dev;
    }

    /** SL-5HS always uses the default Wi-Fi transport. */
    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Creates a single ProbeChannel for the given key.
     * Builds a ProbePreset (radio profile) and wraps it in a minimal SettingGroup.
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
        // angle and frequency both come from 38.4; change them together.
        generalParams.angle = AngleMath.computeAngle(38.4f);
        generalParams.enabled = true;
        generalParams.txFrequency = 38.4f;
        generalParams.width = 128;
        generalParams.height = 512;

        // Array of 4 transmit frequencies
        float[] frequencies = generalParams.gains;
        frequencies[0] = 20 * 1000000.0f;
        frequencies[1] = 10 * 1000000.0f;
        // The 3.0f keeps the division in float, giving about 6.67 MHz; 20 / 3 in int arithmetic
        // would give 6.
        frequencies[2] = 20 / 3.0f * 1000000.0f;
        frequencies[3] = 4 * 1000000.0f;

        int[] codes = generalParams.delays;
        codes[0] = 502;
        codes[1] = 502;
        codes[2] = 502;
        codes[3] = 502;

        float[] gains = generalParams.scales;
        gains[0] = 20;
        gains[1] = 40;
        gains[2] = 60;
        gains[3] = 100;

        // Twice the highest transmit frequency (2 × 20 MHz).
        generalParams.clockHz = 40 * 1000000.0f;

        int[] offsets = generalParams.ratios;
        offsets[0] = 2;
        offsets[1] = 4;
        offsets[2] = 6;
        offsets[3] = 8;

        final TableBuilder factory = new TableBuilder(5);
        generalParams.grayMap = factory.build();

        ProfileBuilder.GainParams compoundShort = new ProfileBuilder.GainParams();
        compoundShort.startIndex = 0;
        // count = 2 matches filling columns 0 and 1 of each table row below; tableCount is also 2.
        compoundShort.endIndex = 2;

        float[][] levelsA = compoundShort.primaryTable;
        levelsA[0][0] = 6;   levelsA[0][1] = 15;
        levelsA[1][0] = 9;   levelsA[1][1] = 20;
        levelsA[2][0] = 12;  levelsA[2][1] = 25;
        levelsA[3][0] = 15;  levelsA[3][1] = 30;
        compoundShort.tableCount = 2;

        float[][] levelsB = compoundShort.secondaryTable;
        levelsB[0][0] = 4;   levelsB[0][1] = 9;
        levelsB[1][0] = 9;   levelsB[1][1] = 15;
        levelsB[2][0] = 9;   levelsB[2][1] = 20;
        levelsB[3][0] = 12;  levelsB[3][1] = 25;
        compoundShort.harmonicLow = 7.5f;
        compoundShort.harmonicHigh = 10;
        // variant = 9 matches the nine steer offsets below.
        compoundShort.variant = 9;

        // 9 steer offsets (0, ±7, ±12, ±18, ±24); variantValues starts with room for 8.
        compoundShort.variantValues = new int[9];
        int[] shortOffsets = compoundShort.variantValues;
        shortOffsets[0] = 0;   shortOffsets[1] = +7;   shortOffsets[2] = +12;
        shortOffsets[3] = -7;  shortOffsets[4] = -12;  shortOffsets[5] = +18;
        shortOffsets[6] = -18; shortOffsets[7] = +24;  shortOffsets[8] = -24;

        ProfileBuilder.BandParams compoundLong = new ProfileBuilder.BandParams();
        compoundLong.minIndex = 0;
        compoundLong.levelCount = 4;

        float[] longLevels = compoundLong.levels;
        longLevels[0] = 6.0f;
        longLevels[1] = 12.0f;
        longLevels[2] = 20.0f;
        longLevels[3] = 25.0f;

        compoundLong.spacing = 10;
        compoundLong.minSpacing = 16;
        // 512 / 2 = 256; follows height if that changes.
        compoundLong.midHeight = generalParams.height / 2;

        compoundLong.maxSpacing = 16;
        compoundLong.maxLimit = 64;
        compoundLong.sampleCount = 4;

        int[] longFrequencies = compoundLong.frequencies;
        longFrequencies[0] = 1250;
        longFrequencies[1] = 2000;
        longFrequencies[2] = 3200;
        longFrequencies[3] = 4000;

        compoundLong.ratio = 6.6666666667f;
        compoundLong.tapCount = 16;
        compoundLong.order = 5;

        float[] longOffsets = compoundLong.offsets;
        longOffsets[0] = 0;    longOffsets[1] = +7;   longOffsets[2] = +12;
        longOffsets[3] = -7;   longOffsets[4] = -12;

        // sideCount = 4 matches the four thresholds below, and bandCount = 8 matches the eight band
        // frequencies.
        compoundLong.sideCount = 4;

        int[] longWeights = compoundLong.thresholds;
        longWeights[0] = 6;
        longWeights[1] = 12;
        longWeights[2] = 20;
        longWeights[3] = 25;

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
        compoundLong.gainScale = 6.6666666667f;
        compoundLong.weightCount = 5;

        int[] longOffsets2 = compoundLong.angles;
        longOffsets2[0] = 0;   longOffsets2[1] = +7;  longOffsets2[2] = +12;
        longOffsets2[3] = -7;  longOffsets2[4] = -12;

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
            // One value per transmit frequency, in the same order: 770000 / 20e6 = 0.0385, then
            // 0.077, 0.1155 and 0.1925.
            float sos_mm_us = (float) (770000.0 / freq_hz);
            sos[i] = sos_mm_us;
        }
        FilterChain chain = new FilterChain(generalParams.width, generalParams.height,
                generalParams.sampleRate, generalParams.angle, 7.0f, sos, 1.0f);

        // chain2 takes three more arguments than chain.
        FilterChain chain2 = new FilterChain(extra.a, generalParams.height,
                generalParams.sampleRate, generalParams.angle, 7.0f, sos, 1.0f, 0.15f, false);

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
     * Steer lookup for SL-5HS, keyed on the second argument.
     */
    public static class SlSteerLookup implements GainCurve {

        /**
         * Only the second argument is read; side is ignored. The first matching check wins, so the
         * results are 0x80 → 0, 0x88 → -7, 0x90 → -12, 0x98 → -18, 0xa0 → +18, 0xa8 → -24, 0xb0 →
         * +24, and anything else → 0.
         */
        @Override
        public float gainAt(int side, int freq) {
            if (freq == 0x80) {
                return 0;
            }
            if (freq == 0x88) {
                return -7;
            }
            if (freq == 0x90) {
                return -12;
            }
            // These two checks repeat the values above and are never reached
            if (freq == 0x88) {
                return +7;
            }
            if (freq == 0x90) {
                return +12;
            }
            if (freq == 0x98) {
                return -18;
            }
            if (freq == 0xa0) {
                return +18;
            }
            if (freq == 0xa8) {
                return -24;
            }
            if (freq == 0xb0) {
                return +24;
            }
            return 0;
        }
    }

    /**
     * Steer-angle lookup for compound scanning.
     * Bit 7 of the first argument marks compound mode as enabled; bits 2-5
     * then select the steer degree.
     */
    public static class CompoundSteerParams implements StatusSource {
        @Override
        public Map<String, Object> query(int param1, int param2) {
            float steerDegree = 0f;
            Map<String, Object> map = new HashMap<>();

            // freqFlag: bit 7 set means compound mode is enabled
            int freqFlag = 0;
            // The mask yields only 0 or 0x80, so the test also works for a negative param1. When
            // the bit is clear, "compound_enabled" is left out of the map rather than set to
            // false.
            if ((param1 & 0x80) > 0) {
                map.put("compound_enabled", Boolean.TRUE);
                freqFlag = 1;
            }

            // Bits 2-5 select the steer degree (values 1-8)
            if (freqFlag != 0) {
                // The 0x3c mask keeps bits 2-5, giving 0-15. Values 0 and 9-15 match no case and
                // leave the degree at 0. Example: 0x94 has bit 7 set, and (0x94 & 0x3c) >> 2 = 5,
                // so the degree is 18.
                int packetNum = (param1 & 0x3c) >> 2;
                switch (packetNum) {
                    case 1 -> steerDegree = 7;
                    case 2 -> steerDegree = 12;
                    case 3 -> steerDegree = -7;
                    case 4 -> steerDegree = -12;
                    case 5 -> steerDegree = 18;
                    case 6 -> steerDegree = -18;
                    case 7 -> steerDegree = 24;
                    case 8 -> steerDegree = -24;
                }
            }
            // Always present, as a boxed Float, and 0 when bit 7 is clear. param2 is never read.
            map.put("compound_steer_degree", steerDegree);

            return map;
        }
    }
}
