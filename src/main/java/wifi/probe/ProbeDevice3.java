package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.DelayScheduler;

public class ProbeDevice3 extends ProbeBase {

    public static class SignalLevelMap implements GainCurve {
        /**
         * Returns a gain step of +7, -7 or 0 for a level byte. Transducer 0 looks only at bits 4-6
         * of the level: code 1 gives +7 and code 2 gives -7, so 0x15 and 0x1F both give +7.
         * Transducer 1 matches the whole byte, and only 0x81 or 0x83 count. Any other transducer
         * id or unmatched level gives 0.
         */
        @Override
        public float gainAt(int transId, int level) {
            switch (transId) {
                case 0:
                    switch ((level & 0x70) >> 4) {
                        case 1:
                            return 7.0f;
                        case 2:
                            return -7.0f;
                    }
                    break;
                case 1:
                    switch (level) {
                        case 0x81:
                            return 7.0f;
                        case 0x83:
                            return -7.0f;
                    }
            }
            return 0;
        }
    }

    public static class StatusParser extends ProfileFactoryWifi {


        /**
         * Returns a StatusParser typed as its base class, with settings.flag cleared.
         */
        public static ProfileFactoryWifi createStatusParser() {
            ProfileFactoryWifi sp = new StatusParser();
            sp.settings.flag = false;
            return sp;
        }

        @Override
        public Map<String, Object> parse(byte[] data) {
            Map<String, Object> ret = new HashMap<>();
            // A frame shorter than four bytes, or one not starting with 0x5a 0xa5, gives an empty
            // map with no "state" key, so callers must handle that key being absent. Bytes after
            // the fourth are never read.
            if (data.length < 4)
                return ret;
            // Java bytes are signed, so each byte is masked to 0..255 first. Without the mask,
            // 0xa5 would read as -91 and the header test below could never match.
            int[] sdata = new int[data.length];
            for (int i = 0; i < sdata.length; ++i)
                sdata[i] = data[i] & 0xff;
            // status frame header
            if ((sdata[0] == 0x5a) && (sdata[1] == 0xa5)) {
                Map<String, Object> state = new HashMap();
                // Byte 2 packs three fields: bit 7 is the live flag, bits 4-6 are the transducer
                // code and bits 0-1 are the zoom (0..3). Bits 2-3 are ignored. Example: 0xB2 gives
                // live true, code 3 (so trans 2) and zoom 2.
                state.put("live", (sdata[2] & 0x80) > 0);
                int ti;
                // Codes 1 to 4 map to transducer indices 0 to 3. Codes 0, 5, 6 and 7 also give 0,
                // so they cannot be told apart from code 1.
                switch ((sdata[2] & 0x70) >> 4) {
                    case 1:
                        ti = 0;
                        break;
                    case 2:
                        ti = 1;
                        break;
                    case 3:
                        ti = 2;
                        break;
                    case 4:
                        ti = 3;
                        break;
                    default:
                        ti = 0;
                }
                state.put("trans", ti);
                state.put("zoom", sdata[2] & 0x03);
                // Only the low 7 bits of byte 3 count, so gain is 0..127; 0x85 reads as 5.
                state.put("gain", (int) (sdata[3] & 0x7f));
                ret.put("state", state);
            }
            return ret;
        }
    }

    /**
     * The name needs a space followed by at least two more characters, or substring and charAt
     * throw. Example: "Probe A-12ab" has its space at index 5, so suffix is 'A' and deviceId is
     * "XRC12AB". With no space, idx is -1, so the id is taken from the third character on and
     * suffix is the first character.
     */
    public ProbeDevice3(String name) {
        int idx = name.indexOf(" ");
        deviceId = "XRC" + name.substring(idx + 3);
        deviceId = deviceId.toUpperCase();
        model = "XR-1C";
        suffix = name.charAt(idx + 1);
        this.name = name;
        // Order matters here. buildProbes reads deviceId, and buildPipeline reads both name and
        // probes at indexes 0..3. All of these must be assigned first.
        probes = buildProbes();
        profile = buildPipeline();
    }

