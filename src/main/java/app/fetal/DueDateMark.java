/*
 * Distance mark that turns the measured length into a gestational age in days and an estimated due
 * date, using one of three linear formulas chosen by mode. Each label draw recomputes both texts
 * from the current distance, so they follow point drags and mode changes, and three label lines
 * are drawn under the icon.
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

public class DueDateMark extends DistanceMark {
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;

    public int mode;

    /**
     * Null until the first label draw calls updateDates.
     */
    public String eddText;
    public String gaText;

    public DueDateMark() {
        mode = MODE_FIRST;
    }


    @Override
    public int getLineCount() {
        return 3;
    }


    @Override
    public void drawDistance(Canvas canvas) {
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
        float hd = getDistance();
        // Computes the texts before they are read just below.
        updateDates(hd);

        String labelHc = context.getResources().getString(R.string.human_hd) + ": " + df.format(hd) + "mm";
        canvas.drawText(labelHc, bounds.left + markSize / 2, bounds.top + lineHeight, paint);

        String labelGa = gaText;
        canvas.drawText(labelGa, bounds.left + markSize / 2, bounds.top + lineHeight * 2, paint);

        String labelEdd = eddText;
        canvas.drawText(labelEdd, bounds.left + markSize / 2, bounds.top + lineHeight * 3, paint);

    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Days = slope * hd / 10 + offset per mode, and a date is only produced inside the mode's
     * valid day range; for example MODE_FIRST with hd 20 gives 25 * 20 / 10 + 3 = 53 days, inside
     * (0, 58), so the due date is now plus 5 days and the age text shows 53d.
     */
    public void updateDates(float hd) {

        float days = -1;
        long eddTime = -1;
        long now = System.currentTimeMillis();
        // A mode other than the three constants leaves eddTime at -1, so both texts become "--".
        switch (mode) {
            case MODE_FIRST:
                days = (float) (25 * hd / 10 + 3);
                if (days > 0 && days < 58)
                    eddTime = now + (long) ((58 - days) * 24 * 60 * 60 * 1000);
                break;
            case MODE_SECOND:
                days = (float) (15 * hd / 10 + 20);
                // Example: MODE_SECOND with hd 30 gives 65 days, outside [40, 64), so no date is
                // produced.
                if (days >= 40 && days < 64)
                    eddTime = now + (long) ((64 - days) * 24 * 60 * 60 * 1000);
                break;
            case MODE_THIRD:
                days = (float) (45.23f * hd / 10 + 37.7f);
                if (days >= 50 && days < 285)
                    eddTime = now + (long) ((285 - days) * 24 * 60 * 60 * 1000);
                break;
        }

        if (eddTime > 0) {
            Date date = new Date();
            date.setTime(eddTime);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateText = format.format(date);
            int ageNameId = context.getResources().getIdentifier("human_ga", "string", context.getPackageName());
            int eddNameId = context.getResources().getIdentifier("human_edd", "string", context.getPackageName());
            eddText = context.getResources().getString(eddNameId) + ": " + dateText;
            // The age is rounded to the nearest whole day by adding 0.5 before truncating.
            gaText = context.getResources().getString(ageNameId) + ": " + (int)(0.5f + days) + "d";
        }
        else {
            eddText = "--";
            gaText = "--";
        }

    }

}
