package com.mimero.pvus_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class BigParenthesesView extends View {
    public Paint paint;
    public BigParenthesesView(Context context) {
        super(context);

        paint = new Paint();
    }

    public BigParenthesesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
    }

    public BigParenthesesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStrokeWidth(2* MyApplication.getDipUnitPx());
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // The left arm stops 2 dp short of the centre; with a 100 px wide view at 2 px per dp it
        // runs from x 0 to 46 at height minus 16.
        canvas.drawLine(0, getHeight() - 8* MyApplication.getDipUnitPx(), getWidth()/2f - 2* MyApplication.getDipUnitPx(), getHeight() - 8* MyApplication.getDipUnitPx(), paint);
        // Both diagonals end at the bottom centre, forming the brace's tip.
        canvas.drawLine(getWidth()/2f - 2* MyApplication.getDipUnitPx(), getHeight() - 8* MyApplication.getDipUnitPx(), getWidth()/2f, getHeight(), paint);
        canvas.drawLine(getWidth()/2f + 2* MyApplication.getDipUnitPx(), getHeight() - 8* MyApplication.getDipUnitPx(), getWidth()/2f, getHeight(), paint);
        canvas.drawLine(getWidth()/2f + 2* MyApplication.getDipUnitPx(), getHeight() - 8* MyApplication.getDipUnitPx(), getWidth(), getHeight() - 8* MyApplication.getDipUnitPx(), paint);
    }
}
