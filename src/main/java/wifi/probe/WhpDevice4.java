package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Device with a single channel, keyed by TRANS_DEFAULT. buildTree reads only channels.get(0),
 * so the list must never be empty when it runs.
 */
public class WhpDevice4 extends ProbeBase {

    public WhpDevice4(String ssid) {
        // The ssid must contain a space followed by at least two more characters. With no space,
        // index is -1, so the id comes from substring(2) and the variant from charAt(0). A
        // shorter ssid makes substring or charAt throw StringIndexOutOfBoundsException.
        int index = ssid.indexOf(" ");

        // setting name
        id = "WHP" + ssid.substring(index + 3);
        id = id.toUpperCase();

        model = "SH-2S";

        // The variant is the character right after the space. The id skips that character and
        // the one after it: with the space at index 3, the id takes the ssid from position 6
        // onward.
        variant = ssid.charAt(index + 1);
        // Must be set before buildTree runs at the end of the constructor, because
        // probeTag(name) reads it.
        name = ssid;        // set wifi name

        // session setting
        String key = ProbeType.PROBE_WIFI.toString() + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString();
        ProbeChannel ch0 = buildSession(key);

        // The channel list has to be filled before tree is built, since buildTree reads
        // channels.get(0).
        channels = new ArrayList<ProbeChannel>();
        channels.add(ch0);

        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {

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
                probeTag(name));

        SettingGroup cfg = SettingGroup.of(_wifi, _live, _trans);
        return cfg;
    }

    @Override
    public BaseDevice createConnection(Transport remote) {
        ScanSession controller = new ScanSession(remote);

        // Builds a fresh pipeline tree for the controller instead of reusing the tree field.
        controller.setNodeTree(NodeRegistry.fromTree(buildTree()));

        ConfigHolder configHolder = ConfigHolder.create();
        GainCurve gainCurveTest = new WhpAdjustment();
        // The device-specific gain curve goes onto the holder before the holder is handed to the
        // controller.
        configHolder.gainCurve = gainCurveTest;
        controller.setDataHandler(configHolder);
        controller.setState(this);

        return controller;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }


