/*
 * Draws a small battery icon centred in the view: a 20 by 10 dp white outline, a green fill whose
 * width follows power as a percentage, a terminal nub on the right, and a light bolt while plugged
 * is positive. setPower raises negatives to zero and requests a redraw, while setPlugged only
 * stores its value.
 */
package com.mimero.pvus_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BatteryView extends View {
    /**
     * Charge as a percentage, where 100 fills the body.
     */
    public int power = 100;
    /**
     * Any value above zero makes onDraw add the bolt shape.
     */
    public int plugged;

    public BatteryView(Context context) {
        super (context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super (context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes are dp scaled by MyApplication.getDipUnitPx(), then centred; with 2 px per dp the
        // body is 40 by 20 px.
        int batteryWidth = (int)(20* MyApplication.getDipUnitPx());
        int batteryHeight = (int)(10* MyApplication.getDipUnitPx());
        int x0 = (getWidth() - batteryWidth) / 2;
        int y0 = (getHeight() - batteryHeight) / 2;

        int electrodeWidth = (int)(2* MyApplication.getDipUnitPx());
        int electrodeHeight = (int)(2* MyApplication.getDipUnitPx());

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(new Rect(x0, y0, x0+batteryWidth, y0+batteryHeight), paint);

        float percent = power / 100f;
        Paint paintIn = new Paint(paint);
        paintIn.setStyle(Paint.Style.FILL);
        paintIn.setColor(Color.GREEN);
        // Fill is inset 3 px from the outline; at power 50 with a 40 px body the right edge is x0
        // + (int)(37 * 0.5) = x0 + 18, and at zero no fill is drawn.
        if(percent != 0) {
            canvas.drawRect(new Rect(x0 + 3, y0 + 3, x0 + (int) ((batteryWidth - 3) * percent), y0 + batteryHeight -3), paintIn);
            }
        paintIn.setColor(Color.WHITE);
        // The nub sits just right of the outline, vertically centred on it.
        int inX = x0 + batteryWidth;
        int inY = (batteryHeight / 2) + y0 - (electrodeHeight / 2);
        canvas.drawRect(new Rect(inX, inY, inX + electrodeWidth, inY + electrodeHeight), paintIn);

        if(this.plugged > 0) {
            // The bolt zig-zags from the right middle edge to the left middle edge and back,
            // filled light grey over the body.
            Path path = new Path();
            path.moveTo(x0 + batteryWidth, y0 + batteryHeight / 2f);
            path.lineTo(x0 + batteryWidth / 2f, y0 + 3);
            path.lineTo(x0 + batteryWidth / 2f, y0 + batteryHeight / 2f);
            path.lineTo(x0, y0 + batteryHeight / 2f);
            path.lineTo(x0 + batteryWidth / 2f + 5, y0 + batteryHeight - 3);
            path.lineTo(x0 + batteryWidth / 2f + 5, y0 + batteryHeight / 2f);
            path.lineTo(x0 + batteryWidth, y0 + batteryHeight / 2f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#EEEEEE"));
            canvas.drawPath(path, paint);
        }
    }


    public void setPlugged(int plugged) {
        this.plugged = plugged;
    }
    /**
     * Redraws at once through invalidate; a setPlugged change shows only on the next redraw.
     */
    public void setPower(int power) {
        this.power = power;
        if(this.power < 0) this.power = 0;
        invalidate();
    }
}
