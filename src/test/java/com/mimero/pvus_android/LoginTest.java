/*
 * One test takes the login screen through a wrong password, the right one with auto-login, and
 * then two later starts. Each step depends on the one before, because the login records stored in
 * PrefsStore outlive each LoginActivity. The admin record written at the first good login makes
 * the next start skip the screen, and adding the operator's record changes which role that skip
 * uses. Each activity that started MainActivity has its status thread's polling stopped before the
 * next activity is built.
 */
package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sonoHealth.microVUE.R;

import app.ultrasound.PrefsStore;

/** In Chinese the launcher is the login screen: admin or operator with the password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class LoginTest {

    @Test
    public void theRightPasswordLogsInAWrongOneIsRefusedAndAutoLoginSkipsTheScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_lay).getVisibility());
        // Nothing has been stored with auto-login yet, so the screen stays up and no activity
        // starts.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The admin button opens popupView, which holds the password field, auto-login switch and
        // confirm button used below.
        login.findViewById(R.id.login_admin).performClick();
        ((EditText) login.popupView.findViewById(R.id.login_password_input)).setText("654321");
        login.popupView.findViewById(R.id.login_sure).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());
        // A wrong password starts nothing and shows the zh-locale refusal toast.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        // the default password, with auto-login on
        ((EditText) login.popupView.findViewById(R.id.login_password_input)).setText("123456");
        ((Switch) login.popupView.findViewById(R.id.login_switch)).setChecked(true);
        login.popupView.findViewById(R.id.login_sure).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginActivity.METHOD_ADMIN, next.getIntExtra(LoginActivity.KEY_LOGIN_METHOD, 0));
        // The admin record is a JSON string in PrefsStore, and its auto_login flag follows the
        // switch.
        assertTrue(new JSONObject(PrefsStore.getInstance(null).getString(LoginActivity.KEY_LOGIN_ADMIN, "")).getBoolean("auto_login"));
        login.statusThread.stopPolling();

        // the next start goes straight on as admin
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        next = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.METHOD_ADMIN, next.getIntExtra(LoginActivity.KEY_LOGIN_METHOD, 0));

        // with auto-login on for the operator as well, the next start goes on once, as operator
        again.findViewById(R.id.login_operator).performClick();
        ((EditText) again.popupView.findViewById(R.id.login_password_input)).setText("123456");
        ((Switch) again.popupView.findViewById(R.id.login_switch)).setChecked(true);
        again.popupView.findViewById(R.id.login_sure).performClick();
        assertEquals(LoginActivity.METHOD_OPERATOR, shadowOf(again).getNextStartedActivity().getIntExtra(LoginActivity.KEY_LOGIN_METHOD, 0));
        again.statusThread.stopPolling();
        // Both records now have auto-login on, and this start chooses the operator.
        LoginActivity both = Robolectric.buildActivity(LoginActivity.class).setup().get();
        next = shadowOf(both).getNextStartedActivity();
        assertEquals(LoginActivity.METHOD_OPERATOR, next.getIntExtra(LoginActivity.KEY_LOGIN_METHOD, 0));
        // A second read of the started activities is null, so the start happened only once.
        assertNull(shadowOf(both).getNextStartedActivity());
        both.statusThread.stopPolling();
        // Runs the work the activities posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
