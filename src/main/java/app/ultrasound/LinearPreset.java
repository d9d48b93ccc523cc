package app.ultrasound;

import wifi.probe.TableBuilder;

/**
 * Wide-angle preset: the constructor fills the gain curve with fixed values. gainTableA,
 * gainTableB and divisors each get entries 0..3, one per selectable index.
 */
public class LinearPreset extends ConvexProbe {
    public LinearPreset(String str) {
        super(str);
        this.buildDisplayName("WLP");
        this.gainCurve.scale = 100000.0f;
        // angle and frequency both derive from 38.4; change them together or they disagree.
        this.gainCurve.angle = Profile.computeAngle(38.4f);
        this.gainCurve.enabled = true;
        this.gainCurve.frequency = 38.4f;
        this.gainCurve.curveSize = 128;
        this.gainCurve.sampleCount = 512;
        final int[] lineSizes = this.gainCurve.gainTableA;
        lineSizes[0] = 512;
        lineSizes[1] = 512;
        lineSizes[2] = 512;
        lineSizes[3] = 512;
        final int[] depthLimits = this.gainCurve.gainTableB;
        depthLimits[0] = 40;
        depthLimits[1] = 60;
        depthLimits[2] = 80;
        depthLimits[3] = 100;
        // Linear presets pick their curve by factor (1.3); ModePreset picks by index (5).
        this.gainCurve.curveTable = new TableBuilder(1.3f).build();
        this.gainCurve.numerator = 5.0E7f;
        final int[] levels = this.gainCurve.divisors;
        levels[0] = 5;
        levels[1] = 8;
        levels[2] = 10;
        levels[3] = 13;
        this.setPresetData("{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2},'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1}}");
    }
}
