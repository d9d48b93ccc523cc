package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

/**
 * Vessel diameter between two arrowheads. Attached to a TAMEAN it also gives the flow through
 * the vessel.
 */
public class ArrowMark extends DistanceMark {
    public PwTameanMeasure tamean;

    @Override
    public boolean isArrowMark() {
        return true;
    }

    @Override
    public int getLineCount() {
        return 2;
    }

    public void attachTo(PwTameanMeasure tamean) {
        this.tamean = tamean;
    }

    /**
     * TAMEAN (cm/s) times the vessel section (cm^2) in ml/min; 0 when no TAMEAN is attached.
     * E.g. 10 cm/s through 5 mm is 10 * 0.19635 * 60 = 117.81 ml/min.
     */
    public float getFlow() {
        if (tamean == null)
            return 0;
        float r = getDistance() / 20.0f;
        return tamean.getVelocity() * (float) Math.PI * r * r * 60.0f;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // An arrowhead at each end, pointing outward.
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        drawHead(canvas, startPoint, endPoint, paint);
        drawHead(canvas, endPoint, startPoint, paint);
    }

    public void drawHead(Canvas canvas, MarkPoint tip, MarkPoint from, Paint paint) {
        double angle = Math.atan2(tip.y - from.y, tip.x - from.x);
        for (int side = -1; side <= 1; side += 2) {
            double a = angle + Math.PI + side * Math.PI / 6;
            canvas.drawLine(tip.x, tip.y, tip.x + 20 * (float) Math.cos(a), tip.y + 20 * (float) Math.sin(a), paint);
        }
    }

    @Override
    public void drawDistance(Canvas canvas) {
        String flow = tamean != null ? line(R.string.human_flow, getFlow(), "ml/min") : "--";
        drawLabel(canvas, line(R.string.human_diameter, getDistance(), "mm"), flow);
    }
}
