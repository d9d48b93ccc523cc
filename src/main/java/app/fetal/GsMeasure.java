package app.fetal;

import android.graphics.Canvas;

import com.sonoHealth.microVUE.R;

/**
 * Gestational sac: the mean sac diameter in mm plus 30 is the age in days.
 */
public class GsMeasure extends DistanceMark {
    public String gaText;
    public String eddText;

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public void drawDistance(Canvas canvas) {
        float gs = getDistance();
        String[] dates = humanDates((gs + 30) / 7.0f);
        gaText = dates[0];
        eddText = dates[1];
        drawLabel(canvas, line(R.string.human_gs, gs, "mm"), gaText, eddText);
    }
}
