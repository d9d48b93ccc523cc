package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Abdominal circumference, with the gestational age and due date it gives.
 */
public class AcMeasure extends AreaMeasure {
    public String gaText;
    public String eddText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void onDraw(Canvas canvas) {
        float ac = getValue();
        // getValue is in mm, updateDates takes cm.
        updateDates(ac / 10);
        drawLabel(canvas, line(R.string.human_ac, ac, "mm"), gaText, eddText);
    }

    /**
     * Hadlock: weeks = 8.14 + 0.753 AC + 0.0036 AC^2, AC in cm. E.g. 30 cm gives 33.97 weeks.
     */
    public void updateDates(float ac) {
        String[] dates = humanDates(8.14f + 0.753f * ac + 0.0036f * ac * ac);
        gaText = dates[0];
        eddText = dates[1];
    }
}
