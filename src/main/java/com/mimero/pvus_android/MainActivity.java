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
import device.DeviceInfoProvider;
import dicom.DicomExporter;
import model.Frame;
import imaging.PwStudyRecord;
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

/**
 * The static accessors take the activity explicitly. The nested threads use them to reach
 * examItems, uiHandler and statusMessage.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /** Clears the recorded frames and switches the probe to PW unless cancelled within 1.5 s. */
    public class DelayedClearThread extends Thread {
        public boolean cancelled = false;

        public DelayedClearThread() {}

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                // An interrupt only shortens the wait. The clear still happens unless cancel() was
                // called first.
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The exam items are cleared and the PW command is sent from this background thread,
            // not from the UI thread.
            if (!cancelled) {
                MainActivity.getExamItems(MainActivity.this).clear();
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
    }

    /** Sends {@link #MSG_IDLE_TIMEOUT} after 900 seconds unless cancelled. */
    public class IdleTimeoutThread extends Thread {
        public boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int elapsed = 0;
            boolean stillRunning;
            while (true) {
                stillRunning = running;
                // The flag is copied before the check so that the code after the loop can tell a
                // cancel apart from reaching 900 passes.
                if (!stillRunning || elapsed >= 900) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This counts loop passes, not measured time. An interrupted sleep ends early but
                // still counts as one second.
                elapsed++;
            }
            // The message is sent only on timeout. A cancel takes effect within about one second
            // and sends nothing.
            if (stillRunning) {
                Message msg = new Message();
                msg.what = 10009;
                // The code 10009 equals MSG_IDLE_TIMEOUT.
                MainActivity.getUiHandler(MainActivity.this).sendMessage(msg);
            }
        }
    }

    /** Polls every 500 ms and shows the first new non-empty value once. */
    public class IpWatcherThread extends Thread {
        public boolean stopRequested = false;

        public IpWatcherThread() {}

        public final void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            while (!this.stopRequested) {
                try {
                    // The sleep comes first, so the earliest check is 500 ms after start.
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String ip = DeviceInfoProvider.getInstance(null).getIp();
                // A value equal to the current status message is treated as already shown, so
                // polling goes on until a different non-empty value appears.
                if (!ip.isEmpty() && !ip.equals(MainActivity.getStatusMessage(MainActivity.this))) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showProductInfo(ip);
                        }
                    });
                    // The loop stops after the first shown value. The status message is updated
                    // here, on this thread, while showProductInfo runs later on the UI thread.
                    requestStop();
                    MainActivity.setStatusMessage(MainActivity.this, ip);
                }
            }
        }
    }
    public static final int MSG_REFRESH = 10014;
    public static final int MSG_UPDATE = 10015;
    public static final int REQUEST_CODE_WRITE = 10016;
    public static final int MSG_RESET = 10017;
    public static final int MODE_B = 1;
    public static final int MODE_BM = 2;
    public static final int MODE_M = 3;
    public static final int MODE_COLOR = 4;
    public static final int MODE_POWER = 5;
    public static final int MODE_PW = 6;
    public static final int MODE_CW = 7;
    /**
     * The default 1 is MODE_B.
     */
    public static int currentMode = 1;
    /**
     * The layout is static and shared by all instances. Both snapshots and recordings capture it.
     */
    public static LinearLayout captureLayout;
    public static int defaultLevel = 100;
    /**
     * This is static and shared. saveSnapshot and startRecording both read it as the frame to
     * export.
     */
    public static FrameEvent lastFrame;
    public static int screenOrientation;
    /**
     * This starts as true, so the first orientation is treated as a change.
     */
    public static boolean orientationChanged = true;
    public static final int LOGIN_MODE_ADMIN = 101;
    public static final int LOGIN_MODE_OPERATOR = 102;
    public static final String KEY_LOGIN_METHOD = "LOGIN_METHOD";
    public static final int LOGIN_MODE_GUEST = 103;
    public static final int LOGIN_MODE_NONE = 104;
    public static final String KEY_LOGIN_ADMIN = "LOGIN_ADMIN";
    public static final String KEY_LOGIN_OPERATOR = "LOGIN_OPERATOR";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTO_LOGIN = "auto_login";
    /**
     * The default 103 is LOGIN_MODE_GUEST.
     */
    public static int loginMode = 103;
    public static final int REQUEST_CODE_STORAGE = 10005;
    public static final int REQUEST_CODE_CAMERA = 10006;
    public static final int MSG_IDLE_TIMEOUT = 10009;
    public static final int REQUEST_CODE_WIFI = 10010;
    public static final int MSG_FAILURE = 10011;
    public static final int PATIENT_REQUEST_CODE = 10013;
    /**
     * This single object is shared by every instance and handed out by getLock.
     */
    public static final Object LOCK = new Object();
    public static int modeChangeState;
    public PanelController panelController;
    public boolean detailsVisible;
    public Frame primaryFrame;
    public Frame secondaryFrame;
    public Button confirmButton;
    public TextView titleText;
    public Frame powerFrame;
    public View menuView;
    public TextView subtitleText;
    public DelayedClearThread clearTimer;
    public PopupWindow menuPopup;
    public TextView hintText;
    public View settingsView;
    public TextView versionText;
    public PopupWindow settingsPopup;
    public IpWatcherThread ipWatcherThread;
    public BatteryView batteryView;
    public BaseDevice device;
    public Image3DSwitchView imageSwitchView;
    public Timer menuTimer;
    public LinearLayout modeLayout;
    public Image3DView page1;
    public LinearLayout toolbarLayout;
    public Image3DView page2;
    public View recordListView;
    public LinearLayout bottomLayout;
    public Image3DView page3;
    public PopupWindow recordListPopup;
    public FrameLayout contentFrame;
    public Image3DView page4;
    public List<DBPaintInfo> paintInfoList;
    public TextView countText;
    public Image3DView page5;
    public com.mimero.pvus_android.list.ListItemAdapter<DBPaintInfo> paintInfoAdapter;
    public PanelController secondaryPanelController;
    public Image3DView page6;
    public Image3DView page7;
    public PopupWindow selectionPopup;
    public ImageButton freezeButton;
    public Timer refreshTimer;
    public ImageButton captureButton;
    public ImageButton recordButton;
    public LinearLayout topLayout;
    public ImageButton menuButton;
    public File exportFile;
    public LinearLayout leftPanel;
    public ImageButton backButton;
    public PatientInfo currentPatient;
    public LinearLayout rightPanel;
    public LinearLayout controlLayout;
    public View patientView;
    public ImageView leftIcon;
    public LinearLayout sideLayout;
    public PopupWindow patientPopup;
    public ImageView rightIcon;
    public MyScrollView scrollView;
    public LinearLayout patientInfoLayout;
    public ImageView statusIcon;
    public ImageView previewImage;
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
    public boolean isRecording;
    public EditText lastNameEdit;
    public TextView recordTimeText;
    public EditText firstNameEdit;
    public int frameIndex;
    public ProgressBar recordProgress;
    public EditText birthDateEdit;
    public TextView progressText;
    public EditText ageEdit;
    public List<Bitmap> frameBitmaps;
    public TextView depthLabel;
    public EditText heightEdit;
    public int loginMethod;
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
    public View loginView;
    public EditText oldPasswordEdit;
    public FrameLayout imageFrame;
    public PopupWindow loginPopup;
    public EditText newPasswordEdit;
    public ProbeListener probeListener;
    public EditText confirmPasswordEdit;
    public ConnectionListener connectionListener;
    public View infoView;
    public EditText accountEdit;
    public PopupWindow infoPopup;
    public boolean connected;
    public LinearLayout infoLayout;
    public EditText searchEdit;
    public int pageIndex;
    public LinearLayout pageLayout;
    public TextView pageText;
    public com.mimero.pvus_android.view.BaseViewer viewer;
    public TextView totalText;
    public boolean frozen;
    public View exitView;
    public boolean fullScreen;
    public PopupWindow exitPopup;
    public ImageView backgroundImage;
    public long lastClickTime;
    public EditText exitPasswordEdit;
    public final int dialogWidth;
    public final int dialogHeight;
    public final int popupWidth;
    public final int popupHeight;
    public boolean initialized;
    public final String keyGain;
    public final String deviceName;
    public final String imageIndexKey;
    public ArrayList<FrameEvent> examItems;
    public int frameCounter;
    public List<String> menuItems;
    public boolean menuShown;
    public boolean settingsShown;
    public boolean timerRunning;
    public int touchStartX;
    public int touchStartY;
    public int touchLastX;
    public int touchLastY;
    public float scale;
    public boolean loginShown;
    public int batteryLevel;
    public String statusMessage;
    public List<String> optionItems;
    public final Set<String> pendingFileNames;
    public float touchDistance;
    public int zoomLevel;
    public float zoomScale;
    @SuppressLint("HandlerLeak")
    public Handler uiHandler;
    public BroadcastReceiver batteryReceiver;
    public long lastBackPressTime;
    public IdleTimeoutThread idleTimer;
    public int retryCount;
    public boolean exporting;
    public int selectedPosition;

    static {
        // The native "pvus" library loads when the class is initialized, before any instance
        // exists.
        System.loadLibrary("pvus");
        // This stays at -1 until switchMode sets it to 0.
        modeChangeState = -1;
    }

    /**
     * Like the other setters here, this returns the value it assigned.
     */
    public static PopupWindow setMenuPopup(MainActivity activity, PopupWindow window) {
        activity.menuPopup = window;
        return window;
    }

    public static int callComputeFrameRate(MainActivity activity) {
        return activity.computeFrameRate();
    }

    public static List getMenuItems(MainActivity activity) {
        return activity.menuItems;
    }

    public static ImageButton getMenuButton(MainActivity activity) {
        return activity.menuButton;
    }

    public static void callShowMessage(MainActivity activity, String message) {
        activity.showMessage(message);
    }

    public static boolean setMenuShown(MainActivity activity, boolean shown) {
        activity.menuShown = shown;
        return shown;
    }

    public static Button getConfirmButton(MainActivity activity) {
        return activity.confirmButton;
    }

    public static boolean setSettingsShown(MainActivity activity, boolean shown) {
        activity.settingsShown = shown;
        return shown;
    }

    /** Sets the current mode and resets the mode-change state. */
    public static void switchMode(int mode) {
        // Unlike setCurrentMode, this also resets modeChangeState to 0.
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

    public static boolean setFrozen(MainActivity activity, boolean frozen) {
        activity.frozen = frozen;
        return frozen;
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

    /**
     * This changes only the mode and leaves modeChangeState unchanged. Use switchMode when the
     * state must reset too.
     */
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

    public static void callUpdateSelection(MainActivity activity, int value) {
        activity.updateSelection(value);
    }

    public static TextView getProgressText(MainActivity activity) {
        return activity.progressText;
    }

    public static LinearLayout getPageLayout(MainActivity activity) {
        return activity.pageLayout;
    }

    public static PanelController getPanelController(MainActivity activity) {
        return activity.panelController;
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

    public static ArrayList getExamItems(MainActivity activity) {
        return activity.examItems;
    }

    public static Frame setSecondaryFrame(MainActivity activity, Frame frame) {
        activity.secondaryFrame = frame;
        return frame;
    }

    public static void callUpdateLayout(MainActivity activity, int first, int second, boolean flag) {
        activity.updateLayout(first, second, flag);
    }

    public static ImageView getStatusIcon(MainActivity activity) {
        return activity.statusIcon;
    }

    public static void callRefreshState(MainActivity activity) {
        activity.refreshState();
    }

    public static LinearLayout getRightPanel(MainActivity activity) {
        return activity.rightPanel;
    }

    public static Object getLock() {
        return LOCK;
    }

    public static DelayedClearThread getClearTimer(MainActivity activity) {
        return activity.clearTimer;
    }

    public static void callResetView(MainActivity activity) {
        activity.resetView();
    }

    public static DelayedClearThread setClearTimer(MainActivity activity, DelayedClearThread thread) {
        activity.clearTimer = thread;
        return thread;
    }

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
        activity.refreshView();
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
     * This is a post-increment, so it returns the value before the increment.
     */
    public static int incrementFrameCounter(MainActivity activity) {
        return activity.frameCounter++;
    }

    public static int getPageIndex(MainActivity activity) {
        return activity.pageIndex;
    }

    /**
     * This is a post-decrement, so it returns the value before the decrement.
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

    /**
     * This is a post-increment, so it returns the page index before the increment.
     */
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

    public static float setScale(MainActivity activity, float scale) {
        activity.scale = scale;
        return scale;
    }

    public static void callHandleData(MainActivity activity, byte[] data) {
        activity.handleData(data);
    }

    public static PopupWindow getMenuPopup(MainActivity activity) {
        return activity.menuPopup;
    }

    public static Set getPendingFileNames(MainActivity activity) {
        return activity.pendingFileNames;
    }

    public final void saveSnapshot() {
        // Below API 29, write permission is needed. Without it, request code 10003 is sent and
        // nothing is saved, so the snapshot must be taken again after the grant.
        if (Build.VERSION.SDK_INT < 29 && !AppHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            AppHelper.requestPermissions(this,
                    new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"}, 10003);
            return;
        }
        Bitmap bitmap = AppHelper.captureView(captureLayout);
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
            suffix = currentPatient.getExamNumber();
        } else {
            builder = new StringBuilder();
            suffix = format.format(new Date());
        }
        // With a patient, the name is "<14-digit timestamp>_<id>_<name>_<exam number>.jpg".
        // Without one, it is "<14-digit timestamp>.jpg".
        String fileName = builder.append(suffix).append(".jpg").toString();
        String path = AppHelper.saveBitmap(this, bitmap, fileName);
        FrameEvent frameEvent = lastFrame;
        PatientInfo patient = currentPatient;
        Frame frame = frameEvent.frame;
        // The export is flagged as PW when the frame is a PwStudyRecord or its params carry a
        // "pw_data" key.
        AppHelper.exportImage(this, frameEvent, bitmap, fileName, patient, frame instanceof PwStudyRecord || frame.data.containsKey("pw_data"));
        // The success toast appears before the database record is written.
        Toast.makeText(this, getResources().getString(com.sonoHealth.microVUE.R.string.success_complete), Toast.LENGTH_SHORT).show();
        DBPaintInfo info = new DBPaintInfo();
        info.patientId = currentPatient.getPatientId();
        info.patientName = currentPatient.getName();
        info.sex = currentPatient.getSex();
        Date birthDate = currentPatient.getBirth();
        info.examType = ConfigStore.getInstance(null).getExamTypeName(ProbeControl.getExamIndex());
        info.examTime = currentPatient.examDate.getTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(birthDate);
        int birthYear = calendar.get(Calendar.YEAR);
        calendar.setTime(new Date());
        // Age is the difference of calendar years only, so month and day are ignored: someone born
        // late in one year and checked early the next year is stored as 1.
        info.age = calendar.get(Calendar.YEAR) - birthYear;
        // The creation time is stored as a decimal string of epoch milliseconds.
        info.createTime = "" + System.currentTimeMillis();
        info.filePath = path;
        info.loginMethod = loginMethod;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Thumbnail at a fifth of the captured size
        Matrix matrix = new Matrix();
        // For example, a 1080 x 1920 capture gives a 216 x 384 thumbnail. Filtering is off, so
        // pixels are sampled without smoothing.
        matrix.postScale(0.2F, 0.2F);
        info.thumbnail = AppHelper.encodeBitmap(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false));
        PaintInfoDao.getInstance(null).insert(info);
    }

    public final void startRecording() {
        // Below API 29, write permission is needed. Without it, request code 10004 is sent and the
        // control fragment state is reset, because recording never starts.
        if (Build.VERSION.SDK_INT < 29 && !AppHelper.hasPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})) {
            AppHelper.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE"}, 10004);
            ControlFragment.getInstance().resetState();
            return;
        }
        // The recording flag is set and the controls are refreshed before any capture or file work
        // begins.
        isRecording = true;
        updateControlsState();
        Bitmap bitmap = AppHelper.captureView(captureLayout);
        previewImage.setImageBitmap(bitmap);
        previewImage.setVisibility(View.VISIBLE);
        ImageExporter exporter = new ImageExporter();
        VideoRecorder videoRecorder = VideoRecorder.getInstance();
        videoRecorder.setListener(exporter);
        // Round the video size to the nearest multiple of 16
        int width = (captureLayout.getWidth() + 8) / 16 * 16;
        int height = (captureLayout.getHeight() + 8) / 16 * 16;
        // The current number of exam items is passed both to the video recorder and to the DICOM
        // export.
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
            suffix = currentPatient.getExamNumber();
        } else {
            builder = new StringBuilder();
            suffix = format.format(new Date());
        }
        String fileName = builder.append(suffix).append(".mp4").toString();
        videoRecorder.start(this, itemCount, width, height, computeFrameRate(), fileName);
        com.mimero.pvus_android.view.BaseViewer.ensureInstance();
        float scanLength = com.mimero.pvus_android.view.BaseViewer.getCurrent().getMmPerPixel();
        // The folder name is the day in yyyy-MM-dd form with a leading dot, so there is one hidden
        // folder per day under the app's Pictures directory.
        String folderName = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = new File(dir, fileName).getPath();
        // The file name always ends in ".mp4", so lastIndexOf finds it and the DICOM file takes
        // the same base name with ".dcm", placed in the dated folder.
        String dicomPath = path.substring(0, path.lastIndexOf(".mp4")) + ".dcm";
        File dicomFile = new File(dicomPath);
        DicomExporter.getInstance().export(lastFrame, currentPatient, scanLength, examItems.size(), dicomFile, bitmap, getAppVersionName());
    }

    public final void applyNavigationBarColor() {
        // This is the ARGB int 0xFF000000, opaque black.
        getWindow().setNavigationBarColor(-16777216);
    }

    public void updateOrientation(int orientation) {
        // The value is stored every time, even when unchanged. Only the in-memory comparison
        // decides orientationChanged.
        PrefsStore.getInstance(null).putInt("Orientation", orientation);
        boolean changed;
        if (screenOrientation != orientation) {
            screenOrientation = orientation;
            changed = true;
        } else {
            changed = false;
        }
        // This is true only when the orientation differs from the last value seen. It starts as
        // true before any call.
        orientationChanged = changed;
    }

    public final void applyFullScreen(boolean enable) {
        if (!enable) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // Turning full screen off clears FLAG_FULLSCREEN and also FLAG_LAYOUT_NO_LIMITS.
            // Turning it on sets only FLAG_FULLSCREEN.
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
