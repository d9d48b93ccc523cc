/*
 * Builds a two-channel wifi probe device and its settings tree from an ssid. The constructor
 * derives id and variant from the ssid and sets name. It then makes channel 0 through
 * buildDualSession and channel 1 through buildSingleSession, and only after both are in channels
 * does it call buildTree. buildDualSession pairs a primary DEFAULT preset with a secondary
 * BUILD_IN_PA preset, and buildSingleSession wraps a single tertiary DEFAULT preset.
 * createConnection later rebuilds the tree for each ScanSession and attaches WxpAdjustment as the
 * gain curve.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device with two channels. channels[0] comes from keyA and holds a default preset plus a
 * BUILD_IN_PA preset; channels[1] comes from keyB and holds one default preset. buildTree
 * depends on this order.
 */
public class WxpDevice extends ProbeBase {

    public WxpDevice(String ssid) {
        // The ssid must contain a space followed by at least two more characters. With no space,
        // index is -1, so the id uses substring(2) and the variant uses charAt(0). A shorter
        // ssid throws StringIndexOutOfBoundsException.
        int index = ssid.indexOf(" ");

        // setting id
        id = "WXP" + ssid.substring(index + 3);
        // The uppercase applies to the whole id; the "WXP" prefix is already uppercase, so only
        // the ssid tail changes. For example, "SX ab12cd" has its space at 2, so the id is "WXP" +
        // "12cd", giving "WXP12CD", and the variant is 'a'.
        id = id.toUpperCase();

        // setting wxp type
        model = "SX-2CH";

        // The variant is the character right after the space. The id skips that character and
        // the next one: with the space at index 2, the id starts at position 5.
        variant = ssid.charAt(index + 1);
        // probeTag in buildTree reads name, so it has to be set before tree is built.
        name = ssid;
        // session setting
        String keyA = ProbeType.PROBE_WIFI.toString() + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_A.toString();

        // keyA and keyB share the same type and id prefix and differ only in the TRANS_A or
        // TRANS_B suffix, so each channel gets its own key.
        String keyB = ProbeType.PROBE_WIFI.toString() + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        // Each session call builds its presets inside it. ch0 builds two (primary and secondary
        // profiles) and ch1 builds one (tertiary profile), so the constructor builds three presets
        // in all.
        ProbeChannel ch0 = buildDualSession(keyA);
        ProbeChannel ch1 = buildSingleSession(keyB);

        channels = new ArrayList<ProbeChannel>();

        // The order of the adds sets the indexes buildTree reads: index 0 must be the dual keyA
        // channel and index 1 the single keyB channel.
        channels.add(ch0);
        channels.add(ch1);

        // Runs last because buildTree reads both channels and name, which are all assigned above.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {

        // The TransducerOption gets the same channels list that buildTree indexes below, with 0 as
        // its last argument. Its second flag is true here, while the single-channel device passes
        // false.
        ScanNode _trans = new Settings2.TransducerOption(false, true, channels, 0);

        ChannelSelector trs_selector = new ChannelSelector();

        _trans.addChild(trs_selector);

        // Needs at least two channels; with fewer, get(1) throws IndexOutOfBoundsException. The
        // constructor always adds exactly two before calling this method.
        SettingGroup s0 = channels.get(0).settings;
        SettingGroup s1 = channels.get(1).settings;

        // The selector keys must match the channel order: TRANS_A goes to s0, which came from
        // keyA, and TRANS_B goes to s1, which came from keyB. Swapping the adds in the constructor
        // would file each channel's settings under the other key.
        trs_selector.putStream(s0, ChannelSelector.ChannelType.TRANS_A.toString());
        trs_selector.putStream(s1, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption _live = new Settings2.LiveOption(true, true, false);

        // wifi option
        WifiChannels.WifiModule _wifi = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                probeTag(name));

        // The root group holds three options in this order: wifi, live, then the transducer option
        // with its channel selector.
        SettingGroup cfg = SettingGroup.of(_wifi, _live, _trans);

        return cfg;
    }

