package app.ultrasound;

public class WmpMode extends BaseCamera 
{
	public WmpMode() {}
	
	@Override
	public boolean supportsSwitch() {
		return true;
	}
	
	@Override
	public ImageMode createScan() {
		DeviceBase s = new DeviceBase();
		s.owner = this;
		BModeData data = new BModeData(s);
		data.setSession(new StillScanSession());
		data.setAddress("203.0.113.3");
		s.setModeData(data);
		// The scan is returned disabled.
		s.setEnabled(false);
		s.setDepth(gainCurve.lineCount / 2);
		return s;
	}
	
	public WmpMode(String id) {
		super(id);
		setLabel("WMP");

		Profile.GainCurve c = gainCurve;
		c.range = 16;
		c.angle = 1.3962634F;
		c.invert = false;
		c.rate = 0;
		
		c.lineCount = 128;
		c.sampleCount = 512;
		int[] w = c.pixelWidths;
		w[0] = 280;
		w[1] = 392;
		w[2] = 450;
		w[3] = 512;
		
		int[] g = c.gainValues;
		g[0] = 100;
		g[1] = 140;
		g[2] = 160;
		g[3] = 180;
		
		// 70.0 / 255 is floating division, about 0.275. 70 / 255 would be integer 0.
		c.shape = CurveFactory.getInstance().sigmoidCurve(-0.026, 1.0, 70.0 / 255, 1.05);
		c.scale = 2222222;
		
		// All four depth steps are 1.
		int[] q = c.depthSteps;
		q[0] = 1;
		q[1] = 1;
		q[2] = 1;
		q[3] = 1;
	}
}
