package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Velocity time integral: the user traces the spectrum envelope over a cycle. The envelope the
 * viewer found (setCurve) is drawn under it to trace along.
 */
public class PwVtiMeasure extends EditableMeasure {
    /**
     * Envelope, one value a spectrum line: 0 to 128 down the strip.
     */
    public int[] curve;

    public void setCurve(int[] curve) {
        this.curve = curve;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public int getLineCount() {
        return 1;
    }

    /**
     * Sum of the speed over time along the trace, in cm; e.g. 50 cm/s for 0.2 s is 10 cm.
     */
    public float getVti() {
        float vti = 0;
        for (int i = 1; i < points.size(); i++) {
            float v0 = Math.abs(velocityAt(points.get(i - 1).y));
            float v1 = Math.abs(velocityAt(points.get(i).y));
            vti += (v0 + v1) / 2 * Math.abs(points.get(i).x - points.get(i - 1).x) / pixelsPerUnit;
        }
        return vti;
    }

    @Override
    public void draw(Canvas canvas) {
        drawCurve(canvas, curve, 0xFF009966);
        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_vti, getVti(), "cm"));
    }
}