    @Override
    public BaseDevice createConnection(Transport remote) {
        // Each call makes a new ScanSession around the given transport, and each gets its own node
        // tree and config holder.
        ScanSession controller = new ScanSession(remote);

        // Builds a fresh pipeline tree for the controller instead of reusing the tree field.
        controller.setNodeTree(NodeRegistry.fromTree(buildTree()));

        ConfigHolder configHolder = ConfigHolder.create();
        GainCurve gainCurveTest = new WxpAdjustment();
        configHolder.gainCurve = gainCurveTest;
        controller.setDataHandler(configHolder);
        // Passes the device itself, so the session can reach this device's fields.
        controller.setState(this);

        return controller;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Build the primary profile instance to this device
     * @param name - identifier for profile
     * @return reference of profile instance
     */
    public ProbePreset buildPrimaryProfile(String name) {

        ProfileBuilder.GeneralSettings builder = new ProfileBuilder.GeneralSettings();
        builder.sampleRate = 60.0f;
        builder.angle = 1.0471976f;
        builder.enabled = false;
        // 최대 빔수
        builder.width = 128;
        // 최대 라인수
        builder.height = 512;
        // Each gains[n] equals clockHz / ratios[n]: 40e6/9 ≈ 4444444.5, /16 = 2.5e6, /24 ≈
        // 1666666.6, /31 ≈ 1290322.6. Change gains and ratios together.
        builder.gains[0] = 4444444.5f;
        builder.gains[1] = 2500000f;
        builder.gains[2] = 1.6666666E6f;
        builder.gains[3] = 1290322.6f;
        builder.delays[0] = 512;
        builder.delays[1] = 512;
        builder.delays[2] = 512;
        builder.delays[3] = 512;
        builder.scales[0] = 90f;
        builder.scales[1] = 160f;
        builder.scales[2] = 240f;
        builder.scales[3] = 305f;
        // 주 샘플 레이트
        builder.clockHz = 40000000f;
        builder.ratios[0] = 9;
        builder.ratios[1] = 16;
        builder.ratios[2] = 24;
        builder.ratios[3] = 31;
        builder.grayMap = new TableBuilder(5).build();

        // Gain 관련 파라미터
        ProfileBuilder.GainParams gainBld = new ProfileBuilder.GainParams();
        gainBld.startIndex = 1;
        gainBld.endIndex = 1;
        gainBld.primaryTable[0][0] = 20f;
        gainBld.primaryTable[1][0] = 50f;
        gainBld.primaryTable[2][0] = 70f;
        gainBld.primaryTable[3][0] = 100f;
        gainBld.tableCount = 1;
        gainBld.secondaryTable[0][0] = 40f;
        gainBld.secondaryTable[1][0] = 60f;
        gainBld.secondaryTable[2][0] = 80f;
        gainBld.secondaryTable[3][0] = 100f;
        // variant 1 matches the single variantValues entry. In the same way, order,
        // bandCount and weightCount below each match the number of entries set.
        gainBld.variant = 1;
        gainBld.variantValues[0] = 0;
        gainBld.harmonicLow = 3.2f;
        gainBld.harmonicHigh = 4.0f;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandParams filterBld = new ProfileBuilder.BandParams();
        filterBld.minIndex = 1;
        filterBld.levelCount = 4;
        filterBld.levels[0] = 30f;
        filterBld.levels[1] = 50f;
        filterBld.levels[2] = 70f;
        filterBld.levels[3] = 100f;
        filterBld.spacing = 20;
        filterBld.minSpacing = 16;
        // Integer arithmetic: 512 * 2 = 1024, and 1024 / 5 = 204, with the .8 dropped. The
        // secondary profile uses the same formula; the tertiary one uses height / 2 = 256.
        filterBld.midHeight = builder.height * 2 / 5;
        filterBld.maxSpacing = 16;
        filterBld.maxLimit = 64;
        filterBld.sampleCount = 4;
        filterBld.frequencies[0] = 1250;
        filterBld.frequencies[1] = 1600;
        filterBld.frequencies[2] = 2500;
        filterBld.frequencies[3] = 3200;
        filterBld.ratio = 2.5f;
        filterBld.tapCount = 16;
        filterBld.order = 1;
        filterBld.offsets[0] = 0;
        filterBld.sideCount = 4;
        filterBld.thresholds[0] = 30;
        filterBld.thresholds[1] = 50;
        filterBld.thresholds[2] = 70;
        filterBld.thresholds[3] = 100;
        filterBld.bandCount = 4;
        filterBld.bandFrequencies[0] = 1250;
        filterBld.bandFrequencies[1] = 1600;
        filterBld.bandFrequencies[2] = 2000;
        filterBld.bandFrequencies[3] = 2500;
        filterBld.bandDivider = 8;
        filterBld.gainScale = 2.5f;
        filterBld.weightCount = 1;
        filterBld.angles[0] = 0;
        filterBld.phaseCount = 3;
        filterBld.tones[0] = 255;
        filterBld.tones[1] = 128;
        filterBld.tones[2] = 64;
        filterBld.enabledA = true;
        filterBld.enabledB = true;

        // 최종 파라미터 결합
        ProfileBuilder pb = new PageFactory();
        pb.core = builder;
        pb.flagB = true;
        pb.shortSettings = gainBld;
        pb.simpleMode = true;
        pb.longSettings = filterBld;
        pb.fullMode = true;

        // The preset comes from the builder first, and the image pipeline is attached to it
        // afterwards. createPage only sees the parameter objects assigned above.
        ProbePreset preset = pb.createPage(name);

        ImageProcessor ip = new ImageProcessor();
        // One ModeTable.create call with height, width and 32 is used here instead of per-mode
        // rows. Only the tertiary profile fills a table mode by mode.
        ip.source = ModeTable.create(builder.height,
                builder.width, 32);

        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 2;
        cap.configure(false, -1);
        cap.enabled = false;

        ip.sink = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.output = new FrameSplitter();

        ip.filter = new ControlPacketBuilder();
        // The primary and secondary profiles pass 0 to DelayScheduler, while the tertiary profile
        // passes 1.
        ip.scanConverter = new DelayScheduler(0);
        preset.pipeline = ip;

        return preset;
    }

    public ProbePreset buildSecondaryProfile(String name) {

        ProfileBuilder.GeneralSettings builder = new ProfileBuilder.GeneralSettings();
        builder.sampleRate = 0.0f;
        builder.angle = 1.3962634f;
        builder.enabled = false;
        // 최대 빔수
        builder.width = 128;
        // 최대 라인수
        builder.height = 512;
        // Each gains[n] equals clockHz / ratios[n]: 40e6/9 ≈ 4444444.5, /12 ≈ 3333333.2, /16 =
        // 2.5e6, /20 = 2e6.
        builder.gains[0] = 4444444.5f;
        builder.gains[1] = 3333333.2f;
        builder.gains[2] = 2500000f;
        builder.gains[3] = 2000000f;
        builder.delays[0] = 512;
        builder.delays[1] = 512;
        builder.delays[2] = 512;
        builder.delays[3] = 512;
        builder.scales[0] = 90f;
        builder.scales[1] = 120f;
        builder.scales[2] = 160f;
        builder.scales[3] = 200f;
        // 주 샘플 레이트
        builder.clockHz = 40000000f;
        builder.ratios[0] = 9;
        builder.ratios[1] = 12;
        builder.ratios[2] = 16;
        builder.ratios[3] = 20;
        builder.grayMap = new TableBuilder(5).build();

        // Gain 관련 파라미터
        ProfileBuilder.GainParams gainBld = new ProfileBuilder.GainParams();
        gainBld.startIndex = 1;
        gainBld.endIndex = 1;
        gainBld.primaryTable[0][0] = 50f;
        gainBld.primaryTable[1][0] = 50f;
        gainBld.primaryTable[2][0] = 80f;
        gainBld.primaryTable[3][0] = 80f;
        gainBld.tableCount = 1;
        gainBld.secondaryTable[0][0] = 50f;
        gainBld.secondaryTable[1][0] = 50f;
        gainBld.secondaryTable[2][0] = 80f;
        gainBld.secondaryTable[3][0] = 80f;
        gainBld.variant = 1;
        gainBld.variantValues[0] = 0;
        gainBld.harmonicLow = 4.0f;
        gainBld.harmonicHigh = 4.0f;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandParams filterBld = new ProfileBuilder.BandParams();
        filterBld.minIndex = 1;
        filterBld.levelCount = 4;
        filterBld.levels[0] = 50f;
        filterBld.levels[1] = 50f;
        filterBld.levels[2] = 80f;
        filterBld.levels[3] = 80f;
        filterBld.spacing = 20;
        filterBld.minSpacing = 16;
        filterBld.midHeight = builder.height * 2 / 5;
        filterBld.maxSpacing = 16;
        filterBld.maxLimit = 64;
        filterBld.sampleCount = 4;
        filterBld.frequencies[0] = 1600;
        filterBld.frequencies[1] = 2000;
        filterBld.frequencies[2] = 3200;
        filterBld.frequencies[3] = 4000;
        filterBld.ratio = 2.5f;
        filterBld.tapCount = 16;
        filterBld.order = 1;
        filterBld.offsets[0] = 0;
        filterBld.sideCount = 4;
        filterBld.thresholds[0] = 50;
        filterBld.thresholds[1] = 50;
        filterBld.thresholds[2] = 80;
        filterBld.thresholds[3] = 80;
        filterBld.bandCount = 4;
        filterBld.bandFrequencies[0] = 2000;
        filterBld.bandFrequencies[1] = 2500;
        filterBld.bandFrequencies[2] = 3200;
        filterBld.bandFrequencies[3] = 4000;
        filterBld.bandDivider = 8;
        filterBld.gainScale = 2.5f;
        filterBld.weightCount = 1;
        filterBld.angles[0] = 0;
        filterBld.phaseCount = 3;
        filterBld.tones[0] = 255;
        filterBld.tones[1] = 128;
        filterBld.tones[2] = 64;
        filterBld.enabledA = true;
        filterBld.enabledB = true;

        // 최종 파라미터 결합
        ProfileBuilder pb = new PageFactory();
        pb.core = builder;
        pb.flagB = true;
        pb.shortSettings = gainBld;
        pb.simpleMode = true;
        pb.longSettings = filterBld;
        pb.fullMode = true;

        // Same sequence as the primary profile: build the preset from the builder, then attach a
        // pipeline whose capture options differ as noted below.
        ProbePreset preset = pb.createPage(name);

        ImageProcessor ip = new ImageProcessor();
        ip.source = ModeTable.create(builder.height,
                builder.width, 32);

        // This is the only profile here that turns the filter and the phased-array setting on:
        // cols 3, mode 1, configure(true, 24) and enabled true. The other two profiles pass
        // (false, -1) and leave the filter off. The same cap instance goes to both
        // FilterAdapter.of and LensProcessor.of.
        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 3;
        cap.mode = 1;
        cap.configure(true, 24);
        cap.enabled = true;

        ip.sink = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.output = new FrameSplitter();

        ip.filter = new ControlPacketBuilder();
        ip.scanConverter = new DelayScheduler(0);
        preset.pipeline = ip;

        return preset;
    }

    public ProbePreset buildTertiaryProfile(String name) {

        ProfileBuilder.GeneralSettings builder = new ProfileBuilder.GeneralSettings();
        builder.sampleRate = 10.0f;
        builder.angle = 2.6005406f;
        builder.enabled = false;
        // 최대 빔수
        builder.width = 128;
        // 최대 라인수
        builder.height = 512;
        // Each gains[n] equals clockHz / ratios[n]: 40e6/4 = 10e6, /6 ≈ 6666666.5, /8 = 5e6, /10
        // = 4e6.
        builder.gains[0] = 10000000f;
        builder.gains[1] = 6666666.5f;
        builder.gains[2] = 5000000f;
        builder.gains[3] = 4000000f;
        builder.delays[0] = 502;
        builder.delays[1] = 502;
        builder.delays[2] = 502;
        builder.delays[3] = 502;
        builder.scales[0] = 40f;
        builder.scales[1] = 60f;
        builder.scales[2] = 80f;
        builder.scales[3] = 100f;
        // 주 샘플 레이트
        builder.clockHz = 40000000f;
        builder.ratios[0] = 4;
        builder.ratios[1] = 6;
        builder.ratios[2] = 8;
        builder.ratios[3] = 10;
        builder.grayMap = new TableBuilder(5).build();

        // Gain 관련 파라미터
        ProfileBuilder.GainParams gainBld = new ProfileBuilder.GainParams();
        gainBld.startIndex = 0;
        gainBld.endIndex = 1;
        gainBld.primaryTable[0][0] = 12f;
        gainBld.primaryTable[1][0] = 20f;
        gainBld.primaryTable[2][0] = 30f;
        gainBld.primaryTable[3][0] = 50f;
        gainBld.tableCount = 1;
        gainBld.secondaryTable[0][0] = 12f;
        gainBld.secondaryTable[1][0] = 20f;
        gainBld.secondaryTable[2][0] = 30f;
        gainBld.secondaryTable[3][0] = 50f;
        gainBld.harmonicLow = 6.6f;
        gainBld.harmonicHigh = 8f;
        gainBld.variant = 1;
        gainBld.variantValues[0] = 0;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandParams filterBld = new ProfileBuilder.BandParams();
        filterBld.minIndex = 0;
        filterBld.levelCount = 4;
        filterBld.levels[0] = 12f;
        filterBld.levels[1] = 20f;
        filterBld.levels[2] = 30f;
        filterBld.levels[3] = 50f;
        filterBld.spacing = 10;
        filterBld.minSpacing = 16;
        // 512 / 2 = 256, unlike the 204 used by the other two profiles.
        filterBld.midHeight = builder.height / 2;
        filterBld.maxSpacing = 16;
        filterBld.maxLimit = 64;
        filterBld.sampleCount = 4;
        filterBld.frequencies[0] = 1250;
        filterBld.frequencies[1] = 1600;
        filterBld.frequencies[2] = 3200;
        filterBld.frequencies[3] = 4000;
        filterBld.ratio = 5.0f;
        // ratioMode and gainScaleMode are set only in this profile; the others keep whatever the
        // builder holds.
        filterBld.ratioMode = 1;
        filterBld.tapCount = 16;
        filterBld.order = 1;
        filterBld.offsets[0] = 0;
        filterBld.sideCount = 4;
        filterBld.thresholds[0] = 12;
        filterBld.thresholds[1] = 20;
        filterBld.thresholds[2] = 30;
        filterBld.thresholds[3] = 50;
        filterBld.bandCount = 8;
        filterBld.bandFrequencies[0] = 1250;
        filterBld.bandFrequencies[1] = 2000;
        filterBld.bandFrequencies[2] = 3200;
        filterBld.bandFrequencies[3] = 4000;
        filterBld.bandFrequencies[4] = 2500;
        filterBld.bandFrequencies[5] = 4000;
        filterBld.bandFrequencies[6] = 6400;
        filterBld.bandFrequencies[7] = 8000;
        filterBld.bandDivider = 8;
        filterBld.gainScale = 5.0f;
        filterBld.gainScaleMode = 1;
        filterBld.weightCount = 1;
        filterBld.angles[0] = 0;
        filterBld.phaseCount = 3;
        filterBld.tones[0] = 255;
        filterBld.tones[1] = 128;
        filterBld.tones[2] = 64;
        filterBld.enabledA = true;
        filterBld.enabledB = true;

        // Of the three profiles, only this one creates BufferParams. Its a value (256) matches the
        // 256-wide MODE_B and MODE_BM rows in the mode table below.
        ProfileBuilder.BufferParams bufParam = new ProfileBuilder.BufferParams();
        bufParam.a = 256;
        bufParam.b = 128;
        bufParam.c = 32;
        bufParam.d = 128;
        bufParam.e = 32;

        // 최종 파라미터 결합
        ProfileBuilder pb = new PageFactory();
        pb.core = builder;
        pb.flagB = true;
        pb.shortSettings = gainBld;
        pb.simpleMode = true;
        pb.longSettings = filterBld;
        pb.fullMode = true;
        // Only this profile sets extraSettings and omitBase. The primary and secondary builders
        // leave both as PageFactory sets them.
        pb.extraSettings = bufParam;
        pb.omitBase = true;

        ProbePreset preset = pb.createPage(name);

        ImageProcessor ip = new ImageProcessor();
        ModeTable mtbl = new ModeTable();
        // The B and BM rows use 256, equal to bufParam.a. The other modes use
        // width (128) and 32.
        mtbl.addMode(ConfigNode.ImagingMode.MODE_B.toString(), builder.height,
                256, 0);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), builder.height,
                256, 0);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), builder.height,
                builder.width, 32);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), builder.height,
                builder.width, 32);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), builder.height,
                builder.width, 32);

        ip.source = mtbl;

        CaptureOptions cap = new CaptureOptions();
        cap.rows = 2;
        cap.cols = 2;
        cap.configure(false, -1);
        cap.enabled = false;

        ip.sink = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.output = new FrameSplitter();

        ip.filter = new ControlPacketBuilder();
        // DelayScheduler gets 1 here, unlike the 0 used by the two profiles of the dual session.
        ip.scanConverter = new DelayScheduler(1);
        preset.pipeline = ip;

        return preset;
    }


    /**
     * Builds the keyA channel from two presets. Each preset id is the session key with its mode
     * name appended, so the two presets get different ids under the same channel.
     */
    public ProbeChannel buildDualSession(String sessionKey) {

        String defaultId = sessionKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String paID = sessionKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset defaultPre = buildPrimaryProfile(defaultId);
        // The secondary profile is the one with filtering and capture enabled, and it becomes the
        // BUILD_IN_PA entry.
        ProbePreset paPre = buildSecondaryProfile(paID);

        SettingGroup _dcfg = defaultPre.probeSettings;
        SettingGroup _pacfg = paPre.probeSettings;

        List<ProbePreset> modes = new ArrayList<ProbePreset>();

        // Modes list order is default first, then PA. The ProbeChannel below receives the presets
        // in the same order.
        modes.add(defaultPre);
        modes.add(paPre);

        // The first flag is true only in this dual session; the single session passes false with
        // its one-element list.
        ScanNode top = new Settings2.BuildInPaOption(true, false, modes, false);

        ItemGroup igrp = new ItemGroup();

        igrp.putStream(_dcfg, ItemGroup.PresetKey.DEFAULT.toString());
        // The ItemGroup keys (DEFAULT, BUILD_IN_PA) mirror the preset id suffixes, so each stream
        // is filed under the mode its preset was built for.
        igrp.putStream(_pacfg, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        top.addChild(igrp);

        SettingGroup impgrp = SettingGroup.of(top);

        return new ProbeChannel(sessionKey, impgrp, defaultPre, paPre);
    }

    public ProbeChannel buildSingleSession(String sessionKey) {
        // Concatenating the enum calls its toString implicitly, so the id matches the explicit
        // toString form used in buildDualSession.
        String defaultId = sessionKey + "." + ProbePreset.Mode.DEFAULT;

        ProbePreset defaultPre = buildTertiaryProfile(defaultId);
        SettingGroup _dcfg = defaultPre.probeSettings;

        List<ProbePreset> modes = new ArrayList<ProbePreset>();

        modes.add(defaultPre);

        // Wraps the tertiary preset alone, with every flag false, so this channel has only a
        // DEFAULT entry.
        ScanNode top = new Settings2.BuildInPaOption(false, false, modes, false);

        ItemGroup igrp = new ItemGroup();
        igrp.putStream(_dcfg, ItemGroup.PresetKey.DEFAULT.toString());

        top.addChild(igrp);

        SettingGroup impgrp = SettingGroup.of(top);

        return new ProbeChannel(sessionKey, impgrp, defaultPre);
    }


    /**
     * Maps a (group, gainValue) pair to a fixed offset. Only group 1 ever gives a nonzero result:
     * 0x81 (129) gives +7, 0x83 (131) gives -7, and any other value gives 0. For example,
     * gainAt(1, 0x81) is 7, while gainAt(2, 0x81) and gainAt(1, 0x82) are both 0.
     */
    public static class WxpAdjustment implements GainCurve {

        @Override
        public float gainAt(int group, int gainValue) {
            if (group == 0x01) {
                if (gainValue == 0x81) {
                    return 7.0f;
                } else if (gainValue == 0x83) {
                    return -7.0f;
                }
            }

            // Reached for any group other than 1, and for group 1 with a gainValue other than 0x81
            // or 0x83.
            return 0.0f;
        }
    }
}
