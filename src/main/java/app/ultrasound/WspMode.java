package app.ultrasound;

public class WspMode extends BaseCamera {

	@Override
	public boolean supportsSwitch() {
		return true;
	}

	@Override
	public boolean isMultiProbe() {
		return true;
	}
	
	@Override
	public ImageMode createScan() {
		DeviceBase s = new DeviceBase();
		s.owner = this;
		BModeData data = new BModeData(s);
		data.setSession(new StillScanSession());
		// The scan is left enabled here, unlike WmpMode, which disables it.
		data.setAddress("203.0.113.4");
		s.setModeData(data);
		// Starting depth is half the line count: 128 lines give 64.
		s.setDepth(gainCurve.lineCount / 2);
		return s;
	}
	
	public WspMode(String id) {
		super(id);
		setLabel("WSP");

		Profile.GainCurve c = gainCurve;
		c.range = 41;
		c.angle = 1.3613569F;
		c.invert = false;
		c.rate = 0;
		
		c.lineCount = 128;
		c.sampleCount = 512;
		// pixelWidths, gainValues and depthSteps are each filled at indexes 0 to 3, so these
		// arrays need at least four slots.
		int[] w = c.pixelWidths;
		w[0] = 512;
		w[1] = 512;
		w[2] = 512;
		w[3] = 512;
		
		int[] g = c.gainValues;
		g[0] = 90;
		g[1] = 120;
		g[2] = 160;
		g[3] = 200;
		
		c.shape = CurveFactory.getInstance().linearCurve(1.3f);
		// 50,000,000, which fits in an int.
		c.scale = 50000 * 1000;
		
		int[] q = c.depthSteps;
		q[0] = 11;
		q[1] = 16;
		q[2] = 20;
		q[3] = 25;

		// Presets are single-quoted JSON-style text keyed by exam type.
		setPresetData("{"
				+ "'abdomen':{'gain':80,'zoom':3},"
				+ "'gynecology':{'gain':60,'zoom':2},"
				+ "'obstetric':{'gain':60,'zoom':2},"
				+ "'cardiac':{'gain':60,'zoom':2},"
				+ "'urology':{'gain':60,'zoom':2},"
				+ "'kidney':{'gain':40,'zoom':1}"
				+ "}");
	}

}
