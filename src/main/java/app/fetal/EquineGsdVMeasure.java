package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Vertical diameter of an equine gestational sac: only the gap in y counts.
 */
public class EquineGsdVMeasure extends EquineGsdHMeasure {

    public EquineGsdVMeasure() {
        labelId = R.string.human_gsd_v;
    }

    @Override
    public float getDistance() {
        return startPoint != null && endPoint != null ? Math.abs(startPoint.y - endPoint.y) * pixelScale : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Default points one above the other, a quarter of the height apart.
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * 3 / 8.0f, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * 5 / 8.0f, markId);
        super.draw(canvas);
    }
}
