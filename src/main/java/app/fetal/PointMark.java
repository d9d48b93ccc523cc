package app.fetal;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A mark of one point. A point the user has not placed is put at a default on the first draw.
 */
public abstract class PointMark extends Layout2 {
    public MarkPoint point;

    /**
     * Draws the label.
     */
    public abstract void onDraw(Canvas canvas);

    @Override
    public boolean isPointMeasure() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return point != null;
    }

    @Override
    public void addPoint(PointF pos) {
        if (point == null)
            point = new MarkPoint(pos.x, pos.y, markId);
        selectedPoint = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (point == null) {
            // The same default row as DistanceMark's points.
            point = new MarkPoint(canvas.getWidth() / 2.0f, canvas.getHeight() * (slot + 3) / 8.0f, markId);
        }
        point.draw(canvas, point == selectedPoint);
        drawIcon(canvas);
        onDraw(canvas);
    }

    @Override
    public Annotation hitTest(PointF pos) {
        return hitTest(pos, point);
    }
}
