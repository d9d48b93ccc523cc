package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Left ventricular internal diameter on the M-mode trace, and the volume Teichholz gives for it.
 */
public class BmLvidMeasure extends DistanceMark {

    @Override
    public int getLineCount() {
        return 2;
    }

    /**
     * Teichholz: V = 7 / (2.4 + D) * D^3 ml, D in cm. E.g. 50 mm gives 7 / 7.4 * 125 = 118.24 ml.
     */
    public float getVolume() {
        float d = getDistance() / 10.0f;
        return 7.0f / (2.4f + d) * d * d * d;
    }

    @Override
    public void draw(Canvas canvas) {
        // Default points one above the other across the trace, a quarter of the height apart.
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * 5 / 8.0f, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * 7 / 8.0f, markId);
        super.draw(canvas);
    }

    @Override
    public void drawDistance(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_lvid, getDistance(), "mm"), line(R.string.human_edv, getVolume(), "ml"));
    }
}
