package app.ultrasound;

public class CardiacStProfile extends BaseProbe {
    public CardiacStProfile(String data) {
        super(data);
        // Single-pass loop. The break leaves non "ST-1C " data with base defaults, and init() is
        // reached only on the matching path.
        do {
            if (!data.startsWith("ST-1C ")) {
                 break;
            }
            buildDisplayName("WTP");

            // Per level, depth = 780000/(4e7/divisor): level 0 is 0.039 and level 3 is 0.195.
            gainCurve.enabled = true;
            gainCurve.frequency = 38.4f;
            gainCurve.curveSize = 128;
            gainCurve.sampleCount = 512;
            gainCurve.scale = 100000;
            // computeAngle(38.4) is about 0.000384 rad.
            gainCurve.angle = computeAngle(38.4f);
            gainCurve.gainTableA[0] = 502;
            gainCurve.gainTableA[1] = 502;
            gainCurve.gainTableA[2] = 502;
            gainCurve.gainTableA[3] = 502;
            gainCurve.gainTableB[0] = 20;
            gainCurve.gainTableB[1] = 40;
            gainCurve.gainTableB[2] = 60;
            gainCurve.gainTableB[3] = 100;
            gainCurve.numerator = 4e7f;
            gainCurve.divisors[0] = 2;
            gainCurve.divisors[1] = 4;
            gainCurve.divisors[2] = 6;
            gainCurve.divisors[3] = 10;
            gainCurve.curveTable = CurveFactory.instance().lookupCurve(4);

            // Near and far ranges have four rows each, one per gain level 0 to 3.
            focus.mode = 0;
            focus.zoneCount = 2;
            focus.nearRanges[0][0] = 6.0f;
            focus.nearRanges[0][1] = 15.0f;
            focus.nearRanges[1][0] = 9.0f;
            focus.nearRanges[1][1] = 20.0f;
            focus.nearRanges[2][0] = 12.0f;
            focus.nearRanges[2][1] = 25.0f;
            focus.nearRanges[3][0] = 15.0f;
            focus.nearRanges[3][1] = 30.0f;
            focus.focusCount = 2;
            focus.farRanges[0][0] = 4.0f;
            focus.farRanges[0][1] = 9.0f;
            focus.farRanges[1][0] = 9.0f;
            focus.farRanges[1][1] = 15.0f;
            focus.farRanges[2][0] = 9.0f;
            focus.farRanges[2][1] = 20.0f;
            focus.farRanges[3][0] = 12.0f;
            focus.farRanges[3][1] = 25.0f;
            focus.focusStart = 7.5f;
            focus.focusEnd = 10.0f;

            scanConfig.mode = 0;
            scanConfig.stepCount = 4;
            scanConfig.depthSteps[0] = 6.0f;
            scanConfig.depthSteps[1] = 12.0f;
            scanConfig.depthSteps[2] = 20.0f;
            scanConfig.depthSteps[3] = 25.0f;
            scanConfig.focusStep = 10;
            scanConfig.lineGroup = 16;
            // Derived from sampleCount, 512/2 = 256, so sampleCount must be set first.
            scanConfig.halfSamples = gainCurve.sampleCount / 2;
            scanConfig.sampleFactor = 4;
            scanConfig.frequencies[0] = 1250;
            scanConfig.frequencies[1] = 2000;
            scanConfig.frequencies[2] = 3200;
            scanConfig.frequencies[3] = 4000;
            scanConfig.rate = 6.6666665f;
            scanConfig.pulseCount = 16;
            scanConfig.pulseGroups = 5;
            // Five angles match pulseGroups = 5. altAngles below likewise match altPulseGroups.
            scanConfig.angles[0] = 0;
            scanConfig.angles[1] = 7;
            scanConfig.angles[2] = 12;
            scanConfig.angles[3] = -7;
            scanConfig.angles[4] = -12;
            scanConfig.altStepCount = 4;
            scanConfig.altDepths[0] = 6;
            scanConfig.altDepths[1] = 12;
            scanConfig.altDepths[2] = 20;
            scanConfig.altDepths[3] = 25;
            scanConfig.altGroup = 4;
            scanConfig.altFrequencies[0] = 1250;
            scanConfig.altFrequencies[1] = 2000;
            scanConfig.altFrequencies[2] = 3200;
            scanConfig.altFrequencies[3] = 4000;
            scanConfig.altLineCount = 8;
            scanConfig.altRate = 6.6666665f;
            scanConfig.altPulseGroups = 5;
            scanConfig.altAngles[0] = 0;
            scanConfig.altAngles[1] = 7;
            scanConfig.altAngles[2] = 12;
            scanConfig.altAngles[3] = -7;
            scanConfig.altAngles[4] = -12;
            // Three weights match the three levels entries.
            scanConfig.weightCount = 3;
            scanConfig.levels[0] = 255;
            scanConfig.levels[1] = 128;
            scanConfig.levels[2] = 64;
            scanConfig.enabled = true;
            scanConfig.flagged = true;
            init();
            return;
        } while (true);

    }

    @Override
    public boolean isMirrored() {
        return true;
    }
    @Override
    public void init() {
        super.init();
        // Runs after super.init(), so these values override whatever the base sets.
        setTimeGain(40);
        setFreezeEnabled(true);
    }

    @Override
    public FrameProcessor getScanSettings() {
        // Four depths, one per gain level, built from the divisors set in the constructor.
        float[] depths = new float[4];
        for (int i = 0;i < 4; i++) {
            float f = getDepthValue(i);
            depths[i] = f;
        }
        getCurveSize();
        int k = getSampleCount();
        DualFrameFilter dualFrameSetup = new DualFrameFilter();
        dualFrameSetup.configure(48, 80, k, 0.3f, 0.12217305f, depths);
        return dualFrameSetup;
    }

    @Override
    public ImageSettings getGeometry() {
        ImageSettings geometry = super.getGeometry();
        geometry.setMode(2);
        return geometry;
    }
}
