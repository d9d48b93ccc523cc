/*
 * Convex profile that fills its gain curve at construction. It sets a 128-line by 512-sample
 * geometry, four-entry rate, gain and divisor tables, a fixed numerator and scale, and per-exam
 * gain and zoom presets.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WhpProbe extends ConvexProbe {

    public WhpProbe(String name) {
        super(name);

        this.buildDisplayName("WHP");

        this.gainCurve.scale = 100000;
        // The angle is computed from 25.6, the same value stored as the width (frequency) below.
        this.gainCurve.angle = this.computeAngle(25.6f);
        this.gainCurve.enabled = true;
        this.gainCurve.frequency = 25.6f;

        /*convex : 128 512*/
        this.gainCurve.curveSize = 128;
        // With curveSize 128, the inherited createImageMode sets the initial depth to 64.
        this.gainCurve.sampleCount = 512;

        // All four entries of gainTableA, gainTableB and divisors are written, so each table needs
        // at least four slots.
        int[] samplingRate = this.gainCurve.gainTableA;
        samplingRate[0] = 512;
        samplingRate[1] = 512;
        samplingRate[2] = 512;
        samplingRate[3] = 512;

        int[] gain = this.gainCurve.gainTableB;
        gain[0] = 20;
        gain[1] = 30;
        gain[2] = 40;
        gain[3] = 50;

        /** 记录 curve id */
        this.gainCurve.curveTable = new TableBuilder(1f).build();

        this.gainCurve.numerator = 50E6f;

        int[] dds = this.gainCurve.divisors;
        dds[0] = 3;
        dds[1] = 4;
        dds[2] = 5;
        dds[3] = 7;

        // Each preset name maps to a gain and a zoom; for example, thyroid gets gain 80 and zoom
        // 3.
        this.setPresetData(
                "{" +
                        "'thyroid':{'gain':80,'zoom':3}," +
                        "'smallParts':{'gain':60,'zoom':2}," +
                        "'pediatrics':{'gain':60,'zoom':2}," +
                        "'vascular':{'gain':60,'zoom':2}," +
                        "'carotid':{'gain':60,'zoom':2}," +
                        "'breast':{'gain':60,'zoom':2}," +
                        "'msk':{'gain':40,'zoom':1}" +
                        "}");
    }
}
