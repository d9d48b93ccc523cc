package app.ultrasound;

public class WfpCamera extends BaseCamera {
    public WfpCamera(String name) {
        super(name);
        // maxGain and the value passed to computeAngle are both 38.4. Depth becomes 128 / 2 = 64
        // through createImageMode.
        buildDisplayName("WFP");
        GainCurve gain = this.gainCurve;
        gain.frequency = 100000.0f;
        gain.angle = ScanProfile.computeAngle(38.4f);
        GainCurve gain2 = this.gainCurve;
        gain2.enabled = true;
        gain2.maxGain = 38.4f;
        gain2.sampleCount = 128;
        gain2.curveSize = 512;
        int[] thresholds = gain2.thresholds;
        thresholds[0] = 512;
        thresholds[1] = 512;
        thresholds[2] = 512;
        thresholds[3] = 512;
        int[] levels = gain2.levels;
        levels[0] = 45;
        levels[1] = 80;
        levels[2] = 100;
        levels[3] = 120;
        gain2.curve = CurveFactory.getInstance().gammaCurve(1.1f);
        GainCurve gain3 = this.gainCurve;
        gain3.scale = 50000000.0f;
        // Step values rise from 6 to 15 across the four entries, in the same order as thresholds
        // and levels.
        int[] steps = gain3.steps;
        steps[0] = 6;
        steps[1] = 10;
        steps[2] = 13;
        steps[3] = 15;
    }
}
