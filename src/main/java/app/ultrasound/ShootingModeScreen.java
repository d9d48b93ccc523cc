/*
 * Defines a camera profile for models whose name starts with "UX-1C ". It holds three fixed screen
 * presets, two program-auto variants and a manual one, and hands calls to whichever preset is
 * selected. Each nested screen's constructor returns early for any other model string. Otherwise
 * it fills its gainCurve, focusConfig and probeSettings with constant tables, then calls init() to
 * load three preference values whose defaults come from curveSize. The outer constructor builds
 * all three screens and selects program-auto off. selectMode points current and the shared
 * gainCurve, focusConfig and probeSettings fields at the chosen screen, so getDelay, getCode and
 * createImageMode need current set first.
 */
package app.ultrasound;

import wifi.probe.CaptureOptions;
import wifi.probe.TableBuilder;

/**
 * Composite profile whose behaviour comes from the screen held in current; most overrides below
 * forward to it.
 */
public class ShootingModeScreen extends ShootingModeBase {

	/**
	 * Program-auto preset for the on state: a 128-line curve with scale 0, a 2 by 3 capture grid,
	 * and no frame processor or probe mode.
	 */
	public static class ProgramAutoOnScreen extends ProgramMode {
		public ProgramAutoOnScreen(String model) {
			super(model);

			// For any other model the screen keeps only what super(model) set up; the tables below
			// and init() are skipped.
			if (!model.startsWith("UX-1C ") && !model.startsWith("UX-1C  "))
				return ;
			buildDisplayName("UXC");

			// In all three screens the divisors equal gainTableB divided by ten, e.g. 90 gives 9
			// and 160 gives 16, with 305 in the off screen giving 31.
			gainCurve.scale = 0;
			gainCurve.angle = 1.1868238f;
			gainCurve.enabled = false;
			gainCurve.curveSize = 128;
			gainCurve.sampleCount = 512;
			gainCurve.gainTableA[0] = 512;
			gainCurve.gainTableA[1] = 512;
			gainCurve.gainTableA[2] = 512;
			gainCurve.gainTableA[3] = 512;
			gainCurve.gainTableB[0] = 90;
			gainCurve.gainTableB[1] = 120;
			gainCurve.gainTableB[2] = 140;
			gainCurve.gainTableB[3] = 160;
			gainCurve.curveTable = new TableBuilder(4).build();
			gainCurve.numerator = 40000000;
			gainCurve.divisors[0] = 9;
			gainCurve.divisors[1] = 12;
			gainCurve.divisors[2] = 14;
			gainCurve.divisors[3] = 16;

			// zoneCount and focusCount are 1, so only slot [i][0] of each range row is filled; the
			// near and far values repeat the probeSettings depths.
			focusConfig.mode = 1;
			focusConfig.zoneCount = 1;
			focusConfig.nearRanges[0][0] = 50;
			focusConfig.nearRanges[1][0] = 50;
			focusConfig.nearRanges[2][0] = 80;
			focusConfig.nearRanges[3][0] = 80;
			focusConfig.focusCount = 1;
			focusConfig.farRanges[0][0] = 50;
			focusConfig.farRanges[1][0] = 50;
			focusConfig.farRanges[2][0] = 80;
			focusConfig.farRanges[3][0] = 80;
			focusConfig.focusOffsetCount = 3;
			focusConfig.focusOffsets[0] = 0;
			focusConfig.focusOffsets[1] = -7;
			focusConfig.focusOffsets[2] = 7;
			focusConfig.focusStart = 2.5f;
			focusConfig.focusEnd = 5;

			probeSettings.mode = 1;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 50;
			probeSettings.depths[1] = 50;
			probeSettings.depths[2] = 80;
			probeSettings.depths[3] = 80;
			probeSettings.maxDepth = 20;
			probeSettings.minDepth = 16;
			// Integer division after the multiply, 512 * 2 / 5 = 204, so this must follow the
			// sampleCount assignment.
			probeSettings.gainBase = gainCurve.sampleCount * 2 / 5;
			probeSettings.fps = 16;
			probeSettings.lines = 64;
			probeSettings.lineSkip = 4;
			probeSettings.frequencies[0] = 2500;
			probeSettings.frequencies[1] = 3200;
			probeSettings.frequencies[2] = 4000;
			probeSettings.frequencies[3] = 5000;
			probeSettings.frequencyScale = 2.5f;
			probeSettings.pulses = 16;
			probeSettings.pulseCount = 1;
			probeSettings.offsets[0] = 0;
			probeSettings.smoothing = false;
			probeSettings.filterCount = 4;
			probeSettings.filterTable[0] = 50;
			probeSettings.filterTable[1] = 50;
			probeSettings.filterTable[2] = 80;
			probeSettings.filterTable[3] = 80;
			probeSettings.filterStep = 4;
			probeSettings.sampleRates[0] = 2000;
			probeSettings.sampleRates[1] = 2500;
			probeSettings.sampleRates[2] = 3200;
			probeSettings.sampleRates[3] = 4000;
			probeSettings.sampleRateCount = 8;
			probeSettings.sampleScale = 2.5f;
			probeSettings.sampleStep = 1;
			probeSettings.altOffsets[0] = 0;
			probeSettings.sampleCount = 3;
			probeSettings.gains[0] = 0xff;
			probeSettings.gains[1] = 0x80;
			probeSettings.gains[2] = 0x40;
			probeSettings.enabled = false;

			// Runs last so the preference defaults in init() are derived from the curveSize set above.
			init();
		}

