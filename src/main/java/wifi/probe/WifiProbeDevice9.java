package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

/**
 * Wifi probe with two channels: TRANS_A carries the streams from buildStandardProfile and
 * buildLowPowerProfile, and TRANS_B carries the single stream from buildProbeProfile.
 */
public class WifiProbeDevice9 extends ProbeBase {

    public WifiProbeDevice9(String address) {
        // The address must contain a space followed by at least two more characters. The character
        // right after the space becomes code, and everything from the third character after the
        // space becomes the id suffix, so "AB C-123" gives code 'C' and id "E82123". With no
        // space, index is -1, so code is the first character and the id takes from position 2. A
        // shorter address throws StringIndexOutOfBoundsException.
        int index = address.indexOf(" ");
        id = "E82" + address.substring(index + 3);
        prefix = "E8200";
        code = address.charAt(index + 1);
        this.address = address;
        String transdcerNodeKeyA = ProbeBase.ProbeType.PROBE_WIFI.toString() + "."
                + getIndex() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String transdcerNodeKeyB = ProbeBase.ProbeType.PROBE_WIFI.toString() + "."
                + getIndex() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        ProbeChannel channelA = buildDualModeChannel(transdcerNodeKeyA);
        ProbeChannel channelB = buildSingleModeChannel(transdcerNodeKeyB);
        // The order matters: buildFlow treats index 0 as TRANS_A (the dual-mode channel) and index
        // 1 as TRANS_B.
        channels = new ArrayList<>();
        channels.add(channelA);
        channels.add(channelB);
        // This must stay last because buildFlow reads channels.get(0) and channels.get(1) and
        // passes address to ProbeBase.buildId, so both fields have to be set first.
        settings = buildFlow();
    }

