/*
 * Configures a WSP multi-probe profile. The constructor fills the inherited gain curve and six
 * presets, and createImageMode returns an ImageMode linked to a fixed host through a
 * ProtocolHandler, with depth at half the curve size.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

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
	public ImageMode createImageMode() {
		ImageMode s = new ImageMode();
		s.profile = this;
		Connection data = new Connection(s);
		data.setHandler(new ProtocolHandler());
		data.setHost("203.0.113.4");
		s.setConnection(data);
		// With curveSize left at 128 from the constructor, depth starts at 64.
		s.setDepth(gainCurve.curveSize / 2);
		return s;
	}
	
	public WspMode(String id) {
		super(id);
		buildDisplayName("WSP");

		Profile.GainCurve c = gainCurve;
		c.scale = 41;
		c.angle = 1.3613569F;
		c.enabled = false;
		c.frequency = 0;
		
		c.curveSize = 128;
		c.sampleCount = 512;
		// gainTableA, gainTableB and divisors are each filled at indexes 0 to 3, so these
		// arrays need at least four slots.
		int[] w = c.gainTableA;
		w[0] = 512;
		w[1] = 512;
		w[2] = 512;
		w[3] = 512;
		
		int[] g = c.gainTableB;
		g[0] = 90;
		g[1] = 120;
		g[2] = 160;
		g[3] = 200;
		
		c.curveTable = new TableBuilder(1.3f).build();
		c.numerator = 50000 * 1000;
		
		int[] q = c.divisors;
		q[0] = 11;
		q[1] = 16;
		q[2] = 20;
		q[3] = 25;

		// Names are single-quoted, and each of the six entries sets a gain and a zoom, from
		// abdomen at 80 and 3 down to kidney at 40 and 1.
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
