/*
 * Runs the main ultrasound screen. Frames arrive from a USB link (ProbeListener) or a wireless
 * link (ConnectionListener) and are kept in examItems, capped at defaultLevel. showExamSlot draws
 * the chosen frame, picking a viewer from the frame's data keys and currentMode. When the probe is
 * frozen, frameCounter indexes that buffer for review, and playback, swipes and seeks reach the
 * drawing step as uiHandler messages. Snapshots and cine videos are exported from the static
 * lastFrame and currentPatient, each with a DICOM copy and a database record. Login passwords and
 * auto-login flags are stored as JSON strings in PrefsStore, and onCreate builds the views and
 * both listeners before initDeviceConnections starts the links.
 */
package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.mimero.pvus_android.matrix_view.MatrixView;
import com.mimero.pvus_android.sql.DBPaintInfo;

import config.ConfigStore;
import dao.PaintInfoDao;
import dicom.DicomExporter;
import model.Frame;
import model.FrameEvent;
import model.PatientInfo;
import app.ultrasound.PrefsStore;
import wifi.probe.BaseDevice;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.list.ListItemAdapter;
import com.mimero.pvus_android.list.SwipeListView;
import java.util.TimerTask;
import app.ultrasound.ImageMode;
import app.ultrasound.DeviceLinkManager;
import app.ultrasound.Profile;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.view.USImageSurfaceView;
import java.util.Arrays;
import java.util.Collections;
import imaging.ImageSource;
import app.ultrasound.AutoModeController;
import ultrasound.BaseTask;
import wifi.probe.PrinterManager;
import android.media.MediaPlayer;
import android.widget.MediaController;
import java.util.Locale;
import model.CompositeScan;
import recorder.ScanRecorder;
import network.PatientProvider;
import model.BData;
import model.ColorData;
import model.PowerData;
import model.PwData;
import app.scan.ScanController;
import locale.LocaleApplier;
import app.colorview.CdViewer;
import app.colorview.ColorViewer;
import app.colorview.ColorViewer2;
import app.colorview.EnhanceViewer;
import app.colorview.NullViewer;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.PwView;
import java.util.HashSet;
import network.NetworkTool;
import probe.ProbeInfo;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.widget.AdapterView;
import android.widget.ListView;
import needle.NeedleType;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.mimero.pvus_android.view.PwViewer;
import app.fetal.PwMarkSet;
import app.AppContextHolder;
import startup.AppInitializer;
import dicom.SentRecordStore;
import java.util.Map;
import wifi.probe.Descriptor;
import wifi.probe.LinkType;
import wifi.probe.ConfigNode.ParamKey;
import android.util.Log;

