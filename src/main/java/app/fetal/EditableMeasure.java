/*
 * Records a freehand trace: addPoint appends copies of tapped points until finish() sets finished,
 * after which taps are ignored and the mark counts as complete. As isClosed returns true here,
 * canFinish needs three points, getLength adds the closing segment and draw closes the path once
 * finished. getLength and getArea turn pixels into mm through Layout2's pixelScale, and draw
 * strokes the path, marks both ends and then draws the perimeter and area label.
 */
package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.mimero.pvus_android.measure.USMarkView;
import com.sonoHealth.microVUE.R;

import java.util.ArrayList;

/**
 * Trace drawn point by point until finish(); closed, it measures the perimeter and the area
 * inside.
 */
public class EditableMeasure extends Layout2 {
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public boolean finished;

    public ArrayList<PointF> getMeasurePoints() {
        return points;
    }

    @Override
    public boolean isMultiPoint() {
        return true;
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return finished;
    }

    @Override
    public int getLineCount() {
        return 2;
    }

    @Override
    public void addPoint(PointF point) {
        // The point is copied, so a PointF the caller reuses cannot move the trace.
        if (!finished)
            points.add(new PointF(point.x, point.y));
    }

    /**
     * Enough points for a line, or for an area when closed.
     */
    public boolean canFinish() {
        return points.size() >= (isClosed() ? 3 : 2);
    }

    public void finish() {
        finished = true;
    }

    /**
     * Length of the trace in mm, back to its start when closed.
     */
    public float getLength() {
        float length = 0;
        int n = points.size();
        // With more than two points the bound reaches n, and i % n pairs the last point with point
        // 0: for three points, i = 3 adds the segment from point 2 back to point 0. With zero or
        // one point the loop never runs and the length is 0.
        for (int i = 1; i < n + (isClosed() && n > 2 ? 1 : 0); i++) {
            PointF a = points.get(i - 1);
            PointF b = points.get(i % n);
            length += Math.hypot(b.x - a.x, b.y - a.y);
        }
        return length * pixelScale;
    }

    /**
     * Area inside the trace in cm^2 (shoelace).
     */
    public float getArea() {
        float sum = 0;
        int n = points.size();
        // The sum is twice the signed area, so abs makes the winding direction irrelevant.
        // Squaring pixelScale gives mm², and dividing by 100 gives cm²: a 10 px square at 1 mm per
        // pixel sums to 200, giving 1 cm².
        for (int i = 0; i < n; i++) {
            PointF a = points.get(i);
            PointF b = points.get((i + 1) % n);
            sum += a.x * b.y - b.x * a.y;
        }
        return Math.abs(sum) / 2 * pixelScale * pixelScale / 100;
    }

    @Override
    public void draw(Canvas canvas) {
        if (points.size() > 0) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++)
                path.lineTo(points.get(i).x, points.get(i).y);
            // The closing edge appears only after finish, so a trace still being drawn stays open.
            if (finished && isClosed())
                path.close();
            canvas.drawPath(path, paint);

            // The trace shows its two ends with the point images the viewer gave.
            Bitmap bitmap = selected ? selectedPointBitmap : pointBitmap;
            // Without bitmaps from the viewer, the shared mark bitmap with id 4 is used.
            if (bitmap == null)
                bitmap = USMarkView.getMarkBitmap(4, selected);
            PointF first = points.get(0);
            // With a single point, both ends are drawn at the same spot.
            PointF last = points.get(points.size() - 1);
            canvas.drawBitmap(bitmap, first.x - bitmap.getWidth() / 2.0f, first.y - bitmap.getHeight() / 2.0f, null);
            canvas.drawBitmap(bitmap, last.x - bitmap.getWidth() / 2.0f, last.y - bitmap.getHeight() / 2.0f, null);
        }
        drawIcon(canvas);
        onDraw(canvas);
    }

    /**
     * Draws the label.
     */
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_perimeter, getLength(), "mm"), line(R.string.human_area, getArea(), "cm²"));
    }
}
