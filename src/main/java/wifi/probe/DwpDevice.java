package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

/**
 * DWP 无线探头（型号 DW-C1S），含 DEFAULT 与 BUILD_IN_PA 两套 preset。
 */
public class DwpDevice extends ProbeBase {

	/**
	 * The name must contain a space with at least two characters after it. letter is the first
	 * character after the first space, and the label suffix starts two characters later. With no
	 * space, i is -1, so letter is the first character and the suffix starts at index 2.
	 */
	public DwpDevice(String name) {

		int i = name.indexOf(" ");
		label = "DWP" + name.substring(i + 3);
		model = "DW-C1S";
		letter = name.charAt(i + 1);
		fullName = name;

		ProbeChannel channel = buildDualSession(ProbeType.PROBE_WIFI.toString() + "." +
				getDeviceKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

		channels = new ArrayList<>();
		channels.add(channel);

		// Must run after channels is filled, because buildSessionConfig reads channels.get(0).
		settings = buildSessionConfig();
	}

	/**
	 * 构建 SettingGroup（WifiModule + LiveOption + TransducerOption）。
	 */
	@Override
	public SettingGroup buildSessionConfig() {

		ScanNode transducer = new Settings2.TransducerOption(false, false, channels,
				0);
		ChannelSelector sub = new ChannelSelector();
		transducer.addChild(sub);

		// Only the first channel is bound, under the TRANS_A key.
		sub.putStream(channels.get(0).settings,
				ChannelSelector.ChannelType.TRANS_A.toString());

		ScanNode live = new Settings2.LiveOption(true, true, false);

		return SettingGroup.of(

				new WifiChannels.WifiModule(true, false,
						ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), extractId(fullName)),

				live,
				transducer);
	}

	@Override
	public BaseDevice createPipeline(Transport transport) {
		ScanSession session = new ScanSession(transport);
		// Builds a new settings tree on every call instead of reusing the settings field, so each
		// session gets its own top-level nodes around the same channel settings.
		session.setNodeTree(NodeRegistry.fromTree(buildSessionConfig()));
		ConfigHolder profile = ProfileFactoryWifi.createHolder();
		session.setDataHandler(profile);
		session.setState(this);
		return session;
	}

	@Override
	public Transport createTransport() {
		return new DefaultTransport();
	}

	// 一个通道：DEFAULT 与 BUILD_IN_PA 两套 preset
	public final ProbeChannel buildDualSession(String pathPrefix) {

		// DEFAULT comes from the long profile and BUILD_IN_PA from the short one. Both paths share
		// pathPrefix and differ only in the final segment.
		String defPath = pathPrefix
				+ "." + ProbePreset.Mode.DEFAULT.toString();
		String paPath = pathPrefix
				+ "." + ProbePreset.Mode.BUILD_IN_PA.toString();

		ProbePreset defPreset = buildLongProfile(defPath);
		ProbePreset paPreset = buildShortProfile(paPath);

		SettingGroup defConfig = defPreset.probeSettings;
		SettingGroup PaConfig = paPreset.probeSettings;

		// The list order (DEFAULT, then BUILD_IN_PA) matches the argument order of the
		// ProbeChannel constructor below.
		List<ProbePreset> presets = new ArrayList<>();
		presets.add(defPreset);
		presets.add(paPreset);

		ScanNode paOption = new Settings2.BuildInPaOption(true,
				false, presets, false);

		ItemGroup itemGroup = new ItemGroup();

		itemGroup.putStream(defConfig, ItemGroup.PresetKey.DEFAULT.toString());
		itemGroup.putStream(PaConfig, ItemGroup.PresetKey.BUILD_IN_PA.toString());
		paOption.addChild(itemGroup);

		SettingGroup angle = SettingGroup.of(paOption);

		ProbeChannel channel = new ProbeChannel(pathPrefix, angle, defPreset, paPreset);
		return channel;
	}

