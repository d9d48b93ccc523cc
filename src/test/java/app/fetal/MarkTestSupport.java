package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.mimero.pvus_android.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Places points, adds marks to a group (which gives them their label row) and draws them on an
 * 800 x 1000 canvas, the way a viewer does.
 */
class MarkTestSupport {
    /** An 800 x 1000 canvas, once the app's start has loaded the mark icons on its thread. */
    static Canvas canvas() {
        for (int i = 0; i < 500 && MyApplication.getTraceBitmap() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return new Canvas(Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888));
    }

    static <T extends Layout2> T drawn(T mark, float scale) {
        new MarkGroup().add(mark);
        mark.setScale(scale);
        // the size USMarkView gives its marks
        mark.viewWidth = 800;
        mark.viewHeight = 1000;
        mark.draw(canvas());
        return mark;
    }

    static Layout2.MarkPoint p(float x, float y) {
        return new Layout2.MarkPoint(x, y, 0);
    }

    /** A line of the given length in pixels, straight down from (100, 100). */
    static <T extends DistanceMark> T line(T mark, float pixels) {
        mark.startPoint = p(100, 100);
        mark.endPoint = p(100, 100 + pixels);
        return mark;
    }

    static String dateIn(double days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + (long) (days * 24 * 60 * 60 * 1000)));
    }
}
