package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import wifi.scheduling.DelayScheduler;

/**
 * Profile with two channels. The constructor derives its identity from the display name, then
 * builds channel A and channel B, then the root tree.
 */
public class ModemProfile extends ProbeBase
{
    public ModemProfile(String name) {
        // Parsing keys on the first space. The channel is the character right after it, and the
        // ssid suffix starts two characters later. For example, "Probe A-x12" gives channel 'A'
        // and ssid "UXLX12". The name needs at least two characters after that space. With no
        // space, indexOf is -1, so the channel is the first character and the suffix starts at
        // index 2.
        int spaceIndex = name.indexOf(" ");
        this.ssid = "UXL" + name.substring(spaceIndex + 3).toUpperCase();
        this.modelName = "UX-8L";
        this.channel = name.charAt(spaceIndex + 1);
        this.rawName = name;
        // Channel ids take the form "<PROBE_USB>.<id>.<transport>". Each make method then appends
        // ".DEFAULT" to form the stream page id.
        String channelIdA = ProbeBase.ProbeType.PROBE_USB + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String channelIdB = ProbeBase.ProbeType.PROBE_USB + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel channelA = this.makeChannelA(channelIdA);
        ProbeChannel channelB = this.makeChannelB(channelIdB);
        // Order matters. buildTree reads channels 0 and 1, so both must be added, A first, before
        // rootTree is built.
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(channelA);
        this.channels.add(channelB);
        this.rootTree = this.buildTree();
    }

    /**
     * Wraps profile A's stream in a PA option node. The stream's own group is attached under the
     * DEFAULT preset key. Channel B differs only in the first constructor flag and the profile it
     * builds.
     */
    public ProbeChannel makeChannelA(String id)
    {
        RadioStream stream = this.buildProfileA(id + "." + RadioStream.RadioMode.DEFAULT.toString());
        SettingGroup streamGroup = stream.group;
        List<RadioStream> streams = new ArrayList<>();
        streams.add(stream);
        ScanNode paOption = new Settings2.BuildInPaOption(true, false, streams, false);
        ItemGroup items = new ItemGroup();
        items.putStream(streamGroup, ItemGroup.PresetKey.DEFAULT.toString());
        paOption.addChild(items);
        SettingGroup group = SettingGroup.of(paOption);
        return new ProbeChannel(id, group, stream);
    }

    public ProbeChannel makeChannelB(String id)
    {
        // String concatenation calls toString on the enum, so this id has the same form as channel
        // A's.
        RadioStream stream = this.buildProfileB(id + "." + RadioStream.RadioMode.DEFAULT);
        SettingGroup streamGroup = stream.group;
        List<RadioStream> streams = new ArrayList<>();
        streams.add(stream);
        ScanNode paOption = new Settings2.BuildInPaOption(false, false, streams, false);
        ItemGroup items = new ItemGroup();
        items.putStream(streamGroup, ItemGroup.PresetKey.DEFAULT.toString());
        paOption.addChild(items);
        SettingGroup group = SettingGroup.of(paOption);
        return new ProbeChannel(id, group, stream);
    }

    @Override
    public SettingGroup buildTree() {
        // The selector registers group A as TRANS_A and group B as TRANS_B by list position.
        // Reordering channels would swap them.
        ScanNode countNode =  new ModeStates.NotifyingCount(false, true, this.channels, 0);
        ChannelSelector selector = new ChannelSelector();
        countNode.addChild(selector);
        SettingGroup groupA = (this.channels.get(0)).group;
        SettingGroup groupB = (this.channels.get(1)).group;
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag flagNode =  new ModeStates.NotifyingFlag(true, true, false);
        // Children are the module, the flag node and the count node, in that order. The module
        // label comes from the normalized raw name.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.normalizeName(this.rawName)), flagNode, countNode);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Each session gets a tree newly built by buildTree rather than rootTree.
        session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        ConfigHolder holder = ConfigFactory.create();
        holder.gainCurve = new ModemProfile.ModemGainCurve();
        session.setDataHandler(holder);
        session.probe = this;
        return session;
    }

