package wifi.probe;

import java.util.ArrayList;
import java.util.List;

import timing.DelayScheduler;

public class WifiProbeSession extends ProbeBase
{
	public WifiProbeSession(String xName)
	{
		// xName is split at its first space only. With no space, indexOf returns -1, so the code
		// takes the whole name and the kind substring below throws
		// StringIndexOutOfBoundsException. A trailing space makes the suffix charAt throw for the
		// same reason. For "Model c5" the code becomes "WLPC5", the kind "Model" and the suffix
		// 'c'. For "A B C" the code keeps the inner space, as "WLPB C".
		int findPos = xName.indexOf(" ");
		code = "WLP" + xName.substring(findPos + 1);
		code = code.toUpperCase();
		kind = xName.substring(0, findPos);
		suffix = xName.charAt(findPos + 1);
		description = xName;
		buildChannels();
		ProbeType probeWifi = ProbeType.PROBE_WIFI;
		// Each key joins the probe type, a model tag and a TransportKind with dots. The key is
		// handed to the channel builder and on to ProbeChannel as its name. buildGraph registers a
		// channel under the text after the last dot of getName(). So while getName returns this
		// key, that text is the TransportKind, and a dot inside the kind string would cut it
		// short.
		String keyA = probeWifi + ".SS-6C." + ProbeChannel.TransportKind.TRANS_A.toString();
		String keyB = probeWifi + ".SL-6C." + ProbeChannel.TransportKind.TRANS_B.toString();
		String keyC = probeWifi + ".L25." + ProbeChannel.TransportKind.TRANS_C.toString();
		String keyD = probeWifi + ".R10." + ProbeChannel.TransportKind.TRANS_D.toString();
		String keyE = probeWifi + ".P42." + ProbeChannel.TransportKind.TRANS_E.toString();
		String keyF = probeWifi + ".EL84." + ProbeChannel.TransportKind.TRANS_F.toString();
		String keyG = probeWifi + ".R20." + ProbeChannel.TransportKind.TRANS_G.toString();
		String keyH = probeWifi + ".PA." + ProbeChannel.TransportKind.TRANS_H.toString();
		ProbeChannel channelA = buildSs6cChannel(keyA);
		ProbeChannel channelB = buildSl6cChannel(keyB);
		ProbeChannel channelC = buildL25Channel(keyC);
		ProbeChannel channelD = buildR10Channel(keyD);
		ProbeChannel channelE = buildP42Channel(keyE);
		ProbeChannel channelF = buildEl84Channel(keyF);
		ProbeChannel channelG = buildR20Channel(keyG);
		ProbeChannel channelH = buildPaChannel(keyH);
		// This assignment replaces whatever list buildChannels left in channels, so the eight
		// channels added below are the only ones it holds. List order fixes the channel indices:
		// getChannel(0) is the SS-6C channel and getChannel(7) the PA channel. buildGraph also
		// registers channels in this order, so reordering these adds shifts every index.
		channels = new ArrayList<ProbeChannel>();
		channels.add(channelA);
		channels.add(channelB);
		channels.add(channelC);
		channels.add(channelD);
		channels.add(channelE);
		channels.add(channelF);
		channels.add(channelG);
		channels.add(channelH);
	}
	/**
	 * Builds a mode-0 preset from a 38.4 radius, with frequencies from 20000000 down to 4000000
	 * and a compounder for MODE_B.
	 */
	public ProbePreset createDefaultPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		general1.radius = 38.4f;
		// computeAngle reads radius, so radius must be assigned first. Moving this line above it
		// would pass the field's initial value instead.
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		// Only the first lowCount entries of each row are filled, so with 2 each of the four rows
		// holds a pair. The high table follows highCount the same way.
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 15.0f;
		gain1.lowTable[1][0] = 9.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 12.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 30.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 4.0f;
		gain1.highTable[0][1] = 9.0f;
		gain1.highTable[1][0] = 9.0f;
		gain1.highTable[1][1] = 15.0f;
		gain1.highTable[2][0] = 9.0f;
		gain1.highTable[2][1] = 20.0f;
		gain1.highTable[3][0] = 12.0f;
		gain1.highTable[3][1] = 25.0f;
		gain1.lowDb = 7.5f;
		gain1.highDb = 10.0f;
		// stepCount matches the three steps entries set below. offsetCount, altCount and
		// weightCount follow the same count-then-entries pattern.
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 6.0f;
		bands.bandLimits[1] = 12.0f;
		bands.bandLimits[2] = 20.0f;
		bands.bandLimits[3] = 25.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		// This reads samples, so it has to follow that assignment; 512 / 2 gives 256.
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		// channels equals the number of cutoffs entries set, which is four here and eight in the
		// EL84, L25 and R10 presets.
		bands.channels = 4;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 6.6666665f;
		bands.gateLen = 16;
		bands.offsetCount = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.spanCount = 4;
		// spanLimits repeat bandLimits value for value in every preset of this class.
		bands.spanLimits[0] = 6.0f;
		bands.spanLimits[1] = 12.0f;
		bands.spanLimits[2] = 20.0f;
		bands.spanLimits[3] = 25.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		// binScale gets the same value as threshold in every preset of this class.
		bands.binScale = 6.6666665f;
		bands.altCount = 5;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = 12;
		bands.altOffsets[3] = -7;
		bands.altOffsets[4] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 128;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		// The B and BM rows use lines (128), the same value as buffers.sizeA that the compounder's
		// MODE_B entry receives below. BC, BP and BD pass 32 as the last argument.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, general1.lines, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, general1.lines, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		// active is assigned after configure, so this value stands whatever configure itself sets.
		filter1.active = false;
		// The sink and the camera are both built from the same filter1 instance.
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// The result is 770000 divided by the frequency in hertz: 20000000 gives 0.0385 and
			// 4000000 gives 0.1925. The division runs in double before the narrowing cast, so a
			// zero frequency would give Infinity rather than throw. The loop bound of 4 matches
			// the four frequencies set above.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		// The base and the MODE_B entry share range, angle, delays and the 7.0 and 1.0 arguments.
		// The MODE_B entry differs only in taking buffers.sizeA where the base takes lines.
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createR20Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 20.0f;
		general1.angle = 1.7627825f;
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		// Every frequency here is maxFrequency divided by taps at the same index, and every level
		// is ten times that tap. For example, 40000000 / 9 = 4444444.5 goes with level 90, and
		// 40000000 / 24 ≈ 1666666.6 goes with level 240.
		general1.frequencies[0] = 4.4444445E06f;
		general1.frequencies[1] = 2.8571428E06f;
		general1.frequencies[2] = 2.1052632E06f;
		general1.frequencies[3] = 1.6666666E06f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 90.0f;
		general1.levels[1] = 140.0f;
		general1.levels[2] = 190.0f;
		general1.levels[3] = 240.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 9;
		general1.taps[1] = 14;
		general1.taps[2] = 19;
		general1.taps[3] = 24;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		// With lowCount 1, only column 0 of each row is set; highCount below works the same way.
		gain1.lowCount = 1;
		gain1.lowTable[0][0] = 20.0f;
		gain1.lowTable[1][0] = 60.0f;
		gain1.lowTable[2][0] = 100.0f;
		gain1.lowTable[3][0] = 140.0f;
		gain1.highCount = 1;
		gain1.highTable[0][0] = 20.0f;
		gain1.highTable[1][0] = 60.0f;
		gain1.highTable[2][0] = 100.0f;
		gain1.highTable[3][0] = 140.0f;
		gain1.lowDb = 3.3f;
		gain1.highDb = 4.0f;
		gain1.stepCount = 1;
		gain1.steps[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 20.0f;
		bands.bandLimits[1] = 60.0f;
		bands.bandLimits[2] = 100.0f;
		bands.bandLimits[3] = 140.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 800;
		bands.cutoffs[1] = 1250;
		bands.cutoffs[2] = 1600;
		bands.cutoffs[3] = 2500;
		bands.threshold = 2.5f;
		bands.gateLen = 16;
		bands.offsetCount = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 12;
		bands.offsets[2] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 20.0f;
		bands.spanLimits[1] = 60.0f;
		bands.spanLimits[2] = 100.0f;
		bands.spanLimits[3] = 140.0f;
		bands.spanBins = 4;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 1600;
		bands.binEdges[2] = 2000;
		bands.binEdges[3] = 2500;
		bands.binCount = 8;
		bands.binScale = 2.5f;
		bands.altCount = 3;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 12;
		bands.altOffsets[2] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		// The band parameters still reach the factory, since bandEnabled is true, but with enabled
		// and smoothing off. createPaPreset does the same.
		bands.enabled = false;
		bands.smoothing = false;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 128;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		// The COMPOUND setting exists only in the page that createPage returns, so it can be
		// switched off only after that call. instanceof is false for a missing entry (null) or for
		// any other setting type, and the page is then left as built.
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// With frequency = 40000000 / taps, each delay works out to 0.01925 × taps: 9 gives
			// 0.17325 and 24 gives 0.462.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Differs from createDefaultPreset only in dynamic being true and in the B and BM rows naming
	 * 128 directly instead of lines, which holds the same value.
	 */
	public ProbePreset createDynamicPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		general1.radius = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = true;
		general1.lines = 128;
		general1.samples = 512;
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 15.0f;
		gain1.lowTable[1][0] = 9.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 12.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 30.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 4.0f;
		gain1.highTable[0][1] = 9.0f;
		gain1.highTable[1][0] = 9.0f;
		gain1.highTable[1][1] = 15.0f;
		gain1.highTable[2][0] = 9.0f;
		gain1.highTable[2][1] = 20.0f;
		gain1.highTable[3][0] = 12.0f;
		gain1.highTable[3][1] = 25.0f;
		gain1.lowDb = 7.5f;
		gain1.highDb = 10.0f;
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 6.0f;
		bands.bandLimits[1] = 12.0f;
		bands.bandLimits[2] = 20.0f;
		bands.bandLimits[3] = 25.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 6.6666665f;
		bands.gateLen = 16;
		bands.offsetCount = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 6.0f;
		bands.spanLimits[1] = 12.0f;
		bands.spanLimits[2] = 20.0f;
		bands.spanLimits[3] = 25.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 6.6666665f;
		bands.altCount = 5;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = 12;
		bands.altOffsets[3] = -7;
		bands.altOffsets[4] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 128;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Differs from createDynamicPreset only in buffers.sizeA and the B and BM rows being 256
	 * instead of 128.
	 */
	public ProbePreset createSl6cPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		general1.radius = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = true;
		general1.lines = 128;
		general1.samples = 512;
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 15.0f;
		gain1.lowTable[1][0] = 9.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 12.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 30.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 4.0f;
		gain1.highTable[0][1] = 9.0f;
		gain1.highTable[1][0] = 9.0f;
		gain1.highTable[1][1] = 15.0f;
		gain1.highTable[2][0] = 9.0f;
		gain1.highTable[2][1] = 20.0f;
		gain1.highTable[3][0] = 12.0f;
		gain1.highTable[3][1] = 25.0f;
		gain1.lowDb = 7.5f;
		gain1.highDb = 10.0f;
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 6.0f;
		bands.bandLimits[1] = 12.0f;
		bands.bandLimits[2] = 20.0f;
		bands.bandLimits[3] = 25.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 6.6666665f;
		bands.gateLen = 16;
		bands.offsetCount = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 6.0f;
		bands.spanLimits[1] = 12.0f;
		bands.spanLimits[2] = 20.0f;
		bands.spanLimits[3] = 25.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 6.6666665f;
		bands.altCount = 5;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = 12;
		bands.altOffsets[3] = -7;
		bands.altOffsets[4] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 256;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		// The B and BM rows use 256, matching buffers.sizeA passed to the compounder's MODE_B
		// entry. The other three modes keep lines (128) and 32.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Wraps one preset in a BuildInPaOption node whose single child group holds that preset's
	 * settings under the DEFAULT key. The channel is named by xCode, and the preset by xCode plus
	 * ".DEFAULT"-style mode suffix.
	 */
	public ProbeChannel buildEl84Channel(String xCode)
	{
		// String concatenation calls toString on the enum implicitly, so this name is identical to
		// the explicit toString form used in the other builders.
		String name = xCode + "." + ProbePreset.Mode.DEFAULT;
		ProbePreset page = createEl84Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildL25Channel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createL25Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildP42Channel(String xCode)
	{
		// Same implicit enum toString as in buildEl84Channel; the resulting name matches the other
		// builders.
		String name = xCode + "." + ProbePreset.Mode.DEFAULT;
		ProbePreset page = createP42Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildR10Channel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createR10Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildDefaultChannel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createDefaultPreset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildR20Channel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createR20Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	public ProbeChannel buildSl6cChannel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createSl6cPreset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	/**
	 * Builds the only channel with two presets: page1 under the DEFAULT key and the PA preset
	 * page2 under BUILD_IN_PA. Only page1 goes into the profiles list given to BuildInPaOption,
	 * while the ItemGroup and the ProbeChannel receive both.
	 */
	public ProbeChannel buildSs6cChannel(String xCode)
	{
		String name1 = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		String name2 = xCode + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
		ProbePreset page1 = createSs6cPreset(name1);
		ProbePreset page2 = createPaPreset(name2);
		SettingGroup settings1 = page1.probeSettings;
		SettingGroup settings2 = page2.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page1);
		// The first flag is true here and in buildPaChannel, and false in every other channel
		// builder.
		ScanNode settings3 = new Settings2.BuildInPaOption(true, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		group.putStream(settings2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
		settings3.addChild(group);
		SettingGroup select = SettingGroup.of(settings3);
		ProbeChannel result = new ProbeChannel(xCode, select, page1, page2);
		return result;
	}
	public ProbeChannel buildPaChannel(String xCode)
	{
		String name = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		ProbePreset page = createPaPreset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		ScanNode settings2 = new Settings2.BuildInPaOption(true, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	@Override
	public SettingGroup buildGraph()
	{
		// graph stays null when channels is null or empty. createController passes that null
		// straight to NodeRegistry.from.
		SettingGroup graph = null;
		if((channels != null) && (channels.size() > 0))
		{
			// The selector receives the full channel list and -1. channelSelection is attached as
			// its child before any channel is added to it.
			ScanNode imageUnit = new ImageUnitSelector(true, true, channels, -1);
			ChannelSelector channelSelection = new ChannelSelector();
			imageUnit.addChild(channelSelection);
			for(int i = 0; i < channels.size(); i++)
			{
				ProbeChannel aChannel = channels.get(i);
				String nameUseInCommunication = aChannel.getName();
				// lastIndexOf returns -1 for a name without a dot, and substring(0) then keeps the
				// whole name. Otherwise only the part after the final dot is passed to putStream.
				int indexDot = nameUseInCommunication.lastIndexOf(".");
				nameUseInCommunication = nameUseInCommunication.substring(indexDot + 1);
				channelSelection.putStream(aChannel.settings, nameUseInCommunication);
			}
			// The root group holds the notifying flag first and the image unit second.
			ScanNode notifying = new ModeStates.NotifyingFlag(true, true, false);
			graph = SettingGroup.of(notifying, imageUnit);
		}
		return graph;
	}
	@Override
	public ProbeController createController(ProbeLink link)
	{
		SessionController controller = new SessionController(link);
		// buildGraph runs again on every call, so each controller gets new selector nodes. Those
		// nodes wrap the same channel settings objects held in channels.
		controller.setSettingTree(NodeRegistry.from(buildGraph()));
		DisplayConfig config = DisplayConfigs.createDefault();
		config.renderer = new Renderers.DefaultRenderer();
		controller.setDisplayConfig(config);
		// session is set last, after the setting tree and display config.
		controller.session = this;
		return controller;
	}
	@Override
	public ProbeLink createLink()
	{
		// Each call returns a new link with its own LinkProtocol instance.
		WifiProbeLink link = new WifiProbeLink();
		link.setProtocol(new LinkProtocol());
		return link;
	}
	@Override
	public ProbeChannel getChannel(int index)
	{
		// Valid indices run from 0 to size() - 1, which is 0 to 7 with the constructor's eight
		// channels. Anything else, including negatives, returns null instead of throwing.
		if(index < channels.size() && index >= 0)
		{
			return channels.get(index);
		}
		return null;
	}
	public ProbePreset createSs6cPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 60.0f;
		general1.angle = 1.0471976f;
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		// Each frequency is maxFrequency divided by taps at the same index, and each level is ten
		// times that tap. 40000000 / 16 = 2500000 goes with level 160, and 40000000 / 30 ≈
		// 1333333.4 goes with level 300.
		general1.frequencies[0] = 4.4444445E06f;
		general1.frequencies[1] = 2500000.0f;
		general1.frequencies[2] = 1.6666666E06f;
		general1.frequencies[3] = 1.3333334E06f;
		general1.pulseCounts[0] = 512;
		general1.pulseCounts[1] = 512;
		general1.pulseCounts[2] = 512;
		general1.pulseCounts[3] = 512;
		general1.levels[0] = 90.0f;
		general1.levels[1] = 160.0f;
		general1.levels[2] = 240.0f;
		general1.levels[3] = 300.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 9;
		general1.taps[1] = 16;
		general1.taps[2] = 24;
		general1.taps[3] = 30;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		// Gain mode 1 with no stepCount or steps assigned, so those fields keep their GainParams
		// initial values. createPaPreset does the same.
		gain1.mode = 1;
		gain1.lowCount = 1;
		gain1.lowTable[0][0] = 20.0f;
		gain1.lowTable[1][0] = 60.0f;
		gain1.lowTable[2][0] = 100.0f;
		gain1.lowTable[3][0] = 140.0f;
		gain1.highCount = 1;
		gain1.highTable[0][0] = 20.0f;
		gain1.highTable[1][0] = 60.0f;
		gain1.highTable[2][0] = 100.0f;
		gain1.highTable[3][0] = 140.0f;
		gain1.lowDb = 3.2f;
		gain1.highDb = 5.0f;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 1;
		bands.bandCount = 4;
		bands.bandLimits[0] = 20.0f;
		bands.bandLimits[1] = 60.0f;
		bands.bandLimits[2] = 100.0f;
		bands.bandLimits[3] = 140.0f;
		bands.windowA = 20;
		bands.windowB = 16;
		// Multiplication happens before the integer division: 512 * 2 = 1024, and 1024 / 5
		// truncates 204.8 to 204. samples must already be assigned, since its value is read here.
		bands.halfSize = general1.samples * 2 / 5;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 800;
		bands.cutoffs[1] = 1250;
		bands.cutoffs[2] = 1600;
		bands.cutoffs[3] = 2500;
		bands.threshold = 2.5f;
		bands.gateLen = 16;
		bands.offsetCount = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 12;
		bands.offsets[2] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 20.0f;
		bands.spanLimits[1] = 60.0f;
		bands.spanLimits[2] = 100.0f;
		bands.spanLimits[3] = 140.0f;
		bands.spanBins = 4;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 1600;
		bands.binEdges[2] = 2000;
		bands.binEdges[3] = 2500;
		bands.binCount = 8;
		bands.binScale = 2.500f;
		bands.altCount = 3;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 12;
		bands.altOffsets[2] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		// Only general, gain and band parameters reach the factory; no BufferParams object is
		// built for this preset.
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		// A single buffer from SampleBuffer.create takes the place of the per-mode table the other
		// presets build. It uses samples by lines with 32 as the last argument.
		SampleBuffer bufferMode = SampleBuffer.create(general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		// rate is not assigned in this preset, so it keeps whatever value CaptureOptions starts
		// with.
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		// The scheduler gets 0 here and no compounderFactory is attached. createPaPreset is the
		// only other preset built this way, while every preset that attaches a CompoundFactory
		// passes 1.
		processor.scanConverter = new DelayScheduler(0);
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createEl84Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		general1.radius = 64.0f;
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = true;
		general1.lines = 128;
		general1.samples = 512;
		// Each frequency is maxFrequency divided by taps at the same index, and each level is ten
		// times that tap. For example, 40000000 / 4 = 10000000 goes with level 40, and 40000000 /
		// 10 = 4000000 goes with level 100.
		general1.frequencies[0] = 10000000.0f;
		general1.frequencies[1] = 6.6666665E06f;
		general1.frequencies[2] = 5000000.0f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 40.0f;
		general1.levels[1] = 60.0f;
		general1.levels[2] = 80.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 4;
		general1.taps[1] = 6;
		general1.taps[2] = 8;
		general1.taps[3] = 10;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 10.0f;
		gain1.lowTable[0][1] = 20.0f;
		gain1.lowTable[1][0] = 10.0f;
		gain1.lowTable[1][1] = 30.0f;
		gain1.lowTable[2][0] = 15.0f;
		gain1.lowTable[2][1] = 40.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 50.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 10.0f;
		gain1.highTable[0][1] = 20.0f;
		gain1.highTable[1][0] = 10.0f;
		gain1.highTable[1][1] = 30.0f;
		gain1.highTable[2][0] = 15.0f;
		gain1.highTable[2][1] = 40.0f;
		gain1.highTable[3][0] = 15.0f;
		gain1.highTable[3][1] = 50.0f;
		gain1.lowDb = 6.5f;
		gain1.highDb = 8.0f;
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 10.0f;
		bands.bandLimits[1] = 20.0f;
		bands.bandLimits[2] = 30.0f;
		bands.bandLimits[3] = 50.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 8;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 1600;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.cutoffs[4] = 2500;
		bands.cutoffs[5] = 3200;
		bands.cutoffs[6] = 4000;
		bands.cutoffs[7] = 6400;
		bands.threshold = 5.0f;
		bands.gateLen = 16;
		bands.offsetCount = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = -7;
		bands.spanCount = 4;
		bands.spanLimits[0] = 10.0f;
		bands.spanLimits[1] = 20.0f;
		bands.spanLimits[2] = 30.0f;
		bands.spanLimits[3] = 50.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 5.0f;
		bands.altCount = 3;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = -7;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 256;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// Delays run from 770000 / 10000000 = 0.077 up to 770000 / 4000000 = 0.1925.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createL25Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		// A 25.6 radius here, against 38.4 in the default and 64 in createEl84Preset. The angle
		// follows from it through computeAngle.
		general1.radius = 25.6f;
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = true;
		general1.lines = 128;
		general1.samples = 512;
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		// Low and high tables hold identical pairs in this preset.
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 12.0f;
		gain1.lowTable[1][0] = 12.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 12.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 30.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 6.0f;
		gain1.highTable[0][1] = 12.0f;
		gain1.highTable[1][0] = 12.0f;
		gain1.highTable[1][1] = 20.0f;
		gain1.highTable[2][0] = 12.0f;
		gain1.highTable[2][1] = 25.0f;
		gain1.highTable[3][0] = 15.0f;
		gain1.highTable[3][1] = 30.0f;
		gain1.lowDb = 10.0f;
		gain1.highDb = 13.2f;
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 9.0f;
		bands.bandLimits[1] = 15.0f;
		bands.bandLimits[2] = 25.0f;
		bands.bandLimits[3] = 30.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 8;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 1600;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.cutoffs[4] = 2500;
		bands.cutoffs[5] = 3200;
		bands.cutoffs[6] = 4000;
		bands.cutoffs[7] = 6400;
		bands.threshold = 8.0f;
		bands.gateLen = 16;
		bands.offsetCount = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 9.0f;
		bands.spanLimits[1] = 15.0f;
		bands.spanLimits[2] = 25.0f;
		bands.spanLimits[3] = 30.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 8.0f;
		bands.altCount = 5;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = 12;
		bands.altOffsets[3] = -7;
		bands.altOffsets[4] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 256;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		// Same delay range as the default preset: 0.0385 at 20000000 Hz to 0.1925 at 4000000 Hz.
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createP42Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		// range is 0 here, with a fixed angle and no radius, as in createPaPreset. The compounder
		// below still receives that 0 range.
		general1.range = 0.0f;
		general1.angle = 1.3962634f;
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		// Each frequency is maxFrequency divided by taps at the same index, and each level is ten
		// times that tap. 40000000 / 14 ≈ 2857142.8 goes with level 140, and 40000000 / 20 =
		// 2000000 goes with level 200.
		general1.frequencies[0] = 4.4444445E06f;
		general1.frequencies[1] = 2.8571428E06f;
		general1.frequencies[2] = 2500000.0f;
		general1.frequencies[3] = 2000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 90.0f;
		general1.levels[1] = 140.0f;
		general1.levels[2] = 160.0f;
		general1.levels[3] = 200.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 9;
		general1.taps[1] = 14;
		general1.taps[2] = 16;
		general1.taps[3] = 20;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 1;
		gain1.lowTable[0][0] = 50.0f;
		gain1.lowTable[1][0] = 50.0f;
		gain1.lowTable[2][0] = 80.0f;
		gain1.lowTable[3][0] = 80.0f;
		gain1.highCount = 1;
		gain1.highTable[0][0] = 50.0f;
		gain1.highTable[1][0] = 50.0f;
		gain1.highTable[2][0] = 80.0f;
		gain1.highTable[3][0] = 80.0f;
		gain1.lowDb = 3.3f;
		gain1.highDb = 3.6f;
		gain1.stepCount = 1;
		gain1.steps[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 50.0f;
		bands.bandLimits[1] = 50.0f;
		bands.bandLimits[2] = 80.0f;
		bands.bandLimits[3] = 80.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 800;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 2.5f;
		bands.gateLen = 16;
		bands.offsetCount = 1;
		bands.offsets[0] = 0;
		bands.spanCount = 4;
		bands.spanLimits[0] = 50.0f;
		bands.spanLimits[1] = 50.0f;
		bands.spanLimits[2] = 80.0f;
		bands.spanLimits[3] = 80.0f;
		bands.spanBins = 4;
		bands.binEdges[0] = 1600;
		bands.binEdges[1] = 2500;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binCount = 8;
		bands.binScale = 2.5f;
		bands.altCount = 1;
		bands.altOffsets[0] = 0;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 128;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		// The COMPOUND setting is switched off only after createPage has built it. A missing or
		// differently typed entry fails the instanceof test and is skipped.
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		// This preset and createPaPreset are the only ones that configure the filter with true and
		// 48 and leave it active. All the others use false, -1 and inactive.
		filter1.configure(true, 48);
		filter1.active = true;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// Delays run from 0.17325 at 4444444.5 Hz to 770000 / 2000000 = 0.385.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createR10Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 10.0f;
		general1.angle = 2.6354473f;
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		// Each frequency is maxFrequency divided by taps at the same index, and each level is ten
		// times that tap. 40000000 / 2 = 20000000 goes with level 20, and 40000000 / 10 = 4000000
		// goes with level 100.
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 512;
		general1.pulseCounts[1] = 512;
		general1.pulseCounts[2] = 512;
		general1.pulseCounts[3] = 512;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 10;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 12.0f;
		gain1.lowTable[1][0] = 12.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 15.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 20.0f;
		gain1.lowTable[3][1] = 40.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 6.0f;
		gain1.highTable[0][1] = 12.0f;
		gain1.highTable[1][0] = 12.0f;
		gain1.highTable[1][1] = 20.0f;
		gain1.highTable[2][0] = 15.0f;
		gain1.highTable[2][1] = 25.0f;
		gain1.highTable[3][0] = 20.0f;
		gain1.highTable[3][1] = 40.0f;
		gain1.lowDb = 6.5f;
		gain1.highDb = 8.0f;
		gain1.stepCount = 1;
		gain1.steps[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 12.0f;
		bands.bandLimits[1] = 20.0f;
		bands.bandLimits[2] = 30.0f;
		bands.bandLimits[3] = 40.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 8;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 1600;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.cutoffs[4] = 2500;
		bands.cutoffs[5] = 3200;
		bands.cutoffs[6] = 4000;
		bands.cutoffs[7] = 6400;
		bands.threshold = 5.0f;
		bands.gateLen = 16;
		bands.offsetCount = 1;
		bands.offsets[0] = 0;
		bands.spanCount = 4;
		bands.spanLimits[0] = 12.0f;
		bands.spanLimits[1] = 20.0f;
		bands.spanLimits[2] = 30.0f;
		bands.spanLimits[3] = 40.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 5.0f;
		bands.altCount = 1;
		bands.altOffsets[0] = 0;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 256;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		// The COMPOUND setting is switched off after createPage for the same reason as in
		// createR20Preset. A missing or differently typed entry is left alone.
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Produces the same values as createSl6cPreset, including dynamic true and a sizeA of 256.
	 */
	public ProbePreset createWideBufferPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 100000.0f;
		general1.radius = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.radius);
		general1.dynamic = true;
		general1.lines = 128;
		general1.samples = 512;
		general1.frequencies[0] = 20000000.0f;
		general1.frequencies[1] = 10000000.0f;
		general1.frequencies[2] = 6.6666665E06f;
		general1.frequencies[3] = 4000000.0f;
		general1.pulseCounts[0] = 502;
		general1.pulseCounts[1] = 502;
		general1.pulseCounts[2] = 502;
		general1.pulseCounts[3] = 502;
		general1.levels[0] = 20.0f;
		general1.levels[1] = 40.0f;
		general1.levels[2] = 60.0f;
		general1.levels[3] = 100.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 2;
		general1.taps[1] = 4;
		general1.taps[2] = 6;
		general1.taps[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 0;
		gain1.lowCount = 2;
		gain1.lowTable[0][0] = 6.0f;
		gain1.lowTable[0][1] = 15.0f;
		gain1.lowTable[1][0] = 9.0f;
		gain1.lowTable[1][1] = 20.0f;
		gain1.lowTable[2][0] = 12.0f;
		gain1.lowTable[2][1] = 25.0f;
		gain1.lowTable[3][0] = 15.0f;
		gain1.lowTable[3][1] = 30.0f;
		gain1.highCount = 2;
		gain1.highTable[0][0] = 4.0f;
		gain1.highTable[0][1] = 9.0f;
		gain1.highTable[1][0] = 9.0f;
		gain1.highTable[1][1] = 15.0f;
		gain1.highTable[2][0] = 9.0f;
		gain1.highTable[2][1] = 20.0f;
		gain1.highTable[3][0] = 12.0f;
		gain1.highTable[3][1] = 25.0f;
		gain1.lowDb = 7.5f;
		gain1.highDb = 10.0f;
		gain1.stepCount = 3;
		gain1.steps[0] = 0;
		gain1.steps[1] = 7;
		gain1.steps[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 0;
		bands.bandCount = 4;
		bands.bandLimits[0] = 6.0f;
		bands.bandLimits[1] = 12.0f;
		bands.bandLimits[2] = 20.0f;
		bands.bandLimits[3] = 25.0f;
		bands.windowA = 10;
		bands.windowB = 16;
		bands.halfSize = general1.samples / 2;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 1250;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 6.6666665f;
		bands.gateLen = 16;
		bands.offsetCount = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.spanCount = 4;
		bands.spanLimits[0] = 6.0f;
		bands.spanLimits[1] = 12.0f;
		bands.spanLimits[2] = 20.0f;
		bands.spanLimits[3] = 25.0f;
		bands.spanBins = 8;
		bands.binEdges[0] = 1250;
		bands.binEdges[1] = 2000;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binEdges[4] = 2500;
		bands.binEdges[5] = 4000;
		bands.binEdges[6] = 6400;
		bands.binEdges[7] = 8000;
		bands.binCount = 8;
		bands.binScale = 6.6666665f;
		bands.altCount = 5;
		bands.altOffsets[0] = 0;
		bands.altOffsets[1] = 7;
		bands.altOffsets[2] = 12;
		bands.altOffsets[3] = -7;
		bands.altOffsets[4] = -12;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = true;
		bands.smoothing = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.sizeA = 256;
		buffers.sizeB = 128;
		buffers.padA = 32;
		buffers.sizeC = 128;
		buffers.padB = 32;
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		factory.bufferParams = buffers;
		factory.bufferEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		filter1.stride = 2;
		filter1.rate = 2;
		filter1.configure(false, -1);
		filter1.active = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.frequencies[i]);
		}
		factory2.configureBase(general1.lines, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.sizeA, general1.samples, general1.range, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	public ProbePreset createPaPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.range = 0.0f;
		general1.angle = 1.3962634f;
		general1.dynamic = false;
		general1.lines = 128;
		general1.samples = 512;
		// Each frequency is maxFrequency divided by taps at the same index, and each level is ten
		// times that tap. 40000000 / 13 ≈ 3076923 goes with level 130.
		general1.frequencies[0] = 4.4444445E06f;
		general1.frequencies[1] = 3.076923E06f;
		general1.frequencies[2] = 2500000.0f;
		general1.frequencies[3] = 2000000.0f;
		general1.pulseCounts[0] = 512;
		general1.pulseCounts[1] = 512;
		general1.pulseCounts[2] = 512;
		general1.pulseCounts[3] = 512;
		general1.levels[0] = 90.0f;
		general1.levels[1] = 130.0f;
		general1.levels[2] = 160.0f;
		general1.levels[3] = 200.0f;
		general1.maxFrequency = 40000000.0f;
		general1.taps[0] = 9;
		general1.taps[1] = 13;
		general1.taps[2] = 16;
		general1.taps[3] = 20;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.table = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.mode = 1;
		gain1.lowCount = 1;
		gain1.lowTable[0][0] = 50.0f;
		gain1.lowTable[1][0] = 50.0f;
		gain1.lowTable[2][0] = 80.0f;
		gain1.lowTable[3][0] = 80.0f;
		gain1.highCount = 1;
		gain1.highTable[0][0] = 50.0f;
		gain1.highTable[1][0] = 50.0f;
		gain1.highTable[2][0] = 80.0f;
		gain1.highTable[3][0] = 80.0f;
		gain1.lowDb = 3.3f;
		gain1.highDb = 4.0f;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.mode = 1;
		bands.bandCount = 4;
		bands.bandLimits[0] = 50.0f;
		bands.bandLimits[1] = 50.0f;
		bands.bandLimits[2] = 80.0f;
		bands.bandLimits[3] = 80.0f;
		bands.windowA = 20;
		bands.windowB = 16;
		bands.halfSize = general1.samples * 2 / 5;
		bands.stride = 16;
		bands.blockSize = 64;
		bands.channels = 4;
		bands.cutoffs[0] = 1600;
		bands.cutoffs[1] = 2000;
		bands.cutoffs[2] = 3200;
		bands.cutoffs[3] = 4000;
		bands.threshold = 2.5f;
		bands.gateLen = 16;
		bands.offsetCount = 1;
		bands.offsets[0] = 0;
		bands.spanCount = 4;
		bands.spanLimits[0] = 50.0f;
		bands.spanLimits[1] = 50.0f;
		bands.spanLimits[2] = 80.0f;
		bands.spanLimits[3] = 80.0f;
		bands.spanBins = 4;
		bands.binEdges[0] = 1600;
		bands.binEdges[1] = 2500;
		bands.binEdges[2] = 3200;
		bands.binEdges[3] = 4000;
		bands.binCount = 8;
		bands.binScale = 2.500f;
		bands.altCount = 1;
		bands.altOffsets[0] = 0;
		bands.weightCount = 3;
		bands.weights[0] = 255;
		bands.weights[1] = 128;
		bands.weights[2] = 64;
		bands.enabled = false;
		bands.smoothing = false;
		// As in createSs6cPreset, the factory receives no buffer parameters; bufferEnabled is
		// never set.
		PageFactory factory = new PageFactory();
		factory.general = general1;
		factory.generalEnabled = true;
		factory.gainParams = gain1;
		factory.gainEnabled = true;
		factory.bandParams = bands;
		factory.bandEnabled = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		SampleBuffer bufferMode = new SampleBuffer();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.samples, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.samples, general1.lines, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.samples, general1.lines, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.scale = 2;
		// stride 3 and rate 1 here; every other preset that sets these fields uses 2 and 2.
		filter1.stride = 3;
		filter1.rate = 1;
		filter1.configure(true, 48);
		filter1.active = true;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(0);
		result.pipeline = processor;
		return result;
	}
}
