package app.ultrasound;

public class WfpMode extends ConvexProbe {

	public WfpMode(String id) {
		super(id);
		setLabel("WFP");

		Profile.GainCurve c = gainCurve;
		c.range = 100000;
		// angle and rate both derive from 38.4, so keep them in step.
		c.angle = Profile.computeAngle(38.4f);
		c.invert = true;
		c.rate = 38.4f;

		c.lineCount = 128;
		c.sampleCount = 512;
		int[] w = c.pixelWidths;
		w[0] = 512;
		w[1] = 512;
		// Only the third width differs from 512.
		w[2] = 395;
		w[3] = 512;

		int[] g = c.gainValues;
		g[0] = 45;
		g[1] = 60;
		g[2] = 80;
		g[3] = 120;

		c.shape = CurveFactory.getInstance().linearCurve(1.1f);
		c.scale = 50000 * 1000;

		int[] q = c.depthSteps;
		q[0] = 6;
		q[1] = 8;
		q[2] = 13;
		q[3] = 15;
	}
}
