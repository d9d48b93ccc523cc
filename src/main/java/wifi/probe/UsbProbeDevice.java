package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.probe.Decoder;

public class UsbProbeDevice extends ProbeBase {
    public UsbProbeDevice(String name) {
        // The name needs a space followed by at least two characters. For "P A-12", i is 1,
        // channelLetter is 'A' and probeId is "WHP12". With no space, indexOf gives -1 and parsing
        // starts at the front of the name. A name too short throws
        // StringIndexOutOfBoundsException.
        int i = name.indexOf(" ");
        probeId = ("WHP" + name.substring(i + 3)).toUpperCase();
        model = "SL-7C";
        channelLetter = name.charAt(i+1);
        deviceName = name;
        ProbeChannel channel = createProbe(ProbeBase.ProbeType.PROBE_USB.toString() + "." + modeSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        // createConfig reads channels.get(0), so it may run only after the channel list above has
        // been filled.
        config = createConfig();
    }

    @Override
    public SettingGroup createConfig() {
        // Precondition: channels holds at least one entry. The selector binds only the stream of
        // the first channel.
        ScanNode adapter = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector stream = new ChannelSelector();
        adapter.addChild(stream);
        stream.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag enable = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule module = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.buildName(deviceName));

        return SettingGroup.of(module, enable, adapter);

    }

    @Override
    public Controller createController(Transport t) {
        ScanSession c = new ScanSession(t);
        // The controller's node tree comes from a new createConfig() call, not from the config
        // field built in the constructor.
        c.setNodeTree(NodeRegistry.fromTree(createConfig()));
        ConfigHolder h = ConfigFactory.createHolder();
        h.gainCurve = new GainCurveA();
        c.setDataHandler(h);
        c.probe = this;
        return c;
    }

    @Override
    public Transport createTransport() {
        ProbeSession ps = new ProbeSession();
        ps.attachSocket(new Sl7cProfile());
        return ps;
    }

