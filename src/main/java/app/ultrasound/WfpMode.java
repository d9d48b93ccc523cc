/*
 * Configures a WFP convex probe by filling the inherited gain curve: frequency 38.4 with its
 * computed angle, curve size 128 over 512 samples, four-entry gain and divisor tables, and a curve
 * table built from 1.1.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WfpMode extends ConvexProbe {

	public WfpMode(String id) {
		super(id);
		buildDisplayName("WFP");

		Profile.GainCurve c = gainCurve;
		c.scale = 100000;
		// angle and frequency both derive from 38.4, so keep them in step.
		c.angle = Profile.computeAngle(38.4f);
		c.enabled = true;
		c.frequency = 38.4f;

		c.curveSize = 128;
		c.sampleCount = 512;
		int[] w = c.gainTableA;
		w[0] = 512;
		w[1] = 512;
		w[2] = 395;
		w[3] = 512;

		int[] g = c.gainTableB;
		g[0] = 45;
		g[1] = 60;
		g[2] = 80;
		g[3] = 120;

		c.curveTable = new TableBuilder(1.1f).build();
		c.numerator = 50000 * 1000;

		int[] q = c.divisors;
		q[0] = 6;
		q[1] = 8;
		q[2] = 13;
		q[3] = 15;
	}
}
