package com.mimero.pvus_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The depth scale beside the image: a tick every 10 mm down to the depth (running upward when the
 * image is upside down), with the focus and a coloured marker (the PW gate) where they are set.
 */
public class USScaleView extends View {
    public int depth;
    /** Millimetres per screen pixel. */
    public float scale;
    public boolean revert;
    public float focus = -1;
    /** Depths in mm of the marker's lines (the PW gate's edges). */
    public int[] marker;
    public int markerColor;
    public final Paint paint = new Paint();

    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDepth(int depth) {
        this.depth = depth;
        invalidate();
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    public void setRevert(boolean revert) {
        this.revert = revert;
        invalidate();
    }

    /** The focus depth in mm; the second value is unused (-1). */
    public void setFocus(float focus, int unused) {
        this.focus = focus;
        invalidate();
    }

    public void setOverlay(int[] marker, int color) {
        this.marker = marker;
        this.markerColor = color;
        invalidate();
    }

    /** The screen height of a depth in mm. */
    public float yOf(float mm) {
        float y = scale > 0 ? mm / scale : 0;
        return revert ? getHeight() - y : y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        for (int mm = 0; mm <= depth; mm += 10) {
            canvas.drawLine(0, yOf(mm), getWidth() / 2f, yOf(mm), paint);
        }
        if (focus >= 0) {
            paint.setColor(Color.YELLOW);
            canvas.drawCircle(getWidth() * 0.75f, yOf(focus), 4, paint);
        }
        if (marker != null) {
            paint.setColor(markerColor);
            for (int mm : marker) {
                canvas.drawLine(0, yOf(mm), getWidth(), yOf(mm), paint);
            }
        }
    }
}
