package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

/**
 * Time-averaged mean velocity: a level the user sets across the spectrum. An ArrowMark attached
 * to it turns it into a flow.
 */
public class PwTameanMeasure extends PwSpeedMeasure {

    @Override
    public boolean isTameanMark() {
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));
        canvas.drawLine(0, point.y, canvas.getWidth(), point.y, paint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_tamean, getVelocity(), "cm/s"));
    }
}
