package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Biparietal diameter page: BPD, gestational age and due date on three rows.
 */
public class BaseMeasurePage extends DistanceMark {
    public final static int MODE_HUMAN = 0;
    public final static int MODE_OVINE = 1;

    public int mode = MODE_HUMAN;
    public String gaText;
    public String eddText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void drawDistance(Canvas canvas) {
        float dis = getDistance();
        computeDatesFromBpd(dis);
        drawLabel(canvas, line(R.string.human_bpd1, dis, "mm"), gaText, eddText);
    }

    /**
     * @param dis BPD, mm
     */
    public void computeDatesFromBpd(float dis) {
        String[] dates = {"--", "--"};
        switch (mode) {
            case MODE_HUMAN:
                // Hadlock: weeks = 9.54 + 1.482 BPD + 0.1676 BPD^2, BPD in cm. E.g. 8 cm gives
                // 32.13 weeks.
                float cm = dis / 10.0f;
                dates = humanDates(9.54f + 1.482f * cm + 0.1676f * cm * cm);
                break;
            case MODE_OVINE:
                // Days = 1.8 BPD + 26, BPD in mm, kept within [40, 145); the lamb is due at day
                // 145, as for the ovine CRL.
                float days = 1.8f * dis + 26.0f;
                if (days >= 40 && days < 145)
                    dates = animalDates(days, 145);
                break;
        }
        gaText = dates[0];
        eddText = dates[1];
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
