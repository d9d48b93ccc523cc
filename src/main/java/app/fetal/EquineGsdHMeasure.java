package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Horizontal diameter of an equine gestational sac: only the gap in x counts.
 */
public class EquineGsdHMeasure extends DistanceMark {
    public int mode;
    public int labelId = R.string.human_gsd_h;

    @Override
    public float getDistance() {
        return startPoint != null && endPoint != null ? Math.abs(startPoint.x - endPoint.x) * pixelScale : 0;
    }

    @Override
    public void drawDistance(Canvas canvas) {
        drawLabel(canvas, line(labelId, getDistance(), "mm"));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
