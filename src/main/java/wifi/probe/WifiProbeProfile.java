package wifi.probe;

import java.util.ArrayList;

/**
 * Wi-Fi probe with two transducer channels: channel A is built from profile A and channel B from
 * profile C. The constructor sets the identity fields first, then the channels, then the graph,
 * because buildTree reads both channels and name.
 */
public class WifiProbeProfile extends ProbeBase {
	
	public WifiProbeProfile(String codeRef) {
		// The code is split at the first space. The char right after it is the variant, and the
		// text from two chars later is the id suffix, e.g. "ab cdEF" gives variant 'c' and
		// id "WXPEF". With no space, sPos is -1, so the variant is the first char and the
		// suffix starts at index 2. A string too short for either read throws
		// StringIndexOutOfBoundsException.
		var sPos = codeRef.indexOf(" ");
		this.id = ("WXP"+ codeRef.substring(sPos+3)).toUpperCase();
		this.model = "SX-6C";
		this.variant = codeRef.charAt(sPos+1);
		this.name = codeRef;
		ProbeBase.ProbeType prType = ProbeType.PROBE_WIFI;
		// Channel names take the form "<probe type>.<id>.<transport kind>" and also
		// prefix each channel's preset name.
		var tranA = prType.toString()+ "." +this.getId()+ "." +ProbeChannel.TransportKind.TRANS_A.toString();
		var tranB = prType.toString()+ "." +this.getId()+ "." +ProbeChannel.TransportKind.TRANS_B.toString();
		var channelA = createTransAChannel(tranA);
		var channelB = createTransBChannel(tranB);
		// Order matters: buildTree takes index 0 as TRANS_A and index 1 as TRANS_B.
		this.channels = new ArrayList<>();
		this.channels.add(channelA);
		this.channels.add(channelB);
		this.tree = buildTree();
	}
	
	@Override
	public SettingGroup buildTree() {
		var transOpt = new Settings2.TransducerOption(false, true, channels, 0);
		var chanSel = new ChannelSelector();
		transOpt.addChild(chanSel);
		var chAStg = channels.get(0).settings;
		var chBStg = channels.get(1).settings;
		chanSel.putStream(chAStg, ChannelSelector.ChannelType.TRANS_A.toString());
		chanSel.putStream(chBStg, ChannelSelector.ChannelType.TRANS_B.toString());
		var saveStg = new Settings2.LiveOption(true, true, false);
		var wifiModule = new WifiChannels.WifiModule(true, false,
				ConfigNode.WifiModule.WIFI_MODUAL_BM23.toString(),
				ProbeBase.probeTag(name)
		);
		return SettingGroup.of(wifiModule, saveStg, transOpt);
	}
	
	@Override
	public BaseDevice createConnection(Transport src) {
		var scan = new ScanSession(src);
		// A fresh graph rather than this.tree, so each renderer gets its own option nodes. The
		// channel setting groups inside are still the ones the channels hold.
		var channelMap = NodeRegistry.fromTree(buildTree());
		scan.setNodeTree(channelMap);
		var dh = ConfigHolder.create();
		dh.gainCurve = new SignalCurve();
		scan.setDataHandler(dh);
		scan.setState(this);
		return scan;
	}
	
	@Override
	public Transport createTransport() {
		return new ProbeConnection2();
	}
	
