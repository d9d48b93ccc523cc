/*
 * Extends the due-date mark with a fourth label line showing estimated fetal weight, derived
 * linearly from the same measured value after it is divided by 10.
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.sonoHealth.microVUE.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class EfwMark extends EddMark {

    @Override
    public int getLineCount() {
        return 4;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The parent draws the icon and the first three lines; the weight text goes on line four.
        super.onDraw(canvas);

        if (selected) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x7000FF00);
            canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width, bounds.top + bounds.height, paint);
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setTextSize(textSize);

        NumberFormat df = new DecimalFormat("##0.00");
        float hc = getValue();

        String labelHc = context.getResources().getString(R.string.human_hc1) + ": " +  df.format(hc);
        float efw = computeEfw(hc / 10);

        String labelEfw;
        if (efw > 0)
            labelEfw = context.getResources().getString(R.string.human_efw) + ": " + df.format(efw) + "g";
        else
            labelEfw = "--";

        canvas.drawText(labelEfw, bounds.left + markSize / 2, bounds.top + lineHeight * 4, paint);
    }

    // HC unit: cm
    public final float computeEfw(float hc) {
        // Example: hc 20 gives -4973.72 + 5213.8 = 240.08 g; any hc at or below about 19.08 gives
        // zero or less, which onDraw shows as "--".
        float efw = -4973.72f + 260.69f * hc;
        return efw;
    }

}
