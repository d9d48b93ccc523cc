package wifi.probe;

import java.util.ArrayList;

import timing.DelayScheduler;

/**
 * Wi-Fi probe with two transducer channels: channel A is built from profile A and channel B from
 * profile C. The constructor sets the identity fields first, then the channels, then the graph,
 * because createGraph reads both channels and rawName.
 */
public class WifiProbeProfile extends ProbeBase {
	
	public WifiProbeProfile(String codeRef) {
		// The code is split at the first space. The char right after it is the variant, and the
		// text from two chars later is the ident suffix, e.g. "ab cdEF" gives variant 'c' and
		// ident "WXPEF". With no space, sPos is -1, so the variant is the first char and the
		// suffix starts at index 2. A string too short for either read throws
		// StringIndexOutOfBoundsException.
		var sPos = codeRef.indexOf(" ");
		this.ident = ("WXP"+ codeRef.substring(sPos+3)).toUpperCase();
		this.model = "SX-6C";
		this.variant = codeRef.charAt(sPos+1);
		this.rawName = codeRef;
		ProbeBase.ProbeType prType = ProbeType.PROBE_WIFI;
		// Channel names take the form "<probe type>.<channel code>.<transport kind>" and also
		// prefix each channel's preset name.
		var tranA = prType.toString()+ "." +this.getChannelCode()+ "." +ProbeChannel.TransportKind.TRANS_A.toString();
		var tranB = prType.toString()+ "." +this.getChannelCode()+ "." +ProbeChannel.TransportKind.TRANS_B.toString();
		var channelA = createTransAChannel(tranA);
		var channelB = createTransBChannel(tranB);
		// Order matters: createGraph takes index 0 as TRANS_A and index 1 as TRANS_B.
		this.channels = new ArrayList<>();
		this.channels.add(channelA);
		this.channels.add(channelB);
		this.graph = createGraph();
	}
	