    /**
     * SH-2S 설정값 in default profile
     */
    public ProbePreset buildProfile(String name) {

        // Every call creates new builders and a new preset, and the given name becomes the preset
        // id.
        ProfileBuilder.GeneralSettings param = new ProfileBuilder.GeneralSettings();
        param.sampleRate = 100000.0f;
        param.angle = AngleMath.computeAngle(19.2f);
        param.enabled = true;
        param.txFrequency = 19.2f;
        // 최대 빔수
        param.width = 128;
        // 최대 라인수
        param.height = 512;
        // Each gains[n] equals clockHz / ratios[n]: 80e6/2 = 40e6, /4 = 20e6, /6 ≈ 13333333, /8
        // = 10e6. Change them together. The gains also feed scaleFactor further down.
        param.gains[0] = 40000000f;
        param.gains[1] = 20000000f;
        param.gains[2] = 13333333f;
        param.gains[3] = 10000000f;
        param.delays[0] = 502;
        param.delays[1] = 502;
        param.delays[2] = 502;
        param.delays[3] = 502;
        param.scales[0] = 10f;
        param.scales[1] = 20f;
        param.scales[2] = 30f;
        param.scales[3] = 40f;
        // 주 샘플 레이트
        param.clockHz = 80000000f;
        param.ratios[0] = 2;
        param.ratios[1] = 4;
        param.ratios[2] = 6;
        param.ratios[3] = 8;
        param.grayMap = new TableBuilder(5).build();

        // Gain 관련 파라미터
        ProfileBuilder.GainParams gainParam = new ProfileBuilder.GainParams();
        gainParam.startIndex = 0;
        gainParam.endIndex = 1;
        gainParam.primaryTable[0][0] = 3f;
        gainParam.primaryTable[1][0] = 6f;
        gainParam.primaryTable[2][0] = 12f;
        gainParam.primaryTable[3][0] = 20f;
        gainParam.tableCount = 1;
        gainParam.secondaryTable[0][0] = 3f;
        gainParam.secondaryTable[1][0] = 6f;
        gainParam.secondaryTable[2][0] = 12f;
        gainParam.secondaryTable[3][0] = 20f;
        gainParam.harmonicLow = 16f;
        gainParam.harmonicHigh = 20f;
        // Each count field matches the number of entries filled right after it: three variantValues
        // here, and likewise levelCount 4, order 5, bandCount 8, weightCount 5
        // and phaseCount 3 below.
        gainParam.variant = 3;
        gainParam.variantValues[0] = 0;
        gainParam.variantValues[1] = 7;
        gainParam.variantValues[2] = -7;

        // Bandpassfilter 관련 파라미터
        ProfileBuilder.BandParams fParam = new ProfileBuilder.BandParams();
        fParam.minIndex = 0;
        fParam.levelCount = 4;
        fParam.levels[0] = 3f;
        fParam.levels[1] = 6f;
        fParam.levels[2] = 12f;
        fParam.levels[3] = 20f;
        fParam.spacing = 10;
        fParam.minSpacing = 16;
        // Tracks height: 512 / 2 = 256.
        fParam.midHeight = param.height / 2;
        fParam.maxSpacing = 16;
        fParam.maxLimit = 64;
        fParam.sampleCount = 4;
        fParam.frequencies[0] = 1000;
        fParam.frequencies[1] = 1600;
        fParam.frequencies[2] = 2500;
        fParam.frequencies[3] = 4000;
        fParam.ratio = 10f;
        fParam.tapCount = 16;
        fParam.order = 5;
        fParam.offsets[0] = 0;
        fParam.offsets[1] = 7;
        fParam.offsets[2] = 12;
        fParam.offsets[3] = -7;
        fParam.offsets[4] = -12;
        fParam.sideCount = 4;
        fParam.thresholds[0] = 3;
        fParam.thresholds[1] = 6;
        fParam.thresholds[2] = 12;
        fParam.thresholds[3] = 20;
        fParam.bandCount = 8;
        fParam.bandFrequencies[0] = 1250;
        fParam.bandFrequencies[1] = 2000;
        fParam.bandFrequencies[2] = 3200;
        fParam.bandFrequencies[3] = 4000;
        fParam.bandFrequencies[4] = 2500;
        fParam.bandFrequencies[5] = 4000;
        fParam.bandFrequencies[6] = 6400;
        fParam.bandFrequencies[7] = 8000;
        fParam.bandDivider = 8;
        fParam.gainScale = 10f;
        fParam.weightCount = 5;
        fParam.angles[0] = 0;
        fParam.angles[1] = 7;
        fParam.angles[2] = 12;
        fParam.angles[3] = -7;
        fParam.angles[4] = -12;
        fParam.phaseCount = 3;
        fParam.tones[0] = 255;
        fParam.tones[1] = 128;
        fParam.tones[2] = 64;
        fParam.enabledA = true;
        fParam.enabledB = true;

        ProfileBuilder.BufferParams bufParam = new ProfileBuilder.BufferParams();
        bufParam.a = 256;
        bufParam.b = 128;
        bufParam.c = 32;
        bufParam.d = 128;
        bufParam.e = 32;

        // 최종 파라미터 결합
        ProfileBuilder pb = new PageFactory();
        pb.core = param;
        pb.flagB = true;
        pb.shortSettings = gainParam;
        pb.simpleMode = true;
        pb.longSettings = fParam;
        pb.fullMode = true;
        pb.extraSettings = bufParam;
        pb.omitBase = true;

        ProbePreset preset = pb.createPage(name);

        // The COMPOUND node may be missing or may have no parent, and then nothing is changed. The
        // cast expects the parent to be a FlagArraySetting and throws ClassCastException for any
        // other type.
        ScanNode paNode = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (paNode != null && paNode.getParent() != null) {
            ((SettingTypes.FlagArraySetting) paNode.getParent()).setActive(true);
        }

        ImageProcessor ip = new ImageProcessor();
        ModeTable mtbl = new ModeTable();
        // The B and BM rows use 256, the same as bufParam.a, which sizes pas2 below.
        // The other modes use width (128) and 32.
        mtbl.addMode(ConfigNode.ImagingMode.MODE_B.toString(), param.height,
                256, 0);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), param.height,
                256, 0);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), param.height,
                param.width, 32);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), param.height,
                param.width, 32);
        mtbl.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), param.height,
                param.width, 32);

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
        ip.scanConverter = new DelayScheduler(1);

        // setup compounder
        BeaconSet composeBool = new BeaconSet();
        float[] scaleFactor = new float[4];

        // scaleFactor[n] = 770000 / gains[n], computed in double and then narrowed to float:
        // 0.01925, 0.0385, about 0.05775 and 0.077. The loop reads exactly four gains.
        for (int n = 0; n < 4; n++) {
            scaleFactor[n] = (float
                    ) (770000.0 / param.gains[n]);
        }
        FilterChain pas = new FilterChain(param.width,
                param.height, param.sampleRate, param.angle,
                7.0f, scaleFactor, 0.4f);
        // pas2 is sized by bufParam.a (256) rather than width (128). It is registered only
        // for MODE_B and MODE_BM, which matches their 256-wide rows in the mode table.
        FilterChain pas2 = new FilterChain(bufParam.a,
                param.height, param.sampleRate, param.angle,
                7.0f, scaleFactor, 0.4f);

        composeBool.add(pas);
        composeBool.put(pas2, ConfigNode.ImagingMode.MODE_B.toString());
        composeBool.put(pas2, ConfigNode.ImagingMode.MODE_BM.toString());
        ip.compounder = composeBool;

        preset.pipeline = ip;
        return preset;
    }


    /**
     * The offset depends only on gainValue, and group is ignored: 144 gives +7, 160 gives -7, and
     * any other value gives 0. The ±7 values match variantValues 7 and -7 in buildProfile.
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
