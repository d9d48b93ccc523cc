package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Velocity at one point of the Doppler spectrum.
 */
public class PwSpeedMeasure extends PointMark {

    public float getVelocity() {
        return point != null ? velocityAt(point.y) : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (point == null) {
            // Half way between the middle of the spectrum strip and its top.
            point = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * 0.775f, markId);
        }
        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_speed, getVelocity(), "cm/s"));
    }
}
