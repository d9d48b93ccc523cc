/*
 * Measures the horizontal distance between two vertical cursors and draws it as a labelled value.
 * Cursors come from taps through addPoint or, if still missing when draw runs, are placed one
 * eighth of the canvas width either side of the centre; for an 800 px wide canvas that is x = 300
 * and x = 500. Only x counts, so the distance is the absolute x difference, and drawResult divides
 * it by pixelsPerUnit for display. hitTest picks a cursor near a tap; getAnchor returns that
 * cursor.
 */
package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.measure.USMarkView;

import java.text.DecimalFormat;

public class DualCursorMeasure extends Layout2 {
    /**
     * First and second cursors; only their x is used for drawing, distance and hit testing.
     */
    public Layout2.MarkPoint firstCursor = null;
    public Layout2.MarkPoint secondCursor = null;

    @Override
    public Layout2.MarkPoint getAnchor() {
        return selectedPoint;
    }

    /**
     * Returns 0 until both cursors exist; otherwise the order of the cursors does not matter, e.g.
     * x = 500 and x = 300 give 200.
     */
    public float getCursorDistance() {
        if (firstCursor != null && secondCursor != null) {
            return Math.abs(firstCursor.x - secondCursor.x);
        }
        return 0;
    }

    @Override
    public boolean isComplete() {
        return firstCursor != null && secondCursor != null;
    }

    @Override
    public void addPoint(PointF point) {
        if (firstCursor == null) {
            // 第一点
            firstCursor = new Layout2.MarkPoint(point.x, point.y, markId);
        } else if (secondCursor == null) {
            // 第二点
            secondCursor = new Layout2.MarkPoint(point.x, point.y, markId);
        } else {
            return;
        }

        selectedPoint = null;
    }

