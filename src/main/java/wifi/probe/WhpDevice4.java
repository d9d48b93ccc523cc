package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Device with a single channel, keyed by TRANS_DEFAULT. buildPipeline reads only channels.get(0),
 * so the list must never be empty when it runs.
 */
public class WhpDevice4 extends ProbeBase {

    public WhpDevice4(String ssid) {
        // The ssid must contain a space followed by at least two more characters. With no space,
        // index is -1, so the name comes from substring(2) and the channel from charAt(0). A
        // shorter ssid makes substring or charAt throw StringIndexOutOfBoundsException.
        int index = ssid.indexOf(" ");

        // setting name
        name = "WHP" + ssid.substring(index + 3);
        name = name.toUpperCase();

        model = "SH-2S";

        // The channel is the character right after the space. The name skips that character and
        // the one after it: with the space at index 3, the name takes the ssid from position 6
        // onward.
        channel = ssid.charAt(index + 1);
        // Must be set before buildPipeline runs at the end of the constructor, because
        // resolveModuleId(descriptor) reads it.
        descriptor = ssid;        // set wifi name

        // session setting
        String key = ProbeType.PROBE_WIFI.toString() + "." + getDeviceKey()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel ch0 = buildSession(key);

        // The channel list has to be filled before config is built, since buildPipeline reads
        // channels.get(0).
        channels = new ArrayList<ProbeChannel>();
        channels.add(ch0);

        config = buildPipeline();
    }

