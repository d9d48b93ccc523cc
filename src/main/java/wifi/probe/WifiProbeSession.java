/*
 * Describes a wireless probe device with eight imaging channels and creates the objects used to
 * connect to it. The constructor parses the device name into id, model and variant. It then calls
 * one build...Channel method per channel; each wraps one or two create...Preset results in
 * selector nodes, and the channels are stored in the inherited channels list before buildTree
 * runs. Every preset fills general, gain, band and (mostly) buffer parameter objects, turns them
 * into a ProbePreset with PageFactory and attaches an ImageRenderer pipeline. buildTree,
 * createConnection and getChannel all read that list, and createConnection and createTransport
 * build new objects on each call.
 */
package wifi.probe;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ProbeBase and fills its id, model, variant, name, channels and tree fields in the
 * constructor; buildTree, createConnection, createTransport and getChannel override base methods,
 * and three of them read the channels list set up here.
 */
public class WifiProbeSession extends ProbeBase
{
	/**
	 * Builds everything eagerly. The eight build...Channel calls below create nine presets, each
	 * with its own PageFactory, ImageRenderer and CaptureOptions, before the constructor returns.
	 * A name that fails to parse throws before any channel is built, because parsing comes first.
	 */
	public WifiProbeSession(String xName)
	{
		// xName is split at its first space only. As in the other devices, the id takes the text
		// from three characters past the space. With no space, indexOf returns -1, so the model
		// substring below throws StringIndexOutOfBoundsException; fewer than two characters after
		// the space make the id substring throw. For "Model c-5" the id becomes "WLP5", the model
		// "Model" and the variant 'c'.
		int findPos = xName.indexOf(" ");
		id = "WLP" + xName.substring(findPos + 3);
		// toUpperCase without a Locale follows the default locale's rules, and only the text after
		// "WLP" can change, since that prefix is already upper case. For "Model c-5x" the id goes
		// from "WLP5x" to "WLP5X".
		id = id.toUpperCase();
		model = xName.substring(0, findPos);
		// charAt needs one character after the space. The id substring above already throws when
		// fewer than two follow, so once control reaches here this read stays in range. The
		// character is kept as typed, with no case change.
		variant = xName.charAt(findPos + 1);
		// name keeps the whole argument, including the space and suffix, while model, variant and
		// id hold the parsed pieces.
		name = xName;
		// String concatenation calls toString on the enum, so each key begins with the text
		// ProbeType.PROBE_WIFI prints, followed by a dot.
		ProbeType probeWifi = ProbeType.PROBE_WIFI;
		// Each key joins the probe type, a model tag and a TransportKind with dots. The key is
		// handed to the channel builder and on to ProbeChannel as its name. buildTree registers a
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
		// Each build call makes its presets immediately, in this order: SS-6C (plus the PA preset
		// as its second page), SL-6C, L25, R10, P42, EL84, R20 and PA. Every channel keeps the
		// full key as its name, and its presets get that key plus a mode suffix.
		ProbeChannel channelA = buildSs6cChannel(keyA);
		ProbeChannel channelB = buildSl6cChannel(keyB);
		ProbeChannel channelC = buildL25Channel(keyC);
		ProbeChannel channelD = buildR10Channel(keyD);
		ProbeChannel channelE = buildP42Channel(keyE);
		ProbeChannel channelF = buildEl84Channel(keyF);
		ProbeChannel channelG = buildR20Channel(keyG);
		// createPaPreset runs a second time here. The SS-6C channel already ran it earlier under a
		// different name, and each run builds its own PageFactory, ImageRenderer and
		// CaptureOptions.
		ProbeChannel channelH = buildPaChannel(keyH);
		// This assignment replaces the list ProbeBase starts with, so the eight
		// channels added below are the only ones it holds. List order fixes the channel indices:
		// getChannel(0) is the SS-6C channel and getChannel(7) the PA channel. buildTree also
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
		// tree is computed once, from the list just filled. createConnection does not read this
		// field; it calls buildTree again for each connection.
		tree = buildTree();
	}
	/**
	 * Builds a mode-0 preset from a 38.4 frequency, with gains from 20000000 down to 4000000
	 * and a compounder for MODE_B.
	 */
	public ProbePreset createDefaultPreset(String xCode)
	{
		// GeneralSettings holds values reused later in this method. width and height feed the band
		// midHeight, the mode table and the compounder, and gains feed the delay loop near the
		// end, so these fields must be assigned before those reads.
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		general1.txFrequency = 38.4f;
		// computeAngle reads frequency, so frequency must be assigned first. Moving this line above
		// it would pass the field's initial value instead.
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Across the four entries, gain times scale is 400000000 each time: 20000000 × 20,
		// 10000000 × 40, 6666666.5 × 60 and 4000000 × 100. The same gains and scales recur in the
		// dynamic, SL-6C, L25, R10 and wide-buffer presets.
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 8;
		// Every preset in this class passes 5 to TableBuilder and stores the table that build
		// returns as grayMap.
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		// GainParams carries a primary and a secondary four-row table, a harmonic range and the
		// variant values. It reaches PageFactory as shortSettings.
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		// startIndex is 0 here. createSs6cPreset and createPaPreset use 1 and pair it with
		// minIndex 1 in their band parameters.
		gain1.startIndex = 0;
		// Only the first count entries of each row are filled, so with 2 each of the four rows
		// holds a pair. The secondary table follows tableCount the same way.
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 15.0f;
		gain1.primaryTable[1][0] = 9.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 12.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 30.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 4.0f;
		gain1.secondaryTable[0][1] = 9.0f;
		gain1.secondaryTable[1][0] = 9.0f;
		gain1.secondaryTable[1][1] = 15.0f;
		gain1.secondaryTable[2][0] = 9.0f;
		gain1.secondaryTable[2][1] = 20.0f;
		gain1.secondaryTable[3][0] = 12.0f;
		gain1.secondaryTable[3][1] = 25.0f;
		// harmonicLow stays below harmonicHigh in every preset here: 7.5 and 10 in this one, down
		// to 3.2 and 5 in SS-6C and up to 10 and 13.2 in L25.
		gain1.harmonicLow = 7.5f;
		gain1.harmonicHigh = 10.0f;
		// variant matches the three variantValues entries set below. order, weightCount and
		// phaseCount follow the same count-then-entries pattern.
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		// BandParams fills counts and arrays in pairs. levelCount 4 goes with four levels and
		// bandCount with the bandFrequencies written after it, while sideCount is set with no
		// array of its own.
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 6.0f;
		bands.levels[1] = 12.0f;
		bands.levels[2] = 20.0f;
		bands.levels[3] = 25.0f;
		// spacing is 10 in most presets. It is 20 in createSs6cPreset and createPaPreset, the two
		// that also derive midHeight as two fifths of height instead of half.
		bands.spacing = 10;
		bands.minSpacing = 16;
		// This reads height, so it has to follow that assignment; 512 / 2 gives 256.
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		// sampleCount equals the number of frequencies entries set, which is four here and eight in
		// the EL84, L25 and R10 presets.
		bands.sampleCount = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 6.6666665f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		// thresholds repeat levels value for value in every preset of this class.
		bands.thresholds[0] = 6;
		bands.thresholds[1] = 12;
		bands.thresholds[2] = 20;
		bands.thresholds[3] = 25;
		// Entries 4 to 7 of bandFrequencies are entries 0 to 3 doubled: 1250 to 2500, 2000 to
		// 4000, 3200 to 6400 and 4000 to 8000. The EL84, L25 and R10 presets write the same eight
		// values.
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
		// gainScale gets the same value as ratio in every preset of this class.
		bands.gainScale = 6.6666665f;
		// In every preset of this class, weightCount equals order and angles repeats offsets entry
		// for entry, so the two lists must change together. Here both are 0, 7, 12, -7, -12.
		bands.weightCount = 5;
		bands.angles[0] = 0;
		bands.angles[1] = 7;
		bands.angles[2] = 12;
		bands.angles[3] = -7;
		bands.angles[4] = -12;
		// Every preset writes the same three tones, 255, 128 and 64, after a phaseCount of 3.
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		// Only buffers.a varies between presets, taking 128 or 256. b to e are 128, 32, 128 and 32
		// in every preset that sets buffers. buffers.a also reaches the compounder's MODE_B entry
		// below.
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 128;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		// PageFactory takes general1, gain1, bands and buffers as core, shortSettings,
		// longSettings and extraSettings, and all four are completely filled before createPage
		// runs.
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		// xCode arrives from the channel builder as the channel key plus a dot and the preset
		// mode, and is passed on unchanged.
		ProbePreset result = factory.createPage(xCode);
		// The pipeline is built after createPage and stored in result.pipeline only at the end, so
		// createPage runs without it.
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		// The B and BM rows use width (128), the same value as buffers.a that the compounder's
		// MODE_B entry receives below. BC, BP and BD pass 32 as the last argument.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, general1.width, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, general1.width, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		// The same CaptureOptions object goes to both FilterAdapter.of and LensProcessor.of. So
		// rows, cols, mode, the configure call and enabled must all be settled before those two
		// calls.
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		// configure runs after rows, cols and mode are assigned, so it sees these values rather
		// than the object's initial ones.
		filter1.configure(false, -1);
		// enabled is assigned after configure, so this value stands whatever configure itself sets.
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		// FrameSplitter and ByteSource take no arguments and are created new for each preset.
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		// Presets that build a compounder pass 1 to DelayScheduler; createSs6cPreset and
		// createPaPreset, which build none, pass 0.
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		// Holds one delay per gain entry; the array length and the loop bound both equal the four
		// entries of gains.
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// The result is 770000 divided by the frequency in hertz: 20000000 gives 0.0385 and
			// 4000000 gives 0.1925. The division runs in double before the narrowing cast, so a
			// zero frequency would give Infinity rather than throw. The loop bound of 4 matches
			// the four gains set above.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		// The base and the MODE_B entry share sampleRate, angle, delays and the 7.0 and 1.0
		// arguments. The MODE_B entry differs only in taking buffers.a where the base takes width.
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		// The compounder factory is attached before the processor is stored in result. The same
		// delays array object is passed to both the base and the MODE_B entry.
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the R20 channel's preset: a literal angle, sampleRate 20, gains from 4444444.5 down
	 * to 1666666.6, one-column gain tables and both band switches off. The COMPOUND setting is
	 * deactivated after createPage, while a compounder is still built.
	 */
	public ProbePreset createR20Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		// txFrequency is not assigned, and the angle is a literal rather than a computeAngle
		// result, so txFrequency keeps the GeneralSettings initial value.
		general1.sampleRate = 20.0f;
		general1.angle = 1.7627825f;
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Every gain here is clockHz divided by ratios at the same index, and every scale
		// is ten times that ratio. For example, 40000000 / 9 = 4444444.5 goes with scale 90, and
		// 40000000 / 24 ≈ 1666666.6 goes with scale 240.
		general1.gains[0] = 4.4444445E06f;
		general1.gains[1] = 2.8571428E06f;
		general1.gains[2] = 2.1052632E06f;
		general1.gains[3] = 1.6666666E06f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 90.0f;
		general1.scales[1] = 140.0f;
		general1.scales[2] = 190.0f;
		general1.scales[3] = 240.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 9;
		general1.ratios[1] = 14;
		general1.ratios[2] = 19;
		general1.ratios[3] = 24;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		// With count 1, only column 0 of each row is set; tableCount below works the same way.
		gain1.endIndex = 1;
		gain1.primaryTable[0][0] = 20.0f;
		gain1.primaryTable[1][0] = 60.0f;
		gain1.primaryTable[2][0] = 100.0f;
		gain1.primaryTable[3][0] = 140.0f;
		gain1.tableCount = 1;
		gain1.secondaryTable[0][0] = 20.0f;
		gain1.secondaryTable[1][0] = 60.0f;
		gain1.secondaryTable[2][0] = 100.0f;
		gain1.secondaryTable[3][0] = 140.0f;
		gain1.harmonicLow = 3.3f;
		gain1.harmonicHigh = 4.0f;
		// One variant, with a single value of 0 to match variant 1.
		gain1.variant = 1;
		gain1.variantValues[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 20.0f;
		bands.levels[1] = 60.0f;
		bands.levels[2] = 100.0f;
		bands.levels[3] = 140.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		// Four sample frequencies, 800 to 2500; the bandFrequencies below are a different set of
		// four, 1250 to 2500.
		bands.sampleCount = 4;
		bands.frequencies[0] = 800;
		bands.frequencies[1] = 1250;
		bands.frequencies[2] = 1600;
		bands.frequencies[3] = 2500;
		bands.ratio = 2.5f;
		bands.tapCount = 16;
		bands.order = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 12;
		bands.offsets[2] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 20;
		bands.thresholds[1] = 60;
		bands.thresholds[2] = 100;
		bands.thresholds[3] = 140;
		bands.bandCount = 4;
		bands.bandFrequencies[0] = 1250;
		bands.bandFrequencies[1] = 1600;
		bands.bandFrequencies[2] = 2000;
		bands.bandFrequencies[3] = 2500;
		bands.bandDivider = 8;
		bands.gainScale = 2.5f;
		bands.weightCount = 3;
		bands.angles[0] = 0;
		bands.angles[1] = 12;
		bands.angles[2] = -12;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		// The band parameters still reach the factory, since fullMode is true, but with enabledA
		// and enabledB off. createPaPreset does the same.
		bands.enabledA = false;
		bands.enabledB = false;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 128;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		// createPage has already built the settings map, so the COMPOUND entry can only be looked
		// up now, by the ImageFeature's string. instanceof is false for null, so a missing entry,
		// or one of another type, is skipped without an exception.
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		// Literal 128 equals width and buffers.a here, so these rows match what width would give;
		// changing width alone would not move them.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// With gains = 40000000 / ratios, each delay works out to 0.01925 × ratios: 9 gives
			// 0.17325 and 24 gives 0.462.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		// The compounder is still configured even though COMPOUND was deactivated above. The base
		// gets width 128 and MODE_B gets buffers.a, also 128.
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Differs from createDefaultPreset only in linear being true and in the B and BM rows naming
	 * 128 directly instead of width, which holds the same value.
	 */
	public ProbePreset createDynamicPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		general1.txFrequency = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = true;
		general1.width = 128;
		general1.height = 512;
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 15.0f;
		gain1.primaryTable[1][0] = 9.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 12.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 30.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 4.0f;
		gain1.secondaryTable[0][1] = 9.0f;
		gain1.secondaryTable[1][0] = 9.0f;
		gain1.secondaryTable[1][1] = 15.0f;
		gain1.secondaryTable[2][0] = 9.0f;
		gain1.secondaryTable[2][1] = 20.0f;
		gain1.secondaryTable[3][0] = 12.0f;
		gain1.secondaryTable[3][1] = 25.0f;
		gain1.harmonicLow = 7.5f;
		gain1.harmonicHigh = 10.0f;
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 6.0f;
		bands.levels[1] = 12.0f;
		bands.levels[2] = 20.0f;
		bands.levels[3] = 25.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 6.6666665f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 6;
		bands.thresholds[1] = 12;
		bands.thresholds[2] = 20;
		bands.thresholds[3] = 25;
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
		bands.gainScale = 6.6666665f;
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
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 128;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		// The literal 128 stands where createDefaultPreset reads width. So editing width changes
		// the BC, BP and BD rows and the compounder base, but not these two rows.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// The gains match createDefaultPreset, so the delays match too: 0.0385, 0.077, about
			// 0.1155 and 0.1925.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Differs from createDynamicPreset only in buffers.a and the B and BM rows being 256
	 * instead of 128.
	 */
	public ProbePreset createSl6cPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		general1.txFrequency = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = true;
		general1.width = 128;
		general1.height = 512;
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 15.0f;
		gain1.primaryTable[1][0] = 9.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 12.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 30.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 4.0f;
		gain1.secondaryTable[0][1] = 9.0f;
		gain1.secondaryTable[1][0] = 9.0f;
		gain1.secondaryTable[1][1] = 15.0f;
		gain1.secondaryTable[2][0] = 9.0f;
		gain1.secondaryTable[2][1] = 20.0f;
		gain1.secondaryTable[3][0] = 12.0f;
		gain1.secondaryTable[3][1] = 25.0f;
		gain1.harmonicLow = 7.5f;
		gain1.harmonicHigh = 10.0f;
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 6.0f;
		bands.levels[1] = 12.0f;
		bands.levels[2] = 20.0f;
		bands.levels[3] = 25.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 6.6666665f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 6;
		bands.thresholds[1] = 12;
		bands.thresholds[2] = 20;
		bands.thresholds[3] = 25;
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
		bands.gainScale = 6.6666665f;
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
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		// 256 is twice width. The compounder base still gets width 128, while its MODE_B entry
		// gets this 256.
		buffers.a = 256;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		// The B and BM rows use 256, matching buffers.a passed to the compounder's MODE_B
		// entry. The other three modes keep width (128) and 32.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Wraps createEl84Preset in a channel. The preset's settings go into an ItemGroup under the
	 * DEFAULT key, and that group becomes the child of a BuildInPaOption over a one-element preset
	 * list. The channel keeps xCode as its name, along with the selection and the preset.
	 */
	public ProbeChannel buildEl84Channel(String xCode)
	{
		// Concatenation calls toString on the enum implicitly, giving the same text as the
		// explicit toString in the other build methods.
		String name = xCode + "." + ProbePreset.Mode.DEFAULT;
		ProbePreset page = createEl84Preset(name);
		SettingGroup settings1 = page.probeSettings;
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page);
		// The first argument is false here and in the other single-preset channels; it is true in
		// buildSs6cChannel and buildPaChannel.
		ScanNode settings2 = new Settings2.BuildInPaOption(false, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		settings2.addChild(group);
		SettingGroup select = SettingGroup.of(settings2);
		// xCode becomes the channel name, which buildTree later cuts at its last dot.
		ProbeChannel result = new ProbeChannel(xCode, select, page);
		return result;
	}
	/**
	 * Same wiring as buildEl84Channel, around createL25Preset.
	 */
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
	/**
	 * Same wiring as buildEl84Channel, around createP42Preset.
	 */
	public ProbeChannel buildP42Channel(String xCode)
	{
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
	/**
	 * Same wiring as buildEl84Channel, around createR10Preset.
	 */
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
	/**
	 * Same wiring as buildEl84Channel, around createDefaultPreset.
	 */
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
	/**
	 * Same wiring as buildEl84Channel, around createR20Preset.
	 */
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
	/**
	 * Same wiring as buildEl84Channel, around createSl6cPreset.
	 */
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
	 * Builds the one channel with two presets: createSs6cPreset under the DEFAULT mode and key,
	 * and createPaPreset under BUILD_IN_PA, used both as its name suffix and as its ItemGroup key.
	 */
	public ProbeChannel buildSs6cChannel(String xCode)
	{
		String name1 = xCode + "." + ProbePreset.Mode.DEFAULT.toString();
		String name2 = xCode + "." + ProbePreset.Mode.BUILD_IN_PA.toString();
		ProbePreset page1 = createSs6cPreset(name1);
		ProbePreset page2 = createPaPreset(name2);
		SettingGroup settings1 = page1.probeSettings;
		SettingGroup settings2 = page2.probeSettings;
		// profiles holds page1 alone, even though the ItemGroup below holds the settings of both
		// pages.
		List<ProbePreset> profiles = new ArrayList<ProbePreset>();
		profiles.add(page1);
		ScanNode settings3 = new Settings2.BuildInPaOption(true, false, profiles, false);
		ItemGroup group = new ItemGroup();
		group.putStream(settings1, ItemGroup.PresetKey.DEFAULT.toString());
		// The two putStream keys differ, DEFAULT and BUILD_IN_PA, so both settings groups are
		// registered in the same group.
		group.putStream(settings2, ItemGroup.PresetKey.BUILD_IN_PA.toString());
		settings3.addChild(group);
		SettingGroup select = SettingGroup.of(settings3);
		// ProbeChannel receives page1 then page2; the other channels pass a single preset.
		ProbeChannel result = new ProbeChannel(xCode, select, page1, page2);
		return result;
	}
	/**
	 * Wraps createPaPreset on its own, named with the DEFAULT mode. It passes true as the first
	 * BuildInPaOption argument, as buildSs6cChannel does.
	 */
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
	/**
	 * Builds a SettingGroup of a NotifyingFlag node and an ImageUnitSelector. The selector's
	 * ChannelSelector child registers each channel's settings under the last dot-separated part of
	 * the channel name.
	 */
	@Override
	public SettingGroup buildTree()
	{
		// graph stays null when channels is null or empty. createConnection passes that null
		// straight to NodeRegistry.fromTree.
		SettingGroup graph = null;
		if((channels != null) && (channels.size() > 0))
		{
			// The selector receives the channels list itself and -1; the ChannelSelector is added
			// as its child before it is filled.
			ScanNode imageUnit = new ImageUnitSelector(true, true, channels, -1);
			ChannelSelector channelSelection = new ChannelSelector();
			imageUnit.addChild(channelSelection);
			// Channels are registered in list order, so index 0 here is the SS-6C channel and
			// index 7 the PA channel, matching getChannel.
			for(int i = 0; i < channels.size(); i++)
			{
				ProbeChannel aChannel = channels.get(i);
				String nameUseInCommunication = aChannel.getName();
				// lastIndexOf returns -1 for a name without a dot, and substring(0) then keeps the
				// whole name. Otherwise only the part after the final dot is passed to putStream.
				int indexDot = nameUseInCommunication.lastIndexOf(".");
				// For a name "a.b.c", indexDot is 3 and the stored name becomes "c".
				nameUseInCommunication = nameUseInCommunication.substring(indexDot + 1);
				channelSelection.putStream(aChannel.settings, nameUseInCommunication);
			}
			ScanNode notifying = new ModeStates.NotifyingFlag(true, true, false);
			// notifying comes first and imageUnit second in the group.
			graph = SettingGroup.of(notifying, imageUnit);
		}
		return graph;
	}
	/**
	 * Builds the device object for one link: a ScanSession over link, with a node tree from a
	 * fresh buildTree, a ConfigHolder carrying an OffsetTable as gainCurve, and this object as its
	 * state.
	 */
	@Override
	public BaseDevice createConnection(Transport link)
	{
		ScanSession controller = new ScanSession(link);
		// buildTree runs again on every call, so each controller gets new selector nodes. Those
		// nodes wrap the same channel settings objects held in channels.
		controller.setNodeTree(NodeRegistry.fromTree(buildTree()));
		ConfigHolder config = ConfigHolder.create();
		// gainCurve is set before the holder goes to the controller, and each connection gets its
		// own OffsetTable.
		config.gainCurve = new WifiProbeDevice4.OffsetTable();
		controller.setDataHandler(config);
		// The state is set last, after the node tree and data handler.
		controller.setState(this);
		return controller;
	}
	@Override
	public Transport createTransport()
	{
		// Each call returns a new link with its own DeviceProfile instance.
		ProbeSession link = new ProbeSession();
		link.attachSocket(new DeviceProfile());
		return link;
	}
	/**
	 * Returns the channel at index, or null when index is negative or not below the list size;
	 * with the eight channels from the constructor, 0 to 7 return a channel and 8 or -1 return
	 * null. size is read first, so a null channels list throws NullPointerException rather than
	 * returning null.
	 */
	@Override
	public ProbeChannel getChannel(int index)
	{
		if(index < channels.size() && index >= 0)
		{
			return channels.get(index);
		}
		return null;
	}
	/**
	 * Builds the SS-6C preset used as the DEFAULT page of the first channel: a literal angle,
	 * start and min index 1, spacing 20, a two-fifths mid height, no buffer parameters, a single
	 * ModeTable buffer and no compounder.
	 */
	public ProbePreset createSs6cPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		// sampleRate is 60 with a literal angle; txFrequency is never assigned, as in
		// createR20Preset.
		general1.sampleRate = 60.0f;
		general1.angle = 1.0471976f;
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Each gain is clockHz divided by ratios at the same index, and each scale is ten
		// times that ratio. 40000000 / 16 = 2500000 goes with scale 160, and 40000000 / 30 ≈
		// 1333333.4 goes with scale 300.
		general1.gains[0] = 4.4444445E06f;
		general1.gains[1] = 2500000.0f;
		general1.gains[2] = 1.6666666E06f;
		general1.gains[3] = 1.3333334E06f;
		// Delays are 512 here and in createR10Preset and createPaPreset; the other presets use
		// 502.
		general1.delays[0] = 512;
		general1.delays[1] = 512;
		general1.delays[2] = 512;
		general1.delays[3] = 512;
		general1.scales[0] = 90.0f;
		general1.scales[1] = 160.0f;
		general1.scales[2] = 240.0f;
		general1.scales[3] = 300.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 9;
		general1.ratios[1] = 16;
		general1.ratios[2] = 24;
		general1.ratios[3] = 30;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		// Gain variant 1 with no variant or variantValues assigned, so those fields keep their
		// GainParams initial values. createPaPreset does the same.
		gain1.startIndex = 1;
		gain1.endIndex = 1;
		gain1.primaryTable[0][0] = 20.0f;
		gain1.primaryTable[1][0] = 60.0f;
		gain1.primaryTable[2][0] = 100.0f;
		gain1.primaryTable[3][0] = 140.0f;
		gain1.tableCount = 1;
		gain1.secondaryTable[0][0] = 20.0f;
		gain1.secondaryTable[1][0] = 60.0f;
		gain1.secondaryTable[2][0] = 100.0f;
		gain1.secondaryTable[3][0] = 140.0f;
		gain1.harmonicLow = 3.2f;
		gain1.harmonicHigh = 5.0f;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		// minIndex 1 pairs with startIndex 1 above; createPaPreset uses the same pair.
		bands.minIndex = 1;
		bands.levelCount = 4;
		bands.levels[0] = 20.0f;
		bands.levels[1] = 60.0f;
		bands.levels[2] = 100.0f;
		bands.levels[3] = 140.0f;
		bands.spacing = 20;
		bands.minSpacing = 16;
		// Multiplication happens before the integer division: 512 * 2 = 1024, and 1024 / 5
		// truncates 204.8 to 204. height must already be assigned, since its value is read here.
		bands.midHeight = general1.height * 2 / 5;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 800;
		bands.frequencies[1] = 1250;
		bands.frequencies[2] = 1600;
		bands.frequencies[3] = 2500;
		bands.ratio = 2.5f;
		bands.tapCount = 16;
		bands.order = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 12;
		bands.offsets[2] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 20;
		bands.thresholds[1] = 60;
		bands.thresholds[2] = 100;
		bands.thresholds[3] = 140;
		bands.bandCount = 4;
		bands.bandFrequencies[0] = 1250;
		bands.bandFrequencies[1] = 1600;
		bands.bandFrequencies[2] = 2000;
		bands.bandFrequencies[3] = 2500;
		bands.bandDivider = 8;
		bands.gainScale = 2.500f;
		bands.weightCount = 3;
		bands.angles[0] = 0;
		bands.angles[1] = 12;
		bands.angles[2] = -12;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		// A single buffer from ModeTable.create takes the place of the per-mode table the other
		// presets build. It uses height by width with 32 as the last argument.
		ModeTable bufferMode = ModeTable.create(general1.height, general1.width, 32);
		processor.source = bufferMode;
		// mode is not assigned in this preset, so it keeps whatever value CaptureOptions starts
		// with.
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(0);
		// No compounderFactory is assigned and there is no delay loop, so the processor keeps
		// whatever ImageRenderer sets for that field.
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the EL84 channel's preset: frequency 64 through computeAngle, gains 10000000 down to
	 * 4000000, identical primary and secondary tables, eight sample frequencies, order 3 offsets,
	 * and a 256-wide MODE_B buffer and compounder entry.
	 */
	public ProbePreset createEl84Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		general1.txFrequency = 64.0f;
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = true;
		general1.width = 128;
		general1.height = 512;
		// Each gain is clockHz divided by ratios at the same index, and each scale is ten
		// times that ratio. For example, 40000000 / 4 = 10000000 goes with scale 40, and 40000000 /
		// 10 = 4000000 goes with scale 100.
		general1.gains[0] = 10000000.0f;
		general1.gains[1] = 6.6666665E06f;
		general1.gains[2] = 5000000.0f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 40.0f;
		general1.scales[1] = 60.0f;
		general1.scales[2] = 80.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 4;
		general1.ratios[1] = 6;
		general1.ratios[2] = 8;
		general1.ratios[3] = 10;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 10.0f;
		gain1.primaryTable[0][1] = 20.0f;
		gain1.primaryTable[1][0] = 10.0f;
		gain1.primaryTable[1][1] = 30.0f;
		gain1.primaryTable[2][0] = 15.0f;
		gain1.primaryTable[2][1] = 40.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 50.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 10.0f;
		gain1.secondaryTable[0][1] = 20.0f;
		gain1.secondaryTable[1][0] = 10.0f;
		gain1.secondaryTable[1][1] = 30.0f;
		gain1.secondaryTable[2][0] = 15.0f;
		gain1.secondaryTable[2][1] = 40.0f;
		gain1.secondaryTable[3][0] = 15.0f;
		gain1.secondaryTable[3][1] = 50.0f;
		gain1.harmonicLow = 6.5f;
		gain1.harmonicHigh = 8.0f;
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 10.0f;
		bands.levels[1] = 20.0f;
		bands.levels[2] = 30.0f;
		bands.levels[3] = 50.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		// Eight sample frequencies in two groups of four: 1250, 1600, 3200, 4000, then 2500, 3200,
		// 4000, 6400. L25 and R10 write the same eight.
		bands.sampleCount = 8;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 1600;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.frequencies[4] = 2500;
		bands.frequencies[5] = 3200;
		bands.frequencies[6] = 4000;
		bands.frequencies[7] = 6400;
		bands.ratio = 5.0f;
		bands.tapCount = 16;
		bands.order = 3;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = -7;
		bands.sideCount = 4;
		bands.thresholds[0] = 10;
		bands.thresholds[1] = 20;
		bands.thresholds[2] = 30;
		bands.thresholds[3] = 50;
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
		bands.gainScale = 5.0f;
		bands.weightCount = 3;
		bands.angles[0] = 0;
		bands.angles[1] = 7;
		bands.angles[2] = -7;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 256;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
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
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the L25 channel's preset: frequency 25.6, the default preset's gains and scales,
	 * identical gain tables, levels 9 to 30, ratio 8, and a 256-wide MODE_B buffer and compounder
	 * entry.
	 */
	public ProbePreset createL25Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		// A 25.6 frequency here, against 38.4 in the default and 64 in createEl84Preset. The angle
		// follows from it through computeAngle.
		general1.txFrequency = 25.6f;
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = true;
		general1.width = 128;
		general1.height = 512;
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		// Primary and secondary tables hold identical pairs in this preset.
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 12.0f;
		gain1.primaryTable[1][0] = 12.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 12.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 30.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 6.0f;
		gain1.secondaryTable[0][1] = 12.0f;
		gain1.secondaryTable[1][0] = 12.0f;
		gain1.secondaryTable[1][1] = 20.0f;
		gain1.secondaryTable[2][0] = 12.0f;
		gain1.secondaryTable[2][1] = 25.0f;
		gain1.secondaryTable[3][0] = 15.0f;
		gain1.secondaryTable[3][1] = 30.0f;
		// harmonicLow 10 and harmonicHigh 13.2, the highest pair of any preset in this class.
		gain1.harmonicLow = 10.0f;
		gain1.harmonicHigh = 13.2f;
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 9.0f;
		bands.levels[1] = 15.0f;
		bands.levels[2] = 25.0f;
		bands.levels[3] = 30.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 8;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 1600;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.frequencies[4] = 2500;
		bands.frequencies[5] = 3200;
		bands.frequencies[6] = 4000;
		bands.frequencies[7] = 6400;
		bands.ratio = 8.0f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 9;
		bands.thresholds[1] = 15;
		bands.thresholds[2] = 25;
		bands.thresholds[3] = 30;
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
		bands.gainScale = 8.0f;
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
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 256;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the P42 channel's preset: sampleRate 0, a literal angle, gains 4444444.5 down to
	 * 2000000, order 1, and tables and levels both 50, 50, 80, 80. The COMPOUND setting is
	 * deactivated after createPage, and the capture filter is enabled.
	 */
	public ProbePreset createP42Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		// sampleRate is 0 here, with a fixed angle and no frequency, as in createPaPreset. The
		// compounder below still receives that 0 sampleRate.
		general1.sampleRate = 0.0f;
		general1.angle = 1.3962634f;
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Each gain is clockHz divided by ratios at the same index, and each scale is ten
		// times that ratio. 40000000 / 14 ≈ 2857142.8 goes with scale 140, and 40000000 / 20 =
		// 2000000 goes with scale 200.
		general1.gains[0] = 4.4444445E06f;
		general1.gains[1] = 2.8571428E06f;
		general1.gains[2] = 2500000.0f;
		general1.gains[3] = 2000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 90.0f;
		general1.scales[1] = 140.0f;
		general1.scales[2] = 160.0f;
		general1.scales[3] = 200.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 9;
		general1.ratios[1] = 14;
		general1.ratios[2] = 16;
		general1.ratios[3] = 20;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 1;
		// The gain-table values equal the band levels below: 50, 50, 80 and 80.
		gain1.primaryTable[0][0] = 50.0f;
		gain1.primaryTable[1][0] = 50.0f;
		gain1.primaryTable[2][0] = 80.0f;
		gain1.primaryTable[3][0] = 80.0f;
		gain1.tableCount = 1;
		gain1.secondaryTable[0][0] = 50.0f;
		gain1.secondaryTable[1][0] = 50.0f;
		gain1.secondaryTable[2][0] = 80.0f;
		gain1.secondaryTable[3][0] = 80.0f;
		gain1.harmonicLow = 3.3f;
		gain1.harmonicHigh = 3.6f;
		gain1.variant = 1;
		gain1.variantValues[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 50.0f;
		bands.levels[1] = 50.0f;
		bands.levels[2] = 80.0f;
		bands.levels[3] = 80.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 800;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 2.5f;
		bands.tapCount = 16;
		// order is 1 with the single offset 0; weightCount and angles below follow it.
		bands.order = 1;
		bands.offsets[0] = 0;
		bands.sideCount = 4;
		bands.thresholds[0] = 50;
		bands.thresholds[1] = 50;
		bands.thresholds[2] = 80;
		bands.thresholds[3] = 80;
		bands.bandCount = 4;
		bands.bandFrequencies[0] = 1600;
		bands.bandFrequencies[1] = 2500;
		bands.bandFrequencies[2] = 3200;
		bands.bandFrequencies[3] = 4000;
		bands.bandDivider = 8;
		bands.gainScale = 2.5f;
		bands.weightCount = 1;
		bands.angles[0] = 0;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 128;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		// This preset and createPaPreset are the only ones that configure the filter with true and
		// 48 and leave it enabled. All the others use false, -1 and disabled.
		filter1.configure(true, 48);
		filter1.enabled = true;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			// Delays here run from 770000 / 4444444.5 ≈ 0.17325 to 770000 / 2000000 = 0.385.
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the R10 channel's preset: sampleRate 10, a literal angle, the default gains with
	 * ratios ending in 10, delays of 512, order 1, eight sample frequencies and COMPOUND
	 * deactivated after createPage, with a 256-wide MODE_B buffer.
	 */
	public ProbePreset createR10Preset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 10.0f;
		general1.angle = 2.6354473f;
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Each gain is clockHz divided by ratios at the same index, and each scale is ten
		// times that ratio. 40000000 / 2 = 20000000 goes with scale 20, and 40000000 / 10 = 4000000
		// goes with scale 100.
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 512;
		general1.delays[1] = 512;
		general1.delays[2] = 512;
		general1.delays[3] = 512;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 10;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 12.0f;
		gain1.primaryTable[1][0] = 12.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 15.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 20.0f;
		gain1.primaryTable[3][1] = 40.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 6.0f;
		gain1.secondaryTable[0][1] = 12.0f;
		gain1.secondaryTable[1][0] = 12.0f;
		gain1.secondaryTable[1][1] = 20.0f;
		gain1.secondaryTable[2][0] = 15.0f;
		gain1.secondaryTable[2][1] = 25.0f;
		gain1.secondaryTable[3][0] = 20.0f;
		gain1.secondaryTable[3][1] = 40.0f;
		gain1.harmonicLow = 6.5f;
		gain1.harmonicHigh = 8.0f;
		gain1.variant = 1;
		gain1.variantValues[0] = 0;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 12.0f;
		bands.levels[1] = 20.0f;
		bands.levels[2] = 30.0f;
		bands.levels[3] = 40.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 8;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 1600;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.frequencies[4] = 2500;
		bands.frequencies[5] = 3200;
		bands.frequencies[6] = 4000;
		bands.frequencies[7] = 6400;
		bands.ratio = 5.0f;
		bands.tapCount = 16;
		bands.order = 1;
		bands.offsets[0] = 0;
		bands.sideCount = 4;
		bands.thresholds[0] = 12;
		bands.thresholds[1] = 20;
		bands.thresholds[2] = 30;
		bands.thresholds[3] = 40;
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
		bands.gainScale = 5.0f;
		bands.weightCount = 1;
		bands.angles[0] = 0;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = true;
		bands.enabledB = true;
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		buffers.a = 256;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ScanNode node = result.probeSettings.settings.get(ConfigNode.ImageFeature.COMPOUND.toString());
		if(node instanceof SettingTypes.FlagArraySetting)
		{
			((SettingTypes.FlagArraySetting)node).setActive(false);
		}
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Produces the same values as createSl6cPreset, including linear true and a buffers.a of 256.
	 */
	public ProbePreset createWideBufferPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 100000.0f;
		general1.txFrequency = 38.4f;
		general1.angle = AngleMath.computeAngle(general1.txFrequency);
		general1.enabled = true;
		general1.width = 128;
		general1.height = 512;
		general1.gains[0] = 20000000.0f;
		general1.gains[1] = 10000000.0f;
		general1.gains[2] = 6.6666665E06f;
		general1.gains[3] = 4000000.0f;
		general1.delays[0] = 502;
		general1.delays[1] = 502;
		general1.delays[2] = 502;
		general1.delays[3] = 502;
		general1.scales[0] = 20.0f;
		general1.scales[1] = 40.0f;
		general1.scales[2] = 60.0f;
		general1.scales[3] = 100.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 2;
		general1.ratios[1] = 4;
		general1.ratios[2] = 6;
		general1.ratios[3] = 8;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 0;
		gain1.endIndex = 2;
		gain1.primaryTable[0][0] = 6.0f;
		gain1.primaryTable[0][1] = 15.0f;
		gain1.primaryTable[1][0] = 9.0f;
		gain1.primaryTable[1][1] = 20.0f;
		gain1.primaryTable[2][0] = 12.0f;
		gain1.primaryTable[2][1] = 25.0f;
		gain1.primaryTable[3][0] = 15.0f;
		gain1.primaryTable[3][1] = 30.0f;
		gain1.tableCount = 2;
		gain1.secondaryTable[0][0] = 4.0f;
		gain1.secondaryTable[0][1] = 9.0f;
		gain1.secondaryTable[1][0] = 9.0f;
		gain1.secondaryTable[1][1] = 15.0f;
		gain1.secondaryTable[2][0] = 9.0f;
		gain1.secondaryTable[2][1] = 20.0f;
		gain1.secondaryTable[3][0] = 12.0f;
		gain1.secondaryTable[3][1] = 25.0f;
		gain1.harmonicLow = 7.5f;
		gain1.harmonicHigh = 10.0f;
		gain1.variant = 3;
		gain1.variantValues[0] = 0;
		gain1.variantValues[1] = 7;
		gain1.variantValues[2] = -7;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 0;
		bands.levelCount = 4;
		bands.levels[0] = 6.0f;
		bands.levels[1] = 12.0f;
		bands.levels[2] = 20.0f;
		bands.levels[3] = 25.0f;
		bands.spacing = 10;
		bands.minSpacing = 16;
		bands.midHeight = general1.height / 2;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		bands.frequencies[0] = 1250;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 6.6666665f;
		bands.tapCount = 16;
		bands.order = 5;
		bands.offsets[0] = 0;
		bands.offsets[1] = 7;
		bands.offsets[2] = 12;
		bands.offsets[3] = -7;
		bands.offsets[4] = -12;
		bands.sideCount = 4;
		bands.thresholds[0] = 6;
		bands.thresholds[1] = 12;
		bands.thresholds[2] = 20;
		bands.thresholds[3] = 25;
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
		bands.gainScale = 6.6666665f;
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
		ProfileBuilder.BufferParams buffers = new ProfileBuilder.BufferParams();
		// 256 matches createSl6cPreset, which writes the same values throughout; each method keeps
		// its own copy, so an edit to one does not reach the other.
		buffers.a = 256;
		buffers.b = 128;
		buffers.c = 32;
		buffers.d = 128;
		buffers.e = 32;
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		factory.extraSettings = buffers;
		factory.omitBase = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 256, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		filter1.cols = 2;
		filter1.mode = 2;
		filter1.configure(false, -1);
		filter1.enabled = false;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		processor.scanConverter = new DelayScheduler(1);
		CompoundFactory factory2 = new CompoundFactory();
		float[] delays = new float[4];
		for(int i = 0; i < 4; i++)
		{
			delays[i] = (float)(7700.0 * 100.0 / (double)general1.gains[i]);
		}
		factory2.configureBase(general1.width, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		factory2.addMode(ConfigNode.ImagingMode.MODE_B.toString(), buffers.a, general1.height, general1.sampleRate, general1.angle, 7.0f, delays, 1.0f);
		processor.compounderFactory = factory2;
		result.pipeline = processor;
		return result;
	}
	/**
	 * Builds the preset used twice: as the BUILD_IN_PA page of the SS-6C channel and as the only
	 * page of the PA channel. Like createSs6cPreset it uses start and min index 1, spacing 20 and
	 * no buffer parameters. It differs in keeping the five-row ModeTable and enabling the capture
	 * filter, and it builds no compounder.
	 */
	public ProbePreset createPaPreset(String xCode)
	{
		ProfileBuilder.GeneralSettings general1 = new ProfileBuilder.GeneralSettings();
		general1.sampleRate = 0.0f;
		general1.angle = 1.3962634f;
		general1.enabled = false;
		general1.width = 128;
		general1.height = 512;
		// Each gain is clockHz divided by ratios at the same index, and each scale is ten
		// times that ratio. 40000000 / 13 ≈ 3076923 goes with scale 130.
		general1.gains[0] = 4.4444445E06f;
		general1.gains[1] = 3.076923E06f;
		general1.gains[2] = 2500000.0f;
		general1.gains[3] = 2000000.0f;
		general1.delays[0] = 512;
		general1.delays[1] = 512;
		general1.delays[2] = 512;
		general1.delays[3] = 512;
		general1.scales[0] = 90.0f;
		general1.scales[1] = 130.0f;
		general1.scales[2] = 160.0f;
		general1.scales[3] = 200.0f;
		general1.clockHz = 40000000.0f;
		general1.ratios[0] = 9;
		general1.ratios[1] = 13;
		general1.ratios[2] = 16;
		general1.ratios[3] = 20;
		TableBuilder tableBuilder = new TableBuilder(5);
		general1.grayMap = tableBuilder.build();
		ProfileBuilder.GainParams gain1 = new ProfileBuilder.GainParams();
		gain1.startIndex = 1;
		gain1.endIndex = 1;
		gain1.primaryTable[0][0] = 50.0f;
		gain1.primaryTable[1][0] = 50.0f;
		gain1.primaryTable[2][0] = 80.0f;
		gain1.primaryTable[3][0] = 80.0f;
		gain1.tableCount = 1;
		gain1.secondaryTable[0][0] = 50.0f;
		gain1.secondaryTable[1][0] = 50.0f;
		gain1.secondaryTable[2][0] = 80.0f;
		gain1.secondaryTable[3][0] = 80.0f;
		gain1.harmonicLow = 3.3f;
		gain1.harmonicHigh = 4.0f;
		ProfileBuilder.BandParams bands = new ProfileBuilder.BandParams();
		bands.minIndex = 1;
		bands.levelCount = 4;
		bands.levels[0] = 50.0f;
		bands.levels[1] = 50.0f;
		bands.levels[2] = 80.0f;
		bands.levels[3] = 80.0f;
		bands.spacing = 20;
		bands.minSpacing = 16;
		bands.midHeight = general1.height * 2 / 5;
		bands.maxSpacing = 16;
		bands.maxLimit = 64;
		bands.sampleCount = 4;
		// Sample frequencies start at 1600 here, where createP42Preset starts at 800; the other
		// three match.
		bands.frequencies[0] = 1600;
		bands.frequencies[1] = 2000;
		bands.frequencies[2] = 3200;
		bands.frequencies[3] = 4000;
		bands.ratio = 2.5f;
		bands.tapCount = 16;
		bands.order = 1;
		bands.offsets[0] = 0;
		bands.sideCount = 4;
		bands.thresholds[0] = 50;
		bands.thresholds[1] = 50;
		bands.thresholds[2] = 80;
		bands.thresholds[3] = 80;
		bands.bandCount = 4;
		bands.bandFrequencies[0] = 1600;
		bands.bandFrequencies[1] = 2500;
		bands.bandFrequencies[2] = 3200;
		bands.bandFrequencies[3] = 4000;
		bands.bandDivider = 8;
		bands.gainScale = 2.500f;
		bands.weightCount = 1;
		bands.angles[0] = 0;
		bands.phaseCount = 3;
		bands.tones[0] = 255;
		bands.tones[1] = 128;
		bands.tones[2] = 64;
		bands.enabledA = false;
		bands.enabledB = false;
		// As in createSs6cPreset, the factory receives no buffer parameters; omitBase is
		// never set.
		PageFactory factory = new PageFactory();
		factory.core = general1;
		factory.flagB = true;
		factory.shortSettings = gain1;
		factory.simpleMode = true;
		factory.longSettings = bands;
		factory.fullMode = true;
		ProbePreset result = factory.createPage(xCode);
		ImageProcessor processor = new ImageRenderer();
		ModeTable bufferMode = new ModeTable();
		// Unlike createSs6cPreset, this preset keeps the five-row ModeTable, with 128 in the B and
		// BM rows.
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_B.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BM.toString(), general1.height, 128, 0);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BC.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BP.toString(), general1.height, general1.width, 32);
		bufferMode.addMode(ConfigNode.ImagingMode.MODE_BD.toString(), general1.height, general1.width, 32);
		processor.source = bufferMode;
		CaptureOptions filter1 = new CaptureOptions();
		filter1.rows = 2;
		// cols 3 and mode 1 here; every other preset that sets these fields uses 2 and 2.
		filter1.cols = 3;
		filter1.mode = 1;
		// configure gets true and 48, after cols 3 and mode 1 are set.
		filter1.configure(true, 48);
		filter1.enabled = true;
		processor.sink = FilterAdapter.of(filter1);
		processor.camera = LensProcessor.of(filter1);
		processor.output = new FrameSplitter();
		processor.filter = new ByteSource();
		// DelayScheduler gets 0, and no compounder is attached before the processor is stored in
		// result.
		processor.scanConverter = new DelayScheduler(0);
		result.pipeline = processor;
		return result;
	}
}
