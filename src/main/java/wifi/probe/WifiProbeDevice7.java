/*
 * Describes a Wi-Fi probe model on the same plan as UsbProbeDevice. The constructor parses the
 * name, builds one channel through createProbe and buildProfile, and then builds the settings tree
 * from that channel. buildProfile also adds needle nodes from the gain variant values. Its
 * ModeTable is a SplitDataCodec, which cuts raw frames into image bytes and either needle bytes or
 * suffix bytes. createConnection gives the session's holder both GainCurveB and a status decoder,
 * and createTransport returns a bare ProbeConnection2.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WifiProbeDevice7 extends ProbeBase {
    public WifiProbeDevice7(String name) {
        // Same name format as UsbProbeDevice: for "P A-12", variant is 'A' and id is
        // "WHP12". A name with no space is read from its start, and one too short throws
        // StringIndexOutOfBoundsException.
        int i = name.indexOf(" ");
        id = ("WHP" + name.substring(i + 3)).toUpperCase();
        model = "SH-2P";
        variant = name.charAt(i+1);
        this.name = name;
        // The string is built like UsbProbeDevice's but uses PROBE_WIFI, so it reads
        // "<PROBE_WIFI>.<id>.<TRANS_DEFAULT>".
        ProbeChannel channel = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        // buildTree reads channels.get(0), so it must follow the list being filled.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // This uses TransducerOption and LiveOption nodes where UsbProbeDevice uses NotifyingCount
        // and NotifyingFlag. The tree shape and the use of channel 0 are the same.
        ScanNode adapter = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector stream = new ChannelSelector();
        adapter.addChild(stream);
        stream.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption enable = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        return SettingGroup.of(module, enable, adapter);
    }

    @Override
    public BaseDevice createConnection(Transport t) {
        ScanSession c = new ScanSession(t);
        // A fresh tree is built from a new buildTree() call instead of reusing the tree
        // field.
        c.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder h = ConfigHolder.create();
        h.gainCurve = new GainCurveB();
        // Unlike UsbProbeDevice, the holder also gets a status source.
        h.statusSource = new WifiProbe.CompoundSteerDecoder();
        c.setDataHandler(h);
        c.setState(this);
        return c;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * These are the same steps as UsbProbeDevice.createProbe. The local channels list shadows the
     * field, which is still unassigned during construction.
     */
    public ProbeChannel createProbe(String probeOption) {
        ProbePreset stream = buildProfile(probeOption + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup sG = stream.probeSettings;
        List<ProbePreset> channels = new ArrayList<>();
        channels.add(stream);
        ScanNode probeConnector = new Settings2.BuildInPaOption(false, false, channels, false);
        ItemGroup item = new ItemGroup();
        item.putStream(sG, ItemGroup.PresetKey.DEFAULT.toString());
        probeConnector.addChild(item);
        SettingGroup cfg = SettingGroup.of(probeConnector);
        ProbeChannel probe = new ProbeChannel(probeOption, cfg, stream);
        return probe;
    }

    public ProbePreset buildProfile(String name) {
        // Build a full ProbePreset profile using ProfileBuilder groups.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000f;
        // angle and frequency share the 19.2 degree angle, so keep them in sync.
        general.angle = AngleMath.computeAngle(19.2f);
        general.enabled = true;
        general.txFrequency = 19.2f;
        general.width = 128;
        general.height = 512;
        // Each gain equals clockHz / ratios[i]: 80000000/2 = 40000000, /4 = 20000000, /6 =
        // 13333333, /8 = 10000000. Each scale is five times its ratio.
        general.gains[0] = 40000000f;
        general.gains[1] = 20000000f;
        general.gains[2] = 13333333f;
        general.gains[3] = 10000000f;
        // The chained assignment stores 502 in all four delays.
        general.delays[0] = general.delays[1] = general.delays[2] = general.delays[3] = 502;
        general.scales[0] = 10;
        general.scales[1] = 20;
        general.scales[2] = 30;
        general.scales[3] = 40;
        general.clockHz = 80000000f;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;
        general.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();    //设置增益曲线参数
        gain.startIndex = 0;
        // Only column 0 of each table is filled, which fits tableCount 1 and endIndex 1.
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 3.0f;
        gain.primaryTable[1][0] = 6.0f;
        gain.primaryTable[2][0] = 12.0f;
        gain.primaryTable[3][0] = 20.0f;
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 3.0f;
        gain.secondaryTable[1][0] = 6.0f;
        gain.secondaryTable[2][0] = 12.0f;
        gain.secondaryTable[3][0] = 20.0f;
        gain.harmonicLow = 16.0f;
        gain.harmonicHigh = 20.0f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 3.0f;
        band.levels[1] = 6.0f;
        band.levels[2] = 12.0f;
        band.levels[3] = 20.0f;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        // sampleCount 4 matches the four frequencies set below.
        band.sampleCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        band.ratio = 10.0f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 3;
        band.thresholds[1] = 6;
        band.thresholds[2] = 12;
        band.thresholds[3] = 20;
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        // gainScale equals band.ratio (10), as both are 8 in UsbProbeDevice.
        band.gainScale = 10.0f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 256;
        buffer.b = 128;
        buffer.c = 32;
        buffer.d = 128;
        buffer.e = 32;
        // The builder is declared as ProfileBuilder, but its instance is a PageFactory. flagB is
        // set here where UsbProbeDevice sets extendedMode.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        builder.extraSettings = buffer;
        builder.omitBase = true;
        ProbePreset profile = builder.createPage(name);
        // Runs after createPage and before the COMPOUND lookup. It passes the variant values 0, 7
        // and -7 to add the needle nodes.
        WifiProbe.addNeedleNodes(profile.probeSettings, gain.variantValues);
        ScanNode compound = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
        }
        // A plain ImageProcessor is used here, not the ImageRenderer. The codec is a
        // SplitDataCodec, so its decodeValues below handles frame splitting.
        ImageProcessor pipe = new ImageProcessor();
        ModeTable codec = new SplitDataCodec();
        // B and BM use 256 lines, equal to buffer.a, and the other modes use general.width
        // (128).
        codec.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        pipe.source = codec;
        CaptureOptions options = new CaptureOptions();
        options.rows = options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        pipe.sink = FilterAdapter.of(options);
        pipe.camera = LensProcessor.of(options);
        pipe.output = new FrameSplitter();
        // The filter is a ControlPacketBuilder where UsbProbeDevice uses a ByteSource.
        pipe.filter = new ControlPacketBuilder();
        pipe.scanConverter = new DelayScheduler(1);
        BeaconSet pool = new BeaconSet();
        float[] freqScale = new float[4];
        for (int i = 0; i < freqScale.length; i++) {
            // This gives 770000 / gains[i]: 0.01925, 0.0385, 0.05775 and 0.077.
            freqScale[i] = (float)(770000.0 / general.gains[i]);
        }
        // The last argument is 0.4f here and 1.0f in UsbProbeDevice. The other arguments follow
        // the same pattern.
        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, freqScale, 0.4f);
        // This matches chain except that it uses buffer.a (256) lines for the B and BM modes.
        FilterChain bm = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0f, freqScale, 0.4f);
        pool.add(chain);
        pool.put(bm, ConfigNode.ImagingMode.MODE_B.toString());
        pool.put(bm, ConfigNode.ImagingMode.MODE_BM.toString());
        pipe.compounder = pool;
        profile.pipeline = pipe;
        return profile;
    }

    /**
     * Gives the same results as GainCurveA: 7 for 0x90, -7 for 0xa0, and 0 otherwise.
     */
    public static class GainCurveB implements GainCurve {
        @Override
        public float gainAt(int lineIndex, int mode) {
            if (mode == 0x90) {
                return 7.0f;
            }
            if (mode == 0xa0) {
                return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * Splits one raw frame into named byte arrays according to the imaging mode. Rows are 512
     * bytes, matching general.height.
     */
    public static class SplitDataCodec extends ModeTable {
        @Override
        public String[] listNames() {
            return super.listNames();
        }

        @Override
        public Map<String, Object> loadValues(String[] modes) {
            return super.loadValues(modes);
        }

        @Override
        public Map<String, Object> decodeValues(byte[] data, String mode) {
            // Compares the mode with equals, so a null mode throws NullPointerException.
            Map<String, Object> out = new java.util.HashMap<>();
            if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString()) || mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                // Integer division ignores a tail under 512 bytes, so any length from 131584
                // through 131583 + 512 passes. 131584 bytes is 257 rows: 256 image rows plus one
                // needle row.
                if(data.length / 512 != 257) {  // 256+1
                    return null;
                }
                byte[] b = new byte[512*256];   //0-512*256
                byte[] needle = new byte[512];  // 针状标识
                System.arraycopy(data, 0, b, 0, b.length);
                // The needle row is row 256, bytes 131072 to 131583. Any bytes after it are
                // dropped.
                System.arraycopy(data, 512*256, needle, 0, 512);
                out.put("b_data", b);
                // The miscs map is nested inside out under its own key.
                Map miscs = new java.util.HashMap<>();
                miscs.put("needle_data", needle);
                out.put("miscs", miscs);
                return out;
            }
            // This check runs for every mode other than B and BM, including unknown ones. It needs
            // 160 or 161 rows of 512 bytes. The first 65536 bytes (128 rows, one per general.width
            // line) become b_data. The next 16384 (32 rows, the 32 given to BC, BP and BD) become
            // suffix_data. Anything past byte 81920 is dropped.
            if (data.length / 512 == 160 || data.length / 512 == 161) {
                byte[] b = new byte[65536];
                byte[] suffix = new byte[16384];
                System.arraycopy(data, 0, b, 0, 65536);
                System.arraycopy(data, 65536, suffix, 0, 16384);
                out.put("b_data", b);
                out.put("suffix_data", suffix);
                return out;
            }
            // Other modes get null when their row count is neither 160 nor 161, just as B and BM
            // do when they lack 257 rows.
            return null;
        }
    }
}
