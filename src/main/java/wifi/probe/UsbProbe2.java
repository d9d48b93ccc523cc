/*
 * Describes one probe model as a ProbeBase. The constructor derives the id and variant from the
 * model string, builds a single channel whose preset comes from buildScanConfig, and only then
 * builds the settings tree, which reads that channel. buildScanConfig fills three profile parts
 * with fixed values, has a PageFactory turn them into the preset page, activates the parent of the
 * compound node when there is one, and attaches an image pipeline. The session from
 * createConnection uses SimpleSteerLookup to turn steer indexes into angles, and the codec from
 * createCodec uses SteerIndexMapper to turn angles back into indexes.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UsbProbe2 extends ProbeBase {

    /**
     * The model needs a space followed by at least two more characters, or substring and charAt
     * throw. For example, "X A-12" gives pos 1, id "USC12" and variant 'A'. Unlike WifiProbe, the
     * id is not uppercased.
     */
    public UsbProbe2(String model) {
        int pos = model.indexOf(" ");
        id = "USC" + model.substring(pos + 3);
        this.model = "US-2A";
        variant = model.charAt(pos + 1);
        name = model;
        // This local shadows the field name. buildTree uses the field, which holds the full
        // model.
        String name = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        // The handle is built before the channels list exists, so createProbeHandle must not read
        // channels. Its name, PROBE_WIFI + "." + id + "." + TRANS_A, also prefixes the preset
        // name, to which createProbeHandle appends "." plus the DEFAULT mode.
        ProbeChannel probeHandle = this.createProbeHandle(name);
        this.channels = new ArrayList();
        this.channels.add(probeHandle);
        // This must come after the channels list is filled, because buildTree reads
        // channels.get(0).
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // Builds a new tree on every call. The transducer option gets the whole channels list, but
        // the selector registers only the first channel's settings, under the TRANS_A key, so an
        // empty list throws here.
        Settings2.TransducerOption settingsNode1 = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector setup = new ChannelSelector();
        settingsNode1.addChild(setup);
        setup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        Settings2.LiveOption linkNode = new Settings2.LiveOption(true, true, false);
        // The root group holds, in this order, the module node, the live option and the transducer
        // option.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)), linkNode, settingsNode1);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // Each session gets its own node registry from a new buildTree call. setState(this) ties
        // the session back to this probe.
        ScanSession probe = new ScanSession(transport);
        probe.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder data = ConfigHolder.create();
        data.gainCurve = new SimpleSteerLookup();
        probe.setDataHandler(data);
        probe.setState(this);
        return probe;
    }

    @Override
    public ByteUtils createCodec() {
        // The packet builder converts angles through SteerIndexMapper, the inverse of the
        // SimpleSteerLookup used by sessions.
        ByteUtils codec = new ControlPacketBuilder();
        codec.codec = new SteerIndexMapper();
        return codec;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * The name is passed unchanged to createPage as the page name.
     */
    public final ProbePreset buildScanConfig(String name) {
        ProfileBuilder.GeneralSettings data1 = new ProfileBuilder.GeneralSettings();
        data1.sampleRate = 10f;
        data1.angle = 2.12930155f;
        data1.enabled = false;
        data1.width = 160;
        data1.height = 512;
        data1.gains[0] = 20000000;
        data1.gains[1] = 10000000;
        // This is float division, so the entry is about 6666666.5 rather than a truncated integer.
        data1.gains[2] = 20000000 / 3.0f;
        data1.gains[3] = 4000000;
        data1.delays[0] = 512;
        data1.delays[1] = 512;
        data1.delays[2] = 512;
        data1.delays[3] = 512;
        data1.scales[0] = 20;
        data1.scales[1] = 40;
        data1.scales[2] = 60;
        data1.scales[3] = 100;
        data1.clockHz = 40000000;
        // These are integer divisions: 16/8 = 2, 32/8 = 4, 48/8 = 6 and 80/8 = 10.
        data1.ratios[0] = 16 / 8;
        data1.ratios[1] = 32 / 8;
        data1.ratios[2] = 48 / 8;
        data1.ratios[3] = 80 / 8;
        int[] table =  new TableBuilder(5).build();
        // This copies 256 entries into the array data1 already holds instead of replacing it. Both
        // arrays need at least 256 entries, or this throws.
        System.arraycopy(table, 0, data1.grayMap, 0, 256);

        ProfileBuilder.GainParams data2 = new ProfileBuilder.GainParams();
        data2.endIndex = 2;
        data2.primaryTable[0][0] = 12;
        data2.primaryTable[0][1] = 25;

        data2.primaryTable[1][0] = 15;
        data2.primaryTable[1][1] = 30;

        data2.primaryTable[2][0] = 20;
        data2.primaryTable[2][1] = 40;

        data2.primaryTable[3][0] = 25;
        data2.primaryTable[3][1] = 15;

        data2.tableCount = 2;
        data2.secondaryTable[0][0] = 6;
        data2.secondaryTable[0][1] = 15;

        data2.secondaryTable[1][0] = 12;
        data2.secondaryTable[1][1] = 25;

        data2.secondaryTable[2][0] = 15;
        data2.secondaryTable[2][1] = 30;

        data2.secondaryTable[3][0] = 20;
        data2.secondaryTable[3][1] = 40;

        // variant matches the three variantValues entries set below.
        data2.variant = 3;
        data2.variantValues[0] = 0;
        data2.variantValues[1] = 7;
        data2.variantValues[2] = -7;
        data2.harmonicLow = 6.6f;
        data2.harmonicHigh = 8;

        ProfileBuilder.BandParams data3 = new ProfileBuilder.BandParams();
        data3.minIndex = 1;
        data3.levelCount = 4;
        data3.levels[0] = 12;
        data3.levels[1] = 20;
        data3.levels[2] = 30;
        data3.levels[3] = 40;
        data3.spacing = 10;
        data3.minSpacing = 16;
        // A third of the frame height set above, which is 512.
        data3.midHeight = data1.height / 3;
        data3.maxSpacing = 16;
        data3.maxLimit = 64;
        // sampleCount matches the eight frequencies set below. The second four entries repeat the
        // first four doubled, and bandFrequencies below holds the same eight values.
        data3.sampleCount = 8;
        data3.frequencies[0] = 1250;
        data3.frequencies[1] = 2000;
        data3.frequencies[2] = 3200;
        data3.frequencies[3] = 4000;
        data3.frequencies[4] = 2500;
        data3.frequencies[5] = 4000;
        data3.frequencies[6] = 6400;
        data3.frequencies[7] = 8000;
        data3.ratio = 5;
        // ratioChoiceCount and, further down, gainCount each match the four values they count. In
        // the same way, order and weightCount match five offsets and five angles, and phaseCount
        // matches three tones.
        data3.ratioChoiceCount = 4;
        data3.ratioChoices[0] = 5;
        data3.ratioChoices[1] = 5;
        data3.ratioChoices[2] = 5;
        data3.ratioChoices[3] = 4.4f;
        data3.tapCount = 16;
        data3.order = 5;
        data3.offsets[0] = 0;
        data3.offsets[1] = 7;
        data3.offsets[2] = 12;
        data3.offsets[3] = -7;
        data3.offsets[4] = -12;
        data3.sideCount = 4;
        data3.thresholds[0] = 12;
        data3.thresholds[1] = 20;
        data3.thresholds[2] = 30;
        data3.thresholds[3] = 40;
        data3.bandCount = 8;
        data3.bandFrequencies[0] = 1250;
        data3.bandFrequencies[1] = 2000;
        data3.bandFrequencies[2] = 3200;
        data3.bandFrequencies[3] = 4000;
        data3.bandFrequencies[4] = 2500;
        data3.bandFrequencies[5] = 4000;
        data3.bandFrequencies[6] = 6400;
        data3.bandFrequencies[7] = 8000;
        data3.bandDivider = 8;
        data3.gainScale = 5;
        data3.gainCount = 4;
        data3.weights[0] = 5;
        data3.weights[1] = 5;
        data3.weights[2] = 5;
        data3.weights[3] = 4.4f;
        data3.weightCount = 5;
        data3.angles[0] = 0;
        data3.angles[1] = 7;
        data3.angles[2] = 12;
        data3.angles[3] = -7;
        data3.angles[4] = -12;
        data3.phaseCount = 3;
        data3.tones[0] = 255;
        data3.tones[1] = 128;
        data3.tones[2] = 64;
        data3.enabledA = true; data3.enabledB = true;

        // Each profile part is attached together with the flag set beside it. BufferParams are not
        // attached here, unlike in WifiProbe.
        ProfileBuilder data = new PageFactory();
        data.core = data1; data.flagB = true;
        data.shortSettings = data2; data.simpleMode = true;
        data.longSettings = data3; data.fullMode = true;

        ProbePreset config = data.createPage(name);
        // The compound node may be missing or have no parent, and in that case nothing is
        // activated. The cast assumes the parent is a FlagArraySetting and throws
        // ClassCastException otherwise.
        ScanNode steerConfig = config.probeSettings.settings.get((ConfigNode.ImageFeature.COMPOUND.toString()));
        if (null != steerConfig && null != steerConfig.getParent()) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) steerConfig.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        // The mode table is sized from the same height (512) and width (160) as the general
        // settings.
        ModeTable processor_data = ModeTable.create(data1.height, data1.width, 32);
        processor.source = processor_data;

        // One CaptureOptions object, a 2 by 2 grid configured with (false, -1) and then disabled,
        // backs both the sink and the camera adapters.
        CaptureOptions processor_record = new CaptureOptions();
        processor_record.rows = 2;
        processor_record.cols = 2;
        processor_record.configure(false, -1);
        processor_record.enabled = false;
        processor.sink = FilterAdapter.of(processor_record);
        processor.camera = LensProcessor.of(processor_record);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(0);
        float decayMap[] = new float[4];
        // One entry is computed per gain, so gains needs at least four entries. For example,
        // 770000 / 10000000 = 0.077 and 770000 / 6666666.5 ≈ 0.1155.
        for (int i = 0; i < decayMap.length; i++){
            decayMap[i] = (float) (770000.0 / data1.gains[i]);
        }
        // A single FilterChain serves every imaging mode, built from the frame width, height,
        // sample rate and angle set above.
        processor.compounder = new FilterChain(data1.width, data1.height, data1.sampleRate, data1.angle, 7, decayMap, 1.0f);

        config.pipeline = processor;
        return config;
    }

    /**
     * Wraps the one preset in a single-element list inside a BuildInPaOption, under which an
     * ItemGroup registers the preset's settings with the DEFAULT key. The returned channel keeps
     * the name, this wrapping group and the preset itself.
     */
    public final ProbeChannel createProbeHandle(String name) {
        ProbePreset config1 = this.buildScanConfig(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup channelConfig = config1.probeSettings;
        List<ProbePreset> channels1 = new ArrayList();
        channels1.add(config1);
        ScanNode group = new Settings2.BuildInPaOption(false, false, channels1, false);
        ItemGroup preset = new ItemGroup();
        preset.putStream(channelConfig, ItemGroup.PresetKey.DEFAULT.toString());
        group.addChild(preset);
        SettingGroup config = SettingGroup.of(group);
        return new ProbeChannel(name, config, config1);
    }

    /**
     * Maps a steer index to an angle and ignores Idx. 0x81 gives 7, 0x83 gives -7, and every other
     * index, 0x80 included, gives 0.
     */
    public static class SimpleSteerLookup implements GainCurve {
        @Override
        public float gainAt(int Idx, int gainIndex) {
            switch (gainIndex) {
                case 0x80 + 1:
                    return 7;
                case 0x80 + 3:
                    return -7;
                default:
                    return 0;
            }
        }
    }

    /**
     * Maps an angle back to a steer index and ignores limit. An angle within 0.1 of 7, 12, -7 or
     * -12 gives 1, 2, 3 or 4; anything else gives 0. For example, 6.95 gives 1 and 7.2 gives 0.
     */
    public static class SteerIndexMapper implements LevelMapper {

        @Override
        public int map(float angle, int limit) {
            if (Math.abs(angle - 7) <= 0.1) { return 1; }
            if (Math.abs(angle - 12) <= 0.1) { return 2; }
            if (Math.abs(angle + 7) <= 0.1) { return 3; }
            if (Math.abs(angle + 12) <= 0.1) { return 4; }
            return 0;
        }
    }

}
