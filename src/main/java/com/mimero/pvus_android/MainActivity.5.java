package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.PwView;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import model.FrameEvent;
import model.PatientInfo;
import network.NetworkTool;
import probe.ProbeInfo;
import app.scan.ScanController;
import app.ultrasound.PrefsStore;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int STATE_FROZEN = 1;
    public static final int MODE_B_SCAN = 3;
    public static LinearLayout rootLayout;
    public static final int MSG_KEEP_SCREEN_OFF = 10009;
    public static final int REQUEST_CODE_10011 = 10011;
    public static final int PATIENT_REQUEST_CODE = 10013;
    public static int selectedIndex;

    public TextView registrationText;
    public PopupWindow examPopup;
    public TextView imageViewLeft;
    public TextView productNameText;
    public BatteryView batteryView;
    public Image3DView imageLeft;
    public Image3DView imageRight;
    public ImageButton captureButton;
    public File tempFile;
    public PatientInfo currentPatient;
    public TextView dateLabel;
    public EditText dcm1AeTitleEdit, dcm2AeTitleEdit, dcmPortEdit;
    public TextView timeLabel, headerLabel;
    public TextView patientInfoLabel, patientNameLabel;
    public ConnectionListener connectionListener;
    public View toastView;
    public PopupWindow loadingPopup;
    public LinearLayout menuLayout;
    public int activeIndex;
    public BaseViewer currentViewer;
    public boolean connected;
    public final int requestCode10001 = 10001;
    public final int requestCode10002 = 10002;
    public final int requestCode10003 = 10003;
    public final int requestCode10004 = 10004;

    public boolean autoSaveEnabled = false;

    public final String imageIndexKey = "image_index";
    public final String deviceName = "open_audio";
    public final String prefKeyGain = "update_pick";

    public ArrayList<FrameEvent> examItems = new ArrayList<>();
    public int currentIndex = 0;
    public List<String> examMenuItems = new ArrayList<String>();
    public boolean firstRun = true;
    public boolean isNeedleSwapped = true;
    public boolean isPinging = false;

    public int colorBlueLight = Color.argb(20, 0, 0, 0xFF), colorBlueDark = Color.argb(0x21, 0, 0, 0xFF);
    public int colorGreenLight = Color.argb(0x1A, 0, 0xFF, 0), colorGreenDark = Color.argb(0x32, 0, 0xFF, 0);

    public float lastTouchValue = -1.0F;
    public boolean frozen = false;
    public int loginRole = 101;
    public String statusMessage = "";
    public List<String> needleModeItems = new ArrayList<String>();
    public final Set<String> pendingFileNames = new HashSet<String>();
    public float touchDownX = 0.0F;
    public int sensitivity = 80;
    public float touchDownY = 0.0F;

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Only the 10001, 8193 and 8194 cases break out of this switch to reach the image
            // index refresh after it; every other case returns. 10001 also returns early unless
            // its update_pick flag is set.
            switch (msg.what) {
                case 10001:
                    Bundle bundle = msg.getData();
                    int index = bundle.getInt(imageIndexKey);
                    // Drops indexes past the last study. With no studies the limit is -1, so every
                    // non-negative index is dropped.
                    if (index > MainActivity.getStudies(MainActivity.this).size() - 1) return;
                    boolean black = bundle.getBoolean(deviceName);
                    MainActivity.updateLayout(MainActivity.this, MainActivity.getStudies(MainActivity.this).size(), index, black);
                    BaseViewer.getCurrent().setDisplayState(2);
                    boolean pick = bundle.getBoolean(prefKeyGain);
                    // Without this flag the layout is updated but the freeze panel's image index
                    // is left unchanged.
                    if (pick == false) return;
                    break;
                case 10002:
                    BaseViewer.getCurrent().setDisplayState(0);
                    return;
                case 8193:
                    // Stepping between stored images is ignored while connected.
                    if (MainActivity.isConnected(MainActivity.this))
                        return;
                    int curIndex = MainActivity.getActiveCount(MainActivity.this);
                    // Does not step below the first image, so repeated messages at index 0 do
                    // nothing.
                    if (curIndex > 0) {
                        MainActivity.decrementActiveCount(MainActivity.this);
                        MainActivity.updateLayout(MainActivity.this, MainActivity.getStudies(MainActivity.this).size(),
                                MainActivity.getActiveCount(MainActivity.this), false);
                        BaseViewer.getCurrent().setDisplayState(2);
                    }
                    break;
                case 8194:
                    if (MainActivity.isConnected(MainActivity.this))
                        return;
                    curIndex = MainActivity.getActiveCount(MainActivity.this);
                    // Does not step past the last image. With an empty list the limit is -1, so
                    // nothing happens.
                    if (curIndex < MainActivity.getStudies(MainActivity.this).size() - 1) {
                        MainActivity.incrementActiveCount(MainActivity.this);
                        MainActivity.updateLayout(MainActivity.this, MainActivity.getStudies(MainActivity.this).size(),
                                MainActivity.getActiveCount(MainActivity.this), false);
                        BaseViewer.getCurrent().setDisplayState(2);
                    }
                    break;
                default: {
                    switch (msg.what) {
                        case 8196: {
                            // Only acts when the dual mode view is the current viewer.
                            if (BaseViewer.getCurrent() != DualModeView.getInstance(null)) return;
                            if (MainActivity.isConnected(MainActivity.this)) {
                                // Studies are cleared and the sub view's controller reset only
                                // when connected and the mode actually changes. The mode is set
                                // and the measure layout refreshed either way.
                                if (DualModeView.getInstance(null).getMode() != 0) {
                                    MainActivity.getStudies(MainActivity.this).clear();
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
                        case 8197: {
                            if (BaseViewer.getCurrent() != DualModeView.getInstance(null)) return;
                            if (MainActivity.isConnected(MainActivity.this)) {
                                // Same rule as the mode 0 case: clear and reset only when
                                // connected and leaving another mode.
                                if (DualModeView.getInstance(null).getMode() != 1) {
                                    MainActivity.getStudies(MainActivity.this).clear();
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
                        // Sent as MSG_KEEP_SCREEN_OFF; lets the screen turn off again.
                        case 10009:
                            setKeepScreenOn(false);
                            return;
                        case 10017:
                            // Shows the last study in the list.
                            MainActivity.updateLayout(MainActivity.this, MainActivity.getStudies(MainActivity.this).size(),
                                    MainActivity.getStudies(MainActivity.this).size() - 1, true);
                            return;
                        case 10010:
                            MainActivity.applyDateStamp(MainActivity.this, new Date());
                            return;
                        case 10014:
                            // The confirmation popup is closed before the ping result is shown, so
                            // the two never overlap.
                            if (MainActivity.getConfirmPopup(MainActivity.this) != null) {
                                MainActivity.getConfirmPopup(MainActivity.this).dismiss();
                                MainActivity.setConfirmPopup(MainActivity.this, null);
                            }
                            NetworkTool.PingResult pingResult = (NetworkTool.PingResult) msg.obj;
                            boolean flag = false;
                            // A zero exit code is enough. Otherwise any non-empty output without
                            // "100% packet loss" also counts, so partial loss still shows success.
                            if (pingResult.exitCode == 0 || (!pingResult.output.isEmpty() && pingResult.output.indexOf("100% packet loss") == -1)) {
                                //计为ping通
                                flag = true;
                            }
                            MainActivity.setToastView(MainActivity.this, View.inflate(MainActivity.this, R.layout.upload_success_view, null));
                            MainActivity.setLoadingPopup(MainActivity.this, new PopupWindow(MainActivity.getToastView(MainActivity.this),
                                    (int) (200 * MyApplication.getDipUnitPx()), ViewGroup.LayoutParams.WRAP_CONTENT, true));
                            MainActivity.getLoadingPopup(MainActivity.this).showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
                            ImageView uploadSuccessImg = (ImageView) MainActivity.getToastView(MainActivity.this).findViewById(R.id.upload_success_img);
                            TextView uploadSuccessText = (TextView) MainActivity.getToastView(MainActivity.this).findViewById(R.id.upload_success_tx);
                            String pingStr = "";
                            if (flag) {
                                uploadSuccessImg.setImageResource(R.drawable.ic_success);
                                // Shows the text after the last "---". If "---" is absent,
                                // lastIndexOf gives -1 and the text starts at the third character.
                                pingStr = pingResult.output.substring(pingResult.output.lastIndexOf("---") + 3);
                            } else {
                                uploadSuccessImg.setImageResource(R.drawable.ic_icon_failure);
                                pingStr = MainActivity.this.getResources().getString(R.string.ping_failure) + " " + pingResult.address;
                            }
                            uploadSuccessText.setText(pingStr);
                            // Unfreezes once the ping result is on screen.
                            MainActivity.setFrozen(MainActivity.this, false);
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
                                    Message m = new Message();
                                    m.what = 10015;
                                    MainActivity.getUiHandler(MainActivity.this).sendMessage(m);
                                }
                            }.start();
                            return;
                        case 10015:
                            // Null check makes a late or repeated 10015 harmless after the popup
                            // is gone.
                            if (MainActivity.getLoadingPopup(MainActivity.this) != null) {
                                MainActivity.getLoadingPopup(MainActivity.this).dismiss();
                                MainActivity.setLoadingPopup(MainActivity.this, null);
                            }
                            return;
                        case 10016:
                            if (MainActivity.getConfirmPopup(MainActivity.this) != null) {
                                MainActivity.getConfirmPopup(MainActivity.this).dismiss();
                                MainActivity.setConfirmPopup(MainActivity.this, null);
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
            FreezeFragment.getInstance().updateImageIndex(MainActivity.getActiveCount(MainActivity.this));
        }

    };

    public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Missing extras fall back to level 0 and scale 100, giving 0%.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer percentage, truncated: level 7 of scale 8 gives 700 / 8 = 87.
                int percentage = level * 100 / scale;
                // EXTRA_PLUGGED value, -1 when the extra is absent.
                int position = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                MainActivity.getBatteryView(MainActivity.this).setPower(percentage);
                MainActivity.getBatteryView(MainActivity.this).setPlugged(position);
            }
        }
    };

    public long lastBackPressTime = 0;
    public IdleTimeoutThread idleTimeoutThread = null;
    public int loginMethod = 101;
    public boolean loginFromSettings = false;
    public int savedLoginMethod = 101;

    // Thread that clears the studies after a delay unless cancelled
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
                // An interrupted sleep is not treated as a cancel; the check below still runs.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Check if the task was not cancelled before executing
            if (!cancelled) {
                // Clear the studies and send a command to the probe control
                MainActivity.getStudies(MainActivity.this).clear();
                // Sent only after the studies are cleared, and only when not cancelled.
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
    }

    /**
     * Fills the registration, product name and model labels from the probe info prefix. The first
     * matching branch wins. An unknown prefix leaves each label with its caption only.
     */
    public void showProductInfo(String info){
        //注册证：粤械注准20212060226
        //产品名称：掌上彩色多普勒超声显像仪
        //产品型号：P5L、P6L、P5C、P6C
        if(info.startsWith("UL-1C")||info.startsWith("US-1C")||info.startsWith("UL-1H")){
            registrationText.setText("注册证：粤械注准20212060226");
            productNameText.setText("产品名称：掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：P5L、P6L、P5C、P6C");
        }else if(info.startsWith("SL-5C")||info.startsWith("SL-5H")||info.startsWith("SS-5C")||info.startsWith("SS-5H")||info.startsWith("SS-5HS")){
            registrationText.setText("注册证：粤械注准20212060093");
            productNameText.setText("产品名称：无线掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：H5L、H6L、H5C、H6C");
        }else if(info.startsWith("SX-1CT")||info.startsWith("SX-2CT")){
            registrationText.setText("注册证：粤械注准20212060227");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：D5CL、D6CL、D5CE、D6CE");
        }else if(info.startsWith("UX-8C")){
            registrationText.setText("注册证：粤械注准20212061136");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：D2CL、D3CL");
        }else if(info.startsWith("US-2T")){
            registrationText.setText("注册证：粤械注准20212061137");
            productNameText.setText("产品名称：腔内无线掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：P5E、P6E");
        }else if(info.startsWith("UL-1E")||info.startsWith("US-1E")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：P1L、P2L、P1C、P2C");
        }else if(info.startsWith("PA-2C")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：相控掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：P3H、P4H");
        }else if(info.startsWith("UX-8P")){
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            imageViewLeft.setText("产品型号：D1CP、D2CP、D3CP");
        } else {
            registrationText.setText("注册证：");
            productNameText.setText("产品名称：");
            imageViewLeft.setText("产品型号：");
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
     * as soon as it is registered.
     */
    public final void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, filter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The temp file is deleted whatever the result code.
        if (requestCode == 10001) {
            File file = tempFile;
            if (file != null) {
                file.delete();
            }
        } else if (requestCode == 10006) {
            // Only the first positive extra is acted on, in this order: channel, DICOM settings,
            // login method, advanced, language, orientation.
            if (resultCode == RESULT_OK && data != null) {
                int channel = data.getIntExtra("channel", -1);
                int loginMethodExtra = data.getIntExtra("LOGIN_METHOD", -1);
                int dcmSetting = data.getIntExtra("DCM_SETTING", -1);
                int advanced = data.getIntExtra("advanced", -1);
                String language = data.getStringExtra("language");
                int orientation = data.getIntExtra("orientation", -1);
                if (channel > 0) {
                    Toast toast;
                    // The message is chosen by comparing with the current channel before the new
                    // one is stored. Swapping these two steps would always report the channel as
                    // in use.
                    if (connected) {
                        toast = Toast.makeText(this,
                                getString(ProbeControl.getChannel() == channel ? R.string.channel_using : R.string.restart_probe),
                                Toast.LENGTH_LONG);
                        // The channel is stored even when it equals the current one.
                        ProbeControl.setChannel(channel);
                    } else {
                        // When not connected, the channel is not stored.
                        toast = Toast.makeText(this, getString(R.string.not_connected), Toast.LENGTH_LONG);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (dcmSetting > 0) {
                    showDicomSettings();
                } else if (loginMethodExtra > 0) {
                    // Marks the login dialog as opened from the settings screen.
                    loginFromSettings = true;
                    showLoginDialog(loginMethodExtra);
                } else if (advanced > 0) {
                    showAdvancedSettings();
                } else if (language != null) {
                    View view = View.inflate(this, R.layout.language_view, null);
                    new PopupWindow(view, (int) (MyApplication.getDipUnitPx() * 80.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true)
                            .showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                    TextView languageZh = (TextView) view.findViewById(R.id.language_zh);
                    TextView languageEn = (TextView) view.findViewById(R.id.language_en);
                    languageZh.setOnClickListener(this);
                    languageEn.setOnClickListener(this);
                    // Disable the option for the language already in use
                    String locale = PrefsStore.getValue(this, "locale_language");
                    // Any locale other than zh or en leaves both options enabled.
                    if (locale.startsWith("zh")) {
                        languageZh.setAlpha(0.5F);
                        languageZh.setEnabled(false);
                    } else if (locale.startsWith("en")) {
                        languageEn.setAlpha(0.5F);
                        languageEn.setEnabled(false);
                    }
                } else if (orientation >= 0) {
                    onOrientationChanged(orientation);
                }
            }
        } else if (requestCode == PATIENT_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // The patient is kept both in this activity and in the exam session before the labels
            // are filled from it.
            ExamSession.setPatient(currentPatient = (PatientInfo) data.getSerializableExtra("Patient"));
            patientNameLabel.setText(currentPatient.getName());
            patientInfoLabel.setText(currentPatient.getDescription());
        }
    }
}
