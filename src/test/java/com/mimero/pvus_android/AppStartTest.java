/*
 * Checks what MyApplication sets up when Robolectric starts it from the manifest. It covers the
 * millimetre pixel size, the storage folder, the saved language applied to a new activity, and the
 * DICOM file that AppHelper.saveDicomFile writes.
 */
package com.mimero.pvus_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ultrasound.PrefsStore;
import locale.LocaleApplier;
import model.PatientInfo;

/** The app's start (the manifest's MyApplication) and what it sets up for the screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theStartSetsUpStorageAndGivesEachScreenTheSavedLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertTrue(MyApplication.getMmUnitPx() > 0);
        assertTrue(new File(MyApplication.getAppStoragePath()).isDirectory());

        PrefsStore prefs = PrefsStore.getInstance(null);
        // The language and country must be saved before the activity is created, because the
        // asserts read what the new activity picked up.
        prefs.putString("locale_language", "zh");
        prefs.putString("locale_country", "CN");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).create().get();
            assertEquals(Locale.SIMPLIFIED_CHINESE, LocaleApplier.getLocale(activity));
            assertTrue(LocaleApplier.hasAppliedLocale(activity));
        } finally {
            // The values go back to empty even if an assert fails, so later tests start without a
            // saved language.
            prefs.putString("locale_language", "");
            prefs.putString("locale_country", "");
        }
    }

    @Test
    public void aSavedImageBecomesADicomFileWithThePatientAndItsPixels() throws Exception {
        PatientInfo patient = new PatientInfo();
        patient.setName("DOE^JANE");
        patient.setPatientId("P7");
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF102030);

        // The call is given a .jpg name, and the assert below expects the returned path to end in
        // the matching .dcm name.
        String path = AppHelper.saveDicomFile(RuntimeEnvironment.getApplication(), null, bitmap,
                "scan_1.jpg", patient, false);

        assertTrue(path.endsWith("scan_1.dcm"));
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        // A DICOM file has a 128-byte preamble followed by DICM.
        assertEquals("DICM", new String(bytes, 128, 4, StandardCharsets.US_ASCII));
        // ISO-8859-1 maps each byte to one char, so the patient strings can be found with a plain
        // text search.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("DOE^JANE") && text.contains("P7"));
        // The pixel data closes the file: 8 RGB pixels after its tag, VR and 4-byte length.
        byte[] pixels = new byte[24];
        for (int i = 0; i < 24; i += 3) {
            pixels[i] = 0x10;
            pixels[i + 1] = 0x20;
            pixels[i + 2] = 0x30;
        }
        int end = bytes.length;
        // This is Pixel Data (7FE0,0010) in explicit VR little endian: tag bytes E0 7F 10 00, VR
        // OB, two reserved zero bytes and a length of 24 = 4 x 2 pixels x 3 bytes. The colour
        // 0xFF102030 gives RGB 10 20 30 per pixel with alpha dropped, so the element starts 36
        // bytes from the end.
        assertArrayEquals(new byte[]{(byte) 0xE0, 0x7F, 0x10, 0x00, 'O', 'B', 0, 0, 24, 0, 0, 0},
                Arrays.copyOfRange(bytes, end - 36, end - 24));
        assertArrayEquals(pixels, Arrays.copyOfRange(bytes, end - 24, end));
    }
}
