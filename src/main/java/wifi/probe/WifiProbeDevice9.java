/*
 * Describes a WiFi probe device. The constructor parses the address into an id and a variant, then
 * builds two channels whose node keys combine the probe type, that id and a transport kind.
 * Channel A holds two presets, from buildStandardProfile and buildLowPowerProfile. Channel B holds
 * one preset, from buildProbeProfile. Each preset is made by filling general, gain and band
 * settings, calling PageFactory.createPage and attaching an image pipeline. buildTree puts the two
 * channels under a selector beside a WiFi module and a live option. createConnection wraps a
 * transport in a ScanSession that is fed a freshly built tree, a ConfigHolder using OffsetCurve
 * and the device itself. channels must be filled before buildTree runs, because buildTree reads
 * both entries.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * id, model, variant, name, channels and tree are not declared here. They are inherited fields
 * that this class fills in its constructor.
 */
public class WifiProbeDevice9 extends ProbeBase {

    public WifiProbeDevice9(String address) {
        // The address must contain a space followed by at least two more characters. The character
        // right after the space becomes variant, and everything from the third character after the
        // space becomes the id suffix, so "AB C-123" gives variant 'C' and id "E82123". With no
        // space, index is -1, so variant is the first character and the id takes from position 2. A
        // shorter address throws StringIndexOutOfBoundsException.
        int index = address.indexOf(" ");
        id = "E82" + address.substring(index + 3);
        // model is the same fixed string for every address. Only id and variant depend on the
        // input.
        model = "E8200";
        variant = address.charAt(index + 1);
        this.name = address;
        // Keys have the form type.id.kind, joined with dots. getId() is called only after id has
        // been assigned above.
        String transdcerNodeKeyA = ProbeBase.ProbeType.PROBE_WIFI.toString() + "."
                + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String transdcerNodeKeyB = ProbeBase.ProbeType.PROBE_WIFI.toString() + "."
                + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();
        // Each call builds new presets, so the two channels share no preset objects. Channel A
        // gets the standard and low-power presets, and channel B gets the probe preset.
        ProbeChannel channelA = buildDualModeChannel(transdcerNodeKeyA);
        ProbeChannel channelB = buildSingleModeChannel(transdcerNodeKeyB);
        // The order matters: buildTree treats index 0 as TRANS_A (the dual-mode channel) and index
        // 1 as TRANS_B.
        channels = new ArrayList<>();
        channels.add(channelA);
        channels.add(channelB);
        // This must stay last because buildTree reads channels.get(0) and channels.get(1) and
        // passes name to ProbeBase.probeTag, so both fields have to be set first.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The option is given the whole channel list, so both channels must already be present in
        // it.
        Settings2.TransducerOption transducerOption = new Settings2.TransducerOption(true, true, channels,0);
        ChannelSelector selector = new ChannelSelector();
        transducerOption.addChild(selector);
        // get(1) throws IndexOutOfBoundsException if the list holds fewer than two channels.
        SettingGroup groupA = channels.get(0).settings;
        SettingGroup groupB = channels.get(1).settings;
        // The selector stores each channel's settings group under the matching channel-type key.
        // This keeps index 0 paired with TRANS_A and index 1 with TRANS_B.
        selector.putStream(groupA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(groupB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption live_option = new Settings2.LiveOption(true, true, false);


        // The root group holds, in order, the WiFi module tagged from name, the live option and
        // the transducer option.
        return SettingGroup.of(new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(name)), live_option, transducerOption);

    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        // The session is given a node registry built from a new buildTree() call, not from the
        // tree field set in the constructor.
        ScanSession controller = new ScanSession(transport);
        controller.setNodeTree(NodeRegistry.fromTree(buildTree()));
        // The holder is enabled and uses OffsetCurve, so its gain depends only on the value checks
        // in that class.
        ConfigHolder chonfigA = new ConfigHolder();
        chonfigA.settings.enabled = true;
        chonfigA.gainCurve = new WifiProbeDevice9.OffsetCurve();
        controller.setDataHandler(chonfigA);
        controller.settings = new FrameEncoder();
        // The device passes itself as the session state. The session is returned as the
        // BaseDevice.
        controller.setState(this);
        return controller;
    }

    @Override
    public Transport createTransport() {
        // Each call creates a new connection object to the same fixed host string.
        return new ProbeConnection2("203.0.113.1");
    }

    /**
     * Used for the DEFAULT mode of the dual-mode channel. The three profile builders follow the
     * same steps and differ only in their values: general settings, gain parameters, band
     * parameters, createPage, then the pipeline.
     */
    public final ProbePreset buildStandardProfile(String nodeKey) {
        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.sampleRate = 60;
        // The angle is in radians: PI / 3 is 60 degrees.
        gSettings.angle = (float) (Math.PI / 3);
        gSettings.enabled = false;
        gSettings.width = 128;
        gSettings.height = 512;

        // In every profile here gains[i] equals clockHz / ratios[i]: 4.0E7 / 9 = 4.4444445E6, / 16
        // = 2.5E6, / 22 = 1.8181819E6 and / 31 = 1.2903226E6. Changing clockHz or ratios means
        // recomputing all four gains.
        gSettings.gains[0] = 4.4444445E6f;
        gSettings.gains[1] = 2.5E6f;
        gSettings.gains[2] = 1.8181819E6f;
        gSettings.gains[3] = 1.2903226E6f;
        gSettings.delays[0] = 512;
        gSettings.delays[1] = 512;
        gSettings.delays[2] = 512;
        gSettings.delays[3] = 512;
        gSettings.scales[0] = 90.0f;
        gSettings.scales[1] = 160.0f;
        gSettings.scales[2] = 220.0f;
        gSettings.scales[3] = 305.0f;
        gSettings.clockHz = 4.0E7f;
        gSettings.ratios[0] = 9;
        gSettings.ratios[1] = 16;
        gSettings.ratios[2] = 22;
        gSettings.ratios[3] = 31;
        // Each profile builds its own table and copies it into its own grayMap.
        TableBuilder builder = new TableBuilder(5);
        // Exactly 256 entries are copied. If build() returns fewer, or grayMap is shorter,
        // arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(builder.build(), 0, gSettings.grayMap, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.startIndex = 1;
        gainParam.endIndex = 1;
        // Only column 0 of each row is filled, matching tableCount 1. The same four values repeat
        // in secondaryTable, levels and thresholds.
        gainParam.primaryTable[0][0] = 40.0f;
        gainParam.primaryTable[1][0] = 60.0f;
        gainParam.primaryTable[2][0] = 80.0f;
        gainParam.primaryTable[3][0] = 100.0f;
        gainParam.tableCount = 1;
        gainParam.secondaryTable[0][0] = 40.0f;
        gainParam.secondaryTable[1][0] = 60.0f;
        gainParam.secondaryTable[2][0] = 80.0f;
        gainParam.secondaryTable[3][0] = 100.0f;
        gainParam.variant = 1;
        gainParam.variantValues[0] = 0;
        gainParam.harmonicLow = 3.2f;
        gainParam.harmonicHigh = 5.0f;


        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 1;
        bandParams.levelCount = 4;
        bandParams.levels[0] = 40.0f;
        bandParams.levels[1] = 60.0f;
        bandParams.levels[2] = 80.0f;
        bandParams.levels[3] = 100.0f;
        bandParams.spacing = 20;
        bandParams.minSpacing = 16;
        // Integer arithmetic, multiplying first: 512 * 2 = 1024, and 1024 / 5 = 204 with the
        // fraction dropped. Writing height * (2 / 5) would give 0.
        bandParams.midHeight = gSettings.height * 2 / 5;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        // In this profile bandFrequencies repeats these four values unchanged.
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 1600;
        bandParams.frequencies[2] = 2000;
        bandParams.frequencies[3] = 2500;
        // ratio equals gainScale below (2.5). The probe profile sets both to 5.
        bandParams.ratio = 2.5f;
        bandParams.tapCount = 16;
        bandParams.order = 1;
        bandParams.offsets[0] = 0;
        bandParams.sideCount = 4;
        bandParams.thresholds[0] = 40;
        bandParams.thresholds[1] = 60;
        bandParams.thresholds[2] = 80;
        bandParams.thresholds[3] = 100;
        bandParams.bandCount = 4;
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 1600;
        bandParams.bandFrequencies[2] = 2000;
        bandParams.bandFrequencies[3] = 2500;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 2.5f;
        bandParams.weightCount = 1;
        bandParams.angles[0] = 0;
        // phaseCount is the number of tones entries (255, 128, 64).
        bandParams.phaseCount = 3;
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        bandParams.enabledA = false;
        bandParams.enabledB = false;


        // PageFactory is assigned to a ProfileBuilder variable. Every field must be set before
        // createPage reads them.
        ProfileBuilder builder2 = new PageFactory();
        builder2.core = gSettings;
        builder2.flagB = true;
        builder2.shortSettings = gainParam;
        builder2.simpleMode = true;
        builder2.longSettings = bandParams;
        builder2.fullMode = true;

        // The preset returned here has no pipeline yet. It is attached below, before the preset is
        // returned.
        ProbePreset radioStream = builder2.createPage(nodeKey);


        ImageProcessor imageProcessor = new ImageProcessor();
        // The height is passed before the width, so this is 512 then 128.
        imageProcessor.source = ModeTable.create(gSettings.height, gSettings.width, 32);
        CaptureOptions options = new CaptureOptions();
        // The standard profile uses a 2 x 2 grid with options disabled. The low-power profile uses
        // 2 x 3, mode 1, configure(true, 24) and enabled.
        options.rows = 2;
        options.cols = 2;
        options.configure(false, -1);
        options.enabled = false;
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        // This profile passes 1 here, while the other two pass 0.
        imageProcessor.scanConverter = new DelayScheduler(1);

        radioStream.pipeline = imageProcessor;

        return radioStream;

    }

    /**
     * Used for the BUILD_IN_PA mode of the dual-mode channel.
     */
    public final ProbePreset buildLowPowerProfile(String nodeKey) {

        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.sampleRate = 0;
        // Converts 80 degrees to radians: PI / 180 * 80 is about 1.396.
        gSettings.angle = (float) (Math.PI / 180 * 80);
        gSettings.enabled = false;
        gSettings.width = 128;
        gSettings.height = 512;


        gSettings.gains[0] = 4.4444445E6f;
        // gains[i] = clockHz / ratios[i] again: 4.0E7 / 12 = 10000000 / 3, about 3333333.3.
        // Likewise 4.0E7 / 14 is about 2857142.9, and 4.0E7 / 16 = 2.5E6.
        gSettings.gains[1] = (10000000f / 3f);
        gSettings.gains[2] = 2.8571428E6f;
        gSettings.gains[3] = 2.5E6f;
        gSettings.delays[0] = 512;
        gSettings.delays[1] = 512;
        gSettings.delays[2] = 512;
        gSettings.delays[3] = 512;
        gSettings.scales[0] = 90.0F;
        gSettings.scales[1] = 120.0F;
        gSettings.scales[2] = 140.0F;
        gSettings.scales[3] = 160.0F;
        gSettings.clockHz = 4.0E7F;
        gSettings.ratios[0] = 9;
        gSettings.ratios[1] = 12;
        gSettings.ratios[2] = 14;
        gSettings.ratios[3] = 16;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, gSettings.grayMap, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.startIndex = 1;
        gainParam.endIndex = 1;
        // The pairs of equal values (50, 50, 80, 80) repeat unchanged in secondaryTable, levels and
        // thresholds.
        gainParam.primaryTable[0][0] = 50.0f;
        gainParam.primaryTable[1][0] = 50.0f;
        gainParam.primaryTable[2][0] = 80.0f;
        gainParam.primaryTable[3][0] = 80.0f;
        gainParam.tableCount = 1;
        gainParam.secondaryTable[0][0] = 50.0f;
        gainParam.secondaryTable[1][0] = 50.0f;
        gainParam.secondaryTable[2][0] = 80.0f;
        gainParam.secondaryTable[3][0] = 80.0f;
        gainParam.variant = 1;
        gainParam.variantValues[0] = 0;
        gainParam.harmonicLow = 3.2f;
        gainParam.harmonicHigh = 5.0f;

        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 1;
        bandParams.levelCount = 4;
        bandParams.levels[0] = 50.0f;
        bandParams.levels[1] = 50.0f;
        bandParams.levels[2] = 80.0f;
        bandParams.levels[3] = 80.0f;
        bandParams.spacing = 20;
        bandParams.minSpacing = 16;
        bandParams.midHeight = gSettings.height * 2 / 5;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        // Each frequency is double the standard profile's: 2500 = 2 * 1250, 3200 = 2 * 1600, 4000
        // = 2 * 2000 and 5000 = 2 * 2500.
        bandParams.frequencies[0] = 2500;
        bandParams.frequencies[1] = 3200;
        bandParams.frequencies[2] = 4000;
        bandParams.frequencies[3] = 5000;
        bandParams.ratio = 2.5f;
        bandParams.tapCount = 16;
        bandParams.order = 1;
        bandParams.offsets[0] = 0;
        bandParams.sideCount = 4;
        bandParams.thresholds[0] = 50;
        bandParams.thresholds[1] = 50;
        bandParams.thresholds[2] = 80;
        bandParams.thresholds[3] = 80;
        bandParams.bandCount = 4;
        // Unlike the standard profile, bandFrequencies is not a copy of frequencies. It starts one
        // step lower, at 2000, and ends at 4000.
        bandParams.bandFrequencies[0] = 2000;
        bandParams.bandFrequencies[1] = 2500;
        bandParams.bandFrequencies[2] = 3200;
        bandParams.bandFrequencies[3] = 4000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 2.5f;
        bandParams.weightCount = 1;
        bandParams.angles[0] = 0;
        bandParams.phaseCount = 3;
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        bandParams.enabledA = false;
        bandParams.enabledB = false;

        ProfileBuilder builder2 = new PageFactory();
        builder2.core = gSettings;
        builder2.flagB = true;
        builder2.shortSettings = gainParam;
        builder2.simpleMode = true;
        builder2.longSettings = bandParams;
        builder2.fullMode = true;

        ProbePreset radioStream = builder2.createPage(nodeKey);

        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.source = ModeTable.create(gSettings.height, gSettings.width, 32);
        CaptureOptions options = new CaptureOptions();
        options.rows = 2;
        options.cols = 3;
        options.mode = 1;
        options.configure(true, 24);
        options.enabled = true;
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        // 0 here, against 1 in the standard profile.
        imageProcessor.scanConverter = new DelayScheduler(0);

        radioStream.pipeline = imageProcessor;

        return radioStream;

    }

    /**
     * Used for the DEFAULT mode of the single-mode channel. It is the only profile that sets
     * txFrequency, fills two gain-table columns, activates a parent setting and sets a compounder.
     */
    public final ProbePreset buildProbeProfile(String nodeKey) {
        ProfileBuilder.GeneralSettings gSettings = new ProfileBuilder.GeneralSettings();
        gSettings.sampleRate = 100000;
        // The same 38.4 is passed to computeAngle and stored as txFrequency. Change both together.
        gSettings.angle = AngleMath.computeAngle(38.4f);
        gSettings.enabled = true;
        gSettings.txFrequency = 38.4f;
        gSettings.width = 128;
        gSettings.height = 512;


        // Again gains[i] = clockHz / ratios[i], from 4.0E7 / 2 = 2.0E7 down to 4.0E7 / 8 = 5.0E6.
        // These gains also feed the frs values built below.
        gSettings.gains[0] = 2.0E7f;
        gSettings.gains[1] = 1.0E7f;
        // 4.0E7 / 6 rounded to float gives 6666666.5.
        gSettings.gains[2] = 6666666.5f;
        gSettings.gains[3] = 5.0E6f;
        // Delays are 502 here, against 512 in the other two profiles.
        gSettings.delays[0] = 502;
        gSettings.delays[1] = 502;
        gSettings.delays[2] = 502;
        gSettings.delays[3] = 502;
        gSettings.scales[0] = 20.0f;
        gSettings.scales[1] = 40.0f;
        gSettings.scales[2] = 60.0f;
        gSettings.scales[3] = 80.0f;
        gSettings.clockHz = 4.0E7f;
        gSettings.ratios[0] = 2;
        gSettings.ratios[1] = 4;
        gSettings.ratios[2] = 6;
        gSettings.ratios[3] = 8;
        TableBuilder builder = new TableBuilder(5);
        System.arraycopy(builder.build(), 0, gSettings.grayMap, 0, 256);

        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        // This profile spans indices 0 to 2. The other two use 1 to 1.
        gainParam.startIndex = 0;
        gainParam.endIndex = 2;
        gainParam.primaryTable[0][0] = 6.0f;
        gainParam.primaryTable[0][1] = 15.0f;
        gainParam.primaryTable[1][0] = 9.0f;
        gainParam.primaryTable[1][1] = 20.0f;
        gainParam.primaryTable[2][0] = 12.0f;
        gainParam.primaryTable[2][1] = 25.0f;
        gainParam.primaryTable[3][0] = 15.0f;
        gainParam.primaryTable[3][1] = 30.0f;
        // tableCount matches the number of columns filled in each primaryTable and secondaryTable
        // row: two here and one in the other profiles.
        gainParam.tableCount = 2;
        gainParam.secondaryTable[0][0] = 4.0f;
        gainParam.secondaryTable[0][1] = 9.0f;
        gainParam.secondaryTable[1][0] = 9.0f;
        gainParam.secondaryTable[1][1] = 15.0f;
        gainParam.secondaryTable[2][0] = 9.0f;
        gainParam.secondaryTable[2][1] = 20.0f;
        gainParam.secondaryTable[3][0] = 12.0f;
        gainParam.secondaryTable[3][1] = 25.0f;
        gainParam.harmonicLow = 7.5f;
        gainParam.harmonicHigh = 10.0f;
        // variant equals the number of variantValues entries filled (0, 7, -7). The other
        // profiles use 1 with a single 0.
        gainParam.variant = 3;
        gainParam.variantValues[0] = 0;
        gainParam.variantValues[1] = 7;
        gainParam.variantValues[2] = -7;

        ProfileBuilder.BandParams bandParams = new ProfileBuilder.BandParams();
        bandParams.minIndex = 0;
        bandParams.levelCount = 4;
        bandParams.levels[0] = 6.0f;
        bandParams.levels[1] = 12.0f;
        bandParams.levels[2] = 20.0f;
        bandParams.levels[3] = 25.0f;
        bandParams.spacing = 10;
        bandParams.minSpacing = 16;
        // 512 * 3 = 1536, and 1536 / 7 = 219 with the fraction dropped.
        bandParams.midHeight = gSettings.height * 3 / 7;
        bandParams.maxSpacing = 16;
        bandParams.maxLimit = 64;
        bandParams.sampleCount = 4;
        bandParams.frequencies[0] = 1250;
        bandParams.frequencies[1] = 2000;
        bandParams.frequencies[2] = 3200;
        bandParams.frequencies[3] = 4000;
        bandParams.ratio = 5f;
        bandParams.tapCount = 16;
        // order is the number of offsets set (five). angles below carry the same five values, and
        // weightCount is 5 to match.
        bandParams.order = 5;
        bandParams.offsets[0] = 0;
        bandParams.offsets[1] = 7;
        bandParams.offsets[2] = 12;
        bandParams.offsets[3] = -7;
        bandParams.offsets[4] = -12;
        bandParams.sideCount = 4;
        // The thresholds repeat the levels above (6, 12, 20, 25). The other profiles also keep
        // these two arrays equal.
        bandParams.thresholds[0] = 6;
        bandParams.thresholds[1] = 12;
        bandParams.thresholds[2] = 20;
        bandParams.thresholds[3] = 25;
        // bandCount matches the eight bandFrequencies entries. The last four are twice the first four,
        // from 2500 = 2 * 1250 up to 8000 = 2 * 4000.
        bandParams.bandCount = 8;
        bandParams.bandFrequencies[0] = 1250;
        bandParams.bandFrequencies[1] = 2000;
        bandParams.bandFrequencies[2] = 3200;
        bandParams.bandFrequencies[3] = 4000;
        bandParams.bandFrequencies[4] = 2500;
        bandParams.bandFrequencies[5] = 4000;
        bandParams.bandFrequencies[6] = 6400;
        bandParams.bandFrequencies[7] = 8000;
        bandParams.bandDivider = 8;
        bandParams.gainScale = 5.0f;
        bandParams.weightCount = 5;
        bandParams.angles[0] = 0;
        bandParams.angles[1] = 7;
        bandParams.angles[2] = 12;
        bandParams.angles[3] = -7;
        bandParams.angles[4] = -12;
        bandParams.phaseCount = 3;
        bandParams.tones[0] = 255;
        bandParams.tones[1] = 128;
        bandParams.tones[2] = 64;
        // Both flags are true only in this profile.
        bandParams.enabledA = true;
        bandParams.enabledB = true;


        ProfileBuilder builder2 = new PageFactory();
        builder2.core = gSettings;
        builder2.flagB = true;
        builder2.shortSettings = gainParam;
        builder2.simpleMode = true;
        builder2.longSettings = bandParams;
        builder2.fullMode = true;
        ProbePreset radioStream = builder2.createPage(nodeKey);


        // probeSettings exists only after createPage, so this lookup must come after it. When the
        // COMPOUND node is missing or has no parent, nothing is activated.
        ScanNode settingNode = radioStream.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (settingNode != null && settingNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) settingNode.getParent()).setActive(true);
        }


