/*
 * Builds the description of one probe model from its name. The constructor derives an id and a
 * variant, builds a single default channel through buildProbeEntry and buildImagingConfig, then
 * builds the settings tree from that channel. buildImagingConfig fills the general, gain, band and
 * buffer parameter groups, has a PageFactory turn them into a ProbePreset, and attaches an
 * ImageProcessor pipeline to it. createConnection pairs a transport with a fresh node tree and a
 * config holder whose gain curve is SteerTable. The inherited fields id, model, variant, name,
 * channels and tree are assigned in this class only by the constructor.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class UlcProbe extends ProbeBase {
    public UlcProbe(String probeName) {
        // probeName must hold a space with at least two characters after it. From "Probe P-5L",
        // the id is "ULC5L" and the variant is 'P'. With no space, offset is -1.
        int offset = probeName.indexOf(" ");

        // If only one character follows the space, substring throws
        // StringIndexOutOfBoundsException; exactly two characters give an empty suffix and an id
        // of just ULC.
        id = ("ULC" + probeName.substring(offset + 3)).toUpperCase();
        model = "UL-1HS";
        variant = probeName.charAt(offset+1);
        name = probeName;

        // single default channel
        ProbeChannel stream = this.buildProbeEntry(
                ProbeType.PROBE_WIFI.toString() + "." + this.getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());
        // The stream id above calls getId, so id must already be assigned. The list is replaced
        // rather than appended to, so it holds exactly one channel.
        channels = new ArrayList<>();
        channels.add(stream);

        // buildTree reads this.channels.get(0), so the channel list must be filled first.
        tree = this.buildTree();
    }

    /**
     * Returns three top nodes in this order: module info, live view and the transducer root. The
     * root takes the channel list with index 0 and holds a ChannelSelector that maps the default
     * transport kind to channel 0's settings.
     */
    @Override
    public SettingGroup buildTree() {
        // root
        ScanNode root = new Settings2.TransducerOption(false, false, this.channels, 0);

        ChannelSelector transportSetup = new ChannelSelector();
        root.addChild(transportSetup);
        // get(0) throws IndexOutOfBoundsException on an empty list, and only the first channel is
        // wired in here.
        transportSetup.putStream(this.channels.get(0).settings, ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

        // live view
        ScanNode liverView = new Settings2.LiveOption(true, true, false);

        // add class module info
        ScanNode classModule = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(this.name));

        // The group and its wrapper nodes are new on each call, but the channel settings placed
        // under the selector are the same object from this.channels every time.
        return SettingGroup.of(classModule, liverView, root);
    }

    /**
     * Builds one ScanSession per call over the given transport, with a node registry from a new
     * tree, a holder carrying SteerTable, and this probe as the session state.
     */
    @Override
    public BaseDevice createConnection(Transport transport) {
        ScanSession device = new ScanSession(transport);

        // Each session gets a tree built fresh from buildTree, not the stored tree.
        NodeRegistry root = NodeRegistry.fromTree(this.buildTree());
        device.setNodeTree(root);

        // The plain holder needs only a gain curve; no status source is attached.
        ConfigHolder compile = ConfigHolder.create();
        compile.gainCurve = new SteerTable();
        device.setDataHandler(compile);

        device.setState(this);

        return device;
    }

    /**
     * Returns a new ProbeConnection2 on each call; nothing is cached.
     */
    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Maps a steer code to a gain and ignores beamIdx: 0x90 gives 7, 0xA0 gives -7, and every
     * other code gives 0.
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
     * Wraps one preset into a channel. The preset id is streamId plus a dot and the default mode
     * name. The preset's probeSettings go under an ItemGroup keyed by the default preset key, and
     * that ItemGroup sits under a BuildInPaOption listing the single preset. The ProbeChannel gets
     * streamId, the wrapping group and the preset itself.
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

    /**
     * Works in four phases: fill the parameter groups, build a page with PageFactory, activate the
     * compound feature's parent node, then attach an ImageProcessor and post-processing set as the
     * pipeline. Only imageId is read from outside; every object is new per call.
     */
    public ProbePreset buildImagingConfig(String imageId) {
        // general
        ProfileBuilder.GeneralSettings core = new ProfileBuilder.GeneralSettings();
        core.sampleRate = 100000.0f;
        core.angle = AngleMath.computeAngle(38.4f);
        core.enabled = true;
        core.txFrequency = 38.4f;
        core.width = 128;
        core.height = 512;
        core.gains[0] = core.gains[0] = core.gains[1] = (float) (core.sampleRate * 200.0);
        // After this line the four gains are 2e7, 1e7, about 6.67e6 and 4e6, which the coef loop
        // near the end divides into.
        core.gains[1] = (float) (core.sampleRate * 100.0);
        core.gains[2] = (float) (core.sampleRate * 66.6666666);
        core.gains[3] = (float) (core.sampleRate * 40.0);
        for (int idx = 0; idx < 4; idx++) {
            core.delays[idx] = 502;
        }
        core.scales[0] = 20.0f;
        core.scales[1] = 40.0f;
        core.scales[2] = 60.0f;
        core.scales[3] = 100.0f;
        // 100000 * 400 gives 4e7, so sampleRate must be assigned before this line.
        core.clockHz = core.sampleRate * 400.0f;
        core.ratios[0] = 2;
        core.ratios[1] = 4;
        core.ratios[2] = 6;
        core.ratios[3] = 10;
        core.grayMap = new TableBuilder(5).build();

        // gain
        ProfileBuilder.GainParams front = new ProfileBuilder.GainParams();
        front.startIndex = 0;
        // One column per primaryTable row; tableCount likewise for secondaryTable.
        front.endIndex = 1;
        front.primaryTable[0][0] = 6.0f;
        front.primaryTable[1][0] = 12.0f;
        front.primaryTable[2][0] = 20.0f;
        front.primaryTable[3][0] = 25.0f;

        front.tableCount = 1;
        front.secondaryTable[0][0] = 6.0f;
        front.secondaryTable[1][0] = 12.0f;
        front.secondaryTable[2][0] = 20.0f;
        front.secondaryTable[3][0] = 25.0f;

        front.harmonicLow = 7.5f;
        front.harmonicHigh = 10.0f;

        // variant matches the three variantValues entries.
        front.variant = 3;
        front.variantValues[0] = 0;
        front.variantValues[1] = 7;
        front.variantValues[2] = -7;


        // band
        ProfileBuilder.BandParams band = new ProfileBuilder.BandParams();
        band.minIndex = 0;
        band.levelCount = 4;
        band.levels[0] = 6.0f;
        band.levels[1] = 12.0f;
        band.levels[2] = 20.0f;
        band.levels[3] = 25.0f;

        band.spacing = 1280 / 128;        // 10
        band.minSpacing = 1024 / 64;          // 16
        // 512 / 2 = 256, so core.height must be set first.
        band.midHeight = core.height / 2;
        band.maxSpacing = 8192 / 512;        // 16
        band.maxLimit = core.height / 8;  // 64
        band.sampleCount = 4;
        band.frequencies[0] = 1250;
        band.frequencies[1] = 2000;
        band.frequencies[2] = 3200;
        band.frequencies[3] = 4000;
        band.ratio = 6.6666666f;
        // ratioChoiceCount of 4 matches the four ratioChoices entries.
        band.ratioChoiceCount = 4;
        band.ratioChoices[0] = 6.6666666f;
        band.ratioChoices[1] = 6.6666666f;
        band.ratioChoices[2] = 6.6666666f;
        band.ratioChoices[3] = 5.0f;
        band.tapCount = 16;
        band.order = 5;
        band.offsets[0] = 0;
        band.offsets[1] = 7;
        band.offsets[2] = 12;
        band.offsets[3] = -7;
        band.offsets[4] = -12;
        band.sideCount = 4;
        band.thresholds[0] = 6;
        band.thresholds[1] = 12;
        band.thresholds[2] = 20;
        band.thresholds[3] = 25;
        // bandCount matches the eight bandFrequencies entries; bandDivider is 8 too.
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
        band.gainScale = 8.0f;
        // gainCount covers the four weights entries, and weightCount covers the five angles
        // entries.
        band.gainCount = 4;
        band.weights[0] = 6.6666666f;
        band.weights[1] = 6.6666666f;
        band.weights[2] = 6.6666666f;
        band.weights[3] = 5.0f;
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

        // extra
        ProfileBuilder.BufferParams extra = new ProfileBuilder.BufferParams();
        extra.a = 256;
        extra.b = 128;
        extra.c = 32;
        extra.d = 128;
        extra.e = 32;

        // build profile
        ProfileBuilder compound = new PageFactory();
        compound.core = core;
        compound.flagB = true;
        compound.shortSettings = front;
        compound.simpleMode = true;
        compound.longSettings = band;
        compound.fullMode = true;
        compound.extraSettings = extra;
        compound.omitBase = true;

        ProbePreset preset = compound.createPage(imageId);

        // get compound node
        ScanNode node = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
        // The parent is activated only when the compound node exists and has a parent. The cast
        // throws ClassCastException if that parent is not a FlagArraySetting.
        if (node != null && node.getParent() != null) {
            SettingTypes.FlagArraySetting tree = (SettingTypes.FlagArraySetting) node.getParent();
            tree.setActive(true);
        }

        // build image processor
        ImageProcessor processor = new ImageProcessor();

        // parser
        ModeTable mode = new ModeTable();
        // B and BM register 256 with 0. The colour, power and Doppler modes use core.width (128)
        // with 32.
        mode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), core.height, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), core.height, 256, 0);
        mode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), core.height, core.width, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), core.height, core.width, 32);
        mode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), core.height, core.width, 32);
        processor.source = mode;

        CaptureOptions opts = new CaptureOptions();
        opts.rows = 2;
        opts.cols = 2;
        opts.configure(false, -1);
        // enabled is assigned after configure, so it stays false whatever configure set.
        opts.enabled = false;
        // The same opts instance feeds both the sink here and the camera below.
        processor.sink = FilterAdapter.of(opts);

        processor.camera = LensProcessor.of(opts);

        processor.output = new FrameSplitter();

        processor.filter = new ControlPacketBuilder();

        processor.scanConverter = new DelayScheduler(1);

        // post
        BeaconSet post = new BeaconSet();

        float[] coef = new float[4];
        // coef[i] is 770000 divided by gains[i]: a gain of 2e7 gives 0.0385, and 4e6 gives 0.1925.
        for (int i = 0; i < 4; i++) coef[i] = (float) (770000.0 / core.gains[i]);
        FilterChain main = new FilterChain(core.width, core.height, core.sampleRate, core.angle, 7.0f, coef, 1.0f);
        // The needle chain uses extra.a (256) lines for B and BM; other modes fall back to
        // main.
        FilterChain needle = new FilterChain(extra.a, core.height, core.sampleRate, core.angle, 7.0f, coef, 1.0f);
        post.add(main);
        post.put(needle, ConfigNode.ImagingMode.MODE_B.toString());
        post.put(needle, ConfigNode.ImagingMode.MODE_BM.toString());
        processor.compounder = post;

        // The preset gets its pipeline only here, after createPage; buildProbeEntry then stores it
        // in the channel.
        preset.pipeline = processor;

        return preset;
    }
}
