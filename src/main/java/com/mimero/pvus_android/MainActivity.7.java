package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.sql.DBPaintInfo;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorViewer;
import com.mimero.pvus_android.view.DualViewer;
import com.mimero.pvus_android.view.PwViewer;
import com.mimero.pvus_android.view.SpectrumViewer;

import java.io.File;
import java.util.List;
import java.util.Set;

import annotation.AnnotationStore;
import app.fetal.PwMarkSet;
import app.AppContextHolder;
import model.FrameEvent;
import capture.StudyRecord;
import model.Frame;
import model.PwData;
import app.scan.ScanController;
import dao.PaintInfoDao;
import config.ConfigStore;
import startup.AppInitializer;
import processing.PatientProvider;
import probe.ProbeInfo;
import dicom.SentRecordStore;
import ultrasound.BaseTask;
import app.ultrasound.DeviceLinkManager;
import ultrasound.LinearProfile;
import app.ultrasound.ImageMode;
import app.ultrasound.PrefsStore;
import app.ultrasound.Profile;
import viewer.FlowViewer;
import app.colorview.NullViewer;
import wifi.probe.PrinterManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int REQUEST_CODE_WRITE = 10016;
    public static final int FRAME_RATE_MODE = 2;
    public static final int MODE_CODE_4 = 4;
    public static final int MODE_CODE_5 = 5;
    public static final int MODE_CODE_6 = 6;
    public static final int MODE_CODE_7 = 7;

    public static LinearLayout rootLayout;

    public static int defaultLevel = 100;//默认的缓存档位

    public static FrameEvent lastFrame;

    public static int doubleViewState;
    public static boolean languageChanged = true;

    public static final int REQUEST_CODE_CAMERA = 10006;
    public static final int MSG_PANEL_CLOSE = 10009;
    public static final int PATIENT_REQUEST_CODE = 10013;

    public static final Object SAVE_LOCK = new Object();

    public Frame currentFrame;
    public Button examButton;
    public View examPopupView;
    public DelayedClearThread clearTimer;
    public PopupWindow examPopup;
    public View ipPopupView;
    public PopupWindow ipPopup;
    public IpWatcherThread ipWatcherThread;
    public Image3DView img;
    public List<DBPaintInfo> paintInfoList;
    public ImageButton backButton2;
    public File tempFile;
    public StudyRecord studyRecord;
    public View displayView;
    public PopupWindow dialogPopup;
    public LinearLayout bottomBar;
    public ImageView previewImage;
    public LinearLayout headerLayout;
    public VideoView videoView;
    public LinearLayout footerLayout;
    public TextView dcm1TitleText;
    public TextView dcm2TitleText;
    public File cacheFile;
    public EditText dcm1ServiceEdit;
    public boolean autoSaveEnabled;
    public TextView timeLabel;
    public EditText dcm1AeTitleEdit;
    public ProgressBar loadingBar;
    public EditText dcm2IpEdit;
    public EditText dcm2AeTitleEdit;
    public TextView dateLabel;
    public EditText mwlIpEdit;
    public TextView frameCountLabel;
    public EditText patientIdEdit;
    public TextView infoLabel;
    public EditText patientNameEdit;
    public TextView adminLoginButton;
    public EditText ageEdit;
    public ImageButton settingsButton;
    public EditText sexEdit;
    public View loadingView;
    public PopupWindow loadingPopup;
    public ProbeListener probeListener;
    public ConnectionListener connectionListener;
    public EditText notesEdit;
    public PopupWindow infoPopup;
    public boolean awaitingColorData;
    public LinearLayout dcm1Layout;
    public TextView statusText;
    public boolean isRecording;
    public boolean isPinging;
    public long lastUpdateTimestamp;
    public final int frameGap;
    public boolean connected;
    public final String imageIndexKey;
    public final String prefKeyGain;
    public final String deviceName;
    public List<String> tagList;
    public boolean isBusy;
    public int keyIndex;
    public int activeIndex;
    public int activeCount;
    public boolean canFreeze;
    public final Set<String> pendingFileNames;

    @SuppressLint("HandlerLeak")
    public Handler uiHandler;

    public long lastBackPressTime;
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
        setFullScreen(true);
        PaintInfoDao.getInstance(this);
        SentRecordStore.getInstance(this);
        AnnotationStore.getInstance(this);
        AppContextHolder.getInstance(this);

        // Orientation 2 selects the vertical layout. onResume maps 2 to portrait, 1 to reverse
        // landscape and any other value to landscape.
        doubleViewState = PrefsStore.getInstance(this).getInt("Orientation", 0);
        if (doubleViewState == 2) {
            setContentView(R.layout.activity_main_vertical);
            connected = false;
        } else {
            setContentView(R.layout.activity_main);
        }

        initLoginViews();
        initViews();
        // The null context relies on the store already obtained with this activity above.
        // defaultLevel sets the frame cap used in onFrame, 100 if unset.
        defaultLevel = PrefsStore.getInstance(null).getInt("IMAGE_COUNT_MAX", 100);

        // Posted with a 30 ms delay, so refreshDisplay runs after onCreate has returned rather
        // than inside it.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.refreshDisplay(MainActivity.this);
            }
        }, 30L);

        probeListener = new ProbeListener();
        connectionListener = new ConnectionListener();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session reset runs on a worker thread under the model lock. onCreate does
                // not wait for it, and other code holding the same lock is kept out while it runs.
                synchronized (MainActivity.getModelLock()) {
                    MainActivity.resetSession(MainActivity.this);
                }
            }
        }).start();

        setNavigationBarBlack();
        AppHelper.setScreenBrightness(this, 255);

        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // The location permission check starts after a 5 ms pause off the main thread.
                    // An interrupt is only logged and the check still runs.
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
        // Teardown holds SAVE_LOCK, so it does not interleave with other work synchronized on that
        // lock. The session is stopped before the link is disconnected and released, and the
        // printer listener is removed before the printer disconnects.
        synchronized (SAVE_LOCK) {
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
            // Files still listed as pending are removed when the activity is destroyed.
            if (pendingFileNames.size() > 0) {
                ProbeControl.removeFiles(pendingFileNames);
            }
            stopRefreshTimer2();
        }
    }

    // 一秒内连按两次返回键则退到后台
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Two Back presses within 1000 ms move the task to the background instead of finishing
            // it. The timestamp is recorded on both branches, so a third press within a second of
            // the second press also counts as a double press.
            if ((System.currentTimeMillis() - lastBackPressTime) < 1000) {
                moveTaskToBack(false);
                lastBackPressTime = 0;
            } else {
                Toast.makeText(this, getResources().getString(R.string.again_exit), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        doubleViewState = PrefsStore.getInstance(this).getInt("Orientation", 0);
        // languageChanged starts true, so the first onResume sets the orientation and attaches an
        // empty viewer. Later resumes rebuild only when the flag is set again. Being static, it
        // lasts across activity instances in the same process.
        if (languageChanged) {
            if (rootLayout != null) {
                rootLayout.removeAllViews();
            }
            if (doubleViewState == 2) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                connected = false;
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
            BaseViewer.attachView(rootLayout, NullViewer.create(this));
        }
        // The cache file is deleted on both resume and stop, so it never outlives a visible
        // session.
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
        if (cacheFile != null) {
            cacheFile.delete();
        }
        previewImage.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * 清除显示
     */
    public class DelayedClearThread extends Thread {
        public boolean cancelled = false;

        public DelayedClearThread() {
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled) {
                MainActivity.getStudies(MainActivity.this).clear();
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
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
            // For these preset prefixes (the last one only in PW scan mode), an active flow in
            // display mode 3 just refreshes the session and returns. The frame is not stored, the
            // connected state is not set and the layout is not updated. The prefixes include a
            // trailing space, so a name equal to the bare prefix does not match.
            if (scanProfile.presetName.startsWith("KW-1C ") || scanProfile.presetName.startsWith("SW-1C ") || (scanProfile.presetName.startsWith("UX-8C ") && ProbeControl.getMode() == ProbeControl.ScanMode.PW)) {
                ImageMode op = DeviceLinkManager.getInstance(null).getSession();
                if (op.isFlowActive() && op.getDisplayMode() == 3) {
                    op.refresh();
                    return;
                }
            }

            MainActivity.setConnected(MainActivity.this, true);
            FrameEvent frameEvent = new FrameEvent(frameModel);
            MainActivity.getStudies(MainActivity.this).add(frameEvent);
            // The frame list is capped at defaultLevel entries and drops the oldest first. With
            // the default of 100, the 101st frame evicts index 0, so only the newest 100 are kept.
            // activeCount is then the index of the newest frame.
            if (MainActivity.getStudies(MainActivity.this).size() > MainActivity.defaultLevel) {
                MainActivity.getStudies(MainActivity.this).remove(0);
            }

            MainActivity activity = MainActivity.this;
            MainActivity.setActiveCount(activity, MainActivity.getStudies(activity).size() - 1);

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
                        // A new Java array is zero-filled and keeps the original length.
                        // Downstream sees silent spectrum and audio of the expected size.
                        // PwProcessor.update above has already taken the level from the unblanked
                        // data.
                        pwData.spectrumData = new byte[pwData.spectrumData.length];
                        pwData.audioData = new byte[pwData.audioData.length];
                        MainActivity.incrementPendingIndex(MainActivity.this);
                    } else {
                        MainActivity.getStudies(MainActivity.this).clear();
                        ProbeInfo.getInstance().reset();
                        MainActivity.this.awaitingColorData = false;
                    }
                }
                frameEvent.spectrum = ProbeInfo.getInstance().process(pwData.spectrumData);
            }

            MainActivity layoutActivity = MainActivity.this;
            MainActivity.updateLayout(layoutActivity, MainActivity.getStudies(layoutActivity).size(),
                    MainActivity.getStudies(MainActivity.this).size() - 1, true);
            BaseViewer.getCurrent().setDisplayState(1);
        }

        @Override
        public void onConnectionChanged(boolean z) {
            super.onConnectionChanged(z);
            MainActivity.setScanning(MainActivity.this, z);
            // On a disconnect the provider is paused and the link dropped. The lines after this
            // branch still unpause the link manager, reset the PW processor and clear the frozen
            // flag, whichever way the connection went.
            if (!z) {
                PatientProvider.getInstance(null).setPaused(true);
                DeviceLinkManager.getInstance(null).stop();
                ProbeControl.setDeviceActive(false);
                MainActivity.setViewMode(1);
            }
            DeviceLinkManager.getInstance(null).setPaused(false);
            ProbeInfo.getInstance().reset();
            ProbeControl.setFrozen(false);

            MainActivity.getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.getFrameContainer(MainActivity.this).setAlpha(0.5f);
            MainActivity.getFrameContainer(MainActivity.this).setVisibility(View.GONE);
            if (z) {
                Profile ap = DeviceLinkManager.getInstance(null).getProfile();
                DeviceLinkManager.getInstance(null).getSession();
                // Probe codes starting with SL-2C use the 16, 8 scale. Every other probe uses 8,
                // 4.
                if (ap.getCode().startsWith("SL-2C")) {
                    ProbeInfo.getInstance().configure(16, 8);
                } else {
                    ProbeInfo.getInstance().configure(8, 4);
                }

                MainActivity.getInfoText(MainActivity.this).setText(ap.presetName);
                String presets = ConfigStore.getInstance(null).getPresetName(ap.getCode());
                List<String> tagArray = ConfigStore.getInstance(null).getExamItems(ap.getCode());
                // The confirm button is shown only when both the tag list and the preset name
                // exist for this probe code. If either is null, it is hidden and disabled.
                if ((tagArray == null) || (presets == null)) {
                    MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                    MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                } else {
                    // The tag list is cleared before it is refilled, so tags from the previous
                    // probe never remain. The scanner is notified after the list is complete.
                    MainActivity.getTags(MainActivity.this).clear();//来了；先清空再赋值，然后去通知SeekBar获取最新值
                    MainActivity.getTags(MainActivity.this).addAll(tagArray);
                    MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();

                    MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                    MainActivity.getConfirmButton(MainActivity.this).setEnabled(true);
                    // The preset name must match a string resource in this package. getIdentifier
                    // returns 0 for an unknown name, and getString(0) then throws
                    // Resources.NotFoundException.
                    int lineCode = MainActivity.this.getResources().getIdentifier(presets, "string", MainActivity.this.getPackageName());
                    String tagValue = MainActivity.this.getResources().getString(lineCode);

                    MainActivity.getConfirmButton(MainActivity.this).setText(tagValue);
                    MainActivity.displayMessage(MainActivity.this, presets);
                }

                if (ap.isDualMode()) {
                    BaseViewer.setDualSupported(true);
                } else {
                    BaseViewer.setDualSupported(false);
                }

                if (!ap.isVolume() && !ap.isCurveEnabled()) {
                    MainActivity.getSwitchView3d(MainActivity.this).setVisibility(View.GONE);
                    MainActivity.getSeventhView3d(MainActivity.this).setVisibility(View.VISIBLE);
                } else {
                    MainActivity.getSwitchView3d(MainActivity.this).setVisibility(View.VISIBLE);
                    MainActivity.getSeventhView3d(MainActivity.this).setVisibility(View.GONE);
                }

                String probeCode = ap.getCode();
                // Everything from the first "_PA" onward is dropped, so "X1_PA_B" becomes "X1". A
                // code without "_PA" is used unchanged.
                ProbeControl.setBaseModelId(probeCode.contains("_PA") ? probeCode.substring(0, probeCode.indexOf("_PA")) : probeCode);
            } else {
                MainActivity.setConnected(MainActivity.this, false);
                MainActivity.getInfoText(MainActivity.this).setText("");
                if (MainActivity.getCameraController(MainActivity.this) != null) {
                    MainActivity.getCameraController(MainActivity.this).setDisplayState(0);
                }
                MainActivity.getTags(MainActivity.this).clear();
                MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();
                MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);

                ProbeControl.setBaseModelId("");
                MainActivity.getFifthView3d(MainActivity.this).setImageResource(R.drawable.d_image);
                MainActivity.getSixthView3d(MainActivity.this).setImageResource(R.drawable.d_image);
                MainActivity.getSwitchView3d(MainActivity.this).reset();
                MainTabFragment.setLiveState(false);
                MainActivity.getBottomPanel(MainActivity.this).setVisibility(View.GONE);
            }
            MainActivity.refreshView(MainActivity.this);
        }

        @Override
        public void onProfileChanged(Profile profile) {
            super.onProfileChanged(profile);
        }

        @Override
        public void onRunStateChanged(boolean running) {
            super.onRunStateChanged(running);
            // In playback mode a start is undone by freezing the session, and none of the
            // live-mode handling below runs.
            if (MainActivity.isPlaybackMode(MainActivity.this) && running) {
                ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                if (session.isRunning()) {
                    session.freeze();
                }
                return;
            }
            MainActivity activity = MainActivity.this;
            if (running) {
                MainActivity.getStudies(activity).clear();
                MainActivity.this.setLiveMode(true);
                MainActivity.this.setControlsEnabled(false);
                MainActivity.setCurrentFrame(MainActivity.this, null);
                MainActivity.setSelectedStudy(MainActivity.this, null);
                MainActivity.getIconImage(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getToolPanel(MainActivity.this).setVisibility(View.VISIBLE);
                BaseViewer.getCurrent().setDisplayState(1);
                MainActivity.getStudies(MainActivity.this).clear();
                if (BaseViewer.getCurrent() instanceof ColorViewer) {
                    ScanController.getInstance().reset();
                }
                if (BaseViewer.getCurrent() instanceof SpectrumViewer
                        || BaseViewer.getCurrent() instanceof PwViewer) {
                    ProbeInfo.getInstance().reset();
                }
                Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                if (profile.isCurveEnabled()) {
                    ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                    if (session != null && session.getScanMode() == 7
                            && ((LinearProfile) DeviceLinkManager.getInstance(null).getProfile()).config.scanType == 8) {
                        String presetName = ConfigStore.getInstance(null).getPresetName(profile.getCode());
                        // VesselFlow预设下按预设配置设置PRF
                        if (presetName.equals("VesselFlow")) {
                            // && binds tighter than ||. This reads as: the current viewer is a
                            // PwViewer, or it is a DualViewer whose sub viewer is a PwViewer.
                            if (BaseViewer.getCurrent() instanceof PwViewer
                                    || BaseViewer.getCurrent() instanceof DualViewer
                                    && ((DualViewer) BaseViewer.getCurrent()).getSubViewer() instanceof PwViewer) {
                                ConfigStore.getInstance(null).setChanged(false);
                                JSONObject config = ConfigStore.getInstance(null).getConfig(profile.getCode(), presetName);
                                try {
                                    // The PRF is stored as a string under bd_PRF in the preset
                                    // config. If the key is missing, a JSONException is thrown and
                                    // PRF 3 is used instead.
                                    session.setPrf(Integer.parseInt(config.getString("bd_PRF")));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    session.setPrf(3);
                                }
                            }
                        }
                    }
                    // Any running clear thread is cancelled before a new one starts, so only the
                    // newest restart clears the frames 1.5 s later. A cancelled thread still
                    // finishes its sleep, then exits without clearing.
                    if (MainActivity.getViewMode() == 6) {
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
                activity.setControlsEnabled(true);
                Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                ConfigStore.getInstance(null).getPresetName(profile.getCode());
                ImageMode session = DeviceLinkManager.getInstance(null).getSession();
                if (profile.isCurveEnabled()) {
                    LinearProfile linearProfile = (LinearProfile) profile;
                    // On a freeze in mode 7 with flow enabled, a flow marker is added when the
                    // scan type is 8 or the preset has this prefix. For a dual view the marker
                    // goes to the sub viewer, and nothing is added while the current viewer is
                    // inactive.
                    if (session.getScanMode() == 7 && ConfigStore.getInstance(null).isFlowEnabled()
                            && (linearProfile.config.scanType == 8 || profile.presetName.startsWith("UL-1E "))) {
                        PwMarkSet marker = new PwMarkSet();
                        if (BaseViewer.getCurrent().isActive()) {
                            if (BaseViewer.getCurrent() instanceof FlowViewer
                                    || BaseViewer.getCurrent() instanceof PwViewer
                                    || BaseViewer.getCurrent() instanceof SpectrumViewer) {
                                MainActivity.getCameraController(MainActivity.this).addAnnotation(marker);
                            } else if (BaseViewer.getCurrent() instanceof DualViewer) {
                                ((DualViewer) MainActivity.getCameraController(MainActivity.this)).getSubViewer().addAnnotation(marker);
                            }
                        }
                    }
                }
                MainActivity.getIconImage(MainActivity.this).setVisibility(View.INVISIBLE);
                MainActivity.getToolPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                BaseViewer.getCurrent().setDisplayState(0);
            }
            FreezeFragment.getInstance().setImageCount(MainActivity.getStudies(MainActivity.this).size());
            // The button panel is shown when the capture settings report one or the probe name has
            // either of these prefixes.
            MainTabFragment.setButtonPanelVisible(ProbeControl.isPanelVisible()
                    || ProbeControl.getProbeName().startsWith("KX-1CTB")
                    || ProbeControl.getProbeName().startsWith("UX-1CTB "));
            if (ProbeControl.isObstetricMode()) {
                ImageMode op = DeviceLinkManager.getInstance(null).getSession();
                if (op != null) {
                    MainTabFragment.setObstetricState(op.getFlowState());
                }
            }
            MainTabFragment.setHasImages(MainActivity.getStudies(MainActivity.this).size() > 0);
            MainTabFragment.setLiveState(running);
            // 冻结时自动保存，两次保存至少间隔5秒
            if (MainActivity.isAutoSaveEnabled(MainActivity.this) && !running
                    && System.currentTimeMillis() - MainActivity.getLastAutoSaveTime(MainActivity.this) > 5000L
                    && MainActivity.getStudies(MainActivity.this).size() > 10) {
                if (ProbeControl.isAutoSaveImage()) {
                    MainActivity.saveCurrentImage(MainActivity.this);
                }
                // Cine is never auto-saved in playback mode. After a cine save the freeze screen's
                // save action is disabled.
                if (!MainActivity.isPlaybackMode(MainActivity.this) && ProbeControl.isAutoSaveCine()) {
                    MainActivity.saveCurrentCine(MainActivity.this);
                    FreezeFragment.setSaveEnabled(false);
                }
                MainActivity.setLastAutoSaveTime(MainActivity.this, System.currentTimeMillis());
            }
            MainActivity.setConnected(MainActivity.this, running);
            MainActivity.refreshView(MainActivity.this);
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
            if (!MainActivity.isAutoSaveEnabled(MainActivity.this)) {
                MainActivity activity = MainActivity.this;
                // A save from the probe button needs auto-save off, no busy state, no playback and
                // at least 10 stored frames. The message must be JSON with SAVE_BUTTON equal to
                // CLICKED. Malformed JSON or a missing key is logged and ignored.
                if (!activity.isBusy && !MainActivity.isPlaybackMode(activity)
                        && MainActivity.getStudies(MainActivity.this).size() >= 10) {
                    try {
                        if (new JSONObject(message).getString("SAVE_BUTTON").equals("CLICKED")) {
                            MainActivity.saveCurrentImage(MainActivity.this);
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
            // A null profile only clears the info text. The probe code and tags are left as they
            // are.
            if (scanProfile == null) {
                MainActivity.getInfoText(MainActivity.this).setText("");
            } else {
                String probePrefix = scanProfile.getCode();
                ProbeControl.setBaseModelId(probePrefix.contains("_PA") ? probePrefix.substring(0, probePrefix.indexOf("_PA")) : probePrefix);
                MainActivity.getInfoText(MainActivity.this).setText(scanProfile.presetName);
                MainActivity.refreshView(MainActivity.this);

                // Presets starting with these prefixes update only the probe code and info text
                // here. The confirm button and the tag list keep their current state.
                if (!scanProfile.presetName.startsWith("KX-1CT") && !scanProfile.presetName.startsWith("UX-1C")) {
                    String presets = ConfigStore.getInstance(null).getPresetName(scanProfile.getCode());
                    List<String> tagArray = ConfigStore.getInstance(null).getExamItems(scanProfile.getCode());
                    if ((tagArray == null) || (presets == null)) {
                        MainActivity.getConfirmButton(MainActivity.this).setEnabled(false);
                        MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                    } else {
                        MainActivity.getTags(MainActivity.this).clear();//来了；先清空再赋值，然后去通知SeekBar获取最新值
                        MainActivity.getTags(MainActivity.this).addAll(tagArray);
                        MainActivity.getScanner(MainActivity.this).notifyDataSetChanged();

                        MainActivity.getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                        MainActivity.getConfirmButton(MainActivity.this).setEnabled(true);
                        int lineCode = MainActivity.this.getResources().getIdentifier(presets, "string", MainActivity.this.getPackageName());
                        String tagValue = MainActivity.this.getResources().getString(lineCode);

                        MainActivity.getConfirmButton(MainActivity.this).setText(tagValue);
                        MainActivity.displayMessage(MainActivity.this, presets);
                    }
                }
            }
        }
    }
}