        ImageProcessor imageProcessor = new ImageProcessor();
        imageProcessor.source = ModeTable.create(gSettings.height, gSettings.width, 32);
        CaptureOptions options = new CaptureOptions();
        // Only rows is set. configure, cols and enabled keep whatever CaptureOptions starts with.
        options.rows = 2;
        imageProcessor.sink = FilterAdapter.of(options);
        imageProcessor.camera = LensProcessor.of(options);
        imageProcessor.output = new FrameSplitter();
        imageProcessor.filter = new FrameEncoder();
        imageProcessor.scanConverter = new DelayScheduler(0);

        // The compounder holds a single FilterChain built from this profile's width, height,
        // sampleRate and angle.
        BeaconSet beaconSet = new BeaconSet();
        // The array has four entries to match the four gains. The loop bound is fixed at 4.
        float[] frs = new float[4];
        for (int i = 0; i < 4; i++) {
            // This is derived from the gains above, so it must run after they are set: 770000 /
            // 2.0E7 = 0.0385, then 0.077, about 0.1155 and 0.154.
            frs[i] = (float) (770000.0 / gSettings.gains[i]);
        }
        beaconSet.add(new FilterChain(gSettings.width, gSettings.height, gSettings.sampleRate, gSettings.angle, 7f, frs, 1.5f));
        imageProcessor.compounder = beaconSet;
        radioStream.pipeline = imageProcessor;