    /**
     * The channel's name is probeOption, and its profile is named probeOption plus the DEFAULT
     * radio mode suffix.
     */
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
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.rate = 100000f;
        // steerRad and steerDeg come from the same angle, so change both together.
        general.steerRad = AngleMath.computeAngle(25.6f);
        general.enabled = true;
        general.steerDeg = 25.6f;
        general.lines = 128;
        general.samples = 512;
        general.frequencies[0] = 20000000f;
        general.frequencies[1] = 13333333f;
        general.frequencies[2] = 10000000f;
        general.frequencies[3] = 6666666.5f;
        general.depths[0] = 502;
        general.depths[1] = 502;
        general.depths[2] = 502;
        general.depths[3] = 502;
        general.levels[0] = 20;
        general.levels[1] = 30;
        general.levels[2] = 40;
        general.levels[3] = 60;
        general.maxFrequency = 40000000f;
        general.multipliers[0] = 2;
        general.multipliers[1] = 3;
        general.multipliers[2] = 4;
        general.multipliers[3] = 6;
        general.table = new TableBuilder(5).build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();    //设置增益曲线参数
        gain.type = 0;
        gain.order = 2;
        gain.curve[0][0] = 6.0f;
        gain.curve[0][1] = 12.0f;
        gain.curve[1][0] = 9.0f;
        gain.curve[1][1] = 15.0f;
        gain.curve[2][0] = 12.0f;
        gain.curve[2][1] = 20.0f;
        gain.curve[3][0] = 15.0f;
        gain.curve[3][1] = 30.0f;
        gain.curveOrder = 2;
        gain.altCurve[0][0] = 6.0f;
        gain.altCurve[0][1] = 12.0f;
        gain.altCurve[1][0] = 9.0f;
        gain.altCurve[1][1] = 15.0f;
        gain.altCurve[2][0] = 12.0f;
        gain.altCurve[2][1] = 20.0f;
        gain.altCurve[3][0] = 15.0f;
        gain.altCurve[3][1] = 25.0f;
        gain.minLevel = 10.0f;
        gain.maxLevel = 13.2f;
        gain.steps = 3;
        gain.steerOffsets[0] = 0;
        gain.steerOffsets[1] = 7;
        gain.steerOffsets[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.type = 0;
        band.taps = 4;
        band.widths[0] = 6.0f;
        band.widths[1] = 12.0f;
        band.widths[2] = 20.0f;
        band.widths[3] = 30.0f;
        band.tapCount = 10;
        band.lineCount = 16;
        // Derived from the sample count: 512 / 2 = 256.
        band.halfSamples = general.samples / 2;
        band.groupSize = 16;
        band.blockSize = 64;
        band.bandCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 3200;
        band.frequencies[6] = 4000;
        band.frequencies[7] = 6400;
        band.bandwidth = 8.0f;
        band.pixelCount = 16;
        band.windowSize = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.filterOrder = 4;
        band.amplitudes[0] = 6.0f;
        band.amplitudes[1] = 12.0f;
        band.amplitudes[2] = 20.0f;
        band.amplitudes[3] = 30.0f;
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
        band.rate = 8.0f;
        band.passes = 4;
        band.weights[0] = 8.0f;
        band.weights[1] = 8.0f;
        band.weights[2] = 8.0f;
        band.weights[3] = 6.6666665f;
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

        PageFactory builder = new PageFactory();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        builder.buffer = buffer;
        builder.bufferEnabled = true;
        RadioStream profile = builder.createPage(name);
        ScanNode compound = profile.group.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The compound setting may be absent, and only when it exists with a parent is that parent
        // switched on. The cast throws ClassCastException if the parent is any other setting type.
        if (compound != null && compound.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
        }
        ImageProcessor pipe = new ImageRenderer();
        ModeTable codec = new ModeTable();
        // B and BM use 256 in place of general.lines, the same value as buffer.depth, which sizes
        // their filter chain below.
        codec.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.samples, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.samples, 256, 0);
        codec.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.samples, general.lines, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.samples, general.lines, 32);
        codec.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.samples, general.lines, 32);
        pipe.source = codec;
        CaptureOptions options = new CaptureOptions();
        // The chained assignment sets both counts to 2.
        options.channelCount = options.activeChannels = 2;
        options.configure(false, -1);
        options.logCompress = false;
        pipe.sink = FilterAdapter.of(options);
        pipe.camera = LensProcessor.of(options);
        pipe.output = new FrameSplitter();
        pipe.filter = new ByteSource();
        pipe.scanConverter = new Decoder(1);
        BeaconSet pool = new BeaconSet();
        float[] freqScale = new float[4];
        // There is one scale per transmit frequency, so the array length must match the four
        // frequencies. Example: 770000 / 20000000 = 0.0385, and 770000 / 6666666.5 ≈ 0.1155.
        for (int i = 0; i < freqScale.length; i++) {
            freqScale[i] = (float)(770000.0 / general.frequencies[i]);
        }
        FilterChain chain = new FilterChain(general.lines, general.samples, general.rate, general.steerRad, 7.0f, freqScale, 1.0f);
        // Same arguments as chain except the line count: buffer.depth (256) instead of
        // general.lines (128), to fit the 256-line B and BM modes.
        FilterChain bm = new FilterChain(buffer.depth, general.samples, general.rate, general.steerRad, 7.0f, freqScale, 1.0f);
        // chain is added as the general entry, while a single bm instance is registered under both
        // the B and the BM mode key.
        pool.add(chain);
        pool.put(bm, ConfigNode.ImagingMode.MODE_B.toString());
        pool.put(bm, ConfigNode.ImagingMode.MODE_BM.toString());
        pipe.compounder = pool;
        profile.processor = pipe;
        return profile;
    }


    public static class GainCurveA implements GainCurve {
        /**
         * lineIndex is ignored. Mode 0x90 gives +7, 0xa0 gives -7 and every other mode gives 0.
         * These mirror the ±7 steer offsets set in the profile.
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
}
