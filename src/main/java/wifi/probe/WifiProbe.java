/*
 * Describes a probe model as a ProbeBase, set up in the same order as UsbProbe2: derive id and
 * variant, build one channel from buildScanConfig, then build the settings tree from it.
 * buildScanConfig fills four profile parts, makes the page with a PageFactory, adds the nodes from
 * addNeedleNodes to that page, and attaches a pipeline whose compounder has a wider FilterChain
 * for the B and BM modes. The pipeline's source, ProbeDataMapper, splits each raw frame according
 * to its mode. Sessions from createConnection map steer indexes to angles with SteerLookup and
 * read compound and biopsy-enhance bits with CompoundSteerDecoder.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiProbe extends ProbeBase {

    /**
     * The model must contain a space followed by at least two more characters, or substring and
     * charAt throw. For example, "X A-12" gives pos 1, id "WLP12" and variant 'A'. With no
     * space, pos is -1 and both reads start at the beginning of the string.
     */
    public WifiProbe(String model) {
        int pos = model.indexOf(" ");
        id = "WLP" + model.substring(pos + 3);
        // The whole id is uppercased, so "x a-12b" gives "WLP12B".
        id = id.toUpperCase();
        this.model = "SL-6P";
        variant = model.charAt(pos + 1);
        name = model;
        // This local shadows the field assigned just above. buildTree passes the field, which
        // holds the full model, to probeTag.
        String name = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        // The name is PROBE_WIFI + "." + id + "." + TRANS_DEFAULT. It prefixes the preset name
        // that createProbeHandle builds.
        ProbeChannel probeHandle = this.createProbeHandle(name);
        // channels must hold the handle before buildTree runs, because buildTree reads
        // channels.get(0).
        this.channels = new ArrayList();
        this.channels.add(probeHandle);
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The selector registers only the first channel's settings, under TRANS_DEFAULT, so an
        // empty channels list throws.
        Settings2.TransducerOption settingsNode1 = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector setup = new ChannelSelector();
        settingsNode1.addChild(setup);
        setup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption linkNode = new Settings2.LiveOption(true, true, false);
        // The root group holds the module node, the live option and the transducer option, in that
        // order.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)), linkNode, settingsNode1);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession probe = new ScanSession(transport);
        // Each session gets a node tree from a fresh buildTree call, not the tree stored in
        // the constructor.
        probe.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder data = ConfigHolder.create();
        data.gainCurve = new SteerLookup();
        // Gives the session a decoder for the compound, biopsy-enhance and steer bits of a status
        // flag.
        data.statusSource = new CompoundSteerDecoder();
        probe.setDataHandler(data);
        probe.setState(this);
        return probe;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Builds the same shape as UsbProbe2.createProbeHandle: a one-preset BuildInPaOption holding
     * an ItemGroup keyed DEFAULT. It runs before channels is assigned.
     */
    public ProbeChannel createProbeHandle(String name) {
        ProbePreset config1 = this.buildScanConfig(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup profile1 = config1.probeSettings;
        List<ProbePreset> profiles1 = new ArrayList();
        profiles1.add(config1);
        ScanNode group = new Settings2.BuildInPaOption(false, false, profiles1, false);
        ItemGroup preset = new ItemGroup();
        preset.putStream(profile1, ItemGroup.PresetKey.DEFAULT.toString());
        group.addChild(preset);
        SettingGroup config = SettingGroup.of(group);
        return new ProbeChannel(name, config, config1);
    }

    public ProbePreset buildScanConfig(String name) {
        // 基本扫描参数
        ProfileBuilder.GeneralSettings data1 = new ProfileBuilder.GeneralSettings();
        // samples and lines become the frame height and width. samples also sets midHeight below,
        // 512 / 2 = 256.
        int samples = 512;
        int lines = 128;
        data1.sampleRate = 100000;
        // The angle is derived from the same 38.4 that is stored as txFrequency.
        data1.angle = AngleMath.computeAngle(38.4f);
        data1.enabled = true;
        data1.txFrequency = 38.4f;
        data1.width = lines;
        data1.height = samples;
        data1.gains[0] = 20000000;
        data1.gains[1] = 10000000;
        data1.gains[2] = 20000000 / 3.0f;
        data1.gains[3] = 4000000;
        data1.delays[0] = 502;
        data1.delays[1] = 502;
        data1.delays[2] = 502;
        data1.delays[3] = 502;
        data1.scales[0] = 20;
        data1.scales[1] = 40;
        data1.scales[2] = 60;
        data1.scales[3] = 100;
        data1.clockHz = 40000000;
        // These are integer divisions: 2, 4, 6 and 8.
        data1.ratios[0] = 16 / 8;
        data1.ratios[1] = 32 / 8;
        data1.ratios[2] = 48 / 8;
        data1.ratios[3] = 64 / 8;
        int[] table = new TableBuilder(5).build();
        // The built table replaces the array reference outright, so its length is not limited to
        // the previous array's size.
        data1.grayMap = table;

        ProfileBuilder.GainParams data2 = new ProfileBuilder.GainParams();
        data2.startIndex = 0;
        data2.endIndex = (int) 2;
        data2.primaryTable[0][0] = 6;
        data2.primaryTable[0][1] = 15;

        data2.primaryTable[1][0] = 9;
        data2.primaryTable[1][1] = 20;

        data2.primaryTable[2][0] = 12;
        data2.primaryTable[2][1] = 25;

        data2.primaryTable[3][0] = 15;
        data2.primaryTable[3][1] = 30;
        data2.tableCount = (int) 2;

        data2.secondaryTable[0][0] = 4;
        data2.secondaryTable[0][1] = 9;

        data2.secondaryTable[1][0] = 9;
        data2.secondaryTable[1][1] = 15;

        data2.secondaryTable[2][0] = 9;
        data2.secondaryTable[2][1] = 20;

        data2.secondaryTable[3][0] = 12;
        data2.secondaryTable[3][1] = 25;

        data2.harmonicLow = 7.5f;
        data2.harmonicHigh = 10;
        // variant matches the nine steer values listed below. That array is also passed to
        // addNeedleNodes as the steer angles.
        data2.variant = 9;
        // variantValues holds eight entries unless given more; nine are set below.
        data2.variantValues = new int[9];
        // The values are 0 and then ±7, ±12, ±18 and ±24. These are the same angles that
        // SteerLookup and CompoundSteerDecoder produce.
        data2.variantValues[0] = 0;
        data2.variantValues[1] = 7;
        data2.variantValues[2] = 12;
        data2.variantValues[3] = -7;
        data2.variantValues[4] = -12;
        data2.variantValues[5] = 18;
        data2.variantValues[6] = -18;
        data2.variantValues[7] = 24;
        data2.variantValues[8] = -24;

        ProfileBuilder.BandParams data4 = new ProfileBuilder.BandParams();
        data4.minIndex = 0;
        data4.levelCount = 4;
        data4.levels[0] = 6;
        data4.levels[1] = 12;
        data4.levels[2] = 20;
        data4.levels[3] = 25;
        data4.spacing = 10;
        data4.minSpacing = 16;
        data4.midHeight = samples / 2;
        data4.maxSpacing = 16;
        data4.maxLimit = 64;
        // sampleCount matches the four frequencies set below.
        data4.sampleCount = 4;
        data4.frequencies[0] = 1250;
        data4.frequencies[1] = 2000;
        data4.frequencies[2] = 3200;
        data4.frequencies[3] = 4000;
        // 6.6666665f is 20/3 rounded to float, the same ratio as gains[2] expressed in MHz.
        data4.ratio = 6.6666665f;
        data4.tapCount = 16;
        data4.order = 5;
        data4.offsets[0] = 0;
        data4.offsets[1] = 7;
        data4.offsets[2] = 12;
        data4.offsets[3] = -7;
        data4.offsets[4] = -12;
        data4.enabledA = true;
        data4.enabledB = true;
        data4.sideCount = 4;
        data4.thresholds[0] = 6;
        data4.thresholds[1] = 12;
        data4.thresholds[2] = 20;
        data4.thresholds[3] = 25;
        data4.bandCount = 8;
        data4.bandFrequencies[0] = 1250;
        data4.bandFrequencies[1] = 2000;
        data4.bandFrequencies[2] = 3200;
        data4.bandFrequencies[3] = 4000;
        data4.bandFrequencies[4] = 2500;
        data4.bandFrequencies[5] = 4000;
        data4.bandFrequencies[6] = 6400;
        data4.bandFrequencies[7] = 8000;
        data4.bandDivider = 8;
        data4.gainScale = 6.6666665f;
        data4.weightCount = 5;
        data4.angles[0] = 0;
        data4.angles[1] = 7;
        data4.angles[2] = 12;
        data4.angles[3] = -7;
        data4.angles[4] = -12;
        data4.phaseCount = 3;
        data4.tones[0] = 0xFF;
        data4.tones[1] = 0x80;
        data4.tones[2] = 0x40;

        // a (256) is also used as the width of the FilterChain for the B and BM modes further
        // down.
        ProfileBuilder.BufferParams data5 = new ProfileBuilder.BufferParams();
        data5.a = 256;
        data5.b = 128;
        data5.c = 32;
        data5.d = 128;
        data5.e = 32;

        ProfileBuilder data = new PageFactory();
        data.core = data1; data.flagB = true;
        data.shortSettings = data2; data.simpleMode = true;
        data.longSettings = data4; data.fullMode = true;
        // This is the only part besides the three in UsbProbe2, and it is attached together with
        // omitBase.
        data.extraSettings = data5; data.omitBase = true;

        ProbePreset config = data.createPage(name);
        // This must come after createPage because it adds to the page's settings. It also runs
        // before the compound lookup below.
        addNeedleNodes(config.probeSettings, data2.variantValues);
        ScanNode steerConfig = config.probeSettings.settings.get((ConfigNode.ImageFeature.COMPOUND.toString()));
        if (null != steerConfig && null != steerConfig.getParent()) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) steerConfig.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        // Frames reach the pipeline through ProbeDataMapper, which splits them by mode.
        ProbeDataMapper processor_data = new ProbeDataMapper();
        processor.source = processor_data;
        CaptureOptions processor_record = new CaptureOptions();
        processor_record.rows = 2;
        processor_record.cols = 2;
        processor_record.configure(false, -1);
        processor_record.enabled = false;
        processor.sink = FilterAdapter.of(processor_record);
        processor.camera = LensProcessor.of(processor_record);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(1);
        BeaconSet processor_compounder = new BeaconSet();
        float decayMap[] = new float[4];
        // There is one entry per gain, so gains needs at least four entries. For example, 770000 /
        // 20000000 = 0.0385 and 770000 / 4000000 = 0.1925.
        for (int i = 0; i < decayMap.length; i++){
            decayMap[i] = (float) (770000.0 / data1.gains[i]);
        }
        // stage2_lb uses the 128-line width. stage2_ub uses width 256 plus two extra arguments,
        // 0.15f and false.
        FilterChain stage2_lb = new FilterChain(data1.width, data1.height, data1.sampleRate, data1.angle, 7, decayMap, 1.0f);
        FilterChain stage2_ub = new FilterChain(data5.a, data1.height, data1.sampleRate, data1.angle, 7, decayMap, 1.0f, 0.15f, false);
        // stage2_lb is added without a key. The single stage2_ub instance is put under both the
        // MODE_B and MODE_BM names.
        processor_compounder.add(stage2_lb);
        processor_compounder.put(stage2_ub, ConfigNode.ImagingMode.MODE_B.toString());
        processor_compounder.put(stage2_ub, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = processor_compounder;
        config.pipeline = processor;
        return config;
    }

    /**
     * A needle probe's own nodes beside its page: biopsy enhance (off at start; its angle, 0 to 90
     * as updateNeedle folds it, goes with the nearest of the probe's steer angles), the magnetic
     * sensors' read request and their calibration set (none until one is given).
     */
    public static void addNeedleNodes(SettingGroup settings, int[] steerAngles) {
        settings.add(new SettingTypes.AngleSetting(0, 90, steerAngles, 0, 90, true, false, false, 0));
        settings.add(new Settings2.BooleanOption(true, false, false));
        settings.add(new Settings2.ByteArrayOption(true, false, null));
    }

    /**
     * listNames and loadValues pass through to ModeTable unchanged. Only decodeValues adds
     * behaviour.
     */
    public static class ProbeDataMapper extends ModeTable {

        @Override
        public String[] listNames() {
            return super.listNames();
        }

        @Override
        public Map<String, Object> loadValues(String[] names) {
            return super.loadValues(names);
        }

        /**
         * Returns null when the length does not fit the mode, and mode must not be null. For B and
         * BM, length / 512 must be 257 (131584 to 132095 bytes): the first 131072 bytes become
         * b_data and the next 512 become needle_data, nested under "miscs". Any other mode needs
         * 160 or 161 blocks (81920 to 82943 bytes): 65536 bytes become b_data and the next 16384
         * become suffix_data. That covers exactly 160 blocks, so a 161st block is dropped, as are
         * any trailing bytes.
         */
        @Override
        public Map<String, Object> decodeValues(byte[] data, String mode) {
            Map<String, Object> frame = null;
            if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString()) || mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                if (data.length / 512 != 257) return frame;
                byte[] b_data = new byte[131072]; byte[] needle_data =  new byte[512];
                System.arraycopy(data, 0, b_data, 0, 131072);
                System.arraycopy(data, 131072, needle_data, 0, 512);
                frame = new HashMap();
                frame.put("b_data", b_data);
                Map<String, Object> miscs = new HashMap();
                miscs.put("needle_data", needle_data);
                frame.put("miscs", miscs);
            } else {
                if (data.length / 512 != 160 && data.length / 512 != 161) return frame;
                byte[] b_data = new byte[65536]; byte[] suffix_data =  new byte[16384];
                System.arraycopy(data, 0, b_data, 0, 65536);
                System.arraycopy(data, 65536, suffix_data, 0, 16384);
                frame = new HashMap();
                frame.put("b_data", b_data);
                frame.put("suffix_data", suffix_data);
            }

            return frame;
        }
    }

    /**
     * Maps a steer index to an angle and ignores Idx. 0x80 gives 0, 0x88 gives -7, 0x90 gives -12,
     * 0x98 gives -18, 0xA0 gives 18, 0xA8 gives -24, 0xB0 gives 24, and any other index gives 0.
     */
    public static class SteerLookup implements GainCurve {
        @Override
        public float gainAt(int Idx, int gainIndex) {
            if (gainIndex == 0x80) return 0;
            if (gainIndex == 0x88) return -7;
            if (gainIndex == 0x90) return -12;
            if (gainIndex == 0x88) return 7;
            if (gainIndex == 0x90) return 12;
            if (gainIndex == 0x98) return -18;
            if (gainIndex == 0xA0) return 18;
            if (gainIndex == 0xA8) return -24;
            if (gainIndex == 0xB0) return 24;
            return 0;
        }
    }

    public static class CompoundSteerDecoder implements StatusSource {

        @Override
        public Map<String, Object> query(int compoundFlag, int steerIndex) {
            Map<String, Object> result = new HashMap();
            boolean isCompoundEnabled = false;
            if ((compoundFlag & 0x80) > 0) {
                result.put("compound_enabled", true);
                isCompoundEnabled = true;
            }
            if ((compoundFlag & 0x40) > 0) {
                result.put("biopsy_enhance_enabled", true);
                isCompoundEnabled = true;
            }

            float steerAngle = 0;
            if (isCompoundEnabled) {
                // Bits 2 to 5 select the angle whenever bit 0x80 or 0x40 is set. For example, 0x8C
                // & 0x3C = 0x0C, and 0x0C >> 2 = 3, which gives -7. Modes 0 and 9 to 15 leave the
                // angle at 0.
                int mode = (compoundFlag & 0x3c) >> 2;
                switch (mode) {
                    case 1:
                        steerAngle = 7;
                        break;

                    case 2:
                        steerAngle = 12;
                        break;

                    case 3:
                        steerAngle = -7;
                        break;

                    case 4:
                        steerAngle = -12;
                        break;

                    case 5:
                        steerAngle = 18;
                        break;

                    case 6:
                        steerAngle = -18;
                        break;

                    case 7:
                        steerAngle = 24;
                        break;

                    case 8:
                        steerAngle = -24;
                        break;
                }
            }
            result.put("compound_steer_degree", steerAngle);
            return result;
        }
    }
}
