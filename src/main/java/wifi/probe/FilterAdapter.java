package wifi.probe;

/**
 * The result of CaptureOptions.compute is written into y.image, and the same y is returned.
 */
public class FilterAdapter implements SignalFilter {
    public CaptureOptions settings;
    public static FilterAdapter of(CaptureOptions settings) {
        FilterAdapter ret = new FilterAdapter();
        ret.settings = settings;
        return ret;
    }
    @Override
    public wifi.imaging.ColorData apply(wifi.imaging.ColorData y, wifi.imaging.BData u, int h) {
        y.image =  settings.compute(y.source, u.frame, y.width, y.height, y.gain, y.range, h);
        return y;
    }
}
