/*
 * Measures a straight-line distance between two draggable points and draws it as a dashed line
 * with an icon and a length label. Points come from addPoint taps or, if still missing when draw
 * runs, from default positions, so after the first draw the mark is complete. hitTest chooses
 * between dragging a point (selectedPoint, exposed through getAnchor) and selecting the label area
 * (selected); reset clears both but keeps the points.
 */
package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.measure.USMarkView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DistanceMark extends Layout2 implements Serializable {
    public MarkPoint startPoint;
    public MarkPoint endPoint;

    public DistanceMark() {
        startPoint = null;
        endPoint = null;
    }

    @Override
    public void setBitmaps(Bitmap bigIcon, Bitmap smallIcon) {
        super.setBitmaps(bigIcon, smallIcon);
    }

    /**
     * Euclidean pixel distance scaled by pixelScale; for points (0,0) and (3,4) this is 5 *
     * pixelScale. Returns 0 until both points exist.
     */
    public float getDistance() {
        if (startPoint != null && endPoint != null) {
            float xd = (startPoint.x - endPoint.x);
            float yd = (startPoint.y - endPoint.y);
            return (float) Math.sqrt(xd * xd + yd * yd) * pixelScale;
        }
        return 0;
    }

    public void drawDistance(Canvas canvas) {
        // The translucent green highlight is filled first so the icon and text are drawn over it.
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);

        }

        // draw icon
        Bitmap mark = USMarkView.getMarkBitmap(markId, false);
        int w = mark.getWidth();
        int h = mark.getHeight();

        // calculate to fit current marker size setting
        Matrix matrix = new Matrix();
        // Scale factors are taken against the source bitmap's own width and height, so the drawn
        // icon size follows markSize whatever the bitmap's size.
        matrix.setScale(markSize / w / 2, markSize / h / 2);
        Bitmap bitmap = Bitmap.createBitmap(mark, 0, 0, w, h, matrix, true);
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);

        // draw text
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        NumberFormat df = new DecimalFormat("##0.00");
        String label = context.getResources().getString(R.string.human_length) + ": " +  df.format(getDistance()) + "mm";
        canvas.drawText(label, bounds.left + markSize / 2, bounds.top + lineHeight, paint);
    }

    @Override
    public void reset() {
        selectedPoint = null;
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (startPoint == null) {
            // Default points sit one eighth of the canvas width either side of centre, at (slot +
            // 3) / 8 of the height; on an 800 x 600 canvas with slot 0 they are (300, 225) and
            // (500, 225).
            startPoint = new MarkPoint(canvas.getWidth() / 2.0f - canvas.getWidth() / 8.0f, canvas.getHeight() * (slot + 3) / 8.0f, markId);
        }
        if (endPoint == null) {
            endPoint = new MarkPoint(canvas.getWidth() / 2.0f + canvas.getWidth() / 8.0f, canvas.getHeight() * (slot + 3) / 8.0f, markId);
        }

        if (startPoint != null && endPoint != null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(2);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);

            PathEffect effects = new DashPathEffect(new float[]{10, 10, 10, 10}, 2);
            paint.setPathEffect(effects);

            Path path = new Path();
            path.moveTo(startPoint.x, startPoint.y);
            path.lineTo(endPoint.x, endPoint.y);
            canvas.drawPath(path, paint);
        }

        // A point is drawn in its selected style only when it is the one being dragged.
        if (startPoint != null)
            startPoint.draw(canvas, startPoint == selectedPoint);

        if (endPoint != null)
            endPoint.draw(canvas, endPoint == selectedPoint);

        drawIcon(canvas);

        //draw text
        drawDistance(canvas);
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    // return hit
    @Override
    public Annotation hitTest(PointF pos) {
        // The end point is tested before the start point, so where they overlap the end point is
        // picked.
        if (endPoint != null) {
            selectedPoint = endPoint.hitTest(pos);
            if (selectedPoint != null)
                return this;
        }

        if (startPoint != null) {
            selectedPoint = startPoint.hitTest(pos);
            if (selectedPoint != null)
                return this;
        }

        // When no point is hit, selectedPoint is already null from the failed tests; a hit inside
        // the mark's own area selects the whole mark instead.
        if (super.containsPoint(pos)) {
            selected = true;
            return this;
        }
        else {
            selectedPoint = null;
            selected = false;
            return null;
        }
    }

    @Override
    public boolean isComplete() {
        return startPoint != null && endPoint != null;
    }

    @Override
    // the 2nd point = end point
    public void addPoint(PointF point) {
        if (startPoint == null) {
            startPoint = new MarkPoint(point.x, point.y, markId);
        }
        else {
            // A third point is ignored and leaves selectedPoint unchanged.
            if (endPoint != null)
                return;
            else {
                endPoint = new MarkPoint(point.x, point.y, markId);
            }
        }

        selectedPoint = null;
    }

    @Override
    public MarkPoint getAnchor() {
        return selectedPoint;
    }

}
