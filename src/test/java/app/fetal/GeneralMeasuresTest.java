/*
 * Robolectric tests that give each measure mark its points in pixels, then draw it through
 * MarkTestSupport.drawn or set a scale directly. Each test checks the value the mark reports
 * against a figure worked out by hand. The second argument to drawn is the scale that each pixel
 * distance is multiplied by.
 */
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
 * Length, angle, ellipse, trace, depth and M-mode LVID from given points and the image scale.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralMeasuresTest {

    @Before
    public void setUp() {
        Annotation.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void lengthIsPixelsTimesTheScale() {
        DistanceMark mark = new DistanceMark();
        mark.addPoint(new PointF(0, 0));
        mark.addPoint(new PointF(30, 40));
        // The 30-40 px leg is 50 px, and 50 times 0.2 gives 10.
        drawn(mark, 0.2f);
        assertEquals(10f, mark.getDistance(), 1e-4f);

        // The equine sac diameters keep only their own axis.
        EquineGsdHMeasure h = new EquineGsdHMeasure();
        EquineGsdVMeasure v = new EquineGsdVMeasure();
        h.startPoint = v.startPoint = p(0, 0);
        h.endPoint = v.endPoint = p(30, 40);
        h.setScale(0.5f);
        v.setScale(0.5f);
        // 30 px of x and 40 px of y, each at 0.5.
        assertEquals(15f, h.getDistance(), 1e-4f);
        assertEquals(20f, v.getDistance(), 1e-4f);
    }

    @Test
    public void ellipseGivesRamanujanCircumferenceAndArea() {
        AreaMeasure area = new AreaMeasure();
        area.addPoint(new PointF(100, 300));
        area.addPoint(new PointF(400, 300));
        // 100 px from the axis, on a slant: only the distance from the axis line counts.
        area.addPoint(new PointF(330, 200));
        // 100 to 400 px is 300 px, 60 across, a half axis of 30. y 200 is 100 px off the line y
        // 300, so 20. Ramanujan gives pi (150 - sqrt(110 * 90)), which is 158.65. pi * 30 * 20 is
        // 1885 mm², or 18.85 cm².
        drawn(area, 0.2f);
        // Half axes 30 and 20 mm.
        assertEquals(158.65f, area.getValue(), 0.01f);
        assertEquals(18.85f, area.getArea(), 0.01f);
    }

    @Test
    public void traceGivesPerimeterAndAreaOnceClosed() {
        EditableMeasure trace = new EditableMeasure();
        trace.addPoint(new PointF(0, 0));
        trace.addPoint(new PointF(100, 0));
        assertEquals(false, trace.canFinish());
        trace.addPoint(new PointF(100, 100));
        trace.addPoint(new PointF(0, 100));
        trace.finish();
        // Added after finish, this point leaves the square as it was, as the expected values show.
        trace.addPoint(new PointF(50, 50));
        drawn(trace, 0.5f);
        // A 50 mm square: 200 mm round, 25 cm^2.
        assertEquals(200f, trace.getLength(), 1e-3f);
        assertEquals(25f, trace.getArea(), 1e-3f);
    }

    @Test
    public void angleDepthAndLvid() {
        AngleMeasure angle = new AngleMeasure();
        angle.addPoint(new PointF(200, 100));
        // The middle point is the vertex: one arm points along +x, the other toward (0, 0), 45
        // degrees past -x, so 135 degrees between them.
        angle.addPoint(new PointF(100, 100));
        angle.addPoint(new PointF(0, 0));
        drawn(angle, 1);
        assertEquals(135f, angle.getAngle(), 1e-3f);

        DepthMeasure depth = new DepthMeasure();
        depth.addPoint(new PointF(50, 250));
        drawn(depth, 0.2f);
        // Only y counts here: 250 px at 0.2.
        assertEquals(50f, depth.getDepth(), 1e-4f);

        // Teichholz for 50 mm: 7 / 7.4 * 125 ml.
        BmLvidMeasure lvid = drawn(MarkTestSupport.line(new BmLvidMeasure(), 250), 0.2f);
        assertEquals(118.24f, lvid.getVolume(), 0.01f);
    }
}
