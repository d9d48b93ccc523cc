/*
 * Describes a Wi-Fi probe device. Its constructor builds the single channel directly with
 * buildProbe and buildConfig, then assembles the setting tree from that channel. buildConfig fills
 * three parameter blocks, creates the preset page, and attaches an ImageProcessor pipeline driven
 * by one ModeTable. createConnection gives each session a fresh node tree and a fresh
 * ConfigHolder, and createTransport returns a new ProbeConnection2 on every call.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

public class WapDevice extends ProbeBase{

	public WapDevice(String name) {
		// The id is "WAP" plus the name from three characters past the first space, kept in its
		// original case, unlike the other devices. variant is the character after the space.
		int start = name.indexOf(" ");
		id = "WAP" + name.substring(start+3);
		model = "SS-6C";
		variant = name.charAt(start+1);
		this.name = name;

		// buildProbe and buildConfig are final, so these constructor calls cannot dispatch to a
		// subclass override. buildTree is not final and runs last, after channels holds the probe.
		String wifiProbePath = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId()
				+ "." + ProbeChannel.TransportKind.TRANS_A.toString();
		ProbeChannel probe = buildProbe(wifiProbePath);//创建wifi探头
		channels = new ArrayList<>();
		channels.add(probe);
		tree = buildTree();
	}

	public final ProbeChannel buildProbe(String path){
		String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
		ProbePreset config = buildConfig(probeModePath);
		SettingGroup probeModePipe = config.probeSettings;
		List<ProbePreset> probePresets = new ArrayList<>();
		probePresets.add(config);
		ScanNode probePreset = new Settings2.BuildInPaOption(false, false, probePresets, false);
		ItemGroup probePresetGroup = new ItemGroup();
		probePresetGroup.putStream(probeModePipe, ItemGroup.PresetKey.DEFAULT.toString());
		probePreset.addChild(probePresetGroup);
		SettingGroup paModePipe = SettingGroup.of(probePreset);
		ProbeChannel probe = new ProbeChannel(path, paModePipe, config);
		return probe;
	}

	@Override
	public SettingGroup buildTree() {
		//选择激活的通道
		ScanNode wifiProbes = new Settings2.TransducerOption(false, true, channels, 0);
		ChannelSelector wifiSet = new ChannelSelector();
		wifiProbes.addChild(wifiSet);
		wifiSet.putStream(channels.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());//配置通道地址

		ScanNode mode = new Settings2.LiveOption(true, true, false);
		ScanNode wifi = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.probeTag(name));//创建wifi模组

		SettingGroup pipe = SettingGroup.of(wifi, mode, wifiProbes);
		return pipe;
	}

	@Override
	public BaseDevice createConnection(Transport transport) {
		ScanSession chls = new ScanSession(transport);
		chls.setNodeTree(NodeRegistry.fromTree(buildTree()));
		// Each session gets a new ConfigHolder with no gain curve assigned, so sessions share no
		// handler state.
		chls.setDataHandler(ConfigHolder.create());
		chls.setState(this);
		return chls;
	}

	@Override
	public Transport createTransport() {
		return new ProbeConnection2();
	}

	public final ProbePreset buildConfig(String path){
		ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
		// enabled is false and txFrequency is never assigned, so the page gets whatever value
		// GeneralSettings starts with for it.
		pc1.sampleRate = 60;
		pc1.angle = 1.0471976f;
		pc1.enabled = false;
		pc1.width = 128;
		pc1.height = 512;
		// Rates are clockHz / ratios[i]: 40e6/9 = 4.4444445E6, 40e6/16 = 2.5e6, 40e6/24 =
		// 1.6666666E6, 40e6/30 = 1.3333334E6.
		pc1.gains[0] = 4.4444445E6f;
		pc1.gains[1] = 2500000;
		pc1.gains[2] = 1.6666666E6f;
		pc1.gains[3] = 1.3333334E6f;
		pc1.delays[0] = 512;
		pc1.delays[1] = 512;
		pc1.delays[2] = 512;
		pc1.delays[3] = 512;
		pc1.scales[0] = 90;
		pc1.scales[1] = 160;
		pc1.scales[2] = 240;
		pc1.scales[3] = 300; ;
		pc1.clockHz = 40000000;
		pc1.ratios[0] = 9;
		pc1.ratios[1] = 16;
		pc1.ratios[2] = 24;
		pc1.ratios[3] = 30;;
		TableBuilder buildTable = new TableBuilder(5);
		// Copies exactly 256 entries into the table array already present, so both build()'s
		// result and pc1.grayMap must hold at least 256 entries, or arraycopy throws.
		System.arraycopy(buildTable.build(), 0, pc1.grayMap, 0, 256);
		ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
		pc2.startIndex = 1;
		// endIndex and tableCount are both 1, and only column 0 of each depth row is filled.
		// variant is 1, and only variantValues[0] is set.
		pc2.endIndex = 1;
		pc2.primaryTable[0][0] = 20;
		pc2.primaryTable[1][0] = 60;
		pc2.primaryTable[2][0] = 100;
		pc2.primaryTable[3][0] = 140;
		//advanced
		pc2.tableCount = 1;
		pc2.secondaryTable[0][0] = 20;
		pc2.secondaryTable[1][0] = 60;
		pc2.secondaryTable[2][0] = 100;
		pc2.secondaryTable[3][0] = 140;
		pc2.harmonicLow = 3.2f;
		pc2.harmonicHigh = 5;
		pc2.variant = 1;
		pc2.variantValues[0] = 0;
		ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
		pc3.minIndex = 1;
		pc3.levelCount = 4;
		pc3.levels[0] = 20;
		pc3.levels[1] = 60;
		pc3.levels[2] = 100;
		pc3.levels[3] = 140;
		pc3.spacing = 20;//pulse f
		pc3.minSpacing = 16;//pulse n
		// Multiplication runs first: 512 * 2 = 1024, and 1024 / 5 = 204 by integer division.
		// Writing height * (2 / 5) would give 0.
		pc3.midHeight = pc1.height*2/5;//ch n
		pc3.maxSpacing = 16;//filter n
		//advanced
		pc3.maxLimit = 64;//filter n bm
		pc3.sampleCount = 4;
		pc3.frequencies[0] = 800;
		pc3.frequencies[1] = 1250;
		pc3.frequencies[2] = 1600;
		pc3.frequencies[3] = 2500;
		pc3.ratio = 2.5f;//pulse v
		pc3.tapCount = 16;//filter n
		// order and weightCount are both 3, matching the three offsets and the three angles filled
		// after them.
		pc3.order = 3;
		pc3.offsets[0] = 0;
		pc3.offsets[1] = 12;
		pc3.offsets[2] = -12;
		//p trans
		pc3.enabledA = true;
		pc3.enabledB = true;
		pc3.sideCount = 4;
		pc3.thresholds[0] = 20;
		pc3.thresholds[1] = 60;
		pc3.thresholds[2] = 100;
		pc3.thresholds[3] = 140;
		pc3.bandCount = 4;
		pc3.bandFrequencies[0] = 1250;
		pc3.bandFrequencies[1] = 1600;
		pc3.bandFrequencies[2] = 2000;
		pc3.bandFrequencies[3] = 2500;
		pc3.bandDivider = 8;
		pc3.gainScale = 2.5f;
		pc3.weightCount = 3;
		pc3.angles[0] = 0;
		pc3.angles[1] = 12;
		pc3.angles[2] = -12;
		pc3.phaseCount = 3;
		pc3.tones[0] = 0xFF;
		pc3.tones[1] = 0x80;
		pc3.tones[2] = 0x40;
		ProfileBuilder detailBuilder = new PageFactory();
		detailBuilder.core = pc1;
		detailBuilder.flagB = true;
		detailBuilder.shortSettings = pc2;
		detailBuilder.simpleMode = true;
		detailBuilder.longSettings = pc3;
		detailBuilder.fullMode = true;

		// No extraSettings or omitBase is set here, and no COMPOUND node is activated after the
		// page is built, unlike the other devices.
		ProbePreset config = detailBuilder.createPage(path);
		//build pipeline
		ImageProcessor dataPipeline = new ImageProcessor();

		// One ModeTable is created from height, width and 32, rather than being filled mode by
		// mode with addMode.
		dataPipeline.source = ModeTable.create(pc1.height
				, pc1.width, 32);
		CaptureOptions cap = new CaptureOptions();
		cap.rows = 2;
		cap.cols = 2;
		// configure runs before enabled is assigned, so the false written on the next line
		// overrides whatever configure left there.
		cap.configure(false, -1);
		cap.enabled = false;
		dataPipeline.sink = FilterAdapter.of(cap);
		dataPipeline.camera = LensProcessor.of(cap);
		dataPipeline.output = new FrameSplitter();
		dataPipeline.filter = new ControlPacketBuilder();
		dataPipeline.scanConverter = new DelayScheduler(0);

		config.pipeline = dataPipeline;
		return config;
	}
}