    /**
     * Builds one channel per transducer. Each channel name is the probe type, the device id and
     * the transport kind joined by dots.
     */
    public List<ProbeChannel> buildProbes() {
        String s1 = ProbeChannel.TransportKind.TRANS_A.toString();
        String name1 = ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + s1;
        String s2 = ProbeChannel.TransportKind.TRANS_B.toString();
        String name2 = ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + s2;
        String s3 = ProbeChannel.TransportKind.TRANS_C.toString();
        String name3 = ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + s3;
        String s4 = ProbeChannel.TransportKind.TRANS_D.toString();
        String name4 = ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + s4;
        ProbeChannel probe0 = probeTransA(name1);
        ProbeChannel probe1 = probeTransB(name2);
        ProbeChannel probe2 = probeTransC(name3);
        ProbeChannel probe3 = probeTransD(name4);
        // The order A, B, C, D is relied on by buildPipeline, which fetches channels by index.
        List<ProbeChannel> probes = new ArrayList<>();
        probes.add(probe0);
        probes.add(probe1);
        probes.add(probe2);
        probes.add(probe3);
        return probes;
    }

    public ProbeChannel probeTransA(String name) {
        // Only this builder calls toString() explicitly. The others get the same text implicitly
        // through string concatenation.
        RadioStream cfg = configureTransA(name + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup settings = cfg.settings;

        List<RadioStream> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        // TRANS_A is the only channel whose first BuildInPaOption argument is true. The B, C and D
        // builders are otherwise identical to this one.
        ScanNode bp = new Settings2.BuildInPaOption(true, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe0 = new ProbeChannel(name, prof, cfg);
        return probe0;
    }

    public ProbeChannel probeTransB(String name) {
        RadioStream cfg = configureTransB(name + "." + RadioStream.RadioMode.DEFAULT);
        SettingGroup settings = cfg.settings;

        List<RadioStream> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(false, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe1 = new ProbeChannel(name, prof, cfg);
        return probe1;
    }

    public ProbeChannel probeTransC(String name) {
        RadioStream cfg = configureTransC(name + "." + RadioStream.RadioMode.DEFAULT);
        SettingGroup settings = cfg.settings;

        List<RadioStream> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(false, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe0 = new ProbeChannel(name, prof, cfg);
        return probe0;
    }

    public ProbeChannel probeTransD(String name) {
        RadioStream cfg = configureTransD(name + "." + RadioStream.RadioMode.DEFAULT);
        SettingGroup settings = cfg.settings;

        List<RadioStream> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(false, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe0 = new ProbeChannel(name, prof, cfg);
        return probe0;
    }

    @Override
    public SettingGroup buildPipeline() {
        // Each call builds a new tree over the same probe channels. The constructor does this
        // once, and every createRenderer call does it again.
        ScanNode transOpt = new Settings2.TransducerOption(false, true, probes, 0);
        ChannelSelector nymph = new ChannelSelector();//channel selector
        transOpt.addChild(nymph);

        // These indexes follow the order fixed in buildProbes.
        SettingGroup p0 = probes.get(0).settings; //trans_a
        SettingGroup p1 = probes.get(1).settings; //trans_b
        SettingGroup p2 = probes.get(2).settings; //trans_c
        SettingGroup p3 = probes.get(3).settings; //trans_d

        nymph.putStream(p0, ChannelSelector.ChannelType.TRANS_A.toString());
        nymph.putStream(p1, ChannelSelector.ChannelType.TRANS_B.toString());
        nymph.putStream(p2, ChannelSelector.ChannelType.TRANS_C.toString());
        nymph.putStream(p3, ChannelSelector.ChannelType.TRANS_D.toString());
        ScanNode liveOpt = new Settings2.LiveOption(true, true, false);

        SettingGroup prof = SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), hostFor(name)), liveOpt, transOpt);
        return prof;
    }
    /**
     * Each renderer gets its own node tree and its own status parser. owner points back to this
     * device.
     */
    @Override
    public BaseDevice createRenderer(Transport transport) {
        ScanSession renderer = new ScanSession(transport);
        renderer.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
        // This cast always holds, because createStatusParser only ever constructs a StatusParser.
        renderer.setDataHandler((StatusParser) StatusParser.createStatusParser());
        renderer.owner = this;
        return renderer;
    }
    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    /**
     * Builds the stream configuration for transducer A. It has four frequencies with matching
     * sample counts, depth limits and decimations, one-column gain tables and four bands.
     */
    public RadioStream configureTransA(String profileName) {
        //trans 1
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.depth = 60;
        // The cast applies to Math.PI before the division, so the angle is π/3 as a float, which
        // is 60 degrees.
        gen.angle = (float) Math.PI / 3;
        gen.invert = false;
        gen.lines = 0xa0;
        gen.samples = 512;

        // Each frequency equals sampleRate divided by the decimation at the same index: 40 MHz / 9
        // = 4.444 MHz, /16 = 2.5 MHz, /20 = 2 MHz and /24 = 1.667 MHz. Change a frequency and its
        // decimation together, or they stop matching.
        gen.frequencies[0] = 4.44444445e6f;
        gen.frequencies[1] = 2.5e6f;
        gen.frequencies[2] = 2.0e6f;
        gen.frequencies[3] = 1.6666666e6f;

        gen.sampleCounts[0] = 512;
        gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512;
        gen.sampleCounts[3] = 512;

        gen.depthLimits[0] = 90;
        gen.depthLimits[1] = 160;
        gen.depthLimits[2] = 200;
        gen.depthLimits[3] = 240;

        gen.sampleRate = 4.0e7f;

        gen.decimations[0] = 9;
        gen.decimations[1] = 0x10;
        gen.decimations[2] = 0x14;
        gen.decimations[3] = 0x18;

        TableBuilder table = new TableBuilder(5);

        gen.tableData = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        // columnCount is the number of columns filled in each gainTable row. Configurations that
        // fill two columns set it to 2.
        tgc.columnCount = 1;

        tgc.gainTable[0][0] = 40;
        tgc.gainTable[1][0] = 60;
        tgc.gainTable[2][0] = 80;
        tgc.gainTable[3][0] = 100;
        tgc.rowCount = 1;

        tgc.altGainTable[0][0] = 20;
        tgc.altGainTable[1][0] = 60;
        tgc.altGainTable[2][0] = 80;
        tgc.altGainTable[3][0] = 100;

        // stepCount is the number of filled entries in steps. Likewise, channelCount matches the
        // filled thresholds and levelCount matches the filled levels; keep each count in step when
        // adding or removing entries.
        tgc.stepCount = 1;
        tgc.steps[0] = 0;
        tgc.minGain = 3.2f;
        tgc.maxGain = 4.0f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.bandIndex = 1;            
        cgf.channelCount = 4;

        // The thresholds become 40, 60, 80 and 100, the same values as gainTable column 0.
        for (int r = 0; r < 4; ++r)  cgf.thresholds[r] = 40 + r * 20;
        cgf.windowSize = 10;
        cgf.decimation = 16;
        // Integer division: 512 / 3 = 170.
        cgf.hopSize = gen.samples/3;
        cgf.overlap = 0x10;
        cgf.sampleLength = 48;
        cgf.taps = 4;
        cgf.centerHz[0] = 800;
        cgf.centerHz[1] = 1250;
        cgf.centerHz[2] = 1600;
        cgf.centerHz[3] = 2000;
        // scale is set equal to bandwidth in every configuration here; in this one both are 2.5.
        cgf.bandwidth = 2.5f;
        cgf.order = 16;
        cgf.weightMode = 1;

        cgf.pattern[0] = 0;
        cgf.stageCount = 4;

        // The levels use the same 40..100 ramp as the thresholds.
        for (int r = 0; r < 4; ++r) cgf.levels[r] = 40 + r * 20;
        cgf.levelCount = 4;
        cgf.freqs[0] = 1250;
        cgf.freqs[1] = 1600;
        cgf.freqs[2] = 2000;
        cgf.freqs[3] = 2500;
        cgf.spacing = 8;
        cgf.scale = 2.5f;
        cgf.channelMode = 1;

        cgf.offsets[0] = 0;
        cgf.repeat = 3;
        cgf.weights[0] = 255;
        cgf.weights[1] = 128;
        cgf.weights[2] = 64;
        cgf.enableBoost = true;
        cgf.enableNotch = true;
        // All three parameter sets are attached and enabled before build. The image processor is
        // attached to the result afterwards.
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gen;
        pb.generalEnabled = true;
        pb.gain = tgc;
        pb.gainEnabled = true;
        pb.band = cgf;
        pb.bandEnabled = true;

        RadioStream cfg = pb.build(profileName);
        ImageProcessor proc = new ImageProcessor();

        // The table is sized from gen.samples and gen.lines, here 512 by 160 (0xa0). Both must be
        // set before this line.
        proc.source = ModeTable.build(gen.samples, gen.lines, 32);

        // The same options object feeds both the sink and the camera below. This is the only
        // configuration that also sets dual mode and smoothing.
        CaptureOptions sf = new CaptureOptions();
        sf.averageCount = 2;  
        sf.passes = 2;        
        sf.setDualMode(false);    
        sf.setSmoothing(true); 
        sf.setGainOverride(false, -1);
        sf.enabled = false;          

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);

        cfg.processor = proc;
        return cfg;
    }

    /**
     * Follows the same build sequence as configureTransA. It differs in using 128 lines, an 80
     * degree angle, three gain steps, boost and notch off, and a gain override enabled at 24.
     */
    public RadioStream configureAltProbe(String profileName) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.depth = 0;
        // 80 degrees in radians, about 1.396.
        gen.angle = (float) Math.PI * 80 / 180;
        gen.invert = false;
        gen.lines = 128;
        gen.samples = 512;

        gen.frequencies[0] = 4.44444445e6f;
        // Frequencies again follow 40 MHz / decimation; 40 MHz / 13 gives 3.077 MHz.
        gen.frequencies[1] = 3.0769230e6f;
        gen.frequencies[2] = 2.5e6f;
        gen.frequencies[3] = 2.0e6f;

        gen.sampleCounts[0] = 512;
        gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512;
        gen.sampleCounts[3] = 512;

        gen.depthLimits[0] = 90;
        gen.depthLimits[1] = 130;
        gen.depthLimits[2] = 160;
        gen.depthLimits[3] = 200;
        gen.sampleRate = 4.0e7f;

        gen.decimations[0] = 9;
        gen.decimations[1] = 13;
        gen.decimations[2] = 0x10;
        gen.decimations[3] = 0x14;

        TableBuilder table = new TableBuilder(5);

        gen.tableData = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.startIndex = 1;
        tgc.columnCount = 1;

        tgc.gainTable[0][0] = 50;
        tgc.gainTable[1][0] = 50;
        tgc.gainTable[2][0] = 80;
        tgc.gainTable[3][0] = 80;
        tgc.rowCount = 1;

        tgc.altGainTable[0][0] = 50;
        tgc.altGainTable[1][0] = 50;
        tgc.altGainTable[2][0] = 80;
        tgc.altGainTable[3][0] = 80;
        // Three steps are filled here (0, -7, +7), where the other configurations use a single
        // step of 0.
        tgc.stepCount = 3;
        tgc.steps[0] = 0;
        tgc.steps[1] = -7;
        tgc.steps[2] = 7;

        tgc.minGain = 3.2f;
        tgc.maxGain = 4.0f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.bandIndex = 1;            
        cgf.channelCount = 4;

        cgf.thresholds[0] = 50;
        cgf.thresholds[1] = 50;
        cgf.thresholds[2] = 80;
        cgf.thresholds[3] = 80;

        cgf.windowSize = 20;
        cgf.decimation = 16;
        // The multiplication happens first: 2 * 512 = 1024, and 1024 / 5 = 204.
        cgf.hopSize = 2*gen.samples/5;
        cgf.overlap = 0x10;
        cgf.sampleLength = 64;
        cgf.taps = 4;
        cgf.centerHz[0] = 1600;
        cgf.centerHz[1] = 2000;
        cgf.centerHz[2] = 3200;
        cgf.centerHz[3] = 4000;
        cgf.bandwidth = 2.5f;
        cgf.order = 16;
        cgf.weightMode = 1;

        cgf.pattern[0] = 0;
        cgf.stageCount = 4;

        cgf.levels[0] = 50;
        cgf.levels[1] = 50;
        cgf.levels[2] = 80;
        cgf.levels[3] = 80;
        cgf.levelCount = 4;
        cgf.freqs[0] = 1600;
        cgf.freqs[1] = 2000;
        cgf.freqs[2] = 3200;
        cgf.freqs[3] = 4000;
        cgf.spacing = 8;
        cgf.scale = 2.5f;
        cgf.channelMode = 1;

        cgf.offsets[0] = 0;
        cgf.repeat = 3;
        cgf.weights[0] = 255;
        cgf.weights[1] = 128;
        cgf.weights[2] = 64;
        cgf.enableBoost = false;
        cgf.enableNotch = false;
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gen;
        pb.generalEnabled = true;
        pb.gain = tgc;
        pb.gainEnabled = true;
        pb.band = cgf;
        pb.bandEnabled = true;

        RadioStream cfg = pb.build(profileName);
        ImageProcessor proc = new ImageProcessor();


        proc.source = ModeTable.build(gen.samples, gen.lines, 32);

        CaptureOptions sf = new CaptureOptions();
        sf.averageCount = 2;   
        sf.passes = 3;         
        sf.rate = 1;         
        sf.setGainOverride(true, 24); 
        sf.enabled = true;         

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);