        return radioStream;

    }

    /**
     * Builds keys key.DEFAULT and key.BUILD_IN_PA. The standard preset goes under the first and
     * the low-power preset under the second.
     */
    public final ProbeChannel buildDualModeChannel(String transducerNodeKey) {
        String defaultKey = transducerNodeKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String probeKey = transducerNodeKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
        ProbePreset streamDefault = buildStandardProfile(defaultKey);
        ProbePreset streamProbe = buildLowPowerProfile(probeKey);
        SettingGroup groupA = streamDefault.probeSettings;
        SettingGroup groupB = streamProbe.probeSettings;

        List<ProbePreset> profiles = new ArrayList<>();
        profiles.add(streamDefault);
        profiles.add(streamProbe);
        // The presets are listed with the default first. The first flag is true here and false in
        // the single-mode channel.
        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(true, false, profiles, false);

        // Each preset's settings group is stored under the PresetKey that matches its mode.
        ItemGroup bufQualityGroup = new ItemGroup();
        bufQualityGroup.putStream(groupA, ItemGroup.PresetKey.DEFAULT.toString());
        bufQualityGroup.putStream(groupB, ItemGroup.PresetKey.BUILD_IN_PA.toString());

        buildInPaOption.addChild(bufQualityGroup);

        SettingGroup settings = SettingGroup.of(buildInPaOption);
        // The channel keeps the plain transducer key and both presets, default first.
        return new ProbeChannel(transducerNodeKey, settings, streamDefault, streamProbe);

    }

    /**
     * Builds one preset under nodeKey.DEFAULT from buildProbeProfile and wraps it the same way as
     * the dual-mode channel, with only one entry.
     */
    public final ProbeChannel buildSingleModeChannel(String nodeKey) {
        String streamKey = nodeKey + "." + ProbePreset.Mode.DEFAULT.toString();
        ProbePreset streamDefault = buildProbeProfile(streamKey);
        SettingGroup groupDefault = streamDefault.probeSettings;
        List<ProbePreset> streams = new ArrayList<>();
        streams.add(streamDefault);
        Settings2.BuildInPaOption buildInPaOption = new Settings2.BuildInPaOption(false, false, streams, false);
        ItemGroup bufQualityGroup = new ItemGroup();
        bufQualityGroup.putStream(groupDefault, ItemGroup.PresetKey.DEFAULT.toString());

        buildInPaOption.addChild(bufQualityGroup);
        SettingGroup settings = SettingGroup.of(buildInPaOption);
        // This ProbeChannel constructor takes a single preset, unlike the four-argument form used
        // for the dual-mode channel.
        return new ProbeChannel(nodeKey, settings, streamDefault);
    }

    // Returns +7 for value 129, -7 for value 131 and 0 otherwise.
    public static class OffsetCurve implements GainCurve {
        /**
         * createConnection installs this curve as the ConfigHolder gain curve. The result depends
         * only on value.
         */
        @Override
        public float gainAt(int index, int value) {
            if (value == 129) {
                return 7.0f;
            }

            if (value == 131) {
                return -7.0f;
            }

            // Every other value, including 130, negatives and 0, gives 0.
            return 0;
        }
    }

}
