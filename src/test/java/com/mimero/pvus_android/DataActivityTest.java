/*
 * Drives DataActivity through Robolectric over records that save writes the way the app does: an
 * encrypted image, its .dcm copy and a PaintInfoDao row with a scaled thumbnail. open builds the
 * activity and runs the main looper for 50 ms so its list popup shows. The tests then click row
 * buttons, swipe, confirm dialogs with sure, and check the database, the list, started intents,
 * files and content-resolver calls. The DAO is closed after each test.
 */
package com.mimero.pvus_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.list.SwipeListView;
import com.mimero.pvus_android.sql.DBPaintInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dao.PaintInfoDao;
import model.PatientInfo;

/** The data library: DataActivity's list and swipe actions on images the app saved, and the report. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataActivityTest {

    /**
     * Noon UTC keeps the local calendar day the same in any zone within 11 hours of UTC, so the
     * file names and the listed dates do not shift by a day.
     */
    static final long T0 = 1000036800000L; // 2001-09-09, noon UTC
    static final long DAY = 24 * 3600 * 1000L;
    /**
     * The three colours are far apart in every channel, so assertNear tells them apart even after
     * JPEG compression.
     */
    static final int RED = 0xFFE02020;
    static final int GREEN = 0xFF20E020;
    static final int BLUE = 0xFF2020E0;

    @After
    public void closeTheDatabase() {
        // The null check covers the case where getInstance(null) returns no instance.
        PaintInfoDao dao = PaintInfoDao.getInstance(null);
        if (dao != null) {
            dao.close();
        }
    }

    @Test
    public void theListShowsEveryRecordNewestFirst() {
        // The records are saved oldest first, and the list must reverse that order.
        save("P1", "ANN", 0, T0, RED);
        save("P2", "BOB", 1, T0 + DAY, GREEN);
        // The expected rows show an empty id and name as --, sex 3 as Female (spayed), sex 1 as
        // Male and sex 0 as Female.
        save("", "", 3, T0 + 2 * DAY, BLUE);
        DataActivity activity = open();

        SwipeListView list = activity.popupContentView.findViewById(R.id.db_list_view);
        assertEquals(3, list.getChildCount());
        assertEquals("-- -- Female (spayed) 2001-09-11", rowText(list.getChildAt(0)));
        assertEquals("P2 BOB Male 2001-09-10", rowText(list.getChildAt(1)));
        assertEquals("P1 ANN Female 2001-09-09", rowText(list.getChildAt(2)));
        ImageView thumbnail = list.getChildAt(2).findViewById(R.id.db_item_image);
        // save scaled the thumbnail by 0.2, so the 40-pixel image shows 8 pixels wide.
        assertEquals(8, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        // A still image hides the video icon.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.db_item_ic_video).getVisibility());
    }

    @Test
    public void withNoRecordsTheListIsEmptyAndNothingFails() {
        DataActivity activity = open();
        SwipeListView list = activity.popupContentView.findViewById(R.id.db_list_view);
        assertEquals(0, list.getCount());
        // Export and report with nothing listed must not fail; report tells the user that no image
        // is picked, and it starts nothing.
        activity.popupContentView.findViewById(R.id.btn_db_export).performClick();
        activity.popupContentView.findViewById(R.id.btn_db_report).performClick();
        assertEquals(activity.getString(R.string.no_select_img), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void viewShowsTheDecodedImage() {
        save("P1", "ANN", 0, T0, RED);
        DataActivity activity = open();
        SwipeListView list = activity.popupContentView.findViewById(R.id.db_list_view);
        View row = list.getChildAt(0);
        // A swipe left shows the row's labels.
        swipe(list, row, -100);
        assertEquals(View.VISIBLE, row.findViewById(R.id.db_item_labels).getVisibility());

        row.findViewById(R.id.tv_view).performClick();
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        // The decoded image keeps the saved 40-pixel width, and its centre pixel stays within JPEG
        // error of red.
        assertEquals(40, shown.getWidth());
        assertNear(RED, shown.getPixel(20, 10));
    }

    @Test
    public void shareStartsTheChooserWithTheFilesContentUri() throws Exception {
        save("P1", "ANN", 0, T0, RED);
        DataActivity activity = open();
        View row = ((SwipeListView) activity.popupContentView.findViewById(R.id.db_list_view)).getChildAt(0);
        row.findViewById(R.id.tv_share).performClick();

        // Share starts a chooser for a result with AppHelper.REQUEST_SHARE_FILE; its wrapped send
        // intent carries the file as a FileProvider content URI for shareFile's name.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(AppHelper.REQUEST_SHARE_FILE, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.sonoHealth.microVUE.fileprovider/external_files/"
                + activity.shareFile.getName(), uri.toString());
        // Reading through the content resolver gives the same bytes as shareFile, and they begin
        // with the JPEG start-of-image marker FF D8.
        byte[] shared = readAll(activity.getContentResolver().openInputStream(uri));
        assertArrayEquals(Files.readAllBytes(activity.shareFile.toPath()), shared);
        assertEquals((byte) 0xFF, shared[0]);
        assertEquals((byte) 0xD8, shared[1]);
        // The copy goes once the chooser comes back.
        File copy = activity.shareFile;
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
    }

    @Test
    public void comingBackToTheLibraryShowsOneListPopup() {
        org.robolectric.android.controller.ActivityController<DataActivity> controller =
                Robolectric.buildActivity(DataActivity.class).setup();
        // onResume posts the popup 50 ms later, so the looper is advanced that far before the
        // popup is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        android.widget.PopupWindow first = controller.get().listPopup;
        // back from the share chooser
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(first.isShowing());
        assertTrue(controller.get().listPopup.isShowing());
    }

    @Test
    public void exportWritesTheFilesToDcmAndTheGallery() throws Exception {
        DBPaintInfo info = save("P1", "ANN", 0, T0, RED);
        DataActivity activity = open();
        View row = ((SwipeListView) activity.popupContentView.findViewById(R.id.db_list_view)).getChildAt(0);
        row.findViewById(R.id.tv_export).performClick();

        // The export thread ends with the media scan of the .dcm copy.
        for (int i = 0; i < 100 && shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The stored file's name without .a is the base for both exported files.
        String name = new File(info.filePath).getName().replace(".a", "");
        // The export folder sits under Dcm in the app's external files directory, named after the
        // stored file's parent folder with its first character dropped.
        File folder = new File(activity.getExternalFilesDir(null), "Dcm/" + new File(info.filePath).getParentFile().getName().substring(1));
        assertTrue(new File(folder, name + ".jpg").length() > 0);
        assertTrue(new File(folder, name + ".dcm").length() > 0);
        // The gallery gets the image under its file name.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // There must be exactly one gallery insert, under the file's name, and no deletes.
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals(name + ".jpg", inserts.get(0).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(shadowOf(activity.getContentResolver()).getDeleteStatements().isEmpty());
    }

    @Test
    public void deleteRemovesOneRecordAndClearAllRemovesEveryOne() {
        save("P1", "ANN", 0, T0, RED);
        save("P2", "BOB", 1, T0 + DAY, GREEN);
        save("P3", "CAT", 0, T0 + 2 * DAY, BLUE);
        DataActivity activity = open();
        SwipeListView list = activity.popupContentView.findViewById(R.id.db_list_view);
        // CAT's image is picked for a report, then deleted: it leaves the pick with its row.
        list.getChildAt(0).findViewById(R.id.db_item_select).performClick();
        list.getChildAt(0).findViewById(R.id.tv_delete).performClick();
        sure();
        assertEquals(Arrays.asList("ANN", "BOB"), names(PaintInfoDao.getInstance(null).queryAll()));
        // The list refreshes through the main looper, so the looper is run before the rows are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getChildCount());
        // BOB is now row 0. Picking him succeeds only because CAT's pick left with its row, since
        // a pick of another patient's image is refused, as the report test shows.
        list.getChildAt(0).findViewById(R.id.db_item_select).performClick();
        assertTrue(activity.paintInfos.get(0).selected);

        // Clear all also asks for confirmation, then empties both the database and the list.
        activity.popupContentView.findViewById(R.id.btn_db_clear).performClick();
        sure();
        assertTrue(PaintInfoDao.getInstance(null).queryAll().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void reportOpensReportActivityWithTheSelectedPatientsImages() {
        save("P1", "ANN", 0, T0, RED);
        save("P2", "BOB", 1, T0 + DAY, GREEN);
        save("P1", "ANN", 0, T0 + 2 * DAY, BLUE);
        DataActivity activity = open();
        SwipeListView list = activity.popupContentView.findViewById(R.id.db_list_view);
        // Rows run newest first: row 0 is ANN's blue image, row 1 is BOB's, and row 2 is ANN's red
        // one.
        list.getChildAt(0).findViewById(R.id.db_item_select).performClick();
        // Another patient's image is refused.
        list.getChildAt(1).findViewById(R.id.db_item_select).performClick();
        // Picking BOB after ANN shows select_same_patient; the pick of row 2, the same patient, is
        // accepted.
        assertEquals(activity.getString(R.string.select_same_patient), ShadowToast.getTextOfLatestToast());
        list.getChildAt(2).findViewById(R.id.db_item_select).performClick();
        activity.popupContentView.findViewById(R.id.btn_db_report).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
        // Opening the report finishes the library.
        assertTrue(activity.isFinishing());
        // The report is built from the started intent, so it shows what DataActivity passed: ANN,
        // her sex, and two images in list order, blue then red.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        assertEquals("ANN", ((TextView) report.findViewById(R.id.report_patient_name)).getText().toString());
        assertEquals("Female", ((TextView) report.findViewById(R.id.report_patient_sex)).getText().toString());
        ViewGroup images = report.findViewById(R.id.report_images);
        assertEquals(2, images.getChildCount());
        assertNear(BLUE, ((BitmapDrawable) ((ImageView) images.getChildAt(0)).getDrawable()).getBitmap().getPixel(20, 10));
        assertNear(RED, ((BitmapDrawable) ((ImageView) images.getChildAt(1)).getDrawable()).getBitmap().getPixel(20, 10));
    }

    static String rowText(View row) {
        // Joins the id, name, sex and date with single spaces, the form the list asserts compare
        // against.
        return text(row, R.id.db_item_id) + " " + text(row, R.id.db_item_name) + " " + text(row, R.id.db_item_sex)
                + " " + text(row, R.id.db_item_time);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> names(List<DBPaintInfo> infos) {
        List<String> names = new ArrayList<>();
        for (DBPaintInfo info : infos) {
            names.add(info.patientName);
        }
        return names;
    }

    /** Taps the confirm button of the delete dialog (db_clear_view). */
    static void sure() {
        // This takes the latest dialog, so it must be called right after the click that opened the
        // confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.db_delete_sure).performClick();
    }

    static void swipe(View list, View row, float dx) {
        // The gesture runs along the row's middle. The down, the move by dx after 50 ms and the up
        // after 100 ms all go to the list, so its own swipe handling sees them.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** JPEG keeps a flat colour within a few levels. */
    static void assertNear(int expected, int actual) {
        // Shifts 0, 8 and 16 check blue, green and red, and alpha is not compared. Each channel
        // must be within 7 levels: E0 against DA passes, while E0 against D8 fails.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 8);
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    static DataActivity open() {
        // setup runs create, start and resume before the looper is advanced.
        DataActivity activity = Robolectric.buildActivity(DataActivity.class).setup().get();
        // onResume shows the list popup 50 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return activity;
    }

    /** Saves an image as MainActivity.saveSnapshot does: the .a file, its .dcm and the record. */
    static DBPaintInfo save(String patientId, String name, int sex, long createTime, int color) {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The name holds the creation time formatted in the local zone, then the id and the name,
        // for example ending _P1_ANN_1.jpg.
        String fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(createTime))
                + "_" + patientId + "_" + name + "_1.jpg";
        // The returned path is what the record stores as filePath, which the export test reads
        // back.
        String path = AppHelper.saveEncryptedImage(context, bitmap, fileName);
        PatientInfo patient = new PatientInfo();
        patient.setPatientId(patientId);
        patient.setName(name);
        patient.setSex(sex);
        // The .dcm copy is made from the same bitmap and patient.
        AppHelper.saveDicomFile(context, null, bitmap, fileName, patient, false);
        DBPaintInfo info = new DBPaintInfo();
        info.patientId = patient.getPatientId();
        info.patientName = patient.getName();
        info.sex = patient.getSex();
        info.age = 30;
        // The record keeps its creation time as a millisecond string; the list shows it as a date.
        info.createTime = "" + createTime;
        info.filePath = path;
        info.loginMethod = 101;
        Matrix matrix = new Matrix();
        // Scaling by 0.2 gives an 8 x 4 thumbnail, which is stored Base64-encoded.
        matrix.postScale(0.2F, 0.2F);
        info.thumbnail = AppHelper.encodeBitmapToBase64(Bitmap.createBitmap(bitmap, 0, 0, 40, 20, matrix, false));
        PaintInfoDao.getInstance(context).insert(info);
        return info;
    }
}
