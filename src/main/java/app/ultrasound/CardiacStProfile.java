/*
 * Sets up the ST-1C cardiac preset. Its gain curve, focus zones and probe settings are filled in
 * only when the preset string starts with "ST-1C ". init then sets time gain 40 and enables freeze
 * on top of the base setup. The profile reports itself mirrored, asks for capture mode 2, and
 * builds a DualFrameFilter whose depths come from the curve's numerator and divisors.
 */
package app.ultrasound;

import wifi.probe.CaptureOptions;
import wifi.probe.TableBuilder;

public class CardiacStProfile extends BaseCamera {
    public CardiacStProfile(String data) {
        super(data);
        // The loop runs once: any other prefix breaks out with only the superclass setup, and init
        // is then not called here.
        do {
            if (!data.startsWith("ST-1C ")) {
                 break;
            }
            buildDisplayName("WTP");

            gainCurve.enabled = true;
            gainCurve.frequency = 38.4f;
            gainCurve.curveSize = 128;
            gainCurve.sampleCount = 512;
            gainCurve.scale = 100000;
            gainCurve.angle = computeAngle(38.4f);
            gainCurve.gainTableA[0] = 502;
            gainCurve.gainTableA[1] = 502;
            gainCurve.gainTableA[2] = 502;
            gainCurve.gainTableA[3] = 502;
            gainCurve.gainTableB[0] = 20;
            gainCurve.gainTableB[1] = 40;
            gainCurve.gainTableB[2] = 60;
            gainCurve.gainTableB[3] = 100;
            // With numerator 4e7 the divisors give factors 2e7, 1e7, about 6.67e6 and 4e6, which
            // getDepthValue turns into 0.039, 0.078, 0.117 and 0.195.
            gainCurve.numerator = 4e7f;
            gainCurve.divisors[0] = 2;
            gainCurve.divisors[1] = 4;
            gainCurve.divisors[2] = 6;
            gainCurve.divisors[3] = 10;
            gainCurve.curveTable = new TableBuilder(4).build();

            focusConfig.mode = 0;
            focusConfig.zoneCount = 2;
            focusConfig.nearRanges[0][0] = 6.0f;
            focusConfig.nearRanges[0][1] = 15.0f;
            focusConfig.nearRanges[1][0] = 9.0f;
            focusConfig.nearRanges[1][1] = 20.0f;
            focusConfig.nearRanges[2][0] = 12.0f;
            focusConfig.nearRanges[2][1] = 25.0f;
            focusConfig.nearRanges[3][0] = 15.0f;
            focusConfig.nearRanges[3][1] = 30.0f;
            focusConfig.focusCount = 2;
            focusConfig.farRanges[0][0] = 4.0f;
            focusConfig.farRanges[0][1] = 9.0f;
            focusConfig.farRanges[1][0] = 9.0f;
            focusConfig.farRanges[1][1] = 15.0f;
            focusConfig.farRanges[2][0] = 9.0f;
            focusConfig.farRanges[2][1] = 20.0f;
            focusConfig.farRanges[3][0] = 12.0f;
            focusConfig.farRanges[3][1] = 25.0f;
            focusConfig.focusStart = 7.5f;
            focusConfig.focusEnd = 10.0f;

            probeSettings.mode = 0;
            probeSettings.channels = 4;
            probeSettings.depths[0] = 6.0f;
            probeSettings.depths[1] = 12.0f;
            probeSettings.depths[2] = 20.0f;
            probeSettings.depths[3] = 25.0f;
            probeSettings.maxDepth = 10;
            probeSettings.minDepth = 16;
            // Derived from the curve, so it must follow the sampleCount assignment above: 512 / 2
            // gives 256.
            probeSettings.gainBase = gainCurve.sampleCount / 2;
            probeSettings.lineSkip = 4;
            probeSettings.frequencies[0] = 1250;
            probeSettings.frequencies[1] = 2000;
            probeSettings.frequencies[2] = 3200;
            probeSettings.frequencies[3] = 4000;
            probeSettings.frequencyScale = 6.6666665f;
            probeSettings.pulses = 16;
            probeSettings.pulseCount = 5;
            // Five offsets match pulseCount = 5. altOffsets below likewise match sampleStep.
            probeSettings.offsets[0] = 0;
            probeSettings.offsets[1] = 7;
            probeSettings.offsets[2] = 12;
            probeSettings.offsets[3] = -7;
            probeSettings.offsets[4] = -12;
            probeSettings.filterCount = 4;
            probeSettings.filterTable[0] = 6;
            probeSettings.filterTable[1] = 12;
            probeSettings.filterTable[2] = 20;
            probeSettings.filterTable[3] = 25;
            probeSettings.filterStep = 4;
            probeSettings.sampleRates[0] = 1250;
            probeSettings.sampleRates[1] = 2000;
            probeSettings.sampleRates[2] = 3200;
            probeSettings.sampleRates[3] = 4000;
            probeSettings.sampleRateCount = 8;
            probeSettings.sampleScale = 6.6666665f;
            probeSettings.sampleStep = 5;
            probeSettings.altOffsets[0] = 0;
            probeSettings.altOffsets[1] = 7;
            probeSettings.altOffsets[2] = 12;
            probeSettings.altOffsets[3] = -7;
            probeSettings.altOffsets[4] = -12;
            // sampleCount 3 matches the three gains entries.
            probeSettings.sampleCount = 3;
            probeSettings.gains[0] = 255;
            probeSettings.gains[1] = 128;
            probeSettings.gains[2] = 64;
            probeSettings.enabled = true;
            probeSettings.smoothing = true;
            // init runs after every field above is set.
            init();
            return;
        } while (true);

    }

    /**
     * Reported true for this class whether or not the prefix matched.
     */
    @Override
    public boolean isMirrored() {
        return true;
    }
    @Override
    public void init() {
        super.init();
        setTimeGain(40);
        setFreezeEnabled(true);
    }

    @Override
    public FrameProcessor createFrameProcessor() {
        // One depth per level: level 0 is 780000 * 2 / 4e7 = 0.039, and level 3 is 780000 * 10 /
        // 4e7 = 0.195.
        float[] depths = new float[4];
        for (int i = 0;i < 4; i++) {
            float f = getDepthValue(i);
            depths[i] = f;
        }
        getCurveSize();
        // k is the curve's sampleCount, 512 for this preset.
        int k = getSampleCount();
        DualFrameFilter dualFrameSetup = new DualFrameFilter();
        // The filter gets the four depths and the sample count together with fixed settings, and
        // is returned as the session's frame processor.
        dualFrameSetup.configure(48, 80, k, 0.3f, 0.12217305f, depths);
        return dualFrameSetup;
    }

    @Override
    public CaptureOptions createImageSettings() {
        // Starts from the superclass's capture options and changes only the mode.
        CaptureOptions geometry = super.createImageSettings();
        geometry.mode = 2;
        return geometry;
    }
}
