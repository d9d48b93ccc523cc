/*
 * Configures a WMP profile. The constructor fills the inherited gain curve with fixed tables and a
 * curve table built from four arguments, and createImageMode returns a disabled ImageMode linked
 * to a fixed host through a ProtocolHandler.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WmpMode extends BaseCamera 
{
	public WmpMode() {}
	
	@Override
	public boolean supportsSwitch() {
		return true;
	}
	
	@Override
	public ImageMode createImageMode() {
		ImageMode s = new ImageMode();
		s.profile = this;
		Connection data = new Connection(s);
		data.setHandler(new ProtocolHandler());
		data.setHost("203.0.113.3");
		s.setConnection(data);
		s.setEnabled(false);
		// With curveSize left at 128 from the constructor, depth starts at 64.
		s.setDepth(gainCurve.curveSize / 2);
		return s;
	}
	
	public WmpMode(String id) {
		super(id);
		buildDisplayName("WMP");

		Profile.GainCurve c = gainCurve;
		c.scale = 16;
		c.angle = 1.3962634F;
		c.enabled = false;
		c.frequency = 0;
		
		c.curveSize = 128;
		c.sampleCount = 512;
		int[] w = c.gainTableA;
		w[0] = 280;
		w[1] = 392;
		w[2] = 450;
		w[3] = 512;
		
		int[] g = c.gainTableB;
		g[0] = 100;
		g[1] = 140;
		g[2] = 160;
		g[3] = 180;
		
		c.curveTable = new TableBuilder(-0.026, 1.0, 70.0 / 255, 1.05).build();
		c.numerator = 2222222;
		
		int[] q = c.divisors;
		q[0] = 1;
		q[1] = 1;
		q[2] = 1;
		q[3] = 1;
	}
}
