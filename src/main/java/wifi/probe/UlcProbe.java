package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import imaging.DelayScheduler;

/**
 * Probe with one default channel, three steer angles (0, ±7) and a per-mode frame table.
 */
public class UlcProbe extends ProbeBase {
    public UlcProbe(String probeName) {
        // probeName must hold a space with at least two characters after it. From "Probe P-5L",
        // the label is "ULC5L" and the variant is 'P'. With no space, offset is -1.
        int offset = probeName.indexOf(" ");

        label = ("ULC" + probeName.substring(offset + 3)).toUpperCase();
        model = "UL-1HS";
        variant = probeName.charAt(offset+1);
        name = probeName;

        // single default channel
        ProbeChannel stream = this.buildProbeEntry(
                ProbeType.PROBE_WIFI.toString() + "." + this.getSuffix() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        channels = new ArrayList<>();
        channels.add(stream);

        // buildSetup reads this.channels.get(0), so the channel list must be filled first.
        config = this.buildSetup();
    }

    /**
     * Throws IndexOutOfBoundsException if channels is empty. Only the first channel is bound.
     */
    @Override
    public SettingGroup buildSetup() {
        // root
        ScanNode root = new Settings2.TransducerOption(false, false, this.channels, 0);

        ChannelSelector transportSetup = new ChannelSelector();
        root.addChild(transportSetup);
        transportSetup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // live view
        ScanNode liverView = new Settings2.LiveOption(true, true, false);

        // add class module info
        ScanNode classModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), parseModule(this.name));

