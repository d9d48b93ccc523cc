package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.sonoHealth.microVUE.R;

/**
 * Flow results the viewer finds by itself on a frozen Doppler image: the vessel line on the
 * image, the systolic peak and end-diastolic points on the spectrum, and the envelopes. It takes
 * no taps.
 */
public class PwMarkSet extends Layout2 {
    /** Vessel line on the image. */
    public MarkPoint startPoint;
    public MarkPoint endPoint;
    /** Systolic peak and end diastole on the spectrum. */
    public MarkPoint maxPoint;
    public MarkPoint minPoint;
    /** Traced envelope and peak-velocity envelope, one value a spectrum line: 0 to 128 down the strip. */
    public int[] curve;
    public int[] peakCurve;

    @Override
    public boolean isValleyMark() {
        return true;
    }

    @Override
    public boolean isImmediate() {
        return true;
    }

    @Override
    public int getLineCount() {
        return 4;
    }

    public void setCurveData(int[] curve) {
        this.curve = curve;
    }

    public void applyPeakCurve(int[] peakCurve) {
        this.peakCurve = peakCurve;
    }

    public float getSystolic() {
        return maxPoint != null ? velocityAt(maxPoint.y) : 0;
    }

    public float getDiastolic() {
        return minPoint != null ? velocityAt(minPoint.y) : 0;
    }

    /**
     * Time-averaged peak velocity: the mean of the peak envelope, in cm/s; 0 without one.
     */
    public float getTamax() {
        if (peakCurve == null || peakCurve.length == 0)
            return 0;
        float sum = 0;
        for (int value : peakCurve)
            sum += velocityAt(viewHeight * 0.7f + value * viewHeight * 0.3f / 128);
        return sum / peakCurve.length;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        if (startPoint != null && endPoint != null)
            canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, paint);
        drawCurve(canvas, curve, 0xFF009966);
        drawCurve(canvas, peakCurve, 0xFFFFFF00);

        MarkPoint[] points = {startPoint, endPoint, maxPoint, minPoint};
        for (MarkPoint point : points) {
            if (point != null)
                point.draw(canvas, point == selectedPoint);
        }
        drawIcon(canvas);

        float d = getDiastolic();
        drawLabel(canvas, line(R.string.human_ps, getSystolic(), "cm/s"), line(R.string.human_ed, d, "cm/s"),
                line(R.string.human_sd, d != 0 ? Math.abs(getSystolic() / d) : 0, ""),
                line(R.string.human_tamax, getTamax(), "cm/s"));
    }

    @Override
    public Annotation hitTest(PointF pos) {
        return hitTest(pos, maxPoint, minPoint, endPoint, startPoint);
    }
}
