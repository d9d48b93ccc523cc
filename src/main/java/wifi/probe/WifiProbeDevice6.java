/*
 * Describes one wifi probe device: the constructor derives an id and variant from the device name,
 * builds two transport channels, and then builds a settings tree over them. The first channel
 * holds two presets from buildProfileA and buildProfileB under one item group, and the second
 * holds one compound preset from buildProfileC. Each buildProfile method fills general, gain and
 * band parameter blocks, hands them to a PageFactory to create the preset, and then attaches an
 * image pipeline whose source, capture sink and scheduler differ per profile. createConnection
 * wraps a given transport in a ScanSession with a fresh tree and the ChannelGainCurve, and
 * createTransport supplies a new ProbeConnection2.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WifiProbeDevice6 extends ProbeBase {

    /**
     * Assigns id, model, variant and name, then the channel list, then the tree, and each step
     * relies on fields set by the steps before it.
     */
    public WifiProbeDevice6(String name) {
        // The id and variant are taken from the text after the first space
        int dashIdx = name.indexOf(" ");
        // The character right after the first space becomes the variant, the next character is
        // skipped, and the rest forms the id. For example, "ab cdEF" gives variant 'c' and id
        // "WXPEF". With no space, indexOf returns -1, so the variant is the first character and
        // the id starts at index 2. A name shorter than the space index plus three throws
        // StringIndexOutOfBoundsException.
        this.id      = ("WXP" + name.substring(dashIdx + 3)).toUpperCase();
        this.model   = "SX-1CH";
        this.variant = name.charAt(dashIdx + 1);
        this.name    = name;

        // getId() is read here, so this.id must already be assigned above. The two keys differ
        // only in their transport suffix, and each becomes the base name of one channel and the
        // prefix of its preset names.
        String baseKeyA = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
        String baseKeyB = ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        // The dual set is built from profiles A and B under baseKeyA, and the single set from
        // profile C under baseKeyB. All three presets are built during construction.
        ProbeChannel psDualA   = this.createDualProfileSet(baseKeyA);
        ProbeChannel singleSet = this.createSingleProfileSet(baseKeyB);

        // Order matters here. buildTree takes channel 0 as TRANS_A and channel 1 as TRANS_B,
        // so the dual set must be added before the single set.
        this.channels = new ArrayList<>();
        this.channels.add(psDualA);
        this.channels.add(singleSet);

        // This call must stay last, because buildTree reads this.channels and this.name, both
        // assigned above.
        this.tree = this.buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        // The transducer option gets the same channel list the constructor filled, and the
        // selector hung under it maps each channel's settings to a channel type.
        ScanNode tdGroup  = new Settings2.TransducerOption(false, true, this.channels, 0);
        ChannelSelector selector = new ChannelSelector();
        tdGroup.addChild(selector);

        // Both reads depend on the constructor's add order. With fewer than two channels in the
        // list, get(1) throws IndexOutOfBoundsException.
        SettingGroup setA = this.channels.get(0).settings;
        SettingGroup setB = this.channels.get(1).settings;
        selector.putStream(setA, ChannelSelector.ChannelType.TRANS_A.toString());
        selector.putStream(setB, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption liveMode = new Settings2.LiveOption(true, true, false);
        // The root holds three children in this order: the wifi module node tagged from the full
        // device name, the live option, and the transducer group with its selector.
        SettingGroup root = SettingGroup.of(
                new WifiChannels.WifiModule(true, false,
                        ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                        ProbeBase.probeTag(name)),
                liveMode,
                tdGroup
        );
        return root;
    }

    @Override
    public BaseDevice createConnection(Transport source) {
        // The session wraps the transport passed in, so each connection gets its own ScanSession.
        ScanSession rd = new ScanSession(source);
        // buildTree is called again so the renderer gets a freshly built tree rather than
        // this.tree.
        rd.setNodeTree(NodeRegistry.fromTree(this.buildTree()));
        // The data handler carries the ChannelGainCurve defined below, so the session's gain
        // lookups go through gainAt.
        ConfigHolder imgProc = ConfigHolder.create();
        imgProc.gainCurve = new ChannelGainCurve();
        rd.setDataHandler(imgProc);
        // Links the session back to this device object as its state.
        rd.setState(this);
        return rd;
    }

    @Override
    public Transport createTransport() {
        // Returns a new ProbeConnection2 on each call and keeps no reference to it.
        return new ProbeConnection2();
    }

    // Returns an offset for control codes 129 and 131 when the index is 1
    public static class ChannelGainCurve implements GainCurve {
        @Override
        public float gainAt(int index, int code) {
            // Any other index, or index 1 with any code other than 129 and 131, falls through to
            // 0.0. For example, gainAt(1, 129) is 7.0, gainAt(0, 129) is 0.0 and gainAt(1, 130) is
            // 0.0.
            if (index == 1) {
                if (code == 129) return 7.0f;
                if (code == 131) return -7.0f;
            }
            return 0.0f;
        }
    }

    /**
     * Builds the preset for the default mode of the first channel: one imaging mode, capture
     * turned off, and delay scheduler 0.
     */
    public ProbePreset buildProfileA(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 60;
        // 1.0471976 is π/3 in float, so 60 degrees if read as radians. Profile B uses 1.3962634,
        // which is 80 degrees.
        gs.angle = 1.0471976f;
        gs.enabled = false;
        gs.width = 128;
        gs.height = 512;
        // Each gain is clockHz divided by the ratio at the same index: 40000000 / 9 ≈
        // 4.4444445E6, / 16 = 2500000, / 24 ≈ 1.6666666E6 and / 31 ≈ 1.2903226E6. Changing a ratio
        // or clockHz means recomputing the matching gain.
        gs.gains[0] = 4.4444445E6f;
        gs.gains[1] = 2500000;
        gs.gains[2] = 1.6666666E6f;
        gs.gains[3] = 1.2903226E6f;
        gs.delays[0] = 512; gs.delays[1] = 512; gs.delays[2] = 512; gs.delays[3] = 512;
        gs.scales[0] = 90; gs.scales[1] = 160; gs.scales[2] = 240; gs.scales[3] = 305;
        gs.clockHz = 40000000;
        gs.ratios[0] = 9; gs.ratios[1] = 16; gs.ratios[2] = 24; gs.ratios[3] = 31;
        // Each profile builds its own gray map from a new TableBuilder(5), so no table is shared
        // between presets.
        gs.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 20; gp.primaryTable[1][0] = 50; gp.primaryTable[2][0] = 70; gp.primaryTable[3][0] = 100;
        // tableCount 1 matches the single column [0] filled in both tables, four rows each.
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 40; gp.secondaryTable[1][0] = 60; gp.secondaryTable[2][0] = 80; gp.secondaryTable[3][0] = 100;
        gp.variant = 1;
        gp.variantValues[0] = 0;
        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 4f;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.minIndex = 1;
        bd.levelCount = 4;
        bd.levels[0] = 30; bd.levels[1] = 50; bd.levels[2] = 70; bd.levels[3] = 100;
        bd.spacing = 20;
        bd.minSpacing = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204, with the fraction dropped.
        // Profile C uses height / 2 = 256 instead.
        bd.midHeight = gs.height * 2 / 5;
        bd.maxSpacing = 16;
        bd.maxLimit = 64;
        bd.sampleCount = 4;
        bd.frequencies[0] = 1250; bd.frequencies[1] = 1600; bd.frequencies[2] = 2500; bd.frequencies[3] = 3200;
        bd.ratio = 2.5f;
        bd.tapCount = 16;
        bd.order = 1;
        bd.offsets[0] = 0;
        bd.sideCount = 4;
        bd.thresholds[0] = 30; bd.thresholds[1] = 50; bd.thresholds[2] = 70; bd.thresholds[3] = 100;
        bd.bandCount = 4;
        bd.bandFrequencies[0] = 1250; bd.bandFrequencies[1] = 1600; bd.bandFrequencies[2] = 2000; bd.bandFrequencies[3] = 2500;
        bd.bandDivider = 8;
        bd.gainScale = 2.5f;
        bd.weightCount = 1;
        bd.angles[0] = 0;
        bd.phaseCount = 3;
        bd.tones[0] = 255; bd.tones[1] = 128; bd.tones[2] = 64;
        bd.enabledA = true;
        bd.enabledB = true;

        // All builder fields must be assigned before createPage, which reads them to make the
        // preset. Profile A sets no extraSettings and leaves omitBase unset.
        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bd;
        builder.fullMode = true;

        // The preset's pipeline is attached after createPage returns, so the page is created
        // without it.
        ProbePreset preset = builder.createPage(presetName);

        ImageProcessor pipeline = new ImageProcessor();
        // A single-mode source of 512 rows, 128 columns and 32, unlike the five-mode table built
        // in profile C.
        pipeline.source = ModeTable.create(gs.height, gs.width, 32);
        CaptureOptions sink  = new CaptureOptions();
        sink.rows = 2;
        sink.cols = 2;
        // Capture is configured with false and -1 and then disabled, the same as in profile C.
        sink.configure(false, -1);
        sink.enabled = false;
        // The same CaptureOptions object is wrapped by both the filter adapter and the lens
        // processor, so a later change to sink shows up through both.
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    /**
     * Builds the preset for the built-in PA mode of the first channel. It differs from profile A
     * mainly in the angle, zero sample rate, the ratios and the enabled capture sink.
     */
    public ProbePreset buildProfileB(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 0;
        gs.angle = 1.3962634f;
        gs.enabled = false;
        gs.width = 128;
        gs.height = 512;
        // Same rule as profile A: 40000000 divided by ratios 9, 12, 16 and 20.
        gs.gains[0] = 4.4444445E6f;
        gs.gains[1] = 3.3333332E6f;
        gs.gains[2] = 2500000;
        gs.gains[3] = 2000000;
        gs.delays[0] = 512; gs.delays[1] = 512; gs.delays[2] = 512; gs.delays[3] = 512;
        gs.scales[0] = 90; gs.scales[1] = 120; gs.scales[2] = 160; gs.scales[3] = 200;
        gs.clockHz = 40000000;
        gs.ratios[0] = 9; gs.ratios[1] = 12; gs.ratios[2] = 16; gs.ratios[3] = 20;
        gs.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        // Rows come in equal pairs, 50, 50, 80, 80, and the secondary table, levels and thresholds
        // below repeat the same four values.
        gp.primaryTable[0][0] = 50; gp.primaryTable[1][0] = 50; gp.primaryTable[2][0] = 80; gp.primaryTable[3][0] = 80;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 50; gp.secondaryTable[1][0] = 50; gp.secondaryTable[2][0] = 80; gp.secondaryTable[3][0] = 80;
        gp.variant = 1;
        gp.variantValues[0] = 0;
        gp.harmonicLow = 4f;
        gp.harmonicHigh = 4f;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.minIndex = 1;
        bd.levelCount = 4;
        bd.levels[0] = 50; bd.levels[1] = 50; bd.levels[2] = 80; bd.levels[3] = 80;
        bd.spacing = 20;
        bd.minSpacing = 16;
        bd.midHeight = gs.height * 2 / 5;
        bd.maxSpacing = 16;
        bd.maxLimit = 64;
        bd.sampleCount = 4;
        // Both frequency lists are higher here than in profile A: 1600 to 4000 against 1250 to
        // 3200.
        bd.frequencies[0] = 1600; bd.frequencies[1] = 2000; bd.frequencies[2] = 3200; bd.frequencies[3] = 4000;
        bd.ratio = 2.5f;
        bd.tapCount = 16;
        bd.order = 1;
        bd.offsets[0] = 0;
        bd.sideCount = 4;
        bd.thresholds[0] = 50; bd.thresholds[1] = 50; bd.thresholds[2] = 80; bd.thresholds[3] = 80;
        bd.bandCount = 4;
        bd.bandFrequencies[0] = 2000; bd.bandFrequencies[1] = 2500; bd.bandFrequencies[2] = 3200; bd.bandFrequencies[3] = 4000;
        bd.bandDivider = 8;
        bd.gainScale = 2.5f;
        bd.weightCount = 1;
        bd.angles[0] = 0;
        bd.phaseCount = 3;
        bd.tones[0] = 255; bd.tones[1] = 128; bd.tones[2] = 64;
        bd.enabledA = true;
        bd.enabledB = true;

        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bd;
        builder.fullMode = true;

        ProbePreset preset = builder.createPage(presetName);

        // Apart from the capture settings, the pipeline matches profile A's, with one mode from
        // ModeTable.create and delay scheduler 0.
        ImageProcessor pipeline = new ImageProcessor();
        pipeline.source = ModeTable.create(gs.height, gs.width, 32);
        CaptureOptions sink = new CaptureOptions();
        sink.rows = 2;
        sink.cols = 3;
        sink.mode = 1;
        // Unlike profiles A and C, capture here is configured with true and 24 and left enabled,
        // with cols 3 and mode 1.
        sink.configure(true, 24);
        sink.enabled = true;
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        pipeline.scanConverter = new DelayScheduler(0);
        preset.pipeline = pipeline;
        return preset;
    }

    // Compound preset with five imaging modes
    public ProbePreset buildProfileC(String presetName) {
        ProfileBuilder.GeneralSettings gs = new ProfileBuilder.GeneralSettings();
        gs.sampleRate = 100000;
        // The angle is computed from 38.4 by AngleMath rather than given as a literal, and the
        // same 38.4 is stored as txFrequency.
        gs.angle = AngleMath.computeAngle(38.4f);
        gs.enabled = true;
        gs.txFrequency = 38.4f;
        gs.width = 128;
        gs.height = 512;
        // 40000000 divided by ratios 2, 4, 6 and 10.
        gs.gains[0] = 20000000;
        gs.gains[1] = 10000000;
        gs.gains[2] = 6.6666665E6f;
        gs.gains[3] = 4000000;
        gs.delays[0] = 502; gs.delays[1] = 502; gs.delays[2] = 502; gs.delays[3] = 502;
        gs.scales[0] = 20; gs.scales[1] = 40; gs.scales[2] = 60; gs.scales[3] = 100;
        gs.clockHz = 40000000;
        gs.ratios[0] = 2; gs.ratios[1] = 4; gs.ratios[2] = 6; gs.ratios[3] = 10;
        gs.grayMap = new TableBuilder(5).build();

        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        // Gain starts at index 0 here, while profiles A and B use start and end index 1.
        gp.startIndex = 0;
        gp.endIndex = 1;
        gp.primaryTable[0][0] = 6; gp.primaryTable[1][0] = 12; gp.primaryTable[2][0] = 20; gp.primaryTable[3][0] = 25;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 6; gp.secondaryTable[1][0] = 12; gp.secondaryTable[2][0] = 20; gp.secondaryTable[3][0] = 25;
        gp.harmonicLow = 7.5f;
        gp.harmonicHigh = 10f;
        // variant 3, one for each variantValues entry filled below. Profiles A and B use 1
        // with a single entry.
        gp.variant = 3;
        gp.variantValues[0] = 0; gp.variantValues[1] = 7; gp.variantValues[2] = -7;

        ProfileBuilder.BandParams bd = new ProfileBuilder.BandParams();
        bd.minIndex = 0;
        bd.levelCount = 4;
        bd.levels[0] = 6; bd.levels[1] = 12; bd.levels[2] = 20; bd.levels[3] = 25;
        bd.spacing = 10;
        bd.minSpacing = 16;
        bd.midHeight = gs.height / 2;
        bd.maxSpacing = 16;
        bd.maxLimit = 64;
        bd.sampleCount = 4;
        bd.frequencies[0] = 1250; bd.frequencies[1] = 2000; bd.frequencies[2] = 3200; bd.frequencies[3] = 4000;
        // The four ratio choices hold the same values as the four weights set below. Changing one
        // list without the other makes them differ.
        bd.ratioChoiceCount = 4;
        bd.ratioChoices[0] = 5; bd.ratioChoices[1] = 5; bd.ratioChoices[2] = 5; bd.ratioChoices[3] = 4.4444447f;
        bd.tapCount = 16;
        // order 5 matches the five offsets, weightCount 5 matches the five angles, and bandCount 8
        // matches the eight bandFrequencies. Profiles A and B use 1, 1 and 4.
        bd.order = 5;
        bd.offsets[0] = 0; bd.offsets[1] = 7; bd.offsets[2] = 12; bd.offsets[3] = -7; bd.offsets[4] = -12;
        bd.sideCount = 4;
        bd.thresholds[0] = 6; bd.thresholds[1] = 12; bd.thresholds[2] = 20; bd.thresholds[3] = 25;
        bd.bandCount = 8;
        bd.bandFrequencies[0] = 1250; bd.bandFrequencies[1] = 2000; bd.bandFrequencies[2] = 3200; bd.bandFrequencies[3] = 4000;
        bd.bandFrequencies[4] = 2500; bd.bandFrequencies[5] = 4000; bd.bandFrequencies[6] = 6400; bd.bandFrequencies[7] = 8000;
        bd.bandDivider = 8;
        bd.gainScale = 6.6666665f;
        // gainCount 4 covers weights[0..3], while weightCount 5 matches the five angles.
        bd.gainCount = 4;
        bd.weights[0] = 5; bd.weights[1] = 5; bd.weights[2] = 5; bd.weights[3] = 4.4444447f;
        bd.weightCount = 5;
        bd.angles[0] = 0; bd.angles[1] = 7; bd.angles[2] = 12; bd.angles[3] = -7; bd.angles[4] = -12;
        bd.phaseCount = 3;
        bd.tones[0] = 255; bd.tones[1] = 128; bd.tones[2] = 64;
        bd.enabledA = true;
        bd.enabledB = true;

        // Profile C is the only one to pass buffer parameters. bf.a also sizes roiBM below.
        ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
        bf.a = 256;
        bf.b = 128;
        bf.c = 32;
        bf.d = 128;
        bf.e = 32;

        ProfileBuilder builder = new PageFactory();
        builder.core = gs;
        builder.flagB = true;
        builder.shortSettings = gp;
        builder.simpleMode = true;
        builder.longSettings = bd;
        builder.fullMode = true;
        builder.extraSettings = bf;
        // extraSettings and omitBase are set only for this profile and are read by createPage with
        // the other fields.
        builder.omitBase = true;

        ProbePreset preset = builder.createPage(presetName);

        // Looks up the compound setting in the new preset by its key. If it is absent or has no
        // parent, activation is skipped. If the parent is not a FlagArraySetting, the cast throws
        // ClassCastException.
        ScanNode compoundNode = preset.probeSettings.settings.get(
                ConfigNode.ImageFeature.COMPOUND.toString());
        if (compoundNode != null && compoundNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compoundNode.getParent()).setActive(true);
        }

        ImageProcessor pipeline = new ImageProcessor();
        // A five-mode table is built by hand here, instead of the single mode from
        // ModeTable.create used in profiles A and B.
        ModeTable modes = new ModeTable();
        // B and BM use a fixed 256 and 0, while the other three modes use gs.width and 32. Keep
        // this 256 in step with bf.a, which sizes roiBM below.
        modes.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gs.height, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gs.height, 256, 0);
        modes.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gs.height, gs.width, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gs.height, gs.width, 32);
        modes.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gs.height, gs.width, 32);
        pipeline.source = modes;
        CaptureOptions sink = new CaptureOptions();
        sink.rows = 2;
        sink.cols = 2;
        sink.configure(false, -1);
        sink.enabled = false;
        pipeline.sink    = FilterAdapter.of(sink);
        pipeline.camera = LensProcessor.of(sink);
        pipeline.output = new FrameSplitter();
        pipeline.filter = new ControlPacketBuilder();
        // Delay scheduler 1, where profiles A and B use 0.
        pipeline.scanConverter = new DelayScheduler(1);

        // The compounder is set only in this profile, so only presets from profile C carry a
        // BeaconSet.
        BeaconSet compound = new BeaconSet();
        float[] cfreqs = new float[4];
        // The division is done in double and then narrowed to float. With gains 20000000,
        // 10000000, 6.6666665E6 and 4000000 this gives about 0.0385, 0.077, 0.1155 and 0.1925. All
        // four entries are read, so gains[0..3] must be filled first.
        for (int i = 0; i < 4; i++) cfreqs[i] = (float)(770000.0 / gs.gains[i]);
        // Arguments in order: width 128, height 512, sample rate 100000, the computed angle, 7,
        // cfreqs and 1. roiBM differs only in its width.
        FilterChain roiB = new FilterChain(
                gs.width, gs.height, gs.sampleRate, gs.angle, 7, cfreqs, 1);
        // roiB is sized by gs.width (128), while roiBM is sized by bf.a (256). That 256
        // matches the width given to MODE_B and MODE_BM in the mode table, and roiBM is mapped to
        // exactly those two modes. roiB is the entry added without a mode.
        FilterChain roiBM = new FilterChain(
                bf.a, gs.height, gs.sampleRate, gs.angle, 7, cfreqs, 1);
        // roiB is added without a mode, while roiBM is put once for each mode key. The same roiBM
        // object is stored under both MODE_B and MODE_BM.
        compound.add(roiB);
        compound.put(roiBM, ConfigNode.ImagingMode.MODE_B.toString());
        compound.put(roiBM, ConfigNode.ImagingMode.MODE_BM.toString());
        pipeline.compounder = compound;

        preset.pipeline = pipeline;
        return preset;
    }

    // Two presets: default and built-in PA
    public ProbeChannel createDualProfileSet(String baseName) {
        String modeDefault = baseName + "." + ProbePreset.Mode.DEFAULT.toString();
        String modePa      = baseName + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset presetDefault = buildProfileA(modeDefault);
        ProbePreset presetPa      = buildProfileB(modePa);

        SettingGroup sgDefault = presetDefault.probeSettings;
        SettingGroup sgPa      = presetPa.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(presetDefault);
        presets.add(presetPa);
        // The first flag is true here and false in the single set, and this option receives both
        // presets in the order default, then PA.
        ScanNode pa = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        // Each preset's settings are keyed by a PresetKey whose name matches the mode used in its
        // preset name.
        itemGroup.putStream(sgDefault, ItemGroup.PresetKey.DEFAULT.toString());
        itemGroup.putStream(sgPa, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        pa.addChild(itemGroup);

        SettingGroup root = SettingGroup.of(pa);
        // The channel gets the root group and both presets, with default first, mirroring the
        // order of the list above.
        return new ProbeChannel(baseName, root, presetDefault, presetPa);
    }

    // A single default preset
    public ProbeChannel createSingleProfileSet(String baseName) {
        // String concatenation calls the enum's toString implicitly, so the name has the same form
        // as the explicit toString() calls in createDualProfileSet.
        ProbePreset presetDefault = buildProfileC(baseName + "." + ProbePreset.Mode.DEFAULT);
        SettingGroup sgDefault = presetDefault.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(presetDefault);
        // Same layout as the dual set, but with one preset and the first flag false.
        ScanNode pa = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemGroup = new ItemGroup();
        itemGroup.putStream(sgDefault, ItemGroup.PresetKey.DEFAULT.toString());
        pa.addChild(itemGroup);

        SettingGroup root = SettingGroup.of(pa);
        // This three-argument ProbeChannel constructor takes only the default preset, so this
        // channel has no PA preset.
        return new ProbeChannel(baseName, root, presetDefault);
    }
}
