package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi probe with two channels, a fast one on TRANS_A and a slow one on TRANS_B, each holding one
 * DEFAULT preset.
 */
public class WifiProbeLink extends ProbeBase {
	
	
	public WifiProbeLink(String iid) {

		// indexOf finds the first space. The channel character is the one right after it, and the
		// id takes everything from two characters after it; "AB C9xyz" gives variant 'C' and
		// id "UXLXYZ". With no space, lastPos is -1, so the reads start at index 0 and 2. If
		// fewer than two characters follow the space, substring throws
		// StringIndexOutOfBoundsException.
		int lastPos = iid.indexOf(" ");
		id = "UXL" + iid.substring(lastPos+3);
		id = id.toUpperCase();

		model = "UX-8L";
		
		variant = iid.charAt(lastPos+1);

		name = iid;

		// Ids take the form PROBE_WIFI.<id>.TRANS_A or TRANS_B, and each one also prefixes
		// that channel's preset id.
		String benId = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_A.toString();
		String hifiId = ProbeBase.ProbeType.PROBE_WIFI.toString() + "." + getId() + "." + ProbeChannel.TransportKind.TRANS_B.toString();

		ProbeChannel bcSess = probeFastSession(benId);
		ProbeChannel hfSess = probeSlowSession(hifiId);
		
		
		// The order matters because buildTree reads the fast channel at index 0 and the slow one
		// at index 1.
		channels = new ArrayList<>();
		channels.add(bcSess);
		channels.add(hfSess);
		
		// Must run after channels is filled and name is set, since buildTree reads both.
		tree = buildTree();
	}

	

	
	/**
	 * Builds the settings tree from the Wi-Fi module, the live option, then the transducer option.
	 * Its selector offers each channel's setting group under TRANS_A and TRANS_B. Throws if channels
	 * holds fewer than two entries.
	 */
	@Override
	public SettingGroup buildTree() {
		ScanNode dPSet = new Settings2.TransducerOption(false, true, channels, 0);
		ChannelSelector chSet = new ChannelSelector();
		dPSet.addChild(chSet);
		
		
		SettingGroup fastSet = channels.get(0).settings;
		SettingGroup slowSet = channels.get(1).settings;
		chSet.putStream(fastSet, ChannelSelector.ChannelType.TRANS_A.toString());
		chSet.putStream(slowSet, ChannelSelector.ChannelType.TRANS_B.toString());
		
		ScanNode liSet = new Settings2.LiveOption(true, true, false);
		
		ScanNode wipSet = new WifiChannels.WifiModule(true, false, ConfigNode.WifiModule.WIFI_MODUAL_3235.toString(), ProbeBase.probeTag(this.name));
		
		
		return SettingGroup.of(wipSet, liSet, dPSet);
	}
	

	
	/**
	 * Each session gets its tree from a fresh buildTree call rather than the tree field, and a
	 * config whose gain curve is ChannelGain.
	 */
	@Override
	public BaseDevice createConnection(Transport trans) {
		ScanSession sess = new ScanSession(trans);
		sess.setNodeTree(NodeRegistry.fromTree(buildTree()));
		ConfigHolder requestor = ConfigHolder.create();
		requestor.gainCurve = new ChannelGain();
		sess.setDataHandler(requestor);
		sess.setState(this);
		return sess;
	}
	
	@Override
	public Transport createTransport() {
		return new ProbeConnection2();
	}


