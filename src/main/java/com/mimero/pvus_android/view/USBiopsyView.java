package com.mimero.pvus_android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import model.BData;
import model.Frame;

/**
 * The biopsy guide over the image. Mode 1 is a line entering at a position along the probe face
 * (mm from its centre) at an angle from the face; mode 2 a target point (X across, Y down, mm) with
 * a radius; mode 0 shows nothing. The arrow buttons move it (moveBiopsy): in mode 1, 0 and 1 turn
 * the line up and down a degree and 2 and 3 move its entry 1 mm left and right; in mode 2, 0 and 1
 * move the target up and down, 5 and 4 left and right, and 2 and 3 shrink and grow the radius.
 */
public class USBiopsyView extends View {
    public static int biopsyMode;
    public static PolarPoint sPolarPoint = new PolarPoint();
    public static CartesianPoint sCartesianPoint = new CartesianPoint();

    public static class PolarPoint {
        public float position;
        public int angle = 45;
    }

    public static class CartesianPoint {
        public float positionX;
        public float positionY = 20;
        public float radius = 2;
    }

    public boolean biopsyEnhance;
    /** The image's depth in mm, from the last frame. */
    public float depth;
    public final Paint paint = new Paint();

    public USBiopsyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    public void setBiopsy(int mode) {
        biopsyMode = mode;
    }

    public void moveBiopsy(int code) {
        if (biopsyMode == 1) {
            switch (code) {
                case 0: sPolarPoint.angle = Math.min(89, sPolarPoint.angle + 1); break;
                case 1: sPolarPoint.angle = Math.max(1, sPolarPoint.angle - 1); break;
                case 2: sPolarPoint.position -= 1; break;
                case 3: sPolarPoint.position += 1; break;
                default: return;
            }
        } else if (biopsyMode == 2) {
            switch (code) {
                case 0: sCartesianPoint.positionY = Math.max(0, sCartesianPoint.positionY - 1); break;
                case 1: sCartesianPoint.positionY += 1; break;
                case 5: sCartesianPoint.positionX -= 1; break;
                case 4: sCartesianPoint.positionX += 1; break;
                case 2: sCartesianPoint.radius = Math.max(0.5f, sCartesianPoint.radius - 0.5f); break;
                case 3: sCartesianPoint.radius += 0.5f; break;
                default: return;
            }
        }
        invalidate();
    }

    public void setBiopsyEnhance(boolean enhance) {
        biopsyEnhance = enhance;
        invalidate();
    }

    public void updateFromFrame(Frame frame) {
        BData b = (BData) frame.data.get("b_data");
        depth = BaseViewer.imageSource.depth;
        if (b != null) {
            invalidate();
        }
    }

    /** The screen point of a point in mm (across from the centre of the face, and down). */
    public PointF toScreen(float x, float y) {
        float perMm = BaseViewer.imageSource.getPixelsPerMm();
        PointF top = BaseViewer.imageSource.toScreen(new PointF(BaseViewer.imageSource.lines / 2f, 0));
        return new PointF(top.x + x * perMm, top.y + y * perMm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(biopsyEnhance ? Color.CYAN : Color.GREEN);
        if (biopsyMode == 1) {
            PointF entry = toScreen(sPolarPoint.position, 0);
            double a = Math.toRadians(sPolarPoint.angle);
            PointF end = toScreen((float) (sPolarPoint.position + depth / Math.tan(a)), depth);
            canvas.drawLine(entry.x, entry.y, end.x, end.y, paint);
        } else if (biopsyMode == 2) {
            PointF target = toScreen(sCartesianPoint.positionX, sCartesianPoint.positionY);
            canvas.drawCircle(target.x, target.y, sCartesianPoint.radius * BaseViewer.imageSource.getPixelsPerMm(), paint);
        }
    }
}