	/**
	 * Preset for channel A: 128 lines by 512 samples, depth steps from 90 to 300, one-column gain
	 * tables, and capture left disabled.
	 */
	public ProbePreset buildProfileA(String presetName) {
		var general = new ProfileBuilder.GeneralSettings();
		general.sampleRate = 60;
		// pi/3 radians, i.e. 60 degrees, the same as sampleRate.
		general.angle = 1.0471976f;
		general.enabled = false;
		general.width = 128;
		general.height = 512;
		// Each gain equals clockHz / ratios at the same index: 40e6 / 9 = 4.4444445e6, / 16 =
		// 2.5e6, / 24 = 1.6666666e6, / 30 = 1.3333334e6.
		general.gains[0] = 4.4444445E06f;
		general.gains[1] = 2.5e6f;
		general.gains[2] = 1.6666666E06f;
		general.gains[3] = 1.3333334E06f;
		general.delays[0] = 512;
		general.delays[1] = 512;
		general.delays[2] = 512;
		general.delays[3] = 512;
		general.scales[0] = 90.0f;
		general.scales[1] = 160.0f;
		general.scales[2] = 240.0f;
		general.scales[3] = 300.0f;
		general.clockHz = 40.0f * 1.0e6f;
		general.ratios[0] = 9;
		general.ratios[1] = 16;
		general.ratios[2] = 24;
		general.ratios[3] = 30;
		var table = new TableBuilder(5);
		general.grayMap = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.startIndex = 1;
		gain.endIndex = 1;
		// Only column 0 is filled, matching count = 1.
		gain.primaryTable[0][0] = 20.0f;
		gain.primaryTable[1][0] = 60.0f;
		gain.primaryTable[2][0] = 100.0f;
		gain.primaryTable[3][0] = 140.0f;
		gain.tableCount = 1;
		gain.secondaryTable[0][0] = 20.0f;
		gain.secondaryTable[1][0] = 60.0f;
		gain.secondaryTable[2][0] = 100.0f;
		gain.secondaryTable[3][0] = 140.0f;
		gain.variant = 1;
		gain.variantValues[0] = 0;
		gain.harmonicLow = 3.2f;
		gain.harmonicHigh = 5.0f;
		var band = new ProfileBuilder.BandParams();
		band.minIndex = 1;
		band.levelCount = 4;
		band.levels[0] = 20.0f;
		band.levels[1] = 60.0f;
		band.levels[2] = 100.0f;
		band.levels[3] = 140.0f;
		band.spacing = 20;
		band.minSpacing = 16;
		// Integer division: 512 * 2 / 5 = 204.
		band.midHeight = general.height * 2 / 5;
		band.maxSpacing = 16;
		band.maxLimit = 64;
		band.sampleCount = 4;
		band.frequencies[0] = 800;
		band.frequencies[1] = 1250;
		band.frequencies[2] = 1600;
		band.frequencies[3] = 2500;
		band.ratio = 2.5f;
		band.tapCount = 16;
		// order 3 matches the three offsets filled below; weightCount does the same.
		band.order = 3;
		band.offsets[0] = 0;
		band.offsets[1] = 12;
		band.offsets[2] = -12;
		band.sideCount = 4;
		band.thresholds[0] = 20;
		band.thresholds[1] = 60;
		band.thresholds[2] = 100;
		band.thresholds[3] = 140;
		band.bandCount = 4;
		band.bandFrequencies[0] = 1250;
		band.bandFrequencies[1] = 1600;
		band.bandFrequencies[2] = 2000;
		band.bandFrequencies[3] = 2500;
		band.bandDivider = 8;
		band.gainScale = 2.5f;
		band.weightCount = 3;
		band.angles[0] = 0;
		band.angles[1] = 12;
		band.angles[2] = -12;
		band.phaseCount = 3;
		band.tones[0] = 0xff;
		band.tones[1] = 0x80;
		band.tones[2] = 0x40;
		band.enabledA = true;
		band.enabledB = true;
		var prob = new PageFactory();
		prob.core = general;
		prob.flagB = true;
		prob.shortSettings = gain;
		prob.simpleMode = true;
		prob.longSettings = band;
		prob.fullMode = true;;
		var renderer = prob.createPage(presetName);
		var ip = new ImageProcessor();
		// Sized from the same sample and line counts as the general settings.
		ip.source = ModeTable.create(general.height,
				general.width, 32);
		var flSet = new CaptureOptions();
		flSet.rows = 2;
		flSet.cols = 2;
		flSet.configure(false, -1);
		flSet.enabled = false;
		ip.sink = FilterAdapter.of(flSet);
		ip.camera = LensProcessor.of(flSet);
		ip.output = new FrameSplitter();
		ip.filter = new ControlPacketBuilder();
		ip.scanConverter = new DelayScheduler(0);
		renderer.pipeline = ip;
		return renderer;
	}