    @Override
    public SettingGroup buildPipeline() {

        // transducer setting
        ScanNode _trans = new Settings2.TransducerOption(false, false, channels, 0);

        ChannelSelector trs_selector = new ChannelSelector();
        _trans.addChild(trs_selector);
        SettingGroup s0 = channels.get(0).settings;

        trs_selector.putStream(s0, ChannelSelector.ChannelType.TRANS_DEFAULT
                .toString());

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
        GainCurve gainCurveTest = new WhpAdjustment();
        // The device-specific gain curve goes onto the holder before the holder is handed to the
        // controller.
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
     * SH-2S 설정값 in default profile
     */
    public ProbePreset buildProfile(String name) {

        // Every call creates new builders and a new preset, and the given name becomes the preset
        // id.
        ProfileBuilder.GeneralBuilder param = new ProfileBuilder.GeneralBuilder();
        param.range = 100000.0f;
        param.angle = AngleMath.computeAngle(19.2f);
        param.inverted = true;
        param.baseFrequency = 19.2f;
        // 최대 빔수
        param.beamCount = 128;
        // 최대 라인수
        param.sampleCount = 512;
        // Each rates[n] equals sampleRate / steps[n]: 80e6/2 = 40e6, /4 = 20e6, /6 ≈ 13333333, /8
        // = 10e6. Change them together. The rates also feed scaleFactor further down.
        param.rates[0] = 40000000f;
        param.rates[1] = 20000000f;
        param.rates[2] = 13333333f;
        param.rates[3] = 10000000f;
        param.limits[0] = 502;
        param.limits[1] = 502;
        param.limits[2] = 502;
        param.limits[3] = 502;
        param.thresholds[0] = 10f;
        param.thresholds[1] = 20f;
        param.thresholds[2] = 30f;
        param.thresholds[3] = 40f;
        // 주 샘플 레이트
        param.sampleRate = 80000000f;
        param.steps[0] = 2;
        param.steps[1] = 4;
        param.steps[2] = 6;
        param.steps[3] = 8;
        param.waveform = new WaveformGenerator(5).generate();

        // Gain 관련 파라미터
        ProfileBuilder.GainBuilder gainParam = new ProfileBuilder.GainBuilder();
        gainParam.startIndex = 0;
        gainParam.endIndex = 1;
        gainParam.gainCurveA[0][0] = 3f;
        gainParam.gainCurveA[1][0] = 6f;
        gainParam.gainCurveA[2][0] = 12f;
        gainParam.gainCurveA[3][0] = 20f;
        gainParam.gainBlocks = 1;
        gainParam.gainCurveB[0][0] = 3f;
        gainParam.gainCurveB[1][0] = 6f;
        gainParam.gainCurveB[2][0] = 12f;
        gainParam.gainCurveB[3][0] = 20f;
        gainParam.gainMin = 16f;
        gainParam.gainMax = 20f;
        // Each count field matches the number of entries filled right after it: three gainItems
        // here, and likewise filterCount 4, other0Count 5, steerFilterCount 8, steerBlockCount 5
        // and weightCount 3 below.
        gainParam.gainStep = 3;
        gainParam.gainItems[0] = 0;
        gainParam.gainItems[1] = 7;
        gainParam.gainItems[2] = -7;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandFilterBuilder fParam = new ProfileBuilder.BandFilterBuilder();
        fParam.startIndex = 0;
        fParam.filterCount = 4;
        fParam.filters[0] = 3f;
        fParam.filters[1] = 6f;
        fParam.filters[2] = 12f;
        fParam.filters[3] = 20f;
        fParam.pulseCount = 10;
        fParam.highPulseSize = 16;
        // Tracks sampleCount: 512 / 2 = 256.
        fParam.lineLength = param.sampleCount / 2;
        fParam.lowPulseSize = 16;
        fParam.filterBlockSize = 64;
        fParam.overlap = 4;
        fParam.filterItems[0] = 1000;
        fParam.filterItems[1] = 1600;
        fParam.filterItems[2] = 2500;
        fParam.filterItems[3] = 4000;
        fParam.depth = 10f;
        fParam.other0Blocks = 16;
        fParam.other0Count = 5;
        fParam.other0Items[0] = 0;
        fParam.other0Items[1] = 7;
        fParam.other0Items[2] = 12;
        fParam.other0Items[3] = -7;
        fParam.other0Items[4] = -12;
        fParam.steerCount = 4;
        fParam.steerItems[0] = 3f;
        fParam.steerItems[1] = 6f;
        fParam.steerItems[2] = 12f;
        fParam.steerItems[3] = 20f;
        fParam.steerFilterCount = 8;
        fParam.steerFilterItems[0] = 1250;
        fParam.steerFilterItems[1] = 2000;
        fParam.steerFilterItems[2] = 3200;
        fParam.steerFilterItems[3] = 4000;
        fParam.steerFilterItems[4] = 2500;
        fParam.steerFilterItems[5] = 4000;
        fParam.steerFilterItems[6] = 6400;
        fParam.steerFilterItems[7] = 8000;
        fParam.steerBlockSize = 8;
        fParam.steerDepth = 10f;
        fParam.steerBlockCount = 5;
        fParam.steerBlocks[0] = 0;
        fParam.steerBlocks[1] = 7;
        fParam.steerBlocks[2] = 12;
        fParam.steerBlocks[3] = -7;
        fParam.steerBlocks[4] = -12;
        fParam.weightCount = 3;
        fParam.weights[0] = 255;
        fParam.weights[1] = 128;
        fParam.weights[2] = 64;
        fParam.enableFlag = true;
        fParam.parserFlag = true;

        ProfileBuilder.BufferBuilder bufParam = new ProfileBuilder.BufferBuilder();
        bufParam.requestAverage = 256;
        bufParam.imageWidth = 128;
        bufParam.parallelCount = 32;
        bufParam.imageHeight = 128;
        bufParam.scanIndex = 32;

        // 최종 파라미터 결합
        ProfileBuilder pb = new ProfileBuilder();
        pb.generalBuilder = param;
        pb.generalEnabled = true;
        pb.gainBuilder = gainParam;
        pb.gainEnabled = true;
        pb.filterBuilder = fParam;
        pb.filterEnabled = true;
        pb.bufferBuilder = bufParam;
        pb.bufferEnabled = true;

        ProbePreset preset = pb.build(name);

        // The COMPOUND node may be missing or may have no parent, and then nothing is changed. The
        // cast expects the parent to be a FlagArraySetting and throws ClassCastException for any
        // other type.
        ScanNode paNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (paNode != null && paNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) paNode.getParent()).setActive(true);
        }

