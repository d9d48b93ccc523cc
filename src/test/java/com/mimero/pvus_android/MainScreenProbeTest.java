package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.USImageView;
import com.sonoHealth.microVUE.R;

import app.ultrasound.PrefsStore;
import network.PatientProvider;
import probe.ProbeInfo;
import standin.ProbeStandIn;
import wifi.probe.PrinterManager;
import wifi.probe.UdpReceiver;

/**
 * The main screen with the Wi-Fi probe stand-in, started as the app starts it (LoginActivity's
 * intent), driven by taps on its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w960dp-h600dp-land")
public class MainScreenProbeTest {
    ProbeStandIn probe;
    MainActivity main;

    /** The panels and viewers are kept for the process; each test has a new main screen. */
    @org.junit.Before
    public void freshScreens() {
        freshPanels();
    }

    static void freshPanels() {
        BModeFragment.instance = null;
        ColorexFragment.instance = null;
        PwexFragment.instance = null;
        FreezeFragment.instance = null;
        GeneralViewer.sViewersByName = null;
        app.colorview.EnhanceViewer.instances = null;
        com.mimero.pvus_android.view.PwViewer.viewers = null;
    }

    @After
    public void tearDown() throws Exception {
        stopLinks(main);
        if (probe != null) {
            probe.stop();
        }
    }

    /** The links a main screen starts are stopped, so the next test finds its probe afresh, as after a new start. */
    static void stopLinks(MainActivity main) throws Exception {
        if (PatientProvider.getInstance(null) != null) {
            PatientProvider.getInstance(null).setMonitoring(false);
            PatientProvider.instance = null;
        }
        if (main != null) {
            PrinterManager.getInstance(null).removeListener(MainActivity.getConnectionListener(main));
        }
        PrinterManager.getInstance(null).stopPolling();
        PrinterManager.executor.shutdownNow();
        PrinterManager.executor.awaitTermination(5, TimeUnit.SECONDS);
        PrinterManager.instance = null;
        if (UdpReceiver.instance != null) {
            UdpReceiver.instance.stop();
            UdpReceiver.instance = null;
        }
        ProbeControl.setDevice(null);
        // as the app's own disconnect leaves them
        ProbeControl.setConnected(false);
        ProbeControl.setBaseModelId("");
        ProbeControl.setNeedleEnabled(false);
    }

    void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The stand-in, the main screen, the link up and the freeze button tapped to go live. */
    void liveMainScreen() throws Exception {
        liveMainScreen("SS-6C A-0001");
    }

    void liveMainScreen(String name) throws Exception {
        liveMainScreen(name, 128);
    }

    void liveMainScreen(String name, int lines) throws Exception {
        liveMainScreen(name, lines, false);
    }

    /** By cable: the probe plugged in as a USB device of another maker than the beacon probes', named as the probe. */
    void liveMainScreen(String name, int lines, boolean cable) throws Exception {
        if (cable) {
            plugUsb(0x1234, name);
        }
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn(name, lines, "127.0.0.1", false, cable);
        probe.start();
        Intent intent = new Intent().putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_ADMIN);
        intent.setClassName("com.sonoHealth.microVUE", MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.getWindow().getDecorView().measure(960, 600);
        await(ProbeControl::isConnected, 20);
        // A tap that comes before the link has its settings is lost: tap again then.
        for (int tap = 0; tap < 3 && !probe.live; tap++) {
            main.findViewById(R.id.main_freeze).performClick();
            long end = System.currentTimeMillis() + 8000;
            while (!probe.live && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        await(() -> probe.live && BaseViewer.getCurrent() instanceof GeneralViewer
                && BaseViewer.getCurrent().currentFrame != null, 30);
    }

    @Test
    public void theWifiProbeIsFoundAndItsLiveImageShownUntilItGoes() throws Exception {
        liveMainScreen();
        // the pixel follows the stand-in's gain and zoom, which the app may set as it connects
        await(() -> BaseViewer.getCurrent().imageView.source != null && ProbeStandIn.sample(64, probe.sceneSample(200), 128, probe.gain)
                == Color.red(BaseViewer.getCurrent().imageView.source.getPixel(64, 200)), 5);
        assertEquals("SS-6C", ((TextView) main.findViewById(R.id.main_wifi_label)).getText().toString());
        // the viewer the first frames made current reads the screen's live state
        assertEquals("LIVE", BaseViewer.getCurrent().liveLabel.getText().toString());

        probe.stop();
        await(() -> !ProbeControl.isConnected(), 15);
    }

    @Test
    public void bModeDepthTheImagingRowsAndFreezeReachTheProbe() throws Exception {
        liveMainScreen();
        int zoom = probe.zoom;
        main.findViewById(R.id.b_fragment_depth_add).performClick();
        await(() -> probe.zoom == zoom + 1, 5);
        // the frames take the depth of the new zoom (SS-6C's table, e.g. zoom 2: 240 mm), and so does the image's scale
        float depth = probe.depths[zoom + 1];
        await(() -> BaseViewer.imageSource.depth == depth
                && BaseViewer.imageSource.getScale() == depth / BaseViewer.imageSource.getSide(), 5);
        // harmonic toggles, focus and the dynamic range step; the probe takes each, the focus row shows it
        boolean harmonic = ProbeControl.isHarmonic();
        int focus = ProbeControl.getFocusValue();
        int dr = ProbeControl.getDrValue();
        for (int row : new int[] {R.id.b_fragment_h, R.id.b_fragment_focus, R.id.b_fragment_dr}) {
            main.findViewById(row).performClick();
        }
        assertTrue(ProbeControl.isHarmonic() != harmonic && ProbeControl.getFocusValue() == focus + 1
                && ProbeControl.getDrValue() == dr + 10);
        await(() -> probe.harmonic == ProbeControl.isHarmonic() && probe.focus == ProbeControl.getFocusValue()
                && probe.dynamicRange == ProbeControl.getDrValue(), 5);
        assertEquals(String.valueOf(ProbeControl.getFocusValue()),
                ((TextView) main.findViewById(R.id.b_fragment_focus_value)).getText().toString());
        // the dynamic-range picker shows the value the probe has
        assertEquals(String.valueOf(ProbeControl.getDrValue()),
                ((TextView) main.findViewById(R.id.b_fragment_dr_pick)).getText().toString());
        // past the node's top (110) the dynamic range starts again at its bottom, on the probe and the picker alike
        while (ProbeControl.getDrValue() < 110) {
            main.findViewById(R.id.b_fragment_dr).performClick();
        }
        main.findViewById(R.id.b_fragment_dr).performClick();
        await(() -> probe.dynamicRange == 40, 5);
        assertEquals("40", ((TextView) main.findViewById(R.id.b_fragment_dr_pick)).getText().toString());
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> !probe.live && BaseViewer.frozen, 5);
        // a length from the image's top to the stand-in's bright layer (61.25 mm deep) measures its depth
        model.BData b = (model.BData) BaseViewer.getCurrent().currentFrame.frame.data.get("b_data");
        int samples = b.imageData.length / 128, layer = 0;
        while ((b.imageData[64 * samples + layer] & 0xFF) < 200) {
            layer++;
        }
        main.findViewById(R.id.freeze_fragment_measure_length1).performClick();
        java.util.List<app.fetal.Annotation> marks = BaseViewer.getCurrent().measureView.markGroup.items;
        app.fetal.DistanceMark length = (app.fetal.DistanceMark) marks.get(marks.size() - 1);
        length.addPoint(BaseViewer.imageSource.toScreen(new android.graphics.PointF(64, 0)));
        length.addPoint(BaseViewer.imageSource.toScreen(new android.graphics.PointF(64, layer)));
        assertEquals(61.25, length.getDistance(), 1);
        // frozen, the 15-minute countdown to let the screen sleep runs
        await(() -> main.idleTimer != null && main.idleTimer.isAlive(), 5);
        // frozen, the settings open; a Wi-Fi channel chosen there is stored for the linked probe
        main.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_OK, new Intent().putExtra("channel", 40));
        assertEquals(main.getString(R.string.restart_probe), ShadowToast.getTextOfLatestToast());
        assertEquals(40, ProbeControl.getChannel());
    }

    @Test
    public void theBPanelsEnhanceLevelShowsTheEnhancedImageAndItsLevel() throws Exception {
        liveMainScreen();
        int level = ProbeControl.getEnhanceValue();
        main.findViewById(R.id.b_fragment_enh).performClick();
        // the enhance viewer takes the frames and draws each one's enhanced image, where it differs from the plain one
        await(() -> {
            if (!(BaseViewer.getCurrent() instanceof app.colorview.EnhanceViewer) || BaseViewer.getCurrent().currentFrame == null) {
                return false;
            }
            android.graphics.Bitmap source = BaseViewer.getCurrent().imageView.source;
            model.BData b = (model.BData) BaseViewer.getCurrent().currentFrame.frame.data.get("b_data");
            if (b.enhance != level + 1) {
                return false;
            }
            int lines = source.getWidth(), samples = source.getHeight(), differ = 0;
            for (int i = 0; i < lines * samples; i++) {
                int l = i / samples, s = i % samples;
                int shown = Color.red(source.getPixel(BaseViewer.flipHorizontal ? lines - 1 - l : l,
                        BaseViewer.flipVertical ? samples - 1 - s : s));
                if (b.enhancedData[i] != b.imageData[i]) {
                    differ += shown == (b.enhancedData[i] & 0xFF) ? 1 : -lines * samples;
                }
            }
            return differ > 0;
        }, 10);
        assertEquals(String.valueOf(level + 1),
                ((app.colorview.EnhanceViewer) BaseViewer.getCurrent()).enhLabel.getText().toString());
    }

    @Test
    public void onUx2csTheImagesGainAndDynamicRangeLabelsAreTheProbes() throws Exception {
        liveMainScreen("UX-2CS A-0001", 256);
        // the gain the stand-in has, in dB; with enhance on, the probe's dynamic range
        await(() -> ((GeneralViewer) BaseViewer.getCurrent()).gainLabel.getText().toString().equals((float) probe.gain + "dB"), 5);
        main.findViewById(R.id.b_fragment_enh).performClick();
        await(() -> BaseViewer.getCurrent() instanceof app.colorview.EnhanceViewer && ProbeControl.getDrValue() > 0
                && ((app.colorview.EnhanceViewer) BaseViewer.getCurrent()).drLabel.getText().toString().equals("" + ProbeControl.getDrValue()), 10);
    }

    @Test
    public void theGainDragTheDepthSwipeAndTheMidLineReachTheProbeAndTheImage() throws Exception {
        liveMainScreen();
        int gain = ProbeControl.getGain();
        int zoom = probe.zoom;
        float step = MyApplication.getDipUnitPx() * 3;
        View gainRow = main.findViewById(R.id.gain_adjust_lay);
        gainRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        gainRow.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + step, 10, 0));
        gainRow.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100 + 2 * step, 10, 0));
        await(() -> probe.gain == Math.min(105, gain + 10), 5);

        View depth = main.findViewById(R.id.zoom_adjust);
        depth.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 200, 0));
        depth.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 200 - MyApplication.getDipUnitPx() * 60, 0));
        await(() -> probe.zoom == zoom + 1, 5);

        // the mid-line goes down the image's centre on the next frames
        main.findViewById(R.id.mid_line).performClick();
        GeneralViewer viewer = (GeneralViewer) BaseViewer.getCurrent();
        await(() -> {
            android.graphics.Bitmap screen = ((android.graphics.drawable.BitmapDrawable) viewer.imageView.getDrawable()).getBitmap();
            float mid = BaseViewer.imageSource.left() + BaseViewer.imageSource.getSide() / 2;
            return screen.getPixel((int) mid, (int) (BaseViewer.imageSource.top() + BaseViewer.imageSource.getSide() / 2)) == Color.GREEN;
        }, 5);
        main.findViewById(R.id.mid_line).performClick();
    }

    @Test
    public void aFrozenImageIsSavedAsItsEncodedJpegItsDicomFileAndARecordNamedForThePatient() throws Exception {
        liveMainScreen();
        // the patient form's patient names the files and the record
        main.findViewById(R.id.main_patient).performClick();
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class, form).setup().get();
        patient.idInput.setText("P42");
        patient.nameInput.setText("DOE^JANE");
        patient.findViewById(R.id.patient_save).performClick();
        shadowOf(main).receiveResult(form, android.app.Activity.RESULT_OK, shadowOf(patient).getResultIntent());
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        int before = dao.PaintInfoDao.getInstance(main).queryAll().size();
        main.findViewById(R.id.freeze_fragment_save_image).performClick();
        java.util.List<com.mimero.pvus_android.sql.DBPaintInfo> records = dao.PaintInfoDao.getInstance(main).queryAll();
        assertEquals(before + 1, records.size());
        java.io.File saved = new java.io.File(records.get(records.size() - 1).filePath);
        assertTrue(saved.getName().matches("\\d{14}_P42_DOE\\^JANE_.*\\.a") && saved.length() > 0);
        assertEquals("P42", records.get(records.size() - 1).patientId);
        String dicom = saved.getName().substring(0, saved.getName().length() - 2) + ".dcm";
        assertTrue(new java.io.File(saved.getParentFile(), dicom).length() > 0);
    }

    @Test
    public void theExamMenuListsTheProbesExamsAndAChoiceAppliesItsPreset() throws Exception {
        liveMainScreen();
        main.findViewById(R.id.main_exam).performClick();
        android.widget.ListView list = main.menuPopup.getContentView().findViewById(R.id.examinations_lv);
        assertEquals(java.util.Arrays.asList("abdomen", "obstetric", "cardiac", "lung"), main.menuItems);
        list.performItemClick(null, 2, 2);
        await(() -> probe.harmonic && probe.dynamicRange == 60 && probe.gain == 85, 5);
        // the B panel shows each chosen exam's values: cardiac's, then obstetric's
        assertBPanel("60", "0", "2");
        main.findViewById(R.id.main_exam).performClick();
        ((android.widget.ListView) main.menuPopup.getContentView().findViewById(R.id.examinations_lv)).performItemClick(null, 1, 1);
        assertBPanel("70", "1", "1");
        main.findViewById(R.id.main_exam).performClick();
        ((android.widget.ListView) main.menuPopup.getContentView().findViewById(R.id.examinations_lv)).performItemClick(null, 2, 2);
        assertEquals("Cardiac", ((TextView) main.findViewById(R.id.main_exam)).getText().toString());
        assertEquals("cardiac", config.ConfigStore.getInstance(null).getPresetName("SS-6C"));

        // an image saved now is recorded under the chosen exam
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        main.findViewById(R.id.freeze_fragment_save_image).performClick();
        java.util.List<com.mimero.pvus_android.sql.DBPaintInfo> records = dao.PaintInfoDao.getInstance(main).queryAll();
        assertEquals("cardiac", records.get(records.size() - 1).examType);
    }

    void assertBPanel(String dr, String enhance, String focus) {
        assertEquals(dr, ((TextView) main.findViewById(R.id.b_fragment_dr_pick)).getText().toString());
        assertEquals(enhance, ((TextView) main.findViewById(R.id.b_fragment_enh_value)).getText().toString());
        assertEquals(focus, ((TextView) main.findViewById(R.id.b_fragment_focus_value)).getText().toString());
    }

    @Test
    public void frozenTheRulerAndPlayStepThroughTheBufferedFramesAndUnfreezingResumes() throws Exception {
        liveMainScreen();
        // The buffer keeps the newest IMAGE_COUNT_MAX (100) frames, dropping the oldest.
        java.util.List<model.FrameEvent> buffer = MainActivity.getExamItems(main);
        await(() -> buffer.size() == MainActivity.defaultLevel, 20);
        model.FrameEvent oldest = buffer.get(0);
        await(() -> buffer.get(0) != oldest, 5);
        assertEquals(MainActivity.defaultLevel, buffer.size());
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen && !probe.live, 5);
        java.util.List<model.FrameEvent> frames = MainActivity.getExamItems(main);
        // a drag along the ruler from 80% to 20% of its width, then a tap at its start, shows the frame under the finger
        RulerView ruler = main.findViewById(R.id.freeze_fragment_play_pic);
        float w = ruler.getWidth();
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.8f * w, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0.5f * w, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0.2f * w, 5, 0));
        await(() -> BaseViewer.getCurrent().currentFrame == frames.get(Math.round(0.2f * (frames.size() - 1))), 5);
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 5, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 5, 0));
        await(() -> BaseViewer.getCurrent().currentFrame == frames.get(0), 5);
        // play runs from there through the last buffered frame, then gives the panel back
        main.findViewById(R.id.freeze_fragment_play).performClick();
        assertTrue(main.isPlaying && !main.findViewById(R.id.freeze_fragment_play).isEnabled());
        await(() -> !main.isPlaying && BaseViewer.getCurrent().currentFrame == frames.get(frames.size() - 1)
                && main.findViewById(R.id.freeze_fragment_play).isEnabled(), 20);

        main.findViewById(R.id.main_freeze).performClick();
        await(() -> probe.live && !BaseViewer.frozen, 5);
    }

    @Test
    public void onTheFrozenImageThePanelsMeasuresAndTextGoOnTheViewerAndClearGoesBack() throws Exception {
        liveMainScreen();
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        GeneralViewer viewer = (GeneralViewer) BaseViewer.getCurrent();
        main.findViewById(R.id.freeze_fragment_measure_length1).performClick();
        main.findViewById(R.id.freeze_fragment_measure_crl).performClick();
        java.util.List<app.fetal.Annotation> marks = viewer.measureView.markGroup.items;
        assertTrue(marks.get(marks.size() - 2) instanceof app.fetal.DistanceMark);
        assertTrue(marks.get(marks.size() - 1) instanceof app.fetal.CrlPage);
        // the labelled marks draw with the context the app's start gave them
        assertTrue(app.fetal.Annotation.context == main.getApplicationContext());
        viewer.measureView.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(960, 600,
                android.graphics.Bitmap.Config.ARGB_8888)));
        main.findViewById(R.id.freeze_fragment_annotate).performClick();
        assertTrue(viewer.measureView.pendingText != null);
        main.findViewById(R.id.freeze_fragment_measure_clear1).performClick();
        assertTrue(viewer.measureView.markGroup.items.isEmpty());
    }

    /** Swipes the mode carousel on to its next page; the pages turn only once the screen has taken the live state. */
    void nextModePage() throws Exception {
        View carousel = main.findViewById(R.id.image_switch_view);
        await(carousel::isClickable, 10);
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, carousel.getWidth() - 1, 10, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    /** A screen point of the image where the viewers draw it, flipped as they flip it. */
    static android.graphics.PointF onScreen(View view, float line, float sample) {
        android.graphics.PointF p = BaseViewer.imageSource.toScreen(new android.graphics.PointF(line, sample));
        return new android.graphics.PointF(BaseViewer.flipHorizontal ? view.getWidth() - p.x : p.x,
                BaseViewer.flipVertical ? view.getHeight() - p.y : p.y);
    }

    @Test
    public void inColourTheFlowFillsItsBoxAndADragAtTheBoxsCornerResizesTheBoxTheProbeGets() throws Exception {
        liveMainScreen();
        nextModePage();
        await(() -> probe.mode == 2 && BaseViewer.getCurrent() instanceof app.colorview.ColorViewer
                && BaseViewer.getCurrent().currentFrame != null && BaseViewer.getCurrent().currentFrame.frame.data.containsKey("color_data"), 30);
        USImageView image = BaseViewer.getCurrent().imageView;
        int left = ProbeControl.getRoiLeft(), right = ProbeControl.getRoiRight(), top = ProbeControl.getRoiTop();
        int bottom = top + ProbeControl.getRoiHeight();
        await(() -> probe.boxLeft == left && probe.boxRight == right && probe.boxTop == top
                && probe.boxSamples == bottom - top, 5);
        // the vessel's flow is red, inside the box only; the box's outline is drawn at its corners
        android.graphics.PointF a = onScreen(image, left, top), b = onScreen(image, right, bottom);
        await(() -> flowOutsideTheBox(image) == 0 && ((android.graphics.drawable.BitmapDrawable) image.getDrawable())
                .getBitmap().getPixel((int) a.x, (int) (a.y + b.y) / 2) == Color.WHITE, 10);
        // a drag of 16 lines from the deep right corner moves the right edge by 8 (half), and the probe gets it
        android.graphics.PointF corner = onScreen(image, right, bottom);
        float step = (BaseViewer.flipHorizontal ? -16f : 16f) * BaseViewer.imageSource.getSide() / BaseViewer.imageSource.lines;
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, corner.x + step, corner.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, corner.x + step, corner.y, 0));
        assertEquals(right + 8, ProbeControl.getRoiRight());
        await(() -> probe.boxRight == right + 8, 5);

        // steered, the flow is drawn on the steered beams, inside the box's outline
        while (ProbeControl.getColorSteer() == 0) {
            main.findViewById(R.id.colorex_fragment_color_steer).performClick();
        }
        await(() -> flowOutsideTheBox(image) == 0, 10);
        // a drag away from the corners pans the image: the outline and its handles go with it
        android.graphics.PointF away = onScreen(image, 4, 8);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, away.x, away.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, away.x + 40, away.y + 20, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, away.x + 40, away.y + 20, 0));
        assertTrue(image.panX != 0 && image.panY != 0);
        android.graphics.PointF drawn = panned(image, right + 8, bottom), edge = panned(image, right + 8, (top + bottom) / 2);
        await(() -> flowOutsideTheBox(image) == 0 && ((android.graphics.drawable.BitmapDrawable) image.getDrawable())
                .getBitmap().getPixel((int) edge.x, (int) edge.y) == Color.WHITE, 10);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drawn.x, drawn.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, drawn.x + step, drawn.y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, drawn.x + step, drawn.y, 0));
        assertEquals(right + 16, ProbeControl.getRoiRight());
        await(() -> probe.boxRight == right + 16, 5);
    }

    /** A screen point of the image on the colour box's steered beams, moved by the image's pan and flipped as drawn. */
    static android.graphics.PointF panned(USImageView image, float line, float sample) {
        imaging.ImageSource source = BaseViewer.imageSource;
        android.graphics.PointF p = source.toScreen(new android.graphics.PointF(line, sample), ProbeControl.getBeamStart());
        p.offset(image.panX * (float) source.getSide() / source.lines, image.panY * (float) source.getSide() / source.samples);
        return new android.graphics.PointF(BaseViewer.flipHorizontal ? image.getWidth() - p.x : p.x,
                BaseViewer.flipVertical ? image.getHeight() - p.y : p.y);
    }

    /**
     * The red (flow) pixels on the image's screen outside the colour box, the box taken on beams
     * steered by the probe's angle and moved by the image's pan, a line's width of slack; -1 without flow.
     */
    static int flowOutsideTheBox(USImageView image) {
        imaging.ImageSource source = BaseViewer.imageSource;
        float perLine = (float) source.getSide() / source.lines, perSample = (float) source.getSide() / source.samples;
        double tan = Math.tan(Math.toRadians(ProbeControl.getBeamStart()));
        float left = source.left() + (ProbeControl.getRoiLeft() + image.panX) * perLine;
        float right = source.left() + (ProbeControl.getRoiRight() + image.panX) * perLine;
        float top = source.top() + (ProbeControl.getRoiTop() + image.panY) * perSample;
        float bottom = top + ProbeControl.getRoiHeight() * perSample;
        android.graphics.Bitmap screen = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
        int red = 0, outside = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            for (int y = 0; y < screen.getHeight(); y++) {
                int c = screen.getPixel(x, y);
                if (Color.red(c) > 0 && Color.green(c) == 0 && Color.blue(c) == 0) {
                    red++;
                    float ux = BaseViewer.flipHorizontal ? screen.getWidth() - x : x;
                    float uy = BaseViewer.flipVertical ? screen.getHeight() - y : y;
                    float beamX = ux - (float) ((uy - source.top() - image.panY * perSample) * tan);
                    outside += beamX < left - perLine || beamX > right + perLine || uy < top - 1.5f || uy > bottom + 1.5f ? 1 : 0;
                }
            }
        }
        return red > 0 ? outside : -1;
    }

    @Test
    public void theModeCarouselSwitchesToColourThenPwAndThePwPanelMeasuresTheFrozenSpectrum() throws Exception {
        liveMainScreen();
        // the mode, the currentMode, the frames' data and the panel's depth button that reaches the probe
        Object[][] steps = {{2, 3, "color_data", R.id.colorex_fragment_depth_add, 1},
                {3, 5, "pw_data", R.id.pwex_fragment_depth_minus, -1}};
        for (Object[] want : steps) {
            nextModePage();
            await(() -> probe.mode == (int) want[0] && MainActivity.getCurrentMode() == (int) want[1]
                    && BaseViewer.getCurrent().currentFrame != null
                    && BaseViewer.getCurrent().currentFrame.frame.data.containsKey((String) want[2]), 30);
            int zoom = probe.zoom;
            main.findViewById((int) want[3]).performClick();
            await(() -> probe.zoom == zoom + (int) want[4], 5);
            // the colour PRF row and the PW sample-volume row step their setting and show it
            boolean colour = (int) want[0] == 2;
            int index = colour ? ProbeControl.getColorPrfIndex() : ProbeControl.getPwVolumeIndex();
            main.findViewById(colour ? R.id.colorex_fragment_prf : R.id.pwex_fragment_volume).performClick();
            assertTrue(index != (colour ? ProbeControl.getColorPrfIndex() : ProbeControl.getPwVolumeIndex()));
            String shown = colour ? ProbeControl.getColorPrf(ProbeControl.getColorPrfIndex()) / 1000.0f + "K"
                    : ProbeControl.getPwVolume() + "mm";
            assertEquals(shown, ((TextView) main.findViewById(colour ? R.id.colorex_fragment_prf_value
                    : R.id.pwex_fragment_volume_value)).getText().toString());
        }
        assertTrue(BaseViewer.getCurrent() instanceof com.mimero.pvus_android.view.PwViewer);
        // the angle's label cycles -60, 0, 60; its row steps by 5
        main.findViewById(R.id.pwex_fragment_angle_e).performClick();
        int angle = ProbeControl.getPwAngle();
        main.findViewById(R.id.pwex_fragment_angle_e).performClick();
        assertEquals(angle == 60 ? -60 : angle + 60, ProbeControl.getPwAngle());
        angle = ProbeControl.getPwAngle();
        main.findViewById(R.id.pwex_fragment_angle).performClick();
        assertEquals(angle + 5, ProbeControl.getPwAngle());
        assertEquals(String.valueOf(angle + 5),
                ((TextView) main.findViewById(R.id.pwex_fragment_angle_pick)).getText().toString());

        // the Baseline row steps the spectrum's baseline from the middle (2) to 3; the strip drawn since holds
        // two of the stand-in's flow cycles (after the PW frames the app blanks as colour ends)
        main.findViewById(R.id.pwex_fragment_baseline).performClick();
        await(() -> !main.awaitingColorData && ProbeInfo.getInstance().count >= 128, 20);

        // frozen, the PW panel's measures go on the spectrum's marks
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        main.findViewById(R.id.freeze_fragment_measure).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.freeze_fragment_measure_lay_child3).getVisibility());
        BaseViewer pw = BaseViewer.getCurrent();
        int[] measures = {R.id.freeze_fragment_measure_pw_speed, R.id.freeze_fragment_measure_pw_sd,
                R.id.freeze_fragment_measure_pw_vti};
        for (int measure : measures) {
            main.findViewById(measure).performClick();
        }
        java.util.List<app.fetal.Annotation> marks = pw.measureView.markGroup.items;
        assertEquals(3, marks.size());
        assertTrue(marks.get(0) instanceof app.fetal.PwSpeedMeasure && marks.get(1) instanceof app.fetal.PwSdMeasure
                && marks.get(2) instanceof app.fetal.PwVtiMeasure);
        // at their default points the measures give finite values from the spectrum's scale:
        // prf * 154000 / (f0 * 4 * cos(angle)) over half the strip's height, times the distance above the baseline
        // drawn in the window (as the screen and AppHelper.captureView draw them), on the measure view's own height
        int height = pw.measureView.getHeight();
        AppHelper.captureView(main.getWindow().getDecorView());
        model.PwData data = (model.PwData) pw.currentFrame.frame.data.get("pw_data");
        float perPixel = (int) ProbeControl.convertFreq(data.prf) * 154000f
                / (ProbeControl.getCenterFrequency() * 1E6f * 4f * (float) Math.cos(Math.toRadians(data.angle))) / (height * 0.15f);
        float baseline = height * (0.7f + 0.3f * ProbeControl.getPwMode() / 4f);
        app.fetal.PwSpeedMeasure speed = (app.fetal.PwSpeedMeasure) marks.get(0);
        assertEquals((baseline - speed.point.y) * perPixel, speed.getVelocity(), 0.01f);
        app.fetal.PwSdMeasure sd = (app.fetal.PwSdMeasure) marks.get(1);
        assertTrue(Float.isFinite(sd.getSystolic()) && Float.isFinite(sd.getDiastolic()) && Float.isFinite(sd.getRatio())
                && sd.getRatio() > 0);
        assertTrue(Float.isFinite(((app.fetal.PwVtiMeasure) marks.get(2)).getVti()));

        // the drawn spectrum: in the column of the tallest flow, its lowest bright row lies on the zero line
        android.graphics.Bitmap drawn = ((android.graphics.drawable.BitmapDrawable) pw.imageView.getDrawable()).getBitmap();
        assertEquals(height, drawn.getHeight());
        int zero = 0, top = height;
        for (int x = 0; x < drawn.getWidth(); x++) {
            int y = height - 1, end;
            while (y > height * 0.7f && Color.red(drawn.getPixel(x, y)) < 100) y--;
            for (end = y + 1; y > height * 0.7f && Color.red(drawn.getPixel(x, y)) >= 100; y--) ;
            if (end - y - 1 > zero - top) {
                zero = end;
                top = y + 1;
            }
        }
        // that line is the measures' zero at baseline step 3, and the flow's edge the stand-in's fastest
        // flow (its bins, of the 64 that half the strip's height holds)
        assertEquals(height * (0.7f + 0.3f * 3 / 4f), zero, 1.5f);
        speed.point.y = zero;
        assertEquals(0, speed.getVelocity(), 1.5f * perPixel);
        speed.point.y = top;
        float perBin = perPixel * height * 0.15f / 64;
        assertEquals(ProbeStandIn.flow(3) / 2 * perBin, speed.getVelocity(), perBin + perPixel);
    }

    /** Live frames until the strip is full again at the current Baseline step, then frozen (and the last frame in). */
    void frozenFullStrip() throws Exception {
        if (BaseViewer.frozen) {
            main.findViewById(R.id.main_freeze).performClick();
            await(() -> !BaseViewer.frozen, 5);
        }
        ProbeInfo.getInstance().count = 0;
        await(() -> !main.awaitingColorData && ProbeInfo.getInstance().count >= ProbeInfo.getInstance().getSpan(), 30);
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a view's strip, drawn at (left, top) in a picture, of the bright run in column x that ends lowest: its top and its end. */
    static int[] flowRun(android.graphics.Bitmap drawn, int left, int top, int height, int x) {
        int y = height - 1, end;
        while (y > height * 0.7f && Color.red(drawn.getPixel(left + x, top + y)) < 100) y--;
        for (end = y + 1; y > height * 0.7f && Color.red(drawn.getPixel(left + x, top + y)) >= 100; y--) ;
        return new int[]{y + 1, end};
    }

    @Test
    public void atEachBaselineStepTheSpectrumIsDrawnWhereItsVtiAndItsEnvelopeReadIt() throws Exception {
        liveMainScreen();
        nextModePage();
        nextModePage();
        await(() -> probe.mode == 3 && BaseViewer.getCurrent() instanceof com.mimero.pvus_android.view.PwViewer, 30);
        // step 0: the zero line at the strip's top, the stand-in's flow (toward the probe) wraps round to rise
        // from the bottom edge, as tall as its fastest flow's bins
        for (int step : new int[]{0, 2, 3}) {
            while (ProbeControl.getPwBaseline() != step) main.findViewById(R.id.pwex_fragment_baseline).performClick();
            frozenFullStrip();
            BaseViewer pw = BaseViewer.getCurrent();
            int height = pw.imageView.getHeight(), width = pw.imageView.getWidth();
            int[] at = new int[2];
            pw.imageView.getLocationInWindow(at);
            android.graphics.Bitmap drawn = AppHelper.captureView(main.getWindow().getDecorView());
            if (step == 0) {
                int tallest = 0;
                for (int x = 0; x < width; x++) {
                    int[] run = flowRun(drawn, at[0], at[1], height, x);
                    tallest = Math.max(tallest, run[1] == height ? run[1] - run[0] : 0);
                }
                assertEquals((ProbeStandIn.flow(3) / 2 + 1) * height * 0.3f / 128, tallest, 2);
                continue;
            }
            // a VTI traced across every drawn line of the strip reads their time (8 / PRF s a line) times the speed
            int right = width - 1;
            while (Color.red(drawn.getPixel(at[0] + right, at[1] + (int) (height * (0.7f + 0.3f * step / 4f)) - 2)) < 100) right--;
            if (main.findViewById(R.id.freeze_fragment_measure_lay_child3).getVisibility() != View.VISIBLE) {
                main.findViewById(R.id.freeze_fragment_measure).performClick();
            }
            main.findViewById(R.id.freeze_fragment_measure_pw_vti).performClick();
            java.util.List<app.fetal.Annotation> marks = pw.measureView.markGroup.items;
            app.fetal.PwVtiMeasure vti = (app.fetal.PwVtiMeasure) marks.get(marks.size() - 1);
            float y = height * 0.71f;
            pw.measureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
            pw.measureView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, right + 1, y, 0));
            float lineTime = 8f / ((model.PwData) pw.currentFrame.frame.data.get("pw_data")).prf;
            int lines = ProbeInfo.getInstance().getSpan();
            assertEquals(lines * lineTime * Math.abs(vti.velocityAt(y)), vti.getVti(),
                    1.5f * lines * lineTime / (right + 1) * Math.abs(vti.velocityAt(y)));
            // its envelope, drawn in the window (as on screen and in the saved picture), on the drawn flow's top edge
            // (where that edge holds for 3 px each side), away from the trace's end points
            drawn = AppHelper.captureView(main.getWindow().getDecorView());
            int checked = 0;
            for (int x = 40; x < right - 40; x++) {
                int edge = flowRun(drawn, at[0], at[1], height, x)[0], green = (int) (height * 0.7f);
                boolean steady = true;
                for (int d = -3; d <= 3; d++) steady &= flowRun(drawn, at[0], at[1], height, x + d)[0] == edge;
                while (green < height && Color.green(drawn.getPixel(at[0] + x, at[1] + green))
                        < Color.red(drawn.getPixel(at[0] + x, at[1] + green)) + 60) green++;
                if (steady) {
                    checked++;
                    assertEquals("column " + x + " at step " + step, edge, green, 2);
                }
            }
            assertTrue(checked > 100);
        }
    }

    @Test
    public void inPwTheViewersLabelsFollowThePanelAndADragMovesTheGateTheProbeGets() throws Exception {
        liveMainScreen();
        nextModePage();
        nextModePage();
        await(() -> probe.mode == 3 && BaseViewer.getCurrent() instanceof com.mimero.pvus_android.view.PwViewer, 30);
        com.mimero.pvus_android.view.PwViewer viewer = (com.mimero.pvus_android.view.PwViewer) BaseViewer.getCurrent();
        main.findViewById(R.id.pwex_fragment_volume).performClick();
        main.findViewById(R.id.pwex_fragment_steer).performClick();
        await(() -> viewer.volumeLabel.getText().toString().equals((int) (ProbeControl.getPwVolume() + 0.5) + "mm")
                && viewer.steerLabel.getText().toString().equals(String.valueOf(ProbeControl.getPwSteer()))
                && viewer.pwGainLabel.getText().toString().equals(String.valueOf(ProbeControl.getPwGain()))
                && viewer.drLabel.getText().toString().equals(String.valueOf(ProbeControl.getDrValue())), 10);
        assertTrue(ProbeControl.getPwSteer() != 0);

        // a drag of 10 lines across the image moves the gate's line by 10; the probe and the next frames take it
        int line = ProbeControl.getPositionX();
        float x = viewer.imageView.getWidth() / 2f, y = viewer.imageView.getHeight() / 3f;
        float step = (BaseViewer.flipHorizontal ? -10.5f : 10.5f) * BaseViewer.imageSource.getSide() / BaseViewer.imageSource.lines;
        viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + step, y, 0));
        viewer.imageView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + step, y, 0));
        assertEquals(line + 10, ProbeControl.getPositionX());
        await(() -> probe.gateLine == line + 10
                && ((model.PwData) viewer.currentFrame.frame.data.get("pw_data")).startX == line + 10, 5);
    }

    @Test
    public void theBPageTogglesTheMLineAndTheDualButtonTheDualView() throws Exception {
        liveMainScreen();
        wifi.probe.Settings2.ModeOption mode = (wifi.probe.Settings2.ModeOption)
                ProbeControl.device.lookupNode(wifi.probe.ConfigNode.ParamKey.MODE.toString());
        main.findViewById(R.id.b_mode_0).performClick();
        assertEquals("mode_bm", mode.getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gain_adjust_bottom_ly).getVisibility());
        main.findViewById(R.id.b_mode_0).performClick();
        assertEquals("mode_b", mode.getTitle());
        assertEquals(View.GONE, main.findViewById(R.id.gain_adjust_bottom_ly).getVisibility());

        main.findViewById(R.id.btn_double_view).performClick();
        await(() -> BaseViewer.getCurrent() instanceof com.mimero.pvus_android.view.DualModeView, 10);
        // a tap on a side selects it, the left one again after the right
        com.mimero.pvus_android.view.DualModeView dual = (com.mimero.pvus_android.view.DualModeView) BaseViewer.getCurrent();
        for (int side : new int[] {1, 0}) {
            View image = (side == 1 ? dual.right : dual.left).imageView;
            image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, 20, 0));
            await(() -> dual.getMode() == side, 5);
        }
        main.findViewById(R.id.btn_double_view).performClick();
        await(() -> BaseViewer.getCurrent() instanceof GeneralViewer, 10);
    }

    /** The device's H.264 encoder: here one that passes each frame through. */
    static void passThroughEncoder() {
        avcEncoder((in, out) -> out.put(in));
    }

    /** The device's H.264 encoder, coding each frame as codec does. */
    static void avcEncoder(org.robolectric.shadows.ShadowMediaCodec.CodecConfig.Codec codec) {
        android.media.MediaFormat avc = new android.media.MediaFormat();
        avc.setString(android.media.MediaFormat.KEY_MIME, "video/avc");
        org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                .setName("video/avc").setIsEncoder(true)
                .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {
                                android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(1 << 23, 1 << 23, codec));
    }

    @Test
    public void aFrozenCineIsSavedAsItsEncodedVideoItsDicomFileAndARecord() throws Exception {
        liveMainScreen();
        await(() -> MainActivity.getExamItems(main).size() > 10, 20);
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        int before = dao.PaintInfoDao.getInstance(main).queryAll().size();
        // when the device's encoder fails the export ends with no record, and says so
        avcEncoder((in, out) -> {
            throw new IllegalStateException("codec error");
        });
        main.findViewById(R.id.freeze_fragment_save_video).performClick();
        await(() -> !MainActivity.isRecording(main), 20);
        assertEquals(main.getString(R.string.failure), ShadowToast.getTextOfLatestToast());
        assertEquals(before, dao.PaintInfoDao.getInstance(main).queryAll().size());
        passThroughEncoder();
        main.findViewById(R.id.freeze_fragment_save_video).performClick();
        await(() -> dao.PaintInfoDao.getInstance(main).queryAll().size() == before + 1, 60);
        java.util.List<com.mimero.pvus_android.sql.DBPaintInfo> records = dao.PaintInfoDao.getInstance(main).queryAll();
        java.io.File saved = new java.io.File(records.get(records.size() - 1).filePath);
        // the muxed frames, encoded, and the DICOM file beside them
        assertTrue(saved.getName().endsWith(".b") && saved.length() > 100000);
        String dicom = saved.getName().substring(0, saved.getName().length() - 2) + ".dcm";
        assertTrue(new java.io.File(saved.getParentFile(), dicom).length() > 0);
        // the records popup exports the records, the video as an .mp4
        main.showDbListView();
        main.dbListView.findViewById(R.id.btn_db_export).performClick();
        java.io.File exported = new java.io.File(main.getExternalFilesDir(null), "Dcm/"
                + saved.getParentFile().getName().substring(1) + "/" + saved.getName().replace(".b", ".mp4"));
        await(() -> exported.length() > 0, 10);
    }

    /** Exports five blank frames to file, cancelled at frame cancelAt (-1: never); the ended task. */
    VideoExporter.VideoEncodeTask exportBlankFrames(String file, int cancelAt, java.util.List<String> reports)
            throws Exception {
        VideoExporter exporter = new VideoExporter();
        exporter.setListener(new MainActivity.Listener() {
            @Override
            public android.graphics.Bitmap captureFrame(int index, int width, int height) {
                if (index == cancelAt) {
                    exporter.cancelTask();
                }
                return android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            }

            @Override
            public void saveRecording(String name, String path) {
                reports.add(name);
            }
        });
        exporter.startRecording(org.robolectric.RuntimeEnvironment.getApplication(), 5, 32, 32, 10, file);
        VideoExporter.VideoEncodeTask task = exporter.task;
        await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 10);
        return task;
    }

    @Test
    public void aVideoExportCancelledWhileEncodingEndsAndIsNotReportedDone() throws Exception {
        passThroughEncoder();
        java.util.List<String> reports = new java.util.ArrayList<>();
        exportBlankFrames("cancelled.mp4", 1, reports);
        assertTrue(reports.isEmpty());
    }

    @Test
    public void aVideoExportWhoseEncoderFailsIsReportedFailedAndReleasesItsMuxer() throws Exception {
        avcEncoder((in, out) -> {
            throw new IllegalStateException("codec error");
        });
        java.util.List<String> reports = new java.util.ArrayList<>();
        VideoExporter.VideoEncodeTask task = exportBlankFrames("failed.mp4", -1, reports);
        assertEquals(java.util.Arrays.asList("FAILED"), reports);
        // the muxer, never started, is released all the same
        assertEquals(0L, (long) org.robolectric.util.ReflectionHelpers.getField(task.muxer, "mNativeObject"));
    }

    @Test
    public void autoSaveKeepsAnImageOnFreezeAtMostOnceInFiveSeconds() throws Exception {
        ProbeControl.autoSaveImage = true;
        try {
            liveMainScreen();
            int before = dao.PaintInfoDao.getInstance(main).queryAll().size();
            for (int freeze = 0; freeze < 2; freeze++) {
                await(() -> main.connected && MainActivity.getExamItems(main).size() > 10, 20);
                main.findViewById(R.id.main_freeze).performClick();
                await(() -> !main.connected, 5);
                assertEquals(before + 1, dao.PaintInfoDao.getInstance(main).queryAll().size());
                main.findViewById(R.id.main_freeze).performClick();
            }
        } finally {
            ProbeControl.autoSaveImage = false;
        }
    }

    @Test
    public void theFrozenPanelSendsTheSavedDicomFileAndUsesAWorklistMatchAsThePatient() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("dicom").toFile();
        java.io.File stored = new java.io.File(root, "stored");
        java.io.File database = new java.io.File(root, "WORKLIST");
        stored.mkdirs();
        database.mkdirs();
        new java.io.File(database, "lockfile").createNewFile();
        dicom.DicomNetworkTest.entry(database, "one", "DOE^JOHN", "P1", "20240101");
        dicom.DicomNetworkTest.entry(database, "two", "ROE^JANE", "P2", "20240102");
        int storePort = dicom.DicomNetworkTest.freePort();
        int worklistPort = dicom.DicomNetworkTest.freePort();
        Process store = dicom.DicomNetworkTest.start(storePort, "storescp", "-aet", "STORESCP", "-od",
                stored.getPath(), String.valueOf(storePort));
        Process worklist = dicom.DicomNetworkTest.start(worklistPort, "wlmscpfs", "-dfp", root.getPath(),
                String.valueOf(worklistPort));
        try {
            AppHelper.setDcm2Ip("127.0.0.1");
            AppHelper.setDcm2Port(String.valueOf(storePort));
            AppHelper.setDcm1TheAeTitle("PROBE");
            AppHelper.setDcm2AeTitle("STORESCP");
            AppHelper.setMwlIp("127.0.0.1");
            AppHelper.setMwlPort(String.valueOf(worklistPort));
            AppHelper.setMwlAeTitle("WORKLIST");
            liveMainScreen();
            main.findViewById(R.id.main_freeze).performClick();
            await(() -> BaseViewer.frozen, 5);
            main.findViewById(R.id.freeze_fragment_save_image).performClick();

            FreezeFragment panel = FreezeFragment.getInstance();
            main.findViewById(R.id.freeze_fragment_dcm).performClick();
            android.widget.ListView list = panel.dcmView.findViewById(R.id.dcm_list);
            // the popup opens on the worklist tab; the file tab lists the saved DICOM files
            panel.dcmView.findViewById(R.id.select_dicom).performClick();
            assertTrue(panel.dcmFiles.size() > 0);
            list.performItemClick(null, 0, 0);
            View upload = panel.dcmView.findViewById(R.id.dcm_upload);
            upload.performClick();
            android.widget.PopupWindow loading = panel.loadingPopup;
            // a second tap while the upload runs is refused, and a refresh, which lists the files
            // again unselected, leaves what the upload sends as it was
            upload.performClick();
            panel.dcmView.findViewById(R.id.dcm_refresh).performClick();
            await(() -> stored.list().length == 1 && !loading.isShowing(), 20);

            panel.dcmView.findViewById(R.id.select_work_list).performClick();
            ((TextView) panel.dcmView.findViewById(R.id.et_dcm_id)).setText("P2");
            panel.dcmView.findViewById(R.id.request_worklist).performClick();
            await(() -> panel.workListItems.size() == 1, 20);
            // a match that comes on the query's thread joins the list on the UI thread
            Thread query = new Thread(() -> panel.new WorkListCallback().onResult(panel.workListItems.get(0).attributes));
            query.start();
            query.join();
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() + 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, panel.workListItems.size());
            list.performItemClick(null, 0, 0);
            panel.dcmView.findViewById(R.id.work_list_use).performClick();
            java.util.List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl)
                    org.robolectric.shadow.api.Shadow.extract(main.getWindowManager())).getViews();
            windows.get(windows.size() - 1).findViewById(R.id.work_list_item_view_use).performClick();
            assertEquals("ROE^JANE", MainActivity.getCurrentPatient(main).getName());
            Intent form = shadowOf(main).getNextStartedActivity();
            assertEquals(PatientActivity.class.getName(), form.getComponent().getClassName());
            // an entry with an empty sex and no birth date is used all the same
            org.dcm4che3.data.Attributes bare = panel.workListItems.get(0).attributes;
            bare.setString(org.dcm4che3.data.Tag.PatientName, "POE^JO");
            bare.setString(org.dcm4che3.data.Tag.PatientSex, null);
            bare.setString(org.dcm4che3.data.Tag.PatientBirthDate, null);
            panel.showWorkListDetail(panel.workListItems.get(0));
            windows = ((org.robolectric.shadows.ShadowWindowManagerImpl)
                    org.robolectric.shadow.api.Shadow.extract(main.getWindowManager())).getViews();
            windows.get(windows.size() - 1).findViewById(R.id.work_list_item_view_use).performClick();
            assertEquals("POE^JO", MainActivity.getCurrentPatient(main).getName());
            assertEquals(0, MainActivity.getCurrentPatient(main).getSex());
        } finally {
            store.destroy();
            worklist.destroy();
        }
    }

    /** A USB device of this vendor and product name on the USB port. */
    static void plugUsb(int vendor, String productName) {
        android.hardware.usb.UsbDevice usb = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002",
                vendor, 48129, 0, 0, 0, "maker", productName, "1", new android.hardware.usb.UsbConfiguration[0],
                "A-0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "A-0001";
                    }
                });
        shadowOf((android.hardware.usb.UsbManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
    }

    /** A UL-1C on the USB port (Cypress 0x04B4, 0xBC01); its link is the beacon stand-in's UDP/TCP, of so many lines. */
    void attachUsbProbe(String beaconName, int lines) throws Exception {
        plugUsb(1204, "probe");
        System.setProperty("probe.host", "127.0.0.1");
        probe = new ProbeStandIn(beaconName, lines, "127.0.0.1", true);
        probe.start();
    }

    /** The settings screen, opened from the main screen, comes back with this result. */
    void settingsResult(Intent result) {
        main.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(settings, android.app.Activity.RESULT_OK, result);
    }

    void releaseUsbLink() {
        app.ultrasound.DeviceLinkManager link = app.ultrasound.DeviceLinkManager.getInstance(null);
        link.stop();
        link.setRunning(false);
        link.release();
    }

    /** The main screen started with a USB probe attached and its beacon link up. */
    void usbLink(String beaconName, int lines) throws Exception {
        attachUsbProbe(beaconName, lines);
        Intent intent = new Intent().putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_ADMIN);
        intent.setClassName("com.sonoHealth.microVUE", MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.getWindow().getDecorView().measure(960, 600);
        await(() -> app.ultrasound.DeviceLinkManager.getInstance(null) != null
                && app.ultrasound.DeviceLinkManager.getInstance(null).getSession() != null && probe.statusWords > 0, 20);
    }

    /** The main screen started with a USB probe attached, its beacon link up and its frames shown. */
    void usbMainScreen(String beaconName, int lines) throws Exception {
        usbLink(beaconName, lines);
        await(() -> probe.live && BaseViewer.getCurrent() instanceof GeneralViewer
                && BaseViewer.getCurrent().currentFrame != null, 20);
        assertEquals(beaconName, ((TextView) main.findViewById(R.id.main_wifi_label)).getText().toString());
    }

    @Test
    public void aUsbProbeIsTakenThroughTheBeaconLinkAndItsFramesShown() throws Exception {
        usbMainScreen("ST-1C WA-0001", 128);
        // the probe's link flag follows this link too
        assertTrue(ProbeControl.isConnected());
        // the gain label is the gain the probe has, after a drag on the gain row too
        java.util.function.Supplier<String> gainLabel = () -> ((GeneralViewer) BaseViewer.getCurrent()).gainLabel.getText().toString();
        await(() -> gainLabel.get().equals((float) probe.gain + "dB"), 5);
        int gain = probe.gain;
        dragGainRow();
        await(() -> probe.gain != gain && gainLabel.get().equals((float) probe.gain + "dB"), 5);
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> !probe.live && BaseViewer.frozen && !main.connected, 5);
        // frozen, the settings' channel is stored in the session, and shown there next time
        app.ultrasound.ImageMode session = app.ultrasound.DeviceLinkManager.getInstance(null).getSession();
        settingsResult(new Intent().putExtra("channel", 6));
        assertEquals(6, session.getSpeed());
        main.findViewById(R.id.main_setting).performClick();
        assertEquals(6, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("channel", 0));
        // the advanced dialog, opened with the probe's serial, hands the Wi-Fi / P2P choice to the session
        for (int mode : new int[] {2, 1}) {
            settingsResult(new Intent().putExtra("advanced", 1));
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.advanced_setting_input)).setText(
                    app.ultrasound.DeviceLinkManager.getInstance(null).getProfile().displayName);
            dialog.findViewById(R.id.advanced_setting_sure).performClick();
            dialog.findViewById(mode == 2 ? R.id.radio_p2p : R.id.radio_wifi).performClick();
            assertEquals(mode, session.wifiMode);
        }
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> probe.live && !BaseViewer.frozen && main.connected, 5);
        releaseUsbLink();
    }

    /** A drag on the gain row, three steps down. */
    void dragGainRow() {
        View gainRow = main.findViewById(R.id.gain_adjust_lay);
        gainRow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        gainRow.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 - MyApplication.getDipUnitPx() * 3, 10, 0));
    }

    @Test
    public void anSx1ByBeaconShowsTheSceneOfItsLines() throws Exception {
        usbMainScreen("SX-1 WA-0001", 160);
        awaitScene(160);
        releaseUsbLink();
    }

    @Test
    public void aUx1cByBeaconKeepsItsLiveFramesInItsCine() throws Exception {
        usbLink("UX-1C WA-0001", 160);
        java.util.List<model.FrameEvent> cine = MainActivity.getExamItems(main);
        await(() -> probe.live && cine.size() > 0, 20);
        for (int step = 0; step < 40; step++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen && !probe.live, 5);
        assertTrue(cine.size() > 5);
        releaseUsbLink();
    }

    @Test
    public void anSl2ByBeaconShowsItsImageAndTheColourPanelsPrf() throws Exception {
        usbMainScreen("SL-2 LN-3390", 128);
        assertEquals(ProbeControl.getColorPrf(ProbeControl.getColorPrfIndex()) / 1000.0f + "K",
                ((TextView) main.findViewById(R.id.colorex_fragment_prf_value)).getText().toString());
        releaseUsbLink();
    }

    @Test
    public void aNeedleProbesFramesShowWithItsNeedleWhileTheGuideIsOnItsEnhanceAndCalibrationReachTheProbe() throws Exception {
        liveMainScreen("SL-6P N-0420", 257);
        assertEquals(null, BaseViewer.getCurrent().imageView.needleLine);
        main.findViewById(R.id.needle_enable_lay).performClick();
        // the needle the sensors feel, from 9.6 mm along the face 10 mm deep to 28.8 mm 20 mm deep
        await(() -> BaseViewer.getCurrent().imageView.needleLine != null, 5);
        assertEquals(10, BaseViewer.getCurrent().imageView.needleLine.start.y, 0.01);
        assertEquals(28.8, BaseViewer.getCurrent().imageView.needleLine.end.x, 0.01);
        // biopsy enhance: the probe gets it on (bit 7, and its angle), and the frames it then takes go
        // through the pipeline's enhance, and on to the screen
        wifi.probe.ImageProcessor pipeline = (wifi.probe.ImageProcessor)
                ((wifi.probe.ScanSession) ProbeControl.device).getActiveSettings().pipeline;
        assertEquals(null, pipeline.rawData);
        main.findViewById(R.id.enh_needle).performClick();
        await(() -> (probe.biopsy & 0x80) != 0, 5);
        model.FrameEvent before = BaseViewer.getCurrent().currentFrame;
        await(() -> pipeline.rawData != null && BaseViewer.getCurrent().currentFrame != before, 5);
        // calibration asks the probe for its sensors' reading
        main.findViewById(R.id.cal_magnetic).performClick();
        await(() -> probe.magneticRead == 1, 5);
    }

    /** The probe's live image: the stand-in's medium and bright layer, as a compound's blend of steered frames keeps them. */
    void assertSceneThroughTheCompound(String name, int lines, boolean cable) throws Exception {
        liveMainScreen(name, lines, cable);
        // frames the probe steers once it has the app's compound setting
        await(() -> probe.compound == ProbeControl.isCompound(), 5);
        int sent = probe.framesSent;
        await(() -> probe.framesSent > sent + 5, 5);
        awaitScene(lines);
    }

    /** New frames show the stand-in's scene once: its 512 samples a line down the image, its medium and bright layer. */
    void awaitScene(int lines) throws Exception {
        model.FrameEvent before = BaseViewer.getCurrent().currentFrame;
        await(() -> {
            android.graphics.Bitmap source = BaseViewer.getCurrent().imageView.source;
            int a = Math.min(100, lines / 2), b = Math.min(128, lines / 2);
            return BaseViewer.getCurrent().currentFrame != before && source != null && source.getHeight() == 512
                    && Math.abs(ProbeStandIn.sample(a, 100, lines, probe.gain) - Color.red(source.getPixel(a, 100))) <= 4
                    && Math.abs(ProbeStandIn.sample(b, 198, lines, probe.gain) - Color.red(source.getPixel(b, 198))) <= 4;
        }, 10);
    }

    @Test
    public void theSh2pNeedleProbeLinksAndShowsTheSceneThroughItsCompound() throws Exception {
        assertSceneThroughTheCompound("SH-2P P-0201", 257, false);
        assertTrue(ProbeControl.isCompound());
    }

    @Test
    public void anXr2cLinksAndShowsTheSceneThroughItsCompound() throws Exception {
        assertSceneThroughTheCompound("XR-2C Q-1190", 160, false);
        assertTrue(ProbeControl.isCompound());
    }

    @Test
    public void aUx2lTakesTheAppsCompoundAndShowsTheSceneThroughIt() throws Exception {
        assertSceneThroughTheCompound("UX-2L A-0001", 256, false);
        assertTrue(ProbeControl.isCompound());
    }

    @Test
    public void anSl7hByCableShowsTheSceneOnce() throws Exception {
        assertSceneThroughTheCompound("SL-7H A-0001", 256, true);
    }

    @Test
    public void aUx2csByCableShowsTheSceneOnce() throws Exception {
        assertSceneThroughTheCompound("UX-2CS A-0001", 256, true);
    }

    @Test
    public void anUx8hByCableShowsTheScene() throws Exception {
        assertSceneThroughTheCompound("UX-8H A-0001", 96, true);
    }

    @Test
    public void byCableEachFreezeKeepsTheCineAndEachUnfreezeStaysLive() throws Exception {
        liveMainScreen("UX-8HS A-0001", 192, true);
        java.util.List<Boolean> powers = new java.util.concurrent.CopyOnWriteArrayList<>();
        PrinterManager.getInstance(null).addListener((PrinterManager.PrinterListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PrinterManager.PrinterListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPower")) {
                        powers.add((Boolean) args[0]);
                    }
                    return method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
                }));
        java.util.List<model.FrameEvent> buffer = MainActivity.getExamItems(main);
        for (int round = 0; round < 3; round++) {
            await(() -> buffer.size() == MainActivity.defaultLevel, 20);
            powers.clear();
            main.findViewById(R.id.main_freeze).performClick();
            await(() -> BaseViewer.frozen && !probe.live, 5);
            // the words and frames the probe sent before it had the freeze arrive meanwhile
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals(java.util.Arrays.asList(false), powers);
            assertEquals(MainActivity.defaultLevel, buffer.size());
            assertTrue(main.findViewById(R.id.freeze_fragment_play).isEnabled());
            main.findViewById(R.id.main_freeze).performClick();
            await(() -> probe.live && !BaseViewer.frozen && buffer.size() > 5, 5);
            assertEquals(java.util.Arrays.asList(false, true), powers);
        }
    }

    @Test
    public void a64ch160v3f800ByCableShowsTheSceneAndTakesTheAppsGain() throws Exception {
        assertSceneThroughTheCompound("64CH160V3F800 A-0001", 128, true);
        int gain = probe.gain;
        dragGainRow();
        await(() -> probe.gain != gain, 5);
    }

    @Test
    public void anSh3cByCableShowsTheSceneThroughItsCompound() throws Exception {
        assertSceneThroughTheCompound("SH-3C A-0001", 384, true);
        assertTrue(ProbeControl.isCompound());
    }

    @Test
    public void theSl5pNeedleProbeLinksAndShowsTheSceneItsNeedleRowsAndTheDefaultExams() throws Exception {
        assertSceneThroughTheCompound("SL-5P P-5102", 257, false);
        assertEquals(View.VISIBLE, MainActivity.getFrameContainer(main).getVisibility());
        main.findViewById(R.id.main_exam).performClick();
        assertEquals(java.util.Arrays.asList("abdomen", "obstetric", "cardiac", "lung"), main.menuItems);
    }

    @Test
    public void aVeterinaryProbesFrozenPanelOffersItsSpeciesMeasures() throws Exception {
        liveMainScreen("SS-6CT A-0001");
        main.findViewById(R.id.main_freeze).performClick();
        await(() -> BaseViewer.frozen, 5);
        main.findViewById(R.id.freeze_fragment_measure).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.freeze_fragment_measure_lay_canine).getVisibility());
        main.findViewById(R.id.freeze_fragment_measure_canine_gsd).performClick();
        java.util.List<app.fetal.Annotation> marks = BaseViewer.getCurrent().measureView.markGroup.items;
        assertTrue(marks.get(marks.size() - 1) instanceof app.fetal.CanineGsdMeasure);
    }

    @Test
    @Config(qualifiers = "zh-w960dp-h600dp-land")
    public void inChineseTheMainScreensLoginNamesTheProbesProductAndTakesTheRightPasswordOnly() throws Exception {
        PrefsStore prefs = PrefsStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        String before = prefs.getString("LOGIN_ADMIN", "");
        prefs.putString("LOGIN_ADMIN", "{\"password\":\"123456\",\"auto_login\":false}");
        attachUsbProbe("UL-1C WA-0001", 128);
        Intent intent = new Intent().setClassName("com.sonoHealth.microVUE", MainActivity.class.getName());
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View overlay = main.findViewById(R.id.main_login_lay);
        TextView product = main.findViewById(R.id.product_type);
        try {
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // the beacon's probe name names its product models
            await(() -> product.getText().length() > 0, 10);
            assertEquals("产品型号：P5L、P6L、P5C、P6C", product.getText().toString());
            main.findViewById(R.id.login_admin).performClick();
            ((EditText) main.loginView.findViewById(R.id.login_password_input)).setText("654321");
            main.loginView.findViewById(R.id.login_sure).performClick();
            assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, overlay.getVisibility());
            ((EditText) main.loginView.findViewById(R.id.login_password_input)).setText("123456");
            main.loginView.findViewById(R.id.login_sure).performClick();
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            prefs.putString("LOGIN_ADMIN", before);
            releaseUsbLink();
        }
    }
}
