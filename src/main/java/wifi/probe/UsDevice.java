package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import control.DelayScheduler;

/**
 * Wi-Fi probe whose single channel carries two presets: DEFAULT from buildStream and BUILD_IN_PA
 * from buildPreviewStream.
 */
public class UsDevice extends ProbeBase {

    /**
     * Same parsing as above: at least two characters must follow the first space. For example, "ab
     * X1234" gives channelChar 'X' and displayName "USC234".
     */
    public UsDevice(String name) {
        int spaceIdx = name.indexOf(" ");
        int suffix = spaceIdx + 1;
        String display = "USC" + name.substring(suffix + 2);
        displayName = display.toUpperCase();
        modelName = "US-1H";
        channelChar = name.charAt(suffix);
        deviceId = name;

        // String concatenation calls toString() on TRANS_DEFAULT implicitly, so the id equals one
        // built with an explicit toString().
        ProbeChannel channel = buildDualBinding(
            ProbeType.PROBE_WIFI.toString()
                + "." + getModelId()
                + "." + ProbeChannel.TransportKind.TRANS_DEFAULT
        );

        // probes must be filled before buildConfig runs, because buildConfig reads probes.get(0).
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

    @Override
    public BaseDevice createSession(Transport proxy) {
        // Builds new option nodes for every session instead of reusing settingGroup. The bound
        // channel settings still come from probes.
        ScanSession session = new ScanSession(proxy);
        SettingGroup group = buildConfig();
        NodeRegistry tree = NodeRegistry.fromTree(group);
        session.nodeTree = tree;

        ScanSessionHolder holder = ProfileFactoryWifi.create();
        holder.gainCurve = new GainTableB();
        session.dataHandler = holder;
        session.device = this;
        return session;
    }

    @Override
    public Transport createTransport() {
        return new HostTransport();
    }

    /**
     * Preview preset. Compared with buildStream, it converts 80 rather than 60 degrees, enables
     * capture, uses DelayScheduler(0) and sets no buffer section.
     */
    public ProbePreset buildPreviewStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.depth = 0;
            // 80 degrees in radians, about 1.396.
            g.wavelength = (float) ((Math.PI / 180) * 80.0d);
            g.steering = false;
            g.lineCount = 128;
            g.sampleCount = 512;

            // Each frequency is maxFreq divided by the matching levels entry: 40 MHz / 9, 13, 16
            // and 20 gives 4.44, 3.08, 2.5 and 2 MHz.
            g.frequencies[0] = 4444444.5f;
            g.frequencies[1] = 3076923.0f;
            g.frequencies[2] = 2500000.0f;
            g.frequencies[3] = 2000000.0f;

            g.counts[0] = 512;
            g.counts[1] = 512;
            g.counts[2] = 512;
            g.counts[3] = 512;

            g.angles[0] = 90.0f;
            g.angles[1] = 130.0f;
            g.angles[2] = 160.0f;
            g.angles[3] = 200.0f;

            g.maxFreq = 40000000.0f;

            g.levels[0] = 9;
            g.levels[1] = 13;
            g.levels[2] = 16;
            g.levels[3] = 20;

            // Copies 256 bytes into the existing g.table array instead of replacing the reference.
            // Both arrays need at least 256 bytes, or arraycopy throws IndexOutOfBoundsException.
            byte[] tab = new TableBuilder(5).build();
            System.arraycopy(tab, 0, g.table, 0, 256);

            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            gp.mode = 1;
            gp.count = 1;
            gp.points[0][0] = 50.0f;
            gp.points[1][0] = 50.0f;
            gp.points[2][0] = 80.0f;
            gp.points[3][0] = 80.0f;
            gp.mode2 = 1;
            gp.points2[0][0] = 50.0f;
            gp.points2[1][0] = 50.0f;
            gp.points2[2][0] = 80.0f;
            gp.points2[3][0] = 80.0f;
            gp.count2 = 1;
            gp.delay = 3.6f;
            gp.depth = 4.0f;

            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.kind = 1;
            bp.len = 4;
            bp.pointsA[0] = 50.0f;
            bp.pointsA[1] = 50.0f;
            bp.pointsA[2] = 80.0f;
            bp.pointsA[3] = 80.0f;
            bp.width = 20;
            bp.depth = 16;
            // Multiplying before dividing keeps the value: 512 * 2 / 5 = 204 (204.8 truncated).
            // Computing 2 / 5 first would give 0.
            bp.span = (g.sampleCount * 2) / 5;
            bp.height = 16;
            bp.stride = 64;
            bp.taps = 4;
            bp.bands[0] = 2500;
            bp.bands[1] = 3200;
            bp.bands[2] = 4000;
            bp.bands[3] = 5000;
            bp.ratio = 2.5f;
            bp.ramp = 16;
            bp.step = 1;
            bp.offsets[0] = 0;
            bp.length = 4;
            bp.pointsB[0] = 50.0f;
            bp.pointsB[1] = 50.0f;
            bp.pointsB[2] = 80.0f;
            bp.pointsB[3] = 80.0f;
            bp.taps2 = 4;
            bp.bandsB[0] = 2000;
            bp.bandsB[1] = 2500;
            bp.bandsB[2] = 3200;
            bp.bandsB[3] = 4000;
            bp.phase = 8;
            bp.scale = 2.5f;
            bp.flags = 1;
            bp.indexes[0] = 0;
            bp.channels = 3;
            bp.masks[0] = 255;
            bp.masks[1] = 128;
            bp.masks[2] = 64;
            bp.enabled = true;
            bp.active = true;
            ProfileBuilder builder = new ProfileBuilder();
            builder.general = g;
            builder.generalEnabled = true;
            builder.gain = gp;
            builder.gainEnabled = true;
            builder.band = bp;
            builder.bandEnabled = true;
            preset = builder.build(string);
            ImageProcessor pipeline = new ImageProcessor();
            pipeline.source = ModeTable.create(g.sampleCount, g.lineCount, 32);
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.depth = 2;
            captureOpts.frames = 3;
            captureOpts.channels = 1;
            // Unlike buildStream, this preset turns capture on: three frames, one channel,
            // configure(true, 24).
            captureOpts.configure(true, 24);
            captureOpts.enabled = true;
            pipeline.sink = LensProcessor.of(captureOpts);
            pipeline.camera = FilterAdapter.of(captureOpts);
            pipeline.output = new FilterStage();
            pipeline.filter = new FrameEncoder();
            pipeline.scanConverter = new DelayScheduler(0);
            preset.pipeline = pipeline;
        }
        return preset;
    }

    /**
     * Builds both presets fresh. DEFAULT comes first and BUILD_IN_PA second, both in the list and
     * in the ProbeChannel arguments. Each preset's settings are bound under its matching item key.
     */
    public ProbeChannel buildDualBinding(String string) {
        ProbePreset f0;
        ProbePreset preset1;
        String pid0 = string + "." + ProbePreset.Mode.DEFAULT;
        String pid1 = string + "." + ProbePreset.Mode.BUILD_IN_PA;
        f0 = buildStream(pid0);
        preset1 = buildPreviewStream(pid1);
        SettingGroup tp0 = f0.probeSettings;
        SettingGroup tp1 = preset1.probeSettings;
        List<ProbePreset> presets = new ArrayList<>();
        presets.add(f0);
        presets.add(preset1);
        ScanNode preset = new Settings2.BuildInPaOption(true, false, presets, false);
        ItemGroup itemNode = new ItemGroup();
        itemNode.putStream(tp0, ItemGroup.PresetKey.DEFAULT.toString());
        itemNode.putStream(tp1, ItemGroup.PresetKey.BUILD_IN_PA.toString());
        preset.addChild(itemNode);
        SettingGroup group = SettingGroup.of(preset);
        ProbeChannel chan = new ProbeChannel(string, group, f0, preset1);
        return chan;
    }

    public ProbePreset buildStream(String string) {
        ProbePreset preset;
        {
            ProfileBuilder.GeneralSettings g = new ProfileBuilder.GeneralSettings();
            g.depth = 60.0f;
            // 60 degrees in radians, about 1.047.
            g.wavelength = (float) ((Math.PI / 180) * 60.0d);
            g.steering = false;
            g.lineCount = 128;
            g.sampleCount = 512;

            g.frequencies[0] = 4444444.5f;
            g.frequencies[1] = 2500000.0f;
            g.frequencies[2] = 1666666.6f;
            g.frequencies[3] = 1311475.4f;

            g.counts[0] = 512;
            g.counts[1] = 512;
            g.counts[2] = 512;
            g.counts[3] = 512;

            g.angles[0] = 90.0f;
            g.angles[1] = 160.0f;
            g.angles[2] = 240.0f;
            g.angles[3] = 305.0f;

            g.maxFreq = 40000000.0f;

            g.levels[0] = 9;
            g.levels[1] = 16;
            g.levels[2] = 24;
            g.levels[3] = 31;

            byte[] tab = new TableBuilder(5).build();
            System.arraycopy(tab, 0, g.table, 0, 256);

            ProfileBuilder.GainParams gp = new ProfileBuilder.GainParams();
            gp.mode = 1;
            gp.count = 1;
            gp.points[0][0] = 20.0f;
            gp.points[1][0] = 50.0f;
            gp.points[2][0] = 70.0f;
            gp.points[3][0] = 100.0f;
            gp.mode2 = 1;
            gp.points2[0][0] = 40.0f;
            gp.points2[1][0] = 60.0f;
            gp.points2[2][0] = 80.0f;
            gp.points2[3][0] = 100.0f;
            gp.count2 = 1;
            gp.delay = 3.2f;
            gp.depth = 4.0f;

            ProfileBuilder.BandParams bp = new ProfileBuilder.BandParams();
            bp.kind = 1;
            bp.len = 4;
            bp.pointsA[0] = 30.0f;
            bp.pointsA[1] = 60.0f;
            bp.pointsA[2] = 80.0f;
            bp.pointsA[3] = 100.0f;
            bp.width = 20;
            bp.depth = 16;
            bp.span = (g.sampleCount * 2) / 5;
            bp.height = 16;
            bp.stride = 64;
            bp.taps = 4;
            bp.bands[0] = 1250;
            bp.bands[1] = 1600;
            bp.bands[2] = 2500;
            bp.bands[3] = 3200;
            bp.ratio = 2.5f;
            bp.ramp = 16;
            bp.step = 1;
            bp.offsets[0] = 0;
            bp.length = 4;
            bp.pointsB[0] = 30.0f;
            bp.pointsB[1] = 60.0f;
            bp.pointsB[2] = 80.0f;
            bp.pointsB[3] = 100.0f;
            bp.taps2 = 4;
            bp.bandsB[0] = 1250;
            bp.bandsB[1] = 1600;
            bp.bandsB[2] = 2000;
            bp.bandsB[3] = 2500;
            bp.phase = 8;
            bp.scale = 2.5f;
            bp.flags = 1;
            bp.indexes[0] = 0;
            bp.channels = 3;
            bp.masks[0] = 255;
            bp.masks[1] = 128;
            bp.masks[2] = 64;
            bp.enabled = true;
            bp.active = true;
            ProfileBuilder builder = new ProfileBuilder();
            builder.general = g;
            builder.generalEnabled = true;
            builder.gain = gp;
            builder.gainEnabled = true;
            builder.band = bp;
            builder.bandEnabled = true;
            preset = builder.build(string);
            ImageProcessor pipeline = new ImageProcessor();
            pipeline.source = ModeTable.create(g.sampleCount, g.lineCount, 32);
            CaptureOptions captureOpts = new CaptureOptions();
            captureOpts.depth = 2;
            captureOpts.frames = 2;
            captureOpts.configure(false, -1);
            captureOpts.enabled = false;
            pipeline.sink = LensProcessor.of(captureOpts);
            pipeline.camera = FilterAdapter.of(captureOpts);
            pipeline.output = new FilterStage();
            pipeline.filter = new FrameEncoder();
            pipeline.scanConverter = new DelayScheduler(1);
            preset.pipeline = pipeline;
        }
        return preset;
    }

    /**
     * Widens the base control bits to exactly 8 bytes. A shorter base is padded with zeros, and a
     * base longer than 8 throws ArrayIndexOutOfBoundsException.
     */
    public static class FrameEncoder extends ControlPacketBuilder {

        @Override
        public byte[] buildControlBits(ScanSession session, boolean gammaEnabled) {
            byte[] base = super.buildControlBits(session, gammaEnabled);
            byte[] bits = new byte[8];
            for (int i = 0; i < base.length; i++) {
                bits[i] = base[i];
            }
            // merge the zoom limit into byte 4
            Settings2.ZoomOption zoom = (Settings2.ZoomOption) session.lookupNode(ConfigNode.ParamKey.ZOOM.toString());
            // OR keeps any bits the base already set in byte 4, and only the low 8 bits of the
            // limit are kept: a limit of 300 adds 300 & 0xff = 44. The ZOOM node must be a
            // ZoomOption, or the cast above throws ClassCastException.
            bits[4] = (byte) (bits[4] | (zoom.getLimit() & 0xff));
            return bits;
        }
    }

    public static class GainTableB implements GainCurve {

        @Override
        public float gainAt(int depth, int line) {
            if (line == 0x81) return 7.0f;
            if (line == 0x83) return -7.0f;
            return 0.0f;
        }
    }
}
