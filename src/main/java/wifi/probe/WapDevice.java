package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

public class WapDevice extends ProbeBase{

	public WapDevice(String name) {
		int start = name.indexOf(" ");
		// The id keeps the original case of the name's tail; it is not upper-cased here.
		id = "WAP" + name.substring(start+3);
		model = "SS-6C";
		variant = name.charAt(start+1);
		this.name = name;

		String wifiProbePath = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + probeKey()
				+ "." + ProbeChannel.TransportKind.TRANS_A.toString();
		ProbeChannel probe = buildProbe(wifiProbePath);//创建wifi探头
		probes = new ArrayList<>();
		probes.add(probe);
		profile = buildPipeline();
	}

	/**
	 * final because the constructor calls it; an override would run before a subclass's fields are
	 * initialised.
	 */
	public final ProbeChannel buildProbe(String path){
		String probeModePath = path + "."+ ProbePreset.Mode.DEFAULT.toString();
		ProbePreset config = buildConfig(probeModePath);
		SettingGroup probeModePipe = config.probeSettings;
		List<ProbePreset> probePresets = new ArrayList<>();
		probePresets.add(config);
		// First flag is false here, unlike the USB probes, which pass true.
		ScanNode probePreset = new Settings2.BuildInPaOption(false, false, probePresets, false);
		ItemGroup probePresetGroup = new ItemGroup();
		probePresetGroup.putStream(probeModePipe, ItemGroup.PresetKey.DEFAULT.toString());
		probePreset.addChild(probePresetGroup);
		SettingGroup paModePipe = SettingGroup.of(probePreset);
		ProbeChannel probe = new ProbeChannel(path, paModePipe, config);
		return probe;
	}

	@Override
	public SettingGroup buildPipeline() {
		//选择激活的通道
		ScanNode wifiProbes = new Settings2.TransducerOption(false, true, probes, 0);
		ChannelSelector wifiSet = new ChannelSelector();
		wifiProbes.addChild(wifiSet);
		wifiSet.putStream(probes.get(0).settings, ChannelSelector.ChannelType.TRANS_A.toString());//配置通道地址

		ScanNode mode = new Settings2.LiveOption(true, true, false);
		ScanNode wifi = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(), ProbeBase.moduleName(name));//创建wifi模组

