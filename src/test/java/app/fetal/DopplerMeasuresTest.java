package app.fetal;

import static app.fetal.MarkTestSupport.drawn;
import static app.fetal.MarkTestSupport.p;
import static org.junit.Assert.assertEquals;

import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Spectrum measures on the 1000 px canvas: the strip is y 700 to 1000, its baseline at 850 in
 * the middle mode; 0.2 cm/s a pixel and 500 px a second.
 */
@RunWith(RobolectricTestRunner.class)
public class DopplerMeasuresTest {

    @Before
    public void setUp() {
        Annotation.setContext(RuntimeEnvironment.getApplication());
    }

    static <T extends Layout2> T spectrum(T mark) {
        mark.setVelocity(0.2f);
        mark.setPixelSpan(500);
        return drawn(mark, 0.1f);
    }

    @Test
    public void velocityIsMeasuredFromTheBaselineOfThePwMode() {
        PwSpeedMeasure speed = new PwSpeedMeasure();
        speed.addPoint(new PointF(300, 700));
        spectrum(speed);
        assertEquals(30f, speed.getVelocity(), 1e-3f);
        // Mode 4 puts the baseline at the bottom of the strip.
        speed.setPwMode(4);
        assertEquals(60f, speed.getVelocity(), 1e-3f);
        speed.point.y = 900;
        speed.setPwMode(2);
        assertEquals(-10f, speed.getVelocity(), 1e-3f);
    }

    @Test
    public void sdRatioAndHeartRate() {
        PwSdMeasure sd = new PwSdMeasure();
        sd.startPoint = p(200, 700);
        sd.endPoint = p(400, 900);
        spectrum(sd);
        // S 30 cm/s over D -10 cm/s.
        assertEquals(3f, sd.getRatio(), 1e-3f);

        PwHeartMeasure heart = new PwHeartMeasure();
        heart.startPoint = p(500, 850);
        heart.endPoint = p(125, 850);
        spectrum(heart);
        // 375 px is 0.75 s.
        assertEquals(80f, heart.getHeartRate(), 1e-3f);
    }

    @Test
    public void vtiSumsSpeedOverTimeAlongTheTrace() {
        PwVtiMeasure vti = new PwVtiMeasure();
        vti.setCurve(new int[]{64, 40, 20, 40, 64});
        vti.addPoint(new PointF(100, 850));
        vti.addPoint(new PointF(200, 750));
        vti.addPoint(new PointF(300, 750));
        vti.finish();
        spectrum(vti);
        // 0 to 20 cm/s over 0.2 s, then 20 cm/s for 0.2 s: 2 + 4 cm.
        assertEquals(6f, vti.getVti(), 1e-3f);
    }

    @Test
    public void arrowAttachedToTameanGivesFlow() {
        PwTameanMeasure tamean = spectrum(new PwTameanMeasure());
        tamean.point.y = 800;
        ArrowMark arrow = new ArrowMark();
        arrow.startPoint = p(100, 100);
        arrow.endPoint = p(100, 150);
        spectrum(arrow);
        assertEquals(0f, arrow.getFlow(), 0);
        arrow.attachTo(tamean);
        // 10 cm/s through a 5 mm vessel.
        assertEquals(117.81f, arrow.getFlow(), 0.01f);

        PwMarkSet set = new PwMarkSet();
        set.maxPoint = p(200, 700);
        set.minPoint = p(300, 800);
        set.applyPeakCurve(new int[]{0, 32});
        spectrum(set);
        // The peak envelope at the strip top and a quarter down it: 30 and 15 cm/s.
        assertEquals(22.5f, set.getTamax(), 1e-3f);
        assertEquals(30f, set.getSystolic(), 1e-3f);
    }
}
