package com.mimero.pvus_android;
import config.ConfigStore;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.matrix_view.MatrixView;
import com.mimero.pvus_android.view.USImageSurfaceView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import model.Frame;
import imaging.ImageSource;
import org.json.JSONException;
import org.json.JSONObject;
import app.ultrasound.AutoModeController;
import app.ultrasound.DeviceLinkManager;
import ultrasound.BaseTask;
import app.ultrasound.ImageMode;
import app.ultrasound.PrefsStore;
import app.ultrasound.Profile;
import wireless.ConfigManager;
import wifi.probe.PrinterManager;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static LinearLayout rootLayout;
    public static int loginScreenMode = 103;
    public static final int PATIENT_REQUEST_CODE = 10013;
    public static int currentMode;
    public TextView registrationText;
    public Frame dataManager;
    public TextView appNameText;
    public WorkerThread workerThread;
    public TextView productTypeText;
    public TextView productNameText;
    public IpWatcherThread ipWatcherThread;
    public ConfigManager configManager;
    public LinearLayout menuLayout;
    public FrameLayout buttonFrameLayout;
    public Image3DView image3DView;
    public TextView statusText;
    public Image3DView image3DViewLeft;
    public InfoPanel infoPanel;
    public Image3DView image3DViewRight;
    public PopupWindow menuPopup;
    public ImageButton backButton;
    public Timer uploadTimer;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public ImageButton moreButton;
    public LinearLayout sideBar;
    public LinearLayout leftPanel;
    public View dicomSettingsView;
    public ImageView logoImage;
    public LinearLayout rightPanel;
    public PopupWindow dicomSettingsPopup;
    public MyScrollView scrollView;
    public LinearLayout dicomInfoLayout;
    public ImageView previewImage;
    public LinearLayout dicomStoreLayout;
    public VideoView remoteVideo;
    public LinearLayout worklistLayout;
    public MatrixView matrixView;
    public TextView dicomInfoTab;
    public TextView dicomStoreTab;
    public TextView worklistTab;
    public EditText localAeTitleEdit;
    public EditText hospitalEdit;
    public TextView loadingText;
    public EditText serviceEdit;
    public ProgressBar loadingBar;
    public EditText physicianEdit;
    public TextView depthText;
    public EditText storeAeTitleEdit;
    public TextView gainText;
    public EditText storeIpEdit;
    public int loginRole;
    public EditText storePortEdit;
    public EditText worklistAeTitleEdit;
    public EditText worklistIpEdit;
    public EditText worklistPortEdit;
    public Timer refreshTimer;
    public FrameLayout imageFrame;
    public EditText idInput;
    public BaseTask usbDeviceListener;
    public EditText nameInput;
    public ConnectionListener connectionListener;
    public EditText ageInput;
    public LinearLayout mainLoginLayout;
    public EditText noteInput;
    public int connectionState;
    public LinearLayout loginLayout;
    public TextView adminLoginText;
    public TextView operatorLoginText;
    public boolean presetFlag;
    public ImageView cursorImage;
    public final int screenWidth;
    public final int screenHeight;
    public boolean isStart;
    public final String logTag;
    public ArrayList<common.FrameRecord> frameRecords;
    public List<String> needleModeItems;
    public long lastBackPressTime;
    public IdleTimeoutThread idleTimer;
    public int selectedIndex;

    public class IdleTimeoutThread extends Thread {
        public boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            // Counts 900 one-second sleeps, about 15 minutes, then posts message 10009 to the UI
            // handler. The cancel flag is read once per second, so a cancelled thread ends within
            // about a second and posts nothing. An interrupt does not stop the count; the tick is
            // still counted.
            int time = 0;
            boolean stillRunning;
            while (true) {
                stillRunning = running;
                if (!stillRunning || time >= 900) {
                    break;
                }
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                time++;
            }
            if (stillRunning) {
                Message msg = new Message();
                msg.what = 10009;
                MainActivity.getUiHandler(MainActivity.this).sendMessage(msg);
            }
        }
    }

    public class IpWatcherThread extends Thread {
        public boolean stopRequested = false;

        public IpWatcherThread() {}

        public final void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            // Polls every 500 ms. The loop ends after the first non-empty name that differs from
            // the last one stored, so a later name change is not shown unless a new watcher is
            // started.
            while(!this.stopRequested) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final String patientName = network.PatientProvider.getInstance(null).getCurrentName();
                if (!patientName.isEmpty() && !patientName.equals(MainActivity.getLastPatientName(MainActivity.this))) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showProductInfo(patientName);
                        }
                    });
                    // The stop flag and the stored name are set on this thread. The display is
                    // posted to the UI thread.
                    this.requestStop();
                    MainActivity.setLastPatientName(MainActivity.this, patientName);
                }
            }

        }
    }

    public final void showDicomSettings() {
        dicomSettingsView = View.inflate(this, com.sonoHealth.microVUE.R.layout.dcm_mwl_ip_view, null);
        // Width is 300 dp, height is wrap content, and the popup is focusable so its fields can
        // take keyboard input.
        dicomSettingsPopup = new PopupWindow(dicomSettingsView, (int) (MyApplication.getDensity() * 300.0F), -2, true);
        // Resizes for the soft keyboard, and the popup needs the input method.
        dicomSettingsPopup.setSoftInputMode(32);
        dicomSettingsPopup.setInputMethodMode(1);
        dicomSettingsPopup.setTouchable(true);
        // A background drawable is set so outside-touch handling applies to the popup.
        dicomSettingsPopup.setBackgroundDrawable(new BitmapDrawable());
        dicomSettingsPopup.setOutsideTouchable(true);
        // Touches inside the popup return false and are handled normally. A touch outside is
        // consumed here and only hides the keyboard. Because it is consumed, it does not reach the
        // popup's own outside-touch handling.
        dicomSettingsPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int[] location = new int[2];
                MainActivity.getDicomSettingsView(MainActivity.this).getLocationInWindow(location);
                if (!(event.getX() < location[0])
                        && !(event.getX() > location[0] + MainActivity.getDicomSettingsView(MainActivity.this).getWidth())
                        && !(event.getY() < location[1])
                        && !(event.getY() > location[1] + MainActivity.getDicomSettingsView(MainActivity.this).getHeight())) {
                    return false;
                }
                // Touch outside the popup: close the soft keyboard if it is open
                MainActivity activity = MainActivity.this;
                if (SettingsUtil.isSoftInputShown(activity, MainActivity.getDicomSettingsView(activity))) {
                    SettingsUtil.hideSoftInput(MainActivity.getLocalAeTitleEdit(MainActivity.this), MainActivity.this);
                }
                return true;
            }
        });
        // Centered in the root layout.
        dicomSettingsPopup.showAtLocation(rootLayout, 17, 0, 0);
        // All ten text settings are saved however the popup is dismissed. The fields it reads are
        // all assigned later in this method, before the popup can close.
        dicomSettingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SettingsUtil.setLocalAeTitle(MainActivity.getLocalAeTitleEdit(MainActivity.this).getText().toString());
                SettingsUtil.setHospital(MainActivity.getHospitalEdit(MainActivity.this).getText().toString());
                SettingsUtil.setService(MainActivity.getServiceEdit(MainActivity.this).getText().toString());
                SettingsUtil.setPhysician(MainActivity.getPhysicianEdit(MainActivity.this).getText().toString());
                SettingsUtil.setStoreAeTitle(MainActivity.getStoreAeTitleEdit(MainActivity.this).getText().toString());
                SettingsUtil.setStoreIp(MainActivity.getStoreIpEdit(MainActivity.this).getText().toString());
                SettingsUtil.setStorePort(MainActivity.getStorePortEdit(MainActivity.this).getText().toString());
                SettingsUtil.setWorklistAeTitle(MainActivity.getWorklistAeTitleEdit(MainActivity.this).getText().toString());
                SettingsUtil.setWorklistIp(MainActivity.getWorklistIpEdit(MainActivity.this).getText().toString());
                SettingsUtil.setWorklistPort(MainActivity.getWorklistPortEdit(MainActivity.this).getText().toString());
            }
        });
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
        localAeTitleEdit.setText(SettingsUtil.getLocalAeTitle());
        hospitalEdit.setText(SettingsUtil.getHospital());
        serviceEdit.setText(SettingsUtil.getService());
        physicianEdit.setText(SettingsUtil.getPhysician());
        storeAeTitleEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm2_ae_title);
        (storeIpEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_dcm2_ip))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Flash the field pink for two seconds when the address is invalid
                if (!hasFocus && !common.NetUtils.isValidIp(MainActivity.getStoreIpEdit(MainActivity.this).getText().toString())) {
                    MainActivity.getStoreIpEdit(MainActivity.this)
                            .setBackgroundResource(com.sonoHealth.microVUE.R.drawable.edittext_pink_background);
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
        storeAeTitleEdit.setText(SettingsUtil.getStoreAeTitle());
        storeIpEdit.setText(SettingsUtil.getStoreIp());
        storePortEdit.setText(SettingsUtil.getStorePort());
        Switch deleteSwitch = (Switch) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm_delete_switch);
        deleteSwitch.setChecked(SettingsUtil.isDeleteAfterSend());
        // The delete switch is saved on every toggle. The text fields are saved only on dismiss.
        deleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                SettingsUtil.setDeleteAfterSend(isChecked);
            }
        });
        worklistAeTitleEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_ae_title);
        worklistIpEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_ip);
        worklistPortEdit = (EditText) dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.et_mwl_port);
        worklistAeTitleEdit.setText(SettingsUtil.getWorklistAeTitle());
        worklistIpEdit.setText(SettingsUtil.getWorklistIp());
        worklistIpEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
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
        worklistPortEdit.setText(SettingsUtil.getWorklistPort());
        dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.dcm2_ping).setOnClickListener(this);
        dicomSettingsView.findViewById(com.sonoHealth.microVUE.R.id.mwl_ping).setOnClickListener(this);
    }

    public final View createLabel(String text, int color, int id) {
        TextView view = new TextView(this);
        // The label is 70 dp wide and as tall as its parent. The padding is in raw pixels, not dp.
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (MyApplication.getDensity() * 70.0F), -1));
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
        // Stops any earlier timer first so only one upload timer runs.
        stopUploadTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs first after 5 s, then every second. A tick does nothing while an upload is
                // in progress or the pending list is empty. The list is held locked for the upload
                // call.
                if (!ProbeControl.isUploading() && MainActivity.getPendingUploads(MainActivity.this).size() > 0) {
                    synchronized (MainActivity.getPendingUploads(MainActivity.this)) {
                        ProbeControl.upload(MainActivity.getPendingUploads(MainActivity.this));
                    }
                }
            }
        };
        (uploadTimer = new Timer()).schedule(task, 5000L, 1000L);
    }

    public final void stopUploadTimer() {
        // Does nothing when no timer is running, so it can be called repeatedly.
        Timer timer = uploadTimer;
        if (timer != null) {
            timer.cancel();
            uploadTimer = null;
        }
    }

    /**
     * Decodes a needle reading into a segment and pushes it to the overlay. The guide is updated
     * only when the biopsy setting is enabled and the segment has a start point. A null array is
     * ignored.
     */
    public final void updateNeedle(byte[] data) {
        if (data != null) {
            // 48 little-endian int32 values, each scaled by 1/4
            ArrayList<Double> values = new ArrayList<>();
            // Needs at least 192 bytes in data. The top byte is shifted into the sign bit, so
            // values can be negative. For example, bytes 10 00 00 00 give 16, then 4.0.
            for (int i = 0; i < 192; i += 4) {
                values.add(Double.valueOf(((data[i + 3] & 0xff) << 24 | (data[i + 2] & 0xff) << 16
                        | (data[i + 1] & 0xff) << 8 | data[i] & 0xff) / 4.0));
            }
            Needle.Segment segment = Needle.compute(geometry.SensorData.fromList(values));
            com.mimero.pvus_android.view.OverlayManager.getInstance().setNeedle(segment);
            wifi.probe.SettingTypes.AngleSetting setting = (wifi.probe.SettingTypes.AngleSetting) configManager
                    .lookupNode(wireless.ConfigNode.RecordEvent.BIOPSY_ENHANCE.toString());
            if (setting.isEnabled() && segment != null && segment.start != null) {
                com.mimero.pvus_android.view.OverlayManager.getInstance();
                ImageSource source = com.mimero.pvus_android.view.OverlayManager.getImageSource();
                float scale = source.getScale();
                PointF origin = source.toScreen(new PointF(0.0F, 0.0F));
                double scaleD = scale;
                geometry.Point3 start = segment.start;
                // Maps sensor x to screen x and sensor z to screen y, dividing by the image scale
                // and shifting by the screen origin. For example, origin (100, 50), scale 0.5 and
                // start (x 10, z 20) give (120, 90).
                PointF startPoint = new PointF((float) (origin.x + start.x / scaleD), (float) (origin.y + start.z / scaleD));
                geometry.Point3 end = segment.end;
                PointF endPoint = new PointF((float) (origin.x + end.x / scaleD), (float) (origin.y + end.z / scaleD));
                // Takes the screen x where the needle line meets y = 0, makes it relative to the
                // origin, and converts it back to image units with the scale before subtracting
                // the fixed 19.2.
                float offset = (new geometry.Line(startPoint, endPoint).xAtY(0.0F)
                        - source.toScreen(new PointF(0.0F, 0.0F)).x) * scale - 19.2F;
                // Angle in degrees in (-180, 180], measured in screen coordinates.
                float angle = (float) (Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x) * 180.0 / 3.141592653589793);
                float guideAngle;
                // Folds the angle toward 0..90. For example, 120 gives 30, -30 gives 60 and 45
                // stays 45. Below -90 the result stays negative: -120 gives -30.
                if (angle > 90.0F) {
                    guideAngle = angle - 90.0F;
                } else {
                    guideAngle = angle;
                }
                if (angle < 0.0F) {
                    guideAngle = angle + 90.0F;
                }
                // The guide is sent only when angle and offset have the same sign and neither is
                // zero. Otherwise the previous guide is left as it is.
                if (guideAngle * offset > 0.0F) {
                    setting.updateGuide(true, guideAngle, offset);
                }
            }
        }
    }

    public final void applyPreset(String name) {
        String probeType = null;
        JSONObject preset = ConfigStore.getInstance(null).getConfig(ProbeControl.getBaseModelId(), name);
        if (ProbeControl.isWireless()) {
            ProbeControl.applyPreset(preset);
            ConfigStore.getInstance(null).setCurrent(ProbeControl.getBaseModelId(), name);
        } else {
            Profile profile = DeviceLinkManager.getInstance(null).getProfile();
            app.ultrasound.ImageMode scan = DeviceLinkManager.getInstance(null).getSession();
            // On the USB path, a missing preset or scan returns before anything is changed.
            if (preset == null || scan == null) {
                return;
            }
            // B-line display is turned off for every preset except "lung".
            if (!name.equals("lung")) {
                USImageSurfaceView.setEnableBLine(false);
            }
            ConfigStore.getInstance(null).setCurrent(profile.getCode(), name);
            scan.loadJson(preset);
            PresetPanel.getInstance().setPresetFlag(presetFlag);
            PresetPanel.getInstance().setPreset(name);
            String model = DeviceLinkManager.getInstance(null).getProfile().presetName;
            // Probe type and cardiac handling apply only to models starting with these prefixes.
            if (model.startsWith("KX-1CT") || model.startsWith("UX-1C")) {
                if (scan instanceof ImageMode) {
                    AutoModeController controller = (AutoModeController) scan;
                    // With no probeType, the probe type is 0 and the method returns without
                    // changing the cardiac flag.
                    if (preset.isNull("probeType")) {
                        controller.setMode(0);
                        return;
                    }
                    try {
                        probeType = preset.getString("probeType");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (probeType != null && probeType.equals(" Line")) {
                        controller.setMode(1);
                        return;
                    }
                    // Reached only when probeType is present and did not match. The cardiac flag
                    // follows the preset name.
                    if (name.equals("cardiac")) {
                        controller.applyAutoEnabled(true);
                    } else {
                        controller.applyAutoEnabled(false);
                    }
                } else {
                    ultrasound.SingleModeController controller = (ultrasound.SingleModeController) scan;
                    if (!preset.isNull("probeType")) {
                        try {
                            probeType = preset.getString("probeType");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (probeType != null && probeType.equals("Line")) {
                            controller.setProbeType(1);
                        }
                    } else {
                        controller.setProbeType(0);
                    }
                }
            }
        }
        // The wireless path sets the flag only here. The USB path already set it above.
        PresetPanel.getInstance().setPresetFlag(presetFlag);
    }

    public String getVersionName() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo.versionName;
    }

    // Frame rate from the median interval between frames in the middle half of the recording
    public final int computeFrameRate() {
        // Uses records from size/4 up to size*3/4, each paired with its successor. For example, 8
        // records give the intervals 2→3, 3→4, 4→5 and 5→6. With fewer than two records the list
        // stays empty and the median lookup throws.
        List<Integer> intervals = new ArrayList<>();
        int next;
        for (int i = this.frameRecords.size() / 4; i < this.frameRecords.size() * 3 / 4; i = next) {
            ArrayList<common.FrameRecord> records = this.frameRecords;
            next = i + 1;
            intervals.add(Integer.valueOf((int) (records.get(next).info.time.getTime() - this.frameRecords.get(i).info.time.getTime())));
        }
        // The middle index is taken before sorting. This is valid because sorting does not change
        // the size.
        int middle = intervals.size() / 2;
        Collections.sort(intervals);
        int median;
        // With an even count, the two central values are averaged with integer division. For
        // example, 38 and 41 give 39.
        if (intervals.size() % 2 == 0) {
            int upper = intervals.get(middle);
            middle--;
            median = (upper + intervals.get(middle).intValue()) / 2;
        } else {
            median = intervals.get(middle);
        }
        // Integer division truncates. A median of 40 gives 25 and 30 gives 33. A median of 0
        // divides by zero.
        return 1000 / median;
    }

    public void setTimerRunning(boolean state) {
        if (state) {
            // Cancels any running countdown before starting a new one, so only one thread can post
            // the timeout and each call restarts the full 15 minutes.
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
            loginScreenMode = 104;
            loginRole = 101;
            account.UserSession.getInstance(null).setRole(loginRole);
            mainLoginLayout.setVisibility(8);
            return;
        }
        loginLayout.setVisibility(0);
        PrefsStore prefs = PrefsStore.getInstance(this);
        // Each entry is a JSON string with auto_login. A missing key or malformed JSON is caught
        // and logged, and the login screen stays visible.
        String adminLogin = prefs.getString("LOGIN_ADMIN", "");
        String operatorLogin = prefs.getString("LOGIN_OPERATOR", "");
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
            // When no entry exists, a default with auto_login false is stored, so later starts
            // take the parsing branch.
            JSONObject object = new JSONObject();
            try {
                object.put("password", "123456");
                object.put("auto_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.putString("LOGIN_ADMIN", object.toString());
        }
        // Checked after the admin entry. If both have auto-login on, the role ends as 102.
        if (!operatorLogin.isEmpty()) {
            try {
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
        (ipWatcherThread = new IpWatcherThread()).start();
    }

    public final void initDeviceConnections() {
        PrefsStore.getInstance(this);
        ConfigStore.getInstance(this).setListener(new ListUpdateListener());
        // Register the supported USB devices (vendor and product ids)
        usb.UsbDeviceRegistry.DeviceId deviceId = new usb.UsbDeviceRegistry.DeviceId();
        deviceId.vendorId = 1204;
        deviceId.productId = 48129;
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
        // Must run before its network and probe name arrays are handed to the provider below.
        ProbeControl.init();
        network.PatientProvider.getInstance(this).setNetworkNames(Arrays.asList(ProbeControl.networkNames));
        network.PatientProvider.getInstance(null).setProbeNames(Arrays.asList(ProbeControl.probeNames));
        // The callback is set before monitoring starts so the first state change is not missed.
        network.PatientProvider.getInstance(null).setCallback(new network.PatientProvider.Callback() {
            @Override
            public void onStateChanged(int state) {
                // State 2: wireless probe; otherwise USB probe
                if (state == 2) {
                    ProbeControl.setWireless(true);
                    stream.StreamManager.getInstance().attach(MainActivity.this);
                    stream.StreamManager.getInstance().setEnabled(true);
                    PrinterManager.getInstance(MainActivity.this).addListener(MainActivity.getConnectionListener(MainActivity.this));
                    PrinterManager.getInstance(null).startPolling(ProbeControl.probeNames);
                    imaging.WirelessSession.start(MainActivity.this);
                    MainActivity.onWirelessReady(MainActivity.this);
                } else {
                    ProbeControl.setWireless(false);
                    Profile.setListener(new ConfigStore.ProbeCallback());
                    ProbeControl.initUsb(MainActivity.this);
                    DeviceLinkManager.getInstance(null).reset();
                    DeviceLinkManager.getInstance(null).addHandler(MainActivity.getUsbDeviceListener(MainActivity.this));
                    DeviceLinkManager.getInstance(null).setRunning(true);
                }
            }
        });
        // Monitoring is enabled last, after every listener above is in place.
        network.PatientProvider.getInstance(null).setMonitoring(true);
    }
}
