package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Device with two channels. channels[0] comes from keyA and holds a default preset plus a
 * BUILD_IN_PA preset; channels[1] comes from keyB and holds one default preset. buildPipeline
 * depends on this order.
 */
public class WxpDevice extends ProbeBase {

    public WxpDevice(String ssid) {
        // The ssid must contain a space followed by at least two more characters. With no space,
        // index is -1, so the name uses substring(2) and the channel uses charAt(0). A shorter
        // ssid throws StringIndexOutOfBoundsException.
        int index = ssid.indexOf(" ");

        // setting name
        name = "WXP" + ssid.substring(index + 3);
        name = name.toUpperCase();

        // setting wxp type
        model = "SX-2CH";

        // The channel is the character right after the space. The name skips that character and
        // the next one: with the space at index 2, the name starts at position 5.
        channel = ssid.charAt(index + 1);
        // resolveModuleId in buildPipeline reads descriptor, so it has to be set before config is
        // built.
        descriptor = ssid;
        // session setting
        String keyA = ProbeType.PROBE_WIFI.toString() + "." + getDeviceKey()
                + "." + ProbeChannel.TransportKind.TRANS_A.toString();

        String keyB = ProbeType.PROBE_WIFI.toString() + "." + getDeviceKey()
                + "." + ProbeChannel.TransportKind.TRANS_B.toString();

        ProbeChannel ch0 = buildDualSession(keyA);
        ProbeChannel ch1 = buildSingleSession(keyB);

        channels = new ArrayList<ProbeChannel>();

        // The add order decides the bindings: index 0 is bound as TRANS_A and index 1 as TRANS_B.
        // Swapping these adds would swap the bindings.
        channels.add(ch0);
        channels.add(ch1);

        config = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {

        // Reads both channels, so the constructor must have added two before calling this.
        ScanNode _trans = new Settings2.TransducerOption(false, true, channels, 0);

        ChannelSelector trs_selector = new ChannelSelector();

        _trans.addChild(trs_selector);

        SettingGroup s0 = channels.get(0).settings;
        SettingGroup s1 = channels.get(1).settings;

        // TRANS_A binds the keyA channel (default plus PA presets), and TRANS_B binds the keyB
        // channel (the tertiary preset).
        trs_selector.putStream(s0, ChannelSelector.ChannelType.TRANS_A.toString());
        trs_selector.putStream(s1, ChannelSelector.ChannelType.TRANS_B.toString());

        Settings2.LiveOption _live = new Settings2.LiveOption(true, true, false);

        // wifi option
        WifiChannels.WifiModule _wifi = new WifiChannels.WifiModule(true, false,
                ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
                resolveModuleId(descriptor));

        SettingGroup cfg = SettingGroup.of(_wifi, _live, _trans);

        return cfg;
    }

    @Override
    public BaseDevice createController(Transport remote) {
        ControllerImpl controller = new ControllerImpl(remote);

        // Builds a fresh pipeline tree for the controller instead of reusing the config field.
        controller.setNodeTree(NodeRegistry.fromTree(buildPipeline()));

        ConfigHolder configHolder = ProfileFactoryWifi.create();
        GainCurve gainCurveTest = new WxpAdjustment();
        configHolder.gainAdjustment = gainCurveTest;
        controller.setDataHandler(configHolder);
        controller.state = this;

        return controller;
    }

    @Override
    public Transport createLink() {
        return new DefaultTransport();
    }

    /**
     * Build the primary profile instance to this device
     * @param name - identifier for profile
     * @return reference of profile instance
     */
    public ProbePreset buildPrimaryProfile(String name) {

        ProfileBuilder.GeneralBuilder builder = new ProfileBuilder.GeneralBuilder();
        builder.range = 60.0f;
        builder.angle = 1.0471976f;
        builder.inverted = false;
        // 최대 빔수
        builder.beamCount = 128;
        // 최대 라인수
        builder.sampleCount = 512;
        // Each rates[n] equals sampleRate / steps[n]: 40e6/9 ≈ 4444444.5, /16 = 2.5e6, /24 ≈
        // 1666666.6, /31 ≈ 1290322.6. Change rates and steps together.
        builder.rates[0] = 4444444.5f;
        builder.rates[1] = 2500000f;
        builder.rates[2] = 1.6666666E6f;
        builder.rates[3] = 1290322.6f;
        builder.limits[0] = 512;
        builder.limits[1] = 512;
        builder.limits[2] = 512;
        builder.limits[3] = 512;
        builder.thresholds[0] = 90f;
        builder.thresholds[1] = 160f;
        builder.thresholds[2] = 240f;
        builder.thresholds[3] = 305f;
        // 주 샘플 레이트
        builder.sampleRate = 40000000f;
        builder.steps[0] = 9;
        builder.steps[1] = 16;
        builder.steps[2] = 24;
        builder.steps[3] = 31;
        builder.waveform = new WaveformGenerator(5).generate();

        // Gain 관련 파라미터
        ProfileBuilder.GainBuilder gainBld = new ProfileBuilder.GainBuilder();
        gainBld.startIndex = 1;
        gainBld.endIndex = 1;
        gainBld.gainCurveA[0][0] = 20f;
        gainBld.gainCurveA[1][0] = 50f;
        gainBld.gainCurveA[2][0] = 70f;
        gainBld.gainCurveA[3][0] = 100f;
        gainBld.gainBlocks = 1;
        gainBld.gainCurveB[0][0] = 40f;
        gainBld.gainCurveB[1][0] = 60f;
        gainBld.gainCurveB[2][0] = 80f;
        gainBld.gainCurveB[3][0] = 100f;
        // gainStep 1 matches the single gainItems entry. In the same way, other0Count,
        // steerFilterCount and steerBlockCount below each match the number of entries set.
        gainBld.gainStep = 1;
        gainBld.gainItems[0] = 0;
        gainBld.gainMin = 3.2f;
        gainBld.gainMax = 4.0f;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandFilterBuilder filterBld = new ProfileBuilder.BandFilterBuilder();
        filterBld.startIndex = 1;
        filterBld.filterCount = 4;
        filterBld.filters[0] = 30f;
        filterBld.filters[1] = 50f;
        filterBld.filters[2] = 70f;
        filterBld.filters[3] = 100f;
        filterBld.pulseCount = 20;
        filterBld.highPulseSize = 16;
        // Left-to-right evaluation multiplies first, so 512 * 2 = 1024, and 1024 / 5 = 204 with
        // integer truncation. Writing 2 / 5 first would give 0.
        filterBld.lineLength = builder.sampleCount * 2 / 5;
        filterBld.lowPulseSize = 16;
        filterBld.filterBlockSize = 64;
        filterBld.overlap = 4;
        filterBld.filterItems[0] = 1250;
        filterBld.filterItems[1] = 1600;
        filterBld.filterItems[2] = 2500;
        filterBld.filterItems[3] = 3200;
        filterBld.depth = 2.5f;
        filterBld.other0Blocks = 16;
        filterBld.other0Count = 1;
        filterBld.other0Items[0] = 0;
        filterBld.steerCount = 4;
        filterBld.steerItems[0] = 30f;
        filterBld.steerItems[1] = 50f;
        filterBld.steerItems[2] = 70f;
        filterBld.steerItems[3] = 100f;
        filterBld.steerFilterCount = 4;
        filterBld.steerFilterItems[0] = 1250;
        filterBld.steerFilterItems[1] = 1600;
        filterBld.steerFilterItems[2] = 2000;
        filterBld.steerFilterItems[3] = 2500;
        filterBld.steerBlockSize = 8;
        filterBld.steerDepth = 2.5f;
        filterBld.steerBlockCount = 1;
        filterBld.steerBlocks[0] = 0;
        filterBld.weightCount = 3;
        filterBld.weights[0] = 255;
        filterBld.weights[1] = 128;
        filterBld.weights[2] = 64;
        filterBld.enableFlag = true;
        filterBld.parserFlag = true;

        // 최종 파라미터 결합
        ProfileBuilder pb = new ProfileBuilder();
        pb.generalBuilder = builder;
        pb.generalEnabled = true;
        pb.gainBuilder = gainBld;
        pb.gainEnabled = true;
        pb.filterBuilder = filterBld;
        pb.filterEnabled = true;

        ProbePreset preset = pb.build(name);

        ImageProcessor ip = new ImageProcessor();
        ip.dataSource = ModeTable.create(builder.sampleCount,
                builder.beamCount, 32);

        CaptureOptions cap = new CaptureOptions();
        cap.channelSize = 2;
        cap.warning = 2;
        cap.setPerformanceModeParam(false, -1);
        cap.warnEnabled = false;

        ip.filter = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.outputHandler = new FrameSplitter();

        ip.sender = new ControlPacketBuilder();
        ip.scanConverter = new DelayScheduler(0);
        preset.pipeline = ip;

        return preset;
    }

    /**
     * Used for the BUILD_IN_PA slot of channel A. Like the primary profile, it has no buffer
     * builder and uses a single ModeTable.create shape.
     */
    public ProbePreset buildSecondaryProfile(String name) {

        ProfileBuilder.GeneralBuilder builder = new ProfileBuilder.GeneralBuilder();
        builder.range = 0.0f;
        builder.angle = 1.3962634f;
        builder.inverted = false;
        // 최대 빔수
        builder.beamCount = 128;
        // 최대 라인수
        builder.sampleCount = 512;
        // Each rates[n] equals sampleRate / steps[n]: 40e6/9 ≈ 4444444.5, /12 ≈ 3333333.2, /16 =
        // 2.5e6, /20 = 2e6.
        builder.rates[0] = 4444444.5f;
        builder.rates[1] = 3333333.2f;
        builder.rates[2] = 2500000f;
        builder.rates[3] = 2000000f;
        builder.limits[0] = 512;
        builder.limits[1] = 512;
        builder.limits[2] = 512;
        builder.limits[3] = 512;
        builder.thresholds[0] = 90f;
        builder.thresholds[1] = 120f;
        builder.thresholds[2] = 160f;
        builder.thresholds[3] = 200f;
        // 주 샘플 레이트
        builder.sampleRate = 40000000f;
        builder.steps[0] = 9;
        builder.steps[1] = 12;
        builder.steps[2] = 16;
        builder.steps[3] = 20;
        builder.waveform = new WaveformGenerator(5).generate();

        // Gain 관련 파라미터
        ProfileBuilder.GainBuilder gainBld = new ProfileBuilder.GainBuilder();
        gainBld.startIndex = 1;
        gainBld.endIndex = 1;
        gainBld.gainCurveA[0][0] = 50f;
        gainBld.gainCurveA[1][0] = 50f;
        gainBld.gainCurveA[2][0] = 80f;
        gainBld.gainCurveA[3][0] = 80f;
        gainBld.gainBlocks = 1;
        gainBld.gainCurveB[0][0] = 50f;
        gainBld.gainCurveB[1][0] = 50f;
        gainBld.gainCurveB[2][0] = 80f;
        gainBld.gainCurveB[3][0] = 80f;
        gainBld.gainStep = 1;
        gainBld.gainItems[0] = 0;
        gainBld.gainMin = 4.0f;
        gainBld.gainMax = 4.0f;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandFilterBuilder filterBld = new ProfileBuilder.BandFilterBuilder();
        filterBld.startIndex = 1;
        filterBld.filterCount = 4;
        filterBld.filters[0] = 50f;
        filterBld.filters[1] = 50f;
        filterBld.filters[2] = 80f;
        filterBld.filters[3] = 80f;
        filterBld.pulseCount = 20;
        filterBld.highPulseSize = 16;
        // Same value as the primary profile: 1024 / 5 = 204 after truncation.
        filterBld.lineLength = builder.sampleCount * 2 / 5;
        filterBld.lowPulseSize = 16;
        filterBld.filterBlockSize = 64;
        filterBld.overlap = 4;
        filterBld.filterItems[0] = 1600;
        filterBld.filterItems[1] = 2000;
        filterBld.filterItems[2] = 3200;
        filterBld.filterItems[3] = 4000;
        filterBld.depth = 2.5f;
        filterBld.other0Blocks = 16;
        filterBld.other0Count = 1;
        filterBld.other0Items[0] = 0;
        filterBld.steerCount = 4;
        filterBld.steerItems[0] = 50f;
        filterBld.steerItems[1] = 50f;
        filterBld.steerItems[2] = 80f;
        filterBld.steerItems[3] = 80f;
        filterBld.steerFilterCount = 4;
        filterBld.steerFilterItems[0] = 2000;
        filterBld.steerFilterItems[1] = 2500;
        filterBld.steerFilterItems[2] = 3200;
        filterBld.steerFilterItems[3] = 4000;
        filterBld.steerBlockSize = 8;
        filterBld.steerDepth = 2.5f;
        filterBld.steerBlockCount = 1;
        filterBld.steerBlocks[0] = 0;
        filterBld.weightCount = 3;
        filterBld.weights[0] = 255;
        filterBld.weights[1] = 128;
        filterBld.weights[2] = 64;
        filterBld.enableFlag = true;
        filterBld.parserFlag = true;

        // 최종 파라미터 결합
        ProfileBuilder pb = new ProfileBuilder();
        pb.generalBuilder = builder;
        pb.generalEnabled = true;
        pb.gainBuilder = gainBld;
        pb.gainEnabled = true;
        pb.filterBuilder = filterBld;
        pb.filterEnabled = true;

        ProbePreset preset = pb.build(name);

        ImageProcessor ip = new ImageProcessor();
        ip.dataSource = ModeTable.create(builder.sampleCount,
                builder.beamCount, 32);

        // This is the only profile here that turns warnings and performance mode on: warning 3,
        // performanceLevel 1, setPerformanceModeParam(true, 24) and warnEnabled true. The other
        // two profiles pass (false, -1) and leave warnings off. The same cap instance goes to both
        // FilterAdapter.of and LensProcessor.of.
        CaptureOptions cap = new CaptureOptions();
        cap.channelSize = 2;
        cap.warning = 3;
        cap.performanceLevel = 1;
        cap.setPerformanceModeParam(true, 24);
        cap.warnEnabled = true;

        ip.filter = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.outputHandler = new FrameSplitter();

        ip.sender = new ControlPacketBuilder();
        ip.scanConverter = new DelayScheduler(0);
        preset.pipeline = ip;

        return preset;
    }

    /**
     * Used for channel B. This is the only profile in this class with a buffer builder and a table
     * built mode by mode.
     */
    public ProbePreset buildTertiaryProfile(String name) {

        ProfileBuilder.GeneralBuilder builder = new ProfileBuilder.GeneralBuilder();
        builder.range = 10.0f;
        builder.angle = 2.6005406f;
        builder.inverted = false;
        // 최대 빔수
        builder.beamCount = 128;
        // 최대 라인수
        builder.sampleCount = 512;
        // Each rates[n] equals sampleRate / steps[n]: 40e6/4 = 10e6, /6 ≈ 6666666.5, /8 = 5e6, /10
        // = 4e6.
        builder.rates[0] = 10000000f;
        builder.rates[1] = 6666666.5f;
        builder.rates[2] = 5000000f;
        builder.rates[3] = 4000000f;
        builder.limits[0] = 502;
        builder.limits[1] = 502;
        builder.limits[2] = 502;
        builder.limits[3] = 502;
        builder.thresholds[0] = 40f;
        builder.thresholds[1] = 60f;
        builder.thresholds[2] = 80f;
        builder.thresholds[3] = 100f;
        // 주 샘플 레이트
        builder.sampleRate = 40000000f;
        builder.steps[0] = 4;
        builder.steps[1] = 6;
        builder.steps[2] = 8;
        builder.steps[3] = 10;
        builder.waveform = new WaveformGenerator(5).generate();

        // Gain 관련 파라미터
        ProfileBuilder.GainBuilder gainBld = new ProfileBuilder.GainBuilder();
        gainBld.startIndex = 0;
        gainBld.endIndex = 1;
        gainBld.gainCurveA[0][0] = 12f;
        gainBld.gainCurveA[1][0] = 20f;
        gainBld.gainCurveA[2][0] = 30f;
        gainBld.gainCurveA[3][0] = 50f;
        gainBld.gainBlocks = 1;
        gainBld.gainCurveB[0][0] = 12f;
        gainBld.gainCurveB[1][0] = 20f;
        gainBld.gainCurveB[2][0] = 30f;
        gainBld.gainCurveB[3][0] = 50f;
        gainBld.gainMin = 6.6f;
        gainBld.gainMax = 8f;
        gainBld.gainStep = 1;
        gainBld.gainItems[0] = 0;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandFilterBuilder filterBld = new ProfileBuilder.BandFilterBuilder();
        filterBld.startIndex = 0;
        filterBld.filterCount = 4;
        filterBld.filters[0] = 12f;
        filterBld.filters[1] = 20f;
        filterBld.filters[2] = 30f;
        filterBld.filters[3] = 50f;
        filterBld.pulseCount = 10;
        filterBld.highPulseSize = 16;
        // Half the sample count, 512 / 2 = 256. This differs from the 2/5 ratio used in the other
        // two profiles.
        filterBld.lineLength = builder.sampleCount / 2;
        filterBld.lowPulseSize = 16;
        filterBld.filterBlockSize = 64;
        filterBld.overlap = 4;
        filterBld.filterItems[0] = 1250;
        filterBld.filterItems[1] = 1600;
        filterBld.filterItems[2] = 3200;
        filterBld.filterItems[3] = 4000;
        filterBld.depth = 5.0f;
        // depthMode and steerDepthMode are set only in this profile; the others keep whatever the
        // builder holds.
        filterBld.depthMode = 1;
        filterBld.other0Blocks = 16;
        filterBld.other0Count = 1;
        filterBld.other0Items[0] = 0;
        filterBld.steerCount = 4;
        filterBld.steerItems[0] = 12f;
        filterBld.steerItems[1] = 20f;
        filterBld.steerItems[2] = 30f;
        filterBld.steerItems[3] = 50f;
        // Eight entries are filled below to match this count.
        filterBld.steerFilterCount = 8;
        filterBld.steerFilterItems[0] = 1250;
        filterBld.steerFilterItems[1] = 2000;
        filterBld.steerFilterItems[2] = 3200;
        filterBld.steerFilterItems[3] = 4000;
        filterBld.steerFilterItems[4] = 2500;
        filterBld.steerFilterItems[5] = 4000;
        filterBld.steerFilterItems[6] = 6400;
        filterBld.steerFilterItems[7] = 8000;
        filterBld.steerBlockSize = 8;
        filterBld.steerDepth = 5.0f;
        filterBld.steerDepthMode = 1;
        filterBld.steerBlockCount = 1;
        filterBld.steerBlocks[0] = 0;
        filterBld.weightCount = 3;
        filterBld.weights[0] = 255;
        filterBld.weights[1] = 128;
        filterBld.weights[2] = 64;
        filterBld.enableFlag = true;
        filterBld.parserFlag = true;

        ProfileBuilder.BufferBuilder bufParam = new ProfileBuilder.BufferBuilder();
        bufParam.requestAverage = 256;
        bufParam.imageWidth = 128;
        bufParam.parallelCount = 32;
        bufParam.imageHeight = 128;
        bufParam.scanIndex = 32;

        // 최종 파라미터 결합
        ProfileBuilder pb = new ProfileBuilder();
        pb.generalBuilder = builder;
        pb.generalEnabled = true;
        pb.gainBuilder = gainBld;
        pb.gainEnabled = true;
        pb.filterBuilder = filterBld;
        pb.filterEnabled = true;
        pb.bufferBuilder = bufParam;
        pb.bufferEnabled = true;

        ProbePreset preset = pb.build(name);

        ImageProcessor ip = new ImageProcessor();
        ModeTable mtbl = new ModeTable();
        // The B and BM rows use 256, equal to bufParam.requestAverage. The other modes use
        // beamCount (128) and 32.
        mtbl.add(ConfigNode.ImagingMode.MODE_B.toString(), builder.sampleCount,
                256, 0);
        mtbl.add(ConfigNode.ImagingMode.MODE_BM.toString(), builder.sampleCount,
                256, 0);
        mtbl.add(ConfigNode.ImagingMode.MODE_BC.toString(), builder.sampleCount,
                builder.beamCount, 32);
        mtbl.add(ConfigNode.ImagingMode.MODE_BP.toString(), builder.sampleCount,
                builder.beamCount, 32);
        mtbl.add(ConfigNode.ImagingMode.MODE_BD.toString(), builder.sampleCount,
                builder.beamCount, 32);

        ip.dataSource = mtbl;

        CaptureOptions cap = new CaptureOptions();
        cap.channelSize = 2;
        cap.warning = 2;
        cap.setPerformanceModeParam(false, -1);
        cap.warnEnabled = false;

        ip.filter = FilterAdapter.of(cap);
        ip.camera = LensProcessor.of(cap);
        ip.outputHandler = new FrameSplitter();

        ip.sender = new ControlPacketBuilder();
        // This profile uses DelayScheduler(1), while the primary and secondary profiles use
        // DelayScheduler(0).
        ip.scanConverter = new DelayScheduler(1);
        preset.pipeline = ip;

        return preset;
    }


    /**
     * Ids are sessionKey + "." + the mode string. The default preset comes first and the PA preset
     * second in the modes list, in the ItemGroup registrations and in the ProbeChannel arguments.
     * This is the only place BuildInPaOption gets true as its first argument.
     */
    public ProbeChannel buildDualSession(String sessionKey) {

        String defaultId = sessionKey + "." + ProbePreset.Mode.DEFAULT.toString();
        String paID = sessionKey + "." + ProbePreset.Mode.BUILD_IN_PA.toString();

        ProbePreset defaultPre = buildPrimaryProfile(defaultId);
        ProbePreset paPre = buildSecondaryProfile(paID);

        SettingGroup _dcfg = defaultPre.probeSettings;
        SettingGroup _pacfg = paPre.probeSettings;

        List<ProbePreset> modes = new ArrayList<ProbePreset>();

        modes.add(defaultPre);
        modes.add(paPre);

        ScanNode top = new Settings2.BuildInPaOption(true, false, modes, false);

        ItemGroup igrp = new ItemGroup();

        igrp.putStream(_dcfg, ItemGroup.PresetKey.DEFAULT.toString());
        igrp.putStream(_pacfg, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        top.addChild(igrp);

        SettingGroup impgrp = SettingGroup.of(top);

        return new ProbeChannel(sessionKey, impgrp, defaultPre, paPre);
    }

    public ProbeChannel buildSingleSession(String sessionKey) {
        // String concatenation calls toString() on the enum implicitly, so the id has the same
        // form as in buildDualSession.
        String defaultId = sessionKey + "." + ProbePreset.Mode.DEFAULT;

        ProbePreset defaultPre = buildTertiaryProfile(defaultId);
        SettingGroup _dcfg = defaultPre.probeSettings;

        List<ProbePreset> modes = new ArrayList<ProbePreset>();

        modes.add(defaultPre);

        ScanNode top = new Settings2.BuildInPaOption(false, false, modes, false);

        ItemGroup igrp = new ItemGroup();
        igrp.putStream(_dcfg, ItemGroup.PresetKey.DEFAULT.toString());

        top.addChild(igrp);

        SettingGroup impgrp = SettingGroup.of(top);

        return new ProbeChannel(sessionKey, impgrp, defaultPre);
    }


    /**
     * Offsets apply only when group is 1: 0x81 (129) gives +7 and 0x83 (131) gives -7. Every other
     * gain value, and every other group, gives 0. Unlike WhpAdjustment, the group argument changes
     * the result here.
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

            return 0.0f;
        }
    }
}
