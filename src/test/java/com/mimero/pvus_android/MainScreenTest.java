/*
 * Drives the main screen under Robolectric in an English, landscape 960 by 600 configuration with
 * no probe attached, and checks what each of its own screens, popups and dialogs leaves behind.
 * Each test starts from setUp, which resets the panels and builds a fresh MainActivity as if the
 * admin had logged in; tearDown stops the links of whichever MainActivity the field holds at the
 * end. Screens opened for a result are not run by the system: a test reads the started intent,
 * builds that activity itself, acts on it and hands its result back through receiveResult. Tests
 * that change stored preferences or the locale put them back, in a finally block or by a later
 * choice, so later tests start from the same state.
 */
package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sonoHealth.microVUE.R;

import model.PatientInfo;
import app.ultrasound.PrefsStore;

/** The main screen's own screens and their results, without a probe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w960dp-h600dp-land")
public class MainScreenTest {
    /**
     * Replaced by tests that rebuild the screen, so tearDown always stops the latest instance.
     */
    MainActivity main;

    @Before
    public void setUp() {
        // Panels are reset before the activity is built, so no state from an earlier test reaches
        // the new screen.
        MainScreenProbeTest.freshPanels();
        Intent intent = new Intent().putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_ADMIN);
        // The intent needs an explicit component naming MainActivity in the application package
        // before Robolectric can build the activity from it.
        intent.setClassName("com.sonoHealth.microVUE", MainActivity.class.getName());
        // setup() carries the activity through create, start and resume, so its views and
        // listeners exist when a test begins.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Only the instance in the field is stopped here, which is why a test that builds a second
        // screen stops the first one itself.
        MainScreenProbeTest.stopLinks(main);
    }

    /** The settings screen opened from the main screen, a choice tapped and its result handed back. */
    void chooseInSettings(int choice) {
        // Tapping the settings button starts SettingActivity for a result; Robolectric records
        // that start instead of running it.
        main.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        screen.findViewById(choice).performClick();
        // Feeding the settings screen's own result intent back with RESULT_OK runs the main
        // screen's result handling exactly as a real return would.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
    }

    @Test
    public void thePatientFormsResultBecomesTheCurrentPatient() {
        main.findViewById(R.id.main_patient).performClick();
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        // The patient button must open PatientActivity for a result, not some other screen.
        assertEquals(PatientActivity.class.getName(), form.getComponent().getClassName());
        PatientActivity patient = Robolectric.buildActivity(PatientActivity.class, form).setup().get();
        patient.idInput.setText("P42");
        patient.nameInput.setText("DOE^JANE");
        patient.birthInput.setText("1990-04-01");
        ((android.widget.RadioButton) patient.findViewById(R.id.patient_female)).setChecked(true);
        // Saving with valid fields sets an OK result and finishes the form; the result intent
        // carries the patient data.
        patient.findViewById(R.id.patient_save).performClick();
        Intent result = shadowOf(patient).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(patient).getResultCode());

        // Only once this result is handed back does the main screen replace its current patient
        // and its name label.
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, result);
        PatientInfo current = MainActivity.getCurrentPatient(main);
        assertEquals("P42", current.getPatientId());
        // a woman is 0, as the records, the data library and the report read it
        assertEquals(0, current.getSex());
        assertEquals("DOE^JANE", ((TextView) main.findViewById(R.id.main_patient_label_name)).getText().toString());
        // a birth date that isn't one is refused
        patient = Robolectric.buildActivity(PatientActivity.class, form).setup().get();
        patient.birthInput.setText("April");
        patient.findViewById(R.id.patient_save).performClick();
        // A refused save leaves the form open instead of finishing it.
        assertTrue(!patient.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-w960dp-h600dp-land")
    public void inChineseTheLabelsAreChineseAndTheRoleTheLoginScreenLoggedInWithIsTakenWithoutAskingAgain() throws Exception {
        // The screen built in setUp is stopped here because tearDown will only see the one built
        // below.
        MainScreenProbeTest.stopLinks(main);
        PrefsStore prefs = PrefsStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        for (String key : new String[] {"LOGIN_ADMIN", "LOGIN_OPERATOR"}) {
            // Both roles get a stored entry with automatic login turned off, so only the role
            // passed in the intent can explain skipping the login prompt.
            prefs.putString(key, "{\"password\":\"123456\",\"auto_login\":false}");
        }
        Intent intent = new Intent().putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_OPERATOR);
        intent.setClassName("com.sonoHealth.microVUE", MainActivity.class.getName());
        MainScreenProbeTest.freshPanels();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The login layout staying gone shows the operator role from the intent was taken without
        // asking for a password.
        assertEquals(View.GONE, main.findViewById(R.id.main_login_lay).getVisibility());
        // its labels are Chinese
        assertEquals("管理员", ((TextView) main.findViewById(R.id.login_admin)).getText().toString());
        main.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The settings screen receives the role the main screen is running under; the default of 0
        // would show if the extra were missing.
        assertEquals(LoginActivity.METHOD_OPERATOR, settings.getIntExtra(MainActivity.LOGIN_METHOD_KEY, 0));
    }

    @Test
    public void theSettingsScreensChannelComesBackAndNeedsAProbe() {
        main.findViewById(R.id.main_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        ((EditText) screen.findViewById(R.id.setting_channel)).setText("40");
        screen.findViewById(R.id.setting_channel_apply).performClick();
        assertEquals(40, shadowOf(screen).getResultIntent().getIntExtra("channel", 0));
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // With no probe connected, handing back a new channel ends in the not connected toast.
        assertEquals(main.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFreezePanelsRecordButtonOpensTheDataLibrary() {
        main.findViewById(R.id.freeze_fragment_show_db).performClick();
        // The record button uses a plain start, not one for a result, so it is read with
        // getNextStartedActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DataActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theDicomSettingsSaveOnCloseFlagABadIpAndPingTheServers() throws Exception {
        chooseInSettings(R.id.setting_dicom);
        // The DICOM choice returns to the main screen, which opens its settings in a popup it
        // keeps as fields.
        View popup = main.dicomSettingsView;
        assertTrue(main.dicomSettingsPopup.isShowing());
        // Choosing the work list side makes its section of the popup visible.
        popup.findViewById(R.id.select_work_list).performClick();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.mwl_ly).getVisibility());

        EditText storeIp = popup.findViewById(R.id.et_dcm2_ip);
        storeIp.setText("");
        // Pinging with an empty store address stops before any ping and shows the ip_null toast.
        popup.findViewById(R.id.dcm2_ping).performClick();
        assertEquals(main.getString(R.string.ip_null), ShadowToast.getTextOfLatestToast());
        storeIp.setText("10.0.300.1");
        // Calling the focus listener with false acts as leaving the field, which runs the address
        // check; an octet above 255 turns the field pink.
        storeIp.getOnFocusChangeListener().onFocusChange(storeIp, false);
        assertEquals(R.drawable.edittext_pink_background, shadowOf(storeIp.getBackground()).getCreatedFromResId());

        // one ping after another: each result shows, and the next may start; an address ping
        // can't resolve (its error, not a report) is a failure
        int[] pings = {R.id.dcm2_ping, R.id.mwl_ping, R.id.dcm2_ping};
        for (int i = 0; i < pings.length; i++) {
            int ping = pings[i];
            boolean bad = i == 2;
            ((EditText) popup.findViewById(ping == R.id.dcm2_ping ? R.id.et_dcm2_ip : R.id.et_mwl_ip))
                    .setText(bad ? "127.0.0.256" : "127.0.0.1");
            // Clearing the popup reference lets the wait below tell a new result from the previous
            // pass's result.
            main.toastPopup = null;
            popup.findViewById(ping).performClick();
            long end = System.currentTimeMillis() + 10000;
            // Pings run off the main thread and post their result back, so the loop sleeps and
            // idles the main looper until a result popup appears or ten seconds pass.
            while (main.toastPopup == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            TextView result = main.toastView.findViewById(R.id.upload_success_tx);
            android.widget.ImageView mark = main.toastView.findViewById(R.id.upload_success_img);
            assertEquals(bad ? R.drawable.ic_icon_failure : R.drawable.ic_success,
                    shadowOf(mark.getDrawable()).getCreatedFromResId());
            // A successful result shows the ping output, which contains the word packet; the
            // failure only needs the failure icon.
            assertTrue(result.getText().toString(), bad || result.getText().toString().contains("packet"));
        }

        ((EditText) popup.findViewById(R.id.et_dcm2_ae_title)).setText("STORESCP");
        ((EditText) popup.findViewById(R.id.et_mwl_port)).setText("4242");
        // Closing the popup is what saves the fields; the work list address saved is the one left
        // by the second ping pass.
        popup.findViewById(R.id.dcm_mwl_close).performClick();
        assertEquals("STORESCP", AppHelper.getDcm2AeTitle());
        assertEquals("127.0.0.1", AppHelper.getMwlIp());
        assertEquals("4242", AppHelper.getMwlPort());
    }

    @Test
    public void portraitFromTheSettingsTurnsTheNextStartUpright() {
        // Choosing portrait stores the orientation for the next start rather than turning the
        // running screen.
        chooseInSettings(R.id.setting_portrait);

        // a new process: the next start reads the stored orientation
        MainActivity.languageChanged = true;
        // Calling setUp again builds a second main screen, which reads the stored orientation as
        // it starts.
        setUp();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        // Choosing landscape at the end stores the landscape orientation again, so later tests do
        // not start upright.
        chooseInSettings(R.id.setting_landscape);
    }

    @Test
    public void backTwiceWithinASecondLeavesTheMainScreen() {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only warns with the again_exit toast and leaves the task in front.
        assertEquals(main.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!shadowOf(main).isTaskMovedToBack());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A second press soon after moves the task to the back instead of finishing the activity.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void theNeedleGuideTogglesItsTypeIsChosenAndTheMagneticSensorCalibrates() {
        View guide = main.findViewById(R.id.needle_lay);
        // The first tap turns the needle guide on and shows its layout; the second tap below hides
        // it again.
        main.findViewById(R.id.needle_enable_lay).performClick();
        assertTrue(ProbeControl.isNeedleEnabled());
        assertEquals(View.VISIBLE, guide.getVisibility());
        main.findViewById(R.id.needle_enable_lay).performClick();
        assertEquals(View.INVISIBLE, guide.getVisibility());
        // When off, the enable button is dimmed to half opacity.
        assertEquals(0.5f, main.findViewById(R.id.needle_enable_lay).getAlpha(), 0f);

        main.findViewById(R.id.needle_mode).performClick();
        android.widget.ListView types = main.needlePopup.getContentView().findViewById(R.id.examinations_lv);
        // Item 3 in the type list is the first knife type; choosing it sets the native type and
        // the label and closes the popup.
        types.performItemClick(null, 3, 3);
        assertEquals(needle.NeedleType.Needle_Knife1, com.mimero.magneticpositiondemo.jni.Needle.type);
        assertEquals(main.getString(R.string.Needle_Knife1), ((TextView) main.findViewById(R.id.needle_mode_label)).getText().toString());
        assertTrue(!main.needlePopup.isShowing());

        main.findViewById(R.id.cal_magnetic).performClick();
        // Tapping calibrate shows a dialog that stays open until the calibration reports back.
        android.app.Dialog calibrating = ShadowDialog.getLatestDialog();
        assertTrue(calibrating.isShowing());
        com.mimero.magneticpositiondemo.jni.Needle.i0(new byte[192]);
        // The result is posted to the main thread, so the looper must run before the calibrating
        // dialog closes and a different dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!calibrating.isShowing());
        android.app.Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(done != calibrating && done.isShowing());
    }

    @Test
    public void theDateLabelShowsTodayFromTheStart() throws Exception {
        // The date label is filled by posted work, so the test waits briefly and runs the looper
        // before reading it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        assertEquals(today, ((TextView) main.findViewById(R.id.main_time_label)).getText().toString());
    }

    @Test
    public void chineseFromTheSettingsIsKeptAndTheAppStartsAgain() {
        chooseInSettings(R.id.setting_language);
        // The language chooser is added straight to the window manager rather than shown as a
        // dialog, so the last view added there is taken as the chooser.
        java.util.List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl)
                org.robolectric.shadow.api.Shadow.extract(main.getWindowManager())).getViews();
        try {
            windows.get(windows.size() - 1).findViewById(R.id.language_zh).performClick();
            assertEquals("zh", PrefsStore.getValue(main, "locale_language"));
            // Picking Chinese stores zh and restarts MainActivity with FLAG_ACTIVITY_CLEAR_TASK,
            // so the whole task is rebuilt in the new language.
            Intent again = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
            assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            // back to no saved choice, as before the test
            locale.LocaleApplier.applyLocale(main, java.util.Locale.ENGLISH, false);
            // An empty stored value stands for no saved language, and English is applied again so
            // later tests see English labels.
            PrefsStore.getInstance(main).putString("locale_language", "");
        }
    }

    @Test
    public void fullScreenHidesThePanelsAndItsExitBringsThemBack() {
        View panel = main.findViewById(R.id.main_button_lay);
        main.findViewById(R.id.fullscreen).performClick();
        // Full screen hides the button panel and shows only its exit button; the exit reverses
        // both.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_screen_exit).getVisibility());
        main.findViewById(R.id.main_screen_exit).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_screen_exit).getVisibility());
    }

    @Test
    public void theLightDialogSetsTheScreensBrightnessAndShowsItWhenOpenedAgain() {
        main.findViewById(R.id.main_light).performClick();
        VerticalSeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.light_seekBar);
        // A touch released at the top of the vertical bar sets the maximum, 255, which becomes a
        // window brightness of 255 divided by 255, that is 1.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 0, 0));
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0f);
        main.findViewById(R.id.main_light).performClick();
        bar = ShadowDialog.getLatestDialog().findViewById(R.id.light_seekBar);
        // Opening the dialog again starts the bar from the stored level, so it shows 255.
        assertEquals(255, bar.getProgress());
    }

    @Test
    public void theAdminPasswordIsChangedFromTheSettingsAfterTheOldOneIsGiven() throws Exception {
        // the entry a first start in Chinese stores
        String before = PrefsStore.getInstance(null).getString("LOGIN_ADMIN", "");
        PrefsStore.getInstance(null).putString("LOGIN_ADMIN", "{\"password\":\"123456\",\"auto_login\":false}");
        chooseInSettings(R.id.setting_admin);
        ((EditText) main.loginView.findViewById(R.id.login_password_input)).setText("123456");
        // The old password must be confirmed before the change form is shown.
        main.loginView.findViewById(R.id.login_sure).performClick();
        ((EditText) main.revisePasswordView.findViewById(R.id.new_admin_password)).setText("654321");
        ((EditText) main.revisePasswordView.findViewById(R.id.sure_admin_password)).setText("654320");
        main.revisePasswordView.findViewById(R.id.admin_sure_revise).performClick();
        // A confirmation that differs from the new password is refused and the stored entry keeps
        // the old password.
        assertTrue(PrefsStore.getInstance(null).getString("LOGIN_ADMIN", "").contains("123456"));
        ((EditText) main.revisePasswordView.findViewById(R.id.sure_admin_password)).setText("654321");
        main.revisePasswordView.findViewById(R.id.admin_sure_revise).performClick();
        try {
            // With matching fields, the stored entry is rewritten as JSON whose password field
            // holds the new value.
            assertEquals("654321", new org.json.JSONObject(PrefsStore.getInstance(null).getString("LOGIN_ADMIN", "")).getString("password"));
        } finally {
            PrefsStore.getInstance(null).putString("LOGIN_ADMIN", before);
        }
    }

    @Test
    public void theBatteryGaugeFollowsTheBatteryBroadcast() {
        // Sending the battery broadcast to the activity reaches its registered receiver; 7 out of
        // a scale of 8 is 87.5 percent.
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 7)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 8).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 1));
        shadowOf(Looper.getMainLooper()).idle();
        // The gauge keeps whole percent, so 87.5 becomes 87, and the plugged extra of 1 is stored
        // as given.
        assertEquals(87, MainActivity.getBatteryView(main).power);
        assertEquals(1, MainActivity.getBatteryView(main).plugged);
    }
}
