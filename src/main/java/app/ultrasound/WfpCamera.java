package app.ultrasound;

import wifi.probe.TableBuilder;

public class WfpCamera extends BaseCamera {
    public WfpCamera(String name) {
        super(name);
        // frequency and the value passed to computeAngle are both 38.4. Depth becomes 128 / 2 = 64
        // through createImageMode.
        buildDisplayName("WFP");
        GainCurve gain = this.gainCurve;
        gain.scale = 100000.0f;
        gain.angle = Profile.computeAngle(38.4f);
        GainCurve gain2 = this.gainCurve;
        gain2.enabled = true;
        gain2.frequency = 38.4f;
        gain2.curveSize = 128;
        gain2.sampleCount = 512;
        int[] thresholds = gain2.gainTableA;
        thresholds[0] = 512;
        thresholds[1] = 512;
        thresholds[2] = 512;
        thresholds[3] = 512;
        int[] levels = gain2.gainTableB;
        levels[0] = 45;
        levels[1] = 80;
        levels[2] = 100;
        levels[3] = 120;
        gain2.curveTable = new TableBuilder(1.1f).build();
        GainCurve gain3 = this.gainCurve;
        gain3.numerator = 50000000.0f;
        // Divisor values rise from 6 to 15 across the four entries, in the same order as gainTableA
        // and gainTableB.
        int[] steps = gain3.divisors;
        steps[0] = 6;
        steps[1] = 10;
        steps[2] = 13;
        steps[3] = 15;
    }
}
