package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

import model.FrameEvent;

/**
 * Peak systolic (first point) and end-diastolic (second point) velocity on the spectrum, and
 * their ratio S/D.
 */
public class PwSdMeasure extends DistanceMark {
    /** The frame the measure is taken on (the one shown when it was added). */
    public FrameEvent frame;

    public void setFrame(FrameEvent frame) {
        this.frame = frame;
    }

    @Override
    public int getLineCount() {
        return 3;
    }

    public float getSystolic() {
        return startPoint != null ? velocityAt(startPoint.y) : 0;
    }

    public float getDiastolic() {
        return endPoint != null ? velocityAt(endPoint.y) : 0;
    }

    /**
     * |S / D|, 0 while D is 0.
     */
    public float getRatio() {
        float d = getDiastolic();
        return d != 0 ? Math.abs(getSystolic() / d) : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Defaults above the middle of the strip: S high, D low, a quarter of the width apart.
        if (startPoint == null)
            startPoint = new MarkPoint(canvas.getWidth() * 3 / 8.0f, canvas.getHeight() * 0.74f, markId);
        if (endPoint == null)
            endPoint = new MarkPoint(canvas.getWidth() * 5 / 8.0f, canvas.getHeight() * 0.82f, markId);
        super.draw(canvas);
    }

    @Override
    public void drawDistance(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_ps, getSystolic(), "cm/s"), line(R.string.human_ed, getDiastolic(), "cm/s"),
                line(R.string.human_sd, getRatio(), ""));
    }
}