		SettingGroup pipe = SettingGroup.of(wifi, mode, wifiProbes);
		return pipe;
	}

	@Override
	public BaseDevice createSession(Transport transport) {
		ScanSession chls = new ScanSession(transport);
		chls.setNodeTree(NodeRegistry.fromTree(buildPipeline()));
		chls.setDataHandler(ProfileFactoryWifi.create());
		chls.setState(this);
		return chls;
	}

	@Override
	public Transport createTransport() {
		return new HostTransport();
	}

	/**
	 * final for the same reason as buildProbe: it is reached from the constructor.
	 */
	public final ProbePreset buildConfig(String path){
		ProfileBuilder.GeneralSettings pc1 = new ProfileBuilder.GeneralSettings();
		pc1.radius = 60;
		// 1.0471976 rad is 60 degrees (pi/3), a sector, since linear is false.
		pc1.angle = 1.0471976f;
		pc1.linear = false;
		pc1.lineCount = 128;
		pc1.sampleCount = 512;
		// Rates are clockRate / dividers[i]: 40e6/9 = 4.4444445E6, 40e6/16 = 2.5e6, 40e6/24 =
		// 1.6666666E6, 40e6/30 = 1.3333334E6.
		pc1.sampleRates[0] = 4.4444445E6f;
		pc1.sampleRates[1] = 2500000;
		pc1.sampleRates[2] = 1.6666666E6f;
		pc1.sampleRates[3] = 1.3333334E6f;
		pc1.sampleLengths[0] = 512;
		pc1.sampleLengths[1] = 512;
		pc1.sampleLengths[2] = 512;
		pc1.sampleLengths[3] = 512;
		pc1.depths[0] = 90;
		pc1.depths[1] = 160;
		pc1.depths[2] = 240;
		pc1.depths[3] = 300; ;
		pc1.clockRate = 40000000;
		pc1.dividers[0] = 9;
		pc1.dividers[1] = 16;
		pc1.dividers[2] = 24;
		pc1.dividers[3] = 30;;
		TableBuilder buildTable = new TableBuilder(5);
		// Copies exactly 256 entries into the table array already present, so both build()'s
		// result and pc1.table must hold at least 256 entries, or arraycopy throws.
		System.arraycopy(buildTable.build(), 0, pc1.table, 0, 256);
		ProfileBuilder.GainParams pc2 = new ProfileBuilder.GainParams();
		pc2.mode = 1;
		pc2.gainCount = 1;
		pc2.gains[0][0] = 20;
		pc2.gains[1][0] = 60;
		pc2.gains[2][0] = 100;
		pc2.gains[3][0] = 140;
		//advanced
		pc2.advancedGainCount = 1;
		pc2.advancedGains[0][0] = 20;
		pc2.advancedGains[1][0] = 60;
		pc2.advancedGains[2][0] = 100;
		pc2.advancedGains[3][0] = 140;
		pc2.minGain = 3.2f;
		pc2.maxGain = 5;
		pc2.levelCount = 1;
		pc2.levels[0] = 0;
		ProfileBuilder.BandParams pc3 = new ProfileBuilder.BandParams();
		pc3.mode = 1;
		pc3.focusCount = 4;
		pc3.focuses[0] = 20;
		pc3.focuses[1] = 60;
		pc3.focuses[2] = 100;
		pc3.focuses[3] = 140;
		pc3.pulseFrequency = 20;//pulse f
		pc3.pulseCount = 16;//pulse n
		// Multiply before dividing: 512 * 2 / 5 = 1024 / 5 = 204, truncated from 204.8.
		pc3.channelCount = pc1.sampleCount*2/5;//ch n
		pc3.filterCount = 16;//filter n
		//advanced
		pc3.bmFilterCount = 64;//filter n bm
		pc3.frequencyCount = 4;
		pc3.frequencies[0] = 800;
		pc3.frequencies[1] = 1250;
		pc3.frequencies[2] = 1600;
		pc3.frequencies[3] = 2500;
		pc3.pulseVoltage = 2.5f;//pulse v
		pc3.filterLength = 16;//filter n
		pc3.levelCount = 3;
		pc3.levels[0] = 0;
		pc3.levels[1] = 12;
		pc3.levels[2] = -12;
		//p trans
		pc3.primaryEnabled = true;
		pc3.secondaryEnabled = true;
		pc3.pwFocusCount = 4;
		pc3.pwFocuses[0] = 20;
		pc3.pwFocuses[1] = 60;
		pc3.pwFocuses[2] = 100;
		pc3.pwFocuses[3] = 140;
		pc3.pwFrequencyCount = 4;
		pc3.pwFrequencies[0] = 1250;
		pc3.pwFrequencies[1] = 1600;
		pc3.pwFrequencies[2] = 2000;
		pc3.pwFrequencies[3] = 2500;
		pc3.pwFilterCount = 8;
		pc3.pwPulseVoltage = 2.5f;
		pc3.pwLevelCount = 3;
		pc3.pwLevels[0] = 0;
		pc3.pwLevels[1] = 12;
		pc3.pwLevels[2] = -12;
		pc3.intensityCount = 3;
		pc3.intensities[0] = 0xFF;
		pc3.intensities[1] = 0x80;
		pc3.intensities[2] = 0x40;
		// No buffer parameters or compound chains are set for this probe; the pipeline uses the
		// single mode table below.
		ProfileBuilder detailBuilder = new ProfileBuilder();
		detailBuilder.general = pc1;
		detailBuilder.generalEnabled = true;
		detailBuilder.gain = pc2;
		detailBuilder.gainEnabled = true;
		detailBuilder.band = pc3;
		detailBuilder.bandEnabled = true;

		ProbePreset config = detailBuilder.createPage(path);
		//build pipeline
		ImageProcessor dataPipeline = new ImageProcessor();

		// One mode table of 512 samples, 128 lines and ensemble 32 for every mode.
		dataPipeline.source = ModeTable.of(pc1.sampleCount
				, pc1.lineCount, 32);
		CaptureOptions cap = new CaptureOptions();
		cap.setRows(2);
		cap.setCols(2);
		cap.configure(false, -1);
		cap.setEnabled(false);
		dataPipeline.sink = FilterAdapter.of(cap);
		dataPipeline.camera = LensProcessor.of(cap);
		dataPipeline.output = new FrameSplitter();
		dataPipeline.filter = new ControlPacketBuilder();
		dataPipeline.scanConverter = new DelayScheduler(0);

		config.pipeline = dataPipeline;
		return config;
	}
}
