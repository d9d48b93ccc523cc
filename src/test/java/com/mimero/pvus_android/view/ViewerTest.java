package com.mimero.pvus_android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.colorview.EnhanceViewer;
import app.colorview.NullViewer;
import app.fetal.Annotation;
import app.fetal.DistanceMark;
import model.BData;
import model.Frame;
import model.FrameEvent;
import model.PwData;
import probe.ProbeInfo;
import standin.ProbeStandIn;
import wifi.probe.BaseDevice;
import wifi.probe.DwL2sDevice;
import wifi.probe.ScanSession;
import wifi.probe.Transport;

/**
 * The viewers in an activity as MainActivity shows them (attachView, then each frame handed to
 * drawFrame), on frames the pipeline made from the probe stand-in's scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {
    static final int LINES = 256;

    Activity activity;
    FrameLayout container;
    /**
     * Holds the msg.what of each message the viewers send, in order of arrival, so tests can check
     * the codes and their count.
     */
    final List<Integer> messages = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so views added to it can
        // be measured and touched.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Marks created later in a test use this activity as their context.
        Annotation.setContext(activity);
        // the viewers are kept per screen side for the process; each test has its own activity
        GeneralViewer.sViewersByName = null;
        EnhanceViewer.instances = null;
        PwView.viewers = null;
        DualModeView.instance = null;
    }

    @After
    public void tearDown() {
        // These flags are set by setFlipLr, setDisplayState(0) and setBiopsyMode(1), and would
        // otherwise carry into the next test.
        BaseViewer.flipHorizontal = false;
        BaseViewer.frozen = false;
        USBiopsyView.biopsyMode = 0;
    }

    /** The stand-in's scene (256 lines) through DW-L2S's preset pipeline, as the link hands it on. */
    static Frame pipelineFrame() {
        // Collects each frame the session passes to onData under "raw_image". applyState delivers
        // it before returning, so frames.get(0) right after works, and it throws if no frame came.
        List<Frame> frames = new ArrayList<>();
        ScanSession session = (ScanSession) new DwL2sDevice("DW-L2S A-0001").createConnection(Transport.IDLE);
        session.setListener(new BaseDevice.Listener() {
            public void onEnabled(boolean available) {
            }

            public void onItems(List<String> items) {
            }

            public void onData(Map<String, Object> data) {
                frames.add((Frame) data.get("raw_image"));
            }
        });
        byte[] raw = new byte[LINES * 512];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) ProbeStandIn.sample(i / 512, i % 512, LINES, 80);
        }
        Map<String, Object> state = new java.util.HashMap<>();
        // Compounding is off with zero steering, so the frame holds the one raw acquisition
        // unsteered.
        state.put("compound_enabled", false);
        state.put("compound_steer_degree", 0f);
        Map<String, Object> data = new java.util.HashMap<>();
        data.put("state", state);
        data.put("raw", raw);
        session.applyState(data);
        return frames.get(0);
    }

    <T extends BaseViewer> T shown(T viewer) {
        // The handler is set before attaching, so touches on the viewer reach the messages list.
        viewer.setHandler(handler);
        BaseViewer.attachView(container, viewer);
        // An exact 800x600 layout gives the viewers a size, and the screen positions used below
        // (such as column 639 or row 600 * 0.85) depend on it.
        container.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 800, 600);
        return viewer;
    }

    static int gray(Bitmap bitmap, int x, int y) {
        // Reads the red channel as the pixel's gray level.
        return Color.red(bitmap.getPixel(x, y));
    }

    static void tap(View view, float x, float y) {
        // Down and up at the same point 10 ms apart with no move in between, so the view sees a
        // tap and not a drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void generalViewerShowsThePipelinesFrameWithItsLabelsAndFlipsIt() {
        GeneralViewer viewer = shown(GeneralViewer.getInstance(activity, false, false));
        Frame frame = pipelineFrame();
        viewer.drawFrame(new FrameEvent(frame));

        Bitmap source = viewer.imageView.source;
        assertEquals(LINES, source.getWidth());
        for (int line : new int[]{0, 100, 128, 255}) {
            for (int s : new int[]{10, 200, 256, 400}) {
                assertEquals(ProbeStandIn.sample(line, s, LINES, 80), gray(source, line, s));
            }
        }
        // what the view shows: the cyst dark and the bright layer bright where the source maps them
        Bitmap shown = ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
        // Maps a source point to screen coordinates to find where that sample lands in the scaled
        // bitmap on screen; the tolerance of 8 allows for filtering during scaling.
        PointF layer = BaseViewer.imageSource.toScreen(new PointF(30, 200));
        assertEquals(ProbeStandIn.sample(30, 200, LINES, 80), gray(shown, (int) layer.x, (int) layer.y), 8);
        assertEquals(((BData) frame.data.get("b_data")).gain + "dB", viewer.gainLabel.getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(frame.date), viewer.timeLabel.getText().toString());
        assertFalse(viewer.miLabel.getText().toString().isEmpty());
        assertEquals(BaseViewer.imageSource.getScale(), viewer.getMmPerPixel(), 1e-6f);

        // flipped left to right, the first line shows the last line's samples
        BaseViewer.setFlipLr(true);
        viewer.drawFrame(new FrameEvent(frame));
        assertEquals(ProbeStandIn.sample(LINES - 1, 200, LINES, 80), gray(viewer.imageView.source, 0, 200));
    }

    @Test
    public void enhanceViewerShowsItsEnhanceDynamicRangeAndFrequencyLabels() {
        EnhanceViewer viewer = shown(EnhanceViewer.getInstance3(activity, false, false));
        Frame frame = pipelineFrame();
        BData b = (BData) frame.data.get("b_data");
        viewer.drawFrame(new FrameEvent(frame));
        // The enhance and dynamic range labels are the BData values as plain strings, with no
        // unit.
        assertEquals("" + b.enhance, viewer.enhLabel.getText().toString());
        assertEquals("" + b.dynamicRange, viewer.drLabel.getText().toString());
        assertTrue(viewer.fLabel.getText().toString().endsWith(" MHz"));
        assertNotNull(viewer.imageView.source);
    }

    @Test
    public void onAFrozenImageAMeasureIsPlacedDrawnAndPickedByATouch() {
        GeneralViewer viewer = shown(GeneralViewer.getInstance(activity, false, false));
        Frame frame = pipelineFrame();
        viewer.drawFrame(new FrameEvent(frame));
        // Display state 0 freezes the viewer: it sets the static frozen flag and makes the image
        // editable for measures.
        viewer.setDisplayState(0);
        assertTrue(BaseViewer.frozen);
        assertTrue(viewer.isEditable());
        // freezing keeps the last frame, which a refresh shows again
        assertSame(frame, viewer.currentFrame.frame);
        viewer.refresh(true, false);
        assertSame(frame, viewer.currentFrame.frame);

        // A new DistanceMark starts at its default points, with a non-zero distance between them.
        DistanceMark mark = new DistanceMark();
        viewer.addAnnotation(mark);
        // the mark shows at its default points, over the image
        Bitmap drawn = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        viewer.measureView.draw(new android.graphics.Canvas(drawn));
        assertTrue(mark.getDistance() > 0);
        // The shifted (>>> 24) value is the alpha byte of the drawn pixel at a point between the
        // mark's ends, so non-zero means something was drawn there.
        assertNotEquals(0, drawn.getPixel((int) ((mark.startPoint.x + mark.endPoint.x) / 2), (int) mark.startPoint.y) >>> 24);

        // a touch on its end point picks it, and a drag moves that point
        float x = mark.endPoint.x;
        // A drag from the end point by (100, 50) selects the mark and moves the end's x by more
        // than 1 px.
        drag(viewer.measureView, mark.endPoint, 100, 50);
        assertSame(mark, viewer.measureView.selectedMark);
        assertNotEquals(x, mark.endPoint.x, 1f);

        // with a newer mark's end 20 px from it, a drag from each end moves that mark's end only
        DistanceMark near = new DistanceMark();
        viewer.addAnnotation(near);
        viewer.measureView.draw(new android.graphics.Canvas(drawn));
        // Runs both orders: first the older mark's end is dragged, then the newer one's. Each pass
        // puts the newer end 20 px to the right of the older end at the same y, then drags one end
        // 60 px down. The dragged mark's y must change and the other mark's y must stay exactly
        // the same.
        for (DistanceMark[] pair : new DistanceMark[][]{{mark, near}, {near, mark}}) {
            near.endPoint.x = mark.endPoint.x + 20;
            near.endPoint.y = mark.endPoint.y;
            float moved = pair[0].endPoint.y, kept = pair[1].endPoint.y;
            drag(viewer.measureView, pair[0].endPoint, 0, 60);
            assertSame(pair[0], viewer.measureView.selectedMark);
            assertNotEquals(moved, pair[0].endPoint.y, 1f);
            assertEquals(kept, pair[1].endPoint.y, 0f);
        }
    }

    /**
     * Down at the point, a move by (dx, dy) 10 ms later, and an up at the moved point 20 ms after
     * the start.
     */
    static void drag(View view, DistanceMark.MarkPoint from, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = from.x, y = from.y;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void theBiopsyGuideShowsAndMovesWithTheArrowPad() {
        GeneralViewer viewer = shown(GeneralViewer.getInstance(activity, false, false));
        viewer.drawFrame(new FrameEvent(pipelineFrame()));
        // Biopsy mode 1 shows the angle label and the five-button arrow pad.
        viewer.setBiopsyMode(1);
        assertEquals(View.VISIBLE, viewer.biopsyAngleLabel.getVisibility());
        assertEquals(View.VISIBLE, viewer.fiveButtonsLayout.getVisibility());
        int angle = USBiopsyView.sPolarPoint.angle;
        float position = USBiopsyView.sPolarPoint.position;
        // One click on up raises the angle by 1, and one click on right moves the position by 1,
        // as the assertions check.
        viewer.upButton.performClick();
        viewer.rightButton.performClick();
        assertEquals(angle + 1, USBiopsyView.sPolarPoint.angle);
        assertEquals(position + 1, USBiopsyView.sPolarPoint.position, 1e-6f);
        assertTrue(viewer.biopsyAngleLabel.getText().toString().contains((angle + 1) + "°"));
        // the sure button ends it
        viewer.sureButton.performClick();
        assertEquals(View.INVISIBLE, viewer.biopsyAngleLabel.getVisibility());
    }

    @Test
    public void pwViewShowsTheSpectrumUnderTheImage() {
        PwView viewer = shown(PwView.getInstance(activity, false, false));
        Frame frame = pipelineFrame();
        PwData pw = new PwData();
        // Four spectrum lines of 128 bins each: bins 0..39 at 220 and the rest 0.
        pw.spectrumData = new byte[4 * 128];
        for (int i = 0; i < pw.spectrumData.length; i++) {
            pw.spectrumData[i] = (byte) (i % 128 < 40 ? 220 : 0);
        }
        frame.data.put("pw_data", pw);
        FrameEvent event = new FrameEvent(frame);
        // The reset clears the shared ProbeInfo state before these lines are processed into the
        // event's spectrum.
        ProbeInfo.getInstance().reset();
        event.spectrum = ProbeInfo.getInstance().process(pw.spectrumData);

        // the newest lines are on the right of the lower strip (the baseline in its middle), which
        // spans the width less 160 px: the flow toward the probe (bins 0..39) bright just above the
        // baseline, dark below it
        com.mimero.pvus_android.ProbeControl.setPwBaseline(2);
        viewer.drawFrame(event);
        Bitmap shown = ((BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
        // The baseline row is 600 * 0.85 = 510. Column 639 is 800 - 160 - 1, the strip's rightmost
        // column; row 505 is just above the baseline and row 515 just below it.
        int zero = (int) (600 * 0.85f);
        assertTrue(gray(shown, 639, zero - 5) > 200);
        assertEquals(0, gray(shown, 639, zero + 5));
        // older columns of the strip are empty
        assertEquals(0, gray(shown, 10, zero - 5));
    }

    @Test
    public void aTapOnThePwViewersImageTellsTheHost() {
        // setUp does not clear this registry, so it is cleared here.
        PwViewer.viewers = null;
        PwViewer viewer = shown(PwViewer.getInstance(activity, false, false));
        tap(viewer.imageView, 100, 100);
        // Idling the looper delivers the posted message; exactly one arrives, with either tap
        // code.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0) == GeneralViewer.MSG_TAP_LEFT || messages.get(0) == GeneralViewer.MSG_TAP_RIGHT);
    }

    @Test
    public void aTapOnADualViewsImageNamesItsSideWhichThenTakesTheFrames() {
        // The right image is tapped first and then the left, so their codes are messages 0 and 1.
        DualModeView dual = shown(DualModeView.getInstance(activity));
        Frame frame = pipelineFrame();
        tap(dual.right.imageView, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(GeneralViewer.MSG_TAP_RIGHT), messages.get(0));
        tap(dual.left.imageView, 100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(GeneralViewer.MSG_TAP_LEFT), messages.get(1));

        // In mode 1 the right viewer is the sub-viewer, so drawFrame reaches only that side and
        // the left viewer's currentFrame stays null.
        dual.setMode(1);
        assertSame(dual.right, dual.getSubViewer());
        dual.drawFrame(new FrameEvent(frame));
        assertNotNull(dual.right.imageView.source);
        assertEquals(null, dual.left.currentFrame);
    }

    @Test
    public void nullViewerShowsAClockWhileFrozen() throws Exception {
        NullViewer viewer = shown(NullViewer.create(activity));
        viewer.startClock();
        // the clock's timer ticks on its own thread, in real time, and posts to the main looper
        for (int i = 0; i < 250 && viewer.timeLabel.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            Date shown = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(viewer.timeLabel.getText().toString());
            // The shown time must be within 5 s of now.
            assertTrue(Math.abs(shown.getTime() - System.currentTimeMillis()) < 5000);
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
        // Display state 0 makes the clock text fully opaque (alpha 255), and state 1 makes it
        // fully transparent (alpha 0).
        viewer.setDisplayState(0);
        assertEquals(255, Color.alpha(viewer.timeLabel.getCurrentTextColor()));
        viewer.setDisplayState(1);
        assertEquals(0, Color.alpha(viewer.timeLabel.getCurrentTextColor()));
    }
}
