package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

/**
 * Setup for the SL-7C over Wi-Fi: one default channel with one default preset.
 */
public class Sl7cPrinter extends ProbeBase {
    /**
     * Keys only on var: +7 at 144, -7 at 160, 0 otherwise. i is ignored.
     */
    public static class WifiToneCurve implements GainCurve {
        @Override
        public float gainAt(int i, int var) {
            if (var == 144) {
                return 7.0f;
            }
            if (var == 160) {
                return -7.0f;
            }
            return 0.0f;
        }
    }
    /**
     * name is split at its first space. The character after the space becomes channelLetter, and
     * everything from two characters after that follows the WHP prefix. For "X AB12", wh = 1,
     * shortName = "WHP12" and channelLetter = 'A'. A name shorter than wh + 3 characters throws.
     */
    public Sl7cPrinter(String name) {
        int wh = name.indexOf(" ");
        shortName = ("WHP" + name.substring(wh + 3)).toUpperCase();
        model = "SL-7C";
        channelLetter = name.charAt(wh + 1);
        fullName = name;

        ProbeChannel deviceId = createDevice(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + key() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(deviceId);

        // channels must be filled first, because buildSource reads channels.get(0).
        settings = buildSource();
    }

    @Override
    public SettingGroup buildSource() {
        Settings2.TransducerOption chanin = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector baseSelector = new ChannelSelector();
        chanin.addChild(baseSelector);
        baseSelector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleFor(fullName));

        return SettingGroup.of(wifiModule, liveOption, chanin);
    }

