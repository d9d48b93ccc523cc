/*
 * Sets up a convex probe with fixed gain-curve parameters, four-entry gain and divisor tables
 * indexed by range index, and per-preset gain and zoom values.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

/**
 * Convex probe with four depth settings. gainTableA, gainTableB and divisors are parallel
 * arrays indexed by range index.
 */
public class WspProbeConfig extends ConvexProbe {
   public WspProbeConfig(String name) {
      super(name);
      this.buildDisplayName("WSP");
      this.gainCurve.scale = 41.0F;
      this.gainCurve.angle = 1.3613569F;
      this.gainCurve.enabled = false;
      this.gainCurve.frequency = 0.0F;
      this.gainCurve.curveSize = 128;
      this.gainCurve.sampleCount = 512;
      this.gainCurve.gainTableA[0] = 512;
      this.gainCurve.gainTableA[1] = 512;
      this.gainCurve.gainTableA[2] = 512;
      this.gainCurve.gainTableA[3] = 512;
      this.gainCurve.gainTableB[0] = 90;
      this.gainCurve.gainTableB[1] = 120;
      this.gainCurve.gainTableB[2] = 160;
      this.gainCurve.gainTableB[3] = 200;
      this.gainCurve.curveTable = new TableBuilder(1.3F).build();
      this.gainCurve.numerator = 5.0E7F;
      // Divisors used for rounded scaling of the doubled gain by range index. Example: gain 80
      // doubles to 160, and with divisor 16 that gives (160 + 8) / 16 = 10.
      this.gainCurve.divisors[0] = 11;
      this.gainCurve.divisors[1] = 16;
      this.gainCurve.divisors[2] = 20;
      this.gainCurve.divisors[3] = 25;
      this.setPresetData("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
   }
}
