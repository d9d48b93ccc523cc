package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

/**
 * Wi-Fi probe with a single transducer channel. The channel, its profile and the settings chain
 * are all built in the constructor.
 */
public class WcpDevice extends ProbeBase {
    public WcpDevice(String name) {
        // The name is split at its first space. The character after the space becomes the band,
        // and the text starting two characters later becomes the name suffix: for "AB C-12", index
        // is 2, band is 'C' and name is "WCP12". With no space, indexOf returns -1, so band is the
        // first character and the suffix starts at index 2. Names that are too short throw
        // StringIndexOutOfBoundsException.
        int index = name.indexOf(" ");
        this.name = "WCP" +name.substring(index +3);
        this.model = "SC-1C";
        this.band = name.charAt(index +1);
        this.descriptor = name;
        // The key has the form "<probe type>.<code>.<transport>". createEntry and createProfile
        // are final, so calling them from the constructor cannot reach a subclass override.
        ProbeChannel ch0 = createEntry(ProbeBase.ProbeType.PROBE_WIFI.toString() +"." +getCode() +"." + ProbeChannel.TransportKind.TRANS_A.toString());
        channels = new ArrayList<>();
        channels.add(ch0);
        // buildChain reads channels.get(0), so it must run after the list is filled.
        settings = buildChain();
    }