    /**
     * Each session gets its own node tree from a fresh buildSource rather than the settings field,
     * plus the Wi-Fi profile with WifiToneCurve.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession connection = new ScanSession(transport);
        NodeRegistry tree = NodeRegistry.fromTree(buildSource());
        connection.setNodeTree(tree);
        ConfigHolder profile = ProfileFactoryWifi.create();
        profile.gainCurve = new WifiToneCurve();
        connection.setDataHandler(profile);
        connection.probe = this;
        return connection;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    public ProbeChannel createDevice(String id) {
        ProbePreset profile = buildProfile(id + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup group = profile.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(profile);
        Settings2.BuildInPaOption settings = new Settings2.BuildInPaOption(false, false, presets, false);

        ItemGroup createGroup = new ItemGroup();
        createGroup.putStream(group, ItemGroup.PresetKey.DEFAULT.toString());
        settings.addChild(createGroup);

        SettingGroup ds = SettingGroup.of(settings);
        ProbeChannel device = new ProbeChannel(id, ds, profile);
        return device;
    }

    public ProbePreset buildProfile(String label) {
        ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
        general.limit = 100000f;
        // Derived from the same 25.6 as depth; change both together.
        general.angle = AngleMath.computeAngle(25.6f);
        general.enabled = true;
        general.depth = 25.6f;
        general.lines = 128;
        general.samples = 512;

        // Each frequency is clockRate / divisors[i]: 40 MHz / 2 = 20 MHz, / 3 ≈ 13.33 MHz, / 4 =
        // 10 MHz, / 6 ≈ 6.67 MHz. Keep both tables in step.
        general.frequencies[0] = 20000000f;
        general.frequencies[1] = 13333333.3333333f;
        general.frequencies[2] = 10000000f;
        general.frequencies[3] = 6666666.66666667f;

        general.levels[0] = 502;
        general.levels[1] = 502;
        general.levels[2] = 502;
        general.levels[3] = 502;

        general.thresholds[0] = 20;
        general.thresholds[1] = 30;
        general.thresholds[2] = 40;
        general.thresholds[3] = 60;

        general.clockRate = 40000000f;
        general.divisors[0] = 2;
        general.divisors[1] = 3;
        general.divisors[2] = 4;
        general.divisors[3] = 6;
        general.table = new ArrayFactory(5).build();


        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.minIndex = 0;
        gain.maxIndex = 2;
        gain.upperCurve[0][0] = 6;
        gain.upperCurve[0][1] = 12;
        gain.upperCurve[1][0] = 9;
        gain.upperCurve[1][1] = 15;
        gain.upperCurve[2][0] = 12;
        gain.upperCurve[2][1] = 20;
        gain.upperCurve[3][0] = 15;
        gain.upperCurve[3][1] = 30;
        gain.count = 2;
        gain.lowerCurve[0][0] = 6;
        gain.lowerCurve[0][1] = 12;
        gain.lowerCurve[1][0] = 9;
        gain.lowerCurve[1][1] = 15;
        gain.lowerCurve[2][0] = 12;
        gain.lowerCurve[2][1] = 20;
        gain.lowerCurve[3][0] = 15;
        gain.lowerCurve[3][1] = 25;

        gain.low = 10.0f;
        gain.high = 13.2f;
        gain.steps = 3;
        gain.offsets[0] = 0;
        gain.offsets[1] = 7;
        gain.offsets[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.firstBand = 0;
        band.bandCount = 4;
        band.bandGains[0] = 6.0f;
        band.bandGains[1] = 12.0f;
        band.bandGains[2] = 20.0f;
        band.bandGains[3] = 30.0f;
        band.kernelSize = 10;
        band.kernelStep = 16;
        // Half the sample count: 512 / 2 = 256.
        band.bandSamples = general.samples / 2;
        band.decimation = 16;
        band.frameCount = 64;
        band.stride = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 1600;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 3200;
        band.bandFrequencies[6] = 4000;
        band.bandFrequencies[7] = 6400;
        // 20 / 3 ≈ 6.667 in float.
        band.bandScale = 20.0f / 3.0f;
        band.tapCount = 16;
        band.offsetCount = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.levelCount = 4;
        band.levelGains[0] = 6;
        band.levelGains[1] = 12;
        band.levelGains[2] = 20;
        band.levelGains[3] = 30;
        band.levelStride = 8;
        band.levelFrequencies[0] = 1250;
        band.levelFrequencies[1] = 2000;
        band.levelFrequencies[2] = 3200;
        band.levelFrequencies[3] = 4000;
        band.levelFrequencies[4] = 2500;
        band.levelFrequencies[5] = 4000;
        band.levelFrequencies[6] = 6400;
        band.levelFrequencies[7] = 8000;
        band.levelTapCount = 8;
        band.levelScale = 20.0f / 3.0f;
        band.levelDecimation = 4;
        band.levelWeights[0] = 8;
        band.levelWeights[1] = 8;
        band.levelWeights[2] = 8;
        band.levelWeights[3] = 20.0f / 3.0f;
        band.lineCount = 5;
        band.lineOffsets[0] = 0;
        band.lineOffsets[1] = 7;
        band.lineOffsets[2] = 12;
        band.lineOffsets[3] = -7;
        band.lineOffsets[4] = -12;
        band.lineGroups = 3;
        band.lineLevels[0] = 255;
        band.lineLevels[1] = 128;
        band.lineLevels[2] = 64;
        band.enableOffsets = true;
        band.enableScale = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.bufferSize = 256;
        buffer.blockSize = 128;
        buffer.overlap = 32;
        buffer.historySize = 128;
        buffer.historyStep = 32;
        ProfileBuilder builder = new ProfileBuilder();
        builder.general = general;
        builder.generalEnabled = true;
        builder.gain = gain;
        builder.gainEnabled = true;
        builder.band = band;
        builder.bandEnabled = true;
        builder.buffer = buffer;
        builder.bufferEnabled = true;
        ProbePreset profile = builder.build(label);
        // Activates the parent of the compound feature. This is skipped when the preset has no
        // such setting or the setting has no parent. The parent must be a FlagArraySetting, or the
        // cast throws.
        ScanNode cpaDevice = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (cpaDevice != null && cpaDevice.getParent() != null) {
            ((SettingTypes.FlagArraySetting) cpaDevice.getParent()).setActive(true);
        }
        ImageProcessor control = new ImageProcessor();
        ModeTable receiver = new ModeTable();
        // B and BM use 256 lines, the same as buffer.bufferSize, which sizes their filter chain
        // below. The other modes use general.lines (128) and 32.
        receiver.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.samples, 256, 0);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.samples, 256, 0);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.samples, general.lines, 32);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.samples, general.lines, 32);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.samples, general.lines, 32);
        control.source = receiver;
        CaptureOptions flow = new CaptureOptions();
        flow.level = 2;
        flow.count = 2;
        flow.configure(false, -1);
        flow.enabled = false;
        control.sink = FilterAdapter.of(flow);
        control.camera = LensProcessor.of(flow);
        FrameSplitter renderer = new FrameSplitter();
        control.output = renderer;
        ControlPacketBuilder dataFilter = new ControlPacketBuilder();
        control.filter = dataFilter;
        DelayScheduler buffer2 = new DelayScheduler(1);
        control.scanConverter = buffer2;
        BeaconSet post = new BeaconSet();
        // one offset per transmit frequency
        float[] offsets = new float[4];
        // offsets[i] = 770000 / frequencies[i]: 0.0385 at 20 MHz, ≈ 0.0578 at 13.33 MHz, 0.077 at
        // 10 MHz, ≈ 0.1155 at 6.67 MHz.
        for (int i = 0; i < 4; i++) {
            offsets[i] = (float) (770000.0 / general.frequencies[i]);
        }
        // Default chain for every mode not put below, sized general.lines by samples.
        FilterChain chain = new FilterChain(general.lines, general.samples, general.limit, general.angle, 7.0f, offsets, 0.5f);
        // B and BM get a chain sized by buffer.bufferSize (256) instead.
        FilterChain buff = new FilterChain(buffer.bufferSize, general.samples, general.limit, general.angle, 7.0f, offsets, 0.5f);
        post.setDefault(chain);
        post.put(buff, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(buff, ConfigNode.ImagingMode.MODE_BM.toString());
        control.compounder = post;
        profile.pipeline = control;
        return profile;
    }
}
