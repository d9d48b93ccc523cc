package app.ultrasound;

public class ObstetricWupProfile extends FilterSettings {
    public ObstetricWupProfile(String data) {
        super(data);
        buildDisplayName("WUP");

        // Depth per level: 40e6/16 gives 0.312 and 40e6/40 gives 0.78.
        gainCurve.enabled = true;
        gainCurve.frequency = 180.0f;
        gainCurve.curveSize = 256;
        gainCurve.sampleCount = 256;
        gainCurve.scale = 100000f;
        gainCurve.angle = computeAngle(180.0f);
        gainCurve.gainTableA[0] = 256;
        gainCurve.gainTableA[1] = 256;
        gainCurve.gainTableA[2] = 256;
        gainCurve.gainTableA[3] = 256;
        gainCurve.gainTableB[0] = 80;
        gainCurve.gainTableB[1] = 120;
        gainCurve.gainTableB[2] = 160;
        gainCurve.gainTableB[3] = 200;
        gainCurve.curveTable = CurveFactory.instance().linearCurve(1.0f);
        gainCurve.numerator = 40e6f;
        gainCurve.divisors[0] = 16;
        gainCurve.divisors[1] = 24;
        gainCurve.divisors[2] = 32;
        gainCurve.divisors[3] = 40;

        focus.zoneCount = 2;
        focus.nearRanges[0][0] = 30.0f;
        focus.nearRanges[0][1] = 40.0f;
        focus.nearRanges[1][0] = 40.0f;
        focus.nearRanges[1][1] = 60.0f;
        focus.nearRanges[2][0] = 40.0f;
        focus.nearRanges[2][1] = 70.0f;
        focus.nearRanges[3][0] = 40.0f;
        focus.nearRanges[3][1] = 100.0f;
        // With one focus, only column 0 of farRanges is set.
        focus.focusCount = 1;
        focus.farRanges[0][0] = 40.0f;
        focus.farRanges[1][0] = 60.0f;
        focus.farRanges[2][0] = 80.0f;
        focus.farRanges[3][0] = 100.0f;
        focus.focusStart = 3.5f;
        focus.focusEnd = 5.0f;
    }

    @Override
    public ImageMode createImageMode() {
        // Throws ClassCastException unless the superclass returns an ObstetricProfileBase. The
        // buffer is replaced with a 128-entry one, and maxDepth is left as the superclass set it.
        ImageMode config = (ObstetricProfileBase) super.createImageMode();
        config.frameBuffer = new FrameBuffer(128, 0);
        config.profile = this;
        return config;
    }
}
