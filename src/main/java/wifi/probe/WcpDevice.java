/*
 * Describes one probe model for a Wi-Fi link. The constructor derives an id and a variant from the
 * display name, builds one channel whose preset comes from createProfile, and then builds the
 * settings tree over that channel. createProfile fills the general, gain and band parameter
 * blocks, has PageFactory turn them into a preset, switches on the compound feature's parent flag,
 * and attaches an image pipeline whose filter chain is sized from the same width, height and
 * gains. createConnection, createCodec and createTransport each return a new object per call; the
 * codec carries LevelClassifier and each session's data handler carries WcpGainCurve.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the inherited fields id, model, variant, name, channels and tree, and overrides the factory
 * methods that sessions, codecs and transports come from.
 */
public class WcpDevice extends ProbeBase {
    public WcpDevice(String name) {
        // The name is split at its first space. The character after the space becomes the variant,
        // and the text starting two characters later becomes the id suffix: for "AB C-12", index
        // is 2, variant is 'C' and id is "WCP12". With no space, indexOf returns -1, so variant is the
        // first character and the suffix starts at index 2. Names that are too short throw
        // StringIndexOutOfBoundsException.
        int index = name.indexOf(" ");
        this.id = "WCP" +name.substring(index +3);
        this.model = "SC-1C";
        this.variant = name.charAt(index +1);
        this.name = name;
        // getId() is called after id is set above, so the channel key embeds the parsed id.
        // Because createEntry runs the whole createProfile build here, constructing a device
        // builds a full preset and pipeline.
        ProbeChannel ch0 = createEntry(ProbeBase.ProbeType.PROBE_WIFI.toString() +"." +getId() +"." + ProbeChannel.TransportKind.TRANS_A.toString());
        channels = new ArrayList<>();
        channels.add(ch0);
        // buildTree reads channels.get(0), so it must run after the list is filled.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The TransducerOption is given the channels list and index 0. Channel 0's settings are
        // then registered in the selector under the TRANS_A key, the same transport kind that
        // appears in the channel name built by the constructor.
        ScanNode transChain = new Settings2.TransducerOption(false, true, channels, 0);
        ChannelSelector selector = new ChannelSelector();
        transChain.addChild(selector);
        selector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());
        Settings2.LiveOption liveNode = new Settings2.LiveOption(true, true, false);
        // probeTag is computed from the full display name, not the parsed id. The group lists the
        // connection node first, then the live node, then the transducer chain.
        WifiChannels.WifiModule connNode = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(this.name));
        return SettingGroup.of(connNode, liveNode, transChain);
    }

    @Override
    public BaseDevice createConnection(Transport transDev) {
        ScanSession session = new ScanSession(transDev);
        // Each session gets its own node tree from a fresh buildTree() call rather than the
        // tree field; only the channels list is shared.
        session.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The gain curve set here is the one the session's data handler uses; the codec from
        // createCodec gets LevelClassifier separately.
        ConfigHolder rh = ConfigHolder.create();
        rh.gainCurve = new WcpGainCurve();
        session.setDataHandler(rh);
        session.setState(this);
        return session;
    }

    @Override
    public ByteUtils createCodec() {
        // The classifier is assigned to the codec field after construction, so each call returns a
        // new builder with its own classifier.
        ByteUtils codec = new ControlPacketBuilder();
        codec.codec = new LevelClassifier();
        return codec;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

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

    public final ProbePreset createProfile(String name) {
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sampleRate = 10.0f;
        gen.angle = 2.1293015f;
        gen.enabled = false;
        gen.width = 160;
        gen.height = 512;

        // gains[2] is computed in float, so 20e6 / 3 gives about 6666666.5. The four gains also
        // feed real_gain below.
        gen.gains[0] = 20.0f * 1000000; gen.gains[1] = 10.0f * 1000000;
        gen.gains[2] = 20.0f * 1000000/3; gen.gains[3] = 4.0f * 1000000;
        gen.delays[0] = 512; gen.delays[1] = 512;
        gen.delays[2] = 512; gen.delays[3] = 512;
        gen.scales[0] = 20.0f; gen.scales[1] = 40.0f;
        gen.scales[2] = 60.0f; gen.scales[3] = 100.0f;
        gen.clockHz = 40.0f * 1000000;
        // Each ratio equals clockHz divided by the matching gain: 40/20 = 2, 40/10 = 4,
        // 40/6.67 = 6 and 40/4 = 10.
        gen.ratios[0] = 2; gen.ratios[1] = 4;
        gen.ratios[2] = 6; gen.ratios[3] = 10;

        TableBuilder tgc_calc = new TableBuilder(5);
        int[] tgc_calc_list = tgc_calc.build();
        // Copies exactly 256 entries into the existing grayMap array. Both arrays need at least 256
        // elements, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(tgc_calc_list, 0, gen.grayMap, 0, 256);

        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        // endIndex and tableCount are both 2, while the primary and secondary tables each fill
        // four rows of two values.
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 12;gain.primaryTable[0][1] = 25;
        gain.primaryTable[1][0] = 15;gain.primaryTable[1][1] = 30;
        gain.primaryTable[2][0] = 20;gain.primaryTable[2][1] = 40;
        gain.primaryTable[3][0] = 25;gain.primaryTable[3][1] = 15;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6;gain.secondaryTable[0][1] = 15;
        gain.secondaryTable[1][0] = 12;gain.secondaryTable[1][1] = 25;
        gain.secondaryTable[2][0] = 15;gain.secondaryTable[2][1] = 30;
        gain.secondaryTable[3][0] = 20;gain.secondaryTable[3][1] = 40;
        // variant is 3, matching the three variantValues set next.
        gain.variant = 3;
        gain.variantValues[0] = 0;gain.variantValues[1] = 7;gain.variantValues[2] = -7;
        gain.harmonicLow = 6.6f; gain.harmonicHigh = 8.0f;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 1;
        // levelCount, sampleCount, ratioChoiceCount, gainCount, weightCount and phaseCount each
        // equal the number of entries filled in the array after them, as does order for offsets.
        // Keep them in step when adding or removing entries.
        band.levelCount = 4;
        band.levels[0] = 12; band.levels[1] = 20;
        band.levels[2] = 30; band.levels[3] = 40;
        band.spacing = 10;
        band.minSpacing = 16;
        // Integer division: 512 / 3 gives 170.
        band.midHeight = gen.height / 3;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250; band.frequencies[1] = 2000;
        band.frequencies[2] = 3200; band.frequencies[3] = 4000;
        band.frequencies[4] = 2500; band.frequencies[5] = 4000;
        band.frequencies[6] = 6400; band.frequencies[7] = 8000;
        band.ratio = 5;
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 5;band.ratioChoices[1] = 5;
        band.ratioChoices[2] = 5;band.ratioChoices[3] = 4.4f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0; band.offsets[1] = 7;
        band.offsets[2] = 12; band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.bandCount = 8;
        band.bandDivider = 8;
        band.thresholds[0] = 12;band.thresholds[1] = 20;
        band.thresholds[2] = 30;band.thresholds[3] = 40;
        band.bandFrequencies[0] = 1250; band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200; band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500; band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400; band.bandFrequencies[7] = 8000;
        band.gainScale = 5;
        band.gainCount = 4;
        band.weights[0] = 5;band.weights[1] = 5;
        band.weights[2] = 5;band.weights[3] = 4.4f;
        band.weightCount = 5;
        band.angles[0] = 0;band.angles[1] = 7;
        band.angles[2] = 12;band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;

        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder builder = new PageFactory();
        builder.core = gen;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        // createPage consumes the blocks assigned above. The preset it returns holds
        // probeSettings, which is searched next for the compound feature.
        ProbePreset profile = builder.createPage(name);
        ScanNode node = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // When the compound node is missing or has no parent, nothing is enabled. A parent of any
        // type other than FlagArraySetting throws ClassCastException on the cast.
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting parent = (SettingTypes.FlagArraySetting) node.getParent();
            parent.setActive(true);
        }

        ImageProcessor processor = new ImageProcessor();
        // The source is a single mode table of gen.height rows (512) by gen.width (160), with 32
        // as the third argument. These are the same width and height given to the FilterChain
        // below.
        processor.source = ModeTable.create(gen.height, gen.width, 32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        processor.sink = FilterAdapter.of(options);
        processor.camera = LensProcessor.of(options);
        processor.output = new FrameSplitter();
        processor.filter = new ControlPacketBuilder();
        processor.scanConverter = new DelayScheduler(0);
        // one factor per frequency: 770000 / frequency
        float[] real_gain = new float[4];
        for (int i = 0; i < 4; i++){
            // For gains of 20e6, 10e6, about 6.67e6 and 4e6, this gives about 0.0385, 0.077,
            // 0.1155 and 0.1925.
            real_gain[i] = (float)(770000.0 / gen.gains[i]);
        }
        processor.compounder = new FilterChain(gen.width, gen.height, gen.sampleRate, gen.angle, 7.0f, real_gain, 1.0f);
        profile.pipeline = processor;

        return profile;
    }

    public final ProbeChannel createEntry(String name) {
        // The preset name is the channel name plus a dot and the default mode key.
        ProbePreset profile = createProfile(name + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup node = profile.probeSettings;
        List<ProbePreset> profiles = new ArrayList<>();
        profiles.add(profile);
        ScanNode profileChain = new Settings2.BuildInPaOption(false, false, profiles, false);
        ItemGroup selector = new ItemGroup();
        // The preset's settings group is registered under the default preset key. The selector
        // hangs under a BuildInPaOption whose list holds only this preset.
        selector.putStream(node, ItemGroup.PresetKey.DEFAULT.toString());
        profileChain.addChild(selector);
        SettingGroup scheme = SettingGroup.of(profileChain);
        ProbeChannel entry = new ProbeChannel(name, scheme, profile);
        return entry;
    }

}
