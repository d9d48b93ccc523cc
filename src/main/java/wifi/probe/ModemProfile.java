/*
 * Defines a two-channel probe. The constructor turns the display name into an id and a variant,
 * builds channel A and channel B, each wrapping one preset from buildProfileA or buildProfileB,
 * and then assembles the settings tree over both. The two profiles share one layout but differ in
 * clock, gains, gain and band tables, capture options and filter chains. createConnection pairs a
 * transport with a new ScanSession that holds a registry over a freshly built tree and a config
 * holder whose gain curve is ModemGainCurve. createTransport supplies a ProbeSession attached to a
 * new DeviceProfile.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ModemProfile extends ProbeBase
{
    public ModemProfile(String name) {
        // Parsing keys on the first space. The variant is the character right after it, and the
        // id suffix starts two characters later. For example, "Probe A-x12" gives variant 'A'
        // and id "UXLX12". The name needs at least two characters after that space. With no
        // space, indexOf is -1, so the variant is the first character and the suffix starts at
        // index 2.
        int spaceIndex = name.indexOf(" ");
        this.id = "UXL" + name.substring(spaceIndex + 3).toUpperCase();
        this.model = "UX-8L";
        this.variant = name.charAt(spaceIndex + 1);
        this.name = name;
        // Channel ids are three dot-separated parts: probe type, this probe's id and transport
        // kind. Each preset id below then adds the DEFAULT mode as a fourth part.
        String channelIdA = ProbeBase.ProbeType.PROBE_USB + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String channelIdB = ProbeBase.ProbeType.PROBE_USB + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel channelA = this.makeChannelA(channelIdA);
        ProbeChannel channelB = this.makeChannelB(channelIdB);
        // Order matters. buildTree reads channels 0 and 1, so both must be added, A first, before
        // tree is built.
        this.channels = new ArrayList<ProbeChannel>();
        this.channels.add(channelA);
        this.channels.add(channelB);
        this.tree = this.buildTree();
    }

    public ProbeChannel makeChannelA(String id)
    {
        // The page id is the channel id plus the DEFAULT mode, so preset ids stay in step with
        // channel ids.
        ProbePreset stream = this.buildProfileA(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup streamGroup = stream.probeSettings;
        List<ProbePreset> streams = new ArrayList<>();
        streams.add(stream);
        // The option node wraps the single preset. Its first argument is true here and false in
        // makeChannelB, the only difference between the two builders apart from which profile they
        // call.
        ScanNode paOption = new Settings2.BuildInPaOption(true, false, streams, false);
        ItemGroup items = new ItemGroup();
        // The preset's settings are stored under the DEFAULT key in an item group hung below the
        // option node. The channel's group is rooted at that option, so channel settings hold the
        // preset settings one level down.
        items.putStream(streamGroup, ItemGroup.PresetKey.DEFAULT.toString());
        paOption.addChild(items);
        SettingGroup group = SettingGroup.of(paOption);
        return new ProbeChannel(id, group, stream);
    }

    public ProbeChannel makeChannelB(String id)
    {
        ProbePreset stream = this.buildProfileB(id + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup streamGroup = stream.probeSettings;
        List<ProbePreset> streams = new ArrayList<>();
        streams.add(stream);
        // Same construction as channel A except that the first option flag is false.
        ScanNode paOption = new Settings2.BuildInPaOption(false, false, streams, false);
        ItemGroup items = new ItemGroup();
        items.putStream(streamGroup, ItemGroup.PresetKey.DEFAULT.toString());
        paOption.addChild(items);
        SettingGroup group = SettingGroup.of(paOption);
        return new ProbeChannel(id, group, stream);
    }

    @Override
    public SettingGroup buildTree() {
        // The count node receives the live channel list. The selector below it keys channel 0's
        // settings as TRANS_A and channel 1's as TRANS_B.
        ScanNode countNode =  new ModeStates.NotifyingCount(false, true, this.channels, 0);
        ChannelSelector selector = new ChannelSelector();
        countNode.addChild(selector);
        SettingGroup groupA = (this.channels.get(0)).settings;
        SettingGroup groupB = (this.channels.get(1)).settings;
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());
        ModeStates.NotifyingFlag flagNode =  new ModeStates.NotifyingFlag(true, true, false);
        // The root group holds, in this order, a wifi module node tagged from the probe name, a
        // flag node, and the count node carrying the channel selector.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(this.name)), flagNode, countNode);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession session = new ScanSession(transport);
        // Each session gets a tree newly built by buildTree rather than the tree field.
        session.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        ConfigHolder holder = ConfigHolder.create();
        // With ModemGainCurve as the holder's curve, gain offsets are decoded from per-line flags
        // as that class does.
        holder.gainCurve = new ModemProfile.ModemGainCurve();
        session.setDataHandler(holder);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        session.attachSocket(new DeviceProfile());
        return session;
    }

    /**
     * In both profiles, gains[i] * ratios[i] equals clockHz. Here 4e7*2, 2e7*4,
     * 1.333e7*6 and 1e7*8 all give 8e7. Change a gain, its ratio and clockHz together.
     */
    public ProbePreset buildProfileA(String pageId)
    {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0F;
        general.angle = AngleMath.computeAngle(14.4F);
        general.enabled = true;
        general.txFrequency = 19.2F;
        // Width and height later size the mode table and the default filter chain, and height also
        // sets band.midHeight.
        general.width = 192;
        general.height = 512;
        // Each entry is clockHz divided by twice (i+1). For example, 8e7 / 6 gives
        // 1.33333332E7.
        general.gains[0] = 4.0E7F;
        general.gains[1] = 2.0E7F;
        general.gains[2] = 1.33333332E7F;
        general.gains[3] = 1.0E7F;
        // Both profiles use the same delay, 502, for all four entries.
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        // Scales rise in steps of 10 here; profile B uses 20, 40, 60 and 100.
        general.scales[0] = 10.0F;
        general.scales[1] = 20.0F;
        general.scales[2] = 30.0F;
        general.scales[3] = 40.0F;
        general.clockHz = 8.0E7F;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 8;
        general.grayMap = new TableBuilder(5).build();
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 1;
        // In this profile the first-column values 3, 6, 12 and 20 equal band.levels and
        // band.thresholds. Profile B uses 6 to 30 for its tables and 10 to 35 for its levels.
        gain.primaryTable[0][0] = 3.0F;
        gain.primaryTable[1][0] = 6.0F;
        gain.primaryTable[2][0] = 12.0F;
        gain.primaryTable[3][0] = 20.0F;
        // tableCount is 1 here and 2 in profile B.
        gain.tableCount = 1;
        gain.secondaryTable[0][0] = 3.0F;
        gain.secondaryTable[1][0] = 6.0F;
        gain.secondaryTable[2][0] = 12.0F;
        gain.secondaryTable[3][0] = 20.0F;
        gain.harmonicLow = 16.0F;
        gain.harmonicHigh = 20.0F;
        // variant 3 counts the three variantValues entries, and 7 and -7 are the same offsets
        // ModemGainCurve returns.
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        // Each size field equals the number of entries filled after it: 4 levels, 4 frequencies, 4
        // ratio choices, 5 offsets, 4 thresholds, 8 band frequencies, 4 weights, 5 angles and 3
        // tones.
        band.levelCount = 4;
        band.levels[0] = 3.0F;
        band.levels[1] = 6.0F;
        band.levels[2] = 12.0F;
        band.levels[3] = 20.0F;
        band.spacing = 10;
        band.minSpacing = 16;
        // Derived so it tracks height: 512 / 2 = 256.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1600;
        band.frequencies[1] = 3200;
        band.frequencies[2] = 4000;
        band.frequencies[3] = 6400;
        band.ratio = 10.0F;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 13.0F;
        band.ratioChoices[1] = 10.0F;
        band.ratioChoices[2] = 10.0F;
        band.ratioChoices[3] = 10.0F;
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

        band.gainScale = 10.0F;
        band.gainCount = 4;
        band.weights[0] = 13.0F;
        band.weights[1] = 10.0F;
        band.weights[2] = 10.0F;
        band.weights[3] = 10.0F;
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
        // Buffer params exist only in this profile. buffer.a also sets the width of the buffer
        // chain below.
        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 192;
        buffer.b = 192;
        buffer.c = 32;
        buffer.d = 192;
        buffer.e = 32;
        // Each settings object is paired with a builder flag. extraSettings and omitBase are set
        // only in profile A, so profile B's page is built without buffer params.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        builder.extraSettings = buffer;
        builder.omitBase = true;
        ProbePreset stream = builder.createPage(pageId);
        // Once the page exists, the COMPOUND setting's parent, if any, is switched active. That
        // parent must be a FlagArraySetting or the cast throws ClassCastException.
        ScanNode compoundNode = stream.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compoundNode.getParent()).setActive(true);
        }
        ImageProcessor processor = new ImageRenderer();
        // The source table takes height before width.
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        // Capture options here are 2 by 2, configured with false and -1 and then disabled; profile
        // B sets only cols.
        captureOptions.rows = 2;
        captureOptions.cols = 2;
        captureOptions.configure(false, -1);
        captureOptions.enabled = false;
        processor.sink = FilterAdapter.of(captureOptions);
        processor.camera = LensProcessor.of(captureOptions);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        // The scan converter gets 1 here and 0 in profile B.
        processor.scanConverter = new DelayScheduler(1);
        BeaconSet compounder = new BeaconSet();
        float[] delays = new float[4];

        // Each delay is 770000 divided by the matching gain, computed in double then narrowed to
        // float. For example, 770000 / 4e7 gives 0.01925 and 770000 / 1e7 gives 0.077. The bound 4
        // matches the four gains.
        for(int i = 0; i < 4; ++i) {
            delays[i] = (float)(770000.0D / general.gains[i]);
        }

        // The default chain uses width and the delays above. The 7.0 and 1.0 arguments are the
        // same for every chain in both profiles.
        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0F, delays, 1.0F);
        // Built from buffer.a rather than width. Both are 192 here.
        FilterChain bufferChain = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0F, delays, 1.0F);
        compounder.add(chain);
        // The same bufferChain instance is registered under both MODE_B and MODE_BM, while the
        // default chain is added without a key.
        compounder.put(bufferChain, ConfigNode.ImagingMode.MODE_B.toString());
        compounder.put(bufferChain, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = compounder;
        // The preset carries the assembled pipeline, and makeChannelA passes the returned preset
        // to its ProbeChannel.
        stream.pipeline = processor;
        return stream;
    }

    /**
     * Settings for channel B. It has half the clockHz of profile A and no buffer params. Its
     * compounder holds only the default chain.
     */
    public ProbePreset buildProfileB(String pageId)
    {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 100000.0F;
        // Here the angle input equals txFrequency, 31.68, while profile A uses 14.4 and 19.2.
        general.angle = AngleMath.computeAngle(31.68F);
        general.enabled = true;
        general.txFrequency = 31.68F;
        general.width = 192;
        general.height = 512;
        // Each entry is 4e7 divided by 2, 4, 6 and 10, matching ratios.
        general.gains[0] = 2.0E7F;
        general.gains[1] = 1.0E7F;
        general.gains[2] = 6.6666665E6F;
        general.gains[3] = 4000000.0F;
        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;
        general.scales[0] = 20.0F;
        general.scales[1] = 40.0F;
        general.scales[2] = 60.0F;
        general.scales[3] = 100.0F;
        general.clockHz = 4.0E7F;
        general.ratios[0] = 2;
        general.ratios[1] = 4;
        general.ratios[2] = 6;
        general.ratios[3] = 10;
        general.grayMap = new TableBuilder(5).build();
        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 1;
        gain.primaryTable[0][0] = 6.0F;
        gain.primaryTable[1][0] = 10.0F;
        gain.primaryTable[2][0] = 20.0F;
        gain.primaryTable[3][0] = 30.0F;

        gain.tableCount = 2;

        gain.secondaryTable[0][0] = 6.0F;
        gain.secondaryTable[1][0] = 10.0F;
        gain.secondaryTable[2][0] = 20.0F;
        gain.secondaryTable[3][0] = 30.0F;
        // Harmonic bounds of 7.5 and 10 take the place of profile A's 16 and 20.
        gain.harmonicLow = 7.5F;
        gain.harmonicHigh = 10.0F;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 10.0F;
        band.levels[1] = 15.0F;
        band.levels[2] = 25.0F;
        band.levels[3] = 35.0F;
        band.spacing = 10;
        band.minSpacing = 16;
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        // Profile B sets ratio and gainScale but no ratioChoices, gainCount or weights, so those
        // keep whatever BandParams starts with.
        band.ratio = 5.0F;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 10;
        band.thresholds[1] = 15;
        band.thresholds[2] = 25;
        band.thresholds[3] = 35;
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

        band.gainScale = 5.0F;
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
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        ProbePreset stream = builder.createPage(pageId);
        ScanNode compoundNode = stream.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting)compoundNode.getParent()).setActive(true);
        }

        ImageProcessor processor = new ImageRenderer();
        processor.source = ModeTable.create(general.height, general.width, 32);
        CaptureOptions captureOptions = new CaptureOptions();
        // Only cols is set; rows, configure and enabled stay at CaptureOptions' own defaults.
        captureOptions.cols = 2;
        processor.sink = FilterAdapter.of(captureOptions);
        processor.camera = LensProcessor.of(captureOptions);
        processor.output = new FrameSplitter();
        processor.filter = new ByteSource();
        processor.scanConverter = new DelayScheduler(0);
        BeaconSet compounder = new BeaconSet();
        float[] delays = new float[4];

        for(int i = 0; i < 4; ++i) {
            // Same formula as profile A: 770000 / 2e7 gives 0.0385 and 770000 / 4e6 gives 0.1925.
            delays[i] = (float)(770000.0D / general.gains[i]);
        }

        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0F, delays, 1.0F);
        // With only the default chain added, the compounder has no entries keyed by MODE_B or
        // MODE_BM.
        compounder.add(chain);
        processor.compounder = compounder;
        stream.pipeline = processor;
        return stream;
    }

    /**
     * Returns a per-line gain offset decoded from flags. The line argument is ignored. The ±7
     * results match variantValues 1 and 2 in both profiles.
     */
    public static class ModemGainCurve implements GainCurve
    {
        @Override
        public float gainAt(int line, int flags) {
            // Bit 128 gates the decoding; without it every flags value yields 0.
            if ((flags & 128) > 0) {
                // The low four bits pick the offset. For example, 129 (128 + 1) gives 7 and 131
                // (128 + 3) gives -7, while 130 goes through case 2 into the default branch and,
                // like any unlisted code, returns 0.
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
