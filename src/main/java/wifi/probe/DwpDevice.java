/*
 * Describes one wireless probe with a single channel that carries two presets, DEFAULT from
 * buildLongProfile and BUILD_IN_PA from buildShortProfile. The constructor derives id and variant
 * from the name, builds the channel through buildDualSession, and only then calls buildTree, which
 * reads channels.get(0) to wrap that channel's settings with a WiFi module node and a live option.
 * createConnection pairs a new ScanSession with a fresh tree and ConfigHolder and points it back
 * at this device, while createTransport supplies the connection object. ZoomFrameFilter, used by
 * both presets' pipelines, adds a zoom value to the control packet.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * DWP 无线探头（型号 DW-C1S），含 DEFAULT 与 BUILD_IN_PA 两套 preset。
 */
public class DwpDevice extends ProbeBase {

	/**
	 * The name must contain a space with at least two characters after it. variant is the first
	 * character after the first space, and the id suffix starts two characters later. With no
	 * space, i is -1, so variant is the first character and the suffix starts at index 2.
	 */
	public DwpDevice(String name) {

		// For example "ABC 1x42" gives i = 3, so id becomes "DWP42" and variant '1'. A name too
		// short for i + 3 or i + 1 throws StringIndexOutOfBoundsException.
		int i = name.indexOf(" ");
		// Assigned before getId() is called for the channel path below.
		id = "DWP" + name.substring(i + 3);
		model = "DW-C1S";
		variant = name.charAt(i + 1);
		this.name = name;

		// The prefix joins probe type, getId() and transport kind with dots, and buildDualSession
		// adds one more dotted segment per preset mode.
		ProbeChannel channel = buildDualSession(ProbeType.PROBE_WIFI.toString() + "." +
				getId() + "." + ProbeChannel.TransportKind.TRANS_DEFAULT.toString());

		channels = new ArrayList<>();
		channels.add(channel);

		// Must run after channels is filled, because buildTree reads channels.get(0).
		tree = buildTree();
	}