	/**
	 * Preset for the fast channel: 192 lines of 512 samples at sampleRate 100000, with general, gain,
	 * band and buffer parameters all enabled.
	 */
	public ProbePreset buildFastMode(String pid) {
		ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
		general.sampleRate = 100000;
		
		// The angle comes from 14.4 and does not depend on the 19.2 stored as frequency, so
		// changing one leaves the other alone.
		float frq = 14.4f * 1.0f;
		general.angle = AngleMath.computeAngle(frq);
		general.enabled = true;
		general.txFrequency = 19.2f;
		general.width = 192;
		general.height = 512;
		general.gains[0] = 40000000.f;
		general.gains[1] = 20000000.f;
		general.gains[2] = 13333333.f;
		general.gains[3] = 10000000.f;
		general.delays[0] = 502;
		general.delays[1] = 502;
		general.delays[2] = 502;
		general.delays[3] = 502;
		general.scales[0] = 10.f;
		general.scales[1] = 20.f;
		general.scales[2] = 30.f;
		general.scales[3] = 40.f;
		general.clockHz = 80000000.f;
		general.ratios[0] = 2;
		general.ratios[1] = 4;
		general.ratios[2] = 6;
		general.ratios[3] = 8;
		
		TableBuilder tb = new TableBuilder(5);
		general.grayMap = tb.build();
		
		
		ProfileBuilder.GainParams gains = new ProfileBuilder.GainParams();
		gains.startIndex = 0;
		gains.endIndex = 1;
		gains.primaryTable[0][0] = 3.f;
		gains.primaryTable[1][0] = 6.f;
		gains.primaryTable[2][0] = 12.f;
		gains.primaryTable[3][0] = 20.f;
		gains.tableCount = 1;
		gains.secondaryTable[0][0] = 3.f;
		gains.secondaryTable[1][0] = 6.f;
		gains.secondaryTable[2][0] = 12.f;
		gains.secondaryTable[3][0] = 20.f;
		gains.harmonicLow = 16.f;
		gains.harmonicHigh = 20.f;
		gains.variant = 3;
		gains.variantValues[0] = 0;
		gains.variantValues[1] = 7;
		gains.variantValues[2] = -7;
		

		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 3.f;
		bands.levels[1] = 6.f;
		bands.levels[2] = 12.f;
		bands.levels[3] = 20.f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		// Half the sample count, 512 / 2 = 256.
		bands.midHeight = general.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 1600;
		bands.frequencies[1] = 3200;
		bands.frequencies[2] = 4000;
		bands.frequencies[3] = 6400;
		bands.ratio = 10.f;
		bands.ratioChoiceCount = 4;
		bands.ratioChoices[0] = 13.f;
		bands.ratioChoices[1] = 10.f;
		bands.ratioChoices[2] = 10.f;
		bands.ratioChoices[3] = 10.f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 3;
		bands.thresholds[1] = 6;
		bands.thresholds[2] = 12;
		bands.thresholds[3] = 20;
		bands.bandCount = 8;
		bands.bandFrequencies[0] = 1250;
		bands.bandFrequencies[1] = 2000;
		bands.bandFrequencies[2] = 3200;
		bands.bandFrequencies[3] = 4000;
		bands.bandFrequencies[4] = 2500;
		bands.bandFrequencies[5] = 4000;
		bands.bandFrequencies[6] = 6400;
		bands.bandFrequencies[7] = 8000;
		bands.bandDivider = 8;
		bands.gainScale = 10.f;
		bands.gainCount = 4;
		bands.weights[0] = 13.f;
		bands.weights[1] = 10.f;
		bands.weights[2] = 10.f;
		bands.weights[3] = 10.f;
		bands.weightCount = 5;
		bands.angles[0] = 0;
		bands.angles[1] = 7;
		bands.angles[2] = 12;
		bands.angles[3] = -7;
		bands.angles[4] = -12;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		

		ProfileBuilder.BufferParams buffer = new ProfileBuilder.BufferParams();
		buffer.a = 192;
		buffer.b = 192;
		buffer.c = 32;
		buffer.d = 192;
		buffer.e = 32;
	
		ProfileBuilder pb = new PageFactory();
		pb.core = general;
		pb.flagB = true;
		pb.shortSettings = gains;
		pb.simpleMode = true;
		pb.longSettings = bands;
		pb.fullMode = true;
		pb.extraSettings = buffer;
		pb.omitBase = true;
		ProbePreset probeProfile = pb.createPage(pid);
		
		// Switch on the flag setting that owns the compound option
		ScanNode comps = probeProfile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		// Skipped when the preset has no compound setting or that setting has no parent. The cast
		// expects the parent to be a FlagArraySetting.
		if (comps != null && comps.getParent() != null) {
			SettingTypes.FlagArraySetting props = (SettingTypes.FlagArraySetting)comps.getParent();
			props.setActive(true);
		}
		
		
		ImageProcessor handler = new ImageProcessor();
		ModeTable h = new ModeTable();
		
		// B and BM use the B buffer size with no overlap, while BC, BP and BD use 32. That 32 is a
		// literal equal to buffer.c and buffer.e but not read from them, so editing one
		// does not change the other.
		h.addMode(ConfigNode.ImagingMode.MODE_B.toString(), 
				general.height, buffer.a, 0);
		h.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), 
				general.height, buffer.a, 0);
		h.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), 
				general.height, buffer.b, 32);
		h.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), 
				general.height, buffer.b, 32);
		h.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), 
				general.height, buffer.d, 32);
		
		handler.source = h;

		CaptureOptions opts1 = new CaptureOptions();
		opts1.rows = 2;
		opts1.cols = 2;
		opts1.configure(false, -1);
		opts1.enabled = false;

		handler.sink = FilterAdapter.of(opts1);
		handler.camera = LensProcessor.of(opts1);
		handler.output = new FrameSplitter();
		handler.filter = new ControlPacketBuilder();
		handler.scanConverter = new DelayScheduler(1);
		
		
		BeaconSet delay = new BeaconSet();
		
		// One entry per gain, divided in double and then narrowed: 770000 / 40000000 = 0.01925 up
		// to 770000 / 10000000 = 0.077. Only the first four gains are read.
		float[] minDm = new float[4];
		float ratio = 770000.0f;
		for (int i = 0; i < 4; i++) {
			minDm[i] = (float)(ratio / (double)general.gains[i]);
		}
		// flow serves every mode by default. flowB is sized by buffer.a rather than width and
		// replaces flow for B and BM; both sizes are 192 here.
		FilterChain flow = new FilterChain(general.width, general.height, 
				general.sampleRate, general.angle, 7.f, minDm, 1.f);
		FilterChain flowB = new FilterChain(buffer.a, general.height, 
				general.sampleRate, general.angle, 7.f, minDm, 1.f);
		delay.add(flow);
		delay.put(flowB, ConfigNode.ImagingMode.MODE_B.toString());
		delay.put(flowB, ConfigNode.ImagingMode.MODE_BM.toString());
		
		handler.compounder = delay;
		probeProfile.pipeline = handler;
		
		return probeProfile;
	}

	
	
	/**
	 * Preset for the slow channel. Unlike the fast one, it sets no buffer parameters and no band
	 * ratioChoiceCount, ratioChoices, gainCount or weights. Frequency and angle both come from frq
	 * here.
	 */
	public ProbePreset buildSlowMode(String pid) {
		
		ProfileBuilder.GeneralSettings general = new ProfileBuilder.GeneralSettings();
		general.sampleRate = 100000;
	
		float frq = 31.68f * 1.0f;
		general.angle = AngleMath.computeAngle(frq);
		general.enabled = true;
		general.txFrequency = frq;
		general.width = 192;
		general.height = 512;
		general.gains[0] = 20000000.f;
		general.gains[1] = 10000000.f;
		general.gains[2] = 6666666.5f;
		general.gains[3] = 4000000.f;
		general.delays[0] = 502;
		general.delays[1] = 502;
		general.delays[2] = 502;
		general.delays[3] = 502;
		general.scales[0] = 20.f;
		general.scales[1] = 40.f;
		general.scales[2] = 60.f;
		general.scales[3] = 100.f;
		general.clockHz = 40000000.f;
		general.ratios[0] = 2;
		general.ratios[1] = 4;
		general.ratios[2] = 6;
		general.ratios[3] = 10;
		
		TableBuilder tb = new TableBuilder(5);
		general.grayMap = tb.build();
		
		
		ProfileBuilder.GainParams gains = new ProfileBuilder.GainParams();
		gains.startIndex = 0;
		gains.endIndex = 1;
		gains.primaryTable[0][0] = 6.f;
		gains.primaryTable[1][0] = 10.f;
		gains.primaryTable[2][0] = 20.f;
		gains.primaryTable[3][0] = 30.f;
		gains.tableCount = 2;
		gains.secondaryTable[0][0] = 6.f;
		gains.secondaryTable[1][0] = 10.f;
		gains.secondaryTable[2][0] = 20.f;
		gains.secondaryTable[3][0] = 30.f;
		gains.harmonicLow = 7.5f;
		gains.harmonicHigh = 10.f;
		gains.variant = 3;
		gains.variantValues[0] = 0;
		gains.variantValues[1] = 7;
		gains.variantValues[2] = -7;

		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 10.f;
		bands.levels[1] = 15.f;
		bands.levels[2] = 25.f;
		bands.levels[3] = 35.f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 5.f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 10;
		bands.thresholds[1] = 15;
		bands.thresholds[2] = 25;
		bands.thresholds[3] = 35;
		bands.bandCount = 8;
		bands.bandFrequencies[0] = 1250;
		bands.bandFrequencies[1] = 2000;
		bands.bandFrequencies[2] = 3200;
		bands.bandFrequencies[3] = 4000;
		bands.bandFrequencies[4] = 2500;
		bands.bandFrequencies[5] = 4000;
		bands.bandFrequencies[6] = 6400;
		bands.bandFrequencies[7] = 8000;
		bands.bandDivider = 8;
		bands.gainScale = 5.f;
		bands.weightCount = 5;
		bands.angles[0] = 0;
		bands.angles[1] = 7;
		bands.angles[2] = 12;
		bands.angles[3] = -7;
		bands.angles[4] = -12;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		
		ProfileBuilder pb = new PageFactory();
		pb.core = general;
		pb.flagB = true;
		pb.shortSettings = gains;
		pb.simpleMode = true;
		pb.longSettings = bands;
		pb.fullMode = true;
		ProbePreset probeProfile = pb.createPage(pid);

		// Switch on the flag setting that owns the compound option
		ScanNode comps = probeProfile.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if (comps != null && comps.getParent() != null) {
			SettingTypes.FlagArraySetting props = (SettingTypes.FlagArraySetting)comps.getParent();
			props.setActive(true);
		}

		ImageProcessor handler = new ImageProcessor();
		// Built from height, width and 32: B and BM carry the lines only, BC, BP and BD 32 more rows.
		ModeTable h = 
			ModeTable.create(general.height, general.width, 32);
		
		handler.source = h;

		CaptureOptions opts1 = new CaptureOptions();
		opts1.cols = 2;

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
			minDm[i] = (float)(ratio / (double)general.gains[i]);
		}
		FilterChain flow = new FilterChain(general.width, general.height, 
				general.sampleRate, general.angle, 7.f, minDm, 1.f);
		// Only a default chain is set here, with no per-mode override as in the fast preset.
		delay.add(flow);
		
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
