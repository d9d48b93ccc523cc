package rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import imaging.ImageSource;

/**
 * Draws a frame's image (a viewer's USImageView.source) the way the screen shows it: a bitmap the
 * size of the image area of the source drawn last, with the image in its square, zoomed about the
 * top centre. The PW viewer reads the vessel region from it in screen coordinates.
 */
public class ImageRenderer {

    public static Bitmap renderBitmap(Bitmap source, float zoom) {
        ImageSource map = ImageSource.getCurrent();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, map.viewWidth), Math.max(1, map.viewHeight), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        float side = map.getSide() * zoom;
        float left = map.viewWidth / 2f - side / 2;
        canvas.drawBitmap(source, null, new RectF(left, map.top(), left + side, map.top() + side), null);
        return screen;
    }
}
