package wifi.probe;

import java.util.ArrayList;
import java.util.List;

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
	 * Same name parsing as DwpDevice, but the whole id is upper-cased afterwards, including the
	 * suffix.
	 */
	public WhpDevice6(String name) {

		int i = name.indexOf(" ");
		id = "WHP" + name.substring(i + 3);
		id = id.toUpperCase();
		model = "SH-3C";
		variant = name.charAt(i + 1);
		this.name = name;

		ProbeChannel channel = buildSingleSession(ProbeType.PROBE_WIFI.toString() + "." +
				getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

		channels = new ArrayList<>();
		channels.add(channel);

		tree = buildTree();
	}

	/**
	 * 构建 SettingGroup（WifiModule + LiveOption + TransducerOption）。
	 */
	@Override
	public SettingGroup buildTree() {

		ScanNode transducer = new Settings2.TransducerOption(false, false, channels, 0);
		ChannelSelector sub = new ChannelSelector();
		transducer.addChild(sub);

		sub.putStream(channels.get(0).settings,
				ChannelSelector.ChannelType.TRANS_DEFAULT.toString());

		ScanNode live = new Settings2.LiveOption(true, true, false);

		return SettingGroup.of(

				new WifiChannels.WifiModule(true, false,
						ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)),

				live,
				transducer);
	}

	@Override
	public BaseDevice createConnection(Transport transport) {
		ScanSession session = new ScanSession(transport);
		session.setNodeTree(NodeRegistry.fromTree(buildTree()));
		ConfigHolder profile = ConfigHolder.create();
		// The correction is attached to the holder before the holder is handed to the session.
		profile.gainCurve = new AngleCorrection();
		session.setDataHandler(profile);
		
		session.setState(this);
		return session;
	}

	@Override
	public Transport createTransport() {
		return new ProbeConnection2();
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

		gen.sampleRate = 100000;
		gen.angle = AngleMath.computeAngle(19.2f);
		gen.enabled = true;
		gen.txFrequency = 19.2f;
		gen.width = 192;
		gen.height = 512;

		// Each gain is clockHz / ratios[k]: 1e8/2 = 5e7, 1e8/3 ≈ 3.33e7, 1e8/5 = 2e7, 1e8/6 ≈
		// 1.67e7.
		gen.gains[0] = (float) (40 / 0.8) * 1000000;
		gen.gains[1] = 3.3333334e7f;
		gen.gains[2] = (float) (40 / 2.0) * 1000000;
		gen.gains[3] = 1.6666667e7f;
		// 512 - 10 = 502 for all four entries.
		gen.delays[0] = gen.delays[1] = gen.delays[2] = gen.delays[3] = 512 - 10;

		// mm为单位
		gen.scales[0] = 7.88f;
		gen.scales[1] = 11.8f;
		gen.scales[2] = 19.7f;
		gen.scales[3] = 23.64f;

		gen.clockHz = 100000000;
		gen.ratios[0] = 2;
		gen.ratios[1] = 3;
		gen.ratios[2] = 5;
		gen.ratios[3] = 6;

		TableBuilder tbl = new TableBuilder(5);
		// Replaces the table reference outright, so no fixed length is imposed here.
		gen.grayMap = tbl.build();

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		g.startIndex = 0;
		g.endIndex = 1;
		g.primaryTable[0][0] = 4;
		g.primaryTable[1][0] = 6;
		g.primaryTable[2][0] = 9;
		g.primaryTable[3][0] = 15;

		g.tableCount = 1;
		g.secondaryTable[0][0] = 4;
		g.secondaryTable[1][0] = 6;
		g.secondaryTable[2][0] = 9;
		g.secondaryTable[3][0] = 15;

		g.harmonicLow = 18f;

		g.harmonicHigh = 22f;
		// variant matches the three variantValues filled below.
		g.variant = 3;
		g.variantValues[0] = 0;
		g.variantValues[1] = 7;
		g.variantValues[2] = -7;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.minIndex = 0;
		b.levelCount = 4;
		b.levels[0] = 4f;
		b.levels[1] = 6f;
		b.levels[2] = 12f;
		b.levels[3] = 18f;

		b.spacing = 10;
		b.minSpacing = 16;
		b.midHeight = gen.height / 2;

		b.maxSpacing = 16;
		b.maxLimit = 64;
		b.sampleCount = 4;

		b.frequencies[0] = (int) (1.0f * 1000);
		b.frequencies[1] = (int) (1.6f * 1000);
		b.frequencies[2] = (int) (2.5f * 1000);
		b.frequencies[3] = (int) (4.0f * 1000);
		b.ratio = 16.6f;

		b.ratioChoiceCount = 4;
		b.ratioChoices[0] = 16.6f;
		b.ratioChoices[1] = 14.2f;
		b.ratioChoices[2] = 14.2f;
		b.ratioChoices[3] = 14.2f;

		b.tapCount = 16;
		// order must equal the number of offsets filled (5). The same applies to weightCount
		// and angles.
		b.order = 5;
		b.offsets[0] = 0;
		b.offsets[1] = 7;
		b.offsets[2] = 12;
		b.offsets[3] = -7;
		b.offsets[4] = -12;

		b.sideCount = 4;
		b.thresholds[0] = 4;
		b.thresholds[1] = 6;
		b.thresholds[2] = 12;
		b.thresholds[3] = 18;

		// bandCount covers all eight bandFrequencies entries.
		b.bandCount = 8;
		b.bandFrequencies[0] = 1600;
		b.bandFrequencies[1] = 2500;
		b.bandFrequencies[2] = 3200;
		b.bandFrequencies[3] = 4000;
		b.bandFrequencies[4] = 3200;
		b.bandFrequencies[5] = 5000;
		b.bandFrequencies[6] = 6400;
		b.bandFrequencies[7] = 8000;
		b.bandDivider = 8;

		b.gainScale = 16.6f;
		b.gainCount = 4;
		b.weights[0] = 16.6f;
		b.weights[1] = 14.2f;
		b.weights[2] = 14.2f;
		b.weights[3] = 14.2f;

		b.weightCount = 5;
		b.angles[0] = 0;
		b.angles[1] = 7;
		b.angles[2] = 12;
		b.angles[3] = -7;
		b.angles[4] = -12;

		b.phaseCount = 3;
		b.tones[0] = 255;
		b.tones[1] = 128;
		b.tones[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		ProfileBuilder.BufferParams z = new ProfileBuilder.BufferParams();
		z.a = 384;
		z.b = 192;
		// (int) (192 * 0.167f) = (int) 32.06 = 32. e reuses the same value.
		z.c = (int) (gen.width * 0.167f);
		z.d = 192;
		z.e = z.c;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new PageFactory();
		builder.core = gen;
		builder.flagB = true;
		builder.shortSettings = g;
		builder.simpleMode = true;
		builder.longSettings = b;
		builder.fullMode = true;
		builder.extraSettings = z;
		builder.omitBase = true;

		ProbePreset preset = builder.createPage(modePath);

		// 开启 COMPOUND 所在的父设置
		ScanNode node = preset.probeSettings.settings
				.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// Only valid after builder.createPage has created probeSettings. A missing node or parent is
		// skipped silently, and a parent of another type throws ClassCastException.
		if (node != null && node.getParent() != null) {
			SettingTypes.FlagArraySetting setting = (SettingTypes.FlagArraySetting) node.getParent();
			setting.setActive(true);
		}

		ImageProcessor pipe = new ImageProcessor();

		ModeTable fmt = new ModeTable();

		// B and BM use z.a (384) with 0. BC and BP use z.b (192) with 32, and BD
		// uses z.d (192) with 32.
		fmt.addMode(ConfigNode.ImagingMode.MODE_B.toString(), gen.height, z.a, 0);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), gen.height, z.a, 0);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), gen.height, z.b, 32);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), gen.height, z.b, 32);
		fmt.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), gen.height, z.d, 32);
		pipe.source = fmt;

		CaptureOptions te = new CaptureOptions();
		te.rows = 2;
		te.cols = 2;
		te.configure(false, -1);
		te.enabled = false;
		pipe.sink = FilterAdapter.of(te);
		pipe.camera = LensProcessor.of(te);

		pipe.output = new FrameSplitter();

		pipe.filter = new ControlPacketBuilder();
		pipe.scanConverter = new DelayScheduler((byte) 1);
		BeaconSet chain = new BeaconSet();
		float[] beaconRate = new float[4];
		for (int i = 0; i < 4; ++i) {
			// Computed in double, then narrowed. For example, 770000 / 5e7 = 0.0154 and 770000 /
			// 2e7 = 0.0385. This needs gains filled first.
			beaconRate[i] = (float) (770000.0 / gen.gains[i]);
		}
		FilterChain defaultFilter = new FilterChain(gen.width,
				gen.height, gen.sampleRate, gen.angle, 7.0f, beaconRate, 0.7f);

		// Uses z.a (384) where the default uses gen.width (192). One instance is shared by
		// MODE_B and MODE_BM, and every other mode falls back to the default.
		FilterChain v = new FilterChain(z.a,
				gen.height,
				gen.sampleRate,
				gen.angle,
				7.0f,
				beaconRate, 0.7f);
		chain.add(defaultFilter);
		chain.put(v, ConfigNode.ImagingMode.MODE_B.toString());
		chain.put(v, ConfigNode.ImagingMode.MODE_BM.toString());

		pipe.compounder = chain;

		preset.pipeline = pipe;

		return preset;
	}
}
