package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Gestational sac diameter of a canine pregnancy, with the age in days and the due date.
 */
public class CanineGsdMeasure extends DistanceMark {
    public static final int MODE_CANINE = 0;

    public int mode = MODE_CANINE;
    public String gaText;
    public String eddText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void drawDistance(Canvas canvas) {
        float gsd = getDistance();
        updateDates(gsd);
        drawLabel(canvas, line(R.string.human_gsd, gsd, "mm"), gaText, eddText);
    }

    /**
     * @param gsd mm. Days = 6 GSD + 20 with GSD in cm, kept below 40 and due at day 64 like the
     *            canine CRL; e.g. 20 mm gives 32 days.
     */
    public void updateDates(float gsd) {
        float days = -1;
        if (mode == MODE_CANINE) {
            days = 6 * gsd / 10 + 20;
            if (days >= 40)
                days = -1;
        }
        String[] dates = animalDates(days, 64);
        gaText = dates[0];
        eddText = dates[1];
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
