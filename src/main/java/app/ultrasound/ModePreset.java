package app.ultrasound;

/**
 * Two-mode preset. setIndex switches between two complete parameter sets, and each one rewrites
 * the gain curve and focus tables.
 */
public class ModePreset extends IndexedProfile {
    public ModePreset() {
        super();
    }

    /**
     * Index 0 selects mode zero. Every other value, negatives included, selects mode one. The raw
     * index is stored either way.
     */
    @Override
    public void setIndex(int n) {
        this.index = n;
        if (n == 0) {
            this.applyModeZero();
        } else {
            this.applyModeOne();
        }
    }

    /**
     * Each focus row holds depthCount ascending depths, e.g. row 0 is 6, 15, 25, and rows 0..3
     * match the four depthLimits entries 20..60.
     */
    public void applyModeZero() {
        this.gainCurve.range      = 100000.0f;
        this.gainCurve.angleRad   = ScanProfile.computeAngle(33.6f);
        this.gainCurve.enabled    = true;
        this.gainCurve.angleDeg   = 33.6f;
        this.gainCurve.sampleCount = 160;
        this.gainCurve.lineSamples = 512;
        final int[] lineSizes = this.gainCurve.lineSizes;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.depthLimits;
        depthLimits[0] = 20;
        depthLimits[1] = 30;
        depthLimits[2] = 40;
        depthLimits[3] = 60;
        this.gainCurve.curveFactor = CurveFactory.getInstance().curveForIndex(5);
        this.gainCurve.clockRate   = 5.0E7f;
        final int[] levels         = this.gainCurve.levels;
        levels[0] = 3;
        levels[1] = 4;
        levels[2] = 5;
        levels[3] = 8;
        this.focusConfig.depthCount  = 3;
        final float[][] depths = this.focusConfig.depths;
        final float[] row0 = depths[0]; row0[0] = 6.0f;  row0[1] = 15.0f; row0[2] = 25.0f;
        final float[] row1 = depths[1]; row1[0] = 10.0f; row1[1] = 20.0f; row1[2] = 30.0f;
        final float[] row2 = depths[2]; row2[0] = 10.0f; row2[1] = 25.0f; row2[2] = 35.0f;
        final float[] row3 = depths[3]; row3[0] = 10.0f; row3[1] = 25.0f; row3[2] = 40.0f;
        // Mode zero uses two width columns per row.
        this.focusConfig.widthCount  = 2;
        final float[][] widths = this.focusConfig.widths;
        final float[] wrow0 = widths[0]; wrow0[0] = 6.0f;  wrow0[1] = 15.0f;
        final float[] wrow1 = widths[1]; wrow1[0] = 10.0f;  wrow1[1] = 20.0f;
        final float[] wrow2 = widths[2]; wrow2[0] = 10.0f;  wrow2[1] = 25.0f;
        final float[] wrow3 = widths[3]; wrow3[0] = 10.0f;  wrow3[1] = 35.0f;
        this.focusConfig.nearLimit = 7.5f;
        this.focusConfig.farLimit  = 10.0f;
    }

    /**
     * Far-field parameter set: the deeper limits 90..240 and focus depths up to 100 pair with the
     * narrower near/far limits below.
     */
    public void applyModeOne() {
        this.gainCurve.range      = 60.0f;
        this.gainCurve.angleRad   = 1.0471976f;   // constant — no CurveFactory call
        // In this mode the curve is disabled and angleDeg is 0, while angleRad keeps its fixed
        // value.
        this.gainCurve.enabled    = false;
        this.gainCurve.angleDeg   = 0.0f;
        this.gainCurve.sampleCount = 160;
        this.gainCurve.lineSamples = 512;
        final int[] lineSizes = this.gainCurve.lineSizes;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.depthLimits;
        depthLimits[0] = 90;
        depthLimits[1] = 160;
        depthLimits[2] = 200;
        depthLimits[3] = 240;
        this.gainCurve.curveFactor = CurveFactory.getInstance().curveForIndex(5);
        this.gainCurve.clockRate   = 5.0E7f;
        final int[] levels         = this.gainCurve.levels;
        levels[0] = 11;
        levels[1] = 20;
        levels[2] = 25;
        levels[3] = 30;
        this.focusConfig.depthCount  = 3;
        final float[][] depths = this.focusConfig.depths;
        final float[] row0 = depths[0]; row0[0] = 20.0f; row0[1] = 40.0f; row0[2] = 60.0f;
        final float[] row1 = depths[1]; row1[0] = 30.0f; row1[1] = 50.0f; row1[2] = 70.0f;
        final float[] row2 = depths[2]; row2[0] = 30.0f; row2[1] = 60.0f; row2[2] = 80.0f;
        final float[] row3 = depths[3]; row3[0] = 30.0f; row3[1] = 60.0f; row3[2] = 100.0f;
        // Only column 0 is rewritten here. After a switch from mode zero, column 1 still holds
        // mode zero's widths; widthCount = 1 is what keeps it out of use.
        this.focusConfig.widthCount = 1;
        this.focusConfig.widths[0][0] = 30.0f;
        this.focusConfig.widths[1][0] = 50.0f;
        this.focusConfig.widths[2][0] = 60.0f;
        this.focusConfig.widths[3][0] = 80.0f;
        this.focusConfig.nearLimit = 3.5f;
        this.focusConfig.farLimit  = 5.0f;
    }

    @Override
    public ImageMode createScan() {
        // The scan display is always made visible for this preset.
        final ImageMode m = super.createScan();
        m.display.setVisible(true);
        return m;
    }

    /**
     * This constructor applies mode zero after naming. The no-argument constructor applies no mode
     * at all.
     */
    public ModePreset(final String str) {
        super(str);
        this.buildDisplayName("WXP");
        this.setIndex(0);
    }
}
