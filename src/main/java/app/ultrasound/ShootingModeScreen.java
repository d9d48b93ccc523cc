package app.ultrasound;

/**
 * Holds three preset screens for the same model and forwards delay, code and image mode to
 * whichever one selectMode made current.
 */
public class ShootingModeScreen extends ShootingModeBase {

	public static class ProgramAutoOnScreen extends ProgramMode {
		public ProgramAutoOnScreen(String model) {
			super(model);

			// A model without this prefix keeps the defaults from super and skips init(); the
			// settings below apply only to matching models.
			if (!model.startsWith("UX-1C ") && !model.startsWith("UX-1C  "))
				return ;
			setName("UXC");

			imageParams.angle = 0;
			imageParams.scale = 1.1868238f;
			imageParams.flipped = false;
			imageParams.width = 128;
			imageParams.lineCount = 512;
			imageParams.lineCounts[0] = 512;
			imageParams.lineCounts[1] = 512;
			imageParams.lineCounts[2] = 512;
			imageParams.lineCounts[3] = 512;
			imageParams.depths[0] = 90;
			imageParams.depths[1] = 120;
			imageParams.depths[2] = 140;
			imageParams.depths[3] = 160;
			imageParams.curve = CurveFactory.getInstance().createCurve(4);
			imageParams.frequency = 40000000;
			imageParams.sampleCounts[0] = 9;
			imageParams.sampleCounts[1] = 12;
			imageParams.sampleCounts[2] = 14;
			imageParams.sampleCounts[3] = 16;

			filterSettings.sectorCountA = 1;
			filterSettings.sectorCountB = 1;
			filterSettings.focusDepths[0][0] = 50;
			filterSettings.focusDepths[1][0] = 50;
			filterSettings.focusDepths[2][0] = 80;
			filterSettings.focusDepths[3][0] = 80;
			filterSettings.focusCountA = 1;
			filterSettings.altFocusDepths[0][0] = 50;
			filterSettings.altFocusDepths[1][0] = 50;
			filterSettings.altFocusDepths[2][0] = 80;
			filterSettings.altFocusDepths[3][0] = 80;
			filterSettings.focusCount = 3;
			filterSettings.focusOffsets[0] = 0;
			filterSettings.focusOffsets[1] = -7;
			filterSettings.focusOffsets[2] = 7;
			filterSettings.gainRatio = 2.5f;
			filterSettings.zoomRatio = 5;

			probeSettings.mode = 1;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 50;
			probeSettings.depths[1] = 50;
			probeSettings.depths[2] = 80;
			probeSettings.depths[3] = 80;
			probeSettings.maxDepth = 20;
			probeSettings.minDepth = 16;
			// Integer division after the multiply, 512 * 2 / 5 = 204, so this must follow the
			// lineCount assignment.
			probeSettings.gainBase = imageParams.lineCount * 2 / 5;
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

			// Runs last so the preference defaults in init() are derived from the width set above.
			init();
		}

		@Override
		public FrameProcessor createFrameProcessor() {
			return null;
		}

		@Override
		public int getMode() {
			return 0;
		}

