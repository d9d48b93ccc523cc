package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.matrix_view.MatrixView;
import config.ConfigStore;
import app.ultrasound.DeviceLinkManager;
import device.PreferenceStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import model.CompositeScan;
import model.FrameEvent;
import model.PatientInfo;
import recorder.ScanRecorder;
import model.BData;
import model.ColorData;
import model.Frame;
import model.PowerData;
import model.PwData;
import scan.PwStudyRecord;
import app.scan.ScanController;
import app.ultrasound.PrefsStore;
import locale.LocaleApplier;
import app.colorview.CdViewer;
import app.colorview.ColorViewer;
import app.colorview.ColorViewer2;
import app.colorview.EnhanceViewer;
import app.colorview.NullViewer;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int MODE_B_SCAN = 3;
    public static final int MODE_CODE_5 = 5;
    public static final int MODE_CODE_6 = 6;
    public static final int MODE_CODE_7 = 7;
    public static int currentMode = 1;
    public static LinearLayout rootLayout;
    public static FrameEvent lastFrame;
    public static int doubleViewState;
    public static final int REQUEST_CODE_EXPORT = 102;
    public static final String LOGIN_METHOD_KEY = "LOGIN_METHOD";
    public static final int REQUEST_CODE_STORAGE = 10005;
    public static final int REQUEST_CODE_CAMERA = 10006;
    public static final int MSG_PANEL_CLOSE = 10009;
    public static final int REQUEST_CODE_WIFI = 10010;
    public static final int PATIENT_REQUEST_CODE = 10013;
    public static int autoHideCounter;

    public ExaminationAdapter examAdapter;
    public Frame imageModel;
    public Frame powerImage;
    public Button examButton;//examine
    public Frame dataManager;
    public DelayedClearThread thread;
    public BatteryView batteryView;
    public Image3DSwitchView image3DSwitch;
    public LinearLayout needleLayout;//needle_lay
    public Image3DView image3DView;
    public LinearLayout leftPanel;//needle_mode
    public Image3DView imageLeft;
    public LinearLayout calMagneticLayout;
    public Image3DView imageViewC;
    public FrameLayout ipPopupFrame;//needle_enable_lay
    public Image3DView imageRight;
    public TextView hostLabel;
    public Image3DView middleImage3D;
    public ExaminationAdapter connectionInfo;
    public Image3DView cropView3D;
    public Image3DView flipView3D;
    public ImageButton freezeButton;//freeze
    public ImageButton startButtonTop;//settings
    public ImageButton exitFullscreenButton;
    public LinearLayout gainAdjustLayout;
    public ImageButton startButtonBottom;//patients
    public LinearLayout bModeLayout;
    public ImageButton backButton;
    public PatientInfo currentPatient;
    public LinearLayout buttonLayout2;
    public LinearLayout leftPanel2;
    public ImageView midLine;
    public LinearLayout buttonLayout;
    public ImageView fullscreenIcon;//fullscreen
    public MyScrollView scrollView;
    public ImageView rightIcon;
    public ImageView copyView;
    public LinearLayout bottomBar;
    public TextView gainAdjustLabel;
    public VideoView videoView;
    public LinearLayout headerLayout;
    public MatrixView matrixView;
    public View imageAreaBg;
    public ImageView screenExitButton;
    public EditText commentInput;
    public TextView frameCountLabel;
    public int lastBIndex;
    public ProgressBar loadingBar;
    public TextView wifiLabel;
    public EditText dcm2AeTitleEdit;
    public TextView versionText;
    public TextView timeLabel;
    public TextView dateLabel;
    public TextView infoLabel;
    public ImageButton toolButton;
    public FrameLayout buttonFrameLayout;
    public EditText adminConfirmEdit;
    public com.mimero.pvus_android.view.BaseViewer currentView;
    public View loginView;
    public ImageView fullscreenFlagIcon;
    public final int panelHideMessage;
    public final int panelShowMessage;
    public boolean connected;
    public final String deviceName;
    public final String appVersionPath;
    public ArrayList<FrameEvent> examItems;
    public List<String> examMenuItems;
    public List<String> needleModeItems;
    public float progress;
    public int gainValue;
    public float touchStartY;
    @SuppressLint("HandlerLeak")
    public Handler uiHandler;
    public int activeIndex;


    /**
     * Clears the stored studies and switches to PW mode after a short delay, unless cancelled first.
     */
    public class DelayedClearThread extends Thread {
        /**
         * Read once, after the sleep; a cancel() that comes later has no effect.
         */
        public boolean cancelled = false;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();

            try {
                // Gives newer frames 1.5 s to cancel this thread before the studies are cleared.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An interrupt during the sleep does not skip the clearing; only cancel() stops it,
            // and only if called before the sleep ends.
            if (!cancelled) {
                MainActivity.getStudies(MainActivity.this).clear();
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
    }

    public final void initDisplayModules() {
        // The empty viewer is attached first so the image area has a viewer before any frame
        // arrives. Each viewer factory is then called once up front.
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
        copyView = (ImageView) findViewById(R.id.main_copy_view);
        videoView = (VideoView) findViewById(R.id.main_video_view);
        matrixView = (MatrixView) findViewById(R.id.main_matrix_view);
        matrixView.initMatrix();
        imageAreaBg = findViewById(R.id.main_image_area_bg);
        screenExitButton = (ImageView) findViewById(R.id.main_screen_exit);
        screenExitButton.setOnClickListener(this);

        MediaController mediaController = new MediaController(this);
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
        versionText.setText("V " +  getAppVersionName());

        batteryView = (BatteryView) findViewById(R.id.main_battery_view);
        image3DSwitch = (Image3DSwitchView) findViewById(R.id.image_switch_view);
        image3DSwitch.setOnImageSwitchListener(new MainActivity.ModeSwitchListener());

        flipView3D = (Image3DView) findViewById(R.id.b_mode);
        flipView3D.setOnClickListener(this);
        image3DView = (Image3DView) findViewById(R.id.b_mode_0);
        image3DView.setOnClickListener(this);
        imageLeft = (Image3DView) findViewById(R.id.b_mode_1);
        imageLeft.setOnClickListener(this);

        imageViewC = (Image3DView) findViewById(R.id.color_mode_0);
        imageViewC.setOnClickListener(this);
        imageRight = (Image3DView) findViewById(R.id.color_mode_1);
        imageRight.setOnClickListener(this);

        middleImage3D = (Image3DView) findViewById(R.id.d_mode_0);
        middleImage3D.setOnClickListener(this);
        cropView3D = (Image3DView) findViewById(R.id.d_mode_1);
        cropView3D.setOnClickListener(this);

        freezeButton = (ImageButton) findViewById(R.id.main_freeze);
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
        buttonLayout = (LinearLayout) findViewById(R.id.main_button_lay);//main button lay

        examButton = (Button) findViewById(R.id.main_exam);
        examButton.setOnClickListener(this);
        // The exam button stays disabled unless a probe profile provides both an exam list and a
        // resource key.
        examButton.setEnabled(false);
        String examination = getResources().getString(R.string.examination);

        // A single placeholder entry until a probe's exam list replaces it below.
        examMenuItems.add(examination);
        examAdapter = new ExaminationAdapter(this, examMenuItems);//setting adapter
        gainAdjustLayout = (LinearLayout) findViewById(R.id.gain_adjust_ly);//Gain Adjustment layout
        bModeLayout = (LinearLayout) findViewById(R.id.gain_adjust_bottom_ly);//gain adjustment bottom
        gainAdjustLabel = (TextView) findViewById(R.id.gain_adjust_label);
        buttonLayout2 = (LinearLayout) findViewById(R.id.gain_adjust_lay);
        // A clickable view consumes ACTION_DOWN itself even though the listener returns false.
        // Without it, MOVE and UP events for the gesture would not reach this listener.
        buttonLayout2.setClickable(true);
        buttonLayout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // The gain readout stays visible for one second after the finger lifts and
                        // is then blanked.
                        getUiHandler(MainActivity.this).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getDateText(MainActivity.this).setText(" ");
                            }
                        }, 1000);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Drag start and starting gain are sampled on touch-down so the MOVE steps
                        // are relative to them.
                        progress = event.getX();
                        gainValue = ProbeControl.getGain();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Each step needs a horizontal drag of more than 2 × density px from the
                        // last step's position. At density 3 that is 6 px per 5-unit gain change.
                        if (Math.abs(event.getX() - progress) > MyApplication.getDensity() * 2) {
                            if (event.getX() > progress) {
                                // Gain moves in steps of 5 and is clamped afterwards. For example,
                                // 100 dragged right twice gives 105, then 110 clamped back to 105.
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
                            // Resets the reference point so the next step needs another full
                            // threshold of movement.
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
        // Clickable for the same reason as the gain layout: without it the ACTION_UP that applies
        // the zoom would never arrive.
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
                        if (event.getY() - touchStartY > MyApplication.getScale() * 50) {
                            // Swiping down lowers the zoom by one and swiping up raises it.
                            // Anything within the threshold leaves it unchanged.
                            ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() - 1);
                        } else if (event.getY() - touchStartY < -MyApplication.getScale() * 50) {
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
        ipPopupFrame = (FrameLayout) findViewById(R.id.needle_enable_lay);
        ipPopupFrame.setOnClickListener(this);
        needleLayout = (LinearLayout) findViewById(R.id.needle_lay);
        leftPanel = (LinearLayout) findViewById(R.id.needle_mode);
        leftPanel.setOnClickListener(this);
        calMagneticLayout = (LinearLayout) findViewById(R.id.cal_magnetic);
        calMagneticLayout.setOnClickListener(this);
        hostLabel = (TextView) findViewById(R.id.needle_mode_label);
        needleModeItems.add("Aesthetic");
        needleModeItems.add("Injection");
        needleModeItems.add("Anaesthesia");
        needleModeItems.add("Needle_Knife1");
        needleModeItems.add("Needle_Knife2");
        needleModeItems.add("Needle_Knife3");
        connectionInfo = new ExaminationAdapter(this, needleModeItems);

        scrollView = (MyScrollView) findViewById(R.id.main_scroll_view);
        PickerView.setScrollView(scrollView);
        PlayPickerView.setScrollView(scrollView);
        RulerView.setScrollView(scrollView);
        FreezeFragment.getInstance().setListener(new MainActivity.PlaybackListener());
        // Uses the list size before it is cleared further down.
        FreezeFragment.getInstance().setMeasureCount(examItems.size());
        BModeFragment.getInstance();
        ColorexFragment.getInstance();
        PwexFragment.getInstance();
        MainTabFragment.removeAllFragments(this);
        MainTabFragment.initFragments(MainActivity.this);
        showAdvancedSettings2();
        currentPatient = new PatientInfo();
        AppHelper.setCurrentPatient(currentPatient);
        infoLabel.setText(currentPatient.getName());
        dateLabel.setText(currentPatient.getId());
        copyView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        registerBatteryReceiver();
        MyApplication.setActive(PreferenceStore.getInstance(this).getBoolean("MEASURE_MAGNIFY", true));
        examItems.clear();
        MainTabFragment.setLocked(examItems.size() > 0);

        fullscreenFlagIcon = (ImageView) findViewById(R.id.btn_double_view);
        fullscreenFlagIcon.setOnClickListener(this);
        // The icon shows the mode that a tap switches to: one view while connected, double
        // otherwise.
        if (connected) {
            fullscreenFlagIcon.setBackgroundResource(R.drawable.img_one);
        } else {
            fullscreenFlagIcon.setBackgroundResource(R.drawable.img_double);
        }
        // State 2 hides the double-view toggle altogether.
        if (doubleViewState == 2) {
            fullscreenFlagIcon.setVisibility(View.GONE);
        } else {
            fullscreenFlagIcon.setVisibility(View.VISIBLE);
        }
        updateControlsState();

        // Without a link manager, the scan mode and probe-dependent controls are left as set
        // above.
        if (DeviceLinkManager.getInstance(null) == null)

            return;
        ProbeControl.setScanMode(ProbeControl.ScanMode.B);

        if (DeviceLinkManager.getInstance(null).getProfile() != null) {
            wifiLabel.setText(ProbeControl.getProbeName());
            String key = ConfigStore.getInstance(null).getPresetName(ProbeControl.getBaseModelId());

            List<String> list = ConfigStore.getInstance(null).getExamItems(ProbeControl.getBaseModelId());//Exam List

            // Both the exam list and the resource name must exist; the key is also used as a
            // string resource name for the button label.
            if (list != null && key != null) {
                examMenuItems.clear();
                examMenuItems.addAll(list);
                examAdapter.notifyDataSetChanged();
                examButton.setVisibility(View.VISIBLE);
                examButton.setEnabled(true);
                // Looks up the label by the name from ConfigStore, so that name must match a
                // string resource in this package.
                int resId = getResources().getIdentifier(key, "string", getPackageName());
                String name = getResources().getString(resId);
                examButton.setText(name);
                applyPreset(key);
            } else {
                examButton.setEnabled(false);
                examButton.setVisibility(View.INVISIBLE);
            }

            // Curved and linear probes use the mode switch view and hide the single B-mode view.
            if (DeviceLinkManager.getInstance(null).getProfile().isConvex() || DeviceLinkManager.getInstance(null).getProfile().isCurveEnabled()) {
                image3DSwitch.setVisibility(View.VISIBLE);
                flipView3D.setVisibility(View.GONE);
            }
        }

    }


    public void setKeepScreenOn(boolean on) {

        if (on) {
            // Prevents the display from sleeping while the flag is set; clearing it restores the
            // normal timeout.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    public final void showExamSlot(int count, int index, boolean after) {
        // An out-of-range index is ignored without changing the display.
        if (index < 0 || index >= examItems.size())
            return;
        FrameEvent frameEvent = examItems.get(index);
        // Stops the refresh timer before the date label is set from the frame, so the timer does
        // not overwrite it.
        stopRefreshTimer();
        showDate(frameEvent.frame.date);
        matrixView.setVisibility(View.GONE);
        imageAreaBg.setVisibility(View.GONE);
        Frame frame = frameEvent.frame;
        // Every frame is expected to carry "b_data"; it is read without a key check.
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
        // Stored PW study records always use ColorModeView, whatever the current mode.
        if (frame instanceof PwStudyRecord) {
            currentView = com.mimero.pvus_android.view.ColorModeView.getInstance(this, false, false);
        } else {
            switch (currentMode) {
                case MODE_CODE_6:
                case MODE_CODE_7:
                    // In these modes a PW frame is recorded only once the exam list holds more
                    // than 15 entries.
                    if (frame.data.containsKey("pw_data") && examItems.size() > 15) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                    }

                    // A new wrapper is built even when the frame is already a CompositeScan; it is
                    // then replaced by the frame itself.
                    compositeData = new CompositeScan(frame);
                    if (frame instanceof CompositeScan) {
                        compositeData = (CompositeScan) frame;
                    } else {

                        PwData pwData1 = null;

                        if (frame.data.containsKey("color_data")) {

                            // These fields persist across calls: a PW-only frame is combined with
                            // the latest colour or power frame from an earlier call, and storing
                            // one of the two always drops the other.
                            imageModel = frame;
                            powerImage = null;
                        } else if (frame.data.containsKey("power_data")) {

                            powerImage = frame;
                            imageModel = null;

                        } else if (frame.data.containsKey("pw_data")) {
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

                    currentView = CdViewer.getInstance2(this, false, false);
                    // a new B frame index restarts the delayed clearing of the studies
                    if (lastBIndex != bData.index) {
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
                    // Viewer choice by content: not-ready PW, then ready PW, then not-ready colour
                    // or power, then ready colour or power, then B only, enhanced or plain.
                    if (pwData != null && !pwData.ready) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                        currentView = com.mimero.pvus_android.view.PwViewer.getInstance(this, false, false);
                    } else if (pwData != null) {
                        ScanRecorder.getInstance().setRecording(after);
                        ScanRecorder.getInstance().record(frame);
                        currentView = com.mimero.pvus_android.view.PwView.getInstance(this, false, false);
                    } else if ((colorData != null && !colorData.ready)
                            || (powerData != null && !powerData.ready)) {

                        currentView = ColorViewer.obtain(this, false, false);
                        // Remembered here so composite modes can pair it with later PW frames.
                        if (colorData != null && !colorData.ready) {
                            imageModel = frame;
                            powerImage = null;
                        } else if (powerData != null && !powerData.ready) {
                            powerImage = frame;
                            imageModel = null;
                        }
                    } else
                        if (colorData != null || powerData != null) {
                        currentView = ColorViewer2.obtain(this, false, false);
                    } else currentView = bData.enhanced ?
                            EnhanceViewer.getInstance3(this, false, false)
                            : com.mimero.pvus_android.view.GeneralViewer.getInstance(this, false, false);
                    break;
            }
        }


        // While connected, the dual view replaces whichever viewer was picked above.
        if (connected) {
            currentView = com.mimero.pvus_android.view.DualModeView.getInstance(this);
        }
        dataManager = frame;
        if (currentView != null) {
            currentView.setHandler(uiHandler);
            com.mimero.pvus_android.view.BaseViewer.attachView(rootLayout, currentView);
            // Composite modes draw the CompositeScan instead of the raw frame. The PW remeasure
            // count applies only to the raw-frame path.
            if ((currentMode != MODE_CODE_6 && currentMode != MODE_CODE_7) || compositeData == null) {
                currentView.drawFrame(frameEvent);
                // re-measure the PW trace once a few more frames have been shown
                if (pwData != null && !pwData.ready && autoHideCounter >= 0) {

                    // Counts not-ready PW frames shown. Starting from 0, the fourth such frame
                    // triggers remeasure(). The -1 then stops further counting until the counter
                    // is set back to 0 or more.
                    if (autoHideCounter < 3) {
                        autoHideCounter = autoHideCounter + 1;
                    } else {
                        com.mimero.pvus_android.view.PwViewer.getInstance(null, false, false).remeasure();
                        autoHideCounter = -1;
                    }
                }
            } else {
                // Replaces the frame inside the event held in examItems, so showing this slot
                // again takes the CompositeScan branch and reuses it directly.
                frameEvent.frame = compositeData;
                currentView.drawFrame(frameEvent);
            }
            currentView.setDrawingRegion(frameEvent.markGroup);
            // The sequence shown is 1-based: slot index 0 of 10 shows as 1 of 10.
            currentView.setSequence(index + 1, count);
            currentView.setLargeScreen(MyApplication.isLargeScreen());
        }
        // A frame that differs from the previous one empties the exam list and resets the scan
        // controller. This runs after drawing, so the slot just shown is dropped too.
        if (lastFrame != null && !lastFrame.isSameAs(frameEvent)) {
            examItems.clear();
            ScanController.getInstance().reset();
        }
        lastFrame = frameEvent;
    }


}
