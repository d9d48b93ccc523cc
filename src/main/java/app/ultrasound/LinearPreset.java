package app.ultrasound;

/**
 * Wide-angle preset: the constructor fills the gain curve with fixed values. lineSizes,
 * depthLimits and levels each get entries 0..3, one per selectable index.
 */
public class LinearPreset extends ConvexProbe {
    public LinearPreset(String str) {
        super(str);
        this.buildDisplayName("WLP");
        this.gainCurve.range = 100000.0f;
        // angleRad and angleDeg both derive from 38.4; change them together or they disagree.
        this.gainCurve.angleRad = ScanProfile.computeAngle(38.4f);
        this.gainCurve.enabled = true;
        this.gainCurve.angleDeg = 38.4f;
        this.gainCurve.sampleCount = 128;
        this.gainCurve.lineSamples = 512;
        final int[] lineSizes = this.gainCurve.lineSizes;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.depthLimits;
        depthLimits[0] = 40;
        depthLimits[1] = 60;
        depthLimits[2] = 80;
        depthLimits[3] = 100;
        // Linear presets pick their curve by factor (1.3); ModePreset picks by index (5).
        this.gainCurve.curveFactor = CurveFactory.getInstance().curveForFactor(1.3f);
        this.gainCurve.clockRate = 5.0E7f;
        final int[] levels = this.gainCurve.levels;
        levels[0] = 5;
        levels[1] = 8;
        levels[2] = 10;
        levels[3] = 13;
        this.setPresetData("{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2,'},'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}");
    }
}