/**
 * The static accessors take the activity explicitly. The nested threads use them to reach
 * examItems, uiHandler and statusMessage.
 *
 * Main screen activity. Buttons in several popups call setOnClickListener(this), so their clicks
 * arrive in this activity's onClick rather than in listeners defined here.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /** Clears the recorded frames and switches the probe to PW unless cancelled within 1.5 s. */
    public class DelayedClearThread extends Thread {
        /**
         * Written by cancel() on the UI thread and read by run() after its sleep. It is volatile
         * so that write is visible to the sleeping thread without any locking.
         */
        public volatile boolean cancelled = false;

        public DelayedClearThread() {}

        /**
         * Only raises the flag. The thread is not interrupted, so it still sleeps the full 1.5 s
         * and then skips its work. A cancel that arrives after the check in run() has passed no
         * longer stops the clear or the PW switch.
         */
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // This thread was built without a Runnable, so Thread.run() does nothing here; all the
            // work is below.
            super.run();
            try {
                // This 1.5 s sleep is the window in which showExamSlot, onRunStateChanged or
                // onPower can cancel the thread and start a fresh one in its place.
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                // An interrupt only shortens the wait. Execution falls through to the cancelled
                // check as if the full time had passed.
                e.printStackTrace();
            }
            // The exam items are cleared on the UI thread, and the PW command is sent from this
            // background thread.
            if (!cancelled) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.getExamItems(MainActivity.this).clear();
                    }
                });
                // The clear above is only posted to the UI thread, so this PW command may reach
                // the probe before the buffer is actually emptied.
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
    }

    /** Sends {@link #MSG_IDLE_TIMEOUT} after 900 seconds unless cancelled. */
    public class IdleTimeoutThread extends Thread {
        /**
         * Cleared by cancel() from the UI thread; volatile so the one-second loop sees the change.
         */
        public volatile boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Counts whole seconds slept; 900 of them make the 15-minute limit.
            int elapsed = 0;
            boolean stillRunning;
            while (true) {
                // The flag is copied once per pass, so the test after the loop sees the value the
                // loop exited on. False means the thread was cancelled; true means the 900 seconds
                // ran out.
                stillRunning = running;
                if (!stillRunning || elapsed >= 900) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                elapsed++;
            }
            // Only a timeout posts the message. The handler was created on the main thread, so
            // MSG_IDLE_TIMEOUT is handled there and clears the keep-screen-on flag.
            if (stillRunning) {
                Message msg = new Message();
                msg.what = MSG_IDLE_TIMEOUT;
                MainActivity.getUiHandler(MainActivity.this).sendMessage(msg);
            }
        }
    }

    /** Polls every 500 ms and shows the first new non-empty value once. */
    public class IpWatcherThread extends Thread {
        /**
         * Set by requestStop(), either from this thread or from onDestroy; volatile so the loop
         * sees a stop requested on the UI thread.
         */
        public volatile boolean stopRequested = false;

        public IpWatcherThread() {}

        public final void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // The flag is checked only after each 500 ms sleep, so a stop request can take up to
            // half a second to end the thread.
            while (!this.stopRequested) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // getInstance(null) passes no context, so the manager must already exist. The name
                // stays empty until a device reports one.
                String ip = DeviceLinkManager.getInstance(null).getDeviceName();
                // statusMessage starts as "", so the first non-empty name always passes. A name
                // equal to the stored one is skipped, so the same device is not shown twice.
                if (!ip.isEmpty() && !ip.equals(MainActivity.getStatusMessage(MainActivity.this))) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // showProductInfo sets view text, so it is posted to the UI thread.
                            // The name is captured as an effectively final local for the Runnable.
                            MainActivity.this.showProductInfo(ip);
                        }
                    });
                    // The stop is requested right after posting, so each thread makes at most one
                    // product-info update. onDestroy stops the thread if no name ever arrives.
                    requestStop();
                    MainActivity.setStatusMessage(MainActivity.this, ip);
                }
            }
        }
    }
    /**
     * The handler switches on the literal 10014 for the ping result; this constant has the same
     * value.
     */
    public static final int MSG_REFRESH = 10014;
    /**
     * Same value as the handler's 10015 case, which closes the ping-result popup.
     */
    public static final int MSG_UPDATE = 10015;
    /**
     * Same value as the handler's 10016 case, the six-second fallback that closes the ping
     * spinner.
     */
    public static final int REQUEST_CODE_WRITE = 10016;
    /**
     * Same value as the handler's 10017 case, which draws the newest buffered frame.
     * ConnectionListener.onRawImage sends it after each wireless frame.
     */
    public static final int MSG_RESET = 10017;
    /**
     * currentMode holds 1 for B and 2 for B/M; the B-mode page branch in onClick toggles between
     * the two.
     */
    public static final int MODE_B = 1;
    public static final int MODE_BM = 2;
    /**
     * Static, so every instance and every static helper share it. ModeSwitchListener,
     * onConnectionChanged and onConnectionState write it, and showExamSlot reads it to choose a
     * viewer.
     */
    public static int currentMode = 1;
    /**
     * The image area. Snapshots, video frames and thumbnails are captured from it, and most popups
     * are anchored to it. It is static so VideoExportCallback and the static helpers can reach it
     * without an instance.
     */
    public static LinearLayout rootLayout;
    // Upper bound on the number of buffered frames
    public static int defaultLevel = 100;
    /**
     * This is static and shared. saveSnapshot and startRecording both read it as the frame to
     * export.
     */
    //默认的缓存档位
    public static FrameEvent lastFrame;
    /**
     * Written by updateOrientation; orientationChanged records whether the last call actually
     * changed it.
     */
    public static int screenOrientation;
    public static boolean orientationChanged = true;
    /**
     * Login role codes. Most of the code uses the literals 101 (admin) and 102 (operator) rather
     * than these names.
     */
    public static final int LOGIN_MODE_ADMIN = 101;
    public static final int LOGIN_MODE_OPERATOR = 102;
    /**
     * Intent extra that carries a role a login screen has already chosen. initLoginViews reads it,
     * and onClick passes loginMethod to the settings screen under the same key.
     */
    public static final String KEY_LOGIN_METHOD = "LOGIN_METHOD";
    public static final int LOGIN_MODE_GUEST = 103;
    public static final int LOGIN_MODE_NONE = 104;
    /**
     * PrefsStore keys. Each holds a JSON string with "password" and "auto_login" fields, and
     * initLoginViews creates both entries when they are absent.
     */
    public static final String KEY_LOGIN_ADMIN = "LOGIN_ADMIN";
    public static final String KEY_LOGIN_OPERATOR = "LOGIN_OPERATOR";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTO_LOGIN = "auto_login";
    /**
     * Starts as guest. In the shown login code, loginScreenMode and loginRole are the values that
     * actually change.
     */
    public static int loginMode = LOGIN_MODE_GUEST;
    public static final int REQUEST_CODE_STORAGE = 10005;
    /**
     * The settings screen is started with 10006, and onActivityResult handles its reply under this
     * value.
     */
    public static final int REQUEST_CODE_CAMERA = 10006;
    /**
     * The idle thread sends this after 900 seconds, and the handler then clears the keep-screen-on
     * flag.
     */
    public static final int MSG_IDLE_TIMEOUT = 10009;
    /**
     * Same value as the refresh timer's message, which the handler turns into a date-label update.
     */
    public static final int REQUEST_CODE_WIFI = 10010;
    public static final int MSG_FAILURE = 10011;
    /**
     * Request code for PatientActivity; its result replaces currentPatient and the patient labels.
     */
    public static final int PATIENT_REQUEST_CODE = 10013;
    /**
     * onDestroy's teardown and the resetSession thread started in onCreate both synchronize on
     * this object, so the reset cannot interleave with the teardown.
     */
    public static final Object LOCK = new Object();
    /**
     * -1 from the static initializer until switchMode sets it to 0.
     */
    public static int modeChangeState;
    public boolean detailsVisible;
    /**
     * Cleared to null by the live paths of onRunStateChanged and onPower, together with
     * secondaryFrame.
     */
    public Frame primaryFrame;
    public Frame secondaryFrame;
    public TextView titleText;
    public Frame powerFrame;
    public View menuView;
    public TextView subtitleText;
    /**
     * The DelayedClearThread started from onRunStateChanged and onPower; the old one is cancelled
     * before a new one is stored. showExamSlot keeps its own in the thread field.
     */
    public DelayedClearThread clearTimer;
    public PopupWindow menuPopup;
    public TextView hintText;
    public View settingsView;
    public PopupWindow settingsPopup;
    /**
     * Started at the end of initLoginViews, for Chinese locales only, and asked to stop in
     * onDestroy.
     */
    public IpWatcherThread ipWatcherThread;
    public BatteryView batteryView;
    /**
     * The wireless device passed to ConnectionListener.onConnectionState. updateNeedle and the
     * enh_needle click look up its biopsy setting, so both need it set first.
     */
    public BaseDevice device;
    public Image3DSwitchView imageSwitchView;
    public Timer menuTimer;
    public LinearLayout modeLayout;
    public LinearLayout toolbarLayout;
    public View recordListView;
    public LinearLayout bottomLayout;
    public PopupWindow recordListPopup;
    public FrameLayout contentFrame;
    public List<DBPaintInfo> paintInfoList;
    public TextView countText;
    public com.mimero.pvus_android.list.ListItemAdapter<DBPaintInfo> paintInfoAdapter;
    public PopupWindow selectionPopup;
    public ImageButton freezeButton;
    public Timer refreshTimer;
    public ImageButton captureButton;
    public LinearLayout topLayout;
    public ImageButton menuButton;
    public File exportFile;
    public LinearLayout leftPanel;
    public ImageButton backButton;
    /**
     * Created empty in initViews and replaced by PatientActivity's result. saveSnapshot and the
     * video record read it without a null check.
     */
    public PatientInfo currentPatient;
    public LinearLayout rightPanel;
    public LinearLayout controlLayout;
    public View patientView;
    public ImageView leftIcon;
    public LinearLayout sideLayout;
    public PopupWindow patientPopup;
    //fullscreen
    public MyScrollView scrollView;
    public LinearLayout patientInfoLayout;
    public ImageView statusIcon;
    public LinearLayout patientInputLayout;
    public TextView modeText;
    public VideoView videoView;
    public LinearLayout patientButtonLayout;
    public MatrixView matrixView;
    public TextView patientIdText;
    public View overlayView;
    public TextView patientNameText;
    public ImageView logoImage;
    public TextView patientAgeText;
    public File recordFile;
    public EditText patientIdEdit;
    /**
     * True from startRecording until saveRecording. While it is set, both link listeners keep the
     * probe frozen so the buffer stays still for the export.
     */
    public boolean isRecording;
    public EditText lastNameEdit;
    public TextView recordTimeText;
    public EditText firstNameEdit;
    /**
     * Index in examItems of the frame shown in review. Incoming frames set it to the newest;
     * swipes, seeks, next/previous and playback move it.
     */
    public int frameIndex;
    public ProgressBar recordProgress;
    public EditText birthDateEdit;
    public EditText ageEdit;
    public List<Bitmap> frameBitmaps;
    public TextView depthLabel;
    public EditText heightEdit;
    public TextView gainLabel;
    public EditText weightEdit;
    public TextView frequencyLabel;
    public EditText doctorEdit;
    public TextView probeLabel;
    public EditText hospitalEdit;
    public View passwordView;
    public ImageButton settingsButton;
    public EditText notesEdit;
    public PopupWindow passwordPopup;
    public Timer batteryTimer;
    public EditText oldPasswordEdit;
    public FrameLayout imageFrame;
    public PopupWindow loginPopup;
    public EditText newPasswordEdit;
    public ProbeListener probeListener;
    public EditText confirmPasswordEdit;
    public ConnectionListener connectionListener;
    public View infoView;
    public EditText accountEdit;
    /**
     * True while the probe is live. Each frame sets it, and onRunStateChanged and onPower set it
     * to the new run state. Swipes are ignored and advanced settings are refused while it is true.
     */
    public boolean connected;
    /** The dual-view flag (btn_double_view); connected is the live link. */
    public boolean doubleView;
    public LinearLayout infoLayout;
    public EditText searchEdit;
    public LinearLayout pageLayout;
    public TextView pageText;
    public com.mimero.pvus_android.view.BaseViewer viewer;
    public TextView totalText;
    public View exitView;
    public boolean fullScreen;
    public PopupWindow exitPopup;
    public ImageView backgroundImage;
    public long lastClickTime;
    public EditText exitPasswordEdit;
    public int dialogWidth;
    public int dialogHeight;
    public int popupWidth;
    public int popupHeight;
    public boolean initialized;
    public int frameCounter;
    public boolean menuShown;
    public boolean settingsShown;
    public boolean timerRunning;
    public int touchStartX;
    public int touchLastX;
    public int touchLastY;
    public float scale;
    public boolean loginShown;
    public int batteryLevel;
    public List<String> optionItems;
    public float touchDistance;
    public int zoomLevel;
    public float zoomScale;
    /**
     * The thread started by setTimerRunning(true) when imaging freezes and cancelled when imaging
     * goes live again.
     */
    public IdleTimeoutThread idleTimer;
    public int retryCount;
    public boolean exporting;
    public int selectedPosition;

    static {
        // Loads the native library when the class is first used. If the library is missing, class
        // loading fails with UnsatisfiedLinkError before any activity code runs.
        System.loadLibrary("pvus");
        // -1 until switchMode first sets it to 0.
        modeChangeState = -1;
    }

    public static PopupWindow setMenuPopup(MainActivity activity, PopupWindow window) {
        activity.menuPopup = window;
        return window;
    }

    /**
     * Callers inherit computeFrameRate's requirement of at least two buffered frames with distinct
     * timestamps.
     */
    public static int callComputeFrameRate(MainActivity activity) {
        return activity.computeFrameRate();
    }

    public static List getMenuItems(MainActivity activity) {
        return activity.menuItems;
    }

    public static ImageButton getMenuButton(MainActivity activity) {
        return activity.menuButton;
    }

    /**
     * Despite its name, this applies the named preset to the probe and the panels. The exam list
     * click and the link listeners call it with a preset name.
     */
    public static void callShowMessage(MainActivity activity, String message) {
        activity.applyPreset(message);
    }

    public static boolean setMenuShown(MainActivity activity, boolean shown) {
        activity.menuShown = shown;
        return shown;
    }

    /**
     * Returns the exam button; the link listeners set its label, visibility and enabled state
     * through this accessor.
     */
    public static Button getConfirmButton(MainActivity activity) {
        return activity.examButton;
    }

    public static boolean setSettingsShown(MainActivity activity, boolean shown) {
        activity.settingsShown = shown;
        return shown;
    }

    /** Sets the current mode and resets the mode-change state. */
    public static void switchMode(int mode) {
        currentMode = mode;
        modeChangeState = 0;
    }

    public static boolean isFullScreen(MainActivity activity) {
        return activity.fullScreen;
    }

    public static Image3DView getPage1(MainActivity activity) {
        return activity.page1;
    }

    public static com.mimero.pvus_android.view.BaseViewer getViewer(MainActivity activity) {
        return activity.viewer;
    }

    public static PopupWindow getInfoPopup(MainActivity activity) {
        return activity.infoPopup;
    }

    public static boolean setFullScreen(MainActivity activity, boolean fullScreen) {
        activity.fullScreen = fullScreen;
        return fullScreen;
    }

    public static Image3DView getPage2(MainActivity activity) {
        return activity.page2;
    }

    public static List getOptionItems(MainActivity activity) {
        return activity.optionItems;
    }

    public static PopupWindow setInfoPopup(MainActivity activity, PopupWindow window) {
        activity.infoPopup = window;
        return window;
    }

    public static TextView getCountText(MainActivity activity) {
        return activity.countText;
    }

    public static Image3DView getPage3(MainActivity activity) {
        return activity.page3;
    }

    public static PopupWindow getSelectionPopup(MainActivity activity) {
        return activity.selectionPopup;
    }

    public static Image3DView getPage4(MainActivity activity) {
        return activity.page4;
    }

    public static TextView getRecordTimeText(MainActivity activity) {
        return activity.recordTimeText;
    }

    public static boolean setDetailsVisible(MainActivity activity, boolean visible) {
        activity.detailsVisible = visible;
        return visible;
    }

    public static ProgressBar getRecordProgress(MainActivity activity) {
        return activity.recordProgress;
    }

    public static View getPatientView(MainActivity activity) {
        return activity.patientView;
    }

    public static ImageView getPreviewImage(MainActivity activity) {
        return activity.previewImage;
    }

    public static EditText getPatientIdEdit(MainActivity activity) {
        return activity.patientIdEdit;
    }

    public static boolean isRecording(MainActivity activity) {
        return activity.isRecording;
    }

    public static EditText getLastNameEdit(MainActivity activity) {
        return activity.lastNameEdit;
    }

    public static boolean setRecording(MainActivity activity, boolean recording) {
        activity.isRecording = recording;
        return recording;
    }

    public static EditText getFirstNameEdit(MainActivity activity) {
        return activity.firstNameEdit;
    }

    public static void callUpdateControlsState(MainActivity activity) {
        activity.updateControlsState();
    }

    public static EditText getBirthDateEdit(MainActivity activity) {
        return activity.birthDateEdit;
    }

    public static void callShowDate(MainActivity activity, Date date) {
        activity.showDate(date);
    }

    public static EditText getAgeEdit(MainActivity activity) {
        return activity.ageEdit;
    }

    public static PatientInfo getCurrentPatient(MainActivity activity) {
        return activity.currentPatient;
    }

    public static EditText getHeightEdit(MainActivity activity) {
        return activity.heightEdit;
    }

    public static PatientInfo setCurrentPatient(MainActivity activity, PatientInfo patient) {
        activity.currentPatient = patient;
        return patient;
    }

    public static boolean setLoginShown(MainActivity activity, boolean shown) {
        activity.loginShown = shown;
        return shown;
    }

    public static int getLoginMethod(MainActivity activity) {
        return activity.loginMethod;
    }

    public static EditText getWeightEdit(MainActivity activity) {
        return activity.weightEdit;
    }

    public static EditText getDoctorEdit(MainActivity activity) {
        return activity.doctorEdit;
    }

    public static int getCurrentMode() {
        return currentMode;
    }

    public static EditText getHospitalEdit(MainActivity activity) {
        return activity.hospitalEdit;
    }

    public static int setCurrentMode(int mode) {
        currentMode = mode;
        return mode;
    }

    public static EditText getNotesEdit(MainActivity activity) {
        return activity.notesEdit;
    }

    public static LinearLayout getModeLayout(MainActivity activity) {
        return activity.modeLayout;
    }

    public static EditText getSearchEdit(MainActivity activity) {
        return activity.searchEdit;
    }

    public static FrameLayout getContentFrame(MainActivity activity) {
        return activity.contentFrame;
    }

    /**
     * Draws the given index with the buffer size as the count and recording off.
     */
    public static void callUpdateSelection(MainActivity activity, int value) {
        callUpdateLayout(activity, getExamItems(activity).size(), value, false);
    }

    /** The video export's percent label (main_save_video_count). */
    public static TextView getProgressText(MainActivity activity) {
        return activity.frameCountLabel;
    }

    public static LinearLayout getPageLayout(MainActivity activity) {
        return activity.pageLayout;
    }


    public static String getStatusMessage(MainActivity activity) {
        return activity.statusMessage;
    }

    public static Image3DSwitchView getImageSwitchView(MainActivity activity) {
        return activity.imageSwitchView;
    }

    public static String setStatusMessage(MainActivity activity, String message) {
        activity.statusMessage = message;
        return message;
    }

    public static Image3DView getPage7(MainActivity activity) {
        return activity.page7;
    }

    public static Handler getUiHandler(MainActivity activity) {
        return activity.uiHandler;
    }

    public static PopupWindow getLoginPopup(MainActivity activity) {
        return activity.loginPopup;
    }

    public static Image3DView getPage5(MainActivity activity) {
        return activity.page5;
    }

    public static PopupWindow setLoginPopup(MainActivity activity, PopupWindow window) {
        activity.loginPopup = window;
        return window;
    }

    public static Image3DView getPage6(MainActivity activity) {
        return activity.page6;
    }

    public static LinearLayout getLeftPanel(MainActivity activity) {
        return activity.leftPanel;
    }

    public static Frame setPrimaryFrame(MainActivity activity, Frame frame) {
        activity.primaryFrame = frame;
        return frame;
    }

    /**
     * Returns the live list itself, not a copy, so a caller's clear() or add() changes the shared
     * buffer.
     */
    public static ArrayList getExamItems(MainActivity activity) {
        return activity.examItems;
    }

    public static Frame setSecondaryFrame(MainActivity activity, Frame frame) {
        activity.secondaryFrame = frame;
        return frame;
    }

    /**
     * Forwards to showExamSlot. first is the count shown in the sequence label, second is the
     * index drawn, and flag is the recording switch passed to ScanRecorder.
     */
    public static void callUpdateLayout(MainActivity activity, int first, int second, boolean flag) {
        activity.showExamSlot(first, second, flag);
    }

    public static ImageView getStatusIcon(MainActivity activity) {
        return activity.statusIcon;
    }

    /**
     * This and the other call*Refresh/Reset/Update helpers all run updateControlsState.
     */
    public static void callRefreshState(MainActivity activity) {
        activity.updateControlsState();
    }

    public static LinearLayout getRightPanel(MainActivity activity) {
        return activity.rightPanel;
    }

    /**
     * Returns the same object as LOCK.
     */
    public static Object getLock() {
        return LOCK;
    }

    public static DelayedClearThread getClearTimer(MainActivity activity) {
        return activity.clearTimer;
    }

    public static void callResetView(MainActivity activity) {
        activity.updateControlsState();
    }

    public static DelayedClearThread setClearTimer(MainActivity activity, DelayedClearThread thread) {
        activity.clearTimer = thread;
        return thread;
    }

    /**
     * Null until showExamSlot has drawn a frame.
     */
    public static FrameEvent getLastFrame() {
        return lastFrame;
    }

    public static ConnectionListener getConnectionListener(MainActivity activity) {
        return activity.connectionListener;
    }

    public static long getLastClickTime(MainActivity activity) {
        return activity.lastClickTime;
    }

    public static int getScreenOrientation() {
        return screenOrientation;
    }

    public static void callRefreshView(MainActivity activity) {
        activity.updateControlsState();
    }

    public static long setLastClickTime(MainActivity activity, long time) {
        activity.lastClickTime = time;
        return time;
    }

    public static ProbeListener getProbeListener(MainActivity activity) {
        return activity.probeListener;
    }

    public static void callSaveSnapshot(MainActivity activity) {
        activity.saveSnapshot();
    }

    public static int getFrameCounter(MainActivity activity) {
        return activity.frameCounter;
    }

    public static View getInfoView(MainActivity activity) {
        return activity.infoView;
    }

    public static TextView getModeText(MainActivity activity) {
        return activity.modeText;
    }

    public static void callStartRecording(MainActivity activity) {
        activity.startRecording();
    }

    public static int setFrameCounter(MainActivity activity, int counter) {
        activity.frameCounter = counter;
        return counter;
    }

    public static View setInfoView(MainActivity activity, View view) {
        activity.infoView = view;
        return view;
    }

    /**
     * Post-increment: returns the value before one is added, as the ++ operator does. Callers
     * re-read the counter when they need the new index.
     */
    public static int incrementFrameCounter(MainActivity activity) {
        return activity.frameCounter++;
    }

    public static int getPageIndex(MainActivity activity) {
        return activity.pageIndex;
    }

    /**
     * Post-decrement: also returns the old value.
     */
    public static int decrementFrameCounter(MainActivity activity) {
        return activity.frameCounter--;
    }

    public static int setPageIndex(MainActivity activity, int index) {
        activity.pageIndex = index;
        return index;
    }

    public static BatteryView getBatteryView(MainActivity activity) {
        return activity.batteryView;
    }

    public static int incrementPageIndex(MainActivity activity) {
        return activity.pageIndex++;
    }

    public static List getPaintInfoList(MainActivity activity) {
        return activity.paintInfoList;
    }

    public static BaseDevice setDevice(MainActivity activity, BaseDevice device) {
        activity.device = device;
        return device;
    }

    /** The brightness chosen in the light dialog, shown when it opens again. */
    public static float setScale(MainActivity activity, float scale) {
        activity.lightLevel = scale;
        return scale;
    }

    public static void callHandleData(MainActivity activity, byte[] data) {
        activity.updateNeedle(data);
    }

    public static PopupWindow getMenuPopup(MainActivity activity) {
        return activity.menuPopup;
    }

    /**
     * The returned set is also the lock that the upload timer and onDevices synchronize on.
     */
    public static Set getPendingFileNames(MainActivity activity) {
        return activity.pendingFileNames;
    }

    public static boolean isConnected(MainActivity activity) {
        return activity.connected;
    }

    /** The probe's link went up or down: the freeze buttons follow it (updateControlsState). */
    public static boolean setScanning(MainActivity activity, boolean scanning) {
        activity.canFreeze = scanning;
        return scanning;
    }

    public static boolean setConnected(MainActivity activity, boolean connected) {
        activity.connected = connected;
        return connected;
    }

    public static PopupWindow getLoadingPopup(MainActivity activity) {
        return activity.loadingPopup;
    }

    public static PopupWindow setLoadingPopup(MainActivity activity, PopupWindow window) {
        activity.loadingPopup = window;
        return window;
    }

    public static PopupWindow getToastPopup(MainActivity activity) {
        return activity.toastPopup;
    }

    public static PopupWindow setToastPopup(MainActivity activity, PopupWindow window) {
        activity.toastPopup = window;
        return window;
    }

    public static View getToastView(MainActivity activity) {
        return activity.toastView;
    }

    public static View setToastView(MainActivity activity, View view) {
        activity.toastView = view;
        return view;
    }

    public static View getDicomSettingsView(MainActivity activity) {
        return activity.dicomSettingsView;
    }

    public static EditText getLocalAeTitleEdit(MainActivity activity) {
        return activity.localAeTitleEdit;
    }

    public static EditText getServiceEdit(MainActivity activity) {
        return activity.serviceEdit;
    }

    public static EditText getPhysicianEdit(MainActivity activity) {
        return activity.physicianEdit;
    }

    public static EditText getStoreAeTitleEdit(MainActivity activity) {
        return activity.storeAeTitleEdit;
    }

    public static EditText getStoreIpEdit(MainActivity activity) {
        return activity.storeIpEdit;
    }

    public static EditText getStorePortEdit(MainActivity activity) {
        return activity.storePortEdit;
    }

    public static EditText getWorklistAeTitleEdit(MainActivity activity) {
        return activity.worklistAeTitleEdit;
    }

    public static EditText getWorklistIpEdit(MainActivity activity) {
        return activity.worklistIpEdit;
    }

    public static EditText getWorklistPortEdit(MainActivity activity) {
        return activity.worklistPortEdit;
    }

    /**
     * Stores the login and revise switches' state in autoLogin. The login and revise confirm
     * buttons then save it as auto_login.
     */
    public static boolean setDialogShown(MainActivity activity, boolean shown) {
        activity.autoLogin = shown;
        return shown;
    }

    /** The login screen's panel of the admin and operator buttons (login_lay). */
    public static LinearLayout getSidebar(MainActivity activity) {
        return activity.loginLayout;
    }

    /**
     * Returns the label initViews finds as main_patient_label_id. It shows the patient id, and the
     * gain drag writes the gain value into it while the finger moves.
     */
    public static TextView getDateText(MainActivity activity) {
        return activity.dateLabel;
    }

    /**
     * Returns the needle-mode label; the needle-type list writes the chosen type's name into it.
     */
    public static TextView getCounterText(MainActivity activity) {
        return activity.hostLabel;
    }

    /**
     * Returns the needle-type popup, which the type list closes after a choice.
     */
    public static PopupWindow getExportPopup(MainActivity activity) {
        return activity.needlePopup;
    }

    /**
     * Returns the needle type names that the needle popup lists.
     */
    public static List getSelectedNames(MainActivity activity) {
        return activity.needleModeItems;
    }

    /**
     * Returns the exam list adapter; callers notify it after replacing menuItems.
     */
    public static ExaminationAdapter getScanner(MainActivity activity) {
        return activity.examAdapter;
    }

    /**
     * Returns the needle on/off panel. onConnectionState shows it only for the needle-capable
     * probe labels.
     */
    public static FrameLayout getFrameContainer(MainActivity activity) {
        return activity.needleEnableLayout;
    }

    /**
     * Returns the top label that shows the probe name, or is cleared when the link drops.
     */
    public static TextView getInfoText(MainActivity activity) {
        return activity.wifiLabel;
    }

    /**
     * Returns the row below the gain control that is shown in B/M and PW mode.
     */
    public static LinearLayout getBottomPanel(MainActivity activity) {
        return activity.bModeLayout;
    }

    public static boolean isAutoSaveEnabled(MainActivity activity) {
        return activity.autoSaveEnabled;
    }

    /**
     * Time of the last automatic save, in milliseconds; another auto-save needs more than 5000 ms
     * to have passed since it.
     */
    public static long getLastAutoSaveTime(MainActivity activity) {
        return activity.lastUpdateTimestamp;
    }

    public static long setLastAutoSaveTime(MainActivity activity, long time) {
        activity.lastUpdateTimestamp = time;
        return time;
    }

    /**
     * Number of PW frames zeroed since the last colour frame. The link listeners reset it to 0 and
     * stop zeroing once it reaches 15.
     */
    public static int getPendingIndex(MainActivity activity) {
        return activity.pendingIndex;
    }

    public static int setPendingIndex(MainActivity activity, int index) {
        activity.pendingIndex = index;
        return index;
    }

    public static int incrementPendingIndex(MainActivity activity) {
        return activity.pendingIndex++;
    }

    public final void saveSnapshot() {
        // Below API 29, a missing storage grant is requested with code 10003, and this call
        // returns without saving anything.
        if (Build.VERSION.SDK_INT < 29 && !AppHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            AppHelper.requestPermissions(this,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 10003);
            return;
        }
        // The image area as it is drawn now. The same bitmap becomes the encrypted JPEG, the DICOM
        // copy and the thumbnail.
        Bitmap bitmap = AppHelper.captureView(rootLayout);
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuilder builder;
        String suffix;
        // With a patient the name is timestamp_id_name_accession.jpg. Without one the builder
        // stays empty, and the 14-digit timestamp alone becomes the suffix before ".jpg".
        if (currentPatient != null) {
            builder = new StringBuilder();
            builder.append(format.format(new Date()));
            builder.append("_");
            builder.append(currentPatient.getPatientId());
            builder.append("_");
            builder.append(currentPatient.getName());
            builder.append("_");
            suffix = currentPatient.getAccessionNumber();
        } else {
            builder = new StringBuilder();
            suffix = format.format(new Date());
        }
        String fileName = builder.append(suffix).append(".jpg").toString();
        String path = AppHelper.saveEncryptedImage(this, bitmap, fileName);
        // A null path means the image was not saved; returning here skips the DICOM copy, the
        // toast and the database record.
        if (path == null) {
            return;
        }
        // lastFrame must already hold a drawn frame, because its frame is read without a check.
        FrameEvent frameEvent = lastFrame;
        PatientInfo patient = currentPatient;
        Frame frame = frameEvent.frame;
        // The export is flagged as PW when the frame is a CompositeScan or its params carry a
        // "pw_data" key.
        AppHelper.saveDicomFile(this, frameEvent, bitmap, fileName, patient, frame instanceof CompositeScan || frame.data.containsKey("pw_data"));
        Toast.makeText(this, getResources().getString(com.sonoHealth.microVUE.R.string.success_complete), Toast.LENGTH_SHORT).show();
        DBPaintInfo info = new DBPaintInfo();
        // From here currentPatient is read without a null check; initViews creates one before any
        // save can run.
        info.patientId = currentPatient.getPatientId();
        info.patientName = currentPatient.getName();
        info.sex = currentPatient.getSex();
        Date birthDate = currentPatient.getBirth();
        // The exam type name comes from the probe's current exam index, not from the patient.
        info.examType = ConfigStore.getInstance(null).getExamTypeName(ProbeControl.getExamIndex());
        info.examTime = currentPatient.examDate.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthDate);
        // Age is the difference of calendar years only. Someone born late in a year and saved
        // early in a year N years later is recorded as N years old.
        int birthYear = calendar.get(Calendar.YEAR);
        calendar.setTime(new Date());
        info.age = calendar.get(Calendar.YEAR) - birthYear;
        // Creation time as epoch milliseconds in a string.
        info.createTime = "" + System.currentTimeMillis();
        info.filePath = path;
        info.loginMethod = loginMethod;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Thumbnail at a fifth of the captured size
        Matrix matrix = new Matrix();
        // A 0.2 scale turns a 1000 × 600 capture into a 200 × 120 thumbnail, which is stored
        // Base64-encoded.
        matrix.postScale(0.2F, 0.2F);
        info.thumbnail = AppHelper.encodeBitmapToBase64(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false));
        // The record points at the encrypted image path returned above.
        PaintInfoDao.getInstance(null).insert(info);
    }

    public final void startRecording() {
        // Same permission rule as the snapshot, but with request code 10004; without the grant no
        // recording starts.
        if (Build.VERSION.SDK_INT < 29 && !AppHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            AppHelper.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"}, 10004);
            return;
        }
        // Set first so updateControlsState and both link listeners see a recording in progress.
        // The listeners then turn any return to live back into a freeze while the buffer is
        // exported.
        isRecording = true;
        // updateControlsState hides previewImage, so it must run before the preview is shown
        // below, or the still would be hidden at once.
        updateControlsState();
        Bitmap bitmap = AppHelper.captureView(rootLayout);
        // The still covers the image area while the export redraws each buffered frame underneath
        // it. saveRecording hides it again through getExportMask.
        previewImage.setImageBitmap(bitmap);
        previewImage.setVisibility(View.VISIBLE);
        VideoExportCallback exporter = new VideoExportCallback();
        VideoExporter videoRecorder = VideoExporter.getInstance();
        // The exporter reports back through this callback: captureFrame for each frame, then
        // saveRecording when it finishes.
        videoRecorder.setListener(exporter);
        // Round the video size to the nearest multiple of 16
        int width = (rootLayout.getWidth() + 8) / 16 * 16;
        // (w + 8) / 16 * 16 rounds to the nearest 16, with halves going up: 1000 gives 1008, 990
        // gives 992 and 600 gives 608.
        int height = (rootLayout.getHeight() + 8) / 16 * 16;
        // The frame count is fixed here. captureFrame returns null for any index outside the
        // buffer if the buffer shrinks later.
        int itemCount = examItems.size();
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        StringBuilder builder;
        String suffix;
        if (currentPatient != null) {
            builder = new StringBuilder();
            builder.append(format.format(new Date()));
            builder.append("_");
            builder.append(currentPatient.getPatientId());
            builder.append("_");
            builder.append(currentPatient.getName());
            builder.append("_");
            suffix = currentPatient.getAccessionNumber();
        } else {
            builder = new StringBuilder();
            suffix = format.format(new Date());
        }
        // Same naming as the snapshot, with ".mp4" in place of ".jpg".
        String fileName = builder.append(suffix).append(".mp4").toString();
        // computeFrameRate throws with fewer than two frames or a zero median interval, so the
        // buffer must hold at least two frames with distinct timestamps.
        videoRecorder.startRecording(this, itemCount, width, height, computeFrameRate(), fileName);
        // ensureInstance runs first so getCurrent has a viewer to return. Its
        // millimetres-per-pixel value goes into the DICOM file.
        com.mimero.pvus_android.view.BaseViewer.ensureInstance();
        float scanLength = com.mimero.pvus_android.view.BaseViewer.getCurrent().getMmPerPixel();
        // One hidden folder per day, named as a dot followed by the yyyy-MM-dd date, under the
        // app's external Pictures directory.
        String folderName = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = new File(dir, fileName).getPath();
        // The DICOM path reuses the video's file name with ".mp4" replaced by ".dcm"; lastIndexOf
        // finds the suffix appended above.
        String dicomPath = path.substring(0, path.lastIndexOf(".mp4")) + ".dcm";
        File dicomFile = new File(dicomPath);
        // The export starts with the first still. VideoExportCallback adds one bitmap per frame,
        // and saveRecording calls finish().
        DicomExporter.getInstance().export(lastFrame, currentPatient, scanLength, examItems.size(), dicomFile, bitmap, getVersionName());
    }

    public final void applyNavigationBarColor() {
        // -16777216 is 0xFF000000, opaque black.
        getWindow().setNavigationBarColor(-16777216);
    }

    public void updateOrientation(int orientation) {
        // Saved under "Orientation", the key onCreate and onResume read as doubleViewState: 2 is
        // portrait, 1 is reverse landscape, and anything else is landscape.
        PrefsStore.getInstance(null).putInt("Orientation", orientation);
        boolean changed;
        // orientationChanged is true only when the new value differs from the one held, so
        // repeating the current orientation sets it false.
        if (screenOrientation != orientation) {
            screenOrientation = orientation;
            changed = true;
        } else {
            changed = false;
        }
        orientationChanged = changed;
    }

    public final void applyFullScreen(boolean enable) {
        // Turning full screen off edits the attributes to drop FLAG_FULLSCREEN and also clears
        // FLAG_LAYOUT_NO_LIMITS; turning it on sets only FLAG_FULLSCREEN. onCreate calls this with
        // true before the content view is set.
        if (!enable) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    // currentMode's numbers as ModeSwitchListener sets them: 1 B (MODE_B), 3 colour, 5 PW, 6 colour
    // with PW (duplex); 6 and 7 draw a CompositeScan (showExamSlot).
    public static final int MODE_B_SCAN = 3, MODE_CODE_4 = 4, MODE_CODE_5 = 5, MODE_CODE_6 = 6, MODE_CODE_7 = 7;
    /**
     * Timer behind startRefreshTimer; at most one exists, because starting cancels the previous
     * one.
     */
    public Timer pollTimer;
    /**
     * The adapter that showDbListView gives its list view, rather than paintInfoAdapter.
     */
    public ListItemAdapter<DBPaintInfo> paintAdapter;
    /**
     * When true, updateControlsState disables the freeze buttons and mode pages whatever the link
     * state is, and the probe's save button is ignored.
     */
    public boolean isBusy;
    public PopupWindow dbListPopup;
    public PopupWindow dialogPopup, reviseDialogPopup;
    public View revisePasswordView, dbListView;
    /**
     * Set true by the settings result, and nothing in this class sets it back. From then on every
     * login dialog hides the auto-login row and treats its confirm as a password check that opens
     * the change dialog.
     */
    public boolean autoLoginHidden;
    /**
     * Role of the dialog now open; the change-password check and revise_sure branch on it.
     */
    public int pendingLoginRole;
    public TextView gainAdjustLabel;
    public int currentMode2;


    /**
     * Whether the probe link is up. setScanning writes it, and updateControlsState enables the
     * freeze buttons from it.
     */
    public boolean canFreeze;
    public ImageButton startButtonTop, startButtonBottom, exitFullscreenButton;
    /**
     * The mode thumbnails: page1 and page2 are B, page3 and page4 colour, page5 and page6 PW, all
     * inside the switch view. page7 is the lone B thumbnail shown when the switch view is hidden.
     */
    public Image3DView page5, page7, page1, page2, page3, page4, page6;

    /**
     * previewImage holds the still shown during a cine export; fullscreenFlagIcon is the dual-view
     * button.
     */
    public ImageView previewImage, rightIcon, fullscreenIcon, fullscreenFlagIcon;
    /**
     * updateControlsState, onResume and onStop delete this file whenever it is set.
     */
    public File cacheFile;
    public EditText loginPasswordEdit, adminPasswordEdit, adminConfirmEdit, newOperatorPassword, notesField, dcm1AeTitleEdit, dcm2AeTitleEdit;

    /**
     * Opens the advanced settings dialog. It does nothing unless a probe is connected and
     * frozen (connected, the live flag, is false).
     */
    public final void showAdvancedSettings() {
        // A link must exist and the probe must be frozen; connected is true while live.
        if (!ProbeControl.isConnected()) {
            return;
        }
        if (connected) {
            return;
        }
        {
            {
                DeviceLinkManager dashboard = DeviceLinkManager.getInstance(null);
                // The typed serial is compared with this profile's displayName, and info1 supplies
                // the current Wi-Fi mode for the radios.
                final Profile profile = dashboard.getProfile();
                final Profile.PatientInfo info1 = profile.getPatientInfo();

                View dialog = View.inflate(this, R.layout.advanced_settings_view, null);
                final androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
                ab.setView(dialog);
                final androidx.appcompat.app.AlertDialog dialog2 = ab.create();
                // Not cancelable, so it closes only through the close or cancel buttons or after a
                // completed mode change.
                dialog2.setCancelable(false);
                dialog2.show();
                final Window window = dialog2.getWindow();
                // 300 dp in pixels; -2 is WRAP_CONTENT for the height.
                final int width = (int) (300 * MyApplication.getDipUnitPx());
                window.setLayout(width, -2);

                TextView close = dialog.findViewById(R.id.advanced_setting_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                    }
                });

                final LinearLayout inputLayout = dialog.findViewById(R.id.input_ly);
                final LinearLayout wifiModeLayout = dialog.findViewById(R.id.wifi_mode_ly);
                // Reassigns the activity's searchEdit to this dialog's field so the confirm
                // listener can read it through getSearchEdit.
                searchEdit = dialog.findViewById(R.id.advanced_setting_input);
                TextView sure = dialog.findViewById(R.id.advanced_setting_sure);
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String input = getSearchEdit(MainActivity.this).getText().toString().toLowerCase();
                        // Both sides are lower-cased, so the match ignores case. A match swaps the
                        // serial prompt for the Wi-Fi mode choice; anything else shows a toast and
                        // keeps the prompt.
                        if(profile.displayName.toLowerCase().equals(input)) {
                            inputLayout.setVisibility(View.GONE);
                            wifiModeLayout.setVisibility(View.VISIBLE);
                        }else{
                            Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.sn_error), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                TextView cancel = dialog.findViewById(R.id.advanced_setting_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();
                    }
                });

                RadioGroup radioGroup = dialog.findViewById(R.id.wifi_group);
                RadioButton radioWIFI = dialog.findViewById(R.id.radio_wifi);
                RadioButton radioPPP = dialog.findViewById(R.id.radio_p2p);
                // With no patient info neither radio is checked. connectionMode 1 checks Wi-Fi,
                // and any other value checks point-to-point.
                if (info1 != null){
                    if (info1.connectionMode == 1) {
                        radioWIFI.setChecked(true);
                    } else {
                        radioPPP.setChecked(true);
                    }
                }

                // Registered after the initial check above, so opening the dialog sends no mode
                // command; only a choice the user makes does.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        DeviceLinkManager deviceLinkManager = DeviceLinkManager.getInstance(null);
                        final ImageMode deviceSession = deviceLinkManager.getSession();
                        int mode = 1;
                        // With no session the choice is dropped and the dialog stays open.
                        if (deviceSession == null) {
                            return;
                        }
                        if(checkedId == R.id.radio_wifi){
                            // 1 is Wi-Fi and 2 is point-to-point, the same numbers that
                            // showWifiModeTips and connectionMode use.
                            mode = 1;
                            deviceSession.setWifiMode(mode);
                            showWifiModeTips(mode);
                        }else if(checkedId == R.id.radio_p2p){
                            mode = 2;
                            deviceSession.setWifiMode(mode);
                            showWifiModeTips(mode);
                        }

                        // Closes after a change; the tips dialog shown by showWifiModeTips stays
                        // up.
                        dialog2.dismiss();
                    }
                });
            }
        }
    }

    //弹窗设置wifi模式
    public final void showWifiModeTips(int mode){
        View v = View.inflate(this, R.layout.set_wifi_mode_tips, null);
        final androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
        ab.setView(v);
        final androidx.appcompat.app.AlertDialog dialog = ab.create();
        dialog.setCancelable(false);
        dialog.show();
        final Window window = dialog.getWindow();
        final int width = (int) (300 * MyApplication.getDipUnitPx());
        window.setLayout(width, -2);
        TextView tv = v.findViewById(R.id.set_wifi_mode_tips_tv);
        // Chooses one string resource for mode 1 and another for mode 2. Any other mode leaves the
        // layout's own text.
        if(mode == 1){
            tv.setText(getResources().getString(R.string.to_setting_connect_probe));
        }else if(mode == 2){
            tv.setText(getResources().getString(R.string.to_wifi_p2p_connect_probe));
        }
        TextView understood = v.findViewById(R.id.set_wifi_mode_understood);
        understood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //定时更新UI 操作
    public final void startRefreshTimer(){
        // Cancelling first means repeated starts, from initViews and each return to live, never
        // leave two timers posting.
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }

        pollTimer = new Timer();
        // The task runs on the timer's thread, so it only posts 10010; the handler updates the
        // date label on the UI thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message completeMsg = new Message();
                completeMsg.what = 10010;
                getUiHandler(MainActivity.this).sendMessage(completeMsg);
            }
        }, 0, 1000);
    }
    //停止计时器
    public final void stopRefreshTimer(){
        // showExamSlot stops the clock so the label keeps the reviewed frame's date instead of
        // ticking.
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    public final void unregisterEventReceiver(){
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. initViews registers this one, so the call must come after initViews.
        unregisterReceiver(batteryReceiver);
    }

    /**
     * Recomputes enabled state and alpha for the freeze and 3D controls from canFreeze (the link
     * is up), connected (live) and isBusy, then hides the preview and deletes the cache file.
     */
    public final void updateControlsState() {
        // canFreeze sets the freeze buttons first. The live branch then swaps their icons, and the
        // busy check can override both.
        if (canFreeze) {
            freezeButton.setAlpha(1f);
            freezeButton.setEnabled(true);
            exitFullscreenButton.setAlpha(1f);
            exitFullscreenButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            exitFullscreenButton.setAlpha(0.5f);
            exitFullscreenButton.setEnabled(false);
        }
        // Live imaging turns on the 3D views and turns off both start buttons. When frozen the
        // reverse applies.
        if (connected) {

            freezeButton.setImageResource(R.drawable.freeze_live);
            exitFullscreenButton.setImageResource(R.drawable.freeze_live);
            imageSwitchView.setClickable(true);
            page7.setEnabled(true);
            page1.setEnabled(true);
            page2.setEnabled(true);
            page3.setEnabled(true);
            page4.setEnabled(true);
            page5.setEnabled(true);
            page6.setEnabled(true);
            startButtonTop.setEnabled(false);
            startButtonBottom.setEnabled(false);
            fullscreenFlagIcon.setAlpha(1f);
            fullscreenFlagIcon.setEnabled(true);

        } else {
            freezeButton.setImageResource(R.drawable.freeze);
            exitFullscreenButton.setImageResource(R.drawable.freeze);
            imageSwitchView.setClickable(false);
            page7.setEnabled(false);
            page1.setEnabled(false);
            page2.setEnabled(false);
            page3.setEnabled(false);
            page4.setEnabled(false);
            page5.setEnabled(false);
            page6.setEnabled(false);
            startButtonTop.setEnabled(true);
            startButtonBottom.setEnabled(true);
            fullscreenFlagIcon.setAlpha(0.5f);
            fullscreenFlagIcon.setEnabled(false);
        }
        // This block runs last, so a busy state overrides both branches above. It does not change
        // the start buttons or imageSwitchView's clickability.
        if (isBusy) {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            exitFullscreenButton.setAlpha(0.5f);
            exitFullscreenButton.setEnabled(false);
            page7.setEnabled(false);
            page1.setEnabled(false);
            page2.setEnabled(false);
            page3.setEnabled(false);
            page4.setEnabled(false);
            page5.setEnabled(false);
            page6.setEnabled(false);
        }
        // The preview still and the video view are hidden on every call, which is why
        // startRecording shows its still only after calling this.
        previewImage.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        // File.delete returns false without throwing when the file is already gone, so repeated
        // calls just return false.
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    //时间更新
    public final void showDate(java.util.Date date) {
        // Null dates are ignored, and the label keeps its previous text.
        if(date == null){
            return;
        }
        // yyyy-MM-dd, the same form the clock timer writes every second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String str = formatter.format(date);
        timeLabel.setText(str);
    }

    public final void showLoginDialog(int role) {
        // Both fields take the role. loginRole picks the title and the stored flag here;
        // pendingLoginRole picks the account when the dialog is confirmed in change-password mode.
        this.pendingLoginRole = role;
        this.loginRole = role;
        // The login buttons hide while the dialog is up, and the dismiss listener shows them
        // again.
        loginLayout.setVisibility(View.GONE);
        loginView = View.inflate(this, R.layout.admin_password_view, null);
        final int width = (int) (300 * MyApplication.getDipUnitPx());
        // Focusable, so it takes key input for the password field and closes on back.
        loginPopup = new PopupWindow(loginView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        loginPopup.showAtLocation(adminLoginText, Gravity.CENTER, 0, 0);
        // Dismissing the popup shows the login buttons' panel again.
        loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LinearLayout sidebar = getSidebar(MainActivity.this);
                sidebar.setVisibility(View.VISIBLE);
            }
        });
        TextView title = loginView.findViewById(R.id.login_title);
        loginPasswordEdit = loginView.findViewById(R.id.login_password_input);
        Switch loginSwitch = loginView.findViewById(R.id.login_switch);
        // The switch writes autoLogin; a correct password then stores that value as the account's
        // auto_login.
        loginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDialogShown(MainActivity.this, isChecked);
            }
        });
        TextView cancel = loginView.findViewById(R.id.login_cancel);
        TextView sure = loginView.findViewById(R.id.login_sure);
        // Confirm and cancel are handled by onClick under login_sure and login_cancel.
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
        if (autoLoginHidden) {
            loginView.findViewById(R.id.login_auto_ly).setVisibility(View.GONE);
        }
        PrefsStore prefs = PrefsStore.getInstance(null);
        // An empty or unreadable entry throws JSONException, which leaves autoLogin false.
        String param = prefs.getString("LOGIN_ADMIN", "");
        boolean autoLogin = false;
        try {
            autoLogin = new JSONObject(param).getBoolean("auto_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 101 is the administrator role
        if (loginRole == 101) {
            title.setText("管理员密码");
        } else {
            // For the operator, the admin's flag read above is replaced by the operator's own.
            String param1 = prefs.getString("LOGIN_OPERATOR", "");
            try {
                autoLogin = new JSONObject(param1).getBoolean("auto_login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title.setText("操作员密码");
        }
        // CompoundButton calls its listener only when the state changes. A stored true fires it
        // and sets autoLogin true; a stored false leaves the field holding whatever it had.
        loginSwitch.setChecked(autoLogin);

    }

    public final void showRevisePasswordDialog(int type) {
        // The login dialog closes first so only the change dialog is showing.
        if (loginPopup != null && loginPopup.isShowing()) {
            loginPopup.dismiss();
            loginPopup = null;
        }
        // The role becomes the active login. It is saved through PaintInfoDao and sent to the
        // settings screen as reviser_index and LOGIN_METHOD.
        activeIndex = type;
        loginMethod = type;
        PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
        revisePasswordView = View.inflate(this, R.layout.revise_password_view, null);
        // 400 dp, but never wider than the image area.
        int width = (int) (400 * MyApplication.getDipUnitPx());
        if (width > rootLayout.getWidth()) {
            width = rootLayout.getWidth();
        }
        reviseDialogPopup = new PopupWindow(revisePasswordView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        reviseDialogPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);

        adminPasswordEdit = revisePasswordView.findViewById(R.id.new_admin_password);
        adminConfirmEdit = revisePasswordView.findViewById(R.id.sure_admin_password);
        TextView sureAddminPass = revisePasswordView.findViewById(R.id.admin_sure_revise);
        TextView adminCancel = revisePasswordView.findViewById(R.id.admin_revise_cancel);
        // Each confirm and cancel button is handled in onClick by its view id.
        sureAddminPass.setOnClickListener(this);
        adminCancel.setOnClickListener(this);

        newOperatorPassword = revisePasswordView.findViewById(R.id.new_operator_password);
        notesField = revisePasswordView.findViewById(R.id.sure_operator_password);
        TextView operatorSure = revisePasswordView.findViewById(R.id.operator_revise_sure);
        TextView operatorCancel = revisePasswordView.findViewById(R.id.operator_revise_cancel);
        operatorSure.setOnClickListener(this);
        operatorCancel.setOnClickListener(this);

        Switch reviseSwitch = revisePasswordView.findViewById(R.id.revise_switch);
        reviseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDialogShown(MainActivity.this, isChecked);
            }
        });
        TextView reviseSure = revisePasswordView.findViewById(R.id.revise_sure);
        reviseSure.setOnClickListener(this);

        final LinearLayout adminLay = revisePasswordView.findViewById(R.id.revise_admin_lay);
        final LinearLayout operatorLay = revisePasswordView.findViewById(R.id.revise_operator_lay);

        boolean autoLogin = false;
        PrefsStore prefs = PrefsStore.getInstance(null);
        String param = prefs.getString("LOGIN_ADMIN", "");
        try {
            autoLogin = new JSONObject(param).getBoolean("auto_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 102 is the operator role
        if (type == 102) {
            // An operator sees only the operator fields; an admin sees both sections.
            adminLay.setVisibility(View.GONE);
            String param1 = prefs.getString("LOGIN_OPERATOR", "");
            try {
                autoLogin = new JSONObject(param1).getBoolean("auto_login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same rule as in the login dialog: the listener fires only if this call changes the
        // switch.
        reviseSwitch.setChecked(autoLogin);
    }

    //clear db list
    public final void showClearDbDialog(final int position, int from) {
        // from 1 clears every record; any other value deletes the record at position in
        // paintInfoList.
        View animView = View.inflate(this, R.layout.db_clear_view, null);
        final AlertDialog dialog1 = new AlertDialog.Builder(this).
                setView(animView).create();
        dialog1.show();
        // Set after show; from then on the dialog ignores back presses and outside taps.
        dialog1.setCancelable(false);
        Window window = dialog1.getWindow();
        int width = (int) (250 * MyApplication.getDipUnitPx());
        window.setLayout(width, -2);

        TextView textView = animView.findViewById(R.id.db_delete_label);
        if (from == 1) {
            textView.setText(getResources().getString(R.string.sure_clear_form));
        }

        TextView cancel = animView.findViewById(R.id.db_delete_cancel);
        TextView sure = animView.findViewById(R.id.db_delete_sure);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }
        });
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from == 1) {
                    PaintInfoDao.getInstance(null).deleteAll();
                } else {
                    // paintInfoList must have been loaded by showDbListView, and position must lie
                    // inside it, or get throws.
                    DBPaintInfo info = (DBPaintInfo) getPaintInfoList(MainActivity.this).get(position);
                    PaintInfoDao.getInstance(null).deleteById(info.id);
                }
                // The records are deleted in the database only; the list already loaded is not
                // reloaded here.
                dialog1.dismiss();
            }
        });
    }

    public final void showDbListView() {
        dbListView = View.inflate(this, R.layout.db_list_view, null);
        // The records the popup exports, all of them, as its clear button clears all.
        paintInfoList = PaintInfoDao.getInstance(null).queryAll();
        final int width = (int) (300 * MyApplication.getDipUnitPx());
        // 300 dp wide and as tall as the image area, placed at the top right at the area's
        // on-screen y.
        dbListPopup = new PopupWindow(dbListView, width, rootLayout.getHeight(), true);
        int[] location = new int[2];
        rootLayout.getLocationOnScreen(location);
        dbListPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
        SwipeListView listView = dbListView.findViewById(R.id.db_list_view);
        listView.setAdapter(paintAdapter);
        Button button1 = dbListView.findViewById(R.id.btn_db_export);
        Button button2 = dbListView.findViewById(R.id.btn_db_clear);
        // Export and clear are handled in onClick by their ids.
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
    }
    /**
     * Becomes 104 when initLoginViews finds a non-Chinese locale and skips the login screen.
     */
    public static int loginScreenMode = 103;
    public TextView registrationText;
    //examine
    public Frame dataManager;
    public TextView appNameText;
    public TextView productTypeText;
    public TextView productNameText;
    public LinearLayout menuLayout;
    public FrameLayout buttonFrameLayout;
    public TextView statusText;
    public Image3DView image3DViewLeft;
    public Image3DView image3DViewRight;
    public Timer uploadTimer;
    public LinearLayout topBar;
    public ImageButton moreButton;
    public View dicomSettingsView;
    public PopupWindow dicomSettingsPopup;
    public LinearLayout dicomInfoLayout;
    public LinearLayout dicomStoreLayout;
    public VideoView remoteVideo;
    public LinearLayout worklistLayout;
    public TextView dicomInfoTab;
    public TextView dicomStoreTab;
    public TextView worklistTab;
    public EditText localAeTitleEdit;
    public TextView loadingText;
    public EditText serviceEdit;
    public ProgressBar loadingBar;
    public EditText physicianEdit;
    public TextView depthText;
    public EditText storeAeTitleEdit;
    public TextView gainText;
    public EditText storeIpEdit;
    public EditText storePortEdit;
    public EditText worklistAeTitleEdit;
    public EditText worklistIpEdit;
    public EditText worklistPortEdit;
    public EditText idInput;
    public EditText nameInput;
    public EditText ageInput;
    public LinearLayout mainLoginLayout;
    public EditText noteInput;
    public int connectionState;
    public LinearLayout loginLayout;
    public TextView adminLoginText;
    public TextView operatorLoginText;
    public boolean presetFlag;
    public ImageView cursorImage;
    public int screenWidth;
    public int screenHeight;
    public boolean isStart;
    public String logTag;
    public int selectedIndex;

    public final void showDicomSettings() {
        dicomSettingsView = View.inflate(this, com.sonoHealth.microVUE.R.layout.dcm_mwl_ip_view, null);
        // 300 dp wide and wrap-content high; focusable so the fields can take text input.
        dicomSettingsPopup = new PopupWindow(dicomSettingsView, (int) (MyApplication.getDipUnitPx() * 300.0F), -2, true);
        // 32 is SOFT_INPUT_ADJUST_PAN and 1 is INPUT_METHOD_NEEDED, so the keyboard can show and
        // the window pans to keep the focused field visible.
        dicomSettingsPopup.setSoftInputMode(32);
        dicomSettingsPopup.setInputMethodMode(1);
        dicomSettingsPopup.setTouchable(true);
        // A background drawable is set and outside touches are enabled; the interceptor below
        // decides what an outside touch does.
        dicomSettingsPopup.setBackgroundDrawable(new BitmapDrawable());
        dicomSettingsPopup.setOutsideTouchable(true);
        dicomSettingsPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int[] location = new int[2];
                MainActivity.getDicomSettingsView(MainActivity.this).getLocationInWindow(location);
                // A touch inside the content's bounds returns false and reaches the fields as
                // usual.
                if (!(event.getX() < location[0])
                        && !(event.getX() > location[0] + MainActivity.getDicomSettingsView(MainActivity.this).getWidth())
                        && !(event.getY() < location[1])
                        && !(event.getY() > location[1] + MainActivity.getDicomSettingsView(MainActivity.this).getHeight())) {
                    return false;
                }
                // Touch outside the popup: close the soft keyboard if it is open
                MainActivity activity = MainActivity.this;
                if (AppHelper.toggleKeyboard(activity, MainActivity.getDicomSettingsView(activity))) {
                    AppHelper.hideKeyboard(MainActivity.getLocalAeTitleEdit(MainActivity.this), MainActivity.this);
                }
                // Returning true consumes the outside touch, so it does not close the popup; only
                // the close button or back does.
                return true;
            }
        });
        dicomSettingsPopup.showAtLocation(rootLayout, 17, 0, 0);
        // Every dismissal writes all ten fields back through AppHelper, so closing the popup is
        // saving it and there is no discard path.
        dicomSettingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppHelper.setDcm1TheAeTitle(MainActivity.getLocalAeTitleEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm1Hospital(MainActivity.getHospitalEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm1Ip(MainActivity.getServiceEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm1Physician(MainActivity.getPhysicianEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm2AeTitle(MainActivity.getStoreAeTitleEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm2Ip(MainActivity.getStoreIpEdit(MainActivity.this).getText().toString());
                AppHelper.setDcm2Port(MainActivity.getStorePortEdit(MainActivity.this).getText().toString());
                AppHelper.setMwlAeTitle(MainActivity.getWorklistAeTitleEdit(MainActivity.this).getText().toString());
                AppHelper.setMwlIp(MainActivity.getWorklistIpEdit(MainActivity.this).getText().toString());
                AppHelper.setMwlPort(MainActivity.getWorklistPortEdit(MainActivity.this).getText().toString());
            }
        });
        // Close, the three tabs and the two ping buttons are all handled in onClick.
        dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm_mwl_close).setOnClickListener(this);
        (dicomInfoTab = (TextView) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.select_dicom1)).setOnClickListener(this);
        (dicomStoreTab = (TextView) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.select_dicom2)).setOnClickListener(this);
        (worklistTab = (TextView) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.select_work_list)).setOnClickListener(this);
        dicomInfoLayout = (LinearLayout) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm1_ly);
        dicomStoreLayout = (LinearLayout) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm2_ly);
        worklistLayout = (LinearLayout) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.mwl_ly);
        localAeTitleEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm1_ae_title);
        hospitalEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm1_hospital);
        serviceEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm1_service);
        physicianEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm1_physician);
        // Each time the popup opens, the fields are filled from the stored values.
        localAeTitleEdit.setText(AppHelper.getDcm1TheAeTitle());
        hospitalEdit.setText(AppHelper.getDcm1Hospital());
        serviceEdit.setText(AppHelper.getDcm1Ip());
        physicianEdit.setText(AppHelper.getDcm1Physician());
        storeAeTitleEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm2_ae_title);
        (storeIpEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm2_ip))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Flash the field pink for two seconds when the address is invalid
                if (!hasFocus && !common.NetUtils.isValidIp(MainActivity.getStoreIpEdit(MainActivity.this).getText().toString())) {
                    // The check only recolours the field; whatever was typed is still saved when
                    // the popup closes.
                    MainActivity.getStoreIpEdit(MainActivity.this)
                            .setBackgroundResource(com.sonoHealth.microVUE.R.drawable.edittext_pink_background);
                    // The handler resets the colour on the UI thread after 2000 ms, even if the
                    // field has been corrected by then.
                    MainActivity.getUiHandler(MainActivity.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getStoreIpEdit(MainActivity.this)
                                    .setBackgroundResource(com.sonoHealth.microVUE.R.drawable.edittext_background);
                        }
                    }, 2000L);
                }
            }
        });
        storePortEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm2_port);
        storeAeTitleEdit.setText(AppHelper.getDcm2AeTitle());
        storeIpEdit.setText(AppHelper.getDcm2Ip());
        storePortEdit.setText(AppHelper.getDcm2Port());
        Switch deleteSwitch = (Switch) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm_delete_switch);
        deleteSwitch.setChecked(AppHelper.isDcm2Delete());
        // The delete switch saves at once, unlike the text fields, which save on dismissal.
        deleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                AppHelper.setDcm2Delete(isChecked);
            }
        });
        worklistAeTitleEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_ae_title);
        worklistIpEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_ip);
        worklistPortEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_port);
        worklistAeTitleEdit.setText(AppHelper.getMwlAeTitle());
        worklistIpEdit.setText(AppHelper.getMwlIp());
        worklistIpEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Same two-second warning colour for the worklist address.
                if (!hasFocus && !common.NetUtils.isValidIp(MainActivity.getWorklistIpEdit(MainActivity.this).getText().toString())) {
                    MainActivity.getWorklistIpEdit(MainActivity.this)
                            .setBackgroundResource(com.sonoHealth.microVUE.R.drawable.edittext_pink_background);
                    MainActivity.getUiHandler(MainActivity.this).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.getWorklistIpEdit(MainActivity.this)
                                    .setBackgroundResource(com.sonoHealth.microVUE.R.drawable.edittext_background);
                        }
                    }, 2000L);
                }
            }
        });
        worklistPortEdit.setText(AppHelper.getMwlPort());
        dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm2_ping).setOnClickListener(this);
        dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.mwl_ping).setOnClickListener(this);
    }

    public final View createLabel(String text, int color, int id) {
        TextView view = new TextView(this);
        // 70 dp wide and MATCH_PARENT (-1) high; gravity 17 centres the text.
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (MyApplication.getDipUnitPx() * 70.0F), -1));
        view.setPadding(10, 0, 10, 0);
        view.setText(text);
        view.setTextSize(16.0F);
        view.setGravity(17);
        view.setTextColor(Color.parseColor("#FFFFFF"));
        view.setBackgroundColor(color);
        view.setId(id);
        return view;
    }

    public final void startUploadTimer() {
        // Stopping first keeps a single timer. The first run comes after 5 s, then one per second.
        stopUploadTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A run is skipped while ProbeControl reports an upload in progress or while
                // nothing is pending.
                if (!ProbeControl.isUploading() && MainActivity.getPendingFileNames(MainActivity.this).size() > 0) {
                    // onDevices adds names under the same lock, so the set cannot change while it
                    // is handed to upload.
                    synchronized (MainActivity.getPendingFileNames(MainActivity.this)) {
                        ProbeControl.upload(MainActivity.getPendingFileNames(MainActivity.this));
                    }
                }
            }
        };
        (uploadTimer = new Timer()).schedule(task, 5000L, 1000L);
    }

    public final void stopUploadTimer() {
        Timer timer = uploadTimer;
        // The null check allows a stop before any start, as startUploadTimer does.
        if (timer != null) {
            timer.cancel();
            uploadTimer = null;
        }
    }

    public final void updateNeedle(byte[] data) {
        // A null payload is ignored. Otherwise at least 192 bytes are needed, or the loop reads
        // past the end of the array.
        if (data != null) {
            // 48 little-endian int32 values, each scaled by 1/4
            ArrayList<Double> values = new ArrayList<>();
            for (int i = 0; i < 192; i += 4) {
                // Bytes i to i+3 are joined low byte first: 0x10, 0, 0, 0 gives 16, which becomes
                // 4.0.
                values.add(Double.valueOf(((data[i + 3] & 0xff) << 24 | (data[i + 2] & 0xff) << 16
                        | (data[i + 1] & 0xff) << 8 | data[i] & 0xff) / 4.0));
            }
            // The segment goes to the overlay even when it is null; only the exposure step below
            // needs a start point.
            Needle.Segment segment = Needle.compute(geometry.SensorData.fromList(values));
            com.mimero.pvus_android.view.OverlayManager.getInstance().setNeedle(segment);
            // device must have been set by onConnectionState before this runs.
            wifi.probe.SettingTypes.AngleSetting setting = (wifi.probe.SettingTypes.AngleSetting) device
                    .lookupNode(wifi.probe.ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString());
            if (setting.isEnabled() && segment != null && segment.start != null) {
                com.mimero.pvus_android.view.OverlayManager.getInstance();
                ImageSource source = com.mimero.pvus_android.view.OverlayManager.getImageSource();
                float scale = source.getScale();
                // Screen position of the image origin. A sensor x maps to screen x and a z to
                // screen y, each divided by the source scale.
                PointF origin = source.toScreen(new PointF(0.0F, 0.0F));
                double scaleD = scale;
                geometry.Point3 start = segment.start;
                PointF startPoint = new PointF((float) (origin.x + start.x / scaleD), (float) (origin.y + start.z / scaleD));
                geometry.Point3 end = segment.end;
                PointF endPoint = new PointF((float) (origin.x + end.x / scaleD), (float) (origin.y + end.z / scaleD));
                // The x where the needle line crosses screen y = 0, relative to the origin's x,
                // converted back by scale, minus a fixed 19.2.
                float offset = (new geometry.Line(startPoint, endPoint).xAtY(0.0F)
                        - source.toScreen(new PointF(0.0F, 0.0F)).x) * scale - 19.2F;
                // atan2 gives degrees in the range -180 to 180, with screen y growing downward.
                float angle = (float) (Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x) * 180.0 / 3.141592653589793);
                float guideAngle;
                // The folding maps 120° to 30°, keeps 45°, maps -30° to 60° and -120° to -30°.
                if (angle > 90.0F) {
                    guideAngle = angle - 90.0F;
                } else {
                    guideAngle = angle;
                }
                if (angle < 0.0F) {
                    guideAngle = angle + 90.0F;
                }
                // The exposure changes only when angle and offset share a sign and neither is
                // zero; 30° with a negative offset leaves the setting alone.
                if (guideAngle * offset > 0.0F) {
                    setting.setExposure(true, guideAngle, offset);
                }
            }
        }
    }

    public final void applyPreset(String name) {
        String probeType = null;
        // The preset is looked up by the base model id (the probe code without any "_PA" suffix)
        // and the preset name.
        JSONObject preset = ConfigStore.getInstance(null).getConfig(ProbeControl.getBaseModelId(), name);
        // The wireless path sends the preset with no null check; the USB path below needs both a
        // preset and a session.
        if (ProbeControl.isWireless()) {
            ProbeControl.applyPreset(preset);
            ConfigStore.getInstance(null).setCurrent(ProbeControl.getBaseModelId(), name);
            showPreset(preset);
        } else {
            Profile profile = DeviceLinkManager.getInstance(null).getProfile();
            app.ultrasound.ImageMode scan = DeviceLinkManager.getInstance(null).getSession();
            if (preset == null || scan == null) {
                return;
            }
            // B-lines stay enabled only for the "lung" preset.
            if (!name.equals("lung")) {
                USImageSurfaceView.setEnableBLine(false);
            }
            // The current preset is stored under the profile's full code here, while the lookup
            // above used the base id.
            ConfigStore.getInstance(null).setCurrent(profile.getCode(), name);
            scan.loadJson(preset);
            showPreset(preset);
            String model = DeviceLinkManager.getInstance(null).getProfile().presetName;
            // Only these model prefixes go on to the automatic-mode settings.
            if (model.startsWith("KX-1CT") || model.startsWith("UX-1C")) {
                // scan is non-null here, so the test passes; the cast then needs the session to be
                // an AutoModeController.
                if (scan instanceof ImageMode) {
                    AutoModeController controller = (AutoModeController) scan;
                    // isNull is true for a missing key or a JSON null; either one sets mode 0 and
                    // stops here.
                    if (preset.isNull("probeType")) {
                        controller.setMode(0);
                        return;
                    }
                    try {
                        probeType = preset.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The value must be exactly " Line", leading space included, to select mode 1.
                    if (probeType != null && probeType.equals(" Line")) {
                        controller.setMode(1);
                        return;
                    }
                    // Otherwise automatic mode is enabled only for the "cardiac" preset.
                    if (name.equals("cardiac")) {
                        controller.applyAutoEnabled(true);
                    } else {
                        controller.applyAutoEnabled(false);
                    }
                }
            }
        }
    }

    /** Hands a preset to the panels' hook, so each shows the values the probe now has. */
    public static void showPreset(JSONObject preset) {
        // The B, colour and PW panels receive the preset in that order.
        for (MainTabFragment panel : new MainTabFragment[] {BModeFragment.getInstance(), ColorexFragment.getInstance(), PwexFragment.getInstance()}) {
            panel.onJsonReceived(preset);
        }
    }

    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            // Looks up this app's own package. The version string is shown in initViews and
            // written into DICOM exports.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo.versionName;
    }

    // Frame rate from the median interval between frames in the middle half of the recording
    public final int computeFrameRate() {
        List<Integer> intervals = new ArrayList<>();
        int next;
        // Takes the intervals between consecutive frames from index size/4 up to 3*size/4. With
        // 100 frames that is 25→26 through 74→75, 50 intervals.
        for (int i = this.examItems.size() / 4; i < this.examItems.size() * 3 / 4; i = next) {
            ArrayList<FrameEvent> records = this.examItems;
            next = i + 1;
            intervals.add(Integer.valueOf((int) (records.get(next).frame.date.getTime() - this.examItems.get(i).frame.date.getTime())));
        }
        // middle is taken before sorting, which does not matter because sorting keeps the size.
        int middle = intervals.size() / 2;
        Collections.sort(intervals);
        int median;
        // An even count averages the two middle values; with 50 sorted intervals these are entries
        // 24 and 25, and 33 and 34 ms give 33 by integer division.
        if (intervals.size() % 2 == 0) {
            int upper = intervals.get(middle);
            middle--;
            median = (upper + intervals.get(middle).intValue()) / 2;
        } else {
            median = intervals.get(middle);
        }
        // 1000 / 33 gives 30 frames per second. With fewer than two frames the list is empty and
        // get throws; a median of 0 ms throws ArithmeticException.
        return 1000 / median;
    }

    public void setTimerRunning(boolean state) {
        // True restarts the idle countdown from zero; false cancels it, and the old thread then
        // exits within a second without posting.
        if (state) {
            if (idleTimer != null) idleTimer.cancel();
            idleTimer = new IdleTimeoutThread();
            idleTimer.start();
        } else {
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer = null;
            }
        }
    }

    public final void initLoginViews() {
        mainLoginLayout = (LinearLayout) findViewById(com.sonoHealth.microVUE.R.id.main_login_lay);
        loginLayout = (LinearLayout) findViewById(com.sonoHealth.microVUE.R.id.login_lay);
        (adminLoginText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.login_admin)).setOnClickListener(this);
        (operatorLoginText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.login_operator)).setOnClickListener(this);
        registrationText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.registration);
        appNameText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.the_app_name);
        productNameText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.product_name);
        productTypeText = (TextView) findViewById(com.sonoHealth.microVUE.R.id.product_type);
        // The login screen is only used for Chinese locales
        if (!getResources().getConfiguration().locale.getLanguage().startsWith("zh")) {
            // Outside Chinese locales, the admin role is taken and the login layout is hidden (8
            // is GONE). The watcher thread at the end is not started on this path.
            loginScreenMode = 104;
            loginRole = 101;
            account.UserSession.getInstance(null).setRole(loginRole);
            mainLoginLayout.setVisibility(8);
            return;
        }
        // 0 is VISIBLE.
        loginLayout.setVisibility(0);
        PrefsStore prefs = PrefsStore.getInstance(this);
        String adminLogin = prefs.getString("LOGIN_ADMIN", "");
        String operatorLogin = prefs.getString("LOGIN_OPERATOR", "");
        // An existing entry with auto_login true logs in as admin at once.
        if (!adminLogin.isEmpty()) {
            try {
                if (new JSONObject(adminLogin).getBoolean("auto_login")) {
                    loginRole = 101;
                    account.UserSession.getInstance(null).setRole(loginRole);
                    mainLoginLayout.setVisibility(8);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // First run: an admin entry with a fixed default password and auto_login false is
            // written.
            JSONObject object = new JSONObject();
            try {
                object.put("password", "123456");
                object.put("auto_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.putString("LOGIN_ADMIN", object.toString());
        }
        if (!operatorLogin.isEmpty()) {
            try {
                // Checked after the admin, so when both accounts auto-login the operator role
                // wins.
                if (new JSONObject(operatorLogin).getBoolean("auto_login")) {
                    loginRole = 102;
                    account.UserSession.getInstance(null).setRole(loginRole);
                    mainLoginLayout.setVisibility(8);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject object = new JSONObject();
            try {
                object.put("password", "123456");
                object.put("auto_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.putString("LOGIN_OPERATOR", object.toString());
        }
        // The role the login screen logged in with is taken as this screen's own login takes it.
        int role = getIntent().getIntExtra(KEY_LOGIN_METHOD, -1);
        // Only 101 or 102 counts. -1, the default, keeps whatever the auto-login checks chose.
        if (role == 101 || role == 102) {
            loginRole = loginMethod = role;
            account.UserSession.getInstance(null).setRole(loginRole);
            PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
            mainLoginLayout.setVisibility(View.GONE);
        }
        (ipWatcherThread = new IpWatcherThread()).start();
    }

    public final void initDeviceConnections() {
        PrefsStore.getInstance(this);
        // ConfigStore reports preset changes to ListUpdateListener.
        ConfigStore.getInstance(this).setListener(new ListUpdateListener());
        // Register the supported USB devices (vendor and product ids)
        usb.UsbDeviceRegistry.DeviceId deviceId = new usb.UsbDeviceRegistry.DeviceId();
        deviceId.vendorId = 1204;
        deviceId.productId = 48129;
        // The first registry call passes the activity and the later calls pass null. Logging is
        // turned off after the first id is added.
        usb.UsbDeviceRegistry.getInstance(this).addDevice(deviceId);
        usb.UsbDeviceRegistry.getInstance(null).setLogging(false);
        usb.UsbDeviceRegistry.DeviceId deviceId2 = new usb.UsbDeviceRegistry.DeviceId();
        deviceId2.vendorId = 1204;
        deviceId2.productId = 48140;
        usb.UsbDeviceRegistry.getInstance(null).addDevice(deviceId2);
        usb.UsbDeviceRegistry.DeviceId deviceId3 = new usb.UsbDeviceRegistry.DeviceId();
        deviceId3.vendorId = 1204;
        deviceId3.productId = 48156;
        usb.UsbDeviceRegistry.getInstance(null).addDevice(deviceId3);
        usb.UsbDeviceRegistry.DeviceId deviceId4 = new usb.UsbDeviceRegistry.DeviceId();
        deviceId4.vendorId = 1204;
        deviceId4.productId = 48136;
        usb.UsbDeviceRegistry.getInstance(null).addDevice(deviceId4);
        usb.UsbDeviceRegistry.DeviceId deviceId5 = new usb.UsbDeviceRegistry.DeviceId();
        deviceId5.vendorId = 1204;
        deviceId5.productId = 48383;
        usb.UsbDeviceRegistry.getInstance(null).addDevice(deviceId5);
        // ProbeControl.init runs before its network and probe name lists are read below.
        ProbeControl.init();
        PatientProvider.getInstance(this).setNetworkNames(Arrays.asList(ProbeControl.networkNames));
        PatientProvider.getInstance(null).setProbeNames(Arrays.asList(ProbeControl.probeNames));
        // PatientProvider reports which link is present, and its state picks the wireless path or
        // the USB path.
        PatientProvider.getInstance(null).setCallback(new PatientProvider.Callback() {
            @Override
            public void onStateChanged(int state) {
                // State 2: wireless probe; otherwise USB probe
                if (state == 2) {
                    ProbeControl.setWireless(true);
                    // The wireless listener is added before polling starts, so the first device
                    // report reaches it.
                    PrinterManager.getInstance(MainActivity.this).addListener(MainActivity.getConnectionListener(MainActivity.this));
                    PrinterManager.getInstance(null).startPolling(ProbeControl.probeNames);
                    MainActivity.onWirelessReady(MainActivity.this);
                } else {
                    ProbeControl.setWireless(false);
                    Profile.setListener(new ConfigStore.ProbeCallback());
                    ProbeControl.initUsb(MainActivity.this);
                    DeviceLinkManager.getInstance(null).reset();
                    // The USB link is reset, given the probe listener, and only then set running,
                    // so frames arrive with the handler already in place.
                    DeviceLinkManager.getInstance(null).addHandler(MainActivity.getProbeListener(MainActivity.this));
                    DeviceLinkManager.getInstance(null).setRunning(true);
                }
            }
        });
        // Monitoring starts last, after the callback is in place.
        PatientProvider.getInstance(null).setMonitoring(true);
    }
    public static int doubleViewState;
    public static final int REQUEST_CODE_EXPORT = 102;
    public static final String LOGIN_METHOD_KEY = "LOGIN_METHOD";
    public static int autoHideCounter;

    public ExaminationAdapter examAdapter;
    public Frame imageModel;
    public Frame powerImage;
    public Button examButton;
    public DelayedClearThread thread;
    public LinearLayout needleLayout;
    public LinearLayout calMagneticLayout;
    public FrameLayout needleEnableLayout;
    public TextView hostLabel;
    public ExaminationAdapter connectionInfo;
    public LinearLayout gainAdjustLayout;//patients
    public LinearLayout bModeLayout;
    public LinearLayout buttonLayout2;
    public LinearLayout leftPanel2;
    public ImageView midLine;
    public View imageAreaBg;
    public EditText commentInput;
    public int lastBIndex;
    public TextView wifiLabel;
    public TextView dateLabel;
    public TextView infoLabel;
    public ImageButton toolButton;
    public int panelHideMessage;
    public int panelShowMessage;
    public String appVersionPath;
    public float progress;
    public int gainValue;
    public float touchStartY;

    public final void initDisplayModules() {
        // Attaches NullViewer as a placeholder, then creates each viewer's shared instance once
        // with both flags false.
        NullViewer.create(this).initViews(this);
        com.mimero.pvus_android.view.BaseViewer.attachView(rootLayout, NullViewer.create(this));
        com.mimero.pvus_android.view.GeneralViewer.getInstance(this, false, false);
        EnhanceViewer.getInstance3(this, false, false);
        ColorViewer2.obtain(this, false, false);
        com.mimero.pvus_android.view.ColorModeView.getInstance(this, false, false);
        com.mimero.pvus_android.view.PwView.getInstance(this, false, false);
        ColorViewer.obtain(this, false, false);
        com.mimero.pvus_android.view.PwViewer.getInstance(this, false, false);
        CdViewer.getInstance2(this, false, false);
        com.mimero.pvus_android.view.DualModeView.getInstance(this);
    }


    public final void initViews() {
        //============================Language Switch===================================//
        String lang = PrefsStore.getValue(this, "locale_language");
        Locale loc = null;
        // Only "en" and "zh" prefixes choose a locale; an empty or other value leaves the current
        // one.
        if (lang.startsWith("en")) {
            loc = Locale.ENGLISH;
        } else if (lang.startsWith("zh")) {
            loc = Locale.SIMPLIFIED_CHINESE;
        }
        if (loc != null) {
            LocaleApplier.applyLocale(this, loc, true);
        }
        //================================================================================//
        rootLayout = (LinearLayout) findViewById(R.id.main_image_area);
        previewImage = (ImageView) findViewById(R.id.main_copy_view);
        videoView = (VideoView) findViewById(R.id.main_video_view);
        matrixView = (MatrixView) findViewById(R.id.main_matrix_view);
        // The matrix view is set up here and hidden by showExamSlot once a frame is drawn.
        matrixView.initMatrix();
        imageAreaBg = findViewById(R.id.main_image_area_bg);
        fullscreenExitIcon = (ImageView) findViewById(R.id.main_screen_exit);
        fullscreenExitIcon.setOnClickListener(this);

        MediaController mediaController = new MediaController(this);
        // The controller and the video view are linked to each other in both directions.
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        frameCountLabel = (TextView) findViewById(R.id.main_save_video_count);
        loadingBar = (ProgressBar) findViewById(R.id.main_save_video_progressbar);
        wifiLabel = (TextView) findViewById(R.id.main_wifi_label);//wifi
        wifiLabel.setOnClickListener(this);

        timeLabel = (TextView) findViewById(R.id.main_time_label);
        dateLabel = (TextView) findViewById(R.id.main_patient_label_id);
        infoLabel = (TextView) findViewById(R.id.main_patient_label_name);
        versionText = (TextView)findViewById(R.id.main_version);
        // Shown as "V " followed by the version name.
        versionText.setText("V " +  getVersionName());

        batteryView = (BatteryView) findViewById(R.id.main_battery_view);
        imageSwitchView = (Image3DSwitchView) findViewById(R.id.image_switch_view);
        // Swiping to another page switches the imaging mode through ModeSwitchListener.
        imageSwitchView.setOnImageSwitchListener(new MainActivity.ModeSwitchListener());

        // Every page click goes to onClick, but only the three B pages have a branch there.
        page7 = (Image3DView) findViewById(R.id.b_mode);
        page7.setOnClickListener(this);
        page1 = (Image3DView) findViewById(R.id.b_mode_0);
        page1.setOnClickListener(this);
        page2 = (Image3DView) findViewById(R.id.b_mode_1);
        page2.setOnClickListener(this);

        page3 = (Image3DView) findViewById(R.id.color_mode_0);
        page3.setOnClickListener(this);
        page4 = (Image3DView) findViewById(R.id.color_mode_1);
        page4.setOnClickListener(this);

        page5 = (Image3DView) findViewById(R.id.d_mode_0);
        page5.setOnClickListener(this);
        page6 = (Image3DView) findViewById(R.id.d_mode_1);
        page6.setOnClickListener(this);

        freezeButton = (ImageButton) findViewById(R.id.main_freeze);
        playbackBar = (PlayPickerView) findViewById(R.id.main_play_bar);
        freezeButton.setOnClickListener(this);//freeze

        exitFullscreenButton = (ImageButton) findViewById(R.id.main_full_freeze);
        exitFullscreenButton.setOnClickListener(this);//fullscreen freeze

        startButtonTop = (ImageButton) findViewById(R.id.main_setting);
        startButtonTop.setOnClickListener(this);//setting

        startButtonBottom = (ImageButton) findViewById(R.id.main_patient);
        startButtonBottom.setOnClickListener(this);//patient

        backButton = (ImageButton) findViewById(R.id.main_light);
        backButton.setOnClickListener(this);

        buttonFrameLayout = (FrameLayout) findViewById(R.id.main_btn_frame_lay);
        leftPanel2 = (LinearLayout) findViewById(R.id.main_wifi_lay);
        rightPanel = (LinearLayout) findViewById(R.id.main_button_lay);//main button lay

        examButton = (Button) findViewById(R.id.main_exam);
        examButton.setOnClickListener(this);
        // Disabled until an exam list is known for the probe.
        examButton.setEnabled(false);
        String examination = getResources().getString(R.string.examination);

        // A placeholder entry until the probe's own exam list replaces menuItems.
        menuItems.add(examination);
        examAdapter = new ExaminationAdapter(this, menuItems);//setting adapter
        gainAdjustLayout = (LinearLayout) findViewById(R.id.gain_adjust_ly);//Gain Adjustment layout
        bModeLayout = (LinearLayout) findViewById(R.id.gain_adjust_bottom_ly);//gain adjustment bottom
        gainAdjustLabel = (TextView) findViewById(R.id.gain_adjust_label);
        buttonLayout2 = (LinearLayout) findViewById(R.id.gain_adjust_lay);
        // Being clickable makes the view accept ACTION_DOWN even though the listener returns
        // false, so the later move and up events still arrive.
        buttonLayout2.setClickable(true);
        buttonLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // The gain text is cleared one second after the finger lifts.
                        getUiHandler(MainActivity.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDateText(MainActivity.this).setText(" ");
                            }
                        }, 1000);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // The drag starts from the probe's current gain.
                        progress = event.getX();
                        gainValue = ProbeControl.getGain();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Each move more than 2 dp from the last anchor steps the gain by 5. From
                        // 100, two steps to the right give 105, then 110, which is clamped to 105.
                        if (Math.abs(event.getX() - progress) > MyApplication.getDipUnitPx() * 2) {
                            if (event.getX() > progress) {
                                gainValue = gainValue + 5;
                            } else {
                                gainValue = gainValue - 5;
                            }
                            // keep the gain within 30..105
                            if (gainValue <= 105) {
                                if (gainValue < 30) {
                                    gainValue = 30;
                                }
                            } else {
                                gainValue = 105;
                            }
                           ProbeControl.setGain(gainValue);
                            // The anchor moves to the current x, so a long drag gives one step per
                            // 2 dp travelled.
                            progress = event.getX();
                            if (getDateText(MainActivity.this) != null)
                                getDateText(MainActivity.this).setText("" + gainValue);
                        }
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
        midLine = (ImageView) findViewById(R.id.mid_line);
        midLine.setOnClickListener(this);//midline btn

        fullscreenIcon = (ImageView) findViewById(R.id.fullscreen);
        fullscreenIcon.setOnClickListener(this);

        rightIcon = (ImageView) findViewById(R.id.zoom_adjust);
        // Clickable for the same reason as the gain strip, so the whole touch sequence arrives.
        rightIcon.setClickable(true);
        rightIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartY = event.getY();
                        return false;
                    case MotionEvent.ACTION_UP:
                        // a vertical swipe of more than 50 units changes the zoom by one step
                        if (event.getY() - touchStartY > MyApplication.getDipUnitPx() * 50) {
                            // Dragging down lowers the depth index and dragging up raises it;
                            // shorter swipes change nothing.
                            ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() - 1);
                        } else if (event.getY() - touchStartY < -MyApplication.getDipUnitPx() * 50) {
                            ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() + 1);
                        }
                        touchStartY = 0;
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        needleEnableLayout = (FrameLayout) findViewById(R.id.needle_enable_lay);
        needleEnableLayout.setOnClickListener(this);
        needleLayout = (LinearLayout) findViewById(R.id.needle_lay);
        leftPanel = (LinearLayout) findViewById(R.id.needle_mode);
        leftPanel.setOnClickListener(this);
        calMagneticLayout = (LinearLayout) findViewById(R.id.cal_magnetic);
        calMagneticLayout.setOnClickListener(this);
        findViewById(R.id.enh_needle).setOnClickListener(this);
        hostLabel = (TextView) findViewById(R.id.needle_mode_label);
        // Each name is used both as a string resource name and with NeedleType.fromName.
        needleModeItems.add("Aesthetic");
        needleModeItems.add("Injection");
        needleModeItems.add("Anaesthesia");
        needleModeItems.add("Needle_Knife1");
        needleModeItems.add("Needle_Knife2");
        needleModeItems.add("Needle_Knife3");
        connectionInfo = new ExaminationAdapter(this, needleModeItems);

        scrollView = (MyScrollView) findViewById(R.id.main_scroll_view);
        // The picker, play and ruler views share this scroll view.
        PickerView.setScrollView(scrollView);
        PlayPickerView.setScrollView(scrollView);
        RulerView.setScrollView(scrollView);
        // Freeze-panel actions arrive in PlaybackCallback.
        FreezeFragment.getInstance().setListener(new MainActivity.PlaybackCallback());
        FreezeFragment.getInstance().setMeasureCount(examItems.size());
        BModeFragment.getInstance();
        ColorexFragment.getInstance();
        PwexFragment.getInstance();
        // Old fragments are removed before the set is created again for this activity.
        MainTabFragment.removeAllFragments(this);
        MainTabFragment.initFragments(MainActivity.this);
        // A blank patient exists from the start, so saves have one before any other is chosen.
        currentPatient = new PatientInfo();
        AppHelper.savePatientInfo(currentPatient);
        infoLabel.setText(currentPatient.getName());
        dateLabel.setText(currentPatient.getPatientId());
        previewImage.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        // This is the registration that unregisterEventReceiver removes in onDestroy.
        registerBatteryReceiver();
        // the date label ticks from the start; reviewing a frame stops it, going live starts it again
        startRefreshTimer();
        // Reads the MEASURE_MAGNIFY preference, default true.
        MyApplication.setActive(PrefsStore.getInstance(this).getBoolean("MEASURE_MAGNIFY", true));
        examItems.clear();
        // The buffer was just cleared, so this unlocks the panels.
        MainTabFragment.setLocked(examItems.size() > 0);

        fullscreenFlagIcon = (ImageView) findViewById(R.id.btn_double_view);
        fullscreenFlagIcon.setOnClickListener(this);
        // The icon shows the other choice: one view while in dual view, two while in single view.
        if (doubleView) {
            fullscreenFlagIcon.setBackgroundResource(R.drawable.img_one);
        } else {
            fullscreenFlagIcon.setBackgroundResource(R.drawable.img_double);
        }
        // The portrait layout has no dual view, so its button is hidden there.
        if (doubleViewState == 2) {
            fullscreenFlagIcon.setVisibility(View.GONE);
        } else {
            fullscreenFlagIcon.setVisibility(View.VISIBLE);
        }
        // Every view it touches has been found above, so this call must stay after them.
        updateControlsState();

        // Without a link manager, the probe mode and exam list are left unset.
        if (DeviceLinkManager.getInstance(null) == null)

            return;
        ProbeControl.setScanMode(ProbeControl.ScanMode.B);

        if (DeviceLinkManager.getInstance(null).getProfile() != null) {
            wifiLabel.setText(ProbeControl.getProbeName());
            String key = ConfigStore.getInstance(null).getPresetName(ProbeControl.getBaseModelId());

            List<String> list = ConfigStore.getInstance(null).getExamItems(ProbeControl.getBaseModelId());//Exam List

            if (list != null && key != null) {
                menuItems.clear();
                menuItems.addAll(list);
                examAdapter.notifyDataSetChanged();
                examButton.setVisibility(View.VISIBLE);
                examButton.setEnabled(true);
                // The preset name is used as a string resource name. getIdentifier returns 0 for
                // an unknown name, and getString(0) then throws.
                int resId = getResources().getIdentifier(key, "string", getPackageName());
                String name = getResources().getString(resId);
                examButton.setText(name);
                applyPreset(key);
            } else {
                examButton.setEnabled(false);
                examButton.setVisibility(View.INVISIBLE);
            }

            // Convex or curve probes use the page switcher instead of the single B thumbnail.
            if (DeviceLinkManager.getInstance(null).getProfile().isConvex() || DeviceLinkManager.getInstance(null).getProfile().isCurveEnabled()) {
                imageSwitchView.setVisibility(View.VISIBLE);
                page7.setVisibility(View.GONE);
            }
        }

    }


    public void setKeepScreenOn(boolean on) {

        // The live paths turn this on and the idle timeout turns it off.
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    public final void showExamSlot(int count, int index, boolean after) {
        // An index outside the buffer returns before the clock is stopped, so nothing changes.
        if (index < 0 || index >= examItems.size())
            return;
        FrameEvent frameEvent = examItems.get(index);
        // The clock stops so the date label shows this frame's date instead of the current time.
        stopRefreshTimer();
        showDate(frameEvent.frame.date);
        matrixView.setVisibility(View.GONE);
        imageAreaBg.setVisibility(View.GONE);
        Frame frame = frameEvent.frame;
        // Every frame must carry "b_data"; the mode 6/7 path reads its index and the default path
        // its enhanced flag.
        BData bData = (BData) frame.data.get("b_data");

        ColorData colorData = null;
        if (frame.data.containsKey("color_data")) {
            colorData = (ColorData) frame.data.get("color_data");
        }

        PowerData powerData = null;
        if (frame.data.containsKey("power_data")) {
            powerData = (PowerData) frame.data.get("power_data");
        }

        PwData pwData = null;
        if (frame.data.containsKey("pw_data")) {
            pwData = (PwData) frame.data.get("pw_data");
        }

        CompositeScan compositeData = null;
        // A frame already replaced by a composite (see the draw below) goes straight to
        // ColorModeView.
        if (frame instanceof CompositeScan) {
            viewer = com.mimero.pvus_android.view.ColorModeView.getInstance(this, false, false);
        } else {
            switch (currentMode) {
                case MODE_CODE_6:
                case MODE_CODE_7:
                    // PW frames go to the recorder only once more than 15 are buffered.
                    if (frame.data.containsKey("pw_data") && examItems.size() > 15) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                    }

                    compositeData = new CompositeScan(frame);
                    // Frames reaching this branch are not CompositeScan, so the else path runs and
                    // builds the composite from fields that persist across calls.
                    if (frame instanceof CompositeScan) {
                        compositeData = (CompositeScan) frame;
                    } else {

                        PwData pwData1 = null;

                        // imageModel and powerImage persist between calls. A colour frame is kept
                        // and reused as the image part of later PW-only frames until a power frame
                        // replaces it.
                        if (frame.data.containsKey("color_data")) {

                            imageModel = frame;
                            powerImage = null;
                        } else if (frame.data.containsKey("power_data")) {

                            powerImage = frame;
                            imageModel = null;

                        } else if (frame.data.containsKey("pw_data")) {
                            // Only a frame with neither colour nor power data contributes its PW
                            // data.
                            pwData1 = pwData;
                        }

                        if (imageModel != null) {
                            compositeData.setBModeFrame(imageModel);
                        } else if (powerImage != null) {
                            compositeData.setPowerFrame(powerImage);
                        }

                        if (pwData1 != null) {
                            compositeData.setPwData(pwData1);
                        }
                    }

                    viewer = CdViewer.getInstance2(this, false, false);
                    // a new B frame index restarts the delayed clearing of the studies
                    if (lastBIndex != bData.index) {
                        // The probe goes to Color now, and the new DelayedClearThread switches it
                        // to PW 1.5 s later unless the next B index change cancels it first.
                        ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
                        if (thread != null) {
                            thread.cancel();
                            thread = null;
                        }

                        thread = new DelayedClearThread();
                        thread.start();
                        lastBIndex = (int) bData.index;
                    }
                    break;
                default:
                    // Not-ready PW uses PwViewer and ready PW uses PwView; both hand the frame to
                    // the recorder.
                    if (pwData != null && !pwData.ready) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                        viewer = com.mimero.pvus_android.view.PwViewer.getInstance(this, false, false);
                    } else if (pwData != null) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                        viewer = com.mimero.pvus_android.view.PwView.getInstance(this, false, false);
                    } else if ((colorData != null && !colorData.ready)
                            || (powerData != null && !powerData.ready)) {

                        // A not-ready colour or power frame also becomes the remembered image
                        // part.
                        viewer = ColorViewer.obtain(this, false, false);
                        if (colorData != null && !colorData.ready) {
                            imageModel = frame;
                            powerImage = null;
                        } else if (powerData != null && !powerData.ready) {
                            powerImage = frame;
                            imageModel = null;
                        }
                    } else
                        if (colorData != null || powerData != null) {
                        // Ready colour or power data uses ColorViewer2; a plain B frame picks the
                        // enhanced viewer by its flag.
                        viewer = ColorViewer2.obtain(this, false, false);
                    } else viewer = bData.enhanced ?
                            EnhanceViewer.getInstance3(this, false, false)
                            : com.mimero.pvus_android.view.GeneralViewer.getInstance(this, false, false);
                    break;
            }
        }


        // Dual view overrides every choice above.
        if (doubleView) {
            viewer = com.mimero.pvus_android.view.DualModeView.getInstance(this);
        }
        dataManager = frame;
        if (viewer != null) {
            viewer.setHandler(uiHandler);
            com.mimero.pvus_android.view.BaseViewer.attachView(rootLayout, viewer);
            // The event is drawn as received unless the mode is 6 or 7 and a composite was built.
            if ((currentMode != MODE_CODE_6 && currentMode != MODE_CODE_7) || compositeData == null) {
                viewer.drawFrame(frameEvent);
                // re-measure the PW trace once a few more frames have been shown
                if (pwData != null && !pwData.ready && autoHideCounter >= 0) {

                    // autoHideCounter starts at 0 and counts three not-ready PW draws. On the
                    // fourth it calls updateRoi and becomes -1, which stops further calls.
                    if (autoHideCounter < 3) {
                        autoHideCounter = autoHideCounter + 1;
                    } else {
                        com.mimero.pvus_android.view.PwViewer.getInstance(null, false, false).updateRoi();
                        autoHideCounter = -1;
                    }
                }
            } else {
                // The stored event is modified in place, so redrawing this index later sees a
                // CompositeScan and takes the ColorModeView path.
                frameEvent.frame = compositeData;
                viewer.drawFrame(frameEvent);
            }
            viewer.setDrawingRegion(frameEvent.markGroup);
            // The sequence label is 1-based: index 0 of 100 shows as 1 of 100.
            viewer.setSequence(index + 1, count);
            viewer.setLargeScreen(MyApplication.isLargeScreen());
        }
        // When isSameAs says the new event differs from the previous one, the buffer is emptied
        // and the colour scan state is reset. lastFrame then holds this event for snapshots and
        // exports.
        if (lastFrame != null && !lastFrame.isSameAs(frameEvent)) {
            examItems.clear();
            ScanController.getInstance().reset();
        }
        lastFrame = frameEvent;
    }

    public static final int STATE_FROZEN = 1;
    public static final int REQUEST_CODE_10011 = 10011;
    /**
     * Deleted when request 10001 returns.
     */
    public File tempFile;
    public EditText dcmPortEdit;
    public TextView timeLabel, headerLabel;
    public View toastView;
    /** The ping-result popup (upload_success_view); loadingPopup is the ping spinner. */
    public PopupWindow toastPopup;
    public PopupWindow loadingPopup;
    public final int requestCode10001 = 10001;
    public final int requestCode10002 = 10002;
    /**
     * saveSnapshot and startRecording request storage with 10003 and 10004 as literals.
     */
    public final int requestCode10003 = 10003;
    public final int requestCode10004 = 10004;

    /**
     * When false the probe's save button saves; auto-save on freeze in onRunStateChanged requires
     * true.
     */
    public boolean autoSaveEnabled = false;

    /**
     * Bundle keys of the 10001 message: the index to draw, the recording flag passed to
     * showExamSlot, and whether to move the freeze slider. Senders use the same strings as
     * literals.
     */
    public final String imageIndexKey = "image_index";
    public final String deviceName = "open_audio";
    public final String prefKeyGain = "update_pick";

    /**
     * The frame buffer shared by both listeners, the handler, review, playback and export. It is
     * capped at defaultLevel, and the oldest frame is dropped first.
     */
    public ArrayList<FrameEvent> examItems = new ArrayList<>();
    public int currentIndex = 0;
    public List<String> menuItems = new ArrayList<String>();
    /**
     * True means the next B page click switches to B/M; each click flips it.
     */
    public boolean firstRun = true;
    public boolean isNeedleSwapped = true;
    /**
     * Blocks a second ping until the first result has been shown.
     */
    public boolean isPinging = false;

    public int colorBlueLight = Color.argb(20, 0, 0, 0xFF), colorBlueDark = Color.argb(0x21, 0, 0, 0xFF);
    public int colorGreenLight = Color.argb(0x1A, 0, 0xFF, 0), colorGreenDark = Color.argb(0x32, 0, 0xFF, 0);

    public float lastTouchValue = -1.0F;
    /**
     * Chooses admin or operator for the login confirm and dialog title.
     */
    public int loginRole = 101;
    /**
     * Last device name the watcher threads showed; they compare each new name against it.
     */
    public String statusMessage = "";
    public List<String> needleModeItems = new ArrayList<String>();
    /**
     * Names of files the probe reported. Access is guarded by synchronizing on the set itself.
     */
    public final Set<String> pendingFileNames = new HashSet<String>();
    public float touchDownX = 0.0F;
    public int sensitivity = 80;
    public float touchDownY = 0.0F;

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Only the 10001, MSG_SWIPE_FORWARD and MSG_SWIPE_BACKWARD cases break out of this
            // switch to reach the image index refresh after it; every other case returns. 10001
            // also returns early unless its update_pick flag is set.
            switch (msg.what) {
                case 10001:
                    Bundle bundle = msg.getData();
                    int index = bundle.getInt(imageIndexKey);
                    // Indexes past the end are dropped here; negative ones are dropped by
                    // showExamSlot.
                    if (index > MainActivity.getExamItems(MainActivity.this).size() - 1) return;
                    boolean black = bundle.getBoolean(deviceName);
                    MainActivity.callUpdateLayout(MainActivity.this, MainActivity.getExamItems(MainActivity.this).size(), index, black);
                    // Display state 2 marks review.
                    BaseViewer.getCurrent().setDisplayState(2);
                    boolean pick = bundle.getBoolean(prefKeyGain);
                    // Seek and full-screen redraws send false and stop here; playback sends true
                    // to also move the freeze slider.
                    if (pick == false) return;
                    break;
                case 10002:
                    // Playback ended: the display returns to the frozen state.
                    BaseViewer.getCurrent().setDisplayState(0);
                    return;
                case GeneralViewer.MSG_SWIPE_FORWARD:
                    // Swipes only work while frozen.
                    if (MainActivity.isConnected(MainActivity.this))
                        return;
                    int curIndex = MainActivity.getFrameCounter(MainActivity.this);
                    // Forward steps to the previous, older frame and stops at index 0.
                    if (curIndex > 0) {
                        MainActivity.decrementFrameCounter(MainActivity.this);
                        MainActivity.callUpdateLayout(MainActivity.this, MainActivity.getExamItems(MainActivity.this).size(),
                                MainActivity.getFrameCounter(MainActivity.this), false);
                        BaseViewer.getCurrent().setDisplayState(2);
                    }
                    break;
                case GeneralViewer.MSG_SWIPE_BACKWARD:
                    if (MainActivity.isConnected(MainActivity.this))
                        return;
                    curIndex = MainActivity.getFrameCounter(MainActivity.this);
                    // Backward steps to the next, newer frame and stops at the last one.
                    if (curIndex < MainActivity.getExamItems(MainActivity.this).size() - 1) {
                        MainActivity.incrementFrameCounter(MainActivity.this);
                        MainActivity.callUpdateLayout(MainActivity.this, MainActivity.getExamItems(MainActivity.this).size(),
                                MainActivity.getFrameCounter(MainActivity.this), false);
                        BaseViewer.getCurrent().setDisplayState(2);
                    }
                    break;
                default: {
                    switch (msg.what) {
                        case GeneralViewer.MSG_TAP_LEFT: {
                            // Taps only matter in dual view.
                            if (BaseViewer.getCurrent() != DualModeView.getInstance(null)) return;
                            if (MainActivity.isConnected(MainActivity.this)) {
                                // Switching the active side while live empties the buffer and
                                // resets the state for whichever sub-viewer is shown.
                                if (DualModeView.getInstance(null).getMode() != 0) {
                                    MainActivity.getExamItems(MainActivity.this).clear();
                                    if (DualModeView.getInstance(null).getSubViewer() instanceof ColorModeView)
                                        ScanController.getInstance().reset();
                                    if (DualModeView.getInstance(null).getSubViewer() instanceof PwView)
                                        ProbeInfo.getInstance().reset();
                                }

                            }
                            DualModeView.getInstance(null).setMode(0);
                            FreezeFragment.getInstance().updateMeasureLayout(BaseViewer.getCurrent());
                            return;
                        }
                        case GeneralViewer.MSG_TAP_RIGHT: {
                            if (BaseViewer.getCurrent() != DualModeView.getInstance(null)) return;
                            if (MainActivity.isConnected(MainActivity.this)) {
                                if (DualModeView.getInstance(null).getMode() != 1) {
                                    MainActivity.getExamItems(MainActivity.this).clear();
                                    if (DualModeView.getInstance(null).getSubViewer() instanceof ColorModeView)
                                        ScanController.getInstance().reset();
                                    if (DualModeView.getInstance(null).getSubViewer() instanceof PwView)
                                        ProbeInfo.getInstance().reset();
                                }

                            }
                            DualModeView.getInstance(null).setMode(1);
                            FreezeFragment.getInstance().updateMeasureLayout(BaseViewer.getCurrent());
                            return;
                        }
                        // Lets the screen turn off again.
                        case MSG_IDLE_TIMEOUT:
                            setKeepScreenOn(false);
                            return;
                        case 10017:
                            // Draws the newest frame with recording on; this is sent after each
                            // wireless frame.
                            MainActivity.callUpdateLayout(MainActivity.this, MainActivity.getExamItems(MainActivity.this).size(),
                                    MainActivity.getExamItems(MainActivity.this).size() - 1, true);
                            return;
                        case 10010:
                            MainActivity.callShowDate(MainActivity.this, new Date());
                            return;
                        case 10014:
                            if (MainActivity.getLoadingPopup(MainActivity.this) != null) {
                                MainActivity.getLoadingPopup(MainActivity.this).dismiss();
                                MainActivity.setLoadingPopup(MainActivity.this, null);
                            }
                            NetworkTool.PingResult pingResult = (NetworkTool.PingResult) msg.obj;
                            boolean flag = false;
                            // The ping counts as reached on exit code 0, or on any output that
                            // does not report 100% packet loss.
                            if (pingResult.exitCode == 0 || (!pingResult.output.isEmpty() && pingResult.output.indexOf("100% packet loss") == -1)) {
                                //计为ping通
                                flag = true;
                            }
                            MainActivity.setToastView(MainActivity.this, View.inflate(MainActivity.this, R.layout.upload_success_view, null));
                            MainActivity.setToastPopup(MainActivity.this, new PopupWindow(MainActivity.getToastView(MainActivity.this),
                                    (int) (200 * MyApplication.getDipUnitPx()), ViewGroup.LayoutParams.WRAP_CONTENT, true));
                            MainActivity.getToastPopup(MainActivity.this).showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                            ImageView uploadSuccessImg = (ImageView) MainActivity.getToastView(MainActivity.this).findViewById(R.id.upload_success_img);
                            TextView uploadSuccessText = (TextView) MainActivity.getToastView(MainActivity.this).findViewById(R.id.upload_success_tx);
                            String pingStr = "";
                            if (flag) {
                                uploadSuccessImg.setImageResource(R.drawable.ic_success);
                                // The summary is the text after the last "---". When there is
                                // none, lastIndexOf gives -1 and only the first two characters are
                                // dropped.
                                pingStr = pingResult.output.substring(pingResult.output.lastIndexOf("---") + 3);
                            } else {
                                uploadSuccessImg.setImageResource(R.drawable.ic_icon_failure);
                                pingStr = MainActivity.this.getResources().getString(R.string.ping_failure) + " " + pingResult.address;
                            }
                            uploadSuccessText.setText(pingStr);
                            // Another ping may start once the result is on screen.
                            isPinging = false;
                            // Close the result popup after two seconds
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    try {
                                        Thread.sleep(2000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // 10015 then closes the result popup on the UI thread.
                                    Message m = new Message();
                                    m.what = 10015;
                                    MainActivity.getUiHandler(MainActivity.this).sendMessage(m);
                                }
                            }.start();
                            return;
                        case 10015:
                            if (MainActivity.getToastPopup(MainActivity.this) != null) {
                                MainActivity.getToastPopup(MainActivity.this).dismiss();
                                MainActivity.setToastPopup(MainActivity.this, null);
                            }
                            return;
                        case 10016:
                            // The six-second fallback. If the result has already closed the
                            // spinner, the field is null and nothing happens.
                            if (MainActivity.getLoadingPopup(MainActivity.this) != null) {
                                MainActivity.getLoadingPopup(MainActivity.this).dismiss();
                                MainActivity.setLoadingPopup(MainActivity.this, null);
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
            // Reached only from the cases that break; moves the freeze slider to frameCounter.
            FreezeFragment.getInstance().seekFrame(MainActivity.getFrameCounter(MainActivity.this));
        }

    };

    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Level 45 of scale 50 gives 90 percent; an intent without a scale uses 100.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int percentage = level * 100 / scale;
                // The plug state, -1 when absent, is passed on unchanged.
                int position = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                MainActivity.getBatteryView(MainActivity.this).setPower(percentage);
                MainActivity.getBatteryView(MainActivity.this).setPlugged(position);
            }
        }
    };

    /**
     * Time of the last back press, read by onKeyDown.
     */
    public long lastBackPressTime = 0;
    public IdleTimeoutThread idleTimeoutThread = null;
    /**
     * The logged-in role stored with saved records; 101 until a login or the intent extra sets it.
     */
    public int loginMethod = 101;
    public int savedLoginMethod = 101;

    public void showProductInfo(String info){
        //注册证：粤械注准20212060226
        //产品名称：掌上彩色多普勒超声显像仪
        //产品型号：P5L、P6L、P5C、P6C
        if(info.startsWith("UL-1C")||info.startsWith("US-1C")||info.startsWith("UL-1H")){
            registrationText.setText("注册证：粤械注准20212060226");
            productNameText.setText("产品名称：掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：P5L、P6L、P5C、P6C");
        }else if(info.startsWith("SL-5C")||info.startsWith("SL-5H")||info.startsWith("SS-5C")||info.startsWith("SS-5H")||info.startsWith("SS-5HS")){
            registrationText.setText("注册证：粤械注准20212060093");
            productNameText.setText("产品名称：无线掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：H5L、H6L、H5C、H6C");
        }else if(info.startsWith("SX-1CT")||info.startsWith("SX-2CT")){
            registrationText.setText("注册证：粤械注准20212060227");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：D5CL、D6CL、D5CE、D6CE");
        }else if(info.startsWith("UX-8C")){
            registrationText.setText("注册证：粤械注准20212061136");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：D2CL、D3CL");
        }else if(info.startsWith("US-2T")){
            registrationText.setText("注册证：粤械注准20212061137");
            productNameText.setText("产品名称：腔内无线掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：P5E、P6E");
        }else if(info.startsWith("UL-1E")||info.startsWith("US-1E")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：P1L、P2L、P1C、P2C");
        }else if(info.startsWith("PA-2C")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：相控掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：P3H、P4H");
        }else if(info.startsWith("UX-8P")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            productTypeText.setText("产品型号：D1CP、D2CP、D3CP");
        } else {
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：");
            productTypeText.setText("产品型号：");
        }
    }

    public final void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10001 only cleans up the temporary file.
        if (requestCode == 10001) {
            File file = tempFile;
            if (file != null) {
                file.delete();
            }
        } else if (requestCode == 10006) {
            // Only the first positive or present extra, in this order, is acted on: channel, DICOM
            // settings, login, advanced settings, language, orientation.
            if (resultCode == RESULT_OK && data != null) {
                int channel = data.getIntExtra("channel", -1);
                int loginMethodExtra = data.getIntExtra("LOGIN_METHOD", -1);
                int dcmSetting = data.getIntExtra("DCM_SETTING", -1);
                int advanced = data.getIntExtra("advanced", -1);
                String language = data.getStringExtra("language");
                int orientation = data.getIntExtra("orientation", -1);
                if (channel > 0) {
                    Toast toast;
                    // With a probe linked, the same channel reports it is in use and a different
                    // one asks for a probe restart; either way the channel is stored.
                    if (ProbeControl.isConnected()) {
                        toast = Toast.makeText(this,
                                getString(ProbeControl.getChannel() == channel ? R.string.channel_using : R.string.restart_probe),
                                Toast.LENGTH_LONG);
                        ProbeControl.setChannel(channel);
                    } else {
                        // With no probe linked, the channel is not stored.
                        toast = Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (dcmSetting > 0) {
                    showDicomSettings();
                } else if (loginMethodExtra > 0) {
                    // Marks the login dialog as opened from the settings screen: no auto-login
                    // row, and the right password opens the change-password popup.
                    autoLoginHidden = true;
                    showLoginDialog(loginMethodExtra);
                } else if (advanced > 0) {
                    showAdvancedSettings();
                } else if (language != null) {
                    View view = View.inflate(this, R.layout.language_view, null);
                    // A focusable popup 80 dp wide, placed 50 px above the bottom centre.
                    new PopupWindow(view, (int) (MyApplication.getDipUnitPx() * 80.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true)
                            .showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    TextView languageZh = (TextView) view.findViewById(R.id.language_zh);
                    TextView languageEn = (TextView) view.findViewById(R.id.language_en);
                    // Both choices go to onClick, which restarts the app in the chosen language.
                    languageZh.setOnClickListener(this);
                    languageEn.setOnClickListener(this);
                    // Disable the option for the language already in use
                    String locale = PrefsStore.getValue(this, "locale_language");
                    if (locale.startsWith("zh")) {
                        languageZh.setAlpha(0.5F);
                        languageZh.setEnabled(false);
                    } else if (locale.startsWith("en")) {
                        languageEn.setAlpha(0.5F);
                        languageEn.setEnabled(false);
                    }
                } else if (orientation >= 0) {
                    updateOrientation(orientation);
                }
            }
        } else if (requestCode == PATIENT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The returned patient replaces the current one and is saved; its name and id go to
            // the two labels.
            AppHelper.savePatientInfo(currentPatient = (PatientInfo) data.getSerializableExtra("Patient"));
            infoLabel.setText(currentPatient.getName());
            dateLabel.setText(currentPatient.getPatientId());
        }
    }
    /**
     * True at start and after a language switch. onResume then re-applies the orientation,
     * attaches the placeholder viewer and clears the flag.
     */
    public static boolean languageChanged = true;
    /**
     * Written by the login and revise switches and saved as auto_login on confirm.
     */
    public boolean autoLogin;
    public Frame frame;
    public View examPopupView;
    public Timer timer;
    public Image3DView imageExtra;
    public PopupWindow needlePopup;
    public LinearLayout dcm2Layout;
    public ImageView fullscreenExitIcon;
    public EditText dicomTitleEdit;
    public EditText dicomNameEdit;
    public EditText dicomPortEdit;
    public EditText mwlTitleEdit;
    public PopupWindow toolsPopup;
    public int imageCount;
    public String deviceModel;
    public boolean isParseState;
    // Below 0 until the light dialog first reads the screen's brightness.
    public float lightLevel = -1;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Toast toast;
        // The login buttons open the dialog for their role.
        if (id == R.id.login_admin) {//管理员账号
            showLoginDialog(101);
        } else if (id == R.id.login_operator) {//操作员账号
            showLoginDialog(102);
        } else if (id == R.id.login_sure) {//确定
            // In change-password mode, a correct password opens the change dialog instead of
            // logging in.
            if (autoLoginHidden) {
                //修改密码的弹窗
                String revisePassword = loginPasswordEdit.getText().toString();
                PrefsStore sp = PrefsStore.getInstance(null);
                if (pendingLoginRole == 101) {
                    String userInfo = sp.getString("LOGIN_ADMIN", "");
                    // With no stored account, the press does nothing.
                    if (userInfo.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject saveObject = new JSONObject(userInfo);
                        String password = saveObject.getString("password");
                        if (revisePassword.equals(password)) {
                            showRevisePasswordDialog(pendingLoginRole);
                        } else {
                            toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String userInfo = sp.getString("LOGIN_OPERATOR", "");
                    if (userInfo.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject saveObject = new JSONObject(userInfo);
                        String password = saveObject.getString("password");
                        if (revisePassword.equals(password)) {
                            showRevisePasswordDialog(pendingLoginRole);
                        } else {
                            toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //普通的登录页面
                String loginPassword = loginPasswordEdit.getText().toString();
                PrefsStore sp = PrefsStore.getInstance(null);
                if (loginRole == 101) {
                    String userInfo = sp.getString("LOGIN_ADMIN", "");
                    if (userInfo.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject saveObject = new JSONObject(userInfo);
                        String password = saveObject.getString("password");
                        if (loginPassword.equals(password)) {
                            // The switch state is saved with the account, so the next start logs
                            // in automatically when it was on.
                            saveObject.put("auto_login", autoLogin);
                            sp.putString("LOGIN_ADMIN", saveObject.toString());
                            loginMethod = 101;
                            PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
                            // Login done: the login layout hides and the dialog closes.
                            mainLoginLayout.setVisibility(View.GONE);
                            if (loginPopup != null) {
                                loginPopup.dismiss();
                                loginPopup = null;
                            }
                        } else {
                            toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String userInfo = sp.getString("LOGIN_OPERATOR", "");
                    if (userInfo.isEmpty()) {
                        return;
                    }
                    try {
                        JSONObject saveObject = new JSONObject(userInfo);
                        String password = saveObject.getString("password");
                        if (loginPassword.equals(password)) {
                            saveObject.put("auto_login", autoLogin);
                            sp.putString("LOGIN_OPERATOR", saveObject.toString());
                            loginMethod = 102;
                            PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
                            mainLoginLayout.setVisibility(View.GONE);
                            if (loginPopup != null) {
                                loginPopup.dismiss();
                                loginPopup = null;
                            }
                        } else {
                            toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        } else if (id == R.id.login_cancel) {//取消
            if (loginPopup != null && loginPopup.isShowing()) {
                loginPopup.dismiss();
                loginPopup = null;
            }
        } else if (id == R.id.btn_db_clear) { //清除数据库
            // from 1 means clear all, and the position is then ignored.
            showClearDbDialog(0, 1);
        } else if (id == R.id.btn_db_export) { //导出数据库
            // The export runs on a background thread, and the toast shows at once, before the
            // export finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exportPaintInfos(MainActivity.this, getPaintInfoList(MainActivity.this));
                }
            }).start();
            toast = Toast.makeText(this, getResources().getString(R.string.success_complete), Toast.LENGTH_SHORT);
            toast.show();
        } else if (id == R.id.admin_sure_revise) {//管理员账号确定按钮
            if (adminPasswordEdit == null) {
                return;
            }
            String adminPassword = adminPasswordEdit.getText().toString();
            String adminConfirm = adminConfirmEdit.getText().toString();
            // Two equal entries are saved, so two empty fields store an empty password.
            if (adminConfirm.equals(adminPassword)) {
                PrefsStore sp = PrefsStore.getInstance(null);
                String userInfo = sp.getString("LOGIN_ADMIN", "");
                try {
                    JSONObject saveObject = new JSONObject(userInfo);
                    saveObject.put("password", adminPassword);
                    sp.putString("LOGIN_ADMIN", saveObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toast = Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {

                toast = Toast.makeText(this, "两次输入不一致", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (id == R.id.admin_revise_cancel) {
            if (adminPasswordEdit == null) {
                return;
            }
            adminPasswordEdit.setText("");
            adminConfirmEdit.setText("");
        } else if (id == R.id.operator_revise_sure) {
            if (newOperatorPassword == null) {
                return;
            }
            String newPassword = newOperatorPassword.getText().toString();
            String sureOperatorPassword = notesField.getText().toString();
            if (sureOperatorPassword.equals(newPassword)) {
                PrefsStore sp = PrefsStore.getInstance(null);
                String userInfo = sp.getString("LOGIN_OPERATOR", "");
                try {
                    JSONObject saveObject = new JSONObject(userInfo);
                    saveObject.put("password", newPassword);
                    sp.putString("LOGIN_OPERATOR", saveObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                toast = Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {

                toast = Toast.makeText(this, "两次输入不一致", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else if (id == R.id.operator_revise_cancel) {
            if (newOperatorPassword == null) {
                return;
            }
            newOperatorPassword.setText("");
            notesField.setText("");
        } else if (id == R.id.revise_sure) { //修改操作员或者管理员账号
            // Saves the switch for the role of the open dialog, then closes it.
            if (pendingLoginRole == 101) {
                PrefsStore sp = PrefsStore.getInstance(null);
                String userInfo = sp.getString("LOGIN_ADMIN", "");
                try {
                    JSONObject saveObject = new JSONObject(userInfo);
                    saveObject.put("auto_login", autoLogin);
                    sp.putString("LOGIN_ADMIN", saveObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                PrefsStore sp = PrefsStore.getInstance(null);
                String userInfo = sp.getString("LOGIN_OPERATOR", "");
                try {
                    JSONObject saveObject = new JSONObject(userInfo);
                    saveObject.put("auto_login", autoLogin);
                    sp.putString("LOGIN_OPERATOR", saveObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (reviseDialogPopup != null && reviseDialogPopup.isShowing()) {
                reviseDialogPopup.dismiss();
                reviseDialogPopup = null;
            }
        } else if (id == R.id.btn_double_view) {
            //状态信息页面切换成双屏
            if (!doubleView) {   //说明当前状态不是双屏模式，切换成双屏
                fullscreenFlagIcon.setBackgroundResource(R.drawable.img_one);
            } else { //单屏模式
                DualModeView.getInstance(null).exitDualMode();
                fullscreenFlagIcon.setBackgroundResource(R.drawable.img_double);
            }
            // Entering dual view only changes the icon here; showExamSlot switches to DualModeView
            // on its next draw once this flag is true.
            doubleView = !doubleView;
        } else if (id == R.id.main_full_freeze//全屏界面的上方的暂停
                || id == R.id.main_freeze) {//暂停的，全屏和不全屏界面都有的，点击之后应该切换
            // The new state comes back through onRunStateChanged or onPower.
            ProbeControl.toggleFreeze();
        } else if (id == R.id.main_screen_exit) {//退出全屏
            // MyApplication's running flag serves as the full-screen flag. This branch restores
            // every panel that the full-screen branch hid.
            MyApplication.setRunning(false);
            BaseViewer.getCurrent().infoLayout.setVisibility(View.VISIBLE);
            fullscreenIcon.setBackgroundResource(R.drawable.ic_fullscreen_black_24dp);
            gainAdjustLayout.setVisibility(View.VISIBLE);
            leftPanel2.setVisibility(View.VISIBLE);
            rightPanel.setVisibility(View.VISIBLE);
            exitFullscreenButton.setVisibility(View.GONE);
            fullscreenExitIcon.setVisibility(View.GONE);
            fullscreenFlagIcon.setVisibility(View.VISIBLE);
        } else if (id == R.id.main_setting) { //全屏/非全屏界面右上角设置按钮
            Intent settingIntent = new Intent(MainActivity.this, SettingActivity.class);
            // The extras prefill the settings screen; its reply arrives as request 10006.
            settingIntent.putExtra("channel", ProbeControl.getChannel());
            settingIntent.putExtra("is5g", ProbeControl.is5g());
            settingIntent.putExtra("information", BaseViewer.showInformation);
            settingIntent.putExtra(LOGIN_METHOD_KEY, loginMethod);
            settingIntent.putExtra("reviser_index", activeIndex);
            startActivityForResult(settingIntent, 10006);
        } else if (id == R.id.select_dicom1) { //选择dicom设备
            dicomInfoLayout.setVisibility(View.VISIBLE);
            dicomStoreLayout.setVisibility(View.GONE);
            worklistLayout.setVisibility(View.GONE);
            dicomInfoTab.setBackgroundResource(R.color.blue_light);
            dicomStoreTab.setBackground(null);
            worklistTab.setBackground(null);
            dicomInfoTab.setTextColor(getResources().getColor(R.color.white));
            dicomStoreTab.setTextColor(getResources().getColor(R.color.blue_light));
            worklistTab.setTextColor(getResources().getColor(R.color.blue_light));
        } else if (id == R.id.select_dicom2) {//选择dicom设备为服务器
            dicomInfoLayout.setVisibility(View.GONE);
            dicomStoreLayout.setVisibility(View.VISIBLE);
            worklistLayout.setVisibility(View.GONE);
            dicomInfoTab.setBackground(null);
            dicomStoreTab.setBackgroundResource(R.color.blue_light);
            worklistTab.setBackground(null);
            dicomInfoTab.setTextColor(getResources().getColor(R.color.blue_light));
            dicomStoreTab.setTextColor(getResources().getColor(R.color.white));
            worklistTab.setTextColor(getResources().getColor(R.color.blue_light));
        } else if (id == R.id.dcm2_ping) {//测试配置服务器是否联通
            // Only one ping may run at a time.
            if (isPinging) return;
            final String ipStr = storeIpEdit.getText().toString();
            if (ipStr.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.ip_null), Toast.LENGTH_LONG).show();
                return;
            }
            isPinging = true;
            loadingView = View.inflate(this, R.layout.loading_view, null);
            // Not focusable, so the screen stays usable behind the spinner.
            loadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            loadingPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            Thread pingThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    //开启线程防止卡死
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // After 6 s this closes the spinner even if the ping has not
                                // returned.
                                Thread.sleep(6000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10016;
                            getUiHandler(MainActivity.this).sendMessage(msg);
                        }
                    }).start();

                    // The ping blocks this thread; its result reaches the handler as 10014.
                    NetworkTool.PingResult result = NetworkTool.ping(ipStr);
                    Message msg = new Message();
                    msg.what = 10014;
                    msg.obj = result;
                    getUiHandler(MainActivity.this).sendMessage(msg);
                }
            };
            pingThread.start();
        } else if (id == R.id.mwl_ping) {//测试mwl是否联通
            if (isPinging) return;
            final String mwlIpStr = worklistIpEdit.getText().toString();
            if (mwlIpStr.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.ip_null), Toast.LENGTH_LONG).show();
                return;
            }
            isPinging = true;
            loadingView = View.inflate(this, R.layout.loading_view, null);
            loadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
            loadingPopup.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
            Thread mwlPingThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    //开启线程防止卡死
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(6000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10016;
                            getUiHandler(MainActivity.this).sendMessage(msg);
                        }
                    }).start();

                    NetworkTool.PingResult result = NetworkTool.ping(mwlIpStr);
                    Message msg = new Message();
                    msg.what = 10014;
                    msg.obj = result;
                    getUiHandler(MainActivity.this).sendMessage(msg);
                }
            };
            mwlPingThread.start();
        } else if (id == R.id.language_zh) {
            languageChanged = true;//置位标志
            // The new locale is applied, the activity restarts in a fresh task, and the process is
            // killed so everything reloads.
            LocaleApplier.applyLocale(this, Locale.SIMPLIFIED_CHINESE, true);
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (id == R.id.language_en) {
            languageChanged = true;
            LocaleApplier.applyLocale(this, Locale.ENGLISH, true);
            Intent intent1 = new Intent(MainActivity.this, MainActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent1);
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (id == R.id.select_work_list) {
            dicomInfoLayout.setVisibility(View.GONE);
            dicomStoreLayout.setVisibility(View.GONE);
            worklistLayout.setVisibility(View.VISIBLE);
            dicomInfoTab.setBackground(null);
            dicomStoreTab.setBackground(null);
            worklistTab.setBackgroundResource(R.color.blue_light);
            dicomInfoTab.setTextColor(getResources().getColor(R.color.blue_light));
            dicomStoreTab.setTextColor(getResources().getColor(R.color.blue_light));
            worklistTab.setTextColor(getResources().getColor(R.color.white));
        } else if (id == R.id.dcm_mwl_close) {
            if (dicomSettingsPopup != null) {
                dicomSettingsPopup.dismiss();
                dicomSettingsPopup = null;
            }
        } else if (id == R.id.mid_line) {
            ProbeControl.setMidLineShown(!ProbeControl.isMidLineShown());
        } else if (id == R.id.main_patient) { //跳转到患者信息
            Intent intent_patient = new Intent(this, PatientActivity.class);
            intent_patient.putExtra("Patient", currentPatient);
            startActivityForResult(intent_patient, PATIENT_REQUEST_CODE);
        } else if (id == R.id.fullscreen) {
            // Flips the full-screen flag and shows or hides the panels to match.
            boolean flag = !MyApplication.isRunning();
            MyApplication.setRunning(flag);
            if (flag) {
                BaseViewer.getCurrent().infoLayout.setVisibility(View.GONE);
                fullscreenIcon.setBackgroundResource(R.drawable.ic_fullscreen_exit_black_24dp);
                gainAdjustLayout.setVisibility(View.GONE);
                leftPanel2.setVisibility(View.GONE);
                rightPanel.setVisibility(View.GONE);
                exitFullscreenButton.setVisibility(View.VISIBLE);
                fullscreenExitIcon.setVisibility(View.VISIBLE);
                fullscreenFlagIcon.setVisibility(View.GONE);
            } else {
                BaseViewer.getCurrent().infoLayout.setVisibility(View.VISIBLE);
                fullscreenIcon.setBackgroundResource(R.drawable.ic_fullscreen_black_24dp);
                gainAdjustLayout.setVisibility(View.VISIBLE);
                leftPanel2.setVisibility(View.VISIBLE);
                rightPanel.setVisibility(View.VISIBLE);
                exitFullscreenButton.setVisibility(View.GONE);
                fullscreenExitIcon.setVisibility(View.GONE);
                fullscreenFlagIcon.setVisibility(View.VISIBLE);
            }
            // When frozen, the shown frame is redrawn 100 ms later through 10001, with the slider
            // left where it is, so it is drawn again after the panels change.
            if (!connected) {
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        Bundle data = new Bundle();
                        data.putInt("image_index", getFrameCounter(MainActivity.this));
                        data.putBoolean("open_audio", false);
                        data.putBoolean("update_pick", false);
                        msg.what = 10001;
                        msg.setData(data);
                        getUiHandler(MainActivity.this).sendMessage(msg);
                    }
                }.start();

            }
        } else if (id == R.id.main_light) { //修改模型亮度按钮
            final View set_light = View.inflate(this, R.layout.set_light_view, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(set_light);
            final Dialog dialog = builder.create();
            dialog.show();
            Window window = dialog.getWindow();
            window.setLayout((int) (MyApplication.getDipUnitPx() * 60.0F), LinearLayout.LayoutParams.WRAP_CONTENT);

            VerticalSeekBar seekBar = (VerticalSeekBar) set_light.findViewById(R.id.light_seekBar);
            // The first opening reads the current screen brightness; later openings show the last
            // value chosen.
            if (lightLevel < 0) {
                lightLevel = AppHelper.getScreenBrightness(this);
            }
            seekBar.setMaxCount(255f);
            seekBar.setProgress(lightLevel);

            seekBar.setOnStateChangeListener(new VerticalSeekBar.OnStateChangeListener() {
                @Override
                public void onProgressChanging(View v, float pro) {

                }

                @Override
                public void onProgressChanged(View v, float pro) {
                    // Clamped to 0..255 before being applied and stored.
                    if (pro > 255) {
                        pro = 255;
                    }
                    if (pro < 0) {
                        pro = 0;
                    }
                    AppHelper.setScreenBrightness(MainActivity.this, (int) pro);
                    setScale(MainActivity.this, pro);
                }
            });
        } else if (id == R.id.main_exam) {//检查
            examPopupView = View.inflate(this, R.layout.examination_pop, null);
            int location[] = new int[2];
            examButton.getLocationInWindow(location);
            // 40 dp per item, capped at 250 dp: 8 items would need 320 dp and get 250.
            int height = (int) (MyApplication.getDipUnitPx() * menuItems.size() * 40.0F);
            if (height > MyApplication.getDipUnitPx() * (250.0F)) {
                height = (int) (MyApplication.getDipUnitPx() * (250.0F));
            }
            // Large screens get 1.5 times the button width, centred by shifting left a quarter
            // width; others get twice the width, shifted left by half.
            if (MyApplication.isLargeScreen()) {
                menuPopup = new PopupWindow(examPopupView, (int) (examButton.getWidth() * 1.5F), height, true);
                menuPopup.showAtLocation(examButton, Gravity.TOP | Gravity.LEFT,
                        (int) (location[0] - examButton.getWidth() * 0.25F),
                        location[1] + examButton.getHeight());
            } else {
                menuPopup = new PopupWindow(examPopupView, (int) (examButton.getWidth() * 2.0F), height, true);
                menuPopup.showAtLocation(examButton, Gravity.TOP | Gravity.LEFT,
                        (int) (location[0] - examButton.getWidth() * 0.5F),
                        location[1] + examButton.getHeight());
            }
            // Any touch reaching the popup's root closes it.
            examPopupView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getMenuPopup(MainActivity.this) != null && getMenuPopup(MainActivity.this).isShowing()) {
                        getMenuPopup(MainActivity.this).dismiss();
                        setMenuPopup(MainActivity.this, null);
                    }
                    return false;
                }
            });

            //设置适配器
            ListView lv = (ListView) examPopupView.findViewById(R.id.examinations_lv);
            lv.setAdapter(examAdapter);
            //为listview添加点击事件
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int son, long l) {

                    String oldStudy = ConfigStore.getInstance(null).getExamTypeName(ProbeControl.getExamIndex());
                    String tag = (String) getMenuItems(MainActivity.this).get(son);
                    // The preset is applied before the label and the refresh.
                    callShowMessage(MainActivity.this, tag);
                    int resId = MainActivity.this.getResources()
                            .getIdentifier(tag, "string", MainActivity.this.getPackageName());
                    String newStudy = MainActivity.this.getResources().getString(resId);
                    getConfirmButton(MainActivity.this).setText(newStudy);

                    if (!BaseViewer.showInformation) {
                        getViewer(MainActivity.this).refresh(true, false);
                    }
                    // Switching into or out of "cardiac" empties the buffer; other switches keep
                    // it.
                    if (oldStudy.equals("cardiac")) {
                        if (!tag.equals("cardiac")) {
                            getExamItems(MainActivity.this).clear();
                        }
                    } else {
                        if (tag.equals("cardiac")) {
                            getExamItems(MainActivity.this).clear();
                        }
                    }
                    getMenuPopup(MainActivity.this).dismiss();
                    setMenuPopup(MainActivity.this, null);
                }
            });
        } else if (id == R.id.needle_enable_lay) {//开启穿刺
            // Toggles needle mode and shows or hides its options.
            boolean flag1 = !ProbeControl.isNeedleEnabled();
            ProbeControl.setNeedleEnabled(flag1);
            if (flag1) {
                needleLayout.setVisibility(View.VISIBLE);
                needleEnableLayout.setAlpha(1f);
            } else {
                needleLayout.setVisibility(View.INVISIBLE);
                needleEnableLayout.setAlpha(0.5f);
            }
        } else if (id == R.id.needle_mode) {//切换穿刺
            View needleView = View.inflate(this, R.layout.examination_pop, null);
            needlePopup = new PopupWindow(needleView, (int) (MyApplication.getDipUnitPx() * 250.0F),
                    (int) (MyApplication.getDipUnitPx() * 200.0F), true);

            int position[] = new int[2];
            needleLayout.getLocationInWindow(position);
            // Centred over needleLayout and placed just above it: x = left + (layout width − popup
            // width) / 2, y = top − popup height.
            needlePopup.showAtLocation(needleLayout, Gravity.NO_GRAVITY,
                    position[0] + (needleLayout.getWidth() - needlePopup.getWidth()) / 2,
                    position[1] - needlePopup.getHeight());

            //设置适配器
            ListView lv2 = (ListView) needleView.findViewById(R.id.examinations_lv);
            lv2.setAdapter(connectionInfo);
            lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int son, long l) {
                    String name = (String) getSelectedNames(MainActivity.this).get(son);
                    Needle.setNeedleType(NeedleType.fromName(name));
                    int resId = MainActivity.this.getResources()
                            .getIdentifier(name, "string", MainActivity.this.getPackageName());
                    String text = MainActivity.this.getResources().getString(resId);

                    getCounterText(MainActivity.this).setText(text);
                    if (getExportPopup(MainActivity.this) != null) {
                        // The popup closes, but the field keeps its reference.
                        getExportPopup(MainActivity.this).dismiss();
                    }
                }
            });
        } else if (id == R.id.cal_magnetic) {//磁定位校准
            View needleCalibration = View.inflate(this, R.layout.maggetic_view, null);
            AlertDialog.Builder calBuilder = new AlertDialog.Builder(this);
            calBuilder.setView(needleCalibration);
            final Dialog calibrationDialog = calBuilder.create();
            calibrationDialog.show();
            calibrationDialog.setCancelable(false);
            Window calWindow = calibrationDialog.getWindow();
            calWindow.setLayout((int) (MyApplication.getDipUnitPx() * 150.0F), (int) (MyApplication.getDipUnitPx() * 120.0F));
            // the probe is asked for its sensors' reading (the magnetic read goes with the next heartbeat)
            ProbeControl.setMagneticRead(true);
            // The callback's work is posted with runOnUiThread, which is how it reaches the
            // dialogs; the success dialog closes after 500 ms.
            Needle.calibrate(new Needle.CalibrationCallback() {

                @Override
                public void onCalibrated() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (calibrationDialog != null) {
                                calibrationDialog.dismiss();
                            }
                            View successView = View.inflate(MainActivity.this, R.layout.maggetic_cal_success_view, null);
                            AlertDialog.Builder successDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                            successDialogBuilder.setView(successView);
                            final Dialog successDialog = successDialogBuilder.create();
                            successDialog.show();
                            Window successWindow = successDialog.getWindow();
                            successWindow.setLayout((int) (MyApplication.getDipUnitPx() * 150.0F), (int) (MyApplication.getDipUnitPx() * 120.0F));
                            getUiHandler(MainActivity.this).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    successDialog.dismiss();
                                }
                            }, 500L);
                        }
                    });
                }
            });
            // If the probe is frozen, it is toggled to live after the calibration starts.
            if (connected) return;
            ProbeControl.toggleFreeze();
        } else if (id == R.id.enh_needle) {
            wifi.probe.SettingTypes.AngleSetting setting = (wifi.probe.SettingTypes.AngleSetting)
                    device.lookupNode(wifi.probe.ConfigNode.ImageFeature.BIOPSY_ENHANCE.toString());
            // Toggles the biopsy setting with fixed values of 20 and 5; device must be set.
            setting.setExposure(!setting.isEnabled(), 20.0f, 5.0f);
        } else if (id == R.id.b_mode || id == R.id.b_mode_0 || id == R.id.b_mode_1) {
            // 在B模式与M模式之间切换
            Bitmap bitmap;
            DeviceLinkManager.getInstance(null);
            // The first click switches to B/M and the next back to B, alternating from then on.
            if (firstRun) {
                ProbeControl.setImageMode(ProbeControl.ImageMode.BM);
                MainTabFragment.switchFragment(BModeFragment.getInstance());
                scrollView.fullScroll(View.FOCUS_DOWN);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m_image);
                currentMode = 2;
                bModeLayout.setVisibility(View.VISIBLE);
            } else {
                ProbeControl.setImageMode(ProbeControl.ImageMode.B);
                MainTabFragment.switchFragment(BModeFragment.getInstance());
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.b_image);
                currentMode = 1;
                bModeLayout.setVisibility(View.GONE);
            }

            if (MainTabFragment.getCurrentFragment() != MainTabFragment.getCurrentFragment()) {
                MainTabFragment.switchFragment(BModeFragment.getInstance());
            }

            // Both B thumbnails show the new mode's picture.
            page1.setImageBitmap(bitmap);
            page2.setImageBitmap(bitmap);

            firstRun = !firstRun;
        }
    }
    public static final int FRAME_RATE_MODE = 2;

    public Frame currentFrame;
    public PopupWindow ipPopup;
    public Image3DView img;
    public ImageButton backButton2;
    public TextView dcm1TitleText;
    public TextView dcm2TitleText;
    public EditText patientNameEdit;
    public EditText sexEdit;
    public boolean awaitingColorData;
    public long lastUpdateTimestamp;
    public int frameGap;
    public List<String> tagList;
    public int keyIndex;
    public int pendingIndex;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AppInitializer(this);
        // Full screen is set before the layout is inflated.
        applyFullScreen(true);
        // These first calls pass the activity; later code reaches the same objects with
        // getInstance(null).
        PaintInfoDao.getInstance(this);
        SentRecordStore.getInstance(this);
        AppContextHolder.getInstance(this);

        // The saved orientation picks the layout; 2 uses the vertical layout with dual view off.
        doubleViewState = PrefsStore.getInstance(this).getInt("Orientation", 0);
        if (doubleViewState == 2) {
            setContentView(R.layout.activity_main_vertical);
            doubleView = false;
        } else {
            setContentView(R.layout.activity_main);
        }

        // Login setup runs before the main views, and defaultLevel is read after both.
        initLoginViews();
        initViews();
        // The buffer cap comes from IMAGE_COUNT_MAX, 100 if it is unset.
        defaultLevel = PrefsStore.getInstance(null).getInt("IMAGE_COUNT_MAX", 100);

        // Refreshes the controls 30 ms later, after the views above are in place.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.callRefreshView(MainActivity.this);
            }
        }, 30L);

        probeListener = new ProbeListener();
        connectionListener = new ConnectionListener();
        // the probe links start once both listeners exist
        initDeviceConnections();

        // Clears the buffer on a background thread while holding LOCK.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MainActivity.getLock()) {
                    MainActivity.resetSession(MainActivity.this);
                }
            }
        }).start();

        applyNavigationBarColor();
        // Full brightness at start; the light dialog can change it later.
        AppHelper.setScreenBrightness(this, 255);

        // The location check runs off the UI thread after a 5 ms pause.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                AppHelper.checkLocationPermission(MainActivity.this);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown holds LOCK, so it does not interleave with other work synchronized on that
        // lock. The session is stopped before the link is disconnected and released, and the
        // printer listener is removed before the printer disconnects.
        synchronized (LOCK) {
            // Must follow the registration in initViews, since unregistering an unknown receiver
            // throws.
            unregisterEventReceiver();
            PatientProvider.getInstance(null).setPaused(false);
            AppContextHolder.getInstance(null).stop();
            AppContextHolder.getInstance(null).release();
            if (DeviceLinkManager.getInstance(null) != null) {
                if (DeviceLinkManager.getInstance(null).getSession() != null) {
                    DeviceLinkManager.getInstance(null).getSession().close();
                }
                DeviceLinkManager.getInstance(null).stop();
                DeviceLinkManager.getInstance(null).release();
            }
            if (PrinterManager.getInstance(null) != null) {
                PrinterManager.getInstance(null).removeListener(connectionListener);
                PrinterManager.getInstance(null).stop();
                PrinterManager.getInstance(null).release();
            }
            PaintInfoDao.getInstance(null).close();
            SentRecordStore.getInstance(null).close();
            MainTabFragment.removeAllFragments(this);
            FreezeFragment.getInstance().clearInstance();
            BModeFragment.getInstance().resetInstance();
            ColorexFragment.getInstance().clearInstance();
            PwexFragment.getInstance().clearInstance();
            rootLayout.removeAllViews();
            // File names still pending upload are handed to ProbeControl.removeFiles.
            if (pendingFileNames.size() > 0) {
                ProbeControl.removeFiles(pendingFileNames);
            }
            stopRefreshTimer();
            if (ipWatcherThread != null) {
                ipWatcherThread.requestStop();
            }
        }
    }

    // 一秒内连按两次返回键则退到后台
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 1000 ms moves the task back. The timestamp is then set to now
            // anyway, so a third quick press moves it back again.
            if ((System.currentTimeMillis() - lastBackPressTime) < 1000) {
                moveTaskToBack(false);
                lastBackPressTime = 0;
            } else {
                Toast.makeText(this, getResources().getString(R.string.again_exit), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
            // Returning true keeps the default back handling from finishing the activity.
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume because the settings screen can change it.
        doubleViewState = PrefsStore.getInstance(this).getInt("Orientation", 0);
        // The orientation is applied only on the first resume and after a language switch.
        if (languageChanged) {
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
            if (doubleViewState == 2) {
                // A change is requested only when the orientation differs, since requesting one
                // can recreate the activity.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                doubleView = false;
            } else if (doubleViewState == 1) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            } else {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }

            languageChanged = false;
            // A placeholder viewer fills the emptied image area until a frame arrives.
            BaseViewer.attachView(rootLayout, NullViewer.create(this));
        }
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A return to the screen starts without the preview still or the video view.
        if (cacheFile != null) {
            cacheFile.delete();
        }
        previewImage.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * 探头数据与状态回调
     */
    public class ProbeListener extends BaseTask {

        public ProbeListener() {
        }

        @Override
        public void onFrame(Frame frameModel) {
            super.onFrame(frameModel);
            Profile scanProfile = DeviceLinkManager.getInstance(null).getProfile();
            // For these presets in PW, a frame that arrives while flow is active in display mode 3
            // only refreshes the session and is dropped.
            if (scanProfile.presetName.startsWith("KW-1C ") || scanProfile.presetName.startsWith("SW-1C ") || (scanProfile.presetName.startsWith("UX-8C ") && ProbeControl.getMode() == ProbeControl.ScanMode.PW)) {
                ImageMode op = DeviceLinkManager.getInstance(null).getSession();
                if (op.isFlowActive() && op.getDisplayMode() == 3) {
                    op.refresh();
                    return;
                }
            }

            // A frame means the probe is live.
            MainActivity.setConnected(MainActivity.this, true);
            FrameEvent frameEvent = new FrameEvent(frameModel);
            MainActivity.getExamItems(MainActivity.this).add(frameEvent);
            // The frame list is capped at defaultLevel entries and drops the oldest first. With
            // the default of 100, the 101st frame evicts index 0, so only the newest 100 are kept.
            // frameCounter is then the index of the newest frame.
            if (MainActivity.getExamItems(MainActivity.this).size() > MainActivity.defaultLevel) {
                MainActivity.getExamItems(MainActivity.this).remove(0);
            }

            MainActivity activity = MainActivity.this;
            // Set after the cap, so it points at the newest frame.
            MainActivity.setFrameCounter(activity, MainActivity.getExamItems(activity).size() - 1);

            // A colour frame restarts the PW zeroing count.
            if (frameModel.data.containsKey("color_data")) {
                MainActivity.setPendingIndex(MainActivity.this, 0);
                MainActivity.this.awaitingColorData = true;
            }

            if (frameModel.data.containsKey("pw_data")) {
                PwData pwData = (PwData) frameModel.data.get("pw_data");
                ProbeInfo.getInstance().update(pwData.level);
                MainActivity colorActivity = MainActivity.this;
                if (colorActivity.awaitingColorData) {
                    // 彩色数据到达后的前15帧PW数据清零
                    if (MainActivity.getPendingIndex(colorActivity) < 15) {
                        // Zero-filled arrays of the same length silence the spectrum and audio.
                        // After 15 such frames, the next PW frame empties the buffer, resets
                        // ProbeInfo and ends the zeroing.
                        pwData.spectrumData = new byte[pwData.spectrumData.length];
                        pwData.audioData = new byte[pwData.audioData.length];
                        MainActivity.incrementPendingIndex(MainActivity.this);
                    } else {
                        MainActivity.getExamItems(MainActivity.this).clear();
                        ProbeInfo.getInstance().reset();
                        MainActivity.this.awaitingColorData = false;
                    }
                }
                // The processed spectrum is kept with the event for drawing.
                frameEvent.spectrum = ProbeInfo.getInstance().process(pwData.spectrumData);
            }

            MainActivity layoutActivity = MainActivity.this;
            // Draws the newest frame with recording on. If the buffer was just emptied, the index
            // is -1 and showExamSlot returns at once.
            MainActivity.callUpdateLayout(layoutActivity, MainActivity.getExamItems(layoutActivity).size(),
                    MainActivity.getExamItems(MainActivity.this).size() - 1, true);
            BaseViewer.getCurrent().setDisplayState(1);
        }

        @Override
        public void onConnectionChanged(boolean z) {
            super.onConnectionChanged(z);
            // z is the link state, and the freeze buttons follow it.
            MainActivity.setScanning(MainActivity.this, z);
            ProbeControl.setConnected(z);
            // Link lost: the provider pauses, the link stops, the device is marked inactive and
            // the mode goes back to B.
            if (!z) {
                PatientProvider.getInstance(null).setPaused(true);
                DeviceLinkManager.getInstance(null).stop();
                ProbeControl.setDeviceActive(false);
                MainActivity.setCurrentMode(1);
            }
            // Runs either way: the link is unpaused, the PW processor reset, the frozen flag
            // cleared and the needle panels hidden.
            DeviceLinkManager.getInstance(null).setPaused(false);
            ProbeInfo.getInstance().reset();
            ProbeControl.setFrozen(false);

            MainActivity.getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.getFrameContainer(MainActivity.this).setAlpha(0.5f);
            MainActivity.getFrameContainer(MainActivity.this).setVisibility(View.GONE);
            if (z) {
                Profile ap = DeviceLinkManager.getInstance(null).getProfile();
                DeviceLinkManager.getInstance(null).getSession();
                // SL-2C probes configure ProbeInfo with 16 and 8; all others with 8 and 4.
                if (ap.getCode().startsWith("SL-2C")) {
                    ProbeInfo.getInstance().configure(16, 8);
                } else {
                    ProbeInfo.getInstance().configure(8, 4);
                }

                MainActivity.getInfoText(MainActivity.this).setText(ap.presetName);
                String presets = ConfigStore.getInstance(null).getPresetName(ap.getCode());
                List<String> tagArray = ConfigStore.getInstance(null).getExamItems(ap.getCode());
                // Without an exam list or a preset, the exam button hides.
                if ((tagArray == null) || (presets == null)) {
                    MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                    MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                } else {
                    MainActivity.getMenuItems(MainActivity.this).clear();//来了；先清空再赋值，然后去通知SeekBar获取最新值
                    MainActivity.getMenuItems(MainActivity.this).addAll(tagArray);
                    MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();

                    MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                    MainActivity.getConfirmButton(MainActivity.this).setEnabled(true);
                    int lineCode = MainActivity.this.getResources().getIdentifier(presets, "string", MainActivity.this.getPackageName());
                    String tagValue = MainActivity.this.getResources().getString(lineCode);

                    MainActivity.getConfirmButton(MainActivity.this).setText(tagValue);
                    // The stored preset is applied at once, so the probe and panels match the
                    // button's label.
                    MainActivity.callShowMessage(MainActivity.this, presets);
                }

                if (ap.isDualMode()) {
                    BaseViewer.setDualSupported(true);
                } else {
                    BaseViewer.setDualSupported(false);
                }

                // Probes that are neither volume nor curve use the single B thumbnail.
                if (!ap.isVolume() && !ap.isCurveEnabled()) {
                    MainActivity.getImageSwitchView(MainActivity.this).setVisibility(View.GONE);
                    MainActivity.getPage7(MainActivity.this).setVisibility(View.VISIBLE);
                } else {
                    MainActivity.getImageSwitchView(MainActivity.this).setVisibility(View.VISIBLE);
                    MainActivity.getPage7(MainActivity.this).setVisibility(View.GONE);
                }

                String probeCode = ap.getCode();
                // Strips "_PA" and everything after it, so "X_PA1" becomes "X".
                ProbeControl.setBaseModelId(probeCode.contains("_PA") ? probeCode.substring(0, probeCode.indexOf("_PA")) : probeCode);
            } else {
                MainActivity.setConnected(MainActivity.this, false);
                MainActivity.getInfoText(MainActivity.this).setText("");
                if (MainActivity.getViewer(MainActivity.this) != null) {
                    MainActivity.getViewer(MainActivity.this).setDisplayState(0);
                }
                MainActivity.getMenuItems(MainActivity.this).clear();
                MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();
                MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);

                ProbeControl.setBaseModelId("");
                MainActivity.getPage5(MainActivity.this).setImageResource(R.drawable.d_image);
                MainActivity.getPage6(MainActivity.this).setImageResource(R.drawable.d_image);
                MainActivity.getImageSwitchView(MainActivity.this).reset();
                MainTabFragment.setEnabledState(false);
                MainActivity.getBottomPanel(MainActivity.this).setVisibility(View.GONE);
            }
            // The control states are recomputed once the link change is handled.
            MainActivity.callRefreshView(MainActivity.this);
        }

        @Override
        public void onProfileChanged(Profile profile) {
            super.onProfileChanged(profile);
        }

        @Override
        public void onRunStateChanged(boolean running) {
            super.onRunStateChanged(running);
            // While recording, a return to live is turned back into a freeze, so the buffer stays
            // as the export reads it.
            if (MainActivity.isRecording(MainActivity.this) && running) {
                ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                if (session.isRunning()) {
                    session.freeze();
                }
                return;
            }
            MainActivity activity = MainActivity.this;
            if (running) {
                // Going live empties the buffer, keeps the screen on, stops the idle countdown and
                // restarts the clock.
                MainActivity.getExamItems(activity).clear();
                MainActivity.this.setKeepScreenOn(true);
                MainActivity.this.setTimerRunning(false);
                startRefreshTimer();
                MainActivity.setPrimaryFrame(MainActivity.this, null);
                MainActivity.setSecondaryFrame(MainActivity.this, null);
                MainActivity.getIconImage(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getToolPanel(MainActivity.this).setVisibility(View.VISIBLE);
                BaseViewer.getCurrent().setDisplayState(1);
                MainActivity.getExamItems(MainActivity.this).clear();
                if (BaseViewer.getCurrent() instanceof ColorViewer) {
                    ScanController.getInstance().reset();
                }
                if (BaseViewer.getCurrent() instanceof PwView
                        || BaseViewer.getCurrent() instanceof PwViewer) {
                    ProbeInfo.getInstance().reset();
                }
                Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                // For curve-enabled probes in mode 6, the session selects mode 5, and a new
                // DelayedClearThread switches to PW 1.5 s later.
                if (profile.isCurveEnabled()) {
                    ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                    if (MainActivity.getCurrentMode() == 6) {
                        session.selectMode(5);
                        if (MainActivity.getClearTimer(MainActivity.this) != null) {
                            MainActivity.getClearTimer(MainActivity.this).cancel();
                            MainActivity.setClearTimer(MainActivity.this, null);
                        }
                        MainActivity.setClearTimer(MainActivity.this, new DelayedClearThread());
                        MainActivity.getClearTimer(MainActivity.this).start();
                    }
                }
            } else {
                // Freezing starts the 15-minute idle countdown.
                activity.setTimerRunning(true);
                Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                ConfigStore.getInstance(null).getPresetName(profile.getCode());
                ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                if (profile.isCurveEnabled()) {
                    // A PW marker is added only in scan mode 7 with flow enabled for this preset
                    // prefix, to the active viewer or to the dual view's sub-viewer.
                    if (session.getScanMode() == 7 && ConfigStore.getInstance(null).isFlowEnabled()
                            && profile.presetName.startsWith("UL-1E ")) {
                        PwMarkSet marker = new PwMarkSet();
                        if (BaseViewer.getCurrent().isActive()) {
                            if (BaseViewer.getCurrent() instanceof CdViewer
                                    || BaseViewer.getCurrent() instanceof PwViewer
                                    || BaseViewer.getCurrent() instanceof PwView) {
                                MainActivity.getViewer(MainActivity.this).addAnnotation(marker);
                            } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                                ((DualModeView) MainActivity.getViewer(MainActivity.this)).getSubViewer().addAnnotation(marker);
                            }
                        }
                    }
                }
                MainActivity.getIconImage(MainActivity.this).setVisibility(View.INVISIBLE);
                MainActivity.getToolPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                BaseViewer.getCurrent().setDisplayState(0);
            }
            FreezeFragment.getInstance().setMeasureCount(MainActivity.getExamItems(MainActivity.this).size());
            MainTabFragment.setHidden(ProbeControl.isPanelVisible()
                    || ProbeControl.getProbeName().startsWith("KX-1CTB")
                    || ProbeControl.getProbeName().startsWith("UX-1CTB "));
            if (ProbeControl.isObstetricMode()) {
                ImageMode op = DeviceLinkManager.getInstance(null).getSession();
                if (op != null) {
                    MainTabFragment.setReady(op.isFlowActive());
                }
            }
            // The panels lock while the buffer holds frames.
            MainTabFragment.setLocked(MainActivity.getExamItems(MainActivity.this).size() > 0);
            MainTabFragment.setEnabledState(running);
            // 冻结时自动保存，两次保存至少间隔5秒
            if (MainActivity.isAutoSaveEnabled(MainActivity.this) && !running
                    && System.currentTimeMillis() - MainActivity.getLastAutoSaveTime(MainActivity.this) > 5000L
                    && MainActivity.getExamItems(MainActivity.this).size() > 10) {
                // Auto-save runs only when enabled, frozen, more than 5 s after the last save and
                // with more than 10 frames. ProbeControl then decides separately whether to save
                // an image and a cine.
                if (ProbeControl.isAutoSaveImage()) {
                    MainActivity.callSaveSnapshot(MainActivity.this);
                }
                if (!MainActivity.isRecording(MainActivity.this) && ProbeControl.isAutoSaveCine()) {
                    MainActivity.callStartRecording(MainActivity.this);
                    FreezeFragment.setControlsEnabled(false);
                }
                MainActivity.setLastAutoSaveTime(MainActivity.this, System.currentTimeMillis());
            }
            // connected follows the run state, so it means live, not merely linked.
            MainActivity.setConnected(MainActivity.this, running);
            MainActivity.callRefreshView(MainActivity.this);
        }

        @Override
        public void onStatusChanged(int status) {
            super.onStatusChanged(status);
        }

        @Override
        public void onMessage(String message) {
            super.onMessage(message);
        }

        @Override
        public void onButtonMessage(String message) {
            super.onButtonMessage(message);
            // The probe's save button works only when auto-save is off, nothing is busy or
            // recording, and at least 10 frames are buffered.
            if (!MainActivity.isAutoSaveEnabled(MainActivity.this)) {
                MainActivity activity = MainActivity.this;
                if (!activity.isBusy && !MainActivity.isRecording(activity)
                        && MainActivity.getExamItems(MainActivity.this).size() >= 10) {
                    try {
                        // Expects JSON whose SAVE_BUTTON is "CLICKED". A message without that key
                        // throws JSONException, which is caught.
                        if (new JSONObject(message).getString("SAVE_BUTTON").equals("CLICKED")) {
                            MainActivity.callSaveSnapshot(MainActivity.this);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onProbeInfoChanged() {
            super.onProbeInfoChanged();
            Profile scanProfile = DeviceLinkManager.getInstance(null).getProfile();
            // With no profile, the probe label is cleared.
            if (scanProfile == null) {
                MainActivity.getInfoText(MainActivity.this).setText("");
            } else {
                String probePrefix = scanProfile.getCode();
                ProbeControl.setBaseModelId(probePrefix.contains("_PA") ? probePrefix.substring(0, probePrefix.indexOf("_PA")) : probePrefix);
                MainActivity.getInfoText(MainActivity.this).setText(scanProfile.presetName);
                MainActivity.callRefreshView(MainActivity.this);

                // For these model prefixes, the exam list is left as it is.
                if (!scanProfile.presetName.startsWith("KX-1CT") && !scanProfile.presetName.startsWith("UX-1C")) {
                    String presets = ConfigStore.getInstance(null).getPresetName(scanProfile.getCode());
                    List<String> tagArray = ConfigStore.getInstance(null).getExamItems(scanProfile.getCode());
                    if ((tagArray == null) || (presets == null)) {
                        MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                        MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                    } else {
                        MainActivity.getMenuItems(MainActivity.this).clear();//来了；先清空再赋值，然后去通知SeekBar获取最新值
                        MainActivity.getMenuItems(MainActivity.this).addAll(tagArray);
                        MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();

                        MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                        MainActivity.getConfirmButton(MainActivity.this).setEnabled(true);
                        int lineCode = MainActivity.this.getResources().getIdentifier(presets, "string", MainActivity.this.getPackageName());
                        String tagValue = MainActivity.this.getResources().getString(lineCode);

                        MainActivity.getConfirmButton(MainActivity.this).setText(tagValue);
                        MainActivity.callShowMessage(MainActivity.this, presets);
                    }
                }
            }
        }
    }

    public int MSG_CHANGE_MODE;
    /**
     * Set by showRevisePasswordDialog and sent to the settings screen as reviser_index.
     */
    public int activeIndex;


    public TextView versionText;
    public ImageButton recordButton;

    public View ipPopupView,displayView,loadingView,loginView;
    public PopupWindow dcmMwlPopup,infoPopup;
    public EditText frameRateField, depthField, ageField, commentField;
    public LinearLayout dcm1Layout,headerLayout,bottomBar;
    public EditText dcm1ServiceEdit, dcm2IpEdit, mwlIpEdit;
    public TextView frameCountLabel,dicomTab1,dicomTab2;

    public int currentFrameRate;
    public int modeIndex, pageIndex;
    public boolean pendingRefresh;

		public class ConnectionListener implements PrinterManager .PrinterListener {

        public ConnectionListener() {}

        @Override
        public void onNotice(Map<String, Object> data) {
            // The calibration payload's first 4 bytes are skipped: 36 bytes pass 32 on. A missing
            // payload or one shorter than 4 bytes is ignored.
            byte[] rawData = (byte[]) data.get(ParamKey.MAGNETIC_CALIBRATION.toString());
            if (rawData == null || rawData.length < 4) {
                return;
            }
            byte[] trimmed = new byte[rawData.length - 4];
            System.arraycopy(rawData, 4, trimmed, 0, trimmed.length);
            Needle.i0(trimmed);
        }

        @Override
        public void onDevices(List<String> capabilities) {
            // ProbeControl sees every report first.
            ProbeControl.updateParams(capabilities);

            // A transducer report sets the base model id and reloads the exam list on the UI
            // thread.
            if (capabilities.contains(ParamKey.TRANSDUCER.toString())) {
                String modelID = ProbeControl.getModelId();
                if (modelID.contains("_PA")) {
                    modelID = modelID.substring(0, modelID.indexOf("_PA"));
                }
                ProbeControl.setBaseModelId(modelID);
                final String baseModelID = modelID;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callRefreshView(MainActivity.this);
                        String itemTag = ConfigStore.getInstance(null).getPresetName(baseModelID);
                        List<String> menuItems = ConfigStore.getInstance(null).getExamItems(baseModelID);
                        if (menuItems != null && itemTag != null) {
                            getMenuItems(MainActivity.this).clear();
                            getMenuItems(MainActivity.this).addAll(menuItems);
                            getScanner(MainActivity.this).notifyDataSetChanged();
                            getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                            getConfirmButton(MainActivity.this).setEnabled(true);
                            int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                            String labelText = getResources().getString(resId);
                            getConfirmButton(MainActivity.this).setText(labelText);
                            callShowMessage(MainActivity.this,itemTag);

                        } else {
                            getConfirmButton(MainActivity.this).setEnabled(false);
                            getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            // The list needs at least one entry. A first entry of exactly "live", "mode" or
            // "pw_focus" ends here; any other first entry is kept as a file name for the upload
            // timer.
            String mode = capabilities.get(0);
            if (mode.equals("live") || mode.equals("mode") || mode.equals("pw_focus")) {
                return;
            }

            // Added under the set's own lock, the same one the upload timer holds.
            synchronized (getPendingFileNames(MainActivity.this)) {
                getPendingFileNames(MainActivity.this).add(capabilities.get(0));
            }
        }

        @Override
        public void onRawImage(Frame frameData) {
            // Needle data in "miscs" updates the overlay on this callback's thread before the
            // frame is stored.
            Map miscData = (Map) frameData.data.get("miscs");
            if (miscData != null && miscData.containsKey("needle_data")) {
                byte[] needleInfo = (byte[]) miscData.get("needle_data");
                callHandleData(MainActivity.this,needleInfo);
            }

            setConnected(MainActivity.this,true);
            FrameEvent wrappedFrame = new FrameEvent(frameData);
            // The buffer is changed on the UI thread, like the handler that reads it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getExamItems(MainActivity.this).add(wrappedFrame);
                    if (getExamItems(MainActivity.this).size() > defaultLevel) {
                        getExamItems(MainActivity.this).remove(0);
                    }
                    setFrameCounter(MainActivity.this,getExamItems(MainActivity.this).size() - 1);
                }
            });

            // Same colour/PW zeroing as ProbeListener.onFrame, except that ProbeInfo is updated
            // from the PW scale rather than the level.
            if (frameData.data.containsKey("color_data")) {
                setPendingIndex(MainActivity.this,0);
                awaitingColorData = true;
            }

            if (frameData.data.containsKey("pw_data")) {
                PwData pwInfo = (PwData) frameData.data.get("pw_data");
                ProbeInfo.getInstance().update(pwInfo.scale);

                if (awaitingColorData) {
                    if (getPendingIndex(MainActivity.this) < 15) {
                        // The arrays are replaced before the draw message is sent, so the drawn
                        // frame is the zeroed one.
                        pwInfo.spectrumData = new byte[pwInfo.spectrumData.length];
                        pwInfo.audioData = new byte[pwInfo.audioData.length];
                        incrementPendingIndex(MainActivity.this);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getExamItems(MainActivity.this).clear();
                            }
                        });
                        ProbeInfo.getInstance().reset();
                        awaitingColorData = false;
                    }
                }
                wrappedFrame.spectrum = ProbeInfo.getInstance().process(pwInfo.spectrumData);
            }

            // The message is queued after the posted add, and both run in order on the main
            // looper, so the add is done by the time 10017 draws the newest frame.
            Message uiMessage = getUiHandler(MainActivity.this).obtainMessage();
            uiMessage.what = 10017;
            getUiHandler(MainActivity.this).sendMessage(uiMessage);
        }

        @Override
        public void onConnectionState(boolean isConnected, BaseDevice device) {
            // The freeze buttons follow the link state.
            setScanning(MainActivity.this,isConnected);
            if (!isConnected) {
                PatientProvider.getInstance(null).setDirty(true);
                ProbeControl.setDeviceActive(false);
                setCurrentMode(1);
            } else {
                // The device is kept for the needle and biopsy code.
                setDevice(MainActivity.this, device);
                ProbeControl.setDevice(device);
            }

            ProbeControl.setConnected(isConnected);
            // Polling for probes stops either way once a state arrives.
            PrinterManager.getInstance(null).stopPolling();

            ProbeInfo.getInstance().reset();
            // Wireless probes all use 8 and 4.
            ProbeInfo.getInstance().configure(8,4);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        // A device with no descriptor shows no name and no needle controls.
                        Descriptor state = device.getState();
                        if (state == null) {
                            getInfoText(MainActivity.this).setText("");
                            ProbeControl.setNeedleEnabled(false);
                            getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                            getFrameContainer(MainActivity.this).setAlpha(0.5f);
                            getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                        } else {
                            // Only SL-5P and SL-6P labels get the needle panel.
                            if (!state.getLabel().startsWith("SL-5P") && !state.getLabel().startsWith("SL-6P")) {
                                ProbeControl.setNeedleEnabled(false);
                                getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                                getFrameContainer(MainActivity.this).setAlpha(0.5f);
                                getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                            } else {
                                getFrameContainer(MainActivity.this).setVisibility(View.VISIBLE);
                            }
                            getInfoText(MainActivity.this).setText(state.getLabel());
                            // XR-8C labels keep the current exam list.
                            if (!state.getLabel().startsWith("XR-8C")) {
                                String itemTag = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
                                List<String> menuItems = ConfigStore.getInstance(null).getExamItems(ProbeControl.getModelId());
                                if (menuItems != null && itemTag != null) {
                                    getMenuItems(MainActivity.this).clear();
                                    getMenuItems(MainActivity.this).addAll(menuItems);
                                    getScanner(MainActivity.this).notifyDataSetChanged();
                                    getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                                    getConfirmButton(MainActivity.this).setEnabled(true);
                                    int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                                    String labelText = getResources().getString(resId);
                                    getConfirmButton(MainActivity.this).setText(labelText);
                                    callShowMessage(MainActivity.this,itemTag);
                                } else {
                                    getConfirmButton(MainActivity.this).setEnabled(false);
                                    getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                                }
                            }
                            BaseViewer.setGuideVisible(false);
                        }
                        // Doppler probes use the page switcher instead of the single B thumbnail.
                        if (ProbeControl.isDopplerProbe()) {
                            getImageSwitchView(MainActivity.this).setVisibility(View.VISIBLE);
                            getPage7(MainActivity.this).setVisibility(View.GONE);
                        } else {
                            getImageSwitchView(MainActivity.this).setVisibility(View.GONE);
                            getPage7(MainActivity.this).setVisibility(View.VISIBLE);
                        }
                        String modelID = ProbeControl.getModelId();
                        if (modelID.contains("_PA")) {
                            modelID = modelID.substring(0, modelID.indexOf("_PA"));
                        }
                        ProbeControl.setBaseModelId(modelID);
                    } else {
                        setConnected(MainActivity.this,false);
                        getInfoText(MainActivity.this).setText("");
                        ProbeControl.setNeedleEnabled(false);
                        getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                        getFrameContainer(MainActivity.this).setAlpha(0.5f);
                        getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                        if (getViewer(MainActivity.this) != null) {
                            getViewer(MainActivity.this).setDisplayState(0);
                        }
                        getMenuItems(MainActivity.this).clear();
                        getScanner(MainActivity.this).notifyDataSetChanged();
                        getConfirmButton(MainActivity.this).setEnabled(false);
                        getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                        ProbeControl.setBaseModelId("");
                        getPage5(MainActivity.this).setImageResource(R.drawable.d_image);
                        getPage6(MainActivity.this).setImageResource(R.drawable.d_image);
                        getImageSwitchView(MainActivity.this).reset();
                        MainTabFragment.setEnabledState(false);
                        getBottomPanel(MainActivity.this).setVisibility(View.GONE);
                    }
                    callRefreshView(MainActivity.this);
                }
            });
        }

        @Override
        public void onStatus(LinkType type) {

        }

        @Override
        public void onPower(boolean isPowerOn) {
            // While recording, power-on only applies a pending freeze and stops here, keeping the
            // buffer still for the export.
            if (isRecording(MainActivity.this) && isPowerOn) {
                if (ProbeControl.isFreezePending()) {
                    ProbeControl.applyFreeze();
                }
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Power on is the wireless counterpart of going live in onRunStateChanged.
                    if (isPowerOn) {
                        getExamItems(MainActivity.this).clear();
                        setKeepScreenOn(true);
                        setTimerRunning(false);
                        startRefreshTimer();
                        setSecondaryFrame(MainActivity.this,null);
                        setPrimaryFrame(MainActivity.this,null);

                        getIconImage(MainActivity.this).setVisibility(View.VISIBLE);
                        getToolPanel(MainActivity.this).setVisibility(View.VISIBLE);
                        BaseViewer.getCurrent().setDisplayState(1);

                        getExamItems(MainActivity.this).clear();
                        if (BaseViewer.getCurrent() instanceof ColorModeView) {
                            ScanController.getInstance().reset();
                        }
                        if (BaseViewer.getCurrent() instanceof PwView || BaseViewer.getCurrent() instanceof PwViewer) {
                            ProbeInfo.getInstance().reset();
                        }
                        if (ProbeControl.isDopplerProbe()) {
                            // With PW at PRF index 8 and the VesselFlow preset in a PW viewer, the
                            // PRF index is reloaded from the preset's bd_PRF, or set to 3 when
                            // that key cannot be read.
                            if (ProbeControl.getMode() == ProbeControl.ScanMode.PW && ProbeControl.getPwPrfIndex() == 8) {
                                String modelID = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
                                if (modelID.equals("VesselFlow")) {
                                    if (BaseViewer.getCurrent() instanceof PwViewer) {
                                        ConfigStore.getInstance(null).setChanged(false);
                                        JSONObject settings = ConfigStore.getInstance(null).getConfig(ProbeControl.getModelId(), modelID);
                                        try {
                                            ProbeControl.setPwPrfIndex(Integer.parseInt(settings.getString("bd_PRF")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ProbeControl.setPwPrfIndex(3);
                                        }
                                    } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                                        if (((DualModeView) BaseViewer.getCurrent()).getSubViewer() instanceof PwViewer) {
                                            ConfigStore.getInstance(null).setChanged(false);
                                            JSONObject settings = ConfigStore.getInstance(null).getConfig(ProbeControl.getModelId(), modelID);
                                            try {
                                                ProbeControl.setPwPrfIndex(Integer.parseInt(settings.getString("bd_PRF")));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                ProbeControl.setPwPrfIndex(3);
                                            }
                                        }
                                    }
                                }
                            }
                            // Mode 6 goes to Color now and to PW 1.5 s later through a new
                            // DelayedClearThread.
                            if (getCurrentMode() == MODE_CODE_6) {
                                ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
                                if (getClearTimer(MainActivity.this) != null) {
                                    getClearTimer(MainActivity.this).cancel();
                                    setClearTimer(MainActivity.this, null);
                                }
                                setClearTimer(MainActivity.this, new DelayedClearThread());
                                getClearTimer(MainActivity.this).start();
                            }
                        }
                    } else {
                        setTimerRunning(true);
                        if (ProbeControl.isDopplerProbe()) {
                            // A PW marker is added when PW runs with flow enabled above PRF index
                            // 4, or for UL-1E probes.
                            if ((ProbeControl.getMode() == ProbeControl.ScanMode.PW && (ConfigStore.getInstance(null).isFlowEnabled() && ProbeControl.getPwPrfIndex() > 4)) || ProbeControl.getProbeName().startsWith("UL-1E")) {
                                PwMarkSet markInfo = new PwMarkSet();
                                if (BaseViewer.getCurrent().isActive()) {
                                    if (BaseViewer.getCurrent() instanceof CdViewer || BaseViewer.getCurrent() instanceof PwViewer || BaseViewer.getCurrent() instanceof PwView) {
                                        getViewer(MainActivity.this).addAnnotation(markInfo);
                                    } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                                        ((DualModeView) getViewer(MainActivity.this)).getSubViewer().addAnnotation(markInfo);
                                    }
                                }
                            }
                        }
                        getIconImage(MainActivity.this).setVisibility(View.INVISIBLE);
                        getToolPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                        BaseViewer.getCurrent().setDisplayState(0);
                    }
                    FreezeFragment.getInstance().setMeasureCount(getExamItems(MainActivity.this).size());
                    MainTabFragment.setHidden(ProbeControl.isRestricted() || ProbeControl.getModelId().startsWith("KX-1CTB") || ProbeControl.getModelId().startsWith("UX-1CTB "));
                    if (ProbeControl.hasPreset()) {
                        MainTabFragment.setReady(ProbeControl.getPreset());
                    }
                    MainTabFragment.setLocked(getExamItems(MainActivity.this).size() > 0);
                    MainTabFragment.setEnabledState(isPowerOn);


                    // Unlike onRunStateChanged, this does not check autoSaveEnabled. connected
                    // still holds the value from before this change, so the save happens on the
                    // change from live to frozen.
                    if (isConnected(MainActivity.this) && !isPowerOn && System.currentTimeMillis() - getLastAutoSaveTime(MainActivity.this) > 5000 && getExamItems(MainActivity.this).size() > 10) {
                        if (ProbeControl.isAutoSaveImage()) {
                            callSaveSnapshot(MainActivity.this);
                        }
                        if (!isRecording(MainActivity.this) && ProbeControl.isAutoSaveCine()) {
                            callStartRecording(MainActivity.this);
                            FreezeFragment.setControlsEnabled(false);
                        }
                        setLastAutoSaveTime(MainActivity.this,System.currentTimeMillis());
                    }
                    // connected follows the power state.
                    setConnected(MainActivity.this,isPowerOn);
                    callRefreshView(MainActivity.this);
                }
            });


        }
    }

    public class ListUpdateListener implements ConfigStore.ConnectionCallback {

        public ListUpdateListener() {}

        @Override
        public void onDataUpdated() {
            // Called when ConfigStore's data changes: the viewer redraws, and the exam list
            // reloads for the full model id.
            if (getViewer(MainActivity.this) != null) {
                getViewer(MainActivity.this).refresh(true, false);
            }
            String itemTag = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
            List<String> menuItems = ConfigStore.getInstance(null).getExamItems(ProbeControl.getModelId());
            if (menuItems != null && itemTag != null) {
                getMenuItems(MainActivity.this).clear();
                getMenuItems(MainActivity.this).addAll(menuItems);
                getScanner(MainActivity.this).notifyDataSetChanged();
                getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                getConfirmButton(MainActivity.this).setEnabled(true);
                int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                String labelText = getResources().getString(resId);
                getConfirmButton(MainActivity.this).setText(labelText);
                callShowMessage(MainActivity.this,itemTag);
            } else {
                getConfirmButton(MainActivity.this).setEnabled(false);
                getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
            }
        }
    }
    public Frame pwFrame;
    public PopupWindow currentPopup;
    public NoticeWatcher noticeWatcher;
    public Timer playbackTimer;
    public LinearLayout bottomPanel;
    public boolean isPlaying;

    // Switches the imaging mode when the user swipes to another mode page.
    public class ModeSwitchListener implements Image3DSwitchView.OnImageSwitchListener {
        public ModeSwitchListener() {}

        @Override
        public void onImageSwitch(int position) {
            // Page swipes change the mode only while live.
            if (!MainActivity.isModeSwitchAllowed(MainActivity.this)) {
                return;
            }
            MainActivity.setModeChanged(MainActivity.this, true);
            MainActivity.setParamsChanged(MainActivity.this, true);
            // Duplex is cleared first, so only the PW branch can turn it back on.
            ProbeControl.setDuplex(false);
            // The running image thread is stopped and dropped before the mode changes.
            // The pages repeat every three positions: 0 and 3 are B, 1 and 4 are colour, 2 and 5
            // are PW. Any other position keeps the current mode and only shows its name, but the
            // flags are already set and the image thread is already stopped.
            switch (position) {
                case 2:
                case 5:
                    ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
                    // Coming from colour mode with duplex enabled keeps colour and PW together (mode 6)
                    if (ProbeControl.isDuplexEnabled() && MainActivity.getCurrentMode() == 3) {
                        MainActivity.setCurrentMode(6);
                        ProbeControl.setDuplex(true);
                    } else {
                        MainActivity.setCurrentMode(5);
                    }
                    // The PW row shows in PW mode and hides in the other modes.
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.VISIBLE);
                    MainTabFragment.switchFragment(com.mimero.pvus_android.PwexFragment.getInstance());
                    break;
                case 1:
                case 4: {
                    ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
                    MainTabFragment.switchFragment(ColorexFragment.getInstance());
                    Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(),
                            com.sonoHealth.microVUE.R.drawable.mode_c);
                    MainActivity.getPage3(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.getPage4(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.setCurrentMode(3);
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.GONE);
                    // Leaving PW drops both stored PW frames.
                    MainActivity.setPwFrame(MainActivity.this, null);
                    MainActivity.setPwFrameCopy(MainActivity.this, null);
                    break;
                }
                case 0:
                case 3: {
                    ProbeControl.setScanMode(ProbeControl.ScanMode.B);
                    MainTabFragment.switchFragment(com.mimero.pvus_android.BModeFragment.getInstance());
                    Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(),
                            com.sonoHealth.microVUE.R.drawable.b_image);
                    MainActivity.getPage1(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.getPage2(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.setCurrentMode(1);
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.GONE);
                    MainActivity.setPwFrame(MainActivity.this, null);
                    MainActivity.setPwFrameCopy(MainActivity.this, null);
                    break;
                }
                default: {
                    String modeName = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
                    MainActivity.showModeName(MainActivity.this, modeName);
                    return;
                }
            }
            // The mode label shows the new mode's name.
            String s1 = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            MainActivity.showModeName(MainActivity.this, s1);
            String s2 = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            MainActivity.showModeName(MainActivity.this, s2);
        }
    }

    // Handles the playback controls of the image review screen.
    public class PlaybackCallback implements com.mimero.pvus_android.FreezeFragment.FreezeListener {
        public PlaybackCallback() {}

        @Override
        public void onSaveImage() {
            MainActivity.callSaveSnapshot(MainActivity.this);
        }

        @Override
        public void onSaveVideo() {
            MainActivity.callStartRecording(MainActivity.this);
        }

        public void onPrevious() {
            // An empty buffer ignores the step.
            if (MainActivity.getExamItems(MainActivity.this).size() <= 0) {
                return;
            }
            MainActivity.showPreviousImage(MainActivity.this);
        }

        @Override
        public void onShowDb() {
            Intent intent = new Intent(MainActivity.this, DataActivity.class);
            MainActivity.this.startActivity(intent);
        }

        @Override
        public void onPlay() {
            MainActivity activity = MainActivity.this;
            // A second press stops playback and cancels the timer.
            if (activity.isPlaying) {
                activity.isPlaying = false;
                activity.playbackTimer.cancel();
                MainActivity.updatePlayButtons(MainActivity.this);
            } else {
                // With fewer than two images there is nothing to play, so isPlaying stays false
                // and no timer is made.
                if (MainActivity.getExamItems(activity).size() < 2) {
                    return;
                }
                // Restart from the first image when the last one is shown
                if (MainActivity.getFrameCounter(MainActivity.this) >= MainActivity.getExamItems(MainActivity.this).size() - 1) {
                    MainActivity.setFrameCounter(MainActivity.this, 0);
                }
                MainActivity.this.isPlaying = true;
                // One tick per frame at the recorded rate: 25 fps gives a 40 ms period and 30 fps
                // gives 33 ms.
                int period = 1000 / MainActivity.callComputeFrameRate(MainActivity.this);
                TimerTask playTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Past the last frame, the timer stops itself, the counter goes to the
                        // last frame, and 10002 returns the display to frozen.
                        if (MainActivity.getFrameCounter(MainActivity.this) >= MainActivity.getExamItems(MainActivity.this).size()) {
                            MainActivity.this.playbackTimer.cancel();
                            MainActivity activity = MainActivity.this;
                            activity.playbackTimer = null;
                            activity.isPlaying = false;
                            MainActivity.setFrameCounter(activity, MainActivity.getExamItems(activity).size() - 1);
                            com.mimero.pvus_android.FreezeFragment.getInstance().requestEnableControls();
                            Message message = new Message();
                            message.what = 10002;
                            MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
                            return;
                        }
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // The index is read when the message is built. The counter is then
                        // incremented on this timer thread, before the UI thread handles the
                        // message.
                        bundle.putInt("image_index", MainActivity.getFrameCounter(MainActivity.this));
                        bundle.putBoolean("open_audio", true);
                        bundle.putBoolean("update_pick", true);
                        message.what = 10001;
                        message.setData(bundle);
                        MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
                        MainActivity.incrementFrameCounter(MainActivity.this);
                    }
                };
                MainActivity.this.playbackTimer = new Timer();
                // The first tick comes after 20 ms.
                MainActivity.this.playbackTimer.schedule(playTask, 20L, period);
            }
        }

        @Override
        public void onSaveWorkList(PatientInfo patientInfo) {
            MainActivity.setCurrentPatient(MainActivity.this, patientInfo);
            // Clicking the patient button opens the patient form with the worklist entry.
            MainActivity.getExportButton(MainActivity.this).performClick();
        }

        @Override
        public void onSeekFrame(int index) {
            // Seeking to the index already shown does nothing.
            if (MainActivity.getFrameCounter(MainActivity.this) == index) {
                return;
            }
            MainActivity.setFrameCounter(MainActivity.this, index);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("image_index", index);
            bundle.putBoolean("open_audio", false);
            bundle.putBoolean("update_pick", false);
            message.what = 10001;
            Log.e("TTTT", "onPlayImage: " + index);
            message.setData(bundle);
            // 10001 with update_pick false redraws the frame without moving the slider.
            MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
        }

        public void onNext() {
            if (MainActivity.getExamItems(MainActivity.this).size() <= 0) {
                return;
            }
            MainActivity.showNextImage(MainActivity.this);
        }
    }

    // Polls for a new notice every 500 ms and shows it once on the UI thread.
    public class NoticeWatcher extends Thread {
        public volatile boolean stopped = false;

        public NoticeWatcher() {}

        public final void stopRunning() {
            stopped = true;
        }

        @Override
        public void run() {
            // Same logic as IpWatcherThread: the thread ends only once stopRunning is called or a
            // new name arrives.
            while (!this.stopped) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String notice = DeviceLinkManager.getInstance(null).getDeviceName();
                if (!notice.isEmpty() && !notice.equals(MainActivity.getStatusMessage(MainActivity.this))) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showProductInfo(notice);
                        }
                    });
                    stopRunning();
                    MainActivity.setStatusMessage(MainActivity.this, notice);
                }
            }
        }
    }

    /** What VideoExporter asks of the activity: each frame of the cine, and the finished video. */
    public interface Listener {
        /**
         * Returns the frame at index scaled to width × height, or null outside the buffer.
         */
        Bitmap captureFrame(int index, int width, int height);

        /**
         * name is "DONE" on success; path is the finished MP4.
         */
        void saveRecording(String name, String path);
    }

    // Supplies frames for the video export and stores the finished video.
    public class VideoExportCallback implements Listener {
        @Override
        public Bitmap captureFrame(int index, int width, int height) {
            if (index >= 0 && index < MainActivity.getExamItems(MainActivity.this).size()) {
                int size = MainActivity.getExamItems(MainActivity.this).size();
                MainActivity activity = MainActivity.this;
                // Draws the requested frame into the image area through showExamSlot, then
                // captures it.
                MainActivity.callUpdateLayout(activity, MainActivity.getExamItems(activity).size(), index, false);
                View view = MainActivity.rootLayout;
                Bitmap bitmap = AppHelper.captureView(view);
                // The full-size capture goes to the DICOM export and the scaled copy to the video.
                DicomExporter.getInstance().addFrame(bitmap);
                Matrix matrix = new Matrix();
                // Scaled to the encoder size: a 1000 × 600 area becomes 1008 × 608, factors of
                // 1.008 and about 1.0133.
                matrix.setScale((float) width / view.getWidth(), (float) height / view.getHeight());
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, view.getWidth(), view.getHeight(), matrix, false);
                MainActivity.getProgressText(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getProgressBar(MainActivity.this).setVisibility(View.VISIBLE);
                // Progress is (index + 1) × 100 / size, so index 49 of 100 shows 50%.
                MainActivity.getProgressText(MainActivity.this).setText((index + 1) * 100 / size + "%");
                return scaled;
            }
            return null;
        }

        @Override
        public void saveRecording(String videoName, String videoPath) {
            File file = new File(videoPath);
            // The encrypted copy's name is the MP4 path up to ".mp4" followed by ".b".
            File encodedFile = new File(file.getPath().substring(0, file.getPath().indexOf(".mp4")) + ".b");
            // Only a video that was encoded ("DONE") is kept; a failed one leaves no copy, no
            // record and no success toast.
            boolean done = "DONE".equals(videoName);
            if (done) {
                AppHelper.transformFile(new File(videoPath), encodedFile, AppHelper.MODE_ENCRYPT);
            }
            // The plain MP4 is deleted whether or not encoding succeeded.
            file.delete();
            DicomExporter.getInstance().finish();
            MainActivity.getPlaybackBar(MainActivity.this).setProgress(0);
            MainActivity.getPlaybackBar(MainActivity.this)
                    .setPosition(MainActivity.getFrameCounter(MainActivity.this) + 1, MainActivity.getExamItems(MainActivity.this).size());
            MainActivity.getExportMask(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.setRecording(MainActivity.this, false);
            MainActivity.updatePlayButtons(MainActivity.this);
            MainActivity.getProgressBar(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.getProgressText(MainActivity.this).setVisibility(View.INVISIBLE);
            Context context = MainActivity.this;
            // 0 is LENGTH_SHORT, and 17 centres the toast.
            Toast toast = Toast.makeText(context, context.getString(done
                    ? com.sonoHealth.microVUE.R.string.success_complete : com.sonoHealth.microVUE.R.string.failure), 0);
            toast.setGravity(17, 0, 0);
            toast.show();
            com.mimero.pvus_android.FreezeFragment.getInstance().requestEnableControls();
            if (!done) {
                return;
            }
            DBPaintInfo info = new DBPaintInfo();
            info.patientId = MainActivity.getCurrentPatient(MainActivity.this).getPatientId();
            info.patientName = MainActivity.getCurrentPatient(MainActivity.this).getName();
            info.sex = MainActivity.getCurrentPatient(MainActivity.this).getSex();
            info.modeName = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            // Age in years from the birth year
            Date birthday = MainActivity.getCurrentPatient(MainActivity.this).getBirth();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            // Calendar field 1 is YEAR, giving the same year-difference age as snapshots.
            int birthYear = calendar.get(1);
            calendar.setTime(new Date());
            info.age = calendar.get(1) - birthYear;
            info.createTime = "" + System.currentTimeMillis();
            // The record points at the encrypted copy.
            info.filePath = encodedFile.getPath();
            info.examType = MainActivity.getExamType(MainActivity.this);
            info.examTime = MainActivity.getCurrentPatient(MainActivity.this).examDate.getTime();
            // Thumbnail at a fifth of the screen size
            Bitmap bitmap = AppHelper.captureView(MainActivity.rootLayout);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(0.2F, 0.2F);
            info.thumbnail = AppHelper.encodeBitmapToBase64(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false));
            dao.PaintInfoDao.getInstance(null).insert(info);
        }
    }
    // Members the pieces called and none declared (written from their callers).

    /** The live-only controls the live state shows and the frozen state hides. */
    public static ImageView getIconImage(MainActivity activity) {
        return activity.rightIcon;
    }

    public static LinearLayout getToolPanel(MainActivity activity) {
        return activity.gainAdjustLayout;
    }

    /** The mode pages switch the probe's mode only while one is connected. */
    public static boolean isModeSwitchAllowed(MainActivity activity) {
        return activity.connected;
    }

    public static boolean setModeChanged(MainActivity activity, boolean changed) {
        activity.modeChanged = changed;
        return changed;
    }

    public static boolean setParamsChanged(MainActivity activity, boolean changed) {
        activity.paramsChanged = changed;
        return changed;
    }

    /** The PW controls' row, shown in PW mode. */
    public static LinearLayout getPwLayout(MainActivity activity) {
        return activity.bModeLayout;
    }

    public static Frame setPwFrame(MainActivity activity, Frame frame) {
        activity.pwFrame = frame;
        return frame;
    }

    public static Frame setPwFrameCopy(MainActivity activity, Frame frame) {
        activity.pwFrameCopy = frame;
        return frame;
    }

    /** Shows the imaging mode's name in the mode label. */
    public static void showModeName(MainActivity activity, String name) {
        activity.gainAdjustLabel.setText(name);
    }

    /** Steps the review to the next or the previous buffered frame. */
    public static void showNextImage(MainActivity activity) {
        if (getFrameCounter(activity) < getExamItems(activity).size() - 1) {
            incrementFrameCounter(activity);
            callUpdateLayout(activity, getExamItems(activity).size(), getFrameCounter(activity), false);
        }
    }

    /**
     * Stops at index 0, so the first frame stays shown.
     */
    public static void showPreviousImage(MainActivity activity) {
        if (getFrameCounter(activity) > 0) {
            decrementFrameCounter(activity);
            callUpdateLayout(activity, getExamItems(activity).size(), getFrameCounter(activity), false);
        }
    }

    /** The freeze panel's controls follow the playback state. */
    public static void updatePlayButtons(MainActivity activity) {
        FreezeFragment.getInstance().requestEnableControls();
    }

    /** The patient button: a worklist match used opens the patient form with it. */
    public static View getExportButton(MainActivity activity) {
        return activity.startButtonBottom;
    }

    public static View getExportMask(MainActivity activity) {
        // Returns the preview still, which saveRecording hides when the export ends.
        return activity.previewImage;
    }

    public static PlayPickerView getPlaybackBar(MainActivity activity) {
        return activity.playbackBar;
    }

    /**
     * The progress bar shown during a video export.
     */
    public static ProgressBar getProgressBar(MainActivity activity) {
        return activity.loadingBar;
    }

    /** The current exam's name, as the saved records carry it. */
    public static String getExamType(MainActivity activity) {
        return ConfigStore.getInstance(null).getExamTypeName(ProbeControl.getExamIndex());
    }

    /** The Wi-Fi link is polling: the label asks for the probe until it is found. */
    public static void onWirelessReady(MainActivity activity) {
        activity.wifiLabel.setText(R.string.to_wifi_p2p_connect_probe);
    }

    /** Drops the buffered frames of an earlier session. */
    public static void resetSession(MainActivity activity) {
        getExamItems(activity).clear();
        // The counter returns to 0 with the emptied buffer.
        setFrameCounter(activity, 0);
    }

    public boolean modeChanged;
    public boolean paramsChanged;
    public Frame pwFrameCopy;
    public PlayPickerView playbackBar;
}
