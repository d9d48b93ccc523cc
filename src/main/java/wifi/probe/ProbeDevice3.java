/*
 * Describes a probe device with four transducer channels and decodes its status frames. The
 * constructor derives id and variant from the device name, then buildProbes makes one ProbeChannel
 * per transducer, each wrapping a ProbePreset filled in by the matching configure method.
 * buildTree collects the four channels' settings under a channel selector beside live and wifi
 * module nodes. createConnection pairs a transport with a freshly built tree and a new
 * StatusParser, which turns raw frames into a nested "state" map, while SignalLevelMap turns a
 * transducer index and a raw level into a fixed gain step.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProbeDevice3 extends ProbeBase {

    /**
     * Stateless lookup from a transducer index and a raw level to one of three gain steps: +7, -7
     * or 0.
     */
    public static class SignalLevelMap implements GainCurve {
        /**
         * For transId 0 only bits 4 to 6 of level are read; for transId 1 the whole level must
         * match one of two exact values. Any other transId, or any level that matches nothing,
         * ends at the final return 0.
         */
        @Override
        public float gainAt(int transId, int level) {
            switch (transId) {
                case 0:
                    // The mask and shift keep bits 4 to 6, so 0x15 gives 1 (+7), 0x25 gives 2 (-7)
                    // and 0x35 gives 3, which is unmatched and yields 0. The low four bits and bit
                    // 7 play no part.
                    switch ((level & 0x70) >> 4) {
                        case 1:
                            return 7.0f;
                        case 2:
                            return -7.0f;
                    }
                    // Breaking out of the outer switch lands on return 0, so an unmatched field
                    // gives no gain rather than reaching the transId 1 case.
                    break;
                case 1:
                    // Unlike transId 0, this compares the full value, so 0x81 gives +7 and 0x83
                    // gives -7, but 0x82 or 0x01 give 0.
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

    /**
     * Decodes the four-byte status frame into a map. create sets it up with settings.enabled
     * cleared.
     */
    public static class StatusParser extends ConfigHolder {


        /**
         * Returns a StatusParser typed as its base class, with settings.enabled cleared.
         */
        public static ConfigHolder create() {
            ConfigHolder sp = new StatusParser();
            sp.settings.enabled = false;
            return sp;
        }

        /**
         * Returns a new map on every call and never null. Input shorter than 4 bytes, or without
         * the 0x5a 0xa5 header, yields an empty map, so callers must check for the "state" key.
         * Only the first four bytes are read; any further bytes are converted but ignored.
         */
        @Override
        public Map<String, Object> parseState(byte[] data) {
            Map<String, Object> ret = new HashMap<>();
            if (data.length < 4)
                return ret;
            // Java bytes are signed, so 0xa5 would read as -91 and the header test would fail.
            // Masking with 0xff gives each byte its 0..255 value first.
            int[] sdata = new int[data.length];
            for (int i = 0; i < sdata.length; ++i)
                sdata[i] = data[i] & 0xff;
            // status frame header
            if ((sdata[0] == 0x5a) && (sdata[1] == 0xa5)) {
                Map<String, Object> state = new HashMap();
                // Bit 7 of byte 2 is the live flag; any value with that bit set, such as 0xA2,
                // gives true.
                state.put("live", (sdata[2] & 0x80) > 0);
                int ti;
                // Bits 4 to 6 of byte 2 carry a transducer code from 1 to 4, which maps to index 0
                // to 3. Codes 0, 5, 6 and 7 fall to the default and also give 0, so they look the
                // same as code 1. Example: 0xA2 masks to 0x20, shifts to 2 and gives trans 1.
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
                // Zoom is bits 0 and 1 of byte 2, so 0..3; bits 2 and 3 are not read. For 0xA2 the
                // zoom is 2.
                state.put("zoom", sdata[2] & 0x03);
                // The top bit of byte 3 is dropped, keeping gain in 0..127; a byte of 0xBF gives
                // 63.
                state.put("gain", (int) (sdata[3] & 0x7f));
                // The decoded fields sit in their own map under "state", so the outer map holds
                // either that one key or nothing.
                ret.put("state", state);
            }
            return ret;
        }
    }

    /**
     * The name needs a space followed by at least two more characters, or substring and charAt
     * throw. Example: "Probe A-12ab" has its space at index 5, so variant is 'A' and id is
     * "XRC12AB". With no space, idx is -1, so the id is taken from the third character on and
     * variant is the first character.
     */
    public ProbeDevice3(String name) {
        int idx = name.indexOf(" ");
        // idx + 3 skips the space, the variant character and one more character, so that third
        // character never appears in the id.
        id = "XRC" + name.substring(idx + 3);
        id = id.toUpperCase();
        // Every device built here gets the same model string whatever its name.
        model = "XR-1C";
        variant = name.charAt(idx + 1);
        this.name = name;
        // Order matters here. buildProbes reads id, and buildTree reads both name and
        // channels at indexes 0..3. All of these must be assigned first.
        channels = buildProbes();
        tree = buildTree();
    }

    /**
     * Builds the four channels in a fixed order. Each name is the wifi probe type, the device id
     * and the transport kind joined by dots, and each probeTrans method adds a further
     * ".DEFAULT"-style mode suffix for its preset.
     */
    public List<ProbeChannel> buildProbes() {
        String s1 = ProbeChannel.TransportKind.TRANS_A.toString();
        String name1 = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + s1;
        String s2 = ProbeChannel.TransportKind.TRANS_B.toString();
        String name2 = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + s2;
        String s3 = ProbeChannel.TransportKind.TRANS_C.toString();
        String name3 = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + s3;
        String s4 = ProbeChannel.TransportKind.TRANS_D.toString();
        String name4 = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + s4;
        // Each call builds a fresh preset and channel, so calling buildProbes again gives new
        // objects, not the ones already stored in channels.
        ProbeChannel probe0 = probeTransA(name1);
        ProbeChannel probe1 = probeTransB(name2);
        ProbeChannel probe2 = probeTransC(name3);
        ProbeChannel probe3 = probeTransD(name4);
        // The order A, B, C, D is relied on by buildTree, which fetches channels by index.
        List<ProbeChannel> probes = new ArrayList<>();
        probes.add(probe0);
        probes.add(probe1);
        probes.add(probe2);
        probes.add(probe3);
        return probes;
    }

    /**
     * Wraps one preset in a channel: the preset goes into a one-element list for a BuildInPaOption
     * node, the preset's own settings hang below it in an ItemGroup under the DEFAULT key, and
     * that node becomes the channel's settings group. The first flag passed to BuildInPaOption is
     * true only for transducer A.
     */
    public ProbeChannel probeTransA(String name) {
        // Calling toString here gives the same text as the plain concatenation in the other
        // probeTrans methods, because string concatenation already calls toString on the enum.
        ProbePreset cfg = configureTransA(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup settings = cfg.probeSettings;

        List<ProbePreset> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(true, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        // The preset's probeSettings are reached from two places: directly in cfg and through this
        // node in the channel's settings tree.
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe0 = new ProbeChannel(name, prof, cfg);
        return probe0;
    }

    /**
     * Same steps as probeTransA, but BuildInPaOption gets false as its first flag and the preset
     * comes from configureTransB.
     */
    public ProbeChannel probeTransB(String name) {
        ProbePreset cfg = configureTransB(name + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup settings = cfg.probeSettings;

        List<ProbePreset> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(false, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe1 = new ProbeChannel(name, prof, cfg);
        return probe1;
    }

    /**
     * Same steps as probeTransB, with the preset from configureTransC.
     */
    public ProbeChannel probeTransC(String name) {
        ProbePreset cfg = configureTransC(name + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup settings = cfg.probeSettings;

        List<ProbePreset> connectedConfigs = new ArrayList<>();
        connectedConfigs.add(cfg);
        ScanNode bp = new Settings2.BuildInPaOption(false, false, connectedConfigs, false);

        ItemGroup profileNode = new ItemGroup();
        profileNode.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        bp.addChild(profileNode);
        SettingGroup prof = SettingGroup.of(bp);
        ProbeChannel probe0 = new ProbeChannel(name, prof, cfg);
        return probe0;
    }

    /**
     * Same steps as probeTransB, with the preset from configureTransD.
     */
    public ProbeChannel probeTransD(String name) {
        ProbePreset cfg = configureTransD(name + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup settings = cfg.probeSettings;

        List<ProbePreset> connectedConfigs = new ArrayList<>();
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
    public SettingGroup buildTree() {
        // Each call builds a new tree over the same probe channels. The constructor does this
        // once, and every createConnection call does it again.
        ScanNode transOpt = new Settings2.TransducerOption(false, true, channels, 0);
        ChannelSelector nymph = new ChannelSelector();//channel selector
        transOpt.addChild(nymph);

        // channels must hold at least four entries; with fewer, get throws
        // IndexOutOfBoundsException. The same SettingGroup objects are inserted into every tree
        // built, not copies.
        SettingGroup p0 = channels.get(0).settings; //trans_a
        SettingGroup p1 = channels.get(1).settings; //trans_b
        SettingGroup p2 = channels.get(2).settings; //trans_c
        SettingGroup p3 = channels.get(3).settings; //trans_d

        // Each ChannelType key is paired with the channel at the matching index, so a reordered
        // list would file settings under the wrong key.
        nymph.putStream(p0, ChannelSelector.ChannelType.TRANS_A.toString());
        nymph.putStream(p1, ChannelSelector.ChannelType.TRANS_B.toString());
        nymph.putStream(p2, ChannelSelector.ChannelType.TRANS_C.toString());
        nymph.putStream(p3, ChannelSelector.ChannelType.TRANS_D.toString());
        ScanNode liveOpt = new Settings2.LiveOption(true, true, false);

        // The top-level group holds, in this order, the wifi module node tagged from the device
        // name, the live option and the transducer option.
        SettingGroup prof = SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)), liveOpt, transOpt);
        return prof;
    }
    /**
     * Each renderer gets its own node tree and its own status parser. Its state points back to
     * this device.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession renderer = new ScanSession(transport);
        renderer.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // This cast always holds, because create only ever constructs a StatusParser.
        renderer.setDataHandler((StatusParser) StatusParser.create());
        renderer.setState(this);
        return renderer;
    }
    @Override
    public Transport createTransport() {
        // Every call returns a new ProbeConnection2, so connections do not share a transport.
        return new ProbeConnection2();
    }

    public ProbePreset configureTransA(String profileName) {
        //trans 1
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        // A fixed angle of PI / 3, which is 60 degrees or about 1.047 radians, unlike B and D,
        // which compute theirs.
        gen.sampleRate = 60;
        gen.angle = (float) Math.PI / 3;
        gen.enabled = false;
        gen.width = 0xa0;
        gen.height = 512;

        // Each gains entry equals clockHz divided by the ratios entry at the same index: 40 MHz / 9
        // = 4.444 MHz, /16 = 2.5 MHz, /20 = 2 MHz and /24 = 1.667 MHz. Change a gain and its
        // ratio together, or they stop matching.
        gen.gains[0] = 4.44444445e6f;
        gen.gains[1] = 2.5e6f;
        gen.gains[2] = 2.0e6f;
        gen.gains[3] = 1.6666666e6f;

        gen.delays[0] = 512;
        gen.delays[1] = 512;
        gen.delays[2] = 512;
        gen.delays[3] = 512;

        // Each scales entry is ten times the ratios entry at the same index (9, 16, 20 and 24 give
        // 90, 160, 200 and 240). The same holds in every configuration here.
        gen.scales[0] = 90;
        gen.scales[1] = 160;
        gen.scales[2] = 200;
        gen.scales[3] = 240;

        gen.clockHz = 4.0e7f;

        gen.ratios[0] = 9;
        gen.ratios[1] = 0x10;
        gen.ratios[2] = 0x14;
        gen.ratios[3] = 0x18;

        // Every configuration builds its gray map the same way, from a TableBuilder of 5.
        TableBuilder table = new TableBuilder(5);

        gen.grayMap = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        // count is the number of columns filled in each primaryTable row. Configurations that
        // fill two columns set it to 2.
        tgc.endIndex = 1;

        // One column per row: a ramp from 40 to 100 in steps of 20, matching tableCount = 1.
        tgc.primaryTable[0][0] = 40;
        tgc.primaryTable[1][0] = 60;
        tgc.primaryTable[2][0] = 80;
        tgc.primaryTable[3][0] = 100;
        tgc.tableCount = 1;

        // The secondary table differs from the primary table only in row 0, which is 20 here
        // instead of 40.
        tgc.secondaryTable[0][0] = 20;
        tgc.secondaryTable[1][0] = 60;
        tgc.secondaryTable[2][0] = 80;
        tgc.secondaryTable[3][0] = 100;

        // variant is the number of filled entries in variantValues. Likewise, levelCount
        // matches the filled levels and sideCount matches the filled thresholds; keep each count
        // in step when adding or removing entries.
        tgc.variant = 1;
        tgc.variantValues[0] = 0;
        tgc.harmonicLow = 3.2f;
        tgc.harmonicHigh = 4.0f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.minIndex = 1;            
        cgf.levelCount = 4;

        // The levels become 40, 60, 80 and 100, the same values as primaryTable column 0.
        for (int r = 0; r < 4; ++r)  cgf.levels[r] = 40 + r * 20;
        cgf.spacing = 10;
        cgf.minSpacing = 16;
        // midHeight is a third of the 512-line height.
        cgf.midHeight = gen.height/3;
        cgf.maxSpacing = 0x10;
        cgf.maxLimit = 48;
        cgf.sampleCount = 4;
        // Four frequencies fill sampleCount = 4 slots, and bandCount = 4 below matches the four
        // bandFrequencies.
        cgf.frequencies[0] = 800;
        cgf.frequencies[1] = 1250;
        cgf.frequencies[2] = 1600;
        cgf.frequencies[3] = 2000;
        // gainScale is set equal to ratio in every configuration here; in this one both are 2.5.
        cgf.ratio = 2.5f;
        cgf.tapCount = 16;
        cgf.order = 1;

        cgf.offsets[0] = 0;
        cgf.sideCount = 4;

        // The thresholds use the same 40..100 ramp as the levels.
        for (int r = 0; r < 4; ++r) cgf.thresholds[r] = 40 + r * 20;
        cgf.bandCount = 4;
        // bandFrequencies 0 to 2 equal frequencies 1 to 3 (1250, 1600, 2000), shifted one step,
        // with 2500 added at the end.
        cgf.bandFrequencies[0] = 1250;
        cgf.bandFrequencies[1] = 1600;
        cgf.bandFrequencies[2] = 2000;
        cgf.bandFrequencies[3] = 2500;
        cgf.bandDivider = 8;
        cgf.gainScale = 2.5f;
        cgf.weightCount = 1;

        cgf.angles[0] = 0;
        // phaseCount is 3 and three tones are filled, 255, 128 and 64; every configuration uses
        // these same tones.
        cgf.phaseCount = 3;
        cgf.tones[0] = 255;
        cgf.tones[1] = 128;
        cgf.tones[2] = 64;
        cgf.enabledA = true;
        cgf.enabledB = true;
        // All three parameter sets are attached and enabled before createPage. The image processor
        // is attached to the result afterwards.
        ProfileBuilder pb = new PageFactory();
        pb.core = gen;
        pb.flagB = true;
        pb.shortSettings = tgc;
        pb.simpleMode = true;
        pb.longSettings = cgf;
        pb.fullMode = true;

        // createPage runs only after core, shortSettings and longSettings are assigned, so later
        // changes to gen, tgc or cgf are made after the page exists.
        ProbePreset cfg = pb.createPage(profileName);
        ImageProcessor proc = new ImageProcessor();

        // The table is sized from gen.height and gen.width, here 512 by 160 (0xa0). Both must be
        // set before this line.
        proc.source = ModeTable.create(gen.height, gen.width, 32);

        // The same options object feeds both the sink and the camera below. This is the only
        // configuration that also sets dual mode (off) and smoothing (on), both through enabled.
        CaptureOptions sf = new CaptureOptions();
        // enabled is true while configure(false, -1) runs and is left false afterwards.
        sf.rows = 2;  
        sf.cols = 2;        
        sf.enabled = false;    
        sf.enabled = true; 
        sf.configure(false, -1);
        sf.enabled = false;          

        // Sink and camera are both built from this one sf, so both see the same rows, cols and
        // enabled values.
        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);

        // The pipeline is attached to the preset that createPage returned, after it was built.
        cfg.pipeline = proc;
        return cfg;
    }

    /**
     * Follows the same build sequence as configureTransA. It differs in using 128 lines, an 80
     * degree angle, three gain steps, enabledA and enabledB off, and configure(true, 24).
     */
    public ProbePreset configureAltProbe(String profileName) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        // sampleRate is 0 here, where configureTransA uses 60.
        gen.sampleRate = 0;
        // PI * 80 / 180 converts 80 degrees to radians, about 1.396.
        gen.angle = (float) Math.PI * 80 / 180;
        gen.enabled = false;
        gen.width = 128;
        gen.height = 512;

        // As in configureTransA, each gain is clockHz over the ratio at the same index: 40 MHz / 9
        // = 4.444 MHz, /13 = 3.077 MHz, /16 = 2.5 MHz and /20 = 2 MHz.
        gen.gains[0] = 4.44444445e6f;
        gen.gains[1] = 3.0769230e6f;
        gen.gains[2] = 2.5e6f;
        gen.gains[3] = 2.0e6f;

        gen.delays[0] = 512;
        gen.delays[1] = 512;
        gen.delays[2] = 512;
        gen.delays[3] = 512;

        gen.scales[0] = 90;
        gen.scales[1] = 130;
        gen.scales[2] = 160;
        gen.scales[3] = 200;
        gen.clockHz = 4.0e7f;

        gen.ratios[0] = 9;
        gen.ratios[1] = 13;
        gen.ratios[2] = 0x10;
        gen.ratios[3] = 0x14;

        TableBuilder table = new TableBuilder(5);

        gen.grayMap = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        // Unlike configureTransA, this sets startIndex as well as endIndex.
        tgc.startIndex = 1;
        tgc.endIndex = 1;

        // Rows come in pairs, 50, 50, 80 and 80, and the secondary table, the levels and the
        // thresholds repeat the same four values.
        tgc.primaryTable[0][0] = 50;
        tgc.primaryTable[1][0] = 50;
        tgc.primaryTable[2][0] = 80;
        tgc.primaryTable[3][0] = 80;
        tgc.tableCount = 1;

        tgc.secondaryTable[0][0] = 50;
        tgc.secondaryTable[1][0] = 50;
        tgc.secondaryTable[2][0] = 80;
        tgc.secondaryTable[3][0] = 80;
        // Three variant values are filled: 0, -7 and 7.
        tgc.variant = 3;
        tgc.variantValues[0] = 0;
        tgc.variantValues[1] = -7;
        tgc.variantValues[2] = 7;

        tgc.harmonicLow = 3.2f;
        tgc.harmonicHigh = 4.0f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.minIndex = 1;            
        cgf.levelCount = 4;

        cgf.levels[0] = 50;
        cgf.levels[1] = 50;
        cgf.levels[2] = 80;
        cgf.levels[3] = 80;

        cgf.spacing = 20;
        cgf.minSpacing = 16;
        // 2 * 512 / 5 is worked out left to right as 1024 / 5.
        cgf.midHeight = 2*gen.height/5;
        cgf.maxSpacing = 0x10;
        cgf.maxLimit = 64;
        cgf.sampleCount = 4;
        cgf.frequencies[0] = 1600;
        cgf.frequencies[1] = 2000;
        cgf.frequencies[2] = 3200;
        cgf.frequencies[3] = 4000;
        cgf.ratio = 2.5f;
        cgf.tapCount = 16;
        cgf.order = 1;

        cgf.offsets[0] = 0;
        cgf.sideCount = 4;

        cgf.thresholds[0] = 50;
        cgf.thresholds[1] = 50;
        cgf.thresholds[2] = 80;
        cgf.thresholds[3] = 80;
        cgf.bandCount = 4;
        cgf.bandFrequencies[0] = 1600;
        cgf.bandFrequencies[1] = 2000;
        cgf.bandFrequencies[2] = 3200;
        cgf.bandFrequencies[3] = 4000;
        cgf.bandDivider = 8;
        cgf.gainScale = 2.5f;
        cgf.weightCount = 1;

        cgf.angles[0] = 0;
        cgf.phaseCount = 3;
        cgf.tones[0] = 255;
        cgf.tones[1] = 128;
        cgf.tones[2] = 64;
        cgf.enabledA = false;
        cgf.enabledB = false;
        ProfileBuilder pb = new PageFactory();
        pb.core = gen;
        pb.flagB = true;
        pb.shortSettings = tgc;
        pb.simpleMode = true;
        pb.longSettings = cgf;
        pb.fullMode = true;

        ProbePreset cfg = pb.createPage(profileName);
        ImageProcessor proc = new ImageProcessor();


        proc.source = ModeTable.create(gen.height, gen.width, 32);

        // Unlike the other configurations, this uses three columns, sets mode to 1, calls
        // configure(true, 24) and leaves enabled true after configure.
        CaptureOptions sf = new CaptureOptions();
        sf.rows = 2;   
        sf.cols = 3;         
        sf.mode = 1;         
        sf.configure(true, 24); 
        sf.enabled = true;         

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);

        cfg.pipeline = proc;
        return cfg;
    }

    public ProbePreset configureTransB(String name) {
        //trans 2
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        // B and D set sampleRate to 100000 and turn on enabled with a txFrequency; A and C do
        // neither.
        gen.sampleRate = 100000;
        // angle and frequency come from the same 33.6 degrees, so change both together.
        gen.angle = AngleMath.computeAngle(33.6f);
        gen.enabled = true;
        gen.txFrequency = 33.6f;
        gen.width = 0xa0;
        gen.height = 512;

        // Each gain is 40 MHz over the ratio at the same index: /2 = 20 MHz, /4 = 10 MHz, /6 =
        // 6.667 MHz and /8 = 5 MHz.
        gen.gains[0] = 20e6f;
        gen.gains[1] = 10e6f;
        gen.gains[2] = 6.6666666e6f;
        gen.gains[3] = 5.0e6f;

        // B and D use delays of 502 where A, C and configureAltProbe use 512.
        gen.delays[0] = 502;
        gen.delays[1] = 502;
        gen.delays[2] = 502;
        gen.delays[3] = 502;

        gen.scales[0] = 20;
        gen.scales[1] = 40;
        gen.scales[2] = 60;
        gen.scales[3] = 80;

        gen.clockHz = 4.0e7f;

        gen.ratios[0] = 2;
        gen.ratios[1] = 4;
        gen.ratios[2] = 6;
        gen.ratios[3] = 8;

        TableBuilder table = new TableBuilder(5);

        gen.grayMap = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.startIndex = 0;
        // Two columns are filled per row, so tableCount is 2 below, where the one-column
        // configurations use 1.
        tgc.endIndex = 2;

        tgc.primaryTable[0][0] = 6;
        tgc.primaryTable[0][1] = 15;
        tgc.primaryTable[1][0] = 9;
        tgc.primaryTable[1][1] = 20;
        tgc.primaryTable[2][0] = 9;
        tgc.primaryTable[2][1] = 25;
        tgc.primaryTable[3][0] = 9;
        tgc.primaryTable[3][1] = 30;
        tgc.tableCount = 2;
        // The secondary table repeats the primary table entry for entry.
        tgc.secondaryTable[0][0] = 6;
        tgc.secondaryTable[0][1] = 15;
        tgc.secondaryTable[1][0] = 9;
        tgc.secondaryTable[1][1] = 20;
        tgc.secondaryTable[2][0] = 9;
        tgc.secondaryTable[2][1] = 25;
        tgc.secondaryTable[3][0] = 9;
        tgc.secondaryTable[3][1] = 30;
        tgc.harmonicLow = 7.5f;
        tgc.harmonicHigh = 10.00f;
        tgc.variant = 1;
        tgc.variantValues[0] = 0;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.minIndex = 0;            
        cgf.levelCount = 4;

        cgf.levels[0] = 9;
        cgf.levels[1] = 15;
        cgf.levels[2] = 20;
        cgf.levels[3] = 30;

        cgf.spacing = 10;
        cgf.minSpacing = 16;
        // midHeight is half the height, 256.
        cgf.midHeight = gen.height/2;
        cgf.maxSpacing = 0x10;
        cgf.maxLimit = 64;
        cgf.sampleCount = 4;
        cgf.frequencies[0] = 1250;
        cgf.frequencies[1] = 2000;
        cgf.frequencies[2] = 3200;
        cgf.frequencies[3] = 4000;
        // 6.6666665 is 20/3 as a float, the same value as gains[2] written in MHz; gainScale below
        // repeats it.
        cgf.ratio = 6.6666665f;
        cgf.tapCount = 16;
        cgf.order = 1;

        cgf.offsets[0] = 0;
        cgf.sideCount = 4;

        // The thresholds repeat the levels entry for entry, as they do in every configuration
        // here.
        cgf.thresholds[0] = 9;
        cgf.thresholds[1] = 15;
        cgf.thresholds[2] = 20;
        cgf.thresholds[3] = 30;
        cgf.bandCount = 4;
        cgf.bandFrequencies[0] = 1600;
        cgf.bandFrequencies[1] = 2500;
        cgf.bandFrequencies[2] = 4000;
        cgf.bandFrequencies[3] = 6000;
        cgf.bandDivider = 8;
        cgf.gainScale = 6.6666665f;
        cgf.weightCount = 1;

        cgf.angles[0] = 0;
        cgf.phaseCount = 3;
        cgf.tones[0] = 255;
        cgf.tones[1] = 128;
        cgf.tones[2] = 64;
        cgf.enabledA = true;
        cgf.enabledB = true;
        ProfileBuilder pb = new PageFactory();
        pb.core = gen;
        pb.flagB = true;
        pb.shortSettings = tgc;
        pb.simpleMode = true;
        pb.longSettings = cgf;
        pb.fullMode = true;

        ProbePreset cfg = pb.createPage(name);
        ImageProcessor proc = new ImageProcessor();

        proc.source = ModeTable.create(gen.height, gen.width, 32);


        CaptureOptions sf = new CaptureOptions();
        sf.rows = 2;    
        sf.cols = 2;          
        // configure runs with enabled still at its default, and enabled is set false only
        // afterwards.
        sf.configure(false, -1);
        sf.enabled = false;      

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.pipeline = proc;
        return cfg;
    }


    public ProbePreset configureTransC(String name) {
        //trans 3
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        // sampleRate is 10 here.
        gen.sampleRate = 10f;
        // The angle is given directly instead of through AngleMath, and no txFrequency is set.
        gen.angle = 2.1293015f;
        gen.enabled = false;
        gen.width = 0xa0;
        gen.height = 512;

        // The gains, ratios and scales are the same as in configureTransB: 40 MHz over 2, 4, 6 and
        // 8.
        gen.gains[0] = 20e6f;
        gen.gains[1] = 10e6f;
        gen.gains[2] = 6.6666666e6f;
        gen.gains[3] = 5.0e6f;

        gen.delays[0] = 512;
        gen.delays[1] = 512;
        gen.delays[2] = 512;
        gen.delays[3] = 512;

        gen.scales[0] = 20;
        gen.scales[1] = 40;
        gen.scales[2] = 60;
        gen.scales[3] = 80;
        gen.clockHz = 4.0e7f;

        gen.ratios[0] = 2;
        gen.ratios[1] = 4;
        gen.ratios[2] = 6;
        gen.ratios[3] = 8;

        TableBuilder table = new TableBuilder(5);

        gen.grayMap = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        // startIndex is left at its default here, while B and D set it to 0.
        tgc.endIndex = 2;

        tgc.primaryTable[0][0] = 6;
        tgc.primaryTable[0][1] = 15;
        tgc.primaryTable[1][0] = 12;
        tgc.primaryTable[1][1] = 20;
        tgc.primaryTable[2][0] = 12;
        tgc.primaryTable[2][1] = 30;
        tgc.primaryTable[3][0] = 15;
        tgc.primaryTable[3][1] = 40;
        tgc.tableCount = 2;
        tgc.secondaryTable[0][0] = 6;
        tgc.secondaryTable[0][1] = 15;
        tgc.secondaryTable[1][0] = 12;
        tgc.secondaryTable[1][1] = 20;
        tgc.secondaryTable[2][0] = 12;
        tgc.secondaryTable[2][1] = 30;
        tgc.secondaryTable[3][0] = 15;
        tgc.secondaryTable[3][1] = 40;
        tgc.variant = 1;
        tgc.variantValues[0] = 0;
        tgc.harmonicLow = 6.6f;
        tgc.harmonicHigh = 8.00f;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.minIndex = 1;            
        cgf.levelCount = 4;
        cgf.levels[0] = 12;
        cgf.levels[1] = 20;
        cgf.levels[2] = 30;
        cgf.levels[3] = 40;

        cgf.spacing = 10;
        cgf.minSpacing = 16;
        cgf.midHeight = gen.height/3;
        cgf.maxSpacing = 0x10;
        cgf.maxLimit = 80;
        cgf.sampleCount = 4;
        cgf.frequencies[0] = 1250;
        cgf.frequencies[1] = 2000;
        cgf.frequencies[2] = 3200;
        cgf.frequencies[3] = 4000;
        // 5.0 is 40 MHz / 8, the same value as gains[3] written in MHz; gainScale below matches
        // it.
        cgf.ratio = 5.0f;
        cgf.tapCount = 16;
        cgf.order = 1;

        cgf.offsets[0] = 0;
        cgf.sideCount = 4;

        cgf.thresholds[0] = 12;
        cgf.thresholds[1] = 20;
        cgf.thresholds[2] = 30;
        cgf.thresholds[3] = 40;
        cgf.bandCount = 4;
        cgf.bandFrequencies[0] = 1600;
        cgf.bandFrequencies[1] = 2500;
        cgf.bandFrequencies[2] = 4000;
        cgf.bandFrequencies[3] = 6000;
        cgf.bandDivider = 8;
        cgf.gainScale = 5.0f;
        cgf.weightCount = 1;

        cgf.angles[0] = 0;
        cgf.phaseCount = 3;
        cgf.tones[0] = 255;
        cgf.tones[1] = 128;
        cgf.tones[2] = 64;
        cgf.enabledA = true;
        cgf.enabledB = true;
        ProfileBuilder pb = new PageFactory();
        pb.core = gen;
        pb.flagB = true;
        pb.shortSettings = tgc;
        pb.simpleMode = true;
        pb.longSettings = cgf;
        pb.fullMode = true;

        ProbePreset cfg = pb.createPage(name);
        ImageProcessor proc = new ImageProcessor();


        proc.source = ModeTable.create(gen.height, gen.width, 32);

        CaptureOptions sf = new CaptureOptions();
        sf.rows = 2;   
        sf.cols = 2;          
        sf.configure(false, -1);
        sf.enabled = false;          

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.pipeline = proc;
        return cfg;
    }

    public ProbePreset configureTransD(String name) {
        //trans 4
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sampleRate = 100000;
        // angle and frequency come from the same 21.28 degrees, so change both together.
        gen.angle = AngleMath.computeAngle(21.28f);
        gen.enabled = true;
        gen.txFrequency = 21.28f;
        gen.width = 0xa0;
        gen.height = 512;

        // Each gain is 40 MHz over the ratio at the same index: /2 = 20 MHz, /3 = 13.333 MHz, /4 =
        // 10 MHz and /6 = 6.667 MHz.
        gen.gains[0] = 20e6f;
        gen.gains[1] = 13.333333e6f;
        gen.gains[2] = 10e6f;
        gen.gains[3] = 6.6666666e6f;

        gen.delays[0] = 502;
        gen.delays[1] = 502;
        gen.delays[2] = 502;
        gen.delays[3] = 502;

        // The scales are again ten times the ratios: 2, 3, 4 and 6 give 20, 30, 40 and 60.
        gen.scales[0] = 20;
        gen.scales[1] = 30;
        gen.scales[2] = 40;
        gen.scales[3] = 60;

        gen.clockHz = 4.0e7f;

        gen.ratios[0] = 2;
        gen.ratios[1] = 3;
        gen.ratios[2] = 4;
        gen.ratios[3] = 6;

        TableBuilder table = new TableBuilder(5);
        gen.grayMap = table.build();

        ProfileBuilder.GainParams tgc = new ProfileBuilder.GainParams();
        tgc.startIndex = 0;
        tgc.endIndex = 2;

        tgc.primaryTable[0][0] = 6;
        tgc.primaryTable[0][1] = 15;
        tgc.primaryTable[1][0] = 9;
        tgc.primaryTable[1][1] = 20;
        tgc.primaryTable[2][0] = 12;
        tgc.primaryTable[2][1] = 25;
        tgc.primaryTable[3][0] = 15;
        tgc.primaryTable[3][1] = 30;
        tgc.tableCount = 2;
        tgc.secondaryTable[0][0] = 6;
        tgc.secondaryTable[0][1] = 15;
        tgc.secondaryTable[1][0] = 9;
        tgc.secondaryTable[1][1] = 20;
        tgc.secondaryTable[2][0] = 12;
        tgc.secondaryTable[2][1] = 25;
        tgc.secondaryTable[3][0] = 15;
        tgc.secondaryTable[3][1] = 30;
        tgc.harmonicLow = 10f;
        tgc.harmonicHigh = 13.2f;
        tgc.variant = 1;
        tgc.variantValues[0] = 0;

        ProfileBuilder.BandParams cgf = new ProfileBuilder.BandParams();
        cgf.minIndex = 0;            
        cgf.levelCount = 4;
        cgf.levels[0] = 9;
        cgf.levels[1] = 15;
        cgf.levels[2] = 20;
        cgf.levels[3] = 30;

        cgf.spacing = 10;
        cgf.minSpacing = 16;
        cgf.midHeight = gen.height/2;
        cgf.maxSpacing = 0x10;
        cgf.maxLimit = 80;
        cgf.sampleCount = 4;
        cgf.frequencies[0] = 1250;
        cgf.frequencies[1] = 2000;
        cgf.frequencies[2] = 3200;
        cgf.frequencies[3] = 4000;
        // 6.6666665 is 20/3 as a float, the same value as gains[3] written in MHz; gainScale
        // repeats it.
        cgf.ratio = 6.6666665f;
        cgf.tapCount = 16;
        cgf.order = 1;

        cgf.offsets[0] = 0;
        cgf.sideCount = 4;

        cgf.thresholds[0] = 9;
        cgf.thresholds[1] = 15;
        cgf.thresholds[2] = 20;
        cgf.thresholds[3] = 30;
        cgf.bandCount = 4;
        cgf.bandFrequencies[0] = 1600;
        cgf.bandFrequencies[1] = 2500;
        cgf.bandFrequencies[2] = 4000;
        cgf.bandFrequencies[3] = 6000;
        cgf.bandDivider = 8;
        cgf.gainScale = 6.6666665f;
        cgf.weightCount = 1;

        cgf.angles[0] = 0;
        cgf.phaseCount = 3;
        cgf.tones[0] = 255;
        cgf.tones[1] = 128;
        cgf.tones[2] = 64;
        cgf.enabledA = true;
        cgf.enabledB = true;
        ProfileBuilder pb = new PageFactory();
        pb.core = gen;
        pb.flagB = true;
        pb.shortSettings = tgc;
        pb.simpleMode = true;
        pb.longSettings = cgf;
        pb.fullMode = true;
        // As in the other configurations, the page is created only after all three parameter sets
        // are attached, and the image pipeline is set on it afterwards.
        ProbePreset cfg = pb.createPage(name);
        ImageProcessor proc = new ImageProcessor();

        proc.source = ModeTable.create(gen.height, gen.width, 32);

        CaptureOptions sf = new CaptureOptions();
        sf.rows = 2;    
        sf.cols = 2;          
        sf.configure(false, -1);
        sf.enabled = false;          

        proc.sink = FilterAdapter.of(sf);
        proc.camera = LensProcessor.of(sf);
        proc.output = new FrameSplitter();
        proc.filter = new ControlPacketBuilder();
        proc.scanConverter = new DelayScheduler(0);
        cfg.pipeline = proc;
        return cfg;

    }

}
