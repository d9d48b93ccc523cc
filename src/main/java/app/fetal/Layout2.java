package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.TypedValue;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.measure.USMarkView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the measurement marks: the points the user places on the frozen image, the label box
 * LayoutHelper gives it (one row of the result column) and the scales the viewer sets. The label
 * draws the mark's icon (its markId) at the top left and the text right of it, one lineHeight a
 * line.
 */
public class Layout2 extends Annotation {

    /**
     * Label metrics shared by every mark; LayoutHelper.setDefaultRect sets them from the row size.
     * The icon is markSize / 2 square, so the text starts at markSize / 2.
     */
    public static float markSize = 60;
    public static float textSize = 24;
    public static float lineHeight = 30;

    /** Label box; LayoutHelper places it. */
    public MarkRect bounds;
    /** Icon of this mark, 0 to 3; the points carry the same id. */
    public int markId;
    /** Row of the result column, which also spreads the default points of the marks. */
    public int slot;
    /** The label is selected. */
    public boolean selected;
    public MarkPoint selectedPoint;
    /** Magnifier the viewer sets while a point is dragged. */
    public Bitmap icon;
    /** Point images the viewer hands over: unselected and selected. */
    public Bitmap pointBitmap;
    public Bitmap selectedPointBitmap;
    public Paint paint = new Paint();

    /** Image scale, mm per pixel (the viewer's ImageSource.getScale()). */
    public float pixelScale;
    /** Time axis of the spectrum or M-mode trace, pixels per second. */
    public float pixelsPerUnit;
    /** Velocity on the spectrum, cm/s per pixel. */
    public float velocityScale;
    /** Baseline of the spectrum: 0 to 4 quarters down the strip, 2 is its middle. */
    public int pwMode = 2;
    public boolean wide;
    /** The measure view's size at the last draw; the spectrum strip is its lowest 30%. */
    public float viewWidth, viewHeight;

    public static class MarkRect implements Serializable {
        public float left;
        public float top;
        public float width;
        public float height;

        public MarkRect(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public boolean contains(float x, float y) {
            return x >= left && x < left + width && y >= top && y < top + height;
        }
    }

    /**
     * A point of a mark, drawn with the icon of its id.
     */
    public static class MarkPoint implements Serializable {
        public float x;
        public float y;
        public int id;

        public MarkPoint(float x, float y, int id) {
            this.x = x;
            this.y = y;
            this.id = id;
        }

        public void draw(Canvas canvas, boolean selected) {
            Bitmap bitmap = USMarkView.getMarkBitmap(id, selected);
            canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2.0f, y - bitmap.getHeight() / 2.0f, null);
        }

        // return this when pos is within the touch radius
        public MarkPoint hitTest(PointF pos) {
            float dx = pos.x - x;
            float dy = pos.y - y;
            float radius = touchRadius();
            return dx * dx + dy * dy <= radius * radius ? this : null;
        }
    }

