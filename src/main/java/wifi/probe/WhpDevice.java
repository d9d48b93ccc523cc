package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scheduling.DelayScheduler;

/**
 * Probe built like WcpDevice, except that the channel key uses the USB probe type and the default
 * transport, while buildChain still adds a Wi-Fi connection node.
 */
public class WhpDevice extends ProbeBase {

    public WhpDevice(String name){
        // The name is parsed as in WcpDevice and then upper-cased: "ab c-x7" gives band 'c' and
        // name "WHPX7".
        int index = name.indexOf(" ");
        this.name = "WHP" + name.substring(index +3);
        this.name = this.name.toUpperCase();
        this.model = "SL-7H";
        this.band = name.charAt(index+1);
        this.descriptor = name;

        ProbeChannel ch0 = createEntry(ProbeBase.ProbeType.PROBE_USB.toString() +"."+ getCode() +"."+ ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(ch0);
        // buildChain reads channels.get(0), so it must run after the list is filled.
        settings = buildChain();
    }

    @Override
    public SettingGroup buildChain(){
        ScanNode transChain = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        transChain.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag liveNode = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule connNode = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), makeAddress(this.descriptor));
        return SettingGroup.of(connNode, liveNode, transChain);
    }

    @Override
    public BaseDevice createSession(Transport transDev){
        ScanSession session = new ScanSession(transDev);
        // Each session gets its own node tree from a fresh buildChain() call; only the channels
        // list is shared.
        session.setNodeTree(NodeRegistry.fromTree(buildChain()));
        ConfigHolder rh = ConfigFactory.create();
        rh.gainCurve = new ModeGainCurve();
        session.setDataHandler(rh);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createTransport() {
        ProbeSession transport = new ProbeSession();
        transport.attachSocket(new Sl7cProfile());
        return transport;
    }

    /**
     * Mode 0x90 gives 7 and mode 0xA0 gives -7; every other mode gives 0, and index is ignored.
     */
    public static class ModeGainCurve implements GainCurve{
        @Override
        public float gainAt(int index, int mode){
            if (mode == 0x90){
                return 7.0f;
            } if (mode == 0xA0){
                return  -7.0f;
            }
            return 0;
        }
    }

    public RadioStream createProfile(String name) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.scale = 100000.0f;
        // The angle is computed from 25.6, the same value stored in maxDepth.
        gen.offset = AngleMath.computeAngle(25.6f);
        gen.invert = true;
        gen.maxDepth = 25.6f;
        gen.width = 128;
        gen.height = 512;

        // Frequencies are in Hz: 20, 13.33, 10 and 6.67 MHz.
        gen.frequencies[0] = 20.0f * 1000000; gen.frequencies[1] = 40.0f * 1000000/3;
        gen.frequencies[2] = 10.0f * 1000000; gen.frequencies[3] = 20.0f * 1000000/3;
        gen.sampleCounts[0] = 502; gen.sampleCounts[1] = 502;
        gen.sampleCounts[2] = 502; gen.sampleCounts[3] = 502;
        gen.thresholds[0] = 20.0f; gen.thresholds[1] = 30.0f;
        gen.thresholds[2] = 40.0f; gen.thresholds[3] = 60.0f;
        gen.rate = 40.0f * 1000000;
        // Each multiplier equals rate divided by the matching frequency: 40/20 = 2, 40/13.33 = 3,
        // 40/10 = 4 and 40/6.67 = 6.
        gen.multipliers[0] = 2; gen.multipliers[1] = 3;
        gen.multipliers[2] = 4; gen.multipliers[3] = 6;

        TableBuilder tgc_calc = new TableBuilder(5);
        // The built array replaces lookup instead of being copied into it, so its length is
        // whatever build() returns.
        gen.lookup = tgc_calc.build();

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.mode = 0;
        gain.pointCount = 2;
        gain.gainTable[0][0] = 6;gain.gainTable[0][1] = 12;
        gain.gainTable[1][0] = 9;gain.gainTable[1][1] = 15;
        gain.gainTable[2][0] = 12;gain.gainTable[2][1] = 20;
        gain.gainTable[3][0] = 15;gain.gainTable[3][1] = 30;
        gain.altCount = 2;
        gain.altTable[0][0] = 6;gain.altTable[0][1] = 12;
        gain.altTable[1][0] = 9;gain.altTable[1][1] = 15;
        gain.altTable[2][0] = 12;gain.altTable[2][1] = 20;
        gain.altTable[3][0] = 15;gain.altTable[3][1] = 25;
        gain.minGain = 10.0f; gain.maxGain = 13.2f;
        gain.stepCount = 3;
        gain.offsets[0] = 0;gain.offsets[1] = 7;gain.offsets[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.index = 0;
        band.count = 4;
        band.gains[0] = 6; band.gains[1] = 12;
        band.gains[2] = 20; band.gains[3] = 30;
        band.sampleStep = 10;
        band.blockSize = 16;
        // 512 / 2 = 256.
        band.bandWidth = gen.height / 2;
        band.overlap = 16;
        band.lineSpacing = 64;
        band.filterOrder = 8;
        band.bandFreqs[0] = 1250; band.bandFreqs[1] = 1600;
        band.bandFreqs[2] = 3200; band.bandFreqs[3] = 4000;
        band.bandFreqs[4] = 2500; band.bandFreqs[5] = 3200;
        band.bandFreqs[6] = 4000; band.bandFreqs[7] = 6400;
        band.bandScale = 8;
        band.kernelSize = 16;
        band.kernelRadius = 5;
        band.kernelOffsets[0] = 0; band.kernelOffsets[1] = 7;
        band.kernelOffsets[2] = 12; band.kernelOffsets[3] = -7;
        band.kernelOffsets[4] = -12;

        band.passCount = 4;
        band.passOrder = 8;
        band.passBlock = 8;
        band.passGains[0] = 6;band.passGains[1] = 12;
        band.passGains[2] = 20;band.passGains[3] = 30;
        band.passFreqs[0] = 1250; band.passFreqs[1] = 2000;
        band.passFreqs[2] = 3200; band.passFreqs[3] = 4000;
        band.passFreqs[4] = 2500; band.passFreqs[5] = 4000;
        band.passFreqs[6] = 6400; band.passFreqs[7] = 8000;
        band.tapScale = 8;
        band.tapCount = 4;
        band.tapWeights[0] = 8;band.tapWeights[1] = 8;
        // Dividing by 3.0f keeps this a float, about 6.667; 20 / 3 would be the integer 6.
        band.tapWeights[2] = 8;band.tapWeights[3] = 20 /3.0f;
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

        ProfileBuilder.BufferParams mem = new ProfileBuilder.BufferParams();
        // inputSize is also the width of fc_2d below, and it matches the 256 used for modes B and
        // BM in the mode table.
        mem.inputSize = 256;
        mem.outputSize = 128;
        mem.chunkSize = 32;
        mem.frameSize = 128;
        mem.chunkCount = 32;

        PageFactory pageFactory = new PageFactory();
        pageFactory.general = gen;
        pageFactory.hasGeneral = true;
        pageFactory.gain = gain;
        pageFactory.hasGain = true;
        pageFactory.band = band;
        pageFactory.hasBand = true;
        pageFactory.buffer = mem;
        pageFactory.hasBuffer = true;

        RadioStream profile = pageFactory.createPage(name);
        ScanNode node = profile.settings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) node.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageRenderer();
        ModeTable table = new ModeTable();
        // B and BM use width 256 and are the modes mapped to fc_2d, which is built with width
        // mem.inputSize (256). BC, BP and BD use gen.width (128) and get only the default fc_real,
        // built with that same width. Keep these widths in step.
        table.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.height, 256, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.height, 256, 0);
        table.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.height, gen.width, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.height, gen.width, 32);
        table.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.height, gen.width, 32);
        processor.source = table;
        CaptureOptions options = new CaptureOptions();
        options.sampleCount = 2;
        options.channelCount = 2;
        options.setFilter(false, -1);
        options.interpolated = false;
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        processor.scanConverter = new DelayScheduler(1);
        BeaconSet compoundLinker = new BeaconSet();
        // one factor per frequency: 770000 / frequency
        float[] real_gain = new float[4];
        for (int i = 0; i < 4; i++){
            // For the frequencies above, this gives about 0.0385, 0.05775, 0.077 and 0.1155.
            real_gain[i] = (float)(770000.0 / gen.frequencies[i]);
        }
        FilterChain fc_real = new FilterChain(gen.width, gen.height, gen.scale, gen.offset, 7.0f, real_gain, 1.0f);
        FilterChain fc_2d = new FilterChain(mem.inputSize, gen.height, gen.scale, gen.offset, 7.0f, real_gain, 1.0f);
        // Only B and BM get explicit entries; every other mode relies on this default.
        compoundLinker.setDefault(fc_real);
        compoundLinker.put(fc_2d, ConfigNode.ImagingMode.MODE_B.toString());
        compoundLinker.put(fc_2d, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = compoundLinker;
        profile.processor = processor;

        return profile;
    }

    /**
     * Wraps one profile, named after the key plus the default radio mode, in a single-entry list;
     * the preset points at that profile's settings.
     */
    public ProbeChannel createEntry(String name) {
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
