package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import pipeline.DelayScheduler;

/**
 * Wi-Fi probe with two channels, a fast one on TRANS_A and a slow one on TRANS_B, each holding one
 * DEFAULT preset.
 */
public class WifiProbeLink extends ProbeBase {
	
	
	public WifiProbeLink(String iid) {

		// indexOf finds the first space. The channel character is the one right after it, and the
		// name takes everything from two characters after it; "AB C9xyz" gives channelChar 'C' and
		// uxName "UXLXYZ". With no space, lastPos is -1, so the reads start at index 0 and 2. If
		// fewer than two characters follow the space, substring throws
		// StringIndexOutOfBoundsException.
		int lastPos = iid.indexOf(" ");
		uxName = "UXL" + iid.substring(lastPos+3);
		uxName = uxName.toUpperCase();

		modelTag = "UX-8L";
		
		channelChar = iid.charAt(lastPos+1);

		spec = iid;

		// Ids take the form PROBE_WIFI.<deviceId>.TRANS_A or TRANS_B, and each one also prefixes
		// that channel's preset id.
		String benId = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
		String hifiId = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getDeviceId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

		ProbeChannel bcSess = probeFastSession(benId);
		ProbeChannel hfSess = probeSlowSession(hifiId);
		
		
		// The order matters because buildGraph reads the fast channel at index 0 and the slow one
		// at index 1.
		chains = new ArrayList<>();
		chains.add(bcSess);
		chains.add(hfSess);
		
		// Must run after chains is filled and spec is set, since buildGraph reads both.
		graph = buildGraph();
	}

	

	
	/**
	 * Builds the settings tree from the Wi-Fi module, the live option, then the transducer option.
	 * Its selector offers each channel's setting group under TRANS_A and TRANS_B. Throws if chains
	 * holds fewer than two entries.
	 */
	@Override
	public SettingGroup buildGraph() {
		ScanNode dPSet = new Settings2.TransducerOption(false, true, chains, 0);
		ChannelSelector chSet = new ChannelSelector();
		dPSet.addChild(chSet);
		
		
		SettingGroup fastSet = chains.get(0).settings;
		SettingGroup slowSet = chains.get(1).settings;
		chSet.putStream(fastSet, ChannelSelector.ChannelType.TRANS_A.toString());
		chSet.putStream(slowSet, ChannelSelector.ChannelType.TRANS_B.toString());
		
		ScanNode liSet = new Settings2.LiveOption(true, true, false);
		
		ScanNode wipSet = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.serialOf(this.spec));
		
		
		return SettingGroup.of(wipSet, liSet, dPSet);
	}
	

	
	/**
	 * Each session gets its tree from a fresh buildGraph call rather than the graph field, and a
	 * config whose gain curve is ChannelGain.
	 */
	@Override
	public ProbeSession createSession(Transport trans) {
		ScanSession sess = new ScanSession(trans);
		sess.setNodeTree(NodeRegistry.fromTree(buildGraph()));
		ConfigHolder requestor = ProfileFactoryWifi.newConfig();
		requestor.gainCurve = new ChannelGain();
		sess.setDataHandler(requestor);
		sess.probe = this;
		return sess;
	}
	
	@Override
	public Transport createSink() {
		return new HostTransport();
	}


	/**
	 * Preset for the fast channel: 192 lines of 512 samples at prf 100000, with general, gain,
	 * band and buffer parameters all enabled.
	 */
	public ProbePreset buildFastMode(String pid) {
		ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
		general.prf = 100000;
		
		// The angle comes from 14.4 and does not depend on the 19.2 stored as frequency, so
		// changing one leaves the other alone.
		float frq = 14.4f * 1.0f;
		general.angle = AngleMath.computeAngle(frq);
		general.enabled = true;
		general.frequency = 19.2f;
		general.lineCount = 192;
		general.sampleCount = 512;
		general.speeds[0] = 40000000.f;
		general.speeds[1] = 20000000.f;
		general.speeds[2] = 13333333.f;
		general.speeds[3] = 10000000.f;
		general.offsets[0] = 502;
		general.offsets[1] = 502;
		general.offsets[2] = 502;
		general.offsets[3] = 502;
		general.thresholds[0] = 10.f;
		general.thresholds[1] = 20.f;
		general.thresholds[2] = 30.f;
		general.thresholds[3] = 40.f;
		general.maxSpeed = 80000000.f;
		general.steps[0] = 2;
		general.steps[1] = 4;
		general.steps[2] = 6;
		general.steps[3] = 8;
		
		TableBuilder tb = new TableBuilder(5);
		general.tables = tb.build();
		
		
		ProfileBuilder.GainParams gains = new ProfileBuilder.GainParams();
		gains.index = 0;
		gains.type = 1;
		gains.gainTable[0][0] = 3.f;
		gains.gainTable[1][0] = 6.f;
		gains.gainTable[2][0] = 12.f;
		gains.gainTable[3][0] = 20.f;
		gains.slope = 1;
		gains.altTable[0][0] = 3.f;
		gains.altTable[1][0] = 6.f;
		gains.altTable[2][0] = 12.f;
		gains.altTable[3][0] = 20.f;
		gains.gainLimit = 16.f;
		gains.maxGain = 20.f;
		gains.count = 3;
		gains.offsets[0] = 0;
		gains.offsets[1] = 7;
		gains.offsets[2] = -7;
		

		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.startIndex = 0;
		bands.endIndex = 4;
		bands.gains[0] = 3.f;
		bands.gains[1] = 6.f;
		bands.gains[2] = 12.f;
		bands.gains[3] = 20.f;
		bands.depth = 10;
		bands.width = 16;
		// Half the sample count, 512 / 2 = 256.
		bands.halfWidth = general.sampleCount / 2;
		bands.spacing = 16;
		bands.maxRange = 64;
		bands.order = 4;
		bands.frequencies[0] = 1600;
		bands.frequencies[1] = 3200;
		bands.frequencies[2] = 4000;
		bands.frequencies[3] = 6400;
		bands.frequencyGain = 10.f;
		bands.lineGroup = 4;
		bands.levels[0] = 13.f;
		bands.levels[1] = 10.f;
		bands.levels[2] = 10.f;
		bands.levels[3] = 10.f;
		bands.lineStep = 16;
		bands.count = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sections = 4;
		bands.sectionGains[0] = 3.f;
		bands.sectionGains[1] = 6.f;
		bands.sectionGains[2] = 12.f;
		bands.sectionGains[3] = 20.f;
		bands.kernel = 8;
		bands.kernelSizes[0] = 1250;
		bands.kernelSizes[1] = 2000;
		bands.kernelSizes[2] = 3200;
		bands.kernelSizes[3] = 4000;
		bands.kernelSizes[4] = 2500;
		bands.kernelSizes[5] = 4000;
		bands.kernelSizes[6] = 6400;
		bands.kernelSizes[7] = 8000;
		bands.kernelCount = 8;
		bands.scale = 10.f;
		bands.divisor = 4;
		bands.boost[0] = 13.f;
		bands.boost[1] = 10.f;
		bands.boost[2] = 10.f;
		bands.boost[3] = 10.f;
		bands.boostCount = 5;
		bands.boostOffsets[0] = 0;
		bands.boostOffsets[1] = 7;
		bands.boostOffsets[2] = 12;
		bands.boostOffsets[3] = -7;
		bands.boostOffsets[4] = -12;
		bands.boostLength = 3;
		bands.boostValues[0] = 255;
		bands.boostValues[1] = 128;
		bands.boostValues[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		

		ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
		buffer.modeBSize = 192;
		buffer.modeBcSize = 192;
		buffer.modeBcOverlap = 32;
		buffer.modeBdSize = 192;
		buffer.modeBdOverlap = 32;
	
		ProfileBuilder pb = new ProfileBuilder();
		pb.general = general;
		pb.generalEnabled = true;
		pb.gain = gains;
		pb.gainEnabled = true;
		pb.band = bands;
		pb.bandEnabled = true;
		pb.buffer = buffer;
		pb.bufferEnabled = true;
		ProbePreset probeProfile = pb.build(pid);
		
		// Switch on the flag setting that owns the compound option
		ScanNode comps = probeProfile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// Skipped when the preset has no compound setting or that setting has no parent. The cast
		// expects the parent to be a FlagArraySetting.
		if (comps != null && comps.getParent() != null) {
			SettingTypes.FlagArraySetting props = (SettingTypes.FlagArraySetting)comps.getParent();
			props.setActive(true);
		}
		
		
		ProcessorHolder handler = new ProcessorHolder();
		ModeTable h = new ModeTable();
		
		// B and BM use the B buffer size with no overlap, while BC, BP and BD use 32. That 32 is a
		// literal equal to modeBcOverlap and modeBdOverlap but not read from them, so editing one
		// does not change the other.
		h.addMode(ConfigNode.ImagingMode.MODE_B.toString(), 
				general.sampleCount, buffer.modeBSize, 0);
		h.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), 
				general.sampleCount, buffer.modeBSize, 0);
		h.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), 
				general.sampleCount, buffer.modeBcSize, 32);
		h.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), 
				general.sampleCount, buffer.modeBcSize, 32);
		h.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), 
				general.sampleCount, buffer.modeBdSize, 32);
		
		handler.source = h;

		CaptureOptions opts1 = new CaptureOptions();
		opts1.lines = 2;
		opts1.frames = 2;
		opts1.setFlags(false, -1);
		opts1.enabled = false;

		handler.sink = FilterAdapter.of(opts1);
		handler.camera = LensProcessor.of(opts1);
		handler.output = new FrameSplitter();
		handler.filter = new ControlPacketBuilder();
		handler.scanConverter = new DelayScheduler(1);
		
		
		BeaconSet delay = new BeaconSet();
		
		// One entry per speed, divided in double and then narrowed: 770000 / 40000000 = 0.01925 up
		// to 770000 / 10000000 = 0.077. Only the first four speeds are read.
		float[] minDm = new float[4];
		float ratio = 770000.0f;
		for (int i = 0; i < 4; i++) {
			minDm[i] = (float)(ratio / (double)general.speeds[i]);
		}
		// flow serves every mode by default. flowB is sized by modeBSize rather than lineCount and
		// replaces flow for B and BM; both sizes are 192 here.
		FilterChain flow = new FilterChain(general.lineCount, general.sampleCount, 
				general.prf, general.angle, 7.f, minDm, 1.f);
		FilterChain flowB = new FilterChain(buffer.modeBSize, general.sampleCount, 
				general.prf, general.angle, 7.f, minDm, 1.f);
		delay.setDefault(flow);
		delay.setForMode(flowB, ConfigNode.ImagingMode.MODE_B.toString());
		delay.setForMode(flowB, ConfigNode.ImagingMode.MODE_BM.toString());
		
		handler.compounder = delay;
		probeProfile.pipeline = handler;
		
		return probeProfile;
	}

	
	
	/**
	 * Preset for the slow channel. Unlike the fast one, it sets no buffer parameters and no band
	 * line group, levels, divisor or boost levels. Frequency and angle both come from frq here.
	 */
	public ProbePreset buildSlowMode(String pid) {
		
		ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
		general.prf = 100000;
	
		float frq = 31.68f * 1.0f;
		general.angle = AngleMath.computeAngle(frq);
		general.enabled = true;
		general.frequency = frq;
		general.lineCount = 192;
		general.sampleCount = 512;
		general.speeds[0] = 20000000.f;
		general.speeds[1] = 10000000.f;
		general.speeds[2] = 6666666.5f;
		general.speeds[3] = 4000000.f;
		general.offsets[0] = 502;
		general.offsets[1] = 502;
		general.offsets[2] = 502;
		general.offsets[3] = 502;
		general.thresholds[0] = 20.f;
		general.thresholds[1] = 40.f;
		general.thresholds[2] = 60.f;
		general.thresholds[3] = 100.f;
		general.maxSpeed = 40000000.f;
		general.steps[0] = 2;
		general.steps[1] = 4;
		general.steps[2] = 6;
		general.steps[3] = 10;
		
		TableBuilder tb = new TableBuilder(5);
		general.tables = tb.build();
		
		
		ProfileBuilder.GainParams gains = new ProfileBuilder.GainParams();
		gains.index = 0;
		gains.type = 1;
		gains.gainTable[0][0] = 6.f;
		gains.gainTable[1][0] = 10.f;
		gains.gainTable[2][0] = 20.f;
		gains.gainTable[3][0] = 30.f;
		gains.slope = 2;
		gains.altTable[0][0] = 6.f;
		gains.altTable[1][0] = 10.f;
		gains.altTable[2][0] = 20.f;
		gains.altTable[3][0] = 30.f;
		gains.gainLimit = 7.5f;
		gains.maxGain = 10.f;
		gains.count = 3;
		gains.offsets[0] = 0;
		gains.offsets[1] = 7;
		gains.offsets[2] = -7;

		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.startIndex = 0;
		bands.endIndex = 4;
		bands.gains[0] = 10.f;
		bands.gains[1] = 15.f;
		bands.gains[2] = 25.f;
		bands.gains[3] = 35.f;
		bands.depth = 10;
		bands.width = 16;
		bands.halfWidth = general.sampleCount / 2;
		bands.spacing = 16;
		bands.maxRange = 64;
		bands.order = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.frequencyGain = 5.f;
		bands.lineStep = 16;
		bands.count = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sections = 4;
		bands.sectionGains[0] = 10.f;
		bands.sectionGains[1] = 15.f;
		bands.sectionGains[2] = 25.f;
		bands.sectionGains[3] = 35.f;
		bands.kernel = 8;
		bands.kernelSizes[0] = 1250;
		bands.kernelSizes[1] = 2000;
		bands.kernelSizes[2] = 3200;
		bands.kernelSizes[3] = 4000;
		bands.kernelSizes[4] = 2500;
		bands.kernelSizes[5] = 4000;
		bands.kernelSizes[6] = 6400;
		bands.kernelSizes[7] = 8000;
		bands.kernelCount = 8;
		bands.scale = 5.f;
		bands.boostCount = 5;
		bands.boostOffsets[0] = 0;
		bands.boostOffsets[1] = 7;
		bands.boostOffsets[2] = 12;
		bands.boostOffsets[3] = -7;
		bands.boostOffsets[4] = -12;
		bands.boostLength = 3;
		bands.boostValues[0] = 255;
		bands.boostValues[1] = 128;
		bands.boostValues[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		
		ProfileBuilder pb = new ProfileBuilder();
		pb.general = general;
		pb.generalEnabled = true;
		pb.gain = gains;
		pb.gainEnabled = true;
		pb.band = bands;
		pb.bandEnabled = true;
		ProbePreset probeProfile = pb.build(pid);

		// Switch on the flag setting that owns the compound option
		ScanNode comps = probeProfile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if (comps != null && comps.getParent() != null) {
			SettingTypes.FlagArraySetting props = (SettingTypes.FlagArraySetting)comps.getParent();
			props.setActive(true);
		}

		ProcessorHolder handler = new ProcessorHolder();
		// Every mode gets the same entry built from sampleCount, lineCount and 32.
		ModeTable h = 
			ModeTable.uniform(general.sampleCount, general.lineCount, 32);
		
		handler.source = h;

		CaptureOptions opts1 = new CaptureOptions();
		opts1.frames = 2;

		handler.sink = FilterAdapter.of(opts1);
		handler.camera = LensProcessor.of(opts1);
		handler.output = new FrameSplitter();
		handler.filter = new ControlPacketBuilder();
		handler.scanConverter = new DelayScheduler(0);
		
		BeaconSet delay = new BeaconSet();
		
		float[] minDm = new float[4];
		float ratio = 770000.0f;
		// 770000 / 20000000 = 0.0385 up to 770000 / 4000000 = 0.1925.
		for (int i = 0; i < 4; i++) {
			minDm[i] = (float)(ratio / (double)general.speeds[i]);
		}
		FilterChain flow = new FilterChain(general.lineCount, general.sampleCount, 
				general.prf, general.angle, 7.f, minDm, 1.f);
		// Only a default chain is set here, with no per-mode override as in the fast preset.
		delay.setDefault(flow);
		
		handler.compounder = delay;
		probeProfile.pipeline = handler;
		
		return probeProfile;
	}
	
	
	public ProbeChannel probeFastSession(String sid) {
		// The preset id is sid, a dot, then Mode.DEFAULT. The slow builder relies on implicit
		// toString and gets the same shape.
		ProbePreset preset = buildFastMode(sid + "." + ProbePreset.Mode.DEFAULT.toString());
		SettingGroup t = preset.probeSettings;
		
		List<ProbePreset> pSets = new ArrayList<ProbePreset>();
		pSets.add(preset);
		
		ScanNode node = new Settings2.BuildInPaOption(true, false, pSets, false);
		ItemGroup sGroup = new ItemGroup();
		sGroup.putStream(t, ItemGroup.PresetKey.DEFAULT.toString());
		node.addChild(sGroup);
		// The channel's setting group wraps the built-in option, whose child group offers this
		// single preset under the DEFAULT key.
		SettingGroup cst = SettingGroup.of(node);
		
		ProbeChannel chain = new ProbeChannel(sid, cst, preset);
		
		return chain;
	}
	
	
	public ProbeChannel probeSlowSession(String sid) {
		ProbePreset preset = buildSlowMode(sid + "." + ProbePreset.Mode.DEFAULT);
		SettingGroup t = preset.probeSettings;
		List<ProbePreset> pSets = new ArrayList<ProbePreset>();
		pSets.add(preset);
		
		ScanNode node = new Settings2.BuildInPaOption(false, false, pSets, false);

		ItemGroup sGroup = new ItemGroup();
		sGroup.putStream(t, ItemGroup.PresetKey.DEFAULT.toString());
		node.addChild(sGroup);
		SettingGroup cst = SettingGroup.of(node);
		
		ProbeChannel chain = new ProbeChannel(sid, cst, preset);
		
		return chain;
	}
	
	
	// Gives +7 or -7 for flagged lines (bit 0x80) of kind 1 or 3, otherwise 0
	public static class ChannelGain implements GainCurve {

		@Override
		public float gainAt(int index, int user) {
			int flags = user;
			// The masked value is 0 or 128, so the test holds for any int with bit 7 set. Only the
			// low four bits choose the kind: 0x81 gives 7, 0x83 gives -7, and 0x82 or 0x01 gives
			// 0. index is ignored.
			if ((flags & 0x80) > 0) {
				int mode = flags & 0xf; 
				if (mode == 1) {
					return 7f;
				} else if (mode == 3) {
					return -7f;
				}
			}
			
			return 0f;
		}
	}
}
