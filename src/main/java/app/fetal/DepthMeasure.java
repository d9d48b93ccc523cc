package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Depth of a point below the top of the image, where the probe face is.
 */
public class DepthMeasure extends PointMark {

    @Override
    public boolean isRangeMeasure() {
        return true;
    }

    public float getDepth() {
        return point != null ? point.y * pixelScale : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawLabel(canvas, line(R.string.human_depth, getDepth(), "mm"));
    }
}
