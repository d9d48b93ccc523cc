/*
 * Checks ConfigStore's lookups on the application context: exam lists, preset names, configs,
 * hardware ids and scan types. A model is looked up by the name's first word, and unknown models
 * fall back to defaults. setCurrent changes the preset and calls the listener, and getConfig
 * returns a JSONObject whose edits do not reach later lookups.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The exam data per probe model, as the screens read it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    final Context context = RuntimeEnvironment.getApplication();
    final ConfigStore store = new ConfigStore(context);

    @Test
    public void aModelsExamsPresetAndCurrentChoiceAreReadByItsNamesFirstWord() throws Exception {
        List<String> exams = store.getExamItems("SS-6C A-0001");
        assertEquals(Arrays.asList("abdomen", "obstetric", "cardiac", "lung"), exams);
        // A name with an underscore suffix gives the same exam list as one with a space-separated
        // serial.
        assertEquals(exams, store.getExamItems("SS-6C_PA2"));
        // every exam names a string resource (the exam menu and button look them up)
        for (String exam : store.getExamItems("SL-6C A-0001")) {
            // getIdentifier returns 0 when no string resource has that name; the exam is the
            // failure message.
            assertNotEquals(exam, 0, context.getResources().getIdentifier(exam, "string", context.getPackageName()));
        }
        assertEquals("abdomen", store.getPresetName("SS-6C A-0001"));

        boolean[] told = {false};
        store.setListener(() -> told[0] = true);
        store.setCurrent("SS-6C", "cardiac");
        assertTrue(told[0]);
        assertEquals("cardiac", store.getPresetName("SS-6C A-0001"));
        JSONObject preset = store.getConfig("SS-6C", store.getPresetName("SS-6C"));
        assertEquals(60, preset.getInt("dr"));
        assertEquals(1, preset.getInt("harmonic"));
        assertEquals("128", preset.getString("ENH_VGAIN_7"));
        // Changing the returned object leaves the stored preset as it was, so a second lookup
        // still gives 60.
        preset.put("dr", 30);
        assertEquals(60, store.getConfig("SS-6C", "cardiac").getInt("dr"));
    }

    @Test
    public void unknownModelsExamsAndFrequenciesFallBack() {
        // An unknown model gets the same four exams and the "generic" hardware id.
        assertEquals(store.getExamItems("ZZ-1"), Arrays.asList("abdomen", "obstetric", "cardiac", "lung"));
        assertEquals("generic", store.getHardwareId("ZZ-1 A-0001"));
        assertEquals("VesselFlow", store.getHardwareId("SL-6C A-0001"));
        assertEquals("Canine", store.getHardwareId("SS-6CT A-0001"));
        // An empty model, a null name or an unknown exam give null, not a default.
        assertNull(store.getExamItems(""));
        assertNull(store.getPresetName(null));
        assertNull(store.getConfig("SS-6C", "knee"));
        // getScanType maps a frequency pair string to a scan type, and gives null for an unknown
        // or empty pair.
        assertEquals("lung", store.getScanType("3.5/7.0"));
        assertEquals("small_parts", store.getScanType("7.5/15.0"));
        assertNull(store.getScanType(""));
        assertNull(store.getScanType("30.0/60.0"));
    }
}
