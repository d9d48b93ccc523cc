package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import processing.DelayScheduler;

public class ExperimentalProbe extends ProbeBase {

    /**
     * The id is split at its first space. For "ab c-12", index is 2, channel is 'c' and the id
     * becomes "EXP12". With no space, index is -1, so the id uses the text from position 2 and
     * channel is the first character.
     */
    public ExperimentalProbe(String id) {
        int index = id.indexOf(" ");
        this.id = "EXP" + id.substring(index + 3);
        model = "EX-32";
        channel = id.charAt(index + 1);
        this.name = id;
        // The local channel shadows the field set just above. The list is filled before
        // buildOptions, which reads channels.get(0).
        ProbeChannel channel = createChannel(ProbeType.PROBE_WIFI.toString() + "." + getChannelKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        this.options = buildOptions();
    }

    /**
     * Fixed preset: 60 fps, a beam angle of pi/3, depth 160 and 512 lines. Each of the four
     * frequencies has a size, threshold and count at the same index.
     */
    public final ProbePreset buildPreset(String key) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.frameRate = 60.0f;
        general.beamAngle = (float) Math.PI / 3;
        general.enabled = false;
        general.depth = 160;
        general.lines = 512;
        general.frequencies[0] = 4.4444445E6f;
        general.frequencies[1] = 2.8571428E6f;
        general.frequencies[2] = 2.5E6f;
        general.frequencies[3] = 2.2222222E6f;
        general.sizes[0] = 512;
        general.sizes[1] = 512;
        general.sizes[2] = 512;
        general.sizes[3] = 512;
        general.thresholds[0] = 90;
        general.thresholds[1] = 140;
        general.thresholds[2] = 160;
        general.thresholds[3] = 180;
        general.maxFrequency = 4E7f;
        general.counts[0] = 9;
        general.counts[1] = 14;
        general.counts[2] = 16;
        general.counts[3] = 18;
        // Exactly 256 entries are copied, so the built table must hold at least that many.
        System.arraycopy(new TableBuilder(5).build(), 0, general.table, 0, 256);

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        gainParams.mode = 1;
        gainParams.channels = 1;
        gainParams.gainTable[0][0] = 20.0f;
        gainParams.gainTable[1][0] = 40.0f;
        gainParams.gainTable[2][0] = 60.0f;
        gainParams.gainTable[3][0] = 80.0f;
        gainParams.steps = 1;
        gainParams.powerTable[0][0] = 20.0f;
        gainParams.powerTable[1][0] = 40.0f;
        gainParams.powerTable[2][0] = 60.0f;
        gainParams.powerTable[3][0] = 80.0f;
        gainParams.version = 1;
        gainParams.indexes[0] = 0;
        gainParams.minGain = 3.5f;
        gainParams.maxGain = 5.0f;

        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.withGeneral = true;
        builder.gainParams = gainParams;
        builder.withGain = true;
        ProbePreset preset = builder.build(key);
        ImageProcessor pipeline = new ImageProcessor();
        // The source uses the same line count and depth as the general settings above, 512 and
        // 160.
        pipeline.source = ModeTable.create(general.lines, general.depth, 32);
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;

        return preset;
    }

    /**
     * Each channel holds a single default preset, wrapped in a built-in PA option whose item group
     * is bound to that preset's settings.
     */
    public final ProbeChannel createChannel(String key) {

        ProbePreset preset = buildPreset(key + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup settings = preset.probeSettings;
        List<ProbePreset> builtInPaPresets = new ArrayList<>();
        builtInPaPresets.add(preset);
        ScanNode buildInPa = new Settings2.BuildInPaOption(false, false, builtInPaPresets, false);
        ItemGroup items = new ItemGroup();
        items.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        buildInPa.addChild(items);
        SettingGroup optionList = SettingGroup.of(buildInPa, null);
        ProbeChannel channel = new ProbeChannel(key, optionList, preset);
        return channel;
    }

    @Override
    public SettingGroup buildOptions() {
        ScanNode channelSelector = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector sel = new ChannelSelector();
        channelSelector.addChild(sel);
        sel.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule option = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.idOf(this.name));
        SettingGroup options = SettingGroup.of(option, liveOption, channelSelector);
        return options;
    }


    @Override
    public BaseDevice createPipeline(Transport transport) {
        ScanSession wifiProbe = new ScanSession(transport);
        NodeRegistry tree = NodeRegistry.fromTree(buildOptions());
        wifiProbe.setNodeTree(tree);
        wifiProbe.frameEncoder = new FrameEncoder();
        wifiProbe.setDataHandler(new ChannelConfig());
        wifiProbe.setProbe(this);
        return wifiProbe;
    }

    @Override
    public Transport createTransport() {
        ProbeConnection2 connection = new ProbeConnection2();
        return connection;
    }
}