		@Override
		public int getDelay(int id, boolean on) {
			// Ids 0 and 1 give 66 when on and 51 when off; every other id gives 95 whatever on is.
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
		public ImageSettings createImageSettings() {
			ImageSettings preset = super.createImageSettings();
			preset.setColumns(2);
			preset.setRows(3);
			preset.setLevels(1);
			preset.setFilter(true, 48);
			return preset;
		}
		@Override
		public void init() {
			super.init();
			setAutoEnabled(40);
			setFilterActive(false);
			PrefsStore preferences = PrefsStore.getInstance(null);
			// A stored preference wins; otherwise the defaults come from width, e.g. width 128
			// gives 34, 94 and 64.
			firstValue = preferences.getInt(getFirstKey(), imageParams.width / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), imageParams.width / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), imageParams.width / 2);
		}

	}

	public static class ProgramAutoOffScreen extends ProgramMode {
		public ProgramAutoOffScreen(String model) {
			super(model);

			if (!model.startsWith("UX-1C  ") && !model.startsWith("UX-1C "))
				return ;
			setName("UXC");

			imageParams.angle = 45;
			imageParams.scale = 0.8709193f;
			imageParams.flipped = false;
			imageParams.width = 160;
			imageParams.lineCount = 512;
			imageParams.lineCounts[0] = 512;
			imageParams.lineCounts[1] = 512;
			imageParams.lineCounts[2] = 512;
			imageParams.lineCounts[3] = 512;
			imageParams.depths[0] = 90;
			imageParams.depths[1] = 160;
			imageParams.depths[2] = 220;
			imageParams.depths[3] = 305;
			imageParams.curve = CurveFactory.getInstance().createCurve(4);
			imageParams.frequency = 40000000;
			imageParams.sampleCounts[0] = 9;
			imageParams.sampleCounts[1] = 16;
			imageParams.sampleCounts[2] = 22;
			imageParams.sampleCounts[3] = 31;

			filterSettings.sectorCountA = 1;
			filterSettings.sectorCountB = 1;
			filterSettings.focusDepths[0][0] = 40;
			filterSettings.focusDepths[1][0] = 60;
			filterSettings.focusDepths[2][0] = 80;
			filterSettings.focusDepths[3][0] = 100;
			filterSettings.focusCountA = 1;
			filterSettings.altFocusDepths[0][0] = 40;
			filterSettings.altFocusDepths[1][0] = 60;
			filterSettings.altFocusDepths[2][0] = 80;
			filterSettings.altFocusDepths[3][0] = 100;
			filterSettings.focusCount = 3;
			filterSettings.focusOffsets[0] = 0;
			filterSettings.focusOffsets[1] = -7;
			filterSettings.focusOffsets[2] = 7;
			filterSettings.gainRatio = 3.2f;
			filterSettings.zoomRatio = 5;

			probeSettings.mode = 1;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 40;
			probeSettings.depths[1] = 60;
			probeSettings.depths[2] = 80;
			probeSettings.depths[3] = 100;
			probeSettings.maxDepth = 20;
			probeSettings.minDepth = 16;
			// With lineCount 512 this is 204 - 12 = 192.
			probeSettings.gainBase = imageParams.lineCount * 2 / 5 - 12;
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
			// One value per depth slot, matching the four entries of the depth arrays.
			float[] gains = new float[4];
			for (int i = 0; i < 4; ++i)
				gains[i] = getDepthValue(i);
			FrameProcessor filter = new FrameProcessor();
			// The angle and scale arguments match imageParams.angle and imageParams.scale set in
			// the constructor; change them together.
			filter.setupAltFilters(getWidth(), getSampleCount(), 45.0, 0.8709192967451703, 0.12217304763960307,
					gains);
			return filter;
		}

		@Override
		public int getMode() {
			return 1;
		}

		@Override
		public int getDelay(int id, boolean on) {
			// The on flag has no effect here: ids 0 and 1 give 111, all others 200.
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
		public ImageSettings createImageSettings() {
			ImageSettings preset = super.createImageSettings();
			preset.setColumns(2);
			preset.setRows(2);
			return preset;
		}

		@Override
		public void init() {
			super.init();
			setAutoEnabled(40);
			setFilterActive(false);
			PrefsStore preferences = PrefsStore.getInstance(null);
			// With width 160 the defaults are 50, 110 and 80.
			firstValue = preferences.getInt(getFirstKey(), imageParams.width / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), imageParams.width / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), imageParams.width / 2);
		}

	}

	public static class ManualModeScreen extends ProgramMode {
		public ManualModeScreen(String model) {
			super(model);

			if (!model.startsWith("UX-1C "))
				return ;
			setName("UXC");

			imageParams.angle = 45;
			imageParams.scale = 0.8709193f;
			imageParams.flipped = false;
			imageParams.width = 128;
			imageParams.lineCount = 512;
			imageParams.lineCounts[0] = 502;
			imageParams.lineCounts[1] = 502;
			imageParams.lineCounts[2] = 502;
			imageParams.lineCounts[3] = 502;
			imageParams.depths[0] = 20;
			imageParams.depths[1] = 40;
			imageParams.depths[2] = 60;
			imageParams.depths[3] = 80;
			imageParams.curve = CurveFactory.getInstance().createCurve(4);
			imageParams.frequency = 40000000;
			imageParams.sampleCounts[0] = 2;
			imageParams.sampleCounts[1] = 4;
			imageParams.sampleCounts[2] = 6;
			imageParams.sampleCounts[3] = 8;

			filterSettings.sectorCountA = 1;
			filterSettings.sectorCountB = 2;
			filterSettings.focusDepths[0][0] = 6;
			filterSettings.focusDepths[0][1] = 15;
			filterSettings.focusDepths[1][0] = 9;
			filterSettings.focusDepths[1][1] = 20;
			filterSettings.focusDepths[2][0] = 12;
			filterSettings.focusDepths[2][1] = 25;
			filterSettings.focusDepths[3][0] = 15;
			filterSettings.focusDepths[3][1] = 30;
			filterSettings.focusCountA = 2;
			filterSettings.altFocusDepths[0][0] = 4;
			filterSettings.altFocusDepths[0][1] = 9;
			filterSettings.altFocusDepths[1][0] = 9;
			filterSettings.altFocusDepths[1][1] = 15;
			filterSettings.altFocusDepths[2][0] = 9;
			filterSettings.altFocusDepths[2][1] = 20;
			filterSettings.altFocusDepths[3][0] = 12;
			filterSettings.altFocusDepths[3][1] = 25;
			filterSettings.gainRatio = 7.5f;
			filterSettings.zoomRatio = 10;
			filterSettings.focusCount = 3;
			filterSettings.focusOffsets[0] = 0;
			filterSettings.focusOffsets[1] = -7;
			filterSettings.focusOffsets[2] = 7;

			probeSettings.mode = 0;
			probeSettings.channels = 4;
			probeSettings.depths[0] = 6;
			probeSettings.depths[1] = 12;
			probeSettings.depths[2] = 20;
			probeSettings.depths[3] = 25;
			probeSettings.maxDepth = 10;
			probeSettings.minDepth = 16;
			// With lineCount 512 this is 256 - 12 = 244.
			probeSettings.gainBase = imageParams.lineCount / 2 - 12;
			probeSettings.lineSkip = 4;
			probeSettings.frequencies[0] = 1250;
			probeSettings.frequencies[1] = 2000;
			probeSettings.frequencies[2] = 3200;
			probeSettings.frequencies[3] = 4000;
			probeSettings.frequencyScale = 6.6666665f;
			probeSettings.pulses = 16;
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
			// Same filter setup as ProgramAutoOffScreen, including its angle and scale; both must
			// stay in step with this screen's angle and scale fields.
			filter.setupAltFilters(getWidth(), getSampleCount(), 45.0, 0.8709192967451703, 0.12217304763960307,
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
			// The on flag has no effect here: ids 0 and 1 give 81, all others 142.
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
		public ImageSettings createImageSettings() {
			ImageSettings preset = super.createImageSettings();
			preset.setColumns(2);
			return preset;
		}
		
		@Override
		public boolean isDepthEnabled() {
			return true;
		}
		
		@Override
		public ProbeMode createProbeMode() {
			ProbeMode mode = super.createProbeMode();
			// Spans the full line count, so with 512 lines the center is 256.
			mode.width = imageParams.lineCount;
			mode.center = mode.width / 2;
			mode.smoothing = true;
			mode.invert = true;
			mode.filterEnabled = false;
			return mode;
		}

		@Override
		public void init() {
			super.init();
			setAutoEnabled(40);
			setFilterActive(true);
			PrefsStore preferences = PrefsStore.getInstance(null);
			firstValue = preferences.getInt(getFirstKey(), imageParams.width / 2 - 30);
			secondValue = preferences.getInt(getSecondKey(), imageParams.width / 2 + 30);
			thirdValue = preferences.getInt(getThirdKey(), imageParams.width / 2);
		}

		@Override
		public ImageMode createImageMode() {
			return super.createImageMode();
		}
	}

	public ProgramAutoOffScreen paoffScreen = null;

	public ProgramAutoOnScreen paonScreen = null;

	public ManualModeScreen manualScreen = null;

	/**
	 * Leaves all three screen fields null.
	 */
	public ShootingModeScreen() {
	}

	public ShootingModeScreen(String model) {
		super(model);

		// For any other model the three screen fields stay null and no mode is selected.
		if (!model.startsWith("UX-1C "))
			return ;
		setName("UXC");

		paoffScreen = new ProgramAutoOffScreen(model);
		paonScreen = new ProgramAutoOnScreen(model);
		manualScreen = new ManualModeScreen(model);
		// Must run after all three screens exist, otherwise current would be null; type 0 with on
		// false starts on paoffScreen.
		selectMode(0, false);
	}

	@Override
	public int getDelay(int id, boolean mode) {
		// Relies on selectMode having set current; every per-screen delay table lives in the
		// nested classes.
		return current.getDelay(id, mode);
	}

	@Override
	public boolean supportsFilter() {
		return true;
	}

	@Override
	public void init() {
		super.init();
		setAutoEnabled(40);
		setFilterActive(true);
		PrefsStore preferences = PrefsStore.getInstance(null);
		firstValue = preferences.getInt(getFirstKey(), imageParams.width / 2 - 30);
		secondValue = preferences.getInt(getSecondKey(), imageParams.width / 2 + 30);
		thirdValue = preferences.getInt(getThirdKey(), imageParams.width / 2);
	}

	@Override
	public ImageMode createImageMode() {
		AutoModeController mode = new AutoModeController();
		// The cast throws ClassCastException if the current screen's image mode is not an
		// ImageSequence.
		ImageSequence backing = (ImageSequence) current.createImageMode();
		mode.sequence = backing.sequence;
		mode.frameCount = backing.frameCount;
		mode.startIndex = backing.startIndex;
		mode.repeatCount = backing.repeatCount;
		mode.setSteps(backing.getSteps());
		mode.owner = this;
		// Starts at the horizontal middle of the current screen, e.g. 64 for width 128.
		mode.setDepth(current.imageParams.width / 2);
		return mode;
	}

	@Override
	public String getCode() {
		return current.getCode();
	}

	@Override
	public void selectMode(int type, boolean on) {
		super.selectMode(type, on);
		// Type 0 picks paonScreen when on is true and paoffScreen otherwise; any other type picks
		// manualScreen.
		current = type == 0 ? (on ? paonScreen : paoffScreen) : manualScreen;
		// The screen fields stay null when the constructor returned early on a non-matching model,
		// so current can be null here; the previous settings objects are then kept.
		if (current != null) {
			// These are reference assignments, not copies, so later edits through imageParams also
			// change the selected screen's own settings.
			imageParams = current.imageParams;
			filterSettings = current.filterSettings;
			probeSettings = current.probeSettings;
		}
	}

	@Override
	public BaseProbe copy() {
		// Builds a fresh instance from the model name, which recreates all three screens, then
		// restores the same selection.
		ShootingModeBase result = new ShootingModeScreen(modelName);
		result.selectMode(selectedType, selectedOn);
		return result;
	}

}
