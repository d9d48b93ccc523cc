package app.fetal;

import static app.fetal.MarkTestSupport.canvas;
import static app.fetal.MarkTestSupport.p;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.mimero.pvus_android.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A touch picks the mark whose point or label it lands on; labels stack in rows with their own
 * icons.
 */
@RunWith(RobolectricTestRunner.class)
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
        assertNull(group.layoutHelper.activeItem);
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

    @Test
    public void mModeCursorsAndTextNotesAreHitWhereTheyStand() {
        // The first draw places both cursors a quarter of the 800-pixel width apart; the time is
        // their gap over the pixels per second.
        DualCursorMeasure time = new DualCursorMeasure();
        new MarkGroup().add(time);
        time.setPixelSpan(100);
        time.draw(canvas());
        assertEquals(200, time.getCursorDistance(), 1e-3f);

        // A touch within 4 mm of a cursor picks it, the second first; elsewhere nothing.
        float mm = MyApplication.getMmUnitPx();
        assertTrue(mm > 0);
        assertSame(time, time.hitTest(new PointF(500 - 3 * mm, 10)));
        assertSame(time.secondCursor, time.getAnchor());
        time.reset();
        assertSame(time, time.hitTest(new PointF(300 + 3 * mm, 10)));
        assertSame(time.firstCursor, time.getAnchor());
        time.reset();
        assertNull(time.hitTest(new PointF(400, 10)));
        assertNull(time.getAnchor());

        // Of two notes over the touch, the group picks the first it holds.
        AnnotationGroup notes = new AnnotationGroup();
        TextAnnotation first = new TextAnnotation();
        first.setBounds(new Layout2.MarkRect(0, 0, 200, 50));
        TextAnnotation second = new TextAnnotation();
        second.setBounds(new Layout2.MarkRect(100, 0, 200, 50));
        notes.addAnnotation(first);
        notes.addAnnotation(second);
        assertSame(first, notes.hitTest(new PointF(150, 20)));
        assertTrue(first.selected);
        assertFalse(second.selected);
        assertSame(second, notes.hitTest(new PointF(250, 20)));
        assertNull(notes.hitTest(new PointF(350, 20)));
    }
}
