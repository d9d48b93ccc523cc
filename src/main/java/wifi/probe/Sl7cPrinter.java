/*
 * Describes one Wi-Fi probe model. The constructor takes an id and variant from the name, builds
 * one default channel through createDevice and buildProfile, then builds the settings tree.
 * buildProfile fills the general, gain, band and buffer parameter groups, has PageFactory turn
 * them into a ProbePreset, and attaches an image pipeline. That pipeline is made of a mode table,
 * capture filters, a scheduler and filter chains. createConnection and createTransport give
 * PrinterManager the session and transport it uses for this model.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class Sl7cPrinter extends ProbeBase {
    /**
     * The index i is unused, so the gain depends only on var: 144 gives 7, 160 gives -7 and any
     * other value gives 0.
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
     * name is split at its first space. The character after the space becomes variant, and
     * everything from two characters after that follows the WHP prefix. For "X AB12", wh = 1,
     * id = "WHP12" and variant = 'A'. A name shorter than wh + 3 characters throws.
     */
    public Sl7cPrinter(String name) {
        // With no space, wh is -1. The id then takes everything from index 2 and variant is the
        // first character: "AB12" gives "WHP12" and 'A'.
        int wh = name.indexOf(" ");
        id = ("WHP" + name.substring(wh + 3)).toUpperCase();
        model = "SL-7C";
        variant = name.charAt(wh + 1);
        this.name = name;

        // The channel id joins probe type, id and transport kind with dots. createDevice then adds
        // the DEFAULT mode name to form the preset label.
        ProbeChannel deviceId = createDevice(ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(deviceId);

        // channels must be filled first, because buildTree reads channels.get(0).
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        Settings2.TransducerOption chanin = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector baseSelector = new ChannelSelector();
        chanin.addChild(baseSelector);
        // The first channel's settings are registered with the selector under the TRANS_DEFAULT
        // key.
        baseSelector.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());
        Settings2.LiveOption liveOption = new Settings2.LiveOption(true, true, false);
        WifiChannels.WifiModule wifiModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));

        return SettingGroup.of(wifiModule, liveOption, chanin);
    }

    /**
     * Each session gets its own node tree from a fresh buildTree rather than the tree field,
     * plus the Wi-Fi profile with WifiToneCurve.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession connection = new ScanSession(transport);
        NodeRegistry tree = NodeRegistry.fromTree(buildTree());
        connection.setNodeTree(tree);
        ConfigHolder profile = ConfigHolder.create();
        profile.gainCurve = new WifiToneCurve();
        connection.setDataHandler(profile);
        connection.setState(this);
        return connection;
    }

    @Override
    public Transport createTransport() {
        // A new transport is made on each call. PrinterManager calls this on every connection
        // attempt that gets past its busy check.
        return new ProbeConnection2();
    }

    /**
     * Wraps one preset in a BuildInPaOption. The preset's settings sit under the DEFAULT key of an
     * ItemGroup. The returned channel holds the id, this group and the preset.
     */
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
        general.sampleRate = 100000f;
        // Derived from the same 25.6 as frequency; change both together.
        general.angle = AngleMath.computeAngle(25.6f);
        general.enabled = true;
        general.txFrequency = 25.6f;
        general.width = 128;
        general.height = 512;

        // Each gain is clockHz / ratios[i]: 40 MHz / 2 = 20 MHz, / 3 ≈ 13.33 MHz, / 4 =
        // 10 MHz, / 6 ≈ 6.67 MHz. Keep both tables in step.
        general.gains[0] = 20000000f;
        general.gains[1] = 13333333.3333333f;
        general.gains[2] = 10000000f;
        general.gains[3] = 6666666.66666667f;

        general.delays[0] = 502;
        general.delays[1] = 502;
        general.delays[2] = 502;
        general.delays[3] = 502;

        // Each scale is ten times ratios[i]: 2, 3, 4 and 6 give 20, 30, 40 and 60.
        general.scales[0] = 20;
        general.scales[1] = 30;
        general.scales[2] = 40;
        general.scales[3] = 60;

        general.clockHz = 40000000f;
        general.ratios[0] = 2;
        general.ratios[1] = 3;
        general.ratios[2] = 4;
        general.ratios[3] = 6;
        // A new table is assigned here, replacing any grayMap that GeneralSettings already held.
        general.grayMap = new TableBuilder(5).build();


        ProfileBuilder.GainParams gain = new ProfileBuilder.GainParams();
        gain.startIndex = 0;
        gain.endIndex = 2;
        gain.primaryTable[0][0] = 6;
        gain.primaryTable[0][1] = 12;
        gain.primaryTable[1][0] = 9;
        gain.primaryTable[1][1] = 15;
        gain.primaryTable[2][0] = 12;
        gain.primaryTable[2][1] = 20;
        gain.primaryTable[3][0] = 15;
        gain.primaryTable[3][1] = 30;
        gain.tableCount = 2;
        gain.secondaryTable[0][0] = 6;
        gain.secondaryTable[0][1] = 12;
        gain.secondaryTable[1][0] = 9;
        gain.secondaryTable[1][1] = 15;
        gain.secondaryTable[2][0] = 12;
        gain.secondaryTable[2][1] = 20;
        gain.secondaryTable[3][0] = 15;
        gain.secondaryTable[3][1] = 25;

        gain.harmonicLow = 10.0f;
        gain.harmonicHigh = 13.2f;
        gain.variant = 3;
        gain.variantValues[0] = 0;
        gain.variantValues[1] = 7;
        gain.variantValues[2] = -7;

        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 30.0f;
        band.spacing = 10;
        band.minSpacing = 16;
        // 512 / 2 gives 256.
        band.midHeight = general.height / 2;
        band.maxSpacing = 16;
        band.maxLimit = 64;
        band.sampleCount = 8;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 1600;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.frequencies[4] = 2500;
        band.frequencies[5] = 3200;
        band.frequencies[6] = 4000;
        band.frequencies[7] = 6400;
        // 20 / 3 ≈ 6.667. The same value is used for gainScale and weights[3].
        band.ratio = 20.0f / 3.0f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        // The four thresholds repeat the level values 6, 12, 20 and 30 set above.
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 30;
        band.bandCount = 8;
        band.bandFrequencies[0] = 1250;
        band.bandFrequencies[1] = 2000;
        band.bandFrequencies[2] = 3200;
        band.bandFrequencies[3] = 4000;
        band.bandFrequencies[4] = 2500;
        band.bandFrequencies[5] = 4000;
        band.bandFrequencies[6] = 6400;
        band.bandFrequencies[7] = 8000;
        band.bandDivider = 8;
        band.gainScale = 20.0f / 3.0f;
        band.gainCount = 4;
        band.weights[0] = 8;
        band.weights[1] = 8;
        band.weights[2] = 8;
        band.weights[3] = 20.0f / 3.0f;
        band.weightCount = 5;
        band.angles[0] = 0;
        band.angles[1] = 7;
        band.angles[2] = 12;
        band.angles[3] = -7;
        band.angles[4] = -12;
        band.phaseCount = 3;
        band.tones[0] = 255;
        band.tones[1] = 128;
        band.tones[2] = 64;
        band.enabledA = true;
        band.enabledB = true;

        ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
        buffer.a = 256;
        buffer.b = 128;
        buffer.c = 32;
        buffer.d = 128;
        buffer.e = 32;
        // Every parameter group is handed to the builder before createPage, which reads them to
        // produce the preset. Here buffer is also passed as extraSettings, and omitBase is set.
        ProfileBuilder builder = new PageFactory();
        builder.core = general;
        builder.flagB = true;
        builder.shortSettings = gain;
        builder.simpleMode = true;
        builder.longSettings = band;
        builder.fullMode = true;
        builder.extraSettings = buffer;
        builder.omitBase = true;
        ProbePreset profile = builder.createPage(label);
        // When a COMPOUND node exists and has a parent, that parent is cast to FlagArraySetting
        // and activated. A parent of another type throws ClassCastException.
        ScanNode cpaDevice = profile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        if (cpaDevice != null && cpaDevice.getParent() != null) {
            ((SettingTypes.FlagArraySetting) cpaDevice.getParent()).setActive(true);
        }
        ImageProcessor control = new ImageProcessor();
        ModeTable receiver = new ModeTable();
        // B and BM use 256 lines, the same as buffer.a, which sizes their filter chain
        // below. The other modes use general.width (128) and 32.
        receiver.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height, general.width, 32);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height, general.width, 32);
        receiver.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height, general.width, 32);
        control.source = receiver;
        CaptureOptions flow = new CaptureOptions();
        flow.rows = 2;
        flow.cols = 2;
        // The 2 by 2 capture options are configured, left disabled, and shared by both the sink
        // and the camera stage.
        flow.configure(false, -1);
        flow.enabled = false;
        control.sink = FilterAdapter.of(flow);
        control.camera = LensProcessor.of(flow);
        FrameSplitter renderer = new FrameSplitter();
        control.output = renderer;
        ControlPacketBuilder dataFilter = new ControlPacketBuilder();
        control.filter = dataFilter;
        // Built with 1 here; the US-2A profile passes 0.
        DelayScheduler buffer2 = new DelayScheduler(1);
        control.scanConverter = buffer2;
        BeaconSet post = new BeaconSet();
        // one offset per transmit frequency
        float[] offsets = new float[4];
        // offsets[i] = 770000 / gains[i]: 0.0385 at 20 MHz, ≈ 0.0578 at 13.33 MHz, 0.077 at
        // 10 MHz, ≈ 0.1155 at 6.67 MHz.
        for (int i = 0; i < 4; i++) {
            offsets[i] = (float) (770000.0 / general.gains[i]);
        }
        // Default chain for every mode not put below, sized general.width by samples.
        FilterChain chain = new FilterChain(general.width, general.height, general.sampleRate, general.angle, 7.0f, offsets, 0.5f);
        // B and BM get a chain sized by buffer.a (256) instead.
        FilterChain buff = new FilterChain(buffer.a, general.height, general.sampleRate, general.angle, 7.0f, offsets, 0.5f);
        // add sets the default chain, and put gives B and BM their own chain.
        post.add(chain);
        post.put(buff, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(buff, ConfigNode.ImagingMode.MODE_BM.toString());
        control.compounder = post;
        // The pipeline is attached to this preset, so each channel built by createDevice carries
        // its own pipeline.
        profile.pipeline = control;
        return profile;
    }
}