    @Override
    public SettingGroup buildChain() {
        ScanNode transChain = new Settings2.TransducerOption(false, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        transChain.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        Settings2.LiveOption liveNode = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule connNode = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), makeAddress(this.descriptor));
        return SettingGroup.of(connNode, liveNode, transChain);
    }

    @Override
    public BaseDevice createSession(Transport transDev) {
        ScanSession session = new ScanSession(transDev);
        // Each session gets its own node tree from a fresh buildChain() call rather than the
        // settings field; only the channels list is shared.
        session.setNodeTree(NodeRegistry.fromTree(buildChain()));
        ConfigHolder rh = ProfileFactoryWifi.create();
        rh.gainCurve = new WcpGainCurve();
        session.setDataHandler(rh);
        session.setProbe(this);
        return session;
    }

    @Override
    public ByteUtils createCodec() {
        ByteUtils codec = new ControlPacketBuilder();
        codec.codec = new LevelClassifier();
        return codec;
    }

    @Override
    public Transport createTransport() {
        return new DefaultTransport();
    }

    /**
     * Maps a gain to a level code within ±0.1: 7 gives 1, 12 gives 2, -7 gives 3, -12 gives 4, and
     * anything else gives 0. For example, 6.95 gives 1 but 6.85 gives 0. The mode argument is
     * ignored.
     */
    public static class LevelClassifier implements LevelMapper {
        @Override
        public int map(float gainValue, int mode) {
            if (Math.abs(gainValue -7.0f) <= 0.1){
                return 1;
            }
            if (Math.abs(gainValue -12.0f) <= 0.1){
                return 2;
            }
            if (Math.abs(gainValue + 7.0f) <= 0.1){
                return 3;
            }
            if (Math.abs(gainValue + 12.0f) <= 0.1){
                return 4;
            }
            return 0;
        }
    }

    /**
     * Code 0x81 gives 7 and code 0x83 gives -7, which LevelClassifier maps to levels 1 and 3.
     * Every other code gives 0, and pageIndex is ignored.
     */
    public static class WcpGainCurve implements GainCurve {
        @Override
        public float gainAt(int pageIndex, int code) {
            if (code == 0x81){
                return 7.0f;
            } if (code == 0x83){
                return -7.0f;
            }
            return 0;
        }
    }

    public final RadioStream createProfile(String name) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.scale = 10.0f;
        gen.offset = 2.1293015f;
        gen.invert = false;
        gen.width = 160;
        gen.height = 512;

        // Frequencies are in Hz: 20, 10, 6.67 and 4 MHz.
        gen.frequencies[0] = 20.0f * 1000000; gen.frequencies[1] = 10.0f * 1000000;
        gen.frequencies[2] = 20.0f * 1000000/3; gen.frequencies[3] = 4.0f * 1000000;
        gen.sampleCounts[0] = 512; gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512; gen.sampleCounts[3] = 512;
        gen.thresholds[0] = 20.0f; gen.thresholds[1] = 40.0f;
        gen.thresholds[2] = 60.0f; gen.thresholds[3] = 100.0f;
        gen.rate = 40.0f * 1000000;
        // Each multiplier equals rate divided by the matching frequency: 40/20 = 2, 40/10 = 4,
        // 40/6.67 = 6 and 40/4 = 10.
        gen.multipliers[0] = 2; gen.multipliers[1] = 4;
        gen.multipliers[2] = 6; gen.multipliers[3] = 10;

        TableBuilder tgc_calc = new TableBuilder(5);
        float[] tgc_calc_list = tgc_calc.build();
        // Copies exactly 256 entries into the existing lookup array. Both arrays need at least 256
        // elements, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(tgc_calc_list, 0, gen.lookup, 0, 256);

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.pointCount = 2;
        gain.gainTable[0][0] = 12;gain.gainTable[0][1] = 25;
        gain.gainTable[1][0] = 15;gain.gainTable[1][1] = 30;
        gain.gainTable[2][0] = 20;gain.gainTable[2][1] = 40;
        gain.gainTable[3][0] = 25;gain.gainTable[3][1] = 15;
        gain.altCount = 2;
        gain.altTable[0][0] = 6;gain.altTable[0][1] = 15;
        gain.altTable[1][0] = 12;gain.altTable[1][1] = 25;
        gain.altTable[2][0] = 15;gain.altTable[2][1] = 30;
        gain.altTable[3][0] = 20;gain.altTable[3][1] = 40;
        gain.stepCount = 3;
        gain.offsets[0] = 0;gain.offsets[1] = 7;gain.offsets[2] = -7;
        gain.minGain = 6.6f; gain.maxGain = 8.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.index = 1;
        band.count = 4;
        band.gains[0] = 12; band.gains[1] = 20;
        band.gains[2] = 30; band.gains[3] = 40;
        band.sampleStep = 10;
        band.blockSize = 16;
        // Integer division: 512 / 3 = 170.
        band.bandWidth = gen.height / 3;
        band.overlap = 16;
        band.lineSpacing = 64;
        band.filterOrder = 8;
        band.bandFreqs[0] = 1250; band.bandFreqs[1] = 2000;
        band.bandFreqs[2] = 3200; band.bandFreqs[3] = 4000;
        band.bandFreqs[4] = 2500; band.bandFreqs[5] = 4000;
        band.bandFreqs[6] = 6400; band.bandFreqs[7] = 8000;
        band.bandScale = 5;
        band.bandTaps = 4;
        band.bandWeights[0] = 5;band.bandWeights[1] = 5;
        band.bandWeights[2] = 5;band.bandWeights[3] = 4.4f;
        band.kernelSize = 16;
        band.kernelRadius = 5;
        band.kernelOffsets[0] = 0; band.kernelOffsets[1] = 7;
        band.kernelOffsets[2] = 12; band.kernelOffsets[3] = -7;
        band.kernelOffsets[4] = -12;
        band.passCount = 4;
        band.passOrder = 8;
        band.passBlock = 8;
        band.passGains[0] = 12;band.passGains[1] = 20;
        band.passGains[2] = 30;band.passGains[3] = 40;
        band.passFreqs[0] = 1250; band.passFreqs[1] = 2000;
        band.passFreqs[2] = 3200; band.passFreqs[3] = 4000;
        band.passFreqs[4] = 2500; band.passFreqs[5] = 4000;
        band.passFreqs[6] = 6400; band.passFreqs[7] = 8000;
        band.tapScale = 5;
        band.tapCount = 4;
        band.tapWeights[0] = 5;band.tapWeights[1] = 5;
        band.tapWeights[2] = 5;band.tapWeights[3] = 4.4f;
        band.tapRadius = 5;
        band.tapOffsets[0] = 0;band.tapOffsets[1] = 7;
        band.tapOffsets[2] = 12;band.tapOffsets[3] = -7;
        band.tapOffsets[4] = -12;
        band.tapPasses = 3;
        band.tapLevels[0] = 255;
        band.tapLevels[1] = 128;
        band.tapLevels[2] = 64;

        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = gen;
        builder.hasGeneral = true;
        builder.gain = gain;
        builder.hasGain = true;
        builder.band = band;
        builder.hasBand = true;
        RadioStream profile = builder.build(name);
        // If the compound node is missing, nothing is activated. Its parent is cast to
        // FlagArraySetting, so any other parent type throws ClassCastException.
        ScanNode node = profile.settings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) node.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        processor.source = ModeTable.createTable(gen.height, gen.width, 32);
        CaptureOptions options = new CaptureOptions();
        options.setSampleCount(2);
        options.setChannelCount(2);
        options.setFilter(false, -1);
        options.setInterpolated(false);
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(0);
        // one factor per frequency: 770000 / frequency
        float[] real_gain = new float[4];
        for (int i = 0; i < 4; i++){
            // For the frequencies above, this gives about 0.0385, 0.077, 0.1155 and 0.1925. The
            // loop expects at least four frequencies.
            real_gain[i] = (float)(770000.0 / gen.frequencies[i]);
        }
        processor.compounder = new FilterChain(gen.width, gen.height, gen.scale, gen.offset, 7.0f, real_gain, 1.0f);
        profile.processor = processor;

        return profile;
    }

    /**
     * Wraps one profile, named after the key plus the default radio mode, in a single-entry list;
     * the preset points at that profile's settings.
     */
    public final ProbeChannel createEntry(String name) {
        RadioStream profile = createProfile(name + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup node = profile.settings;
        List<RadioStream> profiles = new ArrayList<>();
        profiles.add(profile);
        ScanNode profileChain = new Settings2.BuildInPaOption(false, false, profiles, false);
        ItemGroup selector = new ItemGroup();
        selector.putStream(node, ItemGroup.PresetKey.DEFAULT.toString());
        profileChain.addChild(selector);
        SettingGroup scheme = SettingGroup.of(profileChain);
        ProbeChannel entry = new ProbeChannel(name, scheme, profile);
        return entry;
    }

}