	/**
	 * Differs from profile A in angle, rates, depths, gains and band frequencies. It also turns
	 * capture on and uses FrameEncoder as the filter.
	 */
	public ProbePreset buildProfileB(String presetName) {
		var general = new ProfileBuilder.GeneralSettings();
		general.sampleRate = 0.0f;
		// 4*pi/9 radians, i.e. 80 degrees; sampleRate is 0 in this preset.
		general.angle = 1.3962634f;
		general.enabled = false;
		general.width = 128;
		general.height = 512;
		// Again clockHz / ratios: 40e6 / 9, / 12, / 14 and / 16.
		general.gains[0] = 4.4444445E06f;
		general.gains[1] = 3.3333332E06f;
		general.gains[2] = 2.8571428E06f;
		general.gains[3] = 2.5e6f;
		general.delays[0] = 512;
		general.delays[1] = 512;
		general.delays[2] = 512;
		general.delays[3] = 512;
		general.scales[0] = 90.0f;
		general.scales[1] = 120.0f;
		general.scales[2] = 140.0f;
		general.scales[3] = 160.0f;
		general.clockHz = 40.0f * 1.0e6f;
		general.ratios[0] = 9;
		general.ratios[1] = 12;
		general.ratios[2] = 14;
		general.ratios[3] = 16;
		var table = new TableBuilder(5);
		general.grayMap = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.startIndex = 1;
		gain.endIndex = 1;
		gain.primaryTable[0][0] = 50.0f;
		gain.primaryTable[1][0] = 50.0f;
		gain.primaryTable[2][0] = 80.0f;
		gain.primaryTable[3][0] = 80.0f;
		gain.tableCount = 1;
		gain.secondaryTable[0][0] = 50.0f;
		gain.secondaryTable[1][0] = 50.0f;
		gain.secondaryTable[2][0] = 80.0f;
		gain.secondaryTable[3][0] = 80.0f;
		// variant 3 covers the three variantValues set below.
		gain.variant = 3;
		gain.variantValues[0] = 0;
		gain.variantValues[1] = -7;
		gain.variantValues[2] = 7;
		gain.harmonicLow = 3.2f;
		gain.harmonicHigh = 5.0f;
		var band = new ProfileBuilder.BandParams();
		band.minIndex = 1;
		band.levelCount = 4;
		band.levels[0] = 50.0f;
		band.levels[1] = 50.0f;
		band.levels[2] = 80.0f;
		band.levels[3] = 80.0f;
		band.spacing = 20;
		band.minSpacing = 16;
		band.midHeight = general.height* 2 / 5;
		band.maxSpacing = 16;
		band.maxLimit = 64;
		band.sampleCount = 4;
		band.frequencies[0] = 2500;
		band.frequencies[1] = 3200;
		band.frequencies[2] = 4000;
		band.frequencies[3] = 5000;
		band.ratio = 2.5f;
		band.tapCount = 16;
		// One phase shift, matching order 1.
		band.order = 1;
		band.offsets[0] = 0;
		band.sideCount = 4;
		band.thresholds[0] = 50;
		band.thresholds[1] = 50;
		band.thresholds[2] = 80;
		band.thresholds[3] = 80;
		band.bandCount = 4;
		band.bandFrequencies[0] = 2000;
		band.bandFrequencies[1] = 2500;
		band.bandFrequencies[2] = 3200;
		band.bandFrequencies[3] = 4000;
		band.bandDivider = 8;
		band.gainScale = 2.5f;
		band.weightCount = 1;
		band.angles[0] = 0;
		band.phaseCount = 3;
		band.tones[0] = 0xff;
		band.tones[1] = 0x80;
		band.tones[2] = 0x40;
		band.enabledA = false;
		band.enabledB = false;
		var prob = new PageFactory();
		prob.core = general;
		prob.flagB = true;
		prob.shortSettings = gain;
		prob.simpleMode = true;
		prob.longSettings = band;
		prob.fullMode = true;;
		var renderer = prob.createPage(presetName);
		var ip = new ImageProcessor();
		ip.source = ModeTable.create(general.height,
				general.width, 32);
		var flSet = new CaptureOptions();
		flSet.rows = 2;
		flSet.cols = 3;
		flSet.mode = 1;
		flSet.configure(true, 24);
		flSet.enabled = true;
		ip.sink = FilterAdapter.of(flSet);
		ip.camera = LensProcessor.of(flSet);
		ip.output = new FrameSplitter();
		ip.filter = new FrameEncoder();
		ip.scanConverter = new DelayScheduler(0);
		renderer.pipeline = ip;
		return renderer;
	}

