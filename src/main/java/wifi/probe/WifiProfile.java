package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi device profile — channel configs and preset generation.
 */
public class WifiProfile extends ProbeBase {

    public WifiProfile(String probeName) {
        // For "ABC X1234", spaceIdx is 3, so id is "WAP234" (the space and the two characters
        // after it are skipped) and variant is 'X'. With no space, indexOf gives -1, so id
        // uses substring(2) and variant is the first character. Fewer than two characters after
        // the space makes substring throw StringIndexOutOfBoundsException.
        int spaceIdx = probeName.indexOf(" ");
        id = ("WAP" + probeName.substring(spaceIdx + 3)).toUpperCase();
        model = "SS-6H";
        variant = probeName.charAt(spaceIdx + 1);
        name = probeName;
        ProbeChannel ch = createGroup(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // channels must be filled before buildTree runs, because buildTree reads
        // channels.get(0).
        channels = new ArrayList<>();
        channels.add(ch);
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode modeNode = new ModeStates.NotifyingCount(false, false, channels, 0);
        ChannelSelector sel = new ChannelSelector();
        modeNode.addChild(sel);
        // Only the first channel is offered, as the TRANS_DEFAULT option.
        sel.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag flagNode = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiNode = new WifiChannels.WifiModule(
                true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));
        // Top-level order is the wifi module, then the flag node, then the mode node holding the
        // channel selector.
        return SettingGroup.of(wifiNode, flagNode, modeNode);
    }

    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession sess = new ScanSession(transport);
        // Each session gets new node objects from buildTree rather than the tree field, though
        // all are built over the same channels list.
        sess.setNodeTree(NodeRegistry.fromTree(buildTree()));
        ConfigHolder holder = ConfigHolder.create();
        holder.gainCurve = new LevelMapper();
        sess.setDataHandler(holder);
        sess.setState(this);
        return sess;
    }

    @Override
    public Transport createTransport() {
        ProbeSession session = new ProbeSession();
        // The returned session carries an Ss6hProfile socket, matching the "SS-6H" model set in
        // the constructor.
        session.attachSocket(new Ss6hProfile());
        return session;
    }

    /**
     * Create a probe channel group with two presets.
     */
    public ProbeChannel createGroup(String chName) {
        // Keys are chName plus the radio mode; the primary preset uses DEFAULT and the secondary
        // BUILD_IN_PA, matching the PresetKey options added below.
        String primaryKey = chName + "." + ProbePreset.Mode.DEFAULT.toString();
        String secondaryKey = chName + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset primary = buildPrimaryProfile(primaryKey);
        ProbePreset secondary = buildSecondaryProfile(secondaryKey);

        SettingGroup primaryCfg = primary.probeSettings;
        SettingGroup secondaryCfg = secondary.probeSettings;

        // The list keeps primary before secondary, the same order used for the preset options and
        // the ProbeChannel constructor.
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(primary);
        presets.add(secondary);

        ScanNode modeNode = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup presetNode = new ItemGroup();
        presetNode.putStream(primaryCfg, ItemGroup.PresetKey.DEFAULT.toString());
        presetNode.putStream(secondaryCfg, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        modeNode.addChild(presetNode);

        SettingGroup groupCfg = SettingGroup.of(modeNode);
        return new ProbeChannel(chName, groupCfg, primary, secondary);
    }

    public ProbePreset buildPrimaryProfile(String profileName) {
        // General
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sampleRate = 60f;
        gen.angle = (float) (Math.PI / 3);
        gen.enabled = false;
        gen.width = 128;
        gen.height = 512;
        // Each gain equals clockHz divided by the ratio at the same index, e.g. 40e6
        // / 9 = 4.4444445E06 and 40e6 / 31 = 1.2903226E06; change a ratio and its gain
        // together.
        gen.gains[0] = 4.4444445E06F;
        gen.gains[1] = 3.3333332E06F;
        gen.gains[2] = 2.8571428E06F;
        gen.gains[3] = 2.5E06F;
        gen.gains[4] = 2E06F;
        gen.gains[5] = 1.6666666E06F;
        gen.gains[6] = 1.4285714E06F;
        gen.gains[7] = 1.2903226E06F;
        gen.delays[0] = 512;
        gen.delays[1] = 512;
        gen.delays[2] = 512;
        gen.delays[3] = 512;
        gen.delays[4] = 512;
        gen.delays[5] = 512;
        gen.delays[6] = 512;
        gen.delays[7] = 512;
        // Each scale is ten times the ratio at the same index, e.g. 9 gives 90 and 31 gives
        // 310.
        gen.scales[0] = 90f;
        gen.scales[1] = 120f;
        gen.scales[2] = 140f;
        gen.scales[3] = 160f;
        gen.scales[4] = 200f;
        gen.scales[5] = 240f;
        gen.scales[6] = 280f;
        gen.scales[7] = 310f;
        gen.clockHz = 40000000f;
        gen.ratios[0] = 9;
        gen.ratios[1] = 12;
        gen.ratios[2] = 14;
        gen.ratios[3] = 16;
        gen.ratios[4] = 20;
        gen.ratios[5] = 24;
        gen.ratios[6] = 28;
        gen.ratios[7] = 31;
        gen.grayMap = new TableBuilder(5).build();

        // Gain
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        // These gain points equal levels and thresholds below, 40/60/80/100; keep the three lists
        // in step.
        gp.primaryTable[0][0] = 40f;
        gp.primaryTable[1][0] = 60f;
        gp.primaryTable[2][0] = 80f;
        gp.primaryTable[3][0] = 100f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 40f;
        gp.secondaryTable[1][0] = 60f;
        gp.secondaryTable[2][0] = 80f;
        gp.secondaryTable[3][0] = 100f;
        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 5.0f;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = -7;
        gp.variantValues[2] = 7;

        // Band
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 40.0f;
        bp.levels[1] = 60.0f;
        bp.levels[2] = 80.0f;
        bp.levels[3] = 100.0f;
        bp.spacing = 20;
        bp.minSpacing = 16;
        // Integer arithmetic truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        bp.midHeight = gen.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.frequencies[0] = 1250;
        bp.frequencies[1] = 1600;
        bp.frequencies[2] = 2000;
        bp.frequencies[3] = 2500;
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 1;
        bp.offsets[0] = 0;
        bp.sideCount = 4;
        bp.thresholds[0] = 40;
        bp.thresholds[1] = 60;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 100;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2000;
        bp.bandFrequencies[3] = 2500;
        bp.bandDivider = 8;
        bp.gainScale = 2.5f;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = false;
        bp.enabledB = false;

        // Assemble
        PageFactory pf = new PageFactory();
        pf.core = gen;
        pf.flagB = true;
        pf.shortSettings = gp;
        pf.simpleMode = true;
        pf.longSettings = bp;
        pf.fullMode = true;
        ProbePreset profile = pf.createPage(profileName);

        // activate the compound node in the profile's probe settings
        ConfigNode compNode = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compNode != null && compNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compNode.getParent()).setActive(true);
        }

        ImageProcessor proc = new ImageRenderer();
        // The table is sized from the same height and width, 512 by 128, so changing
        // either above changes it too.
        proc.source = ModeTable.create(gen.height, gen.width, 32);
        CaptureOptions capOpts = new CaptureOptions();
        capOpts.rows = 2;
        capOpts.cols = 2;
        // Compensation is off here; -1 goes with the disabled flag, whereas the secondary profile
        // passes true with 24.
        capOpts.configure(false, -1);
        capOpts.enabled = false;
        proc.sink = FilterAdapter.of(capOpts);
        proc.camera = LensProcessor.of(capOpts);
        proc.output = new FrameSplitter();
        proc.filter = new CustomByteCodec();
        proc.scanConverter = new DelayScheduler(1);
        profile.pipeline = proc;

        return profile;
    }

    public ProbePreset buildSecondaryProfile(String profileName) {
        // General
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sampleRate = 0f;
        gen.angle = (float) (4.0 * Math.PI / 9.0);
        gen.enabled = false;
        gen.width = 128;
        gen.height = 512;
        // As in the primary profile, each gain is clockHz over the matching ratio,
        // e.g. 40e6 / 11 = 3.6363638E06 and 40e6 / 19 = 2.1052632E06.
        gen.gains[0] = 4.4444445E06F;
        gen.gains[1] = 4E06F;
        gen.gains[2] = 3.6363638E06F;
        gen.gains[3] = 3.3333332E06F;
        gen.gains[4] = 2.8571428E06F;
        gen.gains[5] = 2.5E06F;
        gen.gains[6] = 2.1052632E06F;
        gen.gains[7] = 2E06F;
        gen.delays[0] = 512;
        gen.delays[1] = 512;
        gen.delays[2] = 512;
        gen.delays[3] = 512;
        gen.delays[4] = 512;
        gen.delays[5] = 512;
        gen.delays[6] = 512;
        gen.delays[7] = 512;
        // Each scale is ten times the matching ratio, e.g. 19 gives 190.
        gen.scales[0] = 90f;
        gen.scales[1] = 100f;
        gen.scales[2] = 110f;
        gen.scales[3] = 120f;
        gen.scales[4] = 140f;
        gen.scales[5] = 160f;
        gen.scales[6] = 190f;
        gen.scales[7] = 200f;
        gen.clockHz = 40000000f;
        gen.ratios[0] = 9;
        gen.ratios[1] = 10;
        gen.ratios[2] = 11;
        gen.ratios[3] = 12;
        gen.ratios[4] = 14;
        gen.ratios[5] = 16;
        gen.ratios[6] = 19;
        gen.ratios[7] = 20;
        gen.grayMap = new TableBuilder(5).build();

        // Gain
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.startIndex = 1;
        gp.endIndex = 1;
        // These gain points equal levels and thresholds below, 50/50/80/80; keep the three lists in
        // step.
        gp.primaryTable[0][0] = 50f;
        gp.primaryTable[1][0] = 50f;
        gp.primaryTable[2][0] = 80f;
        gp.primaryTable[3][0] = 80f;
        gp.tableCount = 1;
        gp.secondaryTable[0][0] = 50f;
        gp.secondaryTable[1][0] = 50f;
        gp.secondaryTable[2][0] = 80f;
        gp.secondaryTable[3][0] = 80f;
        gp.harmonicLow = 3.2f;
        gp.harmonicHigh = 5.0f;
        gp.variant = 3;
        gp.variantValues[0] = 0;
        gp.variantValues[1] = -7;
        gp.variantValues[2] = 7;

        // Band
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.minIndex = 1;
        bp.levelCount = 4;
        bp.levels[0] = 50.0f;
        bp.levels[1] = 50.0f;
        bp.levels[2] = 80.0f;
        bp.levels[3] = 80.0f;
        bp.spacing = 20;
        bp.minSpacing = 16;
        bp.midHeight = gen.height * 2 / 5;
        bp.maxSpacing = 16;
        bp.maxLimit = 64;
        bp.sampleCount = 4;
        bp.frequencies[0] = 2250;
        bp.frequencies[1] = 3200;
        bp.frequencies[2] = 4000;
        bp.frequencies[3] = 5000;
        bp.ratio = 2.5f;
        bp.tapCount = 16;
        bp.order = 1;
        bp.offsets[0] = 0;
        bp.sideCount = 4;
        bp.thresholds[0] = 50;
        bp.thresholds[1] = 50;
        bp.thresholds[2] = 80;
        bp.thresholds[3] = 80;
        bp.bandCount = 4;
        bp.bandFrequencies[0] = 2000;
        bp.bandFrequencies[1] = 2500;
        bp.bandFrequencies[2] = 3200;
        bp.bandFrequencies[3] = 4000;
        bp.bandDivider = 8;
        bp.gainScale = 2.5f;
        bp.weightCount = 1;
        bp.angles[0] = 0;
        bp.phaseCount = 3;
        bp.tones[0] = 255;
        bp.tones[1] = 128;
        bp.tones[2] = 64;
        bp.enabledA = false;
        bp.enabledB = false;

        PageFactory pf = new PageFactory();
        pf.core = gen;
        pf.flagB = true;
        pf.shortSettings = gp;
        pf.simpleMode = true;
        pf.longSettings = bp;
        pf.fullMode = true;
        ProbePreset profile = pf.createPage(profileName);

        ImageProcessor proc = new ImageRenderer();
        proc.source = ModeTable.create(gen.height, gen.width, 32);
        CaptureOptions capOpts = new CaptureOptions();
        capOpts.rows = 2;
        // Differs from the primary pipeline: cols 3 instead of 2, mode 1, compensation on
        // with 24, enabled on, and DelayScheduler(0) instead of 1.
        capOpts.cols = 3;
        capOpts.mode = 1;
        capOpts.configure(true, 24);
        capOpts.enabled = true;
        proc.sink = FilterAdapter.of(capOpts);
        proc.camera = LensProcessor.of(capOpts);
        proc.output = new FrameSplitter();
        proc.filter = new CustomByteCodec();
        proc.scanConverter = new DelayScheduler(0);
        profile.pipeline = proc;

        return profile;
    }

    public static class LevelMapper implements GainCurve {
        @Override
        public float gainAt(int line, int sample) {
            if (sample == 129) return 7.0f;
            if (sample == 131) return -7.0f;
            return 0.0f;
        }
    }

    public static class CustomByteCodec extends ByteSource {
        @Override
        public byte[] buildPacket(ScanSession session, int index) {
            byte[] frame = super.buildPacket(session, index);
            return frame;
        }
    }

}