        ImageProcessor ip = new ImageProcessor();
        ModeTable mtbl = new ModeTable();
        // The B and BM rows use 256, the same as bufParam.requestAverage, which sizes pas2 below.
        // The other modes use beamCount (128) and 32.
        mtbl.add(ConfigNode.ImagingMode.MODE_B.toString(), param.sampleCount,
                256, 0);
        mtbl.add(ConfigNode.ImagingMode.MODE_BM.toString(), param.sampleCount,
                256, 0);
        mtbl.add(ConfigNode.ImagingMode.MODE_BC.toString(), param.sampleCount,
                param.beamCount, 32);
        mtbl.add(ConfigNode.ImagingMode.MODE_BP.toString(), param.sampleCount,
                param.beamCount, 32);
        mtbl.add(ConfigNode.ImagingMode.MODE_BD.toString(), param.sampleCount,
                param.beamCount, 32);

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
        ip.scanConverter = new DelayScheduler(1);

        // setup compounder
        BeaconSet composeBool = new BeaconSet();
        float[] scaleFactor = new float[4];

        // scaleFactor[n] = 770000 / rates[n], computed in double and then narrowed to float:
        // 0.01925, 0.0385, about 0.05775 and 0.077. The loop reads exactly four rates.
        for (int n = 0; n < 4; n++) {
            scaleFactor[n] = (float
                    ) (770000.0 / param.rates[n]);
        }
        FilterChain pas = new FilterChain(param.beamCount,
                param.sampleCount, param.range, param.angle,
                7.0f, scaleFactor, 0.4f);
        // pas2 is sized by requestAverage (256) rather than beamCount (128). It is registered only
        // for MODE_B and MODE_BM, which matches their 256-wide rows in the mode table.
        FilterChain pas2 = new FilterChain(bufParam.requestAverage,
                param.sampleCount, param.range, param.angle,
                7.0f, scaleFactor, 0.4f);

        composeBool.setMain(pas);
        composeBool.addMode(pas2, ConfigNode.ImagingMode.MODE_B.toString());
        composeBool.addMode(pas2, ConfigNode.ImagingMode.MODE_BM.toString());
        ip.compounder = composeBool;

        preset.pipeline = ip;
        return preset;
    }


    /**
     * The offset depends only on gainValue, and group is ignored: 144 gives +7, 160 gives -7, and
     * any other value gives 0. The ±7 values match gainItems 7 and -7 in buildProfile.
     */
    public static class WhpAdjustment implements GainCurve {

        @Override
        public float gainAt(int group, int gainValue) {
            if (gainValue == 144) {
                return 7.0f;
            } else if (gainValue == 160) {
                return -7.0f;
            } else {
                return 0.0f;
            }
        }
    }

    /**
     * The preset id is name + "." + the DEFAULT mode string. The same preset is listed in modes,
     * registered in the ItemGroup under DEFAULT, and passed to the ProbeChannel.
     */
    public ProbeChannel buildSession(String name) {

        ProbePreset pre = buildProfile(name
                + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup dcfg = pre.probeSettings;

        List<ProbePreset> modes = new ArrayList<ProbePreset>();

        modes.add(pre);

        ScanNode top = new Settings2.BuildInPaOption(false, false, modes, false);

        ItemGroup igrp = new ItemGroup();

        igrp.putStream(dcfg, ItemGroup.PresetKey.DEFAULT.toString());
        top.addChild(igrp);

        SettingGroup impgrp = SettingGroup.of(top);
        return new ProbeChannel(name, impgrp, pre);
    }


}
