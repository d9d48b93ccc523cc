package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

/**
 * WiFi device profile — channel configs and preset generation.
 */
public class WifiProfile extends ProbeBase {

    public WifiProfile(String probeName) {
        // For "ABC X1234", spaceIdx is 3, so ssid is "WAP234" (the space and the two characters
        // after it are skipped) and suffixCode is 'X'. With no space, indexOf gives -1, so ssid
        // uses substring(2) and suffixCode is the first character. Fewer than two characters after
        // the space makes substring throw StringIndexOutOfBoundsException.
        int spaceIdx = probeName.indexOf(" ");
        ssid = ("WAP" + probeName.substring(spaceIdx + 3)).toUpperCase();
        model = "SS-6H";
        suffixCode = probeName.charAt(spaceIdx + 1);
        deviceName = probeName;
        ProbeChannel ch = createGroup(ProbeBase.ProbeType.PROBE_USB.toString() + "." + getProbeCode() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // sessions must be filled before buildConfig runs, because buildConfig reads
        // sessions.get(0).
        sessions = new ArrayList<>();
        sessions.add(ch);
        config = buildConfig();
    }

    @Override
    public SettingGroup buildConfig() {
        ConfigNode modeNode = new ModeStates.NotifyingCount(false, false, sessions, 0);
        ChannelSelector sel = new ChannelSelector();
        modeNode.addChild(sel);
        // Only the first session's channel is offered, as the TRANS_DEFAULT option.
        sel.putStream(sessions.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        ModeStates.NotifyingFlag flagNode = new ModeStates.NotifyingFlag(true, true, false);
        WifiChannels.WifiModule wifiNode = new WifiChannels.WifiModule(
                true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleTag(deviceName));
        // Top-level order is the wifi module, then the flag node, then the mode node holding the
        // channel selector.
        return SettingGroup.of(wifiNode, flagNode, modeNode);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession sess = new ScanSession(transport);
        // Each session gets new node objects from buildConfig rather than the config field, though
        // all are built over the same sessions list.
        sess.setNodeTree(NodeRegistry.fromTree(buildConfig()));
        ConfigHolder holder = ConfigFactory.create();
        holder.mapper = new LevelMapper();
        sess.setDataHandler(holder);
        sess.probe = this;
        return sess;
    }

    @Override
    public Transport createCallback() {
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
        String primaryKey = chName + "." + RadioStream.RadioMode.DEFAULT.toString();
        String secondaryKey = chName + "." + RadioStream.RadioMode.BUILD_IN_PA.toString();

        RadioStream primary = buildPrimaryProfile(primaryKey);
        RadioStream secondary = buildSecondaryProfile(secondaryKey);

        SettingGroup primaryCfg = primary.probeSettings;
        SettingGroup secondaryCfg = secondary.probeSettings;

        // The list keeps primary before secondary, the same order used for the preset options and
        // the ProbeChannel constructor.
        List<RadioStream> presets = new ArrayList<>();
        presets.add(primary);
        presets.add(secondary);

        ConfigNode modeNode = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup presetNode = new ItemGroup();
        presetNode.putStream(primaryCfg, ItemGroup.PresetKey.DEFAULT.toString());
        presetNode.putStream(secondaryCfg, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        modeNode.addChild(presetNode);

        SettingGroup groupCfg = SettingGroup.of(modeNode);
        return new ProbeChannel(chName, groupCfg, primary, secondary);
    }

    public RadioStream buildPrimaryProfile(String profileName) {
        // General
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sectorAngle = 60f;
        gen.sectorAngleRad = (float) (Math.PI / 3);
        gen.invert = false;
        gen.lineCount = 128;
        gen.sampleCount = 512;
        // Each frequency equals sampleRate divided by the decimation at the same index, e.g. 40e6
        // / 9 = 4.4444445E06 and 40e6 / 31 = 1.2903226E06; change a decimation and its frequency
        // together.
        gen.frequencies[0] = 4.4444445E06F;
        gen.frequencies[1] = 3.3333332E06F;
        gen.frequencies[2] = 2.8571428E06F;
        gen.frequencies[3] = 2.5E06F;
        gen.frequencies[4] = 2E06F;
        gen.frequencies[5] = 1.6666666E06F;
        gen.frequencies[6] = 1.4285714E06F;
        gen.frequencies[7] = 1.2903226E06F;
        gen.sampleCounts[0] = 512;
        gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512;
        gen.sampleCounts[3] = 512;
        gen.sampleCounts[4] = 512;
        gen.sampleCounts[5] = 512;
        gen.sampleCounts[6] = 512;
        gen.sampleCounts[7] = 512;
        // Each depth is ten times the decimation at the same index, e.g. 9 gives 90 and 31 gives
        // 310.
        gen.depths[0] = 90f;
        gen.depths[1] = 120f;
        gen.depths[2] = 140f;
        gen.depths[3] = 160f;
        gen.depths[4] = 200f;
        gen.depths[5] = 240f;
        gen.depths[6] = 280f;
        gen.depths[7] = 310f;
        gen.sampleRate = 40000000f;
        gen.decimations[0] = 9;
        gen.decimations[1] = 12;
        gen.decimations[2] = 14;
        gen.decimations[3] = 16;
        gen.decimations[4] = 20;
        gen.decimations[5] = 24;
        gen.decimations[6] = 28;
        gen.decimations[7] = 31;
        gen.tables = new TableBuilder(5).build();

        // Gain
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.channelCount = 1;
        gp.stageCount = 1;
        // These gain points equal bandEdges and levels below, 40/60/80/100; keep the three lists
        // in step.
        gp.gainPoints[0][0] = 40f;
        gp.gainPoints[1][0] = 60f;
        gp.gainPoints[2][0] = 80f;
        gp.gainPoints[3][0] = 100f;
        gp.curveMode = 1;
        gp.gainPointsB[0][0] = 40f;
        gp.gainPointsB[1][0] = 60f;
        gp.gainPointsB[2][0] = 80f;
        gp.gainPointsB[3][0] = 100f;
        gp.step = 3.2f;
        gp.limit = 5.0f;
        gp.count = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = -7;
        gp.offsets[2] = 7;

        // Band
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandCount = 1;
        bp.stages = 4;
        bp.bandEdges[0] = 40.0f;
        bp.bandEdges[1] = 60.0f;
        bp.bandEdges[2] = 80.0f;
        bp.bandEdges[3] = 100.0f;
        bp.bandWidth = 20;
        bp.tapCount = 16;
        // Integer arithmetic truncates: 512 * 2 / 5 = 1024 / 5 = 204.
        bp.overlap = gen.sampleCount * 2 / 5;
        bp.groupSize = 16;
        bp.windowSize = 64;
        bp.decimation = 4;
        bp.bandFrequencies[0] = 1250;
        bp.bandFrequencies[1] = 1600;
        bp.bandFrequencies[2] = 2000;
        bp.bandFrequencies[3] = 2500;
        bp.gainStep = 2.5f;
        bp.depth = 16;
        bp.mode = 1;
        bp.gates[0] = 0;
        bp.passes = 4;
        bp.levels[0] = 40f;
        bp.levels[1] = 60f;
        bp.levels[2] = 80f;
        bp.levels[3] = 100f;
        bp.levelCount = 4;
        bp.levelFrequencies[0] = 1250;
        bp.levelFrequencies[1] = 1600;
        bp.levelFrequencies[2] = 2000;
        bp.levelFrequencies[3] = 2500;
        bp.iterations = 8;
        bp.threshold = 2.5f;
        bp.activeBands = 1;
        bp.selection[0] = 0;
        bp.smoothing = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.reverse = false;
        bp.bypass = false;

        // Assemble
        PageFactory pf = new PageFactory();
        pf.general = gen;
        pf.generalEnabled = true;
        pf.gain = gp;
        pf.gainEnabled = true;
        pf.band = bp;
        pf.bandEnabled = true;
        RadioStream profile = pf.createPage(profileName);

        // activate the compound node in the profile's probe settings
        ConfigNode compNode = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (compNode != null && compNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) compNode.getParent()).setActive(true);
        }

        ImageProcessor proc = new ImageRenderer();
        // The table is sized from the same sampleCount and lineCount, 512 by 128, so changing
        // either above changes it too.
        proc.source = ModeTable.create(gen.sampleCount, gen.lineCount, 32);
        CaptureOptions capOpts = new CaptureOptions();
        capOpts.channels = 2;
        capOpts.stride = 2;
        // Compensation is off here; -1 goes with the disabled flag, whereas the secondary profile
        // passes true with 24.
        capOpts.setCompensation(false, -1);
        capOpts.averaging = false;
        proc.sink = FilterAdapter.of(capOpts);
        proc.camera = LensProcessor.of(capOpts);
        proc.output = new FrameSplitter();
        proc.filter = new CustomByteCodec();
        proc.scanConverter = new DelayScheduler(1);
        profile.pipeline = proc;

        return profile;
    }

    public RadioStream buildSecondaryProfile(String profileName) {
        // General
        ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();
        gen.sectorAngle = 0f;
        gen.sectorAngleRad = (float) (4.0 * Math.PI / 9.0);
        gen.invert = false;
        gen.lineCount = 128;
        gen.sampleCount = 512;
        // As in the primary profile, each frequency is sampleRate over the matching decimation,
        // e.g. 40e6 / 11 = 3.6363638E06 and 40e6 / 19 = 2.1052632E06.
        gen.frequencies[0] = 4.4444445E06F;
        gen.frequencies[1] = 4E06F;
        gen.frequencies[2] = 3.6363638E06F;
        gen.frequencies[3] = 3.3333332E06F;
        gen.frequencies[4] = 2.8571428E06F;
        gen.frequencies[5] = 2.5E06F;
        gen.frequencies[6] = 2.1052632E06F;
        gen.frequencies[7] = 2E06F;
        gen.sampleCounts[0] = 512;
        gen.sampleCounts[1] = 512;
        gen.sampleCounts[2] = 512;
        gen.sampleCounts[3] = 512;
        gen.sampleCounts[4] = 512;
        gen.sampleCounts[5] = 512;
        gen.sampleCounts[6] = 512;
        gen.sampleCounts[7] = 512;
        // Each depth is ten times the matching decimation, e.g. 19 gives 190.
        gen.depths[0] = 90f;
        gen.depths[1] = 100f;
        gen.depths[2] = 110f;
        gen.depths[3] = 120f;
        gen.depths[4] = 140f;
        gen.depths[5] = 160f;
        gen.depths[6] = 190f;
        gen.depths[7] = 200f;
        gen.sampleRate = 40000000f;
        gen.decimations[0] = 9;
        gen.decimations[1] = 10;
        gen.decimations[2] = 11;
        gen.decimations[3] = 12;
        gen.decimations[4] = 14;
        gen.decimations[5] = 16;
        gen.decimations[6] = 19;
        gen.decimations[7] = 20;
        gen.tables = new TableBuilder(5).build();

        // Gain
        ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
        gp.channelCount = 1;
        gp.stageCount = 1;
        // These gain points equal bandEdges and levels below, 50/50/80/80; keep the three lists in
        // step.
        gp.gainPoints[0][0] = 50f;
        gp.gainPoints[1][0] = 50f;
        gp.gainPoints[2][0] = 80f;
        gp.gainPoints[3][0] = 80f;
        gp.curveMode = 1;
        gp.gainPointsB[0][0] = 50f;
        gp.gainPointsB[1][0] = 50f;
        gp.gainPointsB[2][0] = 80f;
        gp.gainPointsB[3][0] = 80f;
        gp.step = 3.2f;
        gp.limit = 5.0f;
        gp.count = 3;
        gp.offsets[0] = 0;
        gp.offsets[1] = -7;
        gp.offsets[2] = 7;

        // Band
        ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
        bp.bandCount = 1;
        bp.stages = 4;
        bp.bandEdges[0] = 50.0f;
        bp.bandEdges[1] = 50.0f;
        bp.bandEdges[2] = 80.0f;
        bp.bandEdges[3] = 80.0f;
        bp.bandWidth = 20;
        bp.tapCount = 16;
        bp.overlap = gen.sampleCount * 2 / 5;
        bp.groupSize = 16;
        bp.windowSize = 64;
        bp.decimation = 4;
        bp.bandFrequencies[0] = 2250;
        bp.bandFrequencies[1] = 3200;
        bp.bandFrequencies[2] = 4000;
        bp.bandFrequencies[3] = 5000;
        bp.gainStep = 2.5f;
        bp.depth = 16;
        bp.mode = 1;
        bp.gates[0] = 0;
        bp.passes = 4;
        bp.levels[0] = 50f;
        bp.levels[1] = 50f;
        bp.levels[2] = 80f;
        bp.levels[3] = 80f;
        bp.levelCount = 4;
        bp.levelFrequencies[0] = 2000;
        bp.levelFrequencies[1] = 2500;
        bp.levelFrequencies[2] = 3200;
        bp.levelFrequencies[3] = 4000;
        bp.iterations = 8;
        bp.threshold = 2.5f;
        bp.activeBands = 1;
        bp.selection[0] = 0;
        bp.smoothing = 3;
        bp.weights[0] = 255;
        bp.weights[1] = 128;
        bp.weights[2] = 64;
        bp.reverse = false;
        bp.bypass = false;

        PageFactory pf = new PageFactory();
        pf.general = gen;
        pf.generalEnabled = true;
        pf.gain = gp;
        pf.gainEnabled = true;
        pf.band = bp;
        pf.bandEnabled = true;
        RadioStream profile = pf.createPage(profileName);

        ImageProcessor proc = new ImageRenderer();
        proc.source = ModeTable.create(gen.sampleCount, gen.lineCount, 32);
        CaptureOptions capOpts = new CaptureOptions();
        capOpts.channels = 2;
        // Differs from the primary pipeline: stride 3 instead of 2, one layer, compensation on
        // with 24, averaging on, and DelayScheduler(0) instead of 1.
        capOpts.stride = 3;
        capOpts.setLayers(1);
        capOpts.setCompensation(true, 24);
        capOpts.averaging = true;
        proc.sink = FilterAdapter.of(capOpts);
        proc.camera = LensProcessor.of(capOpts);
        proc.output = new FrameSplitter();
        proc.filter = new CustomByteCodec();
        proc.scanConverter = new DelayScheduler(0);
        profile.pipeline = proc;

        return profile;
    }

    public static class LevelMapper implements SteerFunction {
        @Override
        public float gainAt(int line, int sample) {
            if (sample == 129) return 7.0f;
            if (sample == 131) return -7.0f;
            return 0.0f;
        }
    }

    public static class CustomByteCodec extends ByteSource {
        @Override
        public byte[] encodeFrame(ScanSession session, int index) {
            byte[] frame = super.encodeFrame(session, index);
            return frame;
        }
    }

}