    public final void drawResult(Canvas canvas) {
        // Highlights the bounds in translucent green (alpha 0x70) while the mark is selected.
        if (selected) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        Bitmap src = USMarkView.getMarkBitmap(markId, false);
        float width = src.getWidth();
        float height = src.getHeight();
        Matrix scaleMatrix = new Matrix();
        // Scales the mark bitmap to half of markSize on each side, so the text drawn at markSize /
        // 2 sits just right of it.
        scaleMatrix.setScale(markSize / width / 2, markSize / height / 2);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, (int)width, (int)height, scaleMatrix, true);
        canvas.drawBitmap(dst, bounds.left, bounds.top, null);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(context.getResources().getColor(R.color.white));
        // Converts the pixel distance with pixelsPerUnit, e.g. 200 px at 100 px per unit shows
        // 2.00.
        String result = context.getResources().getString(R.string.human_bm_time) + "："
                + new DecimalFormat("##0.00").format(getCursorDistance() / pixelsPerUnit);
        canvas.drawText(result, bounds.left + markSize/2, bounds.top + lineHeight, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        // Default positions are set once and then kept, so later draws reuse the same cursors.
        if (firstCursor == null) {
            firstCursor = new Layout2.MarkPoint(canvas.getWidth() / 2.0f - canvas.getWidth() / 8.0f, 0, markId);
        }
        if (secondCursor == null) {
            secondCursor = new Layout2.MarkPoint(canvas.getWidth() / 2.0f + canvas.getWidth() / 8.0f, 0, markId);
        }

        if (selected) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        if (firstCursor != null) {
            paint.setStrokeWidth(2);
            paint.setColor(context.getResources().getColor(R.color.colorGreenDark));
            paint.setStyle(Paint.Style.STROKE);
            // Dashes of 10 on and 10 off, starting 2 into the pattern.
            DashPathEffect effects = new DashPathEffect(new float[] {10f, 10f, 10f, 10f, }, 2);
            paint.setPathEffect(effects);

            Path firstPath = new Path();
            // Each cursor is a vertical dashed line from 70% of the canvas height down to the
            // bottom; with height 1000 it runs from y = 700 to 1000.
            firstPath.moveTo(firstCursor.x, canvas.getHeight() * 0.7f);
            firstPath.lineTo(firstCursor.x, canvas.getHeight());
            canvas.drawPath(firstPath, paint);
            if (secondCursor != null) {
                Path secondPath = new Path();
                secondPath.moveTo(secondCursor.x, canvas.getHeight() * 0.7f);
                secondPath.lineTo(secondCursor.x, canvas.getHeight());
                canvas.drawPath(secondPath, paint);

                paint.setColor(context.getResources().getColor(R.color.colorYellowDark));
                float cursorLeft, cursorRight;
                // Sorting the x values lets the arrow heads below always open outward, whichever
                // cursor lies on the left.
                if (firstCursor.x < secondCursor.x) {
                    cursorLeft = firstCursor.x;
                    cursorRight = secondCursor.x;
                } else {
                    cursorLeft = secondCursor.x;
                    cursorRight = firstCursor.x;
                }
                Path mainPath = new Path();
                // The span bar lies at 85% of the height, between the two cursors.
                mainPath.moveTo(cursorLeft, canvas.getHeight() * 0.85f);
                mainPath.lineTo(cursorRight, canvas.getHeight() * 0.85f);
                canvas.drawPath(mainPath, paint);

                Path leftUpPath = new Path();
                // Each arrow head is two 20 px diagonals from the bar end toward the inside, e.g.
                // from (left, 850) to (left + 20, 830) and (left + 20, 870).
                leftUpPath.moveTo(cursorLeft, canvas.getHeight() * 0.85f);
                leftUpPath.lineTo(cursorLeft + 20, canvas.getHeight() * 0.85f - 20);
                canvas.drawPath(leftUpPath, paint);
                Path leftDownPath = new Path();
                leftDownPath.moveTo(cursorLeft, canvas.getHeight() * 0.85f);
                leftDownPath.lineTo(cursorLeft + 20, canvas.getHeight() * 0.85f + 20);
                canvas.drawPath(leftDownPath, paint);

                Path rightUpPath = new Path();
                rightUpPath.moveTo(cursorRight, canvas.getHeight() * 0.85f);
                rightUpPath.lineTo(cursorRight - 20, canvas.getHeight() * 0.85f - 20);
                canvas.drawPath(rightUpPath, paint);
                Path rightDownPath = new Path();
                rightDownPath.moveTo(cursorRight, canvas.getHeight() * 0.85f);
                rightDownPath.lineTo(cursorRight - 20, canvas.getHeight() * 0.85f + 20);
                canvas.drawPath(rightDownPath, paint);
            }
        }
        drawResult(canvas);
    }

    @Override
    public void reset() {
        // Clears selection state only; the cursors stay where they are.
        selectedPoint = null;
        selected = false;
    }

    @Override
    public Annotation hitTest(PointF point) {
        // A tap picks a cursor when it lies strictly less than four times getMmUnitPx() away in x,
        // whatever its y. If that returns 10, the window is under 40 px.
        selectedPoint = null;
        // The second cursor is tested first, so when both cursors are in range, the second one
        // wins.
        if (secondCursor != null) {
            if (Math.abs(point.x - secondCursor.x) < MyApplication.getMmUnitPx() * 4) {
                selectedPoint = secondCursor;
            }
            if (selectedPoint != null) {
                return this;
            }
        }
        if (firstCursor != null) {
            if (Math.abs(point.x - firstCursor.x) < MyApplication.getMmUnitPx() * 4) {
                selectedPoint = firstCursor;
            }
            if (selectedPoint != null) {
                return this;
            }
        }

        // A tap near neither cursor falls back to the bounds test, which selects the whole mark
        // without an anchor point.
        if (super.containsPoint(point)) {
            selected = true;
            return this;
        }

        // A miss clears both kinds of selection and returns null.
        selectedPoint = null;
        selected = false;
        return null;
    }
}
