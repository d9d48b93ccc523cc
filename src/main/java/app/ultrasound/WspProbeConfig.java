package app.ultrasound;

/**
 * Convex probe with four depth settings. depthSamples, depths and levelDivisors are parallel
 * arrays indexed by range index.
 */
public class WspProbeConfig extends ConvexProbe {
   public WspProbeConfig(String name) {
      super(name);
      this.setTypeCode("WSP");
      this.config.radius = 41.0F;
      // About 78 degrees.
      this.config.scanAngle = 1.3613569F;
      this.config.linear = false;
      this.config.offset = 0.0F;
      this.config.lineCount = 128;
      this.config.sampleCount = 512;
      this.config.depthSamples[0] = 512;
      this.config.depthSamples[1] = 512;
      this.config.depthSamples[2] = 512;
      this.config.depthSamples[3] = 512;
      this.config.depths[0] = 90;
      this.config.depths[1] = 120;
      this.config.depths[2] = 160;
      this.config.depths[3] = 200;
      this.config.curve = CurveFactory.getInstance().create(1.3F);
      this.config.sampleRate = 5.0E7F;
      // Used as rounding divisors for the doubled level, one per range index.
      this.config.levelDivisors[0] = 11;
      this.config.levelDivisors[1] = 16;
      this.config.levelDivisors[2] = 20;
      this.config.levelDivisors[3] = 25;
      this.setPresets("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
   }
}
