/*
 * Area measurement that derives a gestational age in weeks and days and an estimated due date from
 * the measured value, and draws three label lines beside its icon. Each draw recomputes the age
 * and date texts, so they track the current measurement; EfwMark adds a fourth line on top of this
 * layout.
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

public class EddMark extends AreaMeasure {

    public static final int[][] LOOKUP_TABLE = {
            { 70, -1},
            { 80, 130},
            { 90, 140},
            { 105, 150},
            { 121, 160},
            { 135, 170},
            { 149, 180},
            { 163, 190},
            { 175, 200},
            { 188, 210},
            { 199, 220},
            { 210, 230},
            { 221, 240},
            { 231, 250},
            { 241, 260},
            { 251, 270},
            { 261, 280},
            { 269, 290},
            { 277, 300},
            { 285, 310},
            { 293, 320},
            { 301, 330},
            { 309, 340},
            { 316, 350},
            { 323, 360},
            { 330, 370},
            { 337, 380},
            { 344, 390},
            { 350, 400},
            { 356, 410},
            { 366, -1}
    };

    public String eddText;
    public String gaText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The highlight is filled first so the icon and labels land on top of it.
        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        // draw icon
        Bitmap mark = USMarkView.getMarkBitmap(markId, false);
        int w = mark.getWidth();
        int h = mark.getHeight();

        // calculate to fit current marker size setting
        Matrix matrix = new Matrix();
        matrix.setScale(markSize / w / 2, markSize / h / 2);
        Bitmap bitmap = Bitmap.createBitmap(mark, 0, 0, w, h, matrix, true);
        canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);

        // draw text
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        NumberFormat df = new DecimalFormat("##0.00");
        float hc = getValue();

        // The label shows the value in mm; the age formula receives one tenth of it.
        updateDates(hc / 10);

        String labelHc = context.getResources().getString(R.string.human_hc1) + ": " + df.format(hc) + "mm";
        String labelGa = gaText;
        String labelEdd = eddText;
        canvas.drawText(labelHc, bounds.left + markSize / 2, bounds.top + lineHeight, paint);
        canvas.drawText(labelGa, bounds.left + markSize / 2, bounds.top + lineHeight * 2, paint);
        canvas.drawText(labelEdd, bounds.left + markSize / 2, bounds.top + lineHeight * 3, paint);
    }


    /**
     * Age in weeks is 0.54 * hc + 8.96 + 0.0003 * hc^3, split into whole weeks and rounded days;
     * for hc 20 this is 22.16 weeks, giving 22w+1d, and the due date is now plus 280 - 155 = 125
     * days.
     */
    public void updateDates(float hc) {
        // compute GA and EDD
        float ga = 0.54f * hc + 8.96f + 0.0003f * hc * hc * hc;
        // Only a negative age, which needs a negative hc, takes the dash placeholders.
        if (ga < 0) {
            gaText = context.getResources().getString(R.string.human_ga) + ": -";
            eddText = context.getResources().getString(R.string.human_edd) + ": -";
        }
        else {
            int gaW = (int) ga;
            int gaD = (int) ((ga - gaW) * 7 + 0.5f);
            // A fraction of about 0.93 weeks or more rounds up to 7 days, which is carried into
            // the next week so days stay within 0 to 6.
            if (gaD == 7) {
                gaW++;
                gaD = 0;
            }

            long now = (new Date()).getTime();
            // Long arithmetic keeps the millisecond offset from overflowing int; an age past 40
            // weeks gives a negative offset and a date before today.
            long targetTime = now + (280L - gaW * 7L - gaD) * 24L * 60L * 60L * 1000L;

            Date date = new Date();
            date.setTime(targetTime);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateText = format.format(date);
            eddText = context.getResources().getString(R.string.human_edd) + ": " + dateText;
            gaText = context.getResources().getString(R.string.human_ga) + ": " + gaW + "w+" + gaD + "d";
        }
    }
}
