/*
 * Profile preset whose gain curve and focus configuration switch between two fixed parameter sets,
 * chosen by setIndex. The string constructor sets the display name and applies index 0, so a new
 * preset starts with the first set. Each later setIndex call rewrites the shared gainCurve and
 * focusConfig fields in place. Image modes built from this preset are enabled before they are
 * returned.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class ModePreset extends IndexedProfile {
    public ModePreset() {
        super();
    }

    /**
     * Index 0 selects mode zero. Every other value, negatives included, selects mode one. The raw
     * index is stored in profileIndex either way (index is the Wi-Fi channel).
     */
    @Override
    public void setIndex(int n) {
        this.profileIndex = n;
        if (n == 0) {
            this.applyModeZero();
        } else {
            this.applyModeOne();
        }
    }

    /**
     * Each focus row holds zoneCount ascending depths, e.g. row 0 is 6, 15, 25, and rows 0..3
     * match the four gainTableB entries 20..60.
     */
    public void applyModeZero() {
        this.gainCurve.scale      = 100000.0f;
        // angle comes from computeAngle(33.6) and frequency is set to the same 33.6, so change
        // both together.
        this.gainCurve.angle      = Profile.computeAngle(33.6f);
        this.gainCurve.enabled    = true;
        this.gainCurve.frequency  = 33.6f;
        this.gainCurve.curveSize = 160;
        this.gainCurve.sampleCount = 512;
        final int[] lineSizes = this.gainCurve.gainTableA;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.gainTableB;
        // gainTableB rises 20, 30, 40, 60 across range indexes 0 to 3, while every gainTableA
        // entry stays 512.
        depthLimits[0] = 20;
        depthLimits[1] = 30;
        depthLimits[2] = 40;
        depthLimits[3] = 60;
        this.gainCurve.curveTable = new TableBuilder(5).build();
        this.gainCurve.numerator  = 5.0E7f;
        final int[] levels         = this.gainCurve.divisors;
        // The divisors 3, 4, 5, 8 line up with the same four indexes.
        levels[0] = 3;
        levels[1] = 4;
        levels[2] = 5;
        levels[3] = 8;
        // zoneCount 3 matches the three columns written into each nearRanges row below.
        this.focusConfig.zoneCount  = 3;
        final float[][] depths = this.focusConfig.nearRanges;
        final float[] row0 = depths[0]; row0[0] = 6.0f;  row0[1] = 15.0f; row0[2] = 25.0f;
        final float[] row1 = depths[1]; row1[0] = 10.0f; row1[1] = 20.0f; row1[2] = 30.0f;
        final float[] row2 = depths[2]; row2[0] = 10.0f; row2[1] = 25.0f; row2[2] = 35.0f;
        final float[] row3 = depths[3]; row3[0] = 10.0f; row3[1] = 25.0f; row3[2] = 40.0f;
        // focusCount 2 matches the two columns written into each farRanges row.
        this.focusConfig.focusCount  = 2;
        final float[][] widths = this.focusConfig.farRanges;
        final float[] wrow0 = widths[0]; wrow0[0] = 6.0f;  wrow0[1] = 15.0f;
        final float[] wrow1 = widths[1]; wrow1[0] = 10.0f;  wrow1[1] = 20.0f;
        final float[] wrow2 = widths[2]; wrow2[0] = 10.0f;  wrow2[1] = 25.0f;
        final float[] wrow3 = widths[3]; wrow3[0] = 10.0f;  wrow3[1] = 35.0f;
        // Mode one replaces this 7.5 to 10 range with 3.5 to 5.
        this.focusConfig.focusStart = 7.5f;
        this.focusConfig.focusEnd  = 10.0f;
    }

    public void applyModeOne() {
        this.gainCurve.scale      = 60.0f;
        this.gainCurve.angle      = 1.0471976f;   // constant — no TableBuilder call
        // In this mode the curve is disabled and frequency is 0, while angle keeps its fixed
        // value.
        this.gainCurve.enabled    = false;
        this.gainCurve.frequency  = 0.0f;
        this.gainCurve.curveSize = 160;
        this.gainCurve.sampleCount = 512;
        final int[] lineSizes = this.gainCurve.gainTableA;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.gainTableB;
        // Limits here are deeper than in mode zero, 90 to 240 across indexes 0 to 3, with divisors
        // 11 to 30 below.
        depthLimits[0] = 90;
        depthLimits[1] = 160;
        depthLimits[2] = 200;
        depthLimits[3] = 240;
        this.gainCurve.curveTable = new TableBuilder(5).build();
        this.gainCurve.numerator  = 5.0E7f;
        final int[] levels         = this.gainCurve.divisors;
        levels[0] = 11;
        levels[1] = 20;
        levels[2] = 25;
        levels[3] = 30;
        this.focusConfig.zoneCount  = 3;
        final float[][] depths = this.focusConfig.nearRanges;
        // Each row keeps three ascending depths, such as 30, 60, 100 in row 3, to match zoneCount
        // 3.
        final float[] row0 = depths[0]; row0[0] = 20.0f; row0[1] = 40.0f; row0[2] = 60.0f;
        final float[] row1 = depths[1]; row1[0] = 30.0f; row1[1] = 50.0f; row1[2] = 70.0f;
        final float[] row2 = depths[2]; row2[0] = 30.0f; row2[1] = 60.0f; row2[2] = 80.0f;
        final float[] row3 = depths[3]; row3[0] = 30.0f; row3[1] = 60.0f; row3[2] = 100.0f;
        // Only column 0 is rewritten here. After a switch from mode zero, column 1 still holds
        // mode zero's widths; focusCount = 1 is what keeps it out of use.
        this.focusConfig.focusCount = 1;
        this.focusConfig.farRanges[0][0] = 30.0f;
        this.focusConfig.farRanges[1][0] = 50.0f;
        this.focusConfig.farRanges[2][0] = 60.0f;
        this.focusConfig.farRanges[3][0] = 80.0f;
        this.focusConfig.focusStart = 3.5f;
        this.focusConfig.focusEnd  = 5.0f;
    }

    @Override
    public ImageMode createImageMode() {
        final ImageMode m = super.createImageMode();
        // The mode from super is enabled here, so callers always receive an enabled mode.
        m.setEnabled(true);
        return m;
    }

    public ModePreset(final String str) {
        super(str);
        this.buildDisplayName("WXP");
        // setIndex(0) fills gainCurve and focusConfig at construction; the no-argument constructor
        // only calls super and does not do this.
        this.setIndex(0);
    }
}
