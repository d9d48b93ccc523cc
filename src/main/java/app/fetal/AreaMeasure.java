package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sonoHealth.microVUE.R;

/**
 * Ellipse: the first two points are the ends of one axis, the third sets the other half axis by
 * its distance from that axis. Its value is the circumference; the label also gives the area.
 */
public class AreaMeasure extends Layout2 {
    public MarkPoint startPoint;
    public MarkPoint endPoint;
    public MarkPoint sidePoint;

    /**
     * Half of the first axis, mm.
     */
    public float getAxisA() {
        return (float) Math.hypot(endPoint.x - startPoint.x, endPoint.y - startPoint.y) / 2 * pixelScale;
    }

    /**
     * Distance of the third point from the line of the first axis, pixels.
     */
    public float getSideDistance() {
        float length = (float) Math.hypot(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
        if (length == 0)
            return 0;
        float cross = (endPoint.x - startPoint.x) * (sidePoint.y - startPoint.y) - (endPoint.y - startPoint.y) * (sidePoint.x - startPoint.x);
        return Math.abs(cross) / length;
    }

    /**
     * The other half axis, mm.
     */
    public float getAxisB() {
        return getSideDistance() * pixelScale;
    }

    /**
     * Circumference in mm (Ramanujan); e.g. half axes 30 and 20 mm give 158.65 mm.
     */
    public float getValue() {
        if (!isComplete())
            return 0;
        float a = getAxisA();
        float b = getAxisB();
        return (float) (Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b))));
    }

    /**
     * Area in cm^2.
     */
    public float getArea() {
        if (!isComplete())
            return 0;
        return (float) (Math.PI * getAxisA() * getAxisB() / 100);
    }

    @Override
    public int getLineCount() {
        return 2;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return startPoint != null && endPoint != null && sidePoint != null;
    }

    @Override
    public void addPoint(PointF point) {
        if (startPoint == null)
            startPoint = new MarkPoint(point.x, point.y, markId);
        else if (endPoint == null)
            endPoint = new MarkPoint(point.x, point.y, markId);
        else if (sidePoint == null)
            sidePoint = new MarkPoint(point.x, point.y, markId);
        else
            return;
        selectedPoint = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Default axis as DistanceMark's line; the third point half as far above its middle.
        float y = canvas.getHeight() * (slot + 3) / 8.0f;
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() * 3 / 8.0f, y, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() * 5 / 8.0f, y, markId);
        if (sidePoint == null)
            sidePoint = new MarkPoint((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2 - canvas.getWidth() / 16.0f, markId);

        float a = (float) Math.hypot(endPoint.x - startPoint.x, endPoint.y - startPoint.y) / 2;
        float b = getSideDistance();
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
        canvas.save();
        canvas.translate((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2);
        canvas.rotate((float) Math.toDegrees(Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x)));
        canvas.drawOval(new RectF(-a, -b, a, b), paint);
        canvas.restore();

        startPoint.draw(canvas, startPoint == selectedPoint);
        endPoint.draw(canvas, endPoint == selectedPoint);
        sidePoint.draw(canvas, sidePoint == selectedPoint);
        drawIcon(canvas);
        onDraw(canvas);
    }

    /**
     * Draws the label.
     */
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_circumference, getValue(), "mm"), line(R.string.human_area, getArea(), "cm²"));
    }

    @Override
    public Annotation hitTest(PointF pos) {
        // The last point placed is tested first.
        return hitTest(pos, sidePoint, endPoint, startPoint);
    }
}
