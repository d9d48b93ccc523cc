/*
 * Sets up the obstetric WUP preset: a 256-entry gain curve over a 180-unit width with divisors 16
 * to 40, two near focus zones per level and one far focus start per level. Sessions come from the
 * superclass with a smaller frame buffer.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class ObstetricWupProfile extends BaseCamera {
    public ObstetricWupProfile(String data) {
        super(data);
        buildDisplayName("WUP");

        gainCurve.enabled = true;
        gainCurve.frequency = 180.0f;
        gainCurve.curveSize = 256;
        gainCurve.sampleCount = 256;
        gainCurve.scale = 100000f;
        gainCurve.angle = computeAngle(180.0f);
        gainCurve.gainTableA[0] = 256;
        gainCurve.gainTableA[1] = 256;
        gainCurve.gainTableA[2] = 256;
        gainCurve.gainTableA[3] = 256;
        gainCurve.gainTableB[0] = 80;
        gainCurve.gainTableB[1] = 120;
        gainCurve.gainTableB[2] = 160;
        gainCurve.gainTableB[3] = 200;
        gainCurve.curveTable = new TableBuilder(1.0f).build();
        // Depth per level is 780000 * divisor / 40e6: 0.312, 0.468, 0.624 and 0.78.
        gainCurve.numerator = 40e6f;
        gainCurve.divisors[0] = 16;
        gainCurve.divisors[1] = 24;
        gainCurve.divisors[2] = 32;
        gainCurve.divisors[3] = 40;

        focusConfig.zoneCount = 2;
        focusConfig.nearRanges[0][0] = 30.0f;
        focusConfig.nearRanges[0][1] = 40.0f;
        focusConfig.nearRanges[1][0] = 40.0f;
        focusConfig.nearRanges[1][1] = 60.0f;
        focusConfig.nearRanges[2][0] = 40.0f;
        focusConfig.nearRanges[2][1] = 70.0f;
        focusConfig.nearRanges[3][0] = 40.0f;
        focusConfig.nearRanges[3][1] = 100.0f;
        // With focusCount 1, only the first column of farRanges is filled.
        focusConfig.focusCount = 1;
        focusConfig.farRanges[0][0] = 40.0f;
        focusConfig.farRanges[1][0] = 60.0f;
        focusConfig.farRanges[2][0] = 80.0f;
        focusConfig.farRanges[3][0] = 100.0f;
        focusConfig.focusStart = 3.5f;
        focusConfig.focusEnd = 5.0f;
    }

    @Override
    public ImageMode createImageMode() {
        // The superclass's session keeps its maxDepth, and its buffer is replaced with a
        // 128-entry one.
        ImageMode config = super.createImageMode();
        config.frameBuffer = new FrameBuffer(128, 0);
        // profile is set again to this object after the superclass's session is taken.
        config.profile = this;
        return config;
    }
}