	/**
	 * Preset for an 80-degree sector with zero offset and depths 90 to 200.
	 */
	public ProbePreset buildShortProfile(String profile) {

		ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();

		gen.offset = 0.f;
		gen.angleRad = (float) Math.toRadians(80);
		gen.flipped = false;
		gen.lines = 128;
		gen.samples = 512;

		// Each rate is ceiling / steps[k]: 40e6/9, 40e6/13 ≈ 3.076923e6, 40e6/16 and 40e6/20. Keep
		// rates and steps in step.
		gen.rates[0] = 40f / 9f * 1e6f;
		gen.rates[1] = 3.076923e6f;
		gen.rates[2] = 40f / 16f * 1e6f;
		gen.rates[3] = 40f / 20f * 1e6f;

		gen.sizes[0] = gen.sizes[1] = gen.sizes[2] = gen.sizes[3] = 512;

		gen.depths[0] = 90;
		gen.depths[1] = 130;
		gen.depths[2] = 160;
		gen.depths[3] = 200;

		gen.ceiling = 40000000.f;
		gen.steps[0] = 9;
		gen.steps[1] = 13;
		gen.steps[2] = 16;
		gen.steps[3] = 20;

		TableBuilder tbl = new TableBuilder(5);
		int[] tt = tbl.build();
		// Copies into the existing table rather than replacing it. Both tt and gen.table must hold
		// at least 256 entries, or this throws IndexOutOfBoundsException.
		System.arraycopy(tt, 0, gen.table, 0, 256);

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		g.primary = 1;
		g.secondary = 1;

		g.gainsA[0][0] = 50f;
		g.gainsA[1][0] = 50f;
		g.gainsA[2][0] = 80f;
		g.gainsA[3][0] = 80f;

		g.countD = 1;
		g.gainsB[0][0] = 50f;
		g.gainsB[1][0] = 50f;
		g.gainsB[2][0] = 80f;
		g.gainsB[3][0] = 80f;

		g.bands = 1;
		g.rangeA = 3.6f;
		g.rangeB = 4.0f;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.mode = 1;
		b.channels = 4;
		b.thresholds[0] = 50;
		b.thresholds[1] = 50;
		b.thresholds[2] = 80;
		b.thresholds[3] = 80;

		b.window = 20;
		b.stride = 16;
		// Integer division: 512 * 2 / 5 = 204, truncated.
		b.width = gen.samples * 2 / 5;
		b.blockSize = 16;
		b.maxBlocks = 64;
		b.shift = 4;
		// The cast truncates. These float products land on 2500, 3200, 4000 and 5000.
		b.freqs[0] = (int) (2.5f * 1000);
		b.freqs[1] = (int) (3.2f * 1000);
		b.freqs[2] = (int) (4.0f * 1000);
		b.freqs[3] = (int) (5.0f * 1000);
		b.scale = 2.5f;
		b.depth = 16;
		b.sideCount = 1;
		b.sideOffsets[0] = 0;

		b.groups = 4;
		b.groupLevels[0] = 50f;
		b.groupLevels[1] = 50f;
		b.groupLevels[2] = 80f;
		b.groupLevels[3] = 80f;

		b.spanCount = 4;
		b.spans[0] = 2000;
		b.spans[1] = 2500;
		b.spans[2] = 3200;
		b.spans[3] = 4000;
		b.spanDivisor = 8;
		b.tailScale = 2.5f;

		b.headCount = 1;
		b.headOffsets[0] = 0;

		b.finalCount = 3;
		b.finalLevels[0] = 255;
		b.finalLevels[1] = 128;
		b.finalLevels[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new ProfileBuilder();
		builder.general = gen;
		builder.generalEnabled = true;
		builder.gain = g;
		builder.gainEnabled = true;
		builder.band = b;
		builder.bandEnabled = true;

		ProbePreset preset = builder.build(profile);

		ImageProcessor pipe = new ImageProcessor();

		ModeTable modes = ModeTable.create(gen.samples, gen.lines, 32);
		pipe.source = modes;

		CaptureOptions te = new CaptureOptions();
		te.frameCountE = 2;
		te.frameCountD = 3;
		te.frameCountF = 1;
		te.configure(true, 24);
		te.captureFlag = true;
		pipe.sink = FilterAdapter.of(te);
		pipe.camera = LensProcessor.of(te);

		pipe.output = new FrameSplitter();

		pipe.filter = new ZoomFrameFilter();
		pipe.scanConverter = new DelayScheduler((byte) 0);

		preset.pipeline = pipe;

		return preset;
	}

	/**
	 * Preset for a 60-degree sector with an offset of 60 and depths 90 to 305.
	 */
	public final ProbePreset buildLongProfile(String modePath) {

		ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();

		gen.offset = 60.f;
		gen.angleRad = (float) Math.toRadians(60);
		gen.flipped = false;
		gen.lines = 128;
		gen.samples = 512;

		// rates[0..2] are ceiling / steps[0..2], that is 40e6 divided by 9, 16 and 24.
		gen.rates[0] = 40f / 9f * 1e6f;
		gen.rates[1] = 40f / 16f * 1e6f;
		gen.rates[2] = 40f / 24f * 1e6f;
		gen.rates[3] = 1.3114754e6f;

		gen.sizes[0] = gen.sizes[1] = gen.sizes[2] = gen.sizes[3] = 512;

		gen.depths[0] = 90;
		gen.depths[1] = 160;
		gen.depths[2] = 240;
		gen.depths[3] = 305;

		gen.ceiling = 40000000.f;
		gen.steps[0] = 9;
		gen.steps[1] = 16;
		gen.steps[2] = 24;
		gen.steps[3] = 31;

		TableBuilder tbl = new TableBuilder(5);
		int[] tt = tbl.build();
		// Same 256-entry copy as the short profile, with the same length requirement.
		System.arraycopy(tt, 0, gen.table, 0, 256);

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		g.primary = 1;
		g.secondary = 1;

		g.gainsA[0][0] = 20f;
		g.gainsA[1][0] = 50f;
		g.gainsA[2][0] = 70f;
		g.gainsA[3][0] = 100f;

		g.countD = 1;
		g.gainsB[0][0] = 40f;
		g.gainsB[1][0] = 60f;
		g.gainsB[2][0] = 80f;
		g.gainsB[3][0] = 100f;

		g.bands = 1;
		g.rangeA = 3.2f;
		g.rangeB = 4.0f;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.mode = 1;
		b.channels = 4;

		b.thresholds[0] = 30;
		b.thresholds[1] = 60;
		b.thresholds[2] = 80;
		b.thresholds[3] = 100;

		b.window = 20;
		b.stride = 16;
		b.width = gen.samples * 2 / 5;
		b.blockSize = 16;
		b.maxBlocks = 64;
		b.shift = 4;
		b.freqs[0] = (int) (1.25f * 1000);
		b.freqs[1] = (int) (1.6f * 1000);
		b.freqs[2] = (int) (2.5f * 1000);
		b.freqs[3] = (int) (3.2f * 1000);
		b.scale = 2.5f;
		b.depth = 16;
		b.sideCount = 1;
		b.sideOffsets[0] = 0;

		b.groups = 4;
		b.groupLevels[0] = 30f;
		b.groupLevels[1] = 60f;
		b.groupLevels[2] = 80f;
		b.groupLevels[3] = 100f;

		b.spanCount = 4;
		b.spans[0] = 1250;
		b.spans[1] = 1600;
		b.spans[2] = 2000;
		b.spans[3] = 2500;
		b.spanDivisor = 8;
		b.tailScale = 2.5f;

		b.headCount = 1;
		b.headOffsets[0] = 0;

		b.finalCount = 3;
		b.finalLevels[0] = 255;
		b.finalLevels[1] = 128;
		b.finalLevels[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new ProfileBuilder();
		builder.general = gen;
		builder.generalEnabled = true;
		builder.gain = g;
		builder.gainEnabled = true;
		builder.band = b;
		builder.bandEnabled = true;

		ProbePreset preset = builder.build(modePath);

		ImageProcessor pipe = new ImageProcessor();

		ModeTable modes = ModeTable.create(gen.samples, gen.lines, 32);
		pipe.source = modes;

		CaptureOptions te = new CaptureOptions();
		te.setCountD(2);
		te.setCountF(2);
		te.configure(false, -1);
		te.setFlagE(false);
		pipe.sink = FilterAdapter.of(te);
		pipe.camera = LensProcessor.of(te);

		pipe.output = new FrameSplitter();

		pipe.filter = new ZoomFrameFilter();
		pipe.scanConverter = new DelayScheduler((byte) 0);

		preset.pipeline = pipe;
		return preset;
	}

	// 在控制包第 4 字节中写入 zoom 参数
	public static class ZoomFrameFilter extends ControlPacketBuilder {

		/**
		 * Widens the base control bytes to 8. A base array longer than 8 throws here, and a
		 * shorter one leaves the tail zero.
		 */
		@Override
		public byte[] buildControlBits(ScanSession holder, boolean quick) {
			byte[] ret = super.buildControlBits(holder, quick);
			byte[] ret2 = new byte[8];
			for (int i = 0; i < ret.length; i++) {
				ret2[i] = ret[i];
			}

			// The session must hold a ZOOM node of type ZoomOption. Otherwise this throws
			// ClassCastException, or NullPointerException on getLimit.
			Settings2.ZoomOption zoomSettings = (Settings2.ZoomOption) holder
					.lookupNode(ConfigNode.ParamKey.ZOOM.toString());

			// ORs only the low 8 bits of the limit into index 4. For example, a limit of 0x1A3
			// contributes 0xA3. Any bits the base set there are kept.
			ret2[4] |= zoomSettings.getLimit() & 0xff;

			return ret2;
		}

	}
}
