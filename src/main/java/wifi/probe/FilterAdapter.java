package wifi.probe;

/**
 * The result of CaptureOptions.compute replaces y.colorData, and the same y is returned.
 */
public class FilterAdapter implements SignalFilter {
    public CaptureOptions settings;
    public static FilterAdapter of(CaptureOptions settings) {
        FilterAdapter ret = new FilterAdapter();
        ret.settings = settings;
        return ret;
    }
    @Override
    public model.ColorData apply(model.ColorData y, model.BData u, int h) {
        y.colorData = settings.compute(y.colorData, u.frame, y.width, y.height, y.gain, y.range, h);
        return y;
    }
}
