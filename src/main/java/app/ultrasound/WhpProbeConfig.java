package app.ultrasound;

public class WhpProbeConfig extends BaseConfigProbe {

    public WhpProbeConfig() {
        super();
    }

    /**
     * Only this constructor fills in the WHP geometry; the no-argument one keeps the base
     * defaults.
     */
    public WhpProbeConfig(String str) {
        super(str);
        setSeries("WHP");
        Profile.GainCurve GainCurve = this.gainCurve;
        GainCurve.radius = 100000.0f;
        // Derived from the same 25.6 used for width below, so the two change together.
        GainCurve.angle = Profile.computeAngle(25.6f);
        GainCurve.linear = true;
        GainCurve.width = 25.6f;
        GainCurve.lineCount = 128;
        GainCurve.sampleCount = 512;
        // Entries 0..3 are written in each table here, so these arrays need at least four slots.
        int[] depthSamples = GainCurve.depthSamples;
        depthSamples[0] = 512;
        depthSamples[1] = 512;
        depthSamples[2] = 512;
        depthSamples[3] = 512;
        int[] depths = GainCurve.depths;
        depths[0] = 20;
        depths[1] = 30;
        depths[2] = 40;
        depths[3] = 55;
        GainCurve.curve = CurveFactory.getInstance().createCurve(5);
        GainCurve.samplingFrequency = 5.0E7f;
        int[] focusIndices = GainCurve.focusIndices;
        focusIndices[0] = 3;
        focusIndices[1] = 4;
        focusIndices[2] = 5;
        focusIndices[3] = 7;
        FilterSettings.FocusConfig FocusConfig = this.focusConfig;
        FocusConfig.primaryCount = 2;
        FocusConfig.primaryZones[0][0] = 6.0f;
        FocusConfig.primaryZones[0][1] = 12.0f;
        FocusConfig.primaryZones[1][0] = 9.0f;
        FocusConfig.primaryZones[1][1] = 15.0f;
        FocusConfig.primaryZones[2][0] = 9.0f;
        FocusConfig.primaryZones[2][1] = 20.0f;
        FocusConfig.primaryZones[3][0] = 9.0f;
        FocusConfig.primaryZones[3][1] = 25.0f;
        // Only column 0 of secondaryZones is set.
        FocusConfig.secondaryCount = 1;
        FocusConfig.secondaryZones[0][0] = 6.0f;
        FocusConfig.secondaryZones[1][0] = 9.0f;
        FocusConfig.secondaryZones[2][0] = 12.0f;
        FocusConfig.secondaryZones[3][0] = 15.0f;
        FocusConfig.primaryDepth = 8.0f;
        FocusConfig.secondaryDepth = 12.0f;

    }

}