    @Override
    public SettingGroup buildFlow() {
        Settings2.TransducerOption transducerOption = new Settings2.TransducerOption(true, true, channels,0);
        ChannelSelector selector = new ChannelSelector();
        transducerOption.addChild(selector);
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption live_option = new Settings2.LiveOption(true, true, false);


        return SettingGroup.of(new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.buildId(address)), live_option, transducerOption);

    }

    @Override
    public BaseDevice createJob(Transport transport) {
        ControllerImpl controller = new ControllerImpl(transport);
        controller.setNodeTree(NodeRegistry.fromTree(buildFlow()));
        ChannelConfig chonfigA = new ChannelConfig();
        chonfigA.enabled = true;
        // OffsetCurve ignores index, and only the values 129 and 131 give a nonzero gain.
        chonfigA.connection = new WifiProbeDevice9.OffsetCurve();
        controller.setDataHandler(chonfigA);
        controller.settings = new FrameEncoder();
        controller.setProbe(this);
        return controller;
    }

    @Override
    public Transport getRemoteAddress() {
        // Every call returns a new connection object to the same fixed host.
        return new ProbeConnection2("203.0.113.1");
    }

    public final RadioStream buildStandardProfile(String nodeKey) {
        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.maxRange = 60;
        // This is PI / 3 radians, which is 60 degrees.
        gSettings.angle = (float) (Math.PI / 3);
        gSettings.inverted = false;
        gSettings.lineCount = 128;
        gSettings.sampleCount = 512;

        // In every profile here speeds[i] equals clock / counts[i]: 4.0E7 / 9 = 4.4444445E6, / 16
        // = 2.5E6, / 22 = 1.8181819E6 and / 31 = 1.2903226E6. Changing clock or counts means
        // recomputing all four speeds.
        gSettings.speeds[0] = 4.4444445E6f;
        gSettings.speeds[1] = 2.5E6f;
        gSettings.speeds[2] = 1.8181819E6f;
        gSettings.speeds[3] = 1.2903226E6f;
        gSettings.sizes[0] = 512;
        gSettings.sizes[1] = 512;
        gSettings.sizes[2] = 512;
        gSettings.sizes[3] = 512;
        gSettings.angles[0] = 90.0f;
        gSettings.angles[1] = 160.0f;
        gSettings.angles[2] = 220.0f;
        gSettings.angles[3] = 305.0f;
        gSettings.clock = 4.0E7f;
        gSettings.counts[0] = 9;
        gSettings.counts[1] = 16;
        gSettings.counts[2] = 22;
        gSettings.counts[3] = 31;
        TableBuilder builder = new TableBuilder(5);
        // Exactly 256 entries are copied. If build() returns fewer, or lookup is shorter,
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(builder.build(), 0, gSettings.lookup, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.mode = 1;
        gainParam.slots = 1;
        // Only column 0 of each row is filled, matching levelCount 1. The same four values repeat
        // in levelsB, thresholds and cutoffs.
        gainParam.levelsA[0][0] = 40.0f;
        gainParam.levelsA[1][0] = 60.0f;
        gainParam.levelsA[2][0] = 80.0f;
        gainParam.levelsA[3][0] = 100.0f;
        gainParam.levelCount = 1;
        gainParam.levelsB[0][0] = 40.0f;
        gainParam.levelsB[1][0] = 60.0f;
        gainParam.levelsB[2][0] = 80.0f;
        gainParam.levelsB[3][0] = 100.0f;
        gainParam.extra = 1;
        gainParam.offsets[0] = 0;
        gainParam.minGain = 3.2f;
        gainParam.maxGain = 5.0f;


        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.mode = 1;
        bandParams.slotCount = 4;
        bandParams.thresholds[0] = 40.0f;
        bandParams.thresholds[1] = 60.0f;
        bandParams.thresholds[2] = 80.0f;
        bandParams.thresholds[3] = 100.0f;
        bandParams.window = 20;
        bandParams.stride = 16;
        // This is integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, with the fraction dropped.
        // Multiplying first keeps the result from collapsing to 0, as 2 / 5 alone would.
        bandParams.width = gSettings.sampleCount * 2 / 5;
        bandParams.blockSize = 16;
        bandParams.height = 64;
        bandParams.depth = 4;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 2000;
        bandParams.frequencies[3] = 2500;
        bandParams.scale = 2.5f;
        bandParams.samples = 16;
        bandParams.fieldCount = 1;
        bandParams.shifts[0] = 0;
        bandParams.passes = 4;
        bandParams.cutoffs[0] = 40.0f;
        bandParams.cutoffs[1] = 60.0f;
        bandParams.cutoffs[2] = 80.0f;
        bandParams.cutoffs[3] = 100.0f;
        bandParams.outputs = 4;
        bandParams.bandFreqs[0] = 1250;
        bandParams.bandFreqs[1] = 1600;
        bandParams.bandFreqs[2] = 2000;
        bandParams.bandFreqs[3] = 2500;
        bandParams.channels = 8;
        bandParams.ratio = 2.5f;
        bandParams.kind = 1;
        bandParams.flagIds[0] = 0;
        // levels is the number of weights entries (255, 128, 64).
        bandParams.levels = 3;
        bandParams.weights[0] = 255;
        bandParams.weights[1] = 128;
        bandParams.weights[2] = 64;
        bandParams.enabledA = false;
        bandParams.enabledB = false;


        ProfileBuilder builder2 = new ProfileBuilder();
        builder2.core = gSettings;
        builder2.coreEnabled = true;
        builder2.gain = gainParam;
        builder2.gainEnabled = true;
        builder2.band = bandParams;
        builder2.bandEnabled = true;

        RadioStream radioStream = builder2.build(nodeKey);


        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.source = ModeTable.create(gSettings.sampleCount, gSettings.lineCount, 32);
        CaptureOptions options = new CaptureOptions();
        options.setRows(2);
        options.setDepth(2);
        options.setRotation(false, -1);
        options.setFlip(false);
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        imageProcessor.scanConverter = new DelayScheduler(1);

        radioStream.processor = imageProcessor;

        return radioStream;

    }

    public final RadioStream buildLowPowerProfile(String nodeKey) {

        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.maxRange = 0;
        // This is 80 degrees converted to radians, about 1.396.
        gSettings.angle = (float) (Math.PI / 180 * 80);
        gSettings.inverted = false;
        gSettings.lineCount = 128;
        gSettings.sampleCount = 512;


        // The same rule applies here: 4.0E7 / 12 = 10000000 / 3 and 4.0E7 / 14 = 2.8571428E6.
        gSettings.speeds[0] = 4.4444445E6f;
        gSettings.speeds[1] = (10000000f / 3f);
        gSettings.speeds[2] = 2.8571428E6f;
        gSettings.speeds[3] = 2.5E6f;
        gSettings.sizes[0] = 512;
        gSettings.sizes[1] = 512;
        gSettings.sizes[2] = 512;
        gSettings.sizes[3] = 512;
        gSettings.angles[0] = 90.0F;
        gSettings.angles[1] = 120.0F;
        gSettings.angles[2] = 140.0F;
        gSettings.angles[3] = 160.0F;
        gSettings.clock = 4.0E7F;
        gSettings.counts[0] = 9;
        gSettings.counts[1] = 12;
        gSettings.counts[2] = 14;
        gSettings.counts[3] = 16;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, gSettings.lookup, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.mode = 1;
        gainParam.slots = 1;
        // The pairs of equal values (50, 50, 80, 80) repeat unchanged in levelsB, thresholds and
        // cutoffs.
        gainParam.levelsA[0][0] = 50.0f;
        gainParam.levelsA[1][0] = 50.0f;
        gainParam.levelsA[2][0] = 80.0f;
        gainParam.levelsA[3][0] = 80.0f;
        gainParam.levelCount = 1;
        gainParam.levelsB[0][0] = 50.0f;
        gainParam.levelsB[1][0] = 50.0f;
        gainParam.levelsB[2][0] = 80.0f;
        gainParam.levelsB[3][0] = 80.0f;
        gainParam.extra = 1;
        gainParam.offsets[0] = 0;
        gainParam.minGain = 3.2f;
        gainParam.maxGain = 5.0f;

        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.mode = 1;
        bandParams.slotCount = 4;
        bandParams.thresholds[0] = 50.0f;
        bandParams.thresholds[1] = 50.0f;
        bandParams.thresholds[2] = 80.0f;
        bandParams.thresholds[3] = 80.0f;
        bandParams.window = 20;
        bandParams.stride = 16;
        bandParams.width = gSettings.sampleCount * 2 / 5;
        bandParams.blockSize = 16;
        bandParams.height = 64;
        bandParams.depth = 4;
        bandParams.frequencies[0] = 2500;
        bandParams.frequencies[1] = 3200;
        bandParams.frequencies[2] = 4000;
        bandParams.frequencies[3] = 5000;
        bandParams.scale = 2.5f;
        bandParams.samples = 16;
        bandParams.fieldCount = 1;
        bandParams.shifts[0] = 0;
        bandParams.passes = 4;
        bandParams.cutoffs[0] = 50.0f;
        bandParams.cutoffs[1] = 50.0f;
        bandParams.cutoffs[2] = 80.0f;
        bandParams.cutoffs[3] = 80.0f;
        bandParams.outputs = 4;
        bandParams.bandFreqs[0] = 2000;
        bandParams.bandFreqs[1] = 2500;
        bandParams.bandFreqs[2] = 3200;
        bandParams.bandFreqs[3] = 4000;
        bandParams.channels = 8;
        bandParams.ratio = 2.5f;
        bandParams.kind = 1;
        bandParams.flagIds[0] = 0;
        bandParams.levels = 3;
        bandParams.weights[0] = 255;
        bandParams.weights[1] = 128;
        bandParams.weights[2] = 64;
        bandParams.enabledA = false;
        bandParams.enabledB = false;

        ProfileBuilder builder2 = new ProfileBuilder();
        builder2.core = gSettings;
        builder2.coreEnabled = true;
        builder2.gain = gainParam;
        builder2.gainEnabled = true;
        builder2.band = bandParams;
        builder2.bandEnabled = true;

        RadioStream radioStream = builder2.build(nodeKey);

        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.source = ModeTable.create(gSettings.sampleCount, gSettings.lineCount, 32);
        CaptureOptions options = new CaptureOptions();
        options.setRows(2);
        options.setDepth(3);
        options.setFilter(1);
        options.setRotation(true, 24);
        options.setFlip(true);
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        imageProcessor.scanConverter = new DelayScheduler(0);

        radioStream.processor = imageProcessor;

        return radioStream;

    }

    public final RadioStream buildProbeProfile(String nodeKey) {
        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.maxRange = 100000;
        gSettings.angle = AngleMath.computeAngle(38.4f);
        gSettings.inverted = true;
        gSettings.angleDeg = 38.4f;
        gSettings.lineCount = 128;
        gSettings.sampleCount = 512;


        // Again speeds[i] = clock / counts[i], from 4.0E7 / 2 = 2.0E7 down to 4.0E7 / 8 = 5.0E6.
        // These speeds also feed the frs values built below.
        gSettings.speeds[0] = 2.0E7f;
        gSettings.speeds[1] = 1.0E7f;
        gSettings.speeds[2] = 6666666.5f;
        gSettings.speeds[3] = 5.0E6f;
        gSettings.sizes[0] = 502;
        gSettings.sizes[1] = 502;
        gSettings.sizes[2] = 502;
        gSettings.sizes[3] = 502;
        gSettings.angles[0] = 20.0f;
        gSettings.angles[1] = 40.0f;
        gSettings.angles[2] = 60.0f;
        gSettings.angles[3] = 80.0f;
        gSettings.clock = 4.0E7f;
        gSettings.counts[0] = 2;
        gSettings.counts[1] = 4;
        gSettings.counts[2] = 6;
        gSettings.counts[3] = 8;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, gSettings.lookup, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.mode = 0;
        gainParam.slots = 2;
        gainParam.levelsA[0][0] = 6.0f;
        gainParam.levelsA[0][1] = 15.0f;
        gainParam.levelsA[1][0] = 9.0f;
        gainParam.levelsA[1][1] = 20.0f;
        gainParam.levelsA[2][0] = 12.0f;
        gainParam.levelsA[2][1] = 25.0f;
        gainParam.levelsA[3][0] = 15.0f;
        gainParam.levelsA[3][1] = 30.0f;
        // levelCount matches the number of columns filled in each levelsA and levelsB row: two
        // here and one in the other profiles.
        gainParam.levelCount = 2;
        gainParam.levelsB[0][0] = 4.0f;
        gainParam.levelsB[0][1] = 9.0f;
        gainParam.levelsB[1][0] = 9.0f;
        gainParam.levelsB[1][1] = 15.0f;
        gainParam.levelsB[2][0] = 9.0f;
        gainParam.levelsB[2][1] = 20.0f;
        gainParam.levelsB[3][0] = 12.0f;
        gainParam.levelsB[3][1] = 25.0f;
        gainParam.minGain = 7.5f;
        gainParam.maxGain = 10.0f;
        // extra equals the number of offsets entries filled (0, 7, -7). The other profiles use 1
        // with a single 0.
        gainParam.extra = 3;
        gainParam.offsets[0] = 0;
        gainParam.offsets[1] = 7;
        gainParam.offsets[2] = -7;

        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.mode = 0;
        bandParams.slotCount = 4;
        bandParams.thresholds[0] = 6.0f;
        bandParams.thresholds[1] = 12.0f;
        bandParams.thresholds[2] = 20.0f;
        bandParams.thresholds[3] = 25.0f;
        bandParams.window = 10;
        bandParams.stride = 16;
        // 512 * 3 / 7 = 1536 / 7 = 219 after truncation.
        bandParams.width = gSettings.sampleCount * 3 / 7;
        bandParams.blockSize = 16;
        bandParams.height = 64;
        bandParams.depth = 4;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 2000;
        bandParams.frequencies[2] = 3200;
        bandParams.frequencies[3] = 4000;
        bandParams.scale = 5f;
        bandParams.samples = 16;
        // fieldCount is the number of shifts set (five). flagIds below carry the same five values,
        // and kind is 5 to match.
        bandParams.fieldCount = 5;
        bandParams.shifts[0] = 0;
        bandParams.shifts[1] = 7;
        bandParams.shifts[2] = 12;
        bandParams.shifts[3] = -7;
        bandParams.shifts[4] = -12;
        bandParams.passes = 4;
        bandParams.cutoffs[0] = 6.0f;
        bandParams.cutoffs[1] = 12.0f;
        bandParams.cutoffs[2] = 20.0f;
        bandParams.cutoffs[3] = 25.0f;
        // outputs matches the eight bandFreqs entries. The last four are twice the first four,
        // from 2500 = 2 * 1250 up to 8000 = 2 * 4000.
        bandParams.outputs = 8;
        bandParams.bandFreqs[0] = 1250;
        bandParams.bandFreqs[1] = 2000;
        bandParams.bandFreqs[2] = 3200;
        bandParams.bandFreqs[3] = 4000;
        bandParams.bandFreqs[4] = 2500;
        bandParams.bandFreqs[5] = 4000;
        bandParams.bandFreqs[6] = 6400;
        bandParams.bandFreqs[7] = 8000;
        bandParams.channels = 8;
        bandParams.ratio = 5.0f;
        bandParams.kind = 5;
        bandParams.flagIds[0] = 0;
        bandParams.flagIds[1] = 7;
        bandParams.flagIds[2] = 12;
        bandParams.flagIds[3] = -7;
        bandParams.flagIds[4] = -12;
        bandParams.levels = 3;
        bandParams.weights[0] = 255;
        bandParams.weights[1] = 128;
        bandParams.weights[2] = 64;
        bandParams.enabledA = true;
        bandParams.enabledB = true;


        ProfileBuilder builder2 = new ProfileBuilder();
        builder2.core = gSettings;
        builder2.coreEnabled = true;
        builder2.gain = gainParam;
        builder2.gainEnabled = true;
        builder2.band = bandParams;
        builder2.bandEnabled = true;
        RadioStream radioStream = builder2.build(nodeKey);


        ScanNode settingNode = radioStream.group.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The cast assumes the COMPOUND node's parent is a FlagArraySetting, and any other parent
        // type throws ClassCastException. If the node or its parent is absent, the stream is
        // returned without activating it.
        if (settingNode != null && settingNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) settingNode.getParent()).setActive(true);
        }


        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.source = ModeTable.create(gSettings.sampleCount, gSettings.lineCount, 32);
        CaptureOptions options = new CaptureOptions();
        options.setRows(2);
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        imageProcessor.scanConverter = new DelayScheduler(0);

        BeaconSet beaconSet = new BeaconSet();
        float[] frs = new float[4];
        for (int i = 0; i < 4; i++) {
            // This is derived from the speeds above, so it must run after they are set: 770000 /
            // 2.0E7 = 0.0385, then 0.077, about 0.1155 and 0.154.
            frs[i] = (float) (770000.0 / gSettings.speeds[i]);
        }
        beaconSet.add(new FilterChain(gSettings.lineCount, gSettings.sampleCount, gSettings.maxRange, gSettings.angle, 7f, frs, 1.5f));
        imageProcessor.compounder = beaconSet;
        radioStream.processor = imageProcessor;

        return radioStream;

    }

    public final ProbeChannel buildDualModeChannel(String transducerNodeKey) {
        String defaultKey = transducerNodeKey + "." + RadioStream.RadioMode.DEFAULT.toString();
        String probeKey = transducerNodeKey + "." + RadioStream.RadioMode.BUILD_IN_PA.toString();
        RadioStream streamDefault = buildStandardProfile(defaultKey);
        RadioStream streamProbe = buildLowPowerProfile(probeKey);
        SettingGroup groupA = streamDefault.group;
        SettingGroup groupB = streamProbe.group;

        List<RadioStream> profiles = new ArrayList<>();
        profiles.add(streamDefault);
        profiles.add(streamProbe);
        // The streams are listed default first, then built-in PA. The ItemGroup below maps each
        // stream's group to the matching preset key.
        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(true, false, profiles, false);

        ItemGroup bufQualityGroup = new ItemGroup();
        bufQualityGroup.putStream(groupA, ItemGroup.PresetKey.DEFAULT.toString());
        bufQualityGroup.putStream(groupB, ItemGroup.PresetKey.BUILD_IN_PA.toString());

        buildInPaOption.addChild(bufQualityGroup);

        SettingGroup settings = SettingGroup.of(buildInPaOption);
        return new ProbeChannel(transducerNodeKey, settings, streamDefault, streamProbe);

    }

    public final ProbeChannel buildSingleModeChannel(String nodeKey) {
        String streamKey = nodeKey + "." + RadioStream.RadioMode.DEFAULT.toString();
        RadioStream streamDefault = buildProbeProfile(streamKey);
        SettingGroup groupDefault = streamDefault.group;
        List<RadioStream> streams = new ArrayList<>();
        streams.add(streamDefault);
        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(false, false, streams, false);
        ItemGroup bufQualityGroup = new ItemGroup();
        // Only the DEFAULT preset is registered, since this channel has a single stream.
        bufQualityGroup.putStream(groupDefault, ItemGroup.PresetKey.DEFAULT.toString());

        buildInPaOption.addChild(bufQualityGroup);
        SettingGroup settings = SettingGroup.of(buildInPaOption);
        return new ProbeChannel(nodeKey, settings, streamDefault);
    }

    // Returns +7 for value 129, -7 for value 131 and 0 otherwise.
    public static class OffsetCurve implements GainCurve {
        @Override
        public float gainAt(int index, int value) {
            if (value == 129) {
                return 7.0f;
            }

            if (value == 131) {
                return -7.0f;
            }

            return 0;
        }
    }

}
