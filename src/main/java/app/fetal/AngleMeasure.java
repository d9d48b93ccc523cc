/*
 * Measures the angle at a vertex from three points that are placed in order, first point, then
 * vertex, then last point. addPoint fills the first empty slot of the three. draw gives any
 * still-empty point a default spot, then draws the dashed arms, the three points, the icon and a
 * label built from getAngle.
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sonoHealth.microVUE.R;

/**
 * Angle at a vertex: the first point, the vertex and the last point, in the order placed.
 */
public class AngleMeasure extends Layout2 {
    public MarkPoint startPoint;
    public MarkPoint vertexPoint;
    public MarkPoint endPoint;

    /**
     * Degrees between the two arms, 0 to 180.
     */
    public float getAngle() {
        if (!isComplete())
            return 0;
        // Each atan2 gives an arm's direction from the vertex, between -180° and 180°, so their
        // difference can reach 360°. Values over 180 are folded to the smaller angle: arms at 170°
        // and -170° differ by 340°, which gives 20°.
        double a = Math.atan2(startPoint.y - vertexPoint.y, startPoint.x - vertexPoint.x);
        double b = Math.atan2(endPoint.y - vertexPoint.y, endPoint.x - vertexPoint.x);
        double angle = Math.abs(Math.toDegrees(a - b));
        return (float) (angle > 180 ? 360 - angle : angle);
    }

    @Override
    public boolean isComplete() {
        return startPoint != null && vertexPoint != null && endPoint != null;
    }

    @Override
    public void addPoint(PointF point) {
        // A fourth point returns before the selection is cleared, so it leaves everything as it
        // was.
        if (startPoint == null)
            startPoint = new MarkPoint(point.x, point.y, markId);
        else if (vertexPoint == null)
            vertexPoint = new MarkPoint(point.x, point.y, markId);
        else if (endPoint == null)
            endPoint = new MarkPoint(point.x, point.y, markId);
        else
            return;
        selectedPoint = null;
    }

    @Override
    public void draw(Canvas canvas) {
        // Default: a right angle, its vertex where DistanceMark's line would start.
        float y = canvas.getHeight() * (slot + 3) / 8.0f;
        // Only missing points get defaults, and draw stores them in the fields. After the first
        // draw, isComplete holds and addPoint changes nothing. On an 800-wide canvas the vertex
        // sits at x 300, the first point at x 500 and the last point 200 above the vertex.
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() * 5 / 8.0f, y, markId);
        if (vertexPoint == null)
            vertexPoint = new MarkPoint(canvas.getWidth() * 3 / 8.0f, y, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() * 3 / 8.0f, y - canvas.getWidth() / 4.0f, markId);

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 2));
        Path path = new Path();
        path.moveTo(startPoint.x, startPoint.y);
        path.lineTo(vertexPoint.x, vertexPoint.y);
        path.lineTo(endPoint.x, endPoint.y);
        canvas.drawPath(path, paint);

        // A point is drawn highlighted only when it is the selected one.
        startPoint.draw(canvas, startPoint == selectedPoint);
        vertexPoint.draw(canvas, vertexPoint == selectedPoint);
        endPoint.draw(canvas, endPoint == selectedPoint);
        drawIcon(canvas);
        drawLabel(canvas, line(R.string.human_angle, getAngle(), "°"));
    }

    @Override
    public Annotation hitTest(PointF pos) {
        return hitTest(pos, endPoint, vertexPoint, startPoint);
    }
}
