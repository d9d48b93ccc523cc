package wifi.probe;

import model.BData;
import model.PowerData;

public class LensProcessor implements FrameFilter {
    public CaptureOptions config;

    public static LensProcessor of(CaptureOptions config){
        LensProcessor processor = new LensProcessor();
        processor.config = config;
        return processor;
    }

    /**
     * Writes the compute result into rfData.powerData and returns the same instance, so the caller's
     * object carries the result.
     */
    @Override
    public PowerData apply(PowerData rfData, BData image, int transGateCount) {
        rfData.powerData = config.compute(
                rfData.powerData, image.scale, rfData.depth, rfData.width, rfData.height, rfData.angle, transGateCount);
        return rfData;
    }
}
