package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import control.DelayScheduler;

/**
 * One Wi-Fi probe with a single transmit channel that holds one preset, built by buildStream.
 */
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
        // channelChar 'X' and displayName "WLP234".
        int spaceIdx = name.indexOf(" ");
        int suffix = spaceIdx + 1;
        String display = "WLP" + name.substring(suffix + 2);
        displayName = display.toUpperCase();
        modelName = "SL-6H";
        channelChar = name.charAt(suffix);
        deviceId = name;

        ProbeChannel channel = buildChannel(
            ProbeType.PROBE_WIFI.toString()
                + "." + getModelId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString()
        );

        // probes must be filled before buildConfig runs, because buildConfig reads probes.get(0)
        // and throws on an empty list.
        probes = new ArrayList<>();
        probes.add(channel);

        settingGroup = buildConfig();
    }

    @Override
    public SettingGroup buildConfig() {
        ScanNode tx = new Settings2.TransducerOption(false, false, probes, 0);
        ChannelSelector sel = new ChannelSelector();
        tx.addChild(sel);

        String channelKey = ChannelSelector.ChannelType.TRANS_DEFAULT.toString();
        sel.putStream(probes.get(0).settings, channelKey);

        Settings2.LiveOption live = new Settings2.LiveOption(true, true, false);

        WifiChannels.WifiModule wifi = new WifiChannels.WifiModule(
            true, false,
            ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
            buildKey(this.deviceId)
        );

        SettingGroup group = SettingGroup.of(wifi, live, tx);
        return group;
    }

    /**
     * Each session gets freshly built option nodes instead of the settingGroup kept by the
     * constructor. The channel settings bound inside still come from the shared probes list.
     */
    @Override
    public BaseDevice createSession(Transport proxy) {
        ScanSession session = new ScanSession(proxy);
        SettingGroup group = buildConfig();
        NodeRegistry tree = NodeRegistry.fromTree(group);
        session.setNodeTree(tree);

        ScanSessionHolder holder = ProfileFactoryWifi.create();
        holder.gainCurve = new GainTable();
        session.setDataHandler(holder);
        session.device = this;
        return session;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    /**
     * Builds a channel with one preset. The preset id is the channel id plus "." and the DEFAULT
     * mode name, and its settings are bound under the DEFAULT item key.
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
        ProbeChannel chan = new ProbeChannel(string, group, preset);
        return chan;
    }

    public ProbePreset buildStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.depth = 100000;
            g.wavelength = AngleMath.computeAngle(38.4f);
            g.steering = true;
            g.frequency = 38.4f;
            g.lineCount = 128;
            g.sampleCount = 512;
            // Each frequency is maxFreq divided by the matching levels entry: 40 MHz / 2, 4, 6 and
            // 10 gives 20, 10, 6.67 and 4 MHz. Both arrays are hardcoded, so changing one does not
            // update the other.
            g.frequencies[0] = 20000000.0f;
            g.frequencies[1] = 10000000.0f;
            g.frequencies[2] = 6666666.5f;
            g.frequencies[3] = 4000000.0f;
            g.counts[0] = 502;
            g.counts[1] = 502;
            g.counts[2] = 502;
            g.counts[3] = 502;
            g.angles[0] = 20.0f;
            g.angles[1] = 40.0f;
            g.angles[2] = 60.0f;
            g.angles[3] = 100.0f;
            g.maxFreq = 40000000.0f;
            g.levels[0] = 2;
            g.levels[1] = 4;
            g.levels[2] = 6;
            g.levels[3] = 10;
            TableBuilder gen = new TableBuilder(5);
            g.table = gen.build();
            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            gp.mode = 0;
            gp.count = 2;
            gp.points[0][0] = 6.0f; gp.points[0][1] = 15.0f;
            gp.points[1][0] = 9.0f; gp.points[1][1] = 20.0f;
            gp.points[2][0] = 12.0f; gp.points[2][1] = 25.0f;
            gp.points[3][0] = 15.0f; gp.points[3][1] = 30.0f;
            gp.mode2 = 2;
            gp.points2[0][0] = 4.0f; gp.points2[0][1] = 9.0f;
            gp.points2[1][0] = 9.0f; gp.points2[1][1] = 15.0f;
            gp.points2[2][0] = 9.0f; gp.points2[2][1] = 20.0f;
            gp.points2[3][0] = 12.0f; gp.points2[3][1] = 25.0f;
            gp.delay = 7.5f;
            gp.depth = 10.0f;
            gp.count2 = 3;
            gp.offsets[0] = 0;
            gp.offsets[1] = 7;
            gp.offsets[2] = -7;
            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.kind = 0;
            bp.len = 4;
            bp.pointsA[0] = 6.0f;
            bp.pointsA[1] = 12.0f;
            bp.pointsA[2] = 20.0f;
            bp.pointsA[3] = 25.0f;
            bp.width = 10;
            bp.depth = 16;
            // Half the sample count: 512 / 2 = 256.
            bp.span = g.sampleCount / 2;
            bp.height = 16;
            bp.stride = 64;
            bp.taps = 4;
            bp.bands[0] = 1250;
            bp.bands[1] = 2000;
            bp.bands[2] = 3200;
            bp.bands[3] = 4000;
            bp.ratio = 6.6666665f;
            bp.ramp = 16;
            bp.step = 5;
            // step is 5, the number of offsets filled below; flags and indexes repeat the same
            // five entries.
            bp.offsets[0] = 0;
            bp.offsets[1] = 7;
            bp.offsets[2] = 12;
            bp.offsets[3] = -7;
            bp.offsets[4] = -12;
            bp.length = 4;
            bp.pointsB[0] = 6.0f;
            bp.pointsB[1] = 12.0f;
            bp.pointsB[2] = 20.0f;
            bp.pointsB[3] = 25.0f;
            // taps2 is 8, one for each bandsB entry. Entries 4 to 7 are entries 0 to 3 doubled:
            // 1250 → 2500, 2000 → 4000, 3200 → 6400, 4000 → 8000.
            bp.taps2 = 8;
            bp.bandsB[0] = 1250;
            bp.bandsB[1] = 2000;
            bp.bandsB[2] = 3200;
            bp.bandsB[3] = 4000;
            bp.bandsB[4] = 2500;
            bp.bandsB[5] = 4000;
            bp.bandsB[6] = 6400;
            bp.bandsB[7] = 8000;
            bp.phase = 8;
            bp.scale = 8.0f;
            bp.cols = 4;
            bp.weights[0] = 5.0f;
            bp.weights[1] = 5.0f;
            bp.weights[2] = 5.0f;
            bp.weights[3] = 4.4444447f;
            bp.flags = 5;
            bp.indexes[0] = 0;
            bp.indexes[1] = 7;
            bp.indexes[2] = 12;
            bp.indexes[3] = -7;
            bp.indexes[4] = -12;
            bp.channels = 3;
            bp.masks[0] = 255;
            bp.masks[1] = 128;
            bp.masks[2] = 64;
            bp.enabled = true;
            bp.active = true;
            ProfileBuilder.BufferParams bf = new ProfileBuilder.BufferParams();
            bf.primary = 256;
            bf.secondary = 128;
            bf.stride = 32;
            bf.tertiary = 128;
            bf.limit = 32;
            ProfileBuilder builder = new ProfileBuilder();
            builder.general = g;
            builder.generalEnabled = true;
            builder.gain = gp;
            builder.gainEnabled = true;
            builder.band = bp;
            builder.bandEnabled = true;
            builder.buffer = bf;
            builder.bufferEnabled = true;
            preset = builder.build(string);
            // The compound node may be missing or have no parent, so both are checked. When
            // present, the parent must be a FlagArraySetting, or the cast throws
            // ClassCastException.
            ScanNode comp = preset.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
            if (comp != null && comp.getParent() != null) {
                ((SettingTypes.FlagArraySetting) comp.getParent()).setActive(true);
            }
            ImageProcessor pipeline = new ImageProcessor();
            ModeTable src = new ModeTable();
            // B and BM use 256, the same value as bf.primary, which filterSec uses for those two
            // modes. The other modes use lineCount (128) and 32.
            src.put(ConfigNode.ImagingMode.MODE_B.toString(), g.sampleCount, 256, 0);
            src.put(ConfigNode.ImagingMode.MODE_BM.toString(), g.sampleCount, 256, 0);
            src.put(ConfigNode.ImagingMode.MODE_BC.toString(), g.sampleCount, g.lineCount, 32);
            src.put(ConfigNode.ImagingMode.MODE_BP.toString(), g.sampleCount, g.lineCount, 32);
            src.put(ConfigNode.ImagingMode.MODE_BD.toString(), g.sampleCount, g.lineCount, 32);
            pipeline.source = src;
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.depth = 2;
            captureOpts.frames = 2;
            captureOpts.configure(false, -1);
            captureOpts.enabled = false;
            pipeline.sink = LensProcessor.of(captureOpts);
            pipeline.camera = FilterAdapter.of(captureOpts);
            pipeline.output = new FilterStage();
            pipeline.filter = new ControlPacketBuilder();
            pipeline.scanConverter = new DelayScheduler(1);
            FilterChain recon = new FilterChain();
            // one scale factor per transmit frequency
            float[] speedFactors = new float[4];
            for (int fi = 0; fi < 4; fi++) {
                // The division is done in double and then narrowed to float. 770000 / 20 MHz =
                // 0.0385, / 10 MHz = 0.077, / 6.67 MHz ≈ 0.1155, / 4 MHz = 0.1925. Indexes follow
                // g.frequencies.
                speedFactors[fi] = (float) (770000.0d / ((double) g.frequencies[fi]));
            }
            FilterSpec filterPrimary = new FilterSpec(g.lineCount, g.sampleCount, g.depth, g.wavelength, 7.0f, speedFactors, 1.0f);
            FilterSpec filterSec = new FilterSpec(bf.primary, g.sampleCount, g.depth, g.wavelength, 7.0f, speedFactors, 1.0f);
            // filterPrimary is added with no mode key, while filterSec is bound only to MODE_B and
            // MODE_BM.
            recon.add(filterPrimary);
            recon.put(filterSec, ConfigNode.ImagingMode.MODE_B.toString());
            recon.put(filterSec, ConfigNode.ImagingMode.MODE_BM.toString());
            pipeline.compounder = recon;
            preset.pipeline = pipeline;
        }
        return preset;
    }
}
