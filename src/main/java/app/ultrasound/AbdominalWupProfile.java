/*
 * Sets up a WUP profile's gain curve: a 256-entry curve sampled 256 times over a 180-unit width,
 * with four-entry gain and divisor tables indexed by the zoom level 0 to 3. Its sessions are plain
 * ImageMode objects.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class AbdominalWupProfile extends BaseCamera {
     public AbdominalWupProfile(String data) {
         super(data);
         buildDisplayName("WUP");

         gainCurve.enabled = true;
         gainCurve.frequency = 180.0f;
         gainCurve.curveSize = 256;
         gainCurve.sampleCount = 256;
         gainCurve.scale = 100000;
         gainCurve.angle = computeAngle(180.0f);
         gainCurve.gainTableA[0] = 256;
         gainCurve.gainTableA[1] = 256;
         gainCurve.gainTableA[2] = 256;
         gainCurve.gainTableA[3] = 256;
         gainCurve.gainTableB[0] = 70;
         gainCurve.gainTableB[1] = 100;
         gainCurve.gainTableB[2] = 120;
         gainCurve.gainTableB[3] = 160;
         gainCurve.curveTable = new TableBuilder(1.0f).build();
         gainCurve.numerator = 50e6f;
         gainCurve.divisors[0] = 18;
         gainCurve.divisors[1] = 26;
         gainCurve.divisors[2] = 32;
         gainCurve.divisors[3] = 40;
     }

     @Override
    public ImageMode createImageMode() {
        ImageMode imageMode = new ImageMode();
        // Only 128 lines are buffered though curveSize is 256, and setDepth is not called, so
        // maxDepth stays at its default of 64.
        imageMode.frameBuffer = new FrameBuffer(128, 0);
        imageMode.profile = this;
        return imageMode;
    }
}