	/**
	 * 构建 SettingGroup（WifiModule + LiveOption + TransducerOption）。
	 */
	@Override
	public SettingGroup buildTree() {

		// The node receives the whole channels list, so channels must already be non-empty here.
		ScanNode transducer = new Settings2.TransducerOption(false, false, channels,
				0);
		ChannelSelector sub = new ChannelSelector();
		transducer.addChild(sub);

		// Only the first channel is registered in the selector, keyed by TRANS_A.
		sub.putStream(channels.get(0).settings,
				ChannelSelector.ChannelType.TRANS_A.toString());

		ScanNode live = new Settings2.LiveOption(true, true, false);

		// Top-level nodes in this order: WiFi module, live option, transducer option.
		return SettingGroup.of(

				new WifiChannels.WifiModule(true, false,
						ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), probeTag(name)),

				live,
				transducer);
	}

	@Override
	public BaseDevice createConnection(Transport transport) {
		// Each call returns an independent session object wired to the given transport.
		ScanSession session = new ScanSession(transport);
		// Builds a new settings tree on every call instead of reusing the tree field, so each
		// session gets its own top-level nodes around the same channel settings.
		session.setNodeTree(NodeRegistry.fromTree(buildTree()));
		ConfigHolder profile = ConfigHolder.create();
		session.setDataHandler(profile);
		// Links the session back to this device after its tree and data handler are set.
		session.setState(this);
		return session;
	}

	@Override
	public Transport createTransport() {
		return new ProbeConnection2();
	}

	// 一个通道：DEFAULT 与 BUILD_IN_PA 两套 preset
	public final ProbeChannel buildDualSession(String pathPrefix) {

		String defPath = pathPrefix
				+ "." + ProbePreset.Mode.DEFAULT.toString();
		String paPath = pathPrefix
				+ "." + ProbePreset.Mode.BUILD_IN_PA.toString();

		// DEFAULT takes the long profile (60 degrees, depths up to 305) and BUILD_IN_PA the short
		// one (80 degrees, depths up to 200).
		ProbePreset defPreset = buildLongProfile(defPath);
		ProbePreset paPreset = buildShortProfile(paPath);

		SettingGroup defConfig = defPreset.probeSettings;
		SettingGroup PaConfig = paPreset.probeSettings;

		// The list holds DEFAULT first and BUILD_IN_PA second, the same order passed to
		// ProbeChannel below.
		List<ProbePreset> presets = new ArrayList<>();
		presets.add(defPreset);
		presets.add(paPreset);

		ScanNode paOption = new Settings2.BuildInPaOption(true,
				false, presets, false);

		// Keys each preset's settings group under its preset name so the option node can reach
		// both.
		ItemGroup itemGroup = new ItemGroup();

		itemGroup.putStream(defConfig, ItemGroup.PresetKey.DEFAULT.toString());
		itemGroup.putStream(PaConfig, ItemGroup.PresetKey.BUILD_IN_PA.toString());
		paOption.addChild(itemGroup);

		SettingGroup angle = SettingGroup.of(paOption);

		// The channel is given the full path prefix, not one of the per-mode paths.
		ProbeChannel channel = new ProbeChannel(pathPrefix, angle, defPreset, paPreset);
		return channel;
	}

	/**
	 * Preset for an 80-degree sector with zero sampleRate and depths 90 to 200.
	 */
	public ProbePreset buildShortProfile(String profile) {

		ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();

		gen.sampleRate = 0.f;
		gen.angle = (float) Math.toRadians(80);
		gen.enabled = false;
		gen.width = 128;
		gen.height = 512;

		// Each gain is clockHz / ratios[k]: 40e6/9, 40e6/13 ≈ 3.076923e6, 40e6/16 and 40e6/20. Keep
		// gains and ratios in step.
		gen.gains[0] = 40f / 9f * 1e6f;
		gen.gains[1] = 3.076923e6f;
		gen.gains[2] = 40f / 16f * 1e6f;
		gen.gains[3] = 40f / 20f * 1e6f;

		gen.delays[0] = gen.delays[1] = gen.delays[2] = gen.delays[3] = 512;

		gen.scales[0] = 90;
		gen.scales[1] = 130;
		gen.scales[2] = 160;
		gen.scales[3] = 200;

		gen.clockHz = 40000000.f;
		gen.ratios[0] = 9;
		gen.ratios[1] = 13;
		gen.ratios[2] = 16;
		gen.ratios[3] = 20;

		TableBuilder tbl = new TableBuilder(5);
		int[] tt = tbl.build();
		// Copies into the existing table rather than replacing it. Both tt and gen.grayMap must hold
		// at least 256 entries, or this throws IndexOutOfBoundsException.
		System.arraycopy(tt, 0, gen.grayMap, 0, 256);

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		// Start and end index are both 1, and only column 0 of each gain table is filled, matching
		// tableCount of 1.
		g.startIndex = 1;
		g.endIndex = 1;

		g.primaryTable[0][0] = 50f;
		g.primaryTable[1][0] = 50f;
		g.primaryTable[2][0] = 80f;
		g.primaryTable[3][0] = 80f;

		g.tableCount = 1;
		g.secondaryTable[0][0] = 50f;
		g.secondaryTable[1][0] = 50f;
		g.secondaryTable[2][0] = 80f;
		g.secondaryTable[3][0] = 80f;

		g.variant = 1;
		g.harmonicLow = 3.6f;
		g.harmonicHigh = 4.0f;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.minIndex = 1;
		b.levelCount = 4;
		b.levels[0] = 50;
		b.levels[1] = 50;
		b.levels[2] = 80;
		b.levels[3] = 80;

		b.spacing = 20;
		b.minSpacing = 16;
		// Integer arithmetic: 512 * 2 / 5 = 1024 / 5 = 204, the fraction dropped.
		b.midHeight = gen.height * 2 / 5;
		b.maxSpacing = 16;
		b.maxLimit = 64;
		b.sampleCount = 4;
		// After the int cast these are 2500, 3200, 4000 and 5000.
		b.frequencies[0] = (int) (2.5f * 1000);
		b.frequencies[1] = (int) (3.2f * 1000);
		b.frequencies[2] = (int) (4.0f * 1000);
		b.frequencies[3] = (int) (5.0f * 1000);
		b.ratio = 2.5f;
		b.tapCount = 16;
		b.order = 1;
		b.offsets[0] = 0;

		b.sideCount = 4;
		b.thresholds[0] = 50;
		b.thresholds[1] = 50;
		b.thresholds[2] = 80;
		b.thresholds[3] = 80;

		b.bandCount = 4;
		b.bandFrequencies[0] = 2000;
		b.bandFrequencies[1] = 2500;
		b.bandFrequencies[2] = 3200;
		b.bandFrequencies[3] = 4000;
		b.bandDivider = 8;
		b.gainScale = 2.5f;

		b.weightCount = 1;
		b.angles[0] = 0;

		b.phaseCount = 3;
		b.tones[0] = 255;
		b.tones[1] = 128;
		b.tones[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new PageFactory();
		builder.core = gen;
		builder.flagB = true;
		builder.shortSettings = g;
		builder.simpleMode = true;
		builder.longSettings = b;
		builder.fullMode = true;

		// The pipeline is attached afterwards, so createPage returns a preset whose pipeline is
		// filled in by the steps below.
		ProbePreset preset = builder.createPage(profile);

		ImageProcessor pipe = new ImageProcessor();

		// One mode table sized from gen.height (512) and gen.width (128), shared by every imaging
		// mode of this preset.
		ModeTable modes = ModeTable.create(gen.height, gen.width, 32);
		pipe.source = modes;

		CaptureOptions te = new CaptureOptions();
		// Unlike the long profile, capture here is a 2 by 3 grid with mode 1, configured as
		// enabled.
		te.rows = 2;
		te.cols = 3;
		te.mode = 1;
		te.configure(true, 24);
		te.enabled = true;
		// Sink and camera are both built from the same CaptureOptions instance.
		pipe.sink = FilterAdapter.of(te);
		pipe.camera = LensProcessor.of(te);

		pipe.output = new FrameSplitter();

		pipe.filter = new ZoomFrameFilter();
		pipe.scanConverter = new DelayScheduler((byte) 0);

		preset.pipeline = pipe;

		return preset;
	}

	/**
	 * Preset for a 60-degree sector with a sampleRate of 60 and depths 90 to 305.
	 */
	public final ProbePreset buildLongProfile(String modePath) {

		ProfileBuilder.GeneralSettings gen = new ProfileBuilder.GeneralSettings();

		gen.sampleRate = 60.f;
		gen.angle = (float) Math.toRadians(60);
		gen.enabled = false;
		gen.width = 128;
		gen.height = 512;

		// gains[0..2] are clockHz / ratios[0..2], that is 40e6 divided by 9, 16 and 24.
		gen.gains[0] = 40f / 9f * 1e6f;
		gen.gains[1] = 40f / 16f * 1e6f;
		gen.gains[2] = 40f / 24f * 1e6f;
		gen.gains[3] = 1.3114754e6f;

		gen.delays[0] = gen.delays[1] = gen.delays[2] = gen.delays[3] = 512;

		gen.scales[0] = 90;
		gen.scales[1] = 160;
		gen.scales[2] = 240;
		gen.scales[3] = 305;

		gen.clockHz = 40000000.f;
		gen.ratios[0] = 9;
		gen.ratios[1] = 16;
		gen.ratios[2] = 24;
		gen.ratios[3] = 31;

		TableBuilder tbl = new TableBuilder(5);
		int[] tt = tbl.build();
		// Same copy rule as in buildShortProfile: both arrays need at least 256 entries.
		System.arraycopy(tt, 0, gen.grayMap, 0, 256);

		/* ---------------- Gain ---------------- */
		ProfileBuilder.GainParams g = new ProfileBuilder.GainParams();
		g.startIndex = 1;
		g.endIndex = 1;

		g.primaryTable[0][0] = 20f;
		g.primaryTable[1][0] = 50f;
		g.primaryTable[2][0] = 70f;
		g.primaryTable[3][0] = 100f;

		g.tableCount = 1;
		g.secondaryTable[0][0] = 40f;
		g.secondaryTable[1][0] = 60f;
		g.secondaryTable[2][0] = 80f;
		g.secondaryTable[3][0] = 100f;

		g.variant = 1;
		g.harmonicLow = 3.2f;
		g.harmonicHigh = 4.0f;

		ProfileBuilder.BandParams b = new ProfileBuilder.BandParams();
		b.minIndex = 1;
		b.levelCount = 4;

		b.levels[0] = 30;
		b.levels[1] = 60;
		b.levels[2] = 80;
		b.levels[3] = 100;

		b.spacing = 20;
		b.minSpacing = 16;
		// Same integer result as the short profile, 204.
		b.midHeight = gen.height * 2 / 5;
		b.maxSpacing = 16;
		b.maxLimit = 64;
		b.sampleCount = 4;
		// After the int cast these are 1250, 1600, 2500 and 3200.
		b.frequencies[0] = (int) (1.25f * 1000);
		b.frequencies[1] = (int) (1.6f * 1000);
		b.frequencies[2] = (int) (2.5f * 1000);
		b.frequencies[3] = (int) (3.2f * 1000);
		b.ratio = 2.5f;
		b.tapCount = 16;
		b.order = 1;
		b.offsets[0] = 0;

		b.sideCount = 4;
		b.thresholds[0] = 30;
		b.thresholds[1] = 60;
		b.thresholds[2] = 80;
		b.thresholds[3] = 100;

		b.bandCount = 4;
		b.bandFrequencies[0] = 1250;
		b.bandFrequencies[1] = 1600;
		b.bandFrequencies[2] = 2000;
		b.bandFrequencies[3] = 2500;
		b.bandDivider = 8;
		b.gainScale = 2.5f;

		b.weightCount = 1;
		b.angles[0] = 0;

		b.phaseCount = 3;
		b.tones[0] = 255;
		b.tones[1] = 128;
		b.tones[2] = 64;
		b.enabledA = true;
		b.enabledB = true;

		/* ---------------- 组装 ---------------- */
		ProfileBuilder builder = new PageFactory();
		builder.core = gen;
		builder.flagB = true;
		builder.shortSettings = g;
		builder.simpleMode = true;
		builder.longSettings = b;
		builder.fullMode = true;

		ProbePreset preset = builder.createPage(modePath);

		ImageProcessor pipe = new ImageProcessor();

		ModeTable modes = ModeTable.create(gen.height, gen.width, 32);
		pipe.source = modes;

		CaptureOptions te = new CaptureOptions();
		te.rows = 2;
		te.cols = 2;
		// Capture is configured off here, a 2 by 2 grid, and left disabled.
		te.configure(false, -1);
		te.enabled = false;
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

		@Override
		public byte[] buildControlBits(ScanSession holder, boolean quick) {
			// Starts from the base packet and only adds bits, so base behaviour is kept.
			byte[] ret = super.buildControlBits(holder, quick);
			// Fixed at 8 bytes: a shorter base packet leaves trailing zeros, and one longer than 8
			// makes the copy loop throw ArrayIndexOutOfBoundsException.
			byte[] ret2 = new byte[8];
			for (int i = 0; i < ret.length; i++) {
				ret2[i] = ret[i];
			}

			// If the ZOOM node is not a ZoomOption the cast throws ClassCastException.
			Settings2.ZoomOption zoomSettings = (Settings2.ZoomOption) holder
					.lookupNode(ConfigNode.ParamKey.ZOOM.toString());

			// ORs in the low 8 bits of the limit, keeping bits already set in byte 4. For example
			// an existing 0x01 and a limit of 0x102 give 0x01 | 0x02 = 0x03.
			ret2[4] |= zoomSettings.getLimit() & 0xff;

			return ret2;
		}

	}
}
