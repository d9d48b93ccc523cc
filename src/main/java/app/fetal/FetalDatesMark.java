/*
 * Draws a length measurement with two derived lines: an age in days and a date, both worked out
 * from the measured distance on every draw. updateDates fills eddText and gaText before
 * drawDistance writes them, so the text always matches the current distance. The age is computed
 * only while mode is STATE_IDLE; any other mode shows "--".
 */
package app.fetal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.measure.USMarkView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FetalDatesMark extends DistanceMark {
    public static final int STATE_IDLE = 0;
    /**
     * Only STATE_IDLE enables the date calculation in updateDates.
     */
    public int mode = STATE_IDLE;
    public String eddText;
    public String gaText;

    @Override
    public void drawDistance(Canvas canvas) {
        if (selected) {
            Paint bp = new Paint();
            bp.setStyle(Paint.Style.FILL);
            bp.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, bp);
        }

        Bitmap src = USMarkView.getMarkBitmap(markId, false);
        float width = src.getWidth();
        float height = src.getHeight();
        Matrix scaleMatrix = new Matrix();
        // Scales the mark bitmap to half of markSize on each side. The text lines start at
        // markSize / 2, so they sit just right of it.
        scaleMatrix.setScale(markSize / width / 2, markSize / height / 2);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, (int)width, (int)height, scaleMatrix, true);
        canvas.drawBitmap(dst, bounds.left, bounds.top, null);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(textSize);
        NumberFormat format = new DecimalFormat("##0.00");
        float distance = getDistance();
        // Recomputed on each draw, so moving the measurement updates the age and date lines at
        // once.
        updateDates(distance);
        String distanceShow = context.getResources().getString(R.string.human_td) + ": " + format.format(distance) + "mm";

        canvas.drawText(distanceShow, bounds.left + markSize /2, bounds.top + lineHeight, p);
        canvas.drawText(gaText, bounds.left + markSize /2, bounds.top + 2 * lineHeight, p);
        canvas.drawText(eddText, bounds.left + markSize /2, bounds.top + 3 * lineHeight, p);
    }

    @Override
    public int getLineCount() {
        // Reports the three text lines drawn: the distance, the age and the date.
        return 3;
    }

    public int getMode(){
        return mode;
    }

    public void updateDates(float distance) {
        float ga = -1;
        if (mode == STATE_IDLE) {
            // age in days from the measured length, only kept within 50..285
            ga = (float) (distance * 37.21f / 10 + 39.7f);
            if (ga < 50 ||  ga > 285) {
                ga = -1;
            }
        }
        // -1 marks "no value", so this test covers both a mode other than STATE_IDLE and a result
        // out of range.
        if (ga > 0) {
            // due date: today plus the days remaining up to 285
            long eddTime = new Date().getTime() + (long) ((285 - ga) * 24 * 60 * 60 * 1000);
            Date eddDate = new Date();
            eddDate.setTime(eddTime);
            String edd = new SimpleDateFormat("yyyy-MM-dd").format(eddDate);

            // The label strings are looked up by resource name at run time rather than through R.
            int eddStrId = context.getResources().getIdentifier("human_edd", "string", context.getPackageName());
            int gaStrId = context.getResources().getIdentifier("human_ga", "string", context.getPackageName());
            eddText = context.getResources().getString(eddStrId) + ": " + edd;
            // Adding 0.5 before the cast rounds to the nearest day, so 114.12 shows 114d.
            gaText = context.getResources().getString(gaStrId) + ": " + (int)(ga + 0.5f) + "d";
        } else {
            // Both lines show "--" when no age can be given.
            eddText = "--";
            gaText = "--";
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
