package imaging;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

import model.BData;
import model.Frame;

/**
 * The frame-to-screen mapping of a viewer's image: a frame's B image is lines across by samples
 * down, shown as a square field of view as wide as it is deep (the frames carry the depth, not the
 * probe's width), centred in the image area and as large as fits. Image points are (line, sample);
 * screen points are the image view's pixels. It also makes the gray bar and the colour and power
 * bars drawn beside the image.
 */
public class ImageSource {
    public static final Map<String, ImageSource> sources = new HashMap<>();
    /** The source of the image drawn last; null before any. */
    public static ImageSource current;

    public int viewWidth;
    public int viewHeight;
    public int lines = 128;
    public int samples = 512;
    /** Depth of the image in mm. */
    public float depth = 51.2f;
    /** The display's magnification (1: the image fills its square); a frame's depth step is not it. */
    public float zoom = 1f;

    /** The source of a view type ("GENERAL_VIEW_DSCOR", "BM_VIEW_DSCOR" ...), made on first use. */
    public static synchronized ImageSource findSource(String key) {
        ImageSource source = sources.get(key);
        if (source == null) {
            source = new ImageSource();
            sources.put(key, source);
        }
        return source;
    }

    public static ImageSource getCurrent() {
        return current;
    }

    /** Takes the image area's size; false while it has none. */
    public boolean updateSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        return width > 0 && height > 0;
    }

    /** Takes a frame's image geometry: its lines, samples and depth. */
    public void setFrame(Frame frame, byte[] image) {
        BData b = (BData) frame.data.get("b_data");
        lines = b.lineCount > 0 ? b.lineCount : b.max > 0 ? b.max : 128;
        samples = Math.max(1, image.length / lines);
        depth = b.depth > 0 ? b.depth : samples * 0.1f;
    }

    /** The side in pixels of the square the image is drawn in. */
    public int getSide() {
        return Math.min(viewWidth, viewHeight);
    }

    /** Millimetres per screen pixel. */
    public float getScale() {
        return getSide() > 0 ? depth / getSide() : 0;
    }

    public float getPixelsPerMm() {
        return getSide() > 0 ? getSide() / depth : 0;
    }

    public float getZoom() {
        return zoom;
    }

    public float left() {
        return (viewWidth - getSide()) / 2f;
    }

    public float top() {
        return (viewHeight - getSide()) / 2f;
    }

    public PointF toScreen(PointF image) {
        return new PointF(left() + image.x * getSide() / lines, top() + image.y * getSide() / samples);
    }

    /** A point of the beam steered by angle degrees from the line it starts on. */
    public PointF toScreen(PointF image, int angle) {
        return steerPoint(toScreen(new PointF(image.x, 0)), angle, toScreen(image).y);
    }

    public PointF toImage(PointF screen) {
        return new PointF((screen.x - left()) * lines / getSide(), (screen.y - top()) * samples / getSide());
    }

    /** A screen point of an image shown zoomed by zoom (about its top centre), to image units. */
    public PointF toImage(PointF screen, float zoom) {
        float centre = viewWidth / 2f;
        return toImage(new PointF(centre + (screen.x - centre) / zoom, top() + (screen.y - top()) / zoom));
    }

    /** Rotates a screen point about the image's top centre by angle degrees. */
    public PointF rotatePoint(PointF point, int angle) {
        double a = Math.toRadians(angle);
        float cx = viewWidth / 2f, cy = top();
        double dx = point.x - cx, dy = point.y - cy;
        return new PointF((float) (cx + dx * Math.cos(a) - dy * Math.sin(a)), (float) (cy + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    /** Moves a screen point along a beam steered by angle degrees, by its depth below the top. */
    public PointF steerPoint(PointF point, int angle) {
        return steerPoint(new PointF(point.x, top()), angle, point.y);
    }

    PointF steerPoint(PointF start, int angle, float y) {
        return new PointF((float) (start.x + (y - start.y) * Math.tan(Math.toRadians(angle))), y);
    }

    /** The gray scale bar: black at the bottom to white at the top. */
    public Bitmap getGrayBar() {
        return bar(new int[]{Color.BLACK, Color.WHITE});
    }

    /** The colour velocity bar: red (towards the probe) above blue, or flipped. */
    public Bitmap getColorBar(boolean flipped) {
        return flipped ? bar(new int[]{Color.RED, Color.BLACK, Color.BLUE}) : bar(new int[]{Color.BLUE, Color.BLACK, Color.RED});
    }

    /** The power bar: dark to bright orange. */
    public Bitmap getPowerBar() {
        return bar(new int[]{Color.BLACK, Color.rgb(255, 160, 0)});
    }

    /** A 1 x 256 bar through the colours, first at the bottom. */
    static Bitmap bar(int[] colors) {
        Bitmap bitmap = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; y++) {
            float t = (255 - y) / 255f * (colors.length - 1);
            int i = Math.min((int) t, colors.length - 2);
            float f = t - i;
            int a = colors[i], b = colors[i + 1];
            bitmap.setPixel(0, y, Color.rgb(
                    (int) (Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                    (int) (Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                    (int) (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f)));
        }
        return bitmap;
    }
}