        cfg.processor = proc;
        return cfg;
    }

    /**
     * Builds transducer B: inverted, steered at 33.6 degrees, with 502 samples per frequency
     * against 512 samples per line.
     */
    public RadioStream configureTransB(String name) {
        //trans 2
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.depth = 100000;
        // angle and steerDeg come from the same 33.6 degrees, so change both together.
        gen.angle = AngleMath.computeAngle(33.6f);
        gen.invert = true;
        gen.steerDeg = 33.6f;
        gen.lines = 0xa0;
        gen.samples = 512;

        // Frequencies again follow 40 MHz / decimation: /2 = 20 MHz, /4 = 10 MHz, /6 = 6.667 MHz
        // and /8 = 5 MHz.
        gen.frequencies[0] = 20e6f;
        gen.frequencies[1] = 10e6f;
        gen.frequencies[2] = 6.6666666e6f;
        gen.frequencies[3] = 5.0e6f;

        gen.sampleCounts[0] = 502;
        gen.sampleCounts[1] = 502;
        gen.sampleCounts[2] = 502;
        gen.sampleCounts[3] = 502;

        gen.depthLimits[0] = 20;
        gen.depthLimits[1] = 40;
        gen.depthLimits[2] = 60;
        gen.depthLimits[3] = 80;

        gen.sampleRate = 4.0e7f;

        gen.decimations[0] = 2;
        gen.decimations[1] = 4;
        gen.decimations[2] = 6;
        gen.decimations[3] = 8;

        TableBuilder table = new TableBuilder(5);

        gen.tableData = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.startIndex = 0;
        tgc.columnCount = 2;

        tgc.gainTable[0][0] = 6;
        tgc.gainTable[0][1] = 15;
        tgc.gainTable[1][0] = 9;
        tgc.gainTable[1][1] = 20;
        tgc.gainTable[2][0] = 9;
        tgc.gainTable[2][1] = 25;
        tgc.gainTable[3][0] = 9;
        tgc.gainTable[3][1] = 30;
        tgc.rowCount = 2;
        tgc.altGainTable[0][0] = 6;
        tgc.altGainTable[0][1] = 15;
        tgc.altGainTable[1][0] = 9;
        tgc.altGainTable[1][1] = 20;
        tgc.altGainTable[2][0] = 9;
        tgc.altGainTable[2][1] = 25;
        tgc.altGainTable[3][0] = 9;
        tgc.altGainTable[3][1] = 30;
        tgc.minGain = 7.5f;
        tgc.maxGain = 10.00f;
        tgc.stepCount = 1;
        tgc.steps[0] = 0;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.bandIndex = 0;            
        cgf.channelCount = 4;

        cgf.thresholds[0] = 9;
        cgf.thresholds[1] = 15;
        cgf.thresholds[2] = 20;
        cgf.thresholds[3] = 30;

        cgf.windowSize = 10;
        cgf.decimation = 16;
        // 512 / 2 = 256.
        cgf.hopSize = gen.samples/2;
        cgf.overlap = 0x10;
        cgf.sampleLength = 64;
        cgf.taps = 4;
        cgf.centerHz[0] = 1250;
        cgf.centerHz[1] = 2000;
        cgf.centerHz[2] = 3200;
        cgf.centerHz[3] = 4000;
        cgf.bandwidth = 6.6666665f;
        cgf.order = 16;
        cgf.weightMode = 1;

        cgf.pattern[0] = 0;
        cgf.stageCount = 4;

        cgf.levels[0] = 9;
        cgf.levels[1] = 15;
        cgf.levels[2] = 20;
        cgf.levels[3] = 30;
        cgf.levelCount = 4;
        cgf.freqs[0] = 1600;
        cgf.freqs[1] = 2500;
        cgf.freqs[2] = 4000;
        cgf.freqs[3] = 6000;
        cgf.spacing = 8;
        cgf.scale = 6.6666665f;
        cgf.channelMode = 1;

        cgf.offsets[0] = 0;
        cgf.repeat = 3;
        cgf.weights[0] = 255;
        cgf.weights[1] = 128;
        cgf.weights[2] = 64;
        cgf.enableBoost = true;
        cgf.enableNotch = true;
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gen;
        pb.generalEnabled = true;
        pb.gain = tgc;
        pb.gainEnabled = true;
        pb.band = cgf;
        pb.bandEnabled = true;

        RadioStream cfg = pb.build(name);
        ImageProcessor proc = new ImageProcessor();

        proc.source = ModeTable.build(gen.samples, gen.lines, 32);


        CaptureOptions sf = new CaptureOptions();
        sf.averageCount = 2;    
        sf.passes = 2;          
        sf.setGainOverride(false, -1);
        sf.enabled = false;      

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.processor = proc;
        return cfg;
    }


    /**
     * Builds transducer C: not inverted, with the angle given as a fixed literal rather than
     * computed from a steer angle.
     */
    public RadioStream configureTransC(String name) {
        //trans 3
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.depth = 10f;
        gen.angle = 2.1293015f;
        gen.invert = false;
        gen.lines = 0xa0;
        gen.samples = 512;

        gen.frequencies[0] = 20e6f;
        gen.frequencies[1] = 10e6f;
        gen.frequencies[2] = 6.6666666e6f;
        gen.frequencies[3] = 5.0e6f;

        gen.sampleCounts[0] = 512;
        gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512;
        gen.sampleCounts[3] = 512;

        gen.depthLimits[0] = 20;
        gen.depthLimits[1] = 40;
        gen.depthLimits[2] = 60;
        gen.depthLimits[3] = 80;
        gen.sampleRate = 4.0e7f;

        gen.decimations[0] = 2;
        gen.decimations[1] = 4;
        gen.decimations[2] = 6;
        gen.decimations[3] = 8;

        TableBuilder table = new TableBuilder(5);

        gen.tableData = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.columnCount = 2;

        tgc.gainTable[0][0] = 6;
        tgc.gainTable[0][1] = 15;
        tgc.gainTable[1][0] = 12;
        tgc.gainTable[1][1] = 20;
        tgc.gainTable[2][0] = 12;
        tgc.gainTable[2][1] = 30;
        tgc.gainTable[3][0] = 15;
        tgc.gainTable[3][1] = 40;
        tgc.rowCount = 2;
        tgc.altGainTable[0][0] = 6;
        tgc.altGainTable[0][1] = 15;
        tgc.altGainTable[1][0] = 12;
        tgc.altGainTable[1][1] = 20;
        tgc.altGainTable[2][0] = 12;
        tgc.altGainTable[2][1] = 30;
        tgc.altGainTable[3][0] = 15;
        tgc.altGainTable[3][1] = 40;
        tgc.stepCount = 1;
        tgc.steps[0] = 0;
        tgc.minGain = 6.6f;
        tgc.maxGain = 8.00f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.bandIndex = 1;            
        cgf.channelCount = 4;
        cgf.thresholds[0] = 12;
        cgf.thresholds[1] = 20;
        cgf.thresholds[2] = 30;
        cgf.thresholds[3] = 40;

        cgf.windowSize = 10;
        cgf.decimation = 16;
        // Integer division: 512 / 3 = 170.
        cgf.hopSize = gen.samples/3;
        cgf.overlap = 0x10;
        cgf.sampleLength = 80;
        cgf.taps = 4;
        cgf.centerHz[0] = 1250;
        cgf.centerHz[1] = 2000;
        cgf.centerHz[2] = 3200;
        cgf.centerHz[3] = 4000;
        cgf.bandwidth = 5.0f;
        cgf.order = 16;
        cgf.weightMode = 1;

        cgf.pattern[0] = 0;
        cgf.stageCount = 4;

        cgf.levels[0] = 12;
        cgf.levels[1] = 20;
        cgf.levels[2] = 30;
        cgf.levels[3] = 40;
        cgf.levelCount = 4;
        cgf.freqs[0] = 1600;
        cgf.freqs[1] = 2500;
        cgf.freqs[2] = 4000;
        cgf.freqs[3] = 6000;
        cgf.spacing = 8;
        cgf.scale = 5.0f;
        cgf.channelMode = 1;

        cgf.offsets[0] = 0;
        cgf.repeat = 3;
        cgf.weights[0] = 255;
        cgf.weights[1] = 128;
        cgf.weights[2] = 64;
        cgf.enableBoost = true;
        cgf.enableNotch = true;
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gen;
        pb.generalEnabled = true;
        pb.gain = tgc;
        pb.gainEnabled = true;
        pb.band = cgf;
        pb.bandEnabled = true;

        RadioStream cfg = pb.build(name);
        ImageProcessor proc = new ImageProcessor();


        proc.source = ModeTable.build(gen.samples, gen.lines, 32);

        CaptureOptions sf = new CaptureOptions();
        sf.averageCount = 2;   
        sf.passes = 2;          
        sf.setGainOverride(false, -1);
        sf.enabled = false;          

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.processor = proc;
        return cfg;
    }

    /**
     * Builds transducer D: inverted, steered at 21.28 degrees, with the tightest depth limits of
     * the four (20 to 60).
     */
    public RadioStream configureTransD(String name) {
        //trans 4
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.depth = 100000;
        // angle and steerDeg come from the same 21.28 degrees, so change both together.
        gen.angle = AngleMath.computeAngle(21.28f);
        gen.invert = true;
        gen.steerDeg = 21.28f;
        gen.lines = 0xa0;
        gen.samples = 512;

        gen.frequencies[0] = 20e6f;
        // Frequencies again follow 40 MHz / decimation; 40 MHz / 3 gives 13.333 MHz.
        gen.frequencies[1] = 13.333333e6f;
        gen.frequencies[2] = 10e6f;
        gen.frequencies[3] = 6.6666666e6f;

        gen.sampleCounts[0] = 502;
        gen.sampleCounts[1] = 502;
        gen.sampleCounts[2] = 502;
        gen.sampleCounts[3] = 502;

        gen.depthLimits[0] = 20;
        gen.depthLimits[1] = 30;
        gen.depthLimits[2] = 40;
        gen.depthLimits[3] = 60;

        gen.sampleRate = 4.0e7f;

        gen.decimations[0] = 2;
        gen.decimations[1] = 3;
        gen.decimations[2] = 4;
        gen.decimations[3] = 6;

        TableBuilder table = new TableBuilder(5);
        gen.tableData = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.startIndex = 0;
        tgc.columnCount = 2;

        tgc.gainTable[0][0] = 6;
        tgc.gainTable[0][1] = 15;
        tgc.gainTable[1][0] = 9;
        tgc.gainTable[1][1] = 20;
        tgc.gainTable[2][0] = 12;
        tgc.gainTable[2][1] = 25;
        tgc.gainTable[3][0] = 15;
        tgc.gainTable[3][1] = 30;
        tgc.rowCount = 2;
        tgc.altGainTable[0][0] = 6;
        tgc.altGainTable[0][1] = 15;
        tgc.altGainTable[1][0] = 9;
        tgc.altGainTable[1][1] = 20;
        tgc.altGainTable[2][0] = 12;
        tgc.altGainTable[2][1] = 25;
        tgc.altGainTable[3][0] = 15;
        tgc.altGainTable[3][1] = 30;
        tgc.minGain = 10f;
        tgc.maxGain = 13.2f;
        tgc.stepCount = 1;
        tgc.steps[0] = 0;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.bandIndex = 0;            
        cgf.channelCount = 4;
        cgf.thresholds[0] = 9;
        cgf.thresholds[1] = 15;
        cgf.thresholds[2] = 20;
        cgf.thresholds[3] = 30;

        cgf.windowSize = 10;
        cgf.decimation = 16;
        // 512 / 2 = 256.
        cgf.hopSize = gen.samples/2;
        cgf.overlap = 0x10;
        cgf.sampleLength = 80;
        cgf.taps = 4;
        cgf.centerHz[0] = 1250;
        cgf.centerHz[1] = 2000;
        cgf.centerHz[2] = 3200;
        cgf.centerHz[3] = 4000;
        cgf.bandwidth = 6.6666665f;
        cgf.order = 16;
        cgf.weightMode = 1;

        cgf.pattern[0] = 0;
        cgf.stageCount = 4;

        cgf.levels[0] = 9;
        cgf.levels[1] = 15;
        cgf.levels[2] = 20;
        cgf.levels[3] = 30;
        cgf.levelCount = 4;
        cgf.freqs[0] = 1600;
        cgf.freqs[1] = 2500;
        cgf.freqs[2] = 4000;
        cgf.freqs[3] = 6000;
        cgf.spacing = 8;
        cgf.scale = 6.6666665f;
        cgf.channelMode = 1;

        cgf.offsets[0] = 0;
        cgf.repeat = 3;
        cgf.weights[0] = 255;
        cgf.weights[1] = 128;
        cgf.weights[2] = 64;
        cgf.enableBoost = true;
        cgf.enableNotch = true;
        ProfileBuilder pb = new ProfileBuilder();
        pb.general = gen;
        pb.generalEnabled = true;
        pb.gain = tgc;
        pb.gainEnabled = true;
        pb.band = cgf;
        pb.bandEnabled = true;
        RadioStream cfg = pb.build(name);
        ImageProcessor proc = new ImageProcessor();

        proc.source = ModeTable.build(gen.samples, gen.lines, 32);

        CaptureOptions sf = new CaptureOptions();
        sf.averageCount = 2;    
        sf.passes = 2;          
        sf.setGainOverride(false, -1);
        sf.enabled = false;          

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.processor = proc;
        return cfg;

    }

}