	/**
	 * Preset for channel B: an inverted sector set from frequency, depths from 20 to 100,
	 * two-column gain tables, a buffer section, an active compound flag, and per-mode line counts
	 * and filter chains.
	 */
	public ProbePreset buildProfileC(String presetName) {
		var general = new ProfileBuilder.GeneralSettings();
		general.sampleRate = 100000f;
		general.angle = AngleMath.computeAngle(38.4f);
		general.enabled = true;
		general.txFrequency = 38.4f;
		general.width = 128;
		general.height = 512;
		general.gains[0] = 20.0e6f;
		general.gains[1] = 10.0e6f;
		general.gains[2] = 6.6666665E06f;
		general.gains[3] = 4.0e6f;
		general.delays[0] = 502;
		general.delays[1] = 502;
		general.delays[2] = 502;
		general.delays[3] = 502;
		general.scales[0] = 20.0f;
		general.scales[1] = 40.0f;
		general.scales[2] = 60.0f;
		general.scales[3] = 100.0f;
		general.clockHz = 40.0f * 1.0e6f;
		general.ratios[0] = 2;
		general.ratios[1] = 4;
		general.ratios[2] = 6;
		general.ratios[3] = 10;
		var table = new TableBuilder(5);
		general.grayMap = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.startIndex = 0;
		// count = 2: every primaryTable row fills columns 0 and 1.
		gain.endIndex = 2;
		gain.primaryTable[0][0] = 6.0f;
		gain.primaryTable[0][1] = 15.0f;
		gain.primaryTable[1][0] = 9.0f;
		gain.primaryTable[1][1] = 20.0f;
		gain.primaryTable[2][0] = 12.0f;
		gain.primaryTable[2][1] = 25.0f;
		gain.primaryTable[3][0] = 15.0f;
		gain.primaryTable[3][1] = 30.0f;
		gain.tableCount = 2;
		gain.secondaryTable[0][0] = 4.0f;
		gain.secondaryTable[0][1] = 9.0f;
		gain.secondaryTable[1][0] = 9.0f;
		gain.secondaryTable[1][1] = 15.0f;
		gain.secondaryTable[2][0] = 9.0f;
		gain.secondaryTable[2][1] = 20.0f;
		gain.secondaryTable[3][0] = 12.0f;
		gain.secondaryTable[3][1] = 25.0f;
		gain.harmonicLow = 7.5f;
		gain.harmonicHigh = 10.0f;
		gain.variant = 3;
		gain.variantValues[0] = 0;
		gain.variantValues[1] = 7;
		gain.variantValues[2] = -7;
		var band = new ProfileBuilder.BandParams();
		band.minIndex = 0;
		band.levelCount = 4;
		band.levels[0] = 6.0f;
		band.levels[1] = 12.0f;
		band.levels[2] = 20.0f;
		band.levels[3] = 25.0f;
		band.spacing = 10;
		band.minSpacing = 16;
		// 512 / 2 = 256, not the * 2 / 5 used by profiles A and B.
		band.midHeight = general.height / 2;
		band.maxSpacing = 16;
		band.maxLimit = 64;
		band.sampleCount = 4;
		band.frequencies[0] = 1250;
		band.frequencies[1] = 2000;
		band.frequencies[2] = 3200;
		band.frequencies[3] = 4000;
		band.ratio = 6.6666665f;
		band.tapCount = 16;
		// Five phase shifts below, matching order 5; weightCount does the same.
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
		// bandCount 8 covers all eight bandFrequencies entries, where A and B fill four.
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
		band.gainScale = 6.6666665f;
		band.gainCount = 4;
		band.weights[0] = 5.0f;
		band.weights[1] = 5.0f;
		band.weights[2] = 5.0f;
		band.weights[3] = 4.4444447f;
		band.weightCount = 5;
		band.angles[0] = 0;
		band.angles[1] = 7;
		band.angles[2] = 12;
		band.angles[3] = -7;
		band.angles[4] = -12;
		band.phaseCount = 3;
		band.tones[0] = 0xff;
		band.tones[1] = 0x80;
		band.tones[2] = 0x40;
		band.enabledA = true;
		band.enabledB = true;
		var buf = new ProfileBuilder.BufferParams();
		buf.a = 256;
		buf.b = 128;
		buf.c = 32;
		buf.d = 128;
		buf.e = 32;
		var prob = new PageFactory();
		prob.core = general;
		prob.flagB = true;
		prob.shortSettings = gain;
		prob.simpleMode = true;
		prob.longSettings = band;
		prob.fullMode = true;
		prob.extraSettings = buf;
		prob.omitBase = true;
		var renderer = prob.createPage(presetName);
		// The compound flag is turned on through its parent setting. The null checks skip this
		// step when the built preset lacks it. A parent that is not a FlagArraySetting throws
		// ClassCastException.
		var compound = renderer.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if (compound != null && compound.getParent() != null) {
			((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
		}
		var ip = new ImageProcessor();
		var modes = new ModeTable();
		// MODE_B and MODE_BM use 256 lines, matching buf.a in fltSet2 for those two modes. The
		// other modes use width (128) and the default chain.
		modes.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general.height, 256, 0);
		modes.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.height, 256, 0);
		modes.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.height,
				general.width, 32);
		modes.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.height,
				general.width, 32);
		modes.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.height,
				general.width, 32);
		ip.source = modes;
		var flSet = new CaptureOptions();
		flSet.rows = 2;
		flSet.cols = 2;
		flSet.configure(false, -1);
		flSet.enabled = false;
		ip.sink = FilterAdapter.of(flSet);
		ip.camera = LensProcessor.of(flSet);
		ip.output = new FrameSplitter();
		ip.filter = new ControlPacketBuilder();
		ip.scanConverter = new DelayScheduler(1);
		var compounder = new BeaconSet();
		// per-rate factor derived from the sampling rates
		var angles = new float[4];
		for (int i = 0; i < 4; ++i) {
			// E.g. 770000 / 20e6 = 0.0385 for gains[0], and 770000 / 4e6 = 0.1925 for gains[3].
			angles[i] = (float) (770000.0 / (general.gains[i]));
		}
		var fltSet1 = new FilterChain(general.width, general.height,
				general.sampleRate, general.angle, 7.0f, angles, 1.0f);
		// Same chain with buf.a (256) lines, registered below for MODE_B and MODE_BM only.
		var fltSet2 = new FilterChain(buf.a, general.height,
				general.sampleRate, general.angle, 7.0f, angles, 1.0f);
		compounder.add(fltSet1);
		compounder.put(fltSet2, ConfigNode.ImagingMode.MODE_B.toString());
		compounder.put(fltSet2, ConfigNode.ImagingMode.MODE_BM.toString());
		ip.compounder = compounder;
		renderer.pipeline = ip;
		return renderer;
	}
	
	/**
	 * Channel A holds profile A as its only built-in preset, named chRef + "." +
	 * Mode.DEFAULT. The channel keeps both the wrapping setting group and the preset.
	 */
	public ProbeChannel createTransAChannel(String chRef) {
		var presetRef = chRef + "."+ ProbePreset.Mode.DEFAULT.toString();
		ProbePreset.Mode.BUILD_IN_PA.toString();
		var presetA2 = buildProfileA(presetRef);
		var settings3 = presetA2.probeSettings;
		var presetList = new ArrayList<ProbePreset>();
		presetList.add(presetA2);
		var bpOpt = new Settings2.BuildInPaOption(true, false, presetList, false);
		var grp = new ItemGroup();
		grp.putStream(settings3, ItemGroup.PresetKey.DEFAULT.toString());
		bpOpt.addChild(grp);
		var settings4 = SettingGroup.of(bpOpt);
		return new ProbeChannel(chRef, settings4, presetA2);
	}
	
	/**
	 * Same shape as channel A but built from profile C, with the first BuildInPaOption flag false.
	 * Concatenation calls the enum's toString, so the name has the same form as channel A's.
	 */
	public ProbeChannel createTransBChannel(String chRef) {
		var presetRef = chRef + "."+ ProbePreset.Mode.DEFAULT;
		var presetA2 = buildProfileC(presetRef);
		var settings3 = presetA2.probeSettings;
		var presetList = new ArrayList<ProbePreset>();
		presetList.add(presetA2);
		var bpOpt = new Settings2.BuildInPaOption(false, false, presetList, false);
		var grp = new ItemGroup();
		grp.putStream(settings3, ItemGroup.PresetKey.DEFAULT.toString());
		bpOpt.addChild(grp);
		var settings4 = SettingGroup.of(bpOpt);
		return new ProbeChannel(chRef, settings4, presetA2);
	}
	
	// Maps a command type and code to a gain of +7, -7 or 0.
	public static class SignalCurve implements GainCurve {
		@Override
		public float gainAt(int type, int code) {
			var aType = 0;
			var gainValue = 0.f;
			if (type == 0) {
				aType = (byte)((code&0x70) >> 4);
				switch (aType) {
				case 1: gainValue = 7.f; break;
				case 2: gainValue = -7.f; break;
				}
			}
			else if (type == 1) {
				switch (code) {
				case 0x81: gainValue = 7.f; break;
				case 0x83: gainValue = -7.f; break;
				}
			}
			return gainValue;
		}
	}

}