		@Override
		public FrameProcessor createFrameProcessor() {
			// This screen supplies no frame processor or probe mode, so code asking for them here
			// gets null, unlike the off and manual screens.
			return null;
		}

		@Override
		public int getMode() {
			return 0;
		}

		@Override
		public int getDelay(int id, boolean on) {
			// Ids 0 and 1 give 66 when on is true and 51 when it is false; any other id gives 95
			// whatever on is.
			return (id == 0 || id == 1) ? on ? 66 : 51 : 95;
		}

		@Override
		public boolean hasCurve() {
			return false;
		}

		@Override
		public ProbeMode createProbeMode() {
			return null;
		}

		@Override
		public FrameBuffer createFrameBuffer() {
			return super.createFrameBuffer();
		}

		@Override
		public String getCode() {
			return "UX-1CA_PAON";
		}

		@Override
		public CaptureOptions createImageSettings() {
			// Starts from the base capture options and overrides only the grid, set to 2 columns
			// by 3 rows, the mode and the configure call.
			CaptureOptions preset = super.createImageSettings();
			preset.cols = 2;
			preset.rows = 3;
			preset.mode = 1;
			preset.configure(true, 48);
			return preset;
		}
		@Override
		public void init() {
			// super.init() runs first so the time gain, freeze flag and the three values assigned
			// after it replace whatever the base sets.
			super.init();
			setTimeGain(40);
			setFreezeEnabled(false);
			PrefsStore preferences = PrefsStore.getInstance(null);
			// A stored preference wins; otherwise the defaults come from curveSize, e.g. 128 lines
			// give 34, 94 and 64.
			firstValue = preferences.getInt(getFirstKey(), gainCurve.curveSize / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), gainCurve.curveSize / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), gainCurve.curveSize / 2);
		}

	}

	/**
	 * Program-auto preset for the off state: a 160-line curve with scale 45, depths 40 to 100, and
	 * a frame processor built from per-depth values.
	 */
	public static class ProgramAutoOffScreen extends ProgramMode {
		public ProgramAutoOffScreen(String model) {
			super(model);

			if (!model.startsWith("UX-1C  ") && !model.startsWith("UX-1C "))
				return ;
			buildDisplayName("UXC");

			gainCurve.scale = 45;
			gainCurve.angle = 0.8709193f;
			gainCurve.enabled = false;
			gainCurve.curveSize = 160;
			gainCurve.sampleCount = 512;
			gainCurve.gainTableA[0] = 512;
			gainCurve.gainTableA[1] = 512;
			gainCurve.gainTableA[2] = 512;
			gainCurve.gainTableA[3] = 512;
			gainCurve.gainTableB[0] = 90;
			gainCurve.gainTableB[1] = 160;
			gainCurve.gainTableB[2] = 220;
			gainCurve.gainTableB[3] = 305;
			gainCurve.curveTable = new TableBuilder(4).build();
			gainCurve.numerator = 40000000;
			gainCurve.divisors[0] = 9;
			gainCurve.divisors[1] = 16;
			gainCurve.divisors[2] = 22;
			gainCurve.divisors[3] = 31;

			focusConfig.mode = 1;
			focusConfig.zoneCount = 1;
			focusConfig.nearRanges[0][0] = 40;
			focusConfig.nearRanges[1][0] = 60;
			focusConfig.nearRanges[2][0] = 80;
			focusConfig.nearRanges[3][0] = 100;
			focusConfig.focusCount = 1;
			focusConfig.farRanges[0][0] = 40;
			focusConfig.farRanges[1][0] = 60;
			focusConfig.farRanges[2][0] = 80;
			focusConfig.farRanges[3][0] = 100;
			focusConfig.focusOffsetCount = 3;
			focusConfig.focusOffsets[0] = 0;
			focusConfig.focusOffsets[1] = -7;
			focusConfig.focusOffsets[2] = 7;
			focusConfig.focusStart = 3.2f;
			focusConfig.focusEnd = 5;

			probeSettings.mode = 1;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 40;
			probeSettings.depths[1] = 60;
			probeSettings.depths[2] = 80;
			probeSettings.depths[3] = 100;
			probeSettings.maxDepth = 20;
			probeSettings.minDepth = 16;
			// With sampleCount 512 this is 204 - 12 = 192.
			probeSettings.gainBase = gainCurve.sampleCount * 2 / 5 - 12;
			probeSettings.fps = 16;
			probeSettings.lines = 64;
			probeSettings.lineSkip = 4;
			probeSettings.frequencies[0] = 1250;
			probeSettings.frequencies[1] = 1600;
			probeSettings.frequencies[2] = 2000;
			probeSettings.frequencies[3] = 2500;
			probeSettings.frequencyScale = 2.5f;
			probeSettings.pulses = 16;
			probeSettings.pulseCount = 1;
			probeSettings.offsets[0] = 0;
			probeSettings.smoothing = false;
			probeSettings.filterCount = 4;
			probeSettings.filterTable[0] = 40;
			probeSettings.filterTable[1] = 60;
			probeSettings.filterTable[2] = 80;
			probeSettings.filterTable[3] = 100;
			probeSettings.filterStep = 4;
			probeSettings.sampleRates[0] = 1250;
			probeSettings.sampleRates[1] = 1600;
			probeSettings.sampleRates[2] = 2000;
			probeSettings.sampleRates[3] = 2500;
			probeSettings.sampleRateCount = 8;
			probeSettings.sampleScale = 2.5f;
			probeSettings.sampleStep = 1;
			probeSettings.altOffsets[0] = 0;
			probeSettings.sampleCount = 3;
			probeSettings.gains[0] = 0xff;
			probeSettings.gains[1] = 0x80;
			probeSettings.gains[2] = 0x40;
			probeSettings.enabled = false;

			init();
		}

		@Override
		public FrameProcessor createFrameProcessor() {
			// Collects getDepthValue for indexes 0 to 3, the same four slots the depth tables
			// fill, and passes them to setupAltFilters.
			float[] gains = new float[4];
			for (int i = 0; i < 4; ++i)
				gains[i] = getDepthValue(i);
			FrameProcessor filter = new FrameProcessor();
			// The radius and angle arguments match gainCurve.scale and gainCurve.angle set in
			// the constructor; change them together.
			filter.setupAltFilters(getCurveSize(), getSampleCount(), 45.0, 0.8709192967451703, 0.12217304763960307,
					gains);
			return filter;
		}

		@Override
		public int getMode() {
			return 1;
		}

		@Override
		public int getDelay(int id, boolean on) {
			// The on flag is ignored here: ids 0 and 1 give 111 and every other id gives 200.
			return (id == 0 || id == 1) ? 111 : 200;
		}

		@Override
		public ProbeMode createProbeMode() {
			return null;
		}

		@Override
		public FrameBuffer createFrameBuffer() {
			return super.createFrameBuffer();
		}

		@Override
		public String getCode() {
			return "UX-1CA_PAOFF";
		}

		@Override
		public CaptureOptions createImageSettings() {
			CaptureOptions preset = super.createImageSettings();
			// Only the grid changes, to 2 by 2; mode and the configure step keep whatever the base
			// capture options hold.
			preset.cols = 2;
			preset.rows = 2;
			return preset;
		}

		@Override
		public void init() {
			super.init();
			setTimeGain(40);
			setFreezeEnabled(false);
			PrefsStore preferences = PrefsStore.getInstance(null);
			// With curveSize 160 the defaults are 50, 110 and 80.
			firstValue = preferences.getInt(getFirstKey(), gainCurve.curveSize / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), gainCurve.curveSize / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), gainCurve.curveSize / 2);
		}

	}

	/**
	 * Manual preset with two focus zones, five pulse offsets, smoothing and the probe enabled, and
	 * a probe mode spanning the full sample count.
	 */
	public static class ManualModeScreen extends ProgramMode {
		public ManualModeScreen(String model) {
			super(model);

			// Checks only the single-space prefix, unlike the auto screens, which also test a
			// two-space form.
			if (!model.startsWith("UX-1C "))
				return ;
			buildDisplayName("UXC");

			gainCurve.scale = 45;
			gainCurve.angle = 0.8709193f;
			gainCurve.enabled = false;
			gainCurve.curveSize = 128;
			gainCurve.sampleCount = 512;
			gainCurve.gainTableA[0] = 502;
			gainCurve.gainTableA[1] = 502;
			gainCurve.gainTableA[2] = 502;
			gainCurve.gainTableA[3] = 502;
			gainCurve.gainTableB[0] = 20;
			gainCurve.gainTableB[1] = 40;
			gainCurve.gainTableB[2] = 60;
			gainCurve.gainTableB[3] = 80;
			gainCurve.curveTable = new TableBuilder(4).build();
			gainCurve.numerator = 40000000;
			gainCurve.divisors[0] = 2;
			gainCurve.divisors[1] = 4;
			gainCurve.divisors[2] = 6;
			gainCurve.divisors[3] = 8;

			focusConfig.mode = 1;
			// With zoneCount and focusCount at 2, both slots [i][0] and [i][1] of each range row
			// are filled for all four depth indexes.
			focusConfig.zoneCount = 2;
			focusConfig.nearRanges[0][0] = 6;
			focusConfig.nearRanges[0][1] = 15;
			focusConfig.nearRanges[1][0] = 9;
			focusConfig.nearRanges[1][1] = 20;
			focusConfig.nearRanges[2][0] = 12;
			focusConfig.nearRanges[2][1] = 25;
			focusConfig.nearRanges[3][0] = 15;
			focusConfig.nearRanges[3][1] = 30;
			focusConfig.focusCount = 2;
			focusConfig.farRanges[0][0] = 4;
			focusConfig.farRanges[0][1] = 9;
			focusConfig.farRanges[1][0] = 9;
			focusConfig.farRanges[1][1] = 15;
			focusConfig.farRanges[2][0] = 9;
			focusConfig.farRanges[2][1] = 20;
			focusConfig.farRanges[3][0] = 12;
			focusConfig.farRanges[3][1] = 25;
			focusConfig.focusStart = 7.5f;
			focusConfig.focusEnd = 10;
			focusConfig.focusOffsetCount = 3;
			focusConfig.focusOffsets[0] = 0;
			focusConfig.focusOffsets[1] = -7;
			focusConfig.focusOffsets[2] = 7;

			probeSettings.mode = 0;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 6;
			probeSettings.depths[1] = 12;
			probeSettings.depths[2] = 20;
			probeSettings.depths[3] = 25;
			probeSettings.maxDepth = 10;
			probeSettings.minDepth = 16;
			// With sampleCount 512 this is 256 - 12 = 244.
			probeSettings.gainBase = gainCurve.sampleCount / 2 - 12;
			probeSettings.lineSkip = 4;
			probeSettings.frequencies[0] = 1250;
			probeSettings.frequencies[1] = 2000;
			probeSettings.frequencies[2] = 3200;
			probeSettings.frequencies[3] = 4000;
			probeSettings.frequencyScale = 6.6666665f;
			probeSettings.pulses = 16;
			// pulseCount 5 matches the five offsets assigned below; both auto screens use 1 with a
			// single zero offset.
			probeSettings.pulseCount = 5;
			probeSettings.offsets[0] = 0;
			probeSettings.offsets[1] = -7;
			probeSettings.offsets[2] = -12;
			probeSettings.offsets[3] = 7;
			probeSettings.offsets[4] = 12;
			probeSettings.smoothing = true;
			probeSettings.filterCount = 4;
			probeSettings.filterTable[0] = 6;
			probeSettings.filterTable[1] = 12;
			probeSettings.filterTable[2] = 20;
			probeSettings.filterTable[3] = 25;
			probeSettings.filterStep = 4;
			probeSettings.sampleRates[0] = 1250;
			probeSettings.sampleRates[1] = 2000;
			probeSettings.sampleRates[2] = 3200;
			probeSettings.sampleRates[3] = 4000;
			probeSettings.sampleRateCount = 8;
			probeSettings.sampleScale = 6.6666665f;
			probeSettings.sampleStep = 5;
			probeSettings.altOffsets[0] = 0;
			probeSettings.altOffsets[1] = -7;
			probeSettings.altOffsets[2] = -12;
			probeSettings.altOffsets[3] = 7;
			probeSettings.altOffsets[4] = 12;
			probeSettings.sampleCount = 3;
			probeSettings.gains[0] = 0xff;
			probeSettings.gains[1] = 0x80;
			probeSettings.gains[2] = 0x40;
			probeSettings.enabled = true;
			
			init();
		}

		@Override
		public FrameProcessor createFrameProcessor() {
			float[] gains = new float[4];
			for (int i = 0; i < 4; ++i)
				gains[i] = getDepthValue(i);
			FrameProcessor filter = new FrameProcessor();
			// Same filter setup as ProgramAutoOffScreen, including its radius and angle; both must
			// stay in step with this screen's gainCurve.scale and gainCurve.angle.
			filter.setupAltFilters(getCurveSize(), getSampleCount(), 45.0, 0.8709192967451703, 0.12217304763960307,
					gains);
			return filter;
		}

		@Override
		public boolean hasCurve() {
			return true;
		}

		@Override
		public int getMode() {
			return 0;
		}

		@Override
		public int getDelay(int id, boolean on) {
			// The on flag is ignored: ids 0 and 1 give 81 and every other id gives 142.
			return (id == 0 || id == 1) ? 81 : 142;
		}

		@Override
		public FrameBuffer createFrameBuffer() {
			return super.createFrameBuffer();
		}

		@Override
		public String getCode() {
			return "UX-1CB";
		}

		@Override
		public CaptureOptions createImageSettings() {
			CaptureOptions preset = super.createImageSettings();
			preset.cols = 2;
			return preset;
		}
		
		@Override
		public boolean isDepthEnabled() {
			// Returns true, so depth adjustment is available on this screen, where neither auto
			// screen overrides it.
			return true;
		}
		
		@Override
		public ProbeMode createProbeMode() {
			ProbeMode mode = super.createProbeMode();
			// Spans the full sample count, so with 512 samples the center is 256.
			mode.width = gainCurve.sampleCount;
			mode.center = mode.width / 2;
			mode.smoothing = true;
			mode.invert = true;
			mode.filterEnabled = false;
			return mode;
		}

		@Override
		public void init() {
			super.init();
			setTimeGain(40);
			// Freeze is enabled here, while both auto screens turn it off in their own init().
			setFreezeEnabled(true);
			PrefsStore preferences = PrefsStore.getInstance(null);
			firstValue = preferences.getInt(getFirstKey(), gainCurve.curveSize / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), gainCurve.curveSize / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), gainCurve.curveSize / 2);
		}

		@Override
		public ImageMode createImageMode() {
			return super.createImageMode();
		}
	}

	/**
	 * These stay null unless the model check in the constructor passes; selectMode then leaves
	 * current null too and skips copying the settings.
	 */
	public ProgramAutoOffScreen paoffScreen = null;

	public ProgramAutoOnScreen paonScreen = null;

	public ManualModeScreen manualScreen = null;

	/**
	 * Leaves all three screens null, so selectMode on this instance sets current to null and
	 * getDelay, getCode and createImageMode cannot be used.
	 */
	public ShootingModeScreen() {
	}

	public ShootingModeScreen(String model) {
		super(model);

		if (!model.startsWith("UX-1C "))
			return ;
		buildDisplayName("UXC");

		// All three screens must exist before selectMode, which picks among these fields; each
		// screen repeats the model check on its own.
		paoffScreen = new ProgramAutoOffScreen(model);
		paonScreen = new ProgramAutoOnScreen(model);
		manualScreen = new ManualModeScreen(model);
		// Type 0 with on false selects paoffScreen as the starting screen.
		selectMode(0, false);
	}

	@Override
	public int getDelay(int id, boolean mode) {
		return current.getDelay(id, mode);
	}

	@Override
	public boolean supportsFilter() {
		return true;
	}

	@Override
	public void init() {
		// Reads curveSize from whatever gainCurve this object holds when called; after selectMode
		// that is the selected screen's own object.
		super.init();
		setTimeGain(40);
		setFreezeEnabled(true);
		PrefsStore preferences = PrefsStore.getInstance(null);
		firstValue = preferences.getInt(getFirstKey(), gainCurve.curveSize / 2 - 30);
		secondValue = preferences.getInt(getSecondKey(), gainCurve.curveSize / 2 + 30);
		thirdValue = preferences.getInt(getThirdKey(), gainCurve.curveSize / 2);
	}

	@Override
	public ImageMode createImageMode() {
		// Wraps the current screen's image mode in an AutoModeController that shares its frame
		// buffer, processors and display settings and uses this composite as profile.
		AutoModeController mode = new AutoModeController();
		// The cast throws ClassCastException if the current screen's image mode is not an
		// ImageMode.
		ImageMode backing = current.createImageMode();
		mode.frameBuffer = backing.frameBuffer;
		mode.imageProcessor = backing.imageProcessor;
		mode.frameProcessor = backing.frameProcessor;
		mode.displaySettings = backing.displaySettings;
		mode.setSampleDepth(backing.getSampleDepth());
		mode.profile = this;
		// Starts at the middle line of the current screen, e.g. 64 for 128 lines.
		mode.setDepth(current.gainCurve.curveSize / 2);
		return mode;
	}

	@Override
	public String getCode() {
		return current.getCode();
	}

	@Override
	public void selectMode(int type, boolean on) {
		super.selectMode(type, on);
		// Type 0 picks by on, true giving paonScreen and false paoffScreen; any other type gives
		// manualScreen.
		current = type == 0 ? (on ? paonScreen : paoffScreen) : manualScreen;
		if (current != null) {
			// These are reference assignments, not copies, so later edits through gainCurve also
			// change the selected screen's own settings.
			gainCurve = current.gainCurve;
			focusConfig = current.focusConfig;
			probeSettings = current.probeSettings;
		}
	}

	@Override
	public BaseCamera copy() {
		// Builds a new composite from presetName instead of copying fields, so the screens are
		// rebuilt and reload preferences. Unsaved edits made through gainCurve are not carried
		// over. The stored selection is then applied again.
		ShootingModeBase result = new ShootingModeScreen(presetName);
		result.selectMode(selectedType, selectedOn);
		return result;
	}

}