    /**
     * 10 mm in pixels, the finger offset the viewers move points by.
     */
    public static float touchRadius() {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, context.getResources().getDisplayMetrics());
    }

    /**
     * The GA code (weeks * 10 + days) of the last row whose key is at most value; -1 below the
     * first row, and where the row says -1.
     */
    public static int findWeekIndex(float value, int[][] table) {
        for (int i = table.length - 1; i >= 0; i--) {
            if (value >= table[i][0])
                return table[i][1];
        }
        return -1;
    }

    /**
     * The date daysAhead days from now, as the labels print it.
     */
    public static String dueDate(float daysAhead) {
        Date date = new Date(System.currentTimeMillis() + (long) (daysAhead * 24.0 * 60 * 60 * 1000));
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * GA and due-date lines for a human age in weeks, the due date at day 280. E.g. 26.9 weeks
     * gives "GA: 26w+6d" and a date 92 days ahead.
     */
    public static String[] humanDates(float weeks) {
        int w = (int) weeks;
        int d = (int) ((weeks - w) * 7 + 0.5f);
        if (d == 7) {
            w++;
            d = 0;
        }
        return new String[]{
                context.getResources().getString(R.string.human_ga) + ": " + w + "w+" + d + "d",
                context.getResources().getString(R.string.human_edd) + ": " + dueDate(280 - w * 7 - d)};
    }

    /**
     * GA and due-date lines for an animal's age in days, the due date at day term; an age of 0 or
     * less shows "--" on both.
     */
    public static String[] animalDates(float days, float term) {
        if (days <= 0)
            return new String[]{"--", "--"};
        return new String[]{
                context.getResources().getString(R.string.human_ga) + ": " + (int) (days + 0.5f) + "d",
                context.getResources().getString(R.string.human_edd) + ": " + dueDate(term - days)};
    }

    @Override
    public int getType() {
        return TYPE_LINE;
    }

    /**
     * Text lines of the label.
     */
    public int getLineCount() {
        return 1;
    }

    public int getKind() {
        return markId;
    }

    public void setBitmaps(Bitmap bitmap, Bitmap selectedBitmap) {
        pointBitmap = bitmap;
        selectedPointBitmap = selectedBitmap;
    }

    public void setScale(float scale) {
        pixelScale = scale;
    }

    public void setVelocity(float velocity) {
        velocityScale = velocity;
    }

    public void setPixelSpan(float span) {
        pixelsPerUnit = span;
    }

    public void setPwMode(int mode) {
        pwMode = mode;
    }

    public void setWideLayout(boolean wide) {
        this.wide = wide;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MarkRect getRect() {
        return bounds;
    }

    public MarkPoint getAnchor() {
        return selectedPoint;
    }

    public void moveTo(float x, float y) {
        if (selectedPoint != null) {
            selectedPoint.x = x;
            selectedPoint.y = y;
        }
    }

    public void addPoint(PointF point) {
    }

    @Override
    public void reset() {
        selectedPoint = null;
        selected = false;
    }

    // a mark without points is picked by its label
    @Override
    public Annotation hitTest(PointF pos) {
        return hitTest(pos, new MarkPoint[0]);
    }

    /**
     * Selects the first of points within reach of pos, else the label when pos is in it; a miss
     * clears both.
     */
    public Annotation hitTest(PointF pos, MarkPoint... points) {
        for (MarkPoint point : points) {
            if (point != null) {
                selectedPoint = point.hitTest(pos);
                if (selectedPoint != null)
                    return this;
            }
        }
        if (containsPoint(pos)) {
            selected = true;
            return this;
        }
        reset();
        return null;
    }

    public boolean isClosed() {
        return false;
    }

    public boolean containsPoint(PointF pos) {
        return bounds != null && pos != null && bounds.contains(pos.x, pos.y);
    }

    public boolean isDeletable() {
        return true;
    }

    /** A trace the user draws point by point (EditableMeasure); one a group. */
    public boolean isMultiPoint() {
        return false;
    }

    public boolean isArrowMark() {
        return false;
    }

    public boolean isTameanMark() {
        return false;
    }

    public boolean isValleyMark() {
        return false;
    }

    public boolean isSlopeMark() {
        return false;
    }

    public boolean isRiseMark() {
        return false;
    }

    /** Measured on the image above the spectrum strip, with the image scale. */
    public boolean isRangeMeasure() {
        return false;
    }

    public boolean isPointMeasure() {
        return false;
    }

    /** Complete when added; it takes no taps. */
    public boolean isImmediate() {
        return false;
    }

    /**
     * Velocity in cm/s at y on the spectrum strip; positive above the baseline.
     */
    public float velocityAt(float y) {
        float baseline = viewHeight * (0.7f + 0.3f * pwMode / 4.0f);
        return (baseline - y) * velocityScale;
    }

    public void drawIcon(Canvas canvas) {
        if (icon != null) {
            Matrix matrix = new Matrix();
            // only scale
            float fillScale = Math.min(canvas.getWidth(), canvas.getHeight()) / 2.0f;
            matrix.postScale(fillScale / icon.getWidth(), fillScale / icon.getHeight());
            Bitmap scaledIcon = Bitmap.createBitmap(icon, 0, 0, icon.getWidth(), icon.getHeight(), matrix, true);

            float bitmapX = 50;
            float bitmapY;
            // Needs selectedPoint non-null whenever icon is set. The icon goes to the bottom when
            // the point is near the top, so it does not cover it.
            if (selectedPoint.y < fillScale)
                bitmapY = canvas.getHeight() - 10 - fillScale;
            else
                bitmapY = 10;
            canvas.drawBitmap(scaledIcon, bitmapX, bitmapY, null);

            Paint iconPaint = new Paint();
            iconPaint.setAntiAlias(true);
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColor(Color.parseColor("#009966"));
            // Dot marks the icon centre.
            canvas.drawCircle(bitmapX + scaledIcon.getWidth() / 2.0f, bitmapY + scaledIcon.getHeight() / 2.0f, 5.0f, iconPaint);
        }
    }

    /**
     * An envelope on the spectrum, mapped as the viewer maps it: the lines across the view's width
     * less 160 px, the values down the strip, the lowest 30% of the view (not of the canvas, the
     * window's when the window is drawn).
     */
    public void drawCurve(Canvas canvas, int[] values, int color) {
        if (values == null || values.length < 2)
            return;
        float xScale = (viewWidth - 160.0f) / values.length;
        float yScale = viewHeight * 0.3f / 128;
        Path path = new Path();
        path.moveTo(0, viewHeight * 0.7f + values[0] * yScale);
        for (int i = 1; i < values.length; i++)
            path.lineTo(i * xScale, viewHeight * 0.7f + values[i] * yScale);
        Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
    }

    /**
     * The label box: highlight when selected, the icon, then one line a string.
     */
    public void drawLabel(Canvas canvas, String... lines) {
        Paint labelPaint = new Paint();
        if (selected) {
            labelPaint.setStyle(Paint.Style.FILL);
            labelPaint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, labelPaint);
        }

        Bitmap mark = USMarkView.getMarkBitmap(markId, false);
        Matrix matrix = new Matrix();
        matrix.setScale(markSize / mark.getWidth() / 2, markSize / mark.getHeight() / 2);
        canvas.drawBitmap(Bitmap.createBitmap(mark, 0, 0, mark.getWidth(), mark.getHeight(), matrix, true), bounds.left, bounds.top, null);

        labelPaint.setColor(Color.WHITE);
        labelPaint.setStrokeWidth(2);
        labelPaint.setTextSize(textSize);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], bounds.left + markSize / 2, bounds.top + lineHeight * (i + 1), labelPaint);
        }
    }

    /**
     * "name: value" with two decimals and the unit.
     */
    public static String line(int nameId, float value, String unit) {
        return context.getResources().getString(nameId) + ": " + new DecimalFormat("##0.00").format(value) + unit;
    }
}
