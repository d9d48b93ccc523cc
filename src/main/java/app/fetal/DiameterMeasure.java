package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Body diameter of a feline or canine fetus, with the age in days and the due date.
 */
public class DiameterMeasure extends DistanceMark {
    public static final int MODE_FELINE = 0;
    public static final int MODE_CANINE = 1;

    public int mode = MODE_FELINE;
    public String gaText;
    public String eddText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void drawDistance(Canvas canvas) {
        float bd = getDistance();
        updateDates(bd);
        drawLabel(canvas, line(R.string.human_bd, bd, "mm"), gaText, eddText);
    }

    /**
     * @param bd body diameter, mm; the formulas take cm. Due dates and ranges as DueDateMark's
     *           for the same species.
     */
    public void updateDates(float bd) {
        float days = -1;
        float term = 0;
        switch (mode) {
            case MODE_FELINE:
                // E.g. 20 mm: 11 * 2 + 21 = 43 days.
                days = 11 * bd / 10 + 21;
                term = 58;
                if (days >= 58)
                    days = -1;
                break;
            case MODE_CANINE:
                // E.g. 20 mm: 7 * 2 + 29 = 43 days.
                days = 7 * bd / 10 + 29;
                term = 64;
                if (days < 40 || days >= 64)
                    days = -1;
                break;
        }
        String[] dates = animalDates(days, term);
        gaText = dates[0];
        eddText = dates[1];
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