        return SettingGroup.of(classModule, liverView, root);
    }

    @Override
    public BaseDevice createSession(Transport transport) {
        ScanSession device = new ScanSession(transport);

        // Each session gets a tree built fresh from buildSetup, not the stored config.
        NodeRegistry root = NodeRegistry.fromTree(this.buildSetup());
        device.setNodeTree(root);

        // The plain factory needs only a steer table; no flag decoder is attached.
        ConfigHolder compile = ProfileFactoryWifi.create();
        compile.steerTable = new SteerTable();
        device.setDataHandler(compile);

        device.parent = this;

        return device;
    }

    @Override
    public Transport createTransport() {
        return new WifiTransport();
    }

    /**
     * beamIdx is ignored. 0x90 gives +7, 0xA0 gives -7, and every other code gives 0.
     */
    public static class SteerTable implements GainCurve {
        @Override
        public float gainAt(int beamIdx, int steerAngle) {
            if (steerAngle == 0x90) return 7.0f;
            else if (steerAngle == 0xA0) return -7.0f;
            else return 0.0f;
        }
    }

    /**
     * Wraps a single preset under the DEFAULT key.
     */
    public ProbeChannel buildProbeEntry(String streamId) {
        ProbePreset core = this.buildImagingConfig(streamId + "." + ProbePreset.Mode.DEFAULT.toString());

        // build item options
        SettingGroup probeSetup = core.probeSettings;

        List<ProbePreset> presets = new ArrayList<>();
        presets.add(core);
        ScanNode root = new Settings2.BuildInPaOption(false, false, presets, false);

        ItemGroup item = new ItemGroup();
        item.putStream(probeSetup, ItemGroup.PresetKey.DEFAULT.toString());
        root.addChild(item);

        SettingGroup itemOpt = SettingGroup.of(root);

        // return new stream
        return new ProbeChannel(streamId, itemOpt, core);
    }

    public ProbePreset buildImagingConfig(String imageId) {
        // general
        ProfileBuilder.GeneralSettings core = new ProfileBuilder.GeneralSettings();
        core.frequency = 100000.0f;
        core.angle = AngleMath.computeAngle(38.4f);
        core.enabled = true;
        core.rate = 38.4f;
        core.lines = 128;
        core.samples = 512;
        core.coefficients[0] = core.coefficients[0] = core.coefficients[1] = (float) (core.frequency * 200.0);
        core.coefficients[1] = (float) (core.frequency * 100.0);
        core.coefficients[2] = (float) (core.frequency * 66.6666666);
        core.coefficients[3] = (float) (core.frequency * 40.0);
        for (int idx = 0; idx < 4; idx++) {
            core.delays[idx] = 502;
        }
        core.depths[0] = 20.0f;
        core.depths[1] = 40.0f;
        core.depths[2] = 60.0f;
        core.depths[3] = 100.0f;
        // 100000 × 400 = 4e7.
        core.limit = core.frequency * 400.0f;
        core.steps[0] = 2;
        core.steps[1] = 4;
        core.steps[2] = 6;
        core.steps[3] = 10;
        core.table = new ArrayFactory(5).create();

        // gain
        ProfileBuilder.GainParams front = new ProfileBuilder.GainParams();
        front.offset = 0;
        // One column per gainsA row; countB likewise for gainsB.
        front.count = 1;
        front.gainsA[0][0] = 6.0f;
        front.gainsA[1][0] = 12.0f;
        front.gainsA[2][0] = 20.0f;
        front.gainsA[3][0] = 25.0f;

        front.countB = 1;
        front.gainsB[0][0] = 6.0f;
        front.gainsB[1][0] = 12.0f;
        front.gainsB[2][0] = 20.0f;
        front.gainsB[3][0] = 25.0f;

        front.limitA = 7.5f;
        front.limitB = 10.0f;

        // size matches the three steers entries.
        front.size = 3;
        front.steers[0] = 0;
        front.steers[1] = 7;
        front.steers[2] = -7;


        // band
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.offset = 0;
        band.count = 4;
        band.gains[0] = 6.0f;
        band.gains[1] = 12.0f;
        band.gains[2] = 20.0f;
        band.gains[3] = 25.0f;

        band.lineCount = 1280 / 128;        // 10
        band.pageSize = 1024 / 64;          // 16
        // 512 / 2 = 256, so core.samples must be set first.
        band.halfSamples = core.samples / 2;
        band.pageCount = 8192 / 512;        // 16
        band.blockSize = core.samples / 8;  // 64
        band.stages = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.rate = 6.6666666f;
        band.windowSize = 4;
        band.levels[0] = 6.6666666f;
        band.levels[1] = 6.6666666f;
        band.levels[2] = 6.6666666f;
        band.levels[3] = 5.0f;
        band.tileSize = 16;
        band.depth = 5;
        band.bandSteers[0] = 0;
        band.bandSteers[1] = 7;
        band.bandSteers[2] = 12;
        band.bandSteers[3] = -7;
        band.bandSteers[4] = -12;
        band.windowB = 4;
        band.weights[0] = 6.0f;
        band.weights[1] = 12.0f;
        band.weights[2] = 20.0f;
        band.weights[3] = 25.0f;
        // bandCount and bandCountB match the eight bandFreqs entries.
        band.bandCount = 8;
        band.bandFreqs[0] = 1250;
        band.bandFreqs[1] = 2000;
        band.bandFreqs[2] = 3200;
        band.bandFreqs[3] = 4000;
        band.bandFreqs[4] = 2500;
        band.bandFreqs[5] = 4000;
        band.bandFreqs[6] = 6400;
        band.bandFreqs[7] = 8000;
        band.bandCountB = 8;
        band.ratio = 8.0f;
        band.windowC = 4;
        band.levelsB[0] = 6.6666666f;
        band.levelsB[1] = 6.6666666f;
        band.levelsB[2] = 6.6666666f;
        band.levelsB[3] = 5.0f;
        band.depthB = 5;
        band.steersB[0] = 0;
        band.steersB[1] = 7;
        band.steersB[2] = 12;
        band.steersB[3] = -7;
        band.steersB[4] = -12;
        band.mode = 3;
        band.codes[0] = 255;
        band.codes[1] = 128;
        band.codes[2] = 64;
        band.dynamic = true;
        band.smooth = true;

        // extra
        ProfileBuilder.BufferParams extra = new ProfileBuilder.BufferParams();
        extra.width = 256;
        extra.height = 128;
        extra.step = 32;
        extra.tile = 128;
        extra.pad = 32;

        // build profile
        ProfileBuilder compound = new ProfileBuilder();
        compound.general = core;
        compound.generalOn = true;
        compound.gain = front;
        compound.gainOn = true;
        compound.band = band;
        compound.bandOn = true;
        compound.buffer = extra;
        compound.bufferOn = true;

        ProbePreset preset = compound.build(imageId);

        // get compound node
        ScanNode node = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // Null-guarded lookup. The cast throws ClassCastException if the parent is not a
        // FlagArraySetting.
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting tree = (SettingTypes.FlagArraySetting) node.getParent();
            tree.setActive(true);
        }

        // build image processor
        ImageProcessor processor = new ImageProcessor();

        // parser
        ModeTable mode = new ModeTable();
        // B and BM register 256 with 0. The colour, power and Doppler modes use core.lines (128)
        // with 32.
        mode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), core.samples, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), core.samples, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), core.samples, core.lines, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), core.samples, core.lines, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), core.samples, core.lines, 32);
        processor.source = mode;

        // The same opts object feeds both sink and camera.
        CaptureOptions opts = new CaptureOptions();
        opts.depth = 2;
        opts.rxCount = 2;
        opts.configure(false, -1);
        opts.enabled = false;
        processor.sink = FilterAdapter.of(opts);

        processor.camera = LensProcessor.of(opts);

        processor.output = new FrameSplitter();

        processor.filter = new ControlPacketBuilder();

        processor.scanConverter = new DelayScheduler(1);

        // post
        BeaconSet post = new BeaconSet();

        float[] coef = new float[4];
        // Same coefficients as the core, giving 0.0385, 0.077, 0.1155 and 0.1925.
        for (int i = 0; i < 4; i++) coef[i] = (float) (770000.0 / core.coefficients[i]);
        FilterChain main = new FilterChain(core.lines, core.samples, core.frequency, core.angle, 7.0f, coef, 1.0f);
        // The needle chain uses extra.width (256) lines for B and BM; other modes fall back to
        // main.
        FilterChain needle = new FilterChain(extra.width, core.samples, core.frequency, core.angle, 7.0f, coef, 1.0f);
        post.setDefault(main);
        post.put(needle, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(needle, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = post;

        preset.pipeline = processor;

        return preset;
    }
}
