/*
 * Builds a Wi-Fi probe device whose single channel holds one default preset. The constructor
 * parses the name into id and variant, builds the channel, fills channels and only then builds the
 * setting tree from channels.get(0). buildStream fills in the profile through PageFactory, then
 * turns on the compound option's parent when it is present. It then wires a pipeline with a table
 * per imaging mode and a BeaconSet of filter chains whose speed factors come from the gains.
 * createConnection gives each ScanSession a fresh node tree and a ConfigHolder using GainTable.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WlpDevice extends ProbeBase {

    public static class GainTable implements GainCurve {
        @Override
        public float gainAt(int depth, int line) {
            if (line == 0x90) return 7.0f;
            if (line == 0xa0) return -7.0f;
            return 0.0f;
        }
    }

    public WlpDevice(String name) {
        // At least two characters must follow the first space, or charAt or substring throws. With
        // no space, indexOf gives -1 and parsing starts at index 0. For example, "ab X1234" gives
        // variant 'X' and id "WLP234".
        int spaceIdx = name.indexOf(" ");
        int suffix = spaceIdx + 1;
        String display = "WLP" + name.substring(suffix + 2);
        id = display.toUpperCase();
        model = "SL-6H";
        // variant is the raw character and is not uppercased like id.
        variant = name.charAt(suffix);
        this.name = name;

        // The key is the probe type, id and TRANS_DEFAULT joined with dots. buildChannel appends
        // "." + DEFAULT for its only preset.
        ProbeChannel channel = buildChannel(
            ProbeType.PROBE_WIFI.toString()
                + "." + getId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString()
        );

        // channels must be filled before buildTree runs, because buildTree reads channels.get(0)
        // and throws on an empty list.
        channels = new ArrayList<>();
        channels.add(channel);

        // This stored tree is not used by createConnection, which builds a new one for each
        // session.
        tree = buildTree();
    }

    @Override
    public SettingGroup buildTree() {
        ScanNode tx = new Settings2.TransducerOption(false, false, channels, 0);
        ChannelSelector sel = new ChannelSelector();
        tx.addChild(sel);

        String channelKey = ChannelSelector.ChannelType.TRANS_DEFAULT.toString();
        // The node binds the only channel's settings under the TRANS_DEFAULT key.
        sel.putStream(channels.get(0).settings, channelKey);

        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);

        // probeTag reads this.name, which the constructor assigns before buildTree runs.
        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(
            true, false,
            ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
            probeTag(this.name)
        );

        SettingGroup group = SettingGroup.of(wifi, live, tx);
        return group;
    }

    /**
     * Each session gets freshly built option nodes instead of the tree kept by the
     * constructor. The channel settings bound inside still come from the shared channels list.
     */
    @Override
    public BaseDevice createConnection(Transport proxy) {
        ScanSession session = new ScanSession(proxy);
        SettingGroup group = buildTree();
        NodeRegistry tree = NodeRegistry.fromTree(group);
        session.setNodeTree(tree);

        ConfigHolder holder = ConfigHolder.create();
        // GainTable is installed per session through a new ConfigHolder.
        holder.gainCurve = new GainTable();
        session.setDataHandler(holder);
        session.setState(this);
        return session;
    }

    @Override
    public Transport createTransport() {
        return new ProbeConnection2();
    }

    /**
     * Wraps a single default preset in a channel. The preset's probeSettings are mapped under the
     * DEFAULT key, and the option node gets a one-element list with false as its first argument.
     */
    public ProbeChannel buildChannel(String string) {
        ProbePreset preset = buildStream(string + "." + ProbePreset.Mode.DEFAULT.toString());
        SettingGroup tp0 = preset.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(preset);
        ScanNode node = new Settings2.BuildInPaOption(false, false, presets, false);
        ItemGroup itemNode = new ItemGroup();
        itemNode.putStream(tp0, ItemGroup.PresetKey.DEFAULT.toString());
        node.addChild(itemNode);
        SettingGroup group = SettingGroup.of(node);
        // This uses the three-argument ProbeChannel constructor, with no preview preset.
        ProbeChannel chan = new ProbeChannel(string, group, preset);
        return chan;
    }

    public ProbePreset buildStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.sampleRate = 100000;
            // The same 38.4 is passed to computeAngle and stored in txFrequency, so both values
            // change together only if both lines are edited.
            g.angle = AngleMath.computeAngle(38.4f);
            g.enabled = true;
            g.txFrequency = 38.4f;
            g.width = 128;
            g.height = 512;
            // Each gain is clockHz divided by the matching ratios entry: 40 MHz / 2, 4, 6 and
            // 10 gives 20, 10, 6.67 and 4 MHz. Both arrays are hardcoded, so changing one does not
            // update the other.
            g.gains[0] = 20000000.0f;
            g.gains[1] = 10000000.0f;
            g.gains[2] = 6666666.5f;
            g.gains[3] = 4000000.0f;
            // All four delays are 502, where UsDevice uses 512.
            g.delays[0] = 502;
            g.delays[1] = 502;
            g.delays[2] = 502;
            g.delays[3] = 502;
            // Each scales entry is 10 times the matching ratios entry: 2, 4, 6 and 10 give 20, 40,
            // 60 and 100.
            g.scales[0] = 20.0f;
            g.scales[1] = 40.0f;
            g.scales[2] = 60.0f;
            g.scales[3] = 100.0f;
            g.clockHz = 40000000.0f;
            g.ratios[0] = 2;
            g.ratios[1] = 4;
            g.ratios[2] = 6;
            g.ratios[3] = 10;
            TableBuilder gen = new TableBuilder(5);
            // This replaces the grayMap reference with the built table instead of copying into it,
            // so its length is whatever build returns.
            g.grayMap = gen.build();
            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            // The two filled columns per row (indexes 0 and 1) agree with tableCount 2 and with
            // the range from startIndex 0 to endIndex 2.
            gp.startIndex = 0;
            gp.endIndex = 2;
            gp.primaryTable[0][0] = 6.0f; gp.primaryTable[0][1] = 15.0f;
            gp.primaryTable[1][0] = 9.0f; gp.primaryTable[1][1] = 20.0f;
            gp.primaryTable[2][0] = 12.0f; gp.primaryTable[2][1] = 25.0f;
            gp.primaryTable[3][0] = 15.0f; gp.primaryTable[3][1] = 30.0f;
            gp.tableCount = 2;
            gp.secondaryTable[0][0] = 4.0f; gp.secondaryTable[0][1] = 9.0f;
            gp.secondaryTable[1][0] = 9.0f; gp.secondaryTable[1][1] = 15.0f;
            gp.secondaryTable[2][0] = 9.0f; gp.secondaryTable[2][1] = 20.0f;
            gp.secondaryTable[3][0] = 12.0f; gp.secondaryTable[3][1] = 25.0f;
            gp.harmonicLow = 7.5f;
            gp.harmonicHigh = 10.0f;
            // variant 3 goes with the three variantValues filled below: 0, 7 and -7.
            gp.variant = 3;
            gp.variantValues[0] = 0;
            gp.variantValues[1] = 7;
            gp.variantValues[2] = -7;
            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.minIndex = 0;
            bp.levelCount = 4;
            bp.levels[0] = 6.0f;
            bp.levels[1] = 12.0f;
            bp.levels[2] = 20.0f;
            bp.levels[3] = 25.0f;
            bp.spacing = 10;
            bp.minSpacing = 16;
            // Integer division of height gives 512 / 2 = 256 here, where UsDevice gets 204.
            bp.midHeight = g.height / 2;
            bp.maxSpacing = 16;
            bp.maxLimit = 64;
            bp.sampleCount = 4;
            bp.frequencies[0] = 1250;
            bp.frequencies[1] = 2000;
            bp.frequencies[2] = 3200;
            bp.frequencies[3] = 4000;
            bp.ratio = 6.6666665f;
            bp.tapCount = 16;
            bp.order = 5;
            // order is 5, the number of offsets filled below; weightCount and angles repeat the same
            // five entries.
            bp.offsets[0] = 0;
            bp.offsets[1] = 7;
            bp.offsets[2] = 12;
            bp.offsets[3] = -7;
            bp.offsets[4] = -12;
            bp.sideCount = 4;
            bp.thresholds[0] = 6;
            bp.thresholds[1] = 12;
            bp.thresholds[2] = 20;
            bp.thresholds[3] = 25;
            // bandCount is 8, one for each bandFrequencies entry. Entries 4 to 7 are entries 0 to 3 doubled:
            // 1250 → 2500, 2000 → 4000, 3200 → 6400, 4000 → 8000.
            bp.bandCount = 8;
            bp.bandFrequencies[0] = 1250;
            bp.bandFrequencies[1] = 2000;
            bp.bandFrequencies[2] = 3200;
            bp.bandFrequencies[3] = 4000;
            bp.bandFrequencies[4] = 2500;
            bp.bandFrequencies[5] = 4000;
            bp.bandFrequencies[6] = 6400;
            bp.bandFrequencies[7] = 8000;
            bp.bandDivider = 8;
            bp.gainScale = 8.0f;
            // gainCount 4 matches the four weights entries filled below.
            bp.gainCount = 4;
            bp.weights[0] = 5.0f;
            bp.weights[1] = 5.0f;
            bp.weights[2] = 5.0f;
            bp.weights[3] = 4.4444447f;
            bp.weightCount = 5;
            bp.angles[0] = 0;
            bp.angles[1] = 7;
            bp.angles[2] = 12;
            bp.angles[3] = -7;
            bp.angles[4] = -12;
            bp.phaseCount = 3;
            bp.tones[0] = 255;
            bp.tones[1] = 128;
            bp.tones[2] = 64;
            bp.enabledA = true;
            bp.enabledB = true;
            // bf.a (256) is used again below as the width of filterSec and in the B and BM mode
            // entries.
            ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
            bf.a = 256;
            bf.b = 128;
            bf.c = 32;
            bf.d = 128;
            bf.e = 32;
            ProfileBuilder builder = new PageFactory();
            builder.core = g;
            builder.flagB = true;
            builder.shortSettings = gp;
            builder.simpleMode = true;
            builder.longSettings = bp;
            builder.fullMode = true;
            builder.extraSettings = bf;
            // Only this device sets extraSettings and omitBase on the builder.
            builder.omitBase = true;
            preset = builder.createPage(string);
            // The COMPOUND node is looked up in the preset's settings after createPage. When it is
            // absent or has no parent, nothing is changed. A parent that is not a FlagArraySetting
            // makes the cast throw ClassCastException.
            ScanNode comp = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
            if (comp != null && comp.getParent() != null) {
                ((SettingTypes.FlagArraySetting) comp.getParent()).setActive(true);
            }
            ImageProcessor pipeline = new ImageProcessor();
            ModeTable src = new ModeTable();
            // B and BM use 256, the same value as bf.a, which filterSec uses for those two
            // modes. The other modes use width (128) and 32.
            src.addMode(ConfigNode.ImagingMode.MODE_B.toString(), g.height, 256, 0);
            src.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), g.height, 256, 0);
            src.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), g.height, g.width, 32);
            src.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), g.height, g.width, 32);
            src.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), g.height, g.width, 32);
            pipeline.source = src;
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.rows = 2;
            captureOpts.cols = 2;
            captureOpts.configure(false, -1);
            captureOpts.enabled = false;
            pipeline.sink = FilterAdapter.of(captureOpts);
            pipeline.camera = LensProcessor.of(captureOpts);
            pipeline.output = new FrameSplitter();
            // A plain ControlPacketBuilder is used here, so no zoom limit is merged into the
            // control bits.
            pipeline.filter = new ControlPacketBuilder();
            pipeline.scanConverter = new DelayScheduler(1);
            // The BeaconSet holds a default filter chain added through add and a second chain
            // registered per mode through put.
            BeaconSet recon = new BeaconSet();
            // one scale factor per transmit frequency
            float[] speedFactors = new float[4];
            for (int fi = 0; fi < 4; fi++) {
                // The division is done in double and then narrowed to float. 770000 / 20 MHz =
                // 0.0385, / 10 MHz = 0.077, / 6.67 MHz ≈ 0.1155, / 4 MHz = 0.1925. Indexes follow
                // g.gains.
                speedFactors[fi] = (float) (770000.0d / ((double) g.gains[fi]));
            }
            // The primary chain uses width 128. The secondary chain, built next, differs only in
            // width (bf.a = 256). Both share the same speedFactors array.
            FilterChain filterPrimary = new FilterChain(g.width, g.height, g.sampleRate, g.angle, 7.0f, speedFactors, 1.0f);
            FilterChain filterSec = new FilterChain(bf.a, g.height, g.sampleRate, g.angle, 7.0f, speedFactors, 1.0f);
            recon.add(filterPrimary);
            // One filterSec instance is registered under both the B and BM keys, so those two
            // modes share a single chain object.
            recon.put(filterSec, ConfigNode.ImagingMode.MODE_B.toString());
            recon.put(filterSec, ConfigNode.ImagingMode.MODE_BM.toString());
            pipeline.compounder = recon;
            preset.pipeline = pipeline;
        }
        return preset;
    }
}
