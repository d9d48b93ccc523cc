package com.mimero.pvus_android.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view the viewers draw their marks in. So far it holds the mark icons: a plus, a circle, an
 * asterisk and a cross for the four marks a group holds (kinds 0 to 3), and a dot for the points
 * of a trace (kind 4); a selected icon is drawn in yellow instead of green.
 */
public class USMarkView extends View {

    public static final int ICON_SIZE = 48;

    public static Bitmap[][] markBitmaps = new Bitmap[5][2];

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static Bitmap getMarkBitmap(int kind, boolean selected) {
        // Kinds past the five icons wrap round.
        int k = Math.abs(kind) % 5;
        int s = selected ? 1 : 0;
        if (markBitmaps[k][s] == null) {
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(selected ? 0xFFFFFF00 : 0xFF00FF00);
            float c = ICON_SIZE / 2.0f;
            float r = ICON_SIZE / 2.0f - 4;
            float d = r * 0.7071f;
            switch (k) {
                case 0:
                    canvas.drawLine(c - r, c, c + r, c, paint);
                    canvas.drawLine(c, c - r, c, c + r, paint);
                    break;
                case 1:
                    canvas.drawCircle(c, c, r, paint);
                    break;
                case 2:
                    canvas.drawLine(c - r, c, c + r, c, paint);
                    canvas.drawLine(c, c - r, c, c + r, paint);
                    canvas.drawLine(c - d, c - d, c + d, c + d, paint);
                    canvas.drawLine(c - d, c + d, c + d, c - d, paint);
                    break;
                case 3:
                    canvas.drawLine(c - d, c - d, c + d, c + d, paint);
                    canvas.drawLine(c - d, c + d, c + d, c - d, paint);
                    break;
                default:
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(c, c, r / 3, paint);
                    break;
            }
            markBitmaps[k][s] = bitmap;
        }
        return markBitmaps[k][s];
    }
}
