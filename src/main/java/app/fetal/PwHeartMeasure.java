package app.fetal;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

/**
 * Heart rate from one cardiac cycle between two cursors on the spectrum or M-mode trace: only
 * their gap in x counts, on the time axis.
 */
public class PwHeartMeasure extends DistanceMark {

    /**
     * Beats a minute; e.g. 150 px at 200 px/s is 0.75 s, so 80 bpm.
     */
    public float getHeartRate() {
        if (startPoint == null || endPoint == null || startPoint.x == endPoint.x)
            return 0;
        return 60.0f * pixelsPerUnit / Math.abs(startPoint.x - endPoint.x);
    }

    @Override
    public void draw(Canvas canvas) {
        // Default cursors on the middle of the strip, a quarter of the width apart.
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() * 3 / 8.0f, canvas.getHeight() * 0.85f, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() * 5 / 8.0f, canvas.getHeight() * 0.85f, markId);
        super.draw(canvas);

        // The cursors cross the strip, the lowest 30% of the view.
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(0xFF00FF00);
        canvas.drawLine(startPoint.x, canvas.getHeight() * 0.7f, startPoint.x, canvas.getHeight(), paint);
        canvas.drawLine(endPoint.x, canvas.getHeight() * 0.7f, endPoint.x, canvas.getHeight(), paint);
    }

    @Override
    public void drawDistance(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_hr, getHeartRate(), "bpm"));
    }
}
