package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import scan.DelayScheduler;

/**
 * WHP 无线探头（型号 SH-3C），单一 DEFAULT preset。
 */
public class WhpDevice6 extends ProbeBase {
	/**
	 * Ignores side. Depth bin 0x90 gets +7, 0xa0 gets -7, and all other bins get 0.
	 */
	public static class AngleCorrection implements GainCurve {

		@Override
		public float gainAt(int side, int depthBin) {
			if (depthBin == 0x90) {
				return 7;
			}
			if (depthBin == 0xa0) {
				return -7;
			}
			return 0;
		}
	}

	/**
	 * Same name parsing as DwpDevice, but the whole label is upper-cased afterwards, including the
	 * suffix.
	 */
	public WhpDevice6(String name) {

		int i = name.indexOf(" ");
		label = "WHP" + name.substring(i + 3);
		label = label.toUpperCase();
		model = "SH-3C";
		letter = name.charAt(i + 1);
		fullName = name;

		ProbeChannel channel = buildSingleSession(ProbeType.PROBE_WIFI.toString() + "." +
				getDeviceKey() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

		channels = new ArrayList<>();
		channels.add(channel);

		settings = buildSessionConfig();
	}

	/**
	 * 构建 SettingGroup（WifiModule + LiveOption + TransducerOption）。
	 */
	@Override
	public SettingGroup buildSessionConfig() {

		ScanNode transducer = new Settings2.TransducerOption(false, false, channels, 0);
		ChannelSelector sub = new ChannelSelector();
		transducer.addChild(sub);

		sub.putStream(channels.get(0).settings,
				ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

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
		session.setNodeTree(NodeRegistry.fromTree(buildSessionConfig()));
		ConfigHolder profile = ProfileFactoryWifi.createAngleHolder();
		// The correction is attached to the holder before the holder is handed to the session.
		profile.angleCorrection = new AngleCorrection();
		session.setDataHandler(profile);
		
		session.state = this;
		return session;
	}

	@Override
	public Transport createTransport() {
		return new DefaultTransport();
	}

	// 一个通道，只含 DEFAULT preset
	public ProbeChannel buildSingleSession(String pathPrefix) {

		String defPath = pathPrefix
				+ "." + ProbePreset.Mode.DEFAULT.toString();

		ProbePreset defPreset = buildWideProfile(defPath);

		SettingGroup defConfig = defPreset.probeSettings;

		List<ProbePreset> presets = new ArrayList<>();

		presets.add(defPreset);

		// Single-preset variant: the first flag is false and only DEFAULT is listed.
		ScanNode paOption = new Settings2.BuildInPaOption(false, false, presets, false);

		ItemGroup itemGroup = new ItemGroup();

		itemGroup.putStream(defConfig, ItemGroup.PresetKey.DEFAULT.toString());

		paOption.addChild(itemGroup);

		SettingGroup angle = SettingGroup.of(paOption);

		ProbeChannel channel = new ProbeChannel(pathPrefix, angle, defPreset);
		return channel;
	}

	/**
	 * 构建探头的默认 profile
	 */
	public ProbePreset buildWideProfile(String modePath) {

		ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();

		gen.offset = 100000;
		gen.angleRad = AngleMath.computeAngle(19.2f);
		gen.flipped = true;
		gen.sampleRate = 19.2f;
		gen.lines = 192;
		gen.samples = 512;

		// Each rate is ceiling / steps[k]: 1e8/2 = 5e7, 1e8/3 ≈ 3.33e7, 1e8/5 = 2e7, 1e8/6 ≈
		// 1.67e7.
		gen.rates[0] = (float) (40 / 0.8) * 1000000;
		gen.rates[1] = 3.3333334e7f;
		gen.rates[2] = (float) (40 / 2.0) * 1000000;
		gen.rates[3] = 1.6666667e7f;
		// 512 - 10 = 502 for all four entries.
		gen.sizes[0] = gen.sizes[1] = gen.sizes[2] = gen.sizes[3] = 512 - 10;

		// mm为单位
		gen.depths[0] = 7.88f;
		gen.depths[1] = 11.8f;
		gen.depths[2] = 19.7f;
		gen.depths[3] = 23.64f;

		gen.ceiling = 100000000;
		gen.steps[0] = 2;
		gen.steps[1] = 3;
		gen.steps[2] = 5;
		gen.steps[3] = 6;

		TableBuilder tbl = new TableBuilder(5);
		// Replaces the table reference outright, so no fixed length is imposed here.
		gen.table = tbl.build();

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		g.primary = 0;
		g.secondary = 1;
		g.gainsA[0][0] = 4;
		g.gainsA[1][0] = 6;
		g.gainsA[2][0] = 9;
		g.gainsA[3][0] = 15;

		g.countD = 1;
		g.gainsB[0][0] = 4;
		g.gainsB[1][0] = 6;
		g.gainsB[2][0] = 9;
		g.gainsB[3][0] = 15;

		g.rangeA = 18f;

		g.rangeB = 22f;
		// bands matches the three offsets filled below.
		g.bands = 3;
		g.offsets[0] = 0;
		g.offsets[1] = 7;
		g.offsets[2] = -7;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.mode = 0;
		b.channels = 4;
		b.thresholds[0] = 4f;
		b.thresholds[1] = 6f;
		b.thresholds[2] = 12f;
		b.thresholds[3] = 18f;

		b.window = 10;
		b.stride = 16;
		b.width = gen.samples / 2;

		b.blockSize = 16;
		b.maxBlocks = 64;
		b.shift = 4;

		b.freqs[0] = (int) (1.0f * 1000);
		b.freqs[1] = (int) (1.6f * 1000);
		b.freqs[2] = (int) (2.5f * 1000);
		b.freqs[3] = (int) (4.0f * 1000);
		b.scale = 16.6f;

		b.extraCount = 4;
		b.extraLevels[0] = 16.6f;
		b.extraLevels[1] = 14.2f;
		b.extraLevels[2] = 14.2f;
		b.extraLevels[3] = 14.2f;

		b.depth = 16;
		// sideCount must equal the number of sideOffsets filled (5). The same applies to headCount
		// and headOffsets.
		b.sideCount = 5;
		b.sideOffsets[0] = 0;
		b.sideOffsets[1] = 7;
		b.sideOffsets[2] = 12;
		b.sideOffsets[3] = -7;
		b.sideOffsets[4] = -12;

		b.groups = 4;
		b.groupLevels[0] = 4;
		b.groupLevels[1] = 6;
		b.groupLevels[2] = 12;
		b.groupLevels[3] = 18;

		// spanCount covers all eight spans entries.
		b.spanCount = 8;
		b.spans[0] = 1600;
		b.spans[1] = 2500;
		b.spans[2] = 3200;
		b.spans[3] = 4000;
		b.spans[4] = 3200;
		b.spans[5] = 5000;
		b.spans[6] = 6400;
		b.spans[7] = 8000;
		b.spanDivisor = 8;

		b.tailScale = 16.6f;
		b.tailCount = 4;
		b.tailLevels[0] = 16.6f;
		b.tailLevels[1] = 14.2f;
		b.tailLevels[2] = 14.2f;
		b.tailLevels[3] = 14.2f;

		b.headCount = 5;
		b.headOffsets[0] = 0;
		b.headOffsets[1] = 7;
		b.headOffsets[2] = 12;
		b.headOffsets[3] = -7;
		b.headOffsets[4] = -12;

		b.finalCount = 3;
		b.finalLevels[0] = 255;
		b.finalLevels[1] = 128;
		b.finalLevels[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		ProfileBuilder.BufferParams z = new ProfileBuilder.BufferParams();
		z.primarySize = 384;
		z.secondarySize = 192;
		// (int) (192 * 0.167f) = (int) 32.06 = 32. overlapB reuses the same value.
		z.overlapA = (int) (gen.lines * 0.167f);
		z.tertiarySize = 192;
		z.overlapB = z.overlapA;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new ProfileBuilder();
		builder.general = gen;
		builder.generalEnabled = true;
		builder.gain = g;
		builder.gainEnabled = true;
		builder.band = b;
		builder.bandEnabled = true;
		builder.buffer = z;
		builder.bufferEnabled = true;

		ProbePreset preset = builder.build(modePath);

		// 开启 COMPOUND 所在的父设置
		ScanNode node = preset.probeSettings.settings
				.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// Only valid after builder.build has created probeSettings. A missing node or parent is
		// skipped silently, and a parent of another type throws ClassCastException.
		if (node != null && node.getParent() != null) {
			SettingTypes.FlagArraySetting setting = (SettingTypes.FlagArraySetting) node.getParent();
			setting.setActive(true);
		}

		ImageProcessor pipe = new ImageProcessor();

		ModeTable fmt = new ModeTable();

		// B and BM use primarySize (384) with 0. BC and BP use secondarySize (192) with 32, and BD
		// uses tertiarySize (192) with 32.
		fmt.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.samples, z.primarySize, 0);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.samples, z.primarySize, 0);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.samples, z.secondarySize, 32);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.samples, z.secondarySize, 32);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.samples, z.tertiarySize, 32);
		pipe.source = fmt;

		CaptureOptions te = new CaptureOptions();
		te.frameCountE = 2;
		te.frameCountD = 2;
		te.configure(false, -1);
		te.captureFlag = false;
		pipe.sink = FilterAdapter.of(te);
		pipe.camera = LensProcessor.of(te);

		pipe.output = new FrameSplitter();

		pipe.filter = new ControlPacketBuilder();
		pipe.scanConverter = new DelayScheduler((byte) 1);
		BeaconSet chain = new BeaconSet();
		float[] beaconRate = new float[4];
		for (int i = 0; i < 4; ++i) {
			// Computed in double, then narrowed. For example, 770000 / 5e7 = 0.0154 and 770000 /
			// 2e7 = 0.0385. This needs rates filled first.
			beaconRate[i] = (float) (770000.0 / gen.rates[i]);
		}
		FilterChain defaultFilter = new FilterChain(gen.lines,
				gen.samples, gen.offset, gen.angleRad, 7.0f, beaconRate, 0.7f);

		// Uses primarySize (384) where the default uses gen.lines (192). One instance is shared by
		// MODE_B and MODE_BM, and every other mode falls back to the default.
		FilterChain v = new FilterChain(z.primarySize,
				gen.samples,
				gen.offset,
				gen.angleRad,
				7.0f,
				beaconRate, 0.7f);
		chain.setDefault(defaultFilter);
		chain.put(v, ConfigNode.ImagingMode.MODE_B.toString());
		chain.put(v, ConfigNode.ImagingMode.MODE_BM.toString());

		pipe.compounder = chain;

		preset.pipeline = pipe;

		return preset;
	}
}
