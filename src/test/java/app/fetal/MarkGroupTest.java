package app.fetal;

import static app.fetal.MarkTestSupport.canvas;
import static app.fetal.MarkTestSupport.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A touch picks the mark whose point or label it lands on; labels stack in rows with their own
 * icons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarkGroupTest {

    @Before
    public void setUp() {
        Annotation.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aTouchPicksTheMarkByItsPointOrLabel() {
        MarkGroup group = new MarkGroup();
        DistanceMark first = new DistanceMark();
        first.startPoint = p(100, 100);
        first.endPoint = p(300, 100);
        DepthMeasure second = new DepthMeasure();
        second.point = p(600, 600);
        group.add(first);
        group.add(second);
        first.draw(canvas());
        second.draw(canvas());

        // Each label has its row and icon.
        assertEquals(1, second.getKind());
        assertEquals(LayoutHelper.defaultRect.top + LayoutHelper.defaultRect.height, second.getRect().top, 1e-3f);

        Annotation hit = group.findAt(new PointF(610, 590));
        assertSame(second, hit);
        assertSame(second.point, second.getAnchor());
        assertSame(second, group.layoutHelper.activeItem);

        group.clearAll();
        hit = group.findAt(new PointF(first.getRect().left + 5, first.getRect().top + 5));
        assertSame(first, hit);
        assertTrue(first.selected);
        assertNull(first.getAnchor());

        assertNull(group.findAt(new PointF(400, 400)));
        assertFalse(first.selected);
    }

    @Test
    public void oneTraceAtATimeAndFreedIconsAreReused() {
        MarkGroup group = new MarkGroup();
        DistanceMark length = new DistanceMark();
        length.startPoint = p(100, 100);
        length.endPoint = p(300, 100);
        EditableMeasure trace = new EditableMeasure();
        group.add(length);
        group.add(trace);
        assertTrue(group.pendingMulti);
        assertSame(trace, group.lastMultiMark());
        assertEquals(1, trace.getKind());

        // An unfinished trace is dropped with the editing state.
        group.clearPending();
        assertFalse(group.pendingMulti);
        assertEquals(1, group.countOfType(Annotation.TYPE_LINE));

        group.remove(length);
        AngleMeasure angle = new AngleMeasure();
        group.add(angle);
        assertEquals(0, angle.getKind());
        assertEquals(0, angle.slot);
    }
}
