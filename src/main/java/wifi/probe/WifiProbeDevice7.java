package wifi.probe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wifi.probe.Decoder;

public class WifiProbeDevice7 extends ProbeBase {
    public WifiProbeDevice7(String name) {
        // Same name format as UsbProbeDevice: for "P A-12", channelLetter is 'A' and probeId is
        // "WHP12". A name with no space is read from its start, and one too short throws
        // StringIndexOutOfBoundsException.
        int i = name.indexOf(" ");
        probeId = ("WHP" + name.substring(i + 3)).toUpperCase();
        model = "SH-2P";
        channelLetter = name.charAt(i+1);
        deviceName = name;
        ProbeChannel channel = createProbe(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + modeSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        // createConfig reads channels.get(0), so it must follow the list being filled.
        config = createConfig();
    }

    @Override
    public SettingGroup createConfig() {
        ScanNode adapter = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector stream = new ChannelSelector();
        adapter.addChild(stream);
        // Only the first channel's stream is selected. An empty channel list throws
        // IndexOutOfBoundsException.
        stream.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption enable = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.buildName(deviceName));

        return SettingGroup.of(module, enable, adapter);
    }

    @Override
    public Controller createController(Transport t) {
        ScanSession c = new ScanSession(t);
        // A fresh tree is built from a new createConfig() call instead of reusing the config
        // field.
        c.setNodeTree(NodeRegistry.fromTree(createConfig()));
        ConfigHolder h = ProfileFactoryWifi.createHolder();
        h.gainCurve = new GainCurveB();
        h.decoder = new WifiProbe.CompoundSteerDecoder();
        c.setDataHandler(h);
        c.probe = this;
        return c;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    public ProbeChannel createProbe(String probeOption) {
        RadioStream stream = buildProfile(probeOption + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup sG = stream.group;
        // This local list shadows the channels field and holds only this profile's stream.
        List<RadioStream> channels = new ArrayList<>();
        channels.add(stream);
        ScanNode probeConnector = new Settings2.BuildInPaOption(false, false, channels, false);
        ItemGroup item = new ItemGroup();
        item.putStream(sG, ItemGroup.PresetKey.DEFAULT.toString());
        probeConnector.addChild(item);
        SettingGroup cfg = SettingGroup.of(probeConnector);
        ProbeChannel probe = new ProbeChannel(probeOption, cfg, stream);
        return probe;
    }

    public RadioStream buildProfile(String name) {
        // Build a full RadioStream profile using ProfileBuilder groups.
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.rate = 100000f;
        // steerRad and steerDeg share the 19.2 degree angle, so keep them in sync.
        general.steerRad = AngleMath.computeAngle(19.2f);
        general.enabled = true;
        general.steerDeg = 19.2f;
        general.lines = 128;
        general.samples = 512;
        general.frequencies[0] = 40000000f;
        general.frequencies[1] = 20000000f;
        general.frequencies[2] = 13333333f;
        general.frequencies[3] = 10000000f;
        general.depths[0] = general.depths[1] = general.depths[2] = general.depths[3] = 502;
        general.levels[0] = 10;
        general.levels[1] = 20;
        general.levels[2] = 30;
        general.levels[3] = 40;
        general.maxFrequency = 80000000f;
        general.multipliers[0] = 2;
        general.multipliers[1] = 4;
        general.multipliers[2] = 6;
        general.multipliers[3] = 8;
        general.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();    //设置增益曲线参数
        gain.type = 0;
        gain.order = 1;
        gain.curve[0][0] = 3.0f;
        gain.curve[1][0] = 6.0f;
        gain.curve[2][0] = 12.0f;
        gain.curve[3][0] = 20.0f;
        gain.curveOrder = 1;
        gain.altCurve[0][0] = 3.0f;
        gain.altCurve[1][0] = 6.0f;
        gain.altCurve[2][0] = 12.0f;
        gain.altCurve[3][0] = 20.0f;
        gain.minLevel = 16.0f;
        gain.maxLevel = 20.0f;
        gain.steps = 3;
        gain.steerOffsets[0] = 0;
        gain.steerOffsets[1] = 7;
        gain.steerOffsets[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.type = 0;
        band.taps = 4;
        band.widths[0] = 3.0f;
        band.widths[1] = 6.0f;
        band.widths[2] = 12.0f;
        band.widths[3] = 20.0f;
        band.tapCount = 10;
        band.lineCount = 16;
        // Derived from the sample count: 512 / 2 = 256.
        band.halfSamples = general.samples / 2;
        band.groupSize = 16;
        band.blockSize = 64;
        band.bandCount = 4;
        band.frequencies[0] = 1000;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 2500;
        band.frequencies[3] = 4000;
        band.bandwidth = 10.0f;
        band.pixelCount = 16;
        band.windowSize = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.filterOrder = 4;
        band.amplitudes[0] = 3.0f;
        band.amplitudes[1] = 6.0f;
        band.amplitudes[2] = 12.0f;
        band.amplitudes[3] = 20.0f;
        band.channels = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.slots = 8;
        band.rate = 10.0f;
        band.spread = 5;
        band.deltas[0] = 0;
        band.deltas[1] = 7;
        band.deltas[2] = 12;
        band.deltas[3] = -7;
        band.deltas[4] = -12;
        band.levels = 3;
        band.masks[0] = 255;
        band.masks[1] = 128;
        band.masks[2] = 64;
        band.enabled = true;
        band.inverted = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.depth = 256;
        buffer.width = 128;
        buffer.pitch = 32;
        buffer.altWidth = 128;
        buffer.altPitch = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        builder.buffer = buffer;
        builder.bufferEnabled = true;
        RadioStream profile = builder.build(name);
        ScanNode compound = profile.group.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The compound setting is optional. Its parent is activated only when both exist, and a
        // parent of another type makes the cast throw ClassCastException.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
        }
        ImageProcessor pipe = new ImageProcessor();
        ModeTable codec = new SplitDataCodec();
        // B and BM use 256 lines, equal to buffer.depth, and the other modes use general.lines
        // (128).
        codec.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.samples, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.samples, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.samples, general.lines, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.samples, general.lines, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.samples, general.lines, 32);
        pipe.source = codec;
        CaptureOptions options = new CaptureOptions();
        options.activeChannels = options.channelCount = 2;
        options.configure(false, -1);
        options.logCompress = false;
        pipe.sink = FilterAdapter.of(options);
        pipe.camera = LensProcessor.of(options);
        pipe.output = new FrameSplitter();
        pipe.filter = new ControlPacketBuilder();
        pipe.scanConverter = new Decoder(1);
        BeaconSet pool = new BeaconSet();
        float[] freqScale = new float[4];
        // The array length must equal the four frequencies. Example: 770000 / 40000000 = 0.01925,
        // and 770000 / 10000000 = 0.077.
        for (int i = 0; i < freqScale.length; i++) {
            freqScale[i] = (float)(770000.0 / general.frequencies[i]);
        }
        FilterChain chain = new FilterChain(general.lines, general.samples, general.rate, general.steerRad, 7.0f, freqScale, 0.4f);
        // This matches chain except that it uses buffer.depth (256) lines for the B and BM modes.
        FilterChain bm = new FilterChain(buffer.depth, general.samples, general.rate, general.steerRad, 7.0f, freqScale, 0.4f);
        // chain is the general entry, and the same bm object serves both the B and the BM key.
        pool.add(chain);
        pool.put(bm, ConfigNode.ImagingMode.MODE_B.toString());
        pool.put(bm, ConfigNode.ImagingMode.MODE_BM.toString());
        pipe.compounder = pool;
        profile.processor = pipe;
        return profile;
    }

    public static class GainCurveB implements GainCurve {
        /**
         * lineIndex is ignored. Only modes 0x90 (+7) and 0xa0 (-7) get a nonzero value.
         */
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
     * bytes, matching general.samples.
     */
    public static class SplitDataCodec extends ModeTable {
        @Override
        public String[] listModes() {
            return super.listModes();
        }

        @Override
        public Map<String, Object> buildMap(String[] modes) {
            return super.buildMap(modes);
        }

        /**
         * Returns null, not an empty map, when the length does not fit, so callers must check for
         * null. A null mode throws NullPointerException at mode.equals.
         */
        @Override
        public Map<String, Object> splitData(byte[] data, String mode) {
            Map<String, Object> out = new java.util.HashMap<>();
            if (mode.equals(ConfigNode.ImagingMode.MODE_B.toString()) || mode.equals(ConfigNode.ImagingMode.MODE_BM.toString())) {
                // Integer division accepts every length from 257 * 512 = 131584 up to 132095. Any
                // bytes past 131584 are dropped.
                if(data.length / 512 != 257) {  // 256+1
                    return null;
                }
                // The first 256 rows (131072 bytes) go to b_data, and the next 512-byte row goes
                // under miscs as needle_data.
                byte[] b = new byte[512*256];   //0-512*256
                byte[] needle = new byte[512];  // 针状标识
                System.arraycopy(data, 0, b, 0, b.length);
                System.arraycopy(data, 512*256, needle, 0, 512);
                out.put("b_data", b);
                Map miscs = new java.util.HashMap<>();
                miscs.put("needle_data", needle);
                out.put("miscs", miscs);
                return out;
            }
            // Every other mode, including unknown names, is judged by size alone. 160 rows = 81920
            // bytes: the first 128 rows (65536) go to b_data and the next 32 rows (16384) go to
            // suffix_data. With 161 rows, the trailing bytes are ignored.
            if (data.length / 512 == 160 || data.length / 512 == 161) {
                byte[] b = new byte[65536];
                byte[] suffix = new byte[16384];
                System.arraycopy(data, 0, b, 0, 65536);
                System.arraycopy(data, 65536, suffix, 0, 16384);
                out.put("b_data", b);
                out.put("suffix_data", suffix);
                return out;
            }
            // This is reached when a non-B/BM frame is neither 160 nor 161 rows long.
            return null;
        }
    }
}
