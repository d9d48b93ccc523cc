/*
 * Sets up the WMP preset with its curve disabled, a 128-entry curve sampled 512 times and equal
 * divisors, and passes per-exam gain and zoom defaults to setPresetData. Sessions are
 * FlaggedCamera objects with the force flag off.
 */
package app.ultrasound;

import wifi.probe.TableBuilder;

public class WmpProfile extends BaseCamera {

    public WmpProfile() {
    }

    public WmpProfile(String data) {
        super(data);
        buildDisplayName("WMP");

        gainCurve.enabled = false;
        gainCurve.frequency = 0.0f;
        gainCurve.curveSize = 128;
        gainCurve.sampleCount = 512;
        gainCurve.scale = 16.0f;
        gainCurve.angle = 1.3962634f;
        gainCurve.gainTableA[0] = 280;
        gainCurve.gainTableA[1] = 392;
        gainCurve.gainTableA[2] = 450;
        gainCurve.gainTableA[3] = 512;
        gainCurve.gainTableB[0] = 100;
        gainCurve.gainTableB[1] = 140;
        gainCurve.gainTableB[2] = 160;
        gainCurve.gainTableB[3] = 180;
        gainCurve.curveTable = new TableBuilder(-0.026, 1.0, 0.27450980392156865, 1.05).build();
        // With every divisor at 1, each level has factor 2.222222e6 and depth 780000 / 2.222222e6,
        // about 0.351.
        gainCurve.numerator = 2.222222E06f;
        gainCurve.divisors[0] = 1;
        gainCurve.divisors[1] = 1;
        gainCurve.divisors[2] = 1;
        gainCurve.divisors[3] = 1;
        // For example, abdomen has gain 80 and zoom 3, and kidney has gain 40 and zoom 1.
        setPresetData("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }

    @Override
    public ImageMode createImageMode() {
        FlaggedCamera flaggedCamera = new FlaggedCamera();
        flaggedCamera.setForceFlag(false);
        flaggedCamera.frameBuffer = new FrameBuffer(gainCurve.curveSize, 0);
        flaggedCamera.profile = this;
        // curveSize 128 gives 64, which lies inside the [0, 127] clamp, so maxDepth becomes 64.
        flaggedCamera.setDepth(gainCurve.curveSize / 2);
        return flaggedCamera;
    }
}
