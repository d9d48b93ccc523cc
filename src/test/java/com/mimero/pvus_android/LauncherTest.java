package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.mimero.pvus_android.view.BaseViewer;
import com.sonoHealth.microVUE.R;

import network.PatientProvider;
import wifi.probe.PrinterManager;

/**
 * The app started as a person opens it: the launcher, then the main screen polling for a probe.
 * (Its sandbox settings are MainScreenProbeTest's: MainActivity loads the native library, which a
 * JVM loads once, into one sandbox.)
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w960dp-h600dp-land")
public class LauncherTest {

    /** The panels are kept for the process; this test has a new main screen. */
    @org.junit.Before
    public void freshScreens() {
        MainScreenProbeTest.freshPanels();
    }

    @After
    public void tearDown() throws Exception {
        MainScreenProbeTest.stopLinks(null);
    }

    @Test
    public void inEnglishTheLauncherGoesStraightOnToTheMainScreenAsAdmin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginActivity.METHOD_ADMIN, next.getIntExtra(LoginActivity.KEY_LOGIN_METHOD, 0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // a viewer is current, the control tabs are added, and the Wi-Fi link polls
        assertNotNull(BaseViewer.getCurrent());
        assertTrue(((android.view.ViewGroup) main.findViewById(R.id.main_btn_frame_lay)).getChildCount() > 0);
        assertEquals(View.GONE, main.findViewById(R.id.main_login_lay).getVisibility());
        assertEquals(2, PatientProvider.getInstance(null).state);
        assertTrue(PrinterManager.getInstance(null).polling);
    }
}
