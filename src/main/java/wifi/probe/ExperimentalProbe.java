/*
 * Describes one WiFi probe with a single channel and a fixed preset. The constructor derives id,
 * variant and name from the given text. It then builds the one channel through createChannel,
 * which calls buildPreset. Only after that does it build the options tree, which reads that
 * channel. createConnection wraps a transport in a ScanSession that gets a freshly built tree,
 * this probe as its state, and new encoder and data-handler objects; createTransport returns a new
 * connection on each call.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class ExperimentalProbe extends ProbeBase {

    /**
     * The id is split at its first space. For "ab c-12", index is 2, variant is 'c' and the id
     * becomes "EXP12". With no space, index is -1, so the id uses the text from position 2 and
     * variant is the first character.
     */
    public ExperimentalProbe(String id) {
        // The id needs at least two characters after its first space, or at least two characters
        // when it has none; shorter text makes substring or charAt throw.
        int index = id.indexOf(" ");
        this.id = "EXP" + id.substring(index + 3);
        model = "EX-32";
        variant = id.charAt(index + 1);
        // name keeps the whole given text; buildTree passes it to ProbeBase.probeTag for the WiFi
        // module node.
        this.name = id;
        // The list is filled before buildTree, which reads channels.get(0).
        ProbeChannel channel = createChannel(ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(channel);
        this.tree = buildTree();
    }

    /**
     * Fixed preset: sampleRate 60, an angle of pi/3, width 160 and height 512. Each of the four
     * gains has a delay, scale and ratio at the same index.
     */
    public final ProbePreset buildPreset(String key) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.sampleRate = 60.0f;
        general.angle = (float) Math.PI / 3;
        general.enabled = false;
        general.width = 160;
        general.height = 512;
        general.gains[0] = 4.4444445E6f;
        general.gains[1] = 2.8571428E6f;
        general.gains[2] = 2.5E6f;
        general.gains[3] = 2.2222222E6f;
        general.delays[0] = 512;
        general.delays[1] = 512;
        general.delays[2] = 512;
        general.delays[3] = 512;
        general.scales[0] = 90;
        general.scales[1] = 140;
        general.scales[2] = 160;
        general.scales[3] = 180;
        general.clockHz = 4E7f;
        general.ratios[0] = 9;
        general.ratios[1] = 14;
        general.ratios[2] = 16;
        general.ratios[3] = 18;
        // Copies the first 256 entries of the built table into grayMap; both arrays need at least
        // 256 entries, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(new TableBuilder(5).build(), 0, general.grayMap, 0, 256);

        ProfileBuilder.GainParams gainParams = new ProfileBuilder.GainParams();
        // Start and end index are both 1, and only column 0 of rows 0 to 3 is filled, with the
        // same 20, 40, 60 and 80 in both tables.
        gainParams.startIndex = 1;
        gainParams.endIndex = 1;
        gainParams.primaryTable[0][0] = 20.0f;
        gainParams.primaryTable[1][0] = 40.0f;
        gainParams.primaryTable[2][0] = 60.0f;
        gainParams.primaryTable[3][0] = 80.0f;
        gainParams.tableCount = 1;
        gainParams.secondaryTable[0][0] = 20.0f;
        gainParams.secondaryTable[1][0] = 40.0f;
        gainParams.secondaryTable[2][0] = 60.0f;
        gainParams.secondaryTable[3][0] = 80.0f;
        gainParams.variant = 1;
        gainParams.variantValues[0] = 0;
        gainParams.harmonicLow = 3.5f;
        gainParams.harmonicHigh = 5.0f;

        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gainParams;
        builder.simpleMode = true;
        ProbePreset preset = builder.createPage(key);
        // A new pipeline is built on each call and attached to the returned preset, so two calls
        // give presets with separate pipelines.
        ImageProcessor pipeline = new ImageProcessor();
        // The source uses the same height and width as the general settings above, 512 and
        // 160.
        pipeline.source = ModeTable.create(general.height, general.width, 32);
        pipeline.filter = new FrameEncoder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;

        return preset;
    }

    public final ProbeChannel createChannel(String key) {

        // Mode.DEFAULT prints as 'default', so a key 'k' gives the preset key 'k.default'.
        ProbePreset preset = buildPreset(key + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup settings = preset.probeSettings;
        List<ProbePreset> builtInPaPresets = new ArrayList<>();
        builtInPaPresets.add(preset);
        // The option node holds a one-element list with this preset and gets the preset's
        // settings, keyed by the DEFAULT preset key, as a child.
        ScanNode buildInPa = new Settings2.BuildInPaOption(false, false, builtInPaPresets, false);
        ItemGroup items = new ItemGroup();
        items.putStream(settings, ItemGroup.PresetKey.DEFAULT.toString());
        buildInPa.addChild(items);
        SettingGroup optionList = SettingGroup.of(buildInPa, null);
        ProbeChannel channel = new ProbeChannel(key, optionList, preset);
        return channel;
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode channelSelector = new Settings2.TransducerOption(false, false, this.channels, 0);
        ChannelSelector sel = new ChannelSelector();
        channelSelector.addChild(sel);
        // Only the first channel's settings go into the selector, keyed by TRANS_DEFAULT, however
        // many channels the list holds.
        sel.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule option = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.name));
        SettingGroup options = SettingGroup.of(option, liveOption, channelSelector);
        return options;
    }


    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession wifiProbe = new ScanSession(transport);
        // Calls buildTree again instead of reusing this.tree, so each session gets new option
        // nodes.
        NodeRegistry tree = NodeRegistry.fromTree(buildTree());
        wifiProbe.setNodeTree(tree);
        wifiProbe.settings = new FrameEncoder();
        wifiProbe.setDataHandler(new ConfigHolder());
        wifiProbe.setState(this);
        return wifiProbe;
    }

    @Override
    public Transport createTransport() {
        ProbeConnection2 connection = new ProbeConnection2();
        return connection;
    }
}