    @Override
    public Transport createCodec() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new DeviceSocket());
        return session;
    }

    /**
     * In both profiles, frequencies[i] * steps[i] equals maxFrequency. Here 4e7*2, 2e7*4,
     * 1.333e7*6 and 1e7*8 all give 8e7. Change a frequency, its step and maxFrequency together.
     */
    public RadioStream buildProfileA(String pageId)
    {
        ProfileSettings.GeneralSettings general = new ProfileSettings.GeneralSettings();
        general.maxRange = 100000.0F;
        general.angle = AngleMath.computeAngle(14.4F);
        general.enabled = true;
        general.rate = 19.2F;
        general.lineCount = 192;
        general.sampleCount = 512;
        // Each entry is maxFrequency divided by twice (i+1). For example, 8e7 / 6 gives
        // 1.33333332E7.
        general.frequencies[0] = 4.0E7F;
        general.frequencies[1] = 2.0E7F;
        general.frequencies[2] = 1.33333332E7F;
        general.frequencies[3] = 1.0E7F;
        general.offsets[0] = 502;
        general.offsets[1] = 502;
        general.offsets[2] = 502;
        general.offsets[3] = 502;
        general.thresholds[0] = 10.0F;
        general.thresholds[1] = 20.0F;
        general.thresholds[2] = 30.0F;
        general.thresholds[3] = 40.0F;
        general.maxFrequency = 8.0E7F;
        general.steps[0] = 2;
        general.steps[1] = 4;
        general.steps[2] = 6;
        general.steps[3] = 8;
        general.table = new TableBuilder(5).build();
        ProfileSettings.GainParams gain = new ProfileSettings.GainParams();
        gain.index = 0;
        gain.count = 1;
        gain.gainTable[0][0] = 3.0F;
        gain.gainTable[1][0] = 6.0F;
        gain.gainTable[2][0] = 12.0F;
        gain.gainTable[3][0] = 20.0F;
        gain.gainCount = 1;
        gain.altGainTable[0][0] = 3.0F;
        gain.altGainTable[1][0] = 6.0F;
        gain.altGainTable[2][0] = 12.0F;
        gain.altGainTable[3][0] = 20.0F;
        gain.minGain = 16.0F;
        gain.maxGain = 20.0F;
        gain.depth = 3;
        gain.gainOffsets[0] = 0;
        gain.gainOffsets[1] = 7;
        gain.gainOffsets[2] = -7;
        ProfileSettings.BandParams band = new ProfileSettings.BandParams();
        band.index = 0;
        band.count = 4;
        band.gains[0] = 3.0F;
        band.gains[1] = 6.0F;
        band.gains[2] = 12.0F;
        band.gains[3] = 20.0F;
        band.smoothing = 10;
        band.window = 16;
        // Derived so it tracks sampleCount: 512 / 2 = 256.
        band.halfSamples = general.sampleCount / 2;
        band.decimation = 16;
        band.filterLength = 64;
        band.taps = 4;
        band.frequencies[0] = 1600;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 6400;
        band.threshold = 10.0F;
        band.order = 4;
        band.weights[0] = 13.0F;
        band.weights[1] = 10.0F;
        band.weights[2] = 10.0F;
        band.weights[3] = 10.0F;
        band.tail = 16;
        band.stages = 5;
        band.shifts[0] = 0;
        band.shifts[1] = 7;
        band.shifts[2] = 12;
        band.shifts[3] = -7;
        band.shifts[4] = -12;
        band.bands = 4;
        band.levels[0] = 3.0F;
        band.levels[1] = 6.0F;
        band.levels[2] = 12.0F;
        band.levels[3] = 20.0F;
        band.divisor = 8;
        band.limits[0] = 1250;
        band.limits[1] = 2000;
        band.limits[2] = 3200;
        band.limits[3] = 4000;
        band.limits[4] = 2500;
        band.limits[5] = 4000;
        band.limits[6] = 6400;
        band.limits[7] = 8000;

        band.limitCount = 8;

        band.scale = 10.0F;
        band.channels = 4;
        band.dynamics[0] = 13.0F;
        band.dynamics[1] = 10.0F;
        band.dynamics[2] = 10.0F;
        band.dynamics[3] = 10.0F;
        band.dynamicsCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.offsetCount = 3;
        band.masks[0] = 255;
        band.masks[1] = 128;
        band.masks[2] = 64;
        band.enabled = true;
        band.active = true;
        ProfileSettings.BufferParams buffer = new ProfileSettings.BufferParams();
        buffer.lines = 192;
        buffer.samples = 192;
        buffer.blockSize = 32;
        buffer.width = 192;
        buffer.overlap = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        builder.buffer = buffer;
        builder.bufferEnabled = true;
        RadioStream stream = builder.createPage(pageId);
        // A page without a COMPOUND node, or one whose node has no parent, is skipped. Otherwise
        // the parent must be a FlagArraySetting, or the cast throws ClassCastException.
        ScanNode compoundNode = stream.group.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compoundNode.getParent()).setActive(true);
        }
        ImageProcessor processor = new ImageRenderer();
        // The buffer shape follows the general settings: 512 samples by 192 lines, with 32 as the
        // third argument.
        processor.source = SampleBuffer.create(general.sampleCount, general.lineCount, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.subLevel = 2;
        captureOptions.level = 2;
        captureOptions.configure(false, -1);
        // Set after configure, so capture ends up disabled regardless of what configure changed.
        captureOptions.enabled = false;
        processor.sink = FilterAdapter.of(captureOptions);
        processor.camera = LensProcessor.of(captureOptions);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        processor.scanConverter = new DelayScheduler(1);
        BeaconSet compounder = new BeaconSet();
        // One delay per frequency, computed in double and cast to float. In profile A these are
        // 770000 / 4e7 = 0.01925 up to 770000 / 1e7 = 0.077.
        float[] delays = new float[4];

        for(int i = 0; i < 4; ++i) {
            delays[i] = (float)(770000.0D / general.frequencies[i]);
        }

        FilterChain chain = new FilterChain(general.lineCount, general.sampleCount, general.maxRange, general.angle, 7.0F, delays, 1.0F);
        // Built from buffer.lines rather than lineCount. Both are 192 here.
        FilterChain bufferChain = new FilterChain(buffer.lines, general.sampleCount, general.maxRange, general.angle, 7.0F, delays, 1.0F);
        compounder.add(chain);
        // The same bufferChain instance serves both MODE_B and MODE_BM. The plain chain is added
        // as the default.
        compounder.put(bufferChain, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(bufferChain, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = compounder;
        stream.processor = processor;
        return stream;
    }

    /**
     * Settings for channel B. It has half the maxFrequency of profile A and no buffer params. Its
     * compounder holds only the default chain.
     */
    public RadioStream buildProfileB(String pageId)
    {
        ProfileSettings.GeneralSettings general = new ProfileSettings.GeneralSettings();
        general.maxRange = 100000.0F;
        general.angle = AngleMath.computeAngle(31.68F);
        general.enabled = true;
        general.rate = 31.68F;
        general.lineCount = 192;
        general.sampleCount = 512;
        // Each entry is 4e7 divided by 2, 4, 6 and 10, matching steps.
        general.frequencies[0] = 2.0E7F;
        general.frequencies[1] = 1.0E7F;
        general.frequencies[2] = 6.6666665E6F;
        general.frequencies[3] = 4000000.0F;
        general.offsets[0] = 502;
        general.offsets[1] = 502;
        general.offsets[2] = 502;
        general.offsets[3] = 502;
        general.thresholds[0] = 20.0F;
        general.thresholds[1] = 40.0F;
        general.thresholds[2] = 60.0F;
        general.thresholds[3] = 100.0F;
        general.maxFrequency = 4.0E7F;
        general.steps[0] = 2;
        general.steps[1] = 4;
        general.steps[2] = 6;
        general.steps[3] = 10;
        general.table = new TableBuilder(5).build();
        ProfileSettings.GainParams gain = new ProfileSettings.GainParams();
        gain.index = 0;
        gain.count = 1;
        gain.gainTable[0][0] = 6.0F;
        gain.gainTable[1][0] = 10.0F;
        gain.gainTable[2][0] = 20.0F;
        gain.gainTable[3][0] = 30.0F;

        gain.gainCount = 2;

        gain.altGainTable[0][0] = 6.0F;
        gain.altGainTable[1][0] = 10.0F;
        gain.altGainTable[2][0] = 20.0F;
        gain.altGainTable[3][0] = 30.0F;
        gain.minGain = 7.5F;
        gain.maxGain = 10.0F;
        gain.depth = 3;
        gain.gainOffsets[0] = 0;
        gain.gainOffsets[1] = 7;
        gain.gainOffsets[2] = -7;
        ProfileSettings.BandParams band = new ProfileSettings.BandParams();
        band.index = 0;
        band.count = 4;
        band.gains[0] = 10.0F;
        band.gains[1] = 15.0F;
        band.gains[2] = 25.0F;
        band.gains[3] = 35.0F;
        band.smoothing = 10;
        band.window = 16;
        band.halfSamples = general.sampleCount / 2;
        band.decimation = 16;
        band.filterLength = 64;
        band.taps = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.threshold = 5.0F;
        band.tail = 16;
        band.stages = 5;
        band.shifts[0] = 0;
        band.shifts[1] = 7;
        band.shifts[2] = 12;
        band.shifts[3] = -7;
        band.shifts[4] = -12;
        band.bands = 4;
        band.levels[0] = 10.0F;
        band.levels[1] = 15.0F;
        band.levels[2] = 25.0F;
        band.levels[3] = 35.0F;
        band.divisor = 8;
        band.limits[0] = 1250;
        band.limits[1] = 2000;
        band.limits[2] = 3200;
        band.limits[3] = 4000;
        band.limits[4] = 2500;
        band.limits[5] = 4000;
        band.limits[6] = 6400;
        band.limits[7] = 8000;

        band.limitCount = 8;

        band.scale = 5.0F;
        band.dynamicsCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.offsetCount = 3;
        band.masks[0] = 255;
        band.masks[1] = 128;
        band.masks[2] = 64;
        band.enabled = true;
        band.active = true;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        RadioStream stream = builder.createPage(pageId);
        ScanNode compoundNode = stream.group.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compoundNode.getParent()).setActive(true);
        }

        ImageProcessor processor = new ImageRenderer();
        processor.source = SampleBuffer.create(general.sampleCount, general.lineCount, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.level = 2;
        processor.sink = FilterAdapter.of(captureOptions);
        processor.camera = LensProcessor.of(captureOptions);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        // Profile A's scheduler takes 1; this one takes 0.
        processor.scanConverter = new DelayScheduler(0);
        BeaconSet compounder = new BeaconSet();
        float[] delays = new float[4];

        for(int i = 0; i < 4; ++i) {
            // Gives 770000 / 2e7 = 0.0385 up to 770000 / 4e6 = 0.1925.
            delays[i] = (float)(770000.0D / general.frequencies[i]);
        }

        FilterChain chain = new FilterChain(general.lineCount, general.sampleCount, general.maxRange, general.angle, 7.0F, delays, 1.0F);
        compounder.add(chain);
        processor.compounder = compounder;
        stream.processor = processor;
        return stream;
    }

    /**
     * Returns a per-line gain offset decoded from flags. The line argument is ignored. The ±7
     * results match gainOffsets 1 and 2 in both profiles.
     */
    public static class ModemGainCurve implements GainCurve
    {
        @Override
        public float gainAt(int line, int flags) {
            // Bit 7 must be set, otherwise the result is 0. For example, 0x81 gives 7 and 0x83
            // gives -7, but 0x01 gives 0. A low nibble of 2, or any other value besides 1 and 3,
            // also gives 0.
            if ((flags & 128) > 0) {
                switch (flags & 15) {
                    case 1:
                        return 7.0F;
                    case 2:
                    default:
                        break;
                    case 3:
                        return -7.0F;
                }
            }
            return 0.0F;
        }
    }
}
