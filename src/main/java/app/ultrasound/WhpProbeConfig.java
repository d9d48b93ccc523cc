/*
 * Fills in a fixed gain curve and focus configuration in the constructor that takes a name; the
 * no-argument constructor leaves the base defaults untouched.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WhpProbeConfig extends BaseConfigProbe {

    public WhpProbeConfig() {
        super();
    }

    public WhpProbeConfig(String str) {
        super(str);
        buildDisplayName("WHP");
        Profile.GainCurve GainCurve = this.gainCurve;
        GainCurve.scale = 100000.0f;
        // Derived from the same 25.6 used for the width (frequency) below, so the two change
        // together.
        GainCurve.angle = Profile.computeAngle(25.6f);
        GainCurve.enabled = true;
        GainCurve.frequency = 25.6f;
        GainCurve.curveSize = 128;
        GainCurve.sampleCount = 512;
        // gainTableA, gainTableB and divisors each have only indexes 0 to 3 written here.
        int[] depthSamples = GainCurve.gainTableA;
        depthSamples[0] = 512;
        depthSamples[1] = 512;
        depthSamples[2] = 512;
        depthSamples[3] = 512;
        int[] depths = GainCurve.gainTableB;
        depths[0] = 20;
        depths[1] = 30;
        depths[2] = 40;
        depths[3] = 55;
        GainCurve.curveTable = new TableBuilder(5).build();
        GainCurve.numerator = 5.0E7f;
        int[] focusIndices = GainCurve.divisors;
        focusIndices[0] = 3;
        focusIndices[1] = 4;
        focusIndices[2] = 5;
        focusIndices[3] = 7;
        // Rows 0 to 3 of nearRanges get both columns, each pair with the smaller value in column
        // 0.
        BaseCamera.FocusConfig FocusConfig = this.focusConfig;
        FocusConfig.zoneCount = 2;
        FocusConfig.nearRanges[0][0] = 6.0f;
        FocusConfig.nearRanges[0][1] = 12.0f;
        FocusConfig.nearRanges[1][0] = 9.0f;
        FocusConfig.nearRanges[1][1] = 15.0f;
        FocusConfig.nearRanges[2][0] = 9.0f;
        FocusConfig.nearRanges[2][1] = 20.0f;
        FocusConfig.nearRanges[3][0] = 9.0f;
        FocusConfig.nearRanges[3][1] = 25.0f;
        // Only column 0 of farRanges is set.
        FocusConfig.focusCount = 1;
        FocusConfig.farRanges[0][0] = 6.0f;
        FocusConfig.farRanges[1][0] = 9.0f;
        FocusConfig.farRanges[2][0] = 12.0f;
        FocusConfig.farRanges[3][0] = 15.0f;
        // Set last, after both range tables are filled.
        FocusConfig.focusStart = 8.0f;
        FocusConfig.focusEnd = 12.0f;

    }

}