	@Override
	public SettingGroup createGraph() {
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
				ProbeBase.parseSerial(rawName)
		);
		return SettingGroup.of(wifiModule, saveStg, transOpt);
	}
	
	@Override
	public BaseDevice createRenderer(Transport src) {
		var scan = new ScanSession(src);
		// A fresh graph rather than this.graph, so each renderer gets its own option nodes. The
		// channel setting groups inside are still the ones the channels hold.
		var channelMap = NodeRegistry.fromTree(createGraph());
		scan.setNodeTree(channelMap);
		var dh = ProfileFactoryWifi.createDefault();
		dh.curve = new SignalCurve();
		scan.setDataHandler(dh);
		scan.probe = this;
		return scan;
	}
	
	@Override
	public Transport createSource() {
		return new HostTransport();
	}
	
	/**
	 * Preset for channel A: 128 lines by 512 samples, depth steps from 90 to 300, one-column gain
	 * tables, and capture left disabled.
	 */
	public ProbePreset buildProfileA(String presetName) {
		var general = new ProfileBuilder.GeneralSettings();
		general.fieldOfView = 60;
		// pi/3 radians, i.e. 60 degrees, the same as fieldOfView.
		general.angleRad = 1.0471976f;
		general.inverted = false;
		general.lineCount = 128;
		general.sampleCount = 512;
		// Each rate equals maxRate / lineCounts at the same index: 40e6 / 9 = 4.4444445e6, / 16 =
		// 2.5e6, / 24 = 1.6666666e6, / 30 = 1.3333334e6.
		general.rates[0] = 4.4444445E06f;
		general.rates[1] = 2.5e6f;
		general.rates[2] = 1.6666666E06f;
		general.rates[3] = 1.3333334E06f;
		general.sampleCounts[0] = 512;
		general.sampleCounts[1] = 512;
		general.sampleCounts[2] = 512;
		general.sampleCounts[3] = 512;
		general.depths[0] = 90.0f;
		general.depths[1] = 160.0f;
		general.depths[2] = 240.0f;
		general.depths[3] = 300.0f;
		general.maxRate = 40.0f * 1.0e6f;
		general.lineCounts[0] = 9;
		general.lineCounts[1] = 16;
		general.lineCounts[2] = 24;
		general.lineCounts[3] = 30;
		var table = new TableBuilder(5);
		general.table = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.mode = 1;
		gain.count = 1;
		// Only column 0 is filled, matching count = 1.
		gain.gainTable[0][0] = 20.0f;
		gain.gainTable[1][0] = 60.0f;
		gain.gainTable[2][0] = 100.0f;
		gain.gainTable[3][0] = 140.0f;
		gain.modeAlt = 1;
		gain.gainTableAlt[0][0] = 20.0f;
		gain.gainTableAlt[1][0] = 60.0f;
		gain.gainTableAlt[2][0] = 100.0f;
		gain.gainTableAlt[3][0] = 140.0f;
		gain.offsetCount = 1;
		gain.offsets[0] = 0;
		gain.minGain = 3.2f;
		gain.maxGain = 5.0f;
		var band = new ProfileBuilder.BandParams();
		band.mode = 1;
		band.bandCount = 4;
		band.thresholds[0] = 20.0f;
		band.thresholds[1] = 60.0f;
		band.thresholds[2] = 100.0f;
		band.thresholds[3] = 140.0f;
		band.pulseCount = 20;
		band.tapCount = 16;
		// Integer division: 512 * 2 / 5 = 204.
		band.chunkSize = general.sampleCount * 2 / 5;
		band.groupSize = 16;
		band.bufferSize = 64;
		band.channelCount = 4;
		band.freqs[0] = 800;
		band.freqs[1] = 1250;
		band.freqs[2] = 1600;
		band.freqs[3] = 2500;
		band.freqScale = 2.5f;
		band.depthCount = 16;
		// phaseMode 3 matches the three phaseShifts filled below; altPhaseMode does the same.
		band.phaseMode = 3;
		band.phaseShifts[0] = 0;
		band.phaseShifts[1] = 12;
		band.phaseShifts[2] = -12;
		band.shiftCount = 4;
		band.limits[0] = 20.0f;
		band.limits[1] = 60.0f;
		band.limits[2] = 100.0f;
		band.limits[3] = 140.0f;
		band.limitCount = 4;
		band.limitFreqs[0] = 1250;
		band.limitFreqs[1] = 1600;
		band.limitFreqs[2] = 2000;
		band.limitFreqs[3] = 2500;
		band.limitCountB = 8;
		band.limitScale = 2.5f;
		band.altPhaseMode = 3;
		band.altPhaseShifts[0] = 0;
		band.altPhaseShifts[1] = 12;
		band.altPhaseShifts[2] = -12;
		band.levelCount = 3;
		band.levelValues[0] = 0xff;
		band.levelValues[1] = 0x80;
		band.levelValues[2] = 0x40;
		band.enabledFlagA = true;
		band.enabledFlagB = true;
		var prob = new ProfileBuilder();
		prob.general = general;
		prob.generalOn = true;
		prob.gain = gain;
		prob.gainOn = true;
		prob.band = band;
		prob.bandOn = true;;
		var renderer = prob.build(presetName);
		var ip = new ImageProcessor();
		// Sized from the same sample and line counts as the general settings.
		ip.source = ModeTable.createTable(general.sampleCount,
				general.lineCount, 32);
		var flSet = new CaptureOptions();
		flSet.lineCount = 2;
		flSet.frameCount = 2;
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
		general.fieldOfView = 0.0f;
		// 4*pi/9 radians, i.e. 80 degrees; fieldOfView is 0 in this preset.
		general.angleRad = 1.3962634f;
		general.inverted = false;
		general.lineCount = 128;
		general.sampleCount = 512;
		// Again maxRate / lineCounts: 40e6 / 9, / 12, / 14 and / 16.
		general.rates[0] = 4.4444445E06f;
		general.rates[1] = 3.3333332E06f;
		general.rates[2] = 2.8571428E06f;
		general.rates[3] = 2.5e6f;
		general.sampleCounts[0] = 512;
		general.sampleCounts[1] = 512;
		general.sampleCounts[2] = 512;
		general.sampleCounts[3] = 512;
		general.depths[0] = 90.0f;
		general.depths[1] = 120.0f;
		general.depths[2] = 140.0f;
		general.depths[3] = 160.0f;
		general.maxRate = 40.0f * 1.0e6f;
		general.lineCounts[0] = 9;
		general.lineCounts[1] = 12;
		general.lineCounts[2] = 14;
		general.lineCounts[3] = 16;
		var table = new TableBuilder(5);
		general.table = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.mode = 1;
		gain.count = 1;
		gain.gainTable[0][0] = 50.0f;
		gain.gainTable[1][0] = 50.0f;
		gain.gainTable[2][0] = 80.0f;
		gain.gainTable[3][0] = 80.0f;
		gain.modeAlt = 1;
		gain.gainTableAlt[0][0] = 50.0f;
		gain.gainTableAlt[1][0] = 50.0f;
		gain.gainTableAlt[2][0] = 80.0f;
		gain.gainTableAlt[3][0] = 80.0f;
		// offsetCount 3 covers the three offsets set below.
		gain.offsetCount = 3;
		gain.offsets[0] = 0;
		gain.offsets[1] = -7;
		gain.offsets[2] = 7;
		gain.minGain = 3.2f;
		gain.maxGain = 5.0f;
		var band = new ProfileBuilder.BandParams();
		band.mode = 1;
		band.bandCount = 4;
		band.thresholds[0] = 50.0f;
		band.thresholds[1] = 50.0f;
		band.thresholds[2] = 80.0f;
		band.thresholds[3] = 80.0f;
		band.pulseCount = 20;
		band.tapCount = 16;
		band.chunkSize = general.sampleCount* 2 / 5;
		band.groupSize = 16;
		band.bufferSize = 64;
		band.channelCount = 4;
		band.freqs[0] = 2500;
		band.freqs[1] = 3200;
		band.freqs[2] = 4000;
		band.freqs[3] = 5000;
		band.freqScale = 2.5f;
		band.depthCount = 16;
		// One phase shift, matching phaseMode 1.
		band.phaseMode = 1;
		band.phaseShifts[0] = 0;
		band.shiftCount = 4;
		band.limits[0] = 50.0f;
		band.limits[1] = 50.0f;
		band.limits[2] = 80.0f;
		band.limits[3] = 80.0f;
		band.limitCount = 4;
		band.limitFreqs[0] = 2000;
		band.limitFreqs[1] = 2500;
		band.limitFreqs[2] = 3200;
		band.limitFreqs[3] = 4000;
		band.limitCountB = 8;
		band.limitScale = 2.5f;
		band.altPhaseMode = 1;
		band.altPhaseShifts[0] = 0;
		band.levelCount = 3;
		band.levelValues[0] = 0xff;
		band.levelValues[1] = 0x80;
		band.levelValues[2] = 0x40;
		band.enabledFlagA = false;
		band.enabledFlagB = false;
		var prob = new ProfileBuilder();
		prob.general = general;
		prob.generalOn = true;
		prob.gain = gain;
		prob.gainOn = true;
		prob.band = band;
		prob.bandOn = true;;
		var renderer = prob.build(presetName);
		var ip = new ImageProcessor();
		ip.source = ModeTable.createTable(general.sampleCount,
				general.lineCount, 32);
		var flSet = new CaptureOptions();
		flSet.lineCount = 2;
		flSet.frameCount = 3;
		flSet.modePref = 1;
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
	 * Preset for channel B: an inverted sector set from sectorWidth, depths from 20 to 100,
	 * two-column gain tables, a buffer section, an active compound flag, and per-mode line counts
	 * and filter chains.
	 */
	public ProbePreset buildProfileC(String presetName) {
		var general = new ProfileBuilder.GeneralSettings();
		general.fieldOfView = 100000f;
		general.angleRad = AngleMath.computeAngle(38.4f);
		general.inverted = true;
		general.sectorWidth = 38.4f;
		general.lineCount = 128;
		general.sampleCount = 512;
		general.rates[0] = 20.0e6f;
		general.rates[1] = 10.0e6f;
		general.rates[2] = 6.6666665E06f;
		general.rates[3] = 4.0e6f;
		general.sampleCounts[0] = 502;
		general.sampleCounts[1] = 502;
		general.sampleCounts[2] = 502;
		general.sampleCounts[3] = 502;
		general.depths[0] = 20.0f;
		general.depths[1] = 40.0f;
		general.depths[2] = 60.0f;
		general.depths[3] = 100.0f;
		general.maxRate = 40.0f * 1.0e6f;
		general.lineCounts[0] = 2;
		general.lineCounts[1] = 4;
		general.lineCounts[2] = 6;
		general.lineCounts[3] = 8;
		var table = new TableBuilder(5);
		general.table = table.build();
		var gain = new ProfileBuilder.GainParams();
		gain.mode = 0;
		// count = 2: every gainTable row fills columns 0 and 1.
		gain.count = 2;
		gain.gainTable[0][0] = 6.0f;
		gain.gainTable[0][1] = 15.0f;
		gain.gainTable[1][0] = 9.0f;
		gain.gainTable[1][1] = 20.0f;
		gain.gainTable[2][0] = 12.0f;
		gain.gainTable[2][1] = 25.0f;
		gain.gainTable[3][0] = 15.0f;
		gain.gainTable[3][1] = 30.0f;
		gain.modeAlt = 2;
		gain.gainTableAlt[0][0] = 4.0f;
		gain.gainTableAlt[0][1] = 9.0f;
		gain.gainTableAlt[1][0] = 9.0f;
		gain.gainTableAlt[1][1] = 15.0f;
		gain.gainTableAlt[2][0] = 9.0f;
		gain.gainTableAlt[2][1] = 20.0f;
		gain.gainTableAlt[3][0] = 12.0f;
		gain.gainTableAlt[3][1] = 25.0f;
		gain.minGain = 7.5f;
		gain.maxGain = 10.0f;
		gain.offsetCount = 3;
		gain.offsets[0] = 0;
		gain.offsets[1] = 7;
		gain.offsets[2] = -7;
		var band = new ProfileBuilder.BandParams();
		band.mode = 0;
		band.bandCount = 4;
		band.thresholds[0] = 6.0f;
		band.thresholds[1] = 12.0f;
		band.thresholds[2] = 20.0f;
		band.thresholds[3] = 25.0f;
		band.pulseCount = 10;
		band.tapCount = 16;
		// 512 / 2 = 256, not the * 2 / 5 used by profiles A and B.
		band.chunkSize = general.sampleCount / 2;
		band.groupSize = 16;
		band.bufferSize = 64;
		band.channelCount = 4;
		band.freqs[0] = 1250;
		band.freqs[1] = 2000;
		band.freqs[2] = 3200;
		band.freqs[3] = 4000;
		band.freqScale = 6.6666665f;
		band.depthCount = 16;
		// Five phase shifts below, matching phaseMode 5; altPhaseMode does the same.
		band.phaseMode = 5;
		band.phaseShifts[0] = 0;
		band.phaseShifts[1] = 7;
		band.phaseShifts[2] = 12;
		band.phaseShifts[3] = -7;
		band.phaseShifts[4] = -12;
		band.shiftCount = 4;
		band.limits[0] = 6.0f;
		band.limits[1] = 12.0f;
		band.limits[2] = 20.0f;
		band.limits[3] = 25.0f;
		// limitCount 8 covers all eight limitFreqs entries, where A and B fill four.
		band.limitCount = 8;
		band.limitFreqs[0] = 1250;
		band.limitFreqs[1] = 2000;
		band.limitFreqs[2] = 3200;
		band.limitFreqs[3] = 4000;
		band.limitFreqs[4] = 2500;
		band.limitFreqs[5] = 4000;
		band.limitFreqs[6] = 6400;
		band.limitFreqs[7] = 8000;
		band.limitCountB = 8;
		band.limitScale = 6.6666665f;
		band.scaleCount = 4;
		band.scaleValues[0] = 5.0f;
		band.scaleValues[1] = 5.0f;
		band.scaleValues[2] = 5.0f;
		band.scaleValues[3] = 4.4444447f;
		band.altPhaseMode = 5;
		band.altPhaseShifts[0] = 0;
		band.altPhaseShifts[1] = 7;
		band.altPhaseShifts[2] = 12;
		band.altPhaseShifts[3] = -7;
		band.altPhaseShifts[4] = -12;
		band.levelCount = 3;
		band.levelValues[0] = 0xff;
		band.levelValues[1] = 0x80;
		band.levelValues[2] = 0x40;
		band.enabledFlagA = true;
		band.enabledFlagB = true;
		var buf = new ProfileBuilder.BufferParams();
		buf.sizeA = 256;
		buf.sizeB = 128;
		buf.stepA = 32;
		buf.sizeC = 128;
		buf.stepB = 32;
		var prob = new ProfileBuilder();
		prob.general = general;
		prob.generalOn = true;
		prob.gain = gain;
		prob.gainOn = true;
		prob.band = band;
		prob.bandOn = true;
		prob.buffer = buf;
		prob.bufferOn = true;
		var renderer = prob.build(presetName);
		// The compound flag is turned on through its parent setting. The null checks skip this
		// step when the built preset lacks it. A parent that is not a FlagArraySetting throws
		// ClassCastException.
		var compound = renderer.settingGroup.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if (compound != null && compound.getParent() != null) {
			((SettingTypes.FlagArraySetting)compound.getParent()).setActive(true);
		}
		var ip = new ImageProcessor();
		var modes = new ModeTable();
		// MODE_B and MODE_BM use 256 lines, matching buf.sizeA in fltSet2 for those two modes. The
		// other modes use lineCount (128) and the default chain.
		modes.putMode(ConfigNode.ImagingMode.MODE_B.toString(), general.sampleCount, 256, 0);
		modes.putMode(ConfigNode.ImagingMode.MODE_BM.toString(), general.sampleCount, 256, 0);
		modes.putMode(ConfigNode.ImagingMode.MODE_BC.toString(), general.sampleCount,
				general.lineCount, 32);
		modes.putMode(ConfigNode.ImagingMode.MODE_BP.toString(), general.sampleCount,
				general.lineCount, 32);
		modes.putMode(ConfigNode.ImagingMode.MODE_BD.toString(), general.sampleCount,
				general.lineCount, 32);
		ip.source = modes;
		var flSet = new CaptureOptions();
		flSet.lineCount = 2;
		flSet.frameCount = 2;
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
			// E.g. 770000 / 20e6 = 0.0385 for rates[0], and 770000 / 4e6 = 0.1925 for rates[3].
			angles[i] = (float) (770000.0 / (general.rates[i]));
		}
		var fltSet1 = new FilterChain(general.lineCount, general.sampleCount,
				general.fieldOfView, general.angleRad, 7.0f, angles, 1.0f);
		// Same chain with buf.sizeA (256) lines, registered below for MODE_B and MODE_BM only.
		var fltSet2 = new FilterChain(buf.sizeA, general.sampleCount,
				general.fieldOfView, general.angleRad, 7.0f, angles, 1.0f);
		compounder.addDefault(fltSet1);
		compounder.addMode(fltSet2, ConfigNode.ImagingMode.MODE_B.toString());
		compounder.addMode(fltSet2, ConfigNode.ImagingMode.MODE_BM.toString());
		ip.compounder = compounder;
		renderer.pipeline = ip;
		return renderer;
	}
	
	/**
	 * Channel A holds profile A as its only built-in preset, named chRef + "." +
	 * PresetKey.DEFAULT. The channel keeps both the wrapping setting group and the preset.
	 */
	public ProbeChannel createTransAChannel(String chRef) {
		var presetRef = chRef + "."+ ProbePreset.PresetKey.DEFAULT.toString();
		ProbePreset.PresetKey.BUILD_IN_PA.toString();
		var presetA2 = buildProfileA(presetRef);
		var settings3 = presetA2.settingGroup;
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
		var presetRef = chRef + "."+ ProbePreset.PresetKey.DEFAULT;
		var presetA2 = buildProfileC(presetRef);
		var settings3 = presetA2.settingGroup;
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
