package com.mimero.pvus_android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.DualModeView;
import app.ultrasound.DeviceLinkManager;
import app.ultrasound.PrefsStore;
import dao.PaintInfoDao;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import locale.LocaleApplier;
import model.Frame;
import needle.NeedleType;
import network.NetworkTool;

import org.json.JSONException;
import org.json.JSONObject;

import params.ConfigManager;
import params.ParamKeys;
import params.ParamSet;
import patient.Patient;
import patient.Study;
import config.ConfigStore;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int MODE_BM = 2;
    public static int currentMode = 1;
    public static LinearLayout rootLayout;
    public static int defaultLevel = 100;
    public static boolean languageChanged = true;
    public static final String LOGIN_METHOD_KEY = "LOGIN_METHOD";
    public static final int PATIENT_REQUEST_CODE = 10013;
    public ExaminationAdapter examAdapter;
    public boolean autoLogin;
    public Frame frame;
    public Button examButton;
    public View examPopupView;
    public PopupWindow examPopup;
    public View displayView;
    public BatteryView batteryView;
    public ConfigManager configManager;
    public Image3DSwitchView switchView;
    public Timer timer;
    public LinearLayout needleLayout;
    public Image3DView imageViewC;
    public Image3DView imageLeft;
    public Image3DView imageRight;
    public FrameLayout needleEnableLayout;
    public ExaminationAdapter connectionInfo;
    public Image3DView imageExtra;
    public PopupWindow needlePopup;
    public ImageButton menuButton;
    public ImageButton exitFullscreenButton;
    public LinearLayout gainAdjustLayout;
    public LinearLayout bModeLayout;
    public Patient currentPatient;
    public LinearLayout leftPanel2;
    public LinearLayout rightPanel;
    public PopupWindow dcmMwlPopup;
    public ImageView fullscreenIcon;
    public MyScrollView scrollView;
    public LinearLayout dcm1Layout;
    public LinearLayout dcm2Layout;
    public LinearLayout headerLayout;
    public TextView dicomTab1;
    public TextView dicomTab2;
    public ImageView fullscreenExitIcon;
    public TextView selectWorkListButton;
    public EditText dicomTitleEdit;
    public EditText dicomNameEdit;
    public TextView statusText;
    public EditText dicomPortEdit;
    public TextView frameCountLabel;
    public EditText dcm2IpEdit;
    public int loginMethod;
    public TextView timeLabel;
    public EditText mwlTitleEdit;
    public EditText mwlIpEdit;
    public PopupWindow reviseDialogPopup;
    public View loadingView;
    public EditText adminPasswordEdit;
    public PopupWindow loadingPopup;
    public EditText adminConfirmEdit;
    public EditText newOperatorPassword;
    public ConnectionListener connectionListener;
    public EditText notesField;
    public PopupWindow toolsPopup;
    public LinearLayout loginPanel;
    public BaseViewer viewer;
    public boolean canFreeze;
    public boolean enhanceEnabled;
    public PopupWindow loginPopup;
    public ImageView fullscreenFlagIcon;
    public long lastClickTime;
    public EditText loginPasswordEdit;
    public final int imageCount;
    public boolean connected;
    public final String deviceName;
    public final String deviceModel;
    public ArrayList<Study> studies;
    public List<String> examList;
    public boolean firstRun;
    public boolean isParseState;
    public float lightLevel;
    public boolean isPinging;
    public int loginRole;
    public long lastBackPressTime;
    public int pendingLoginRole;
    public boolean autoLoginHidden;
    public int activeIndex;

    public class IdleTimeoutThread extends Thread {
        public boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int i = 0;
            boolean stillRunning;
            // 最多等待900秒，期间被取消则不发送超时消息
            while ((stillRunning = running) && i < 900) {
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                i++;
            }
            if (stillRunning) {
                Message msg = new Message();
                msg.what = 10009;
                getUiHandler(MainActivity.this).sendMessage(msg);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Toast toast;
        if (id == R.id.login_admin) {//管理员账号
            showLoginDialog(101);
        } else if (id == R.id.login_operator) {//操作员账号
            showLoginDialog(102);
        } else if (id == R.id.login_sure) {//确定
            if (autoLoginHidden) {
                //修改密码的弹窗
                String revisePassword = loginPasswordEdit.getText().toString();
                PrefsStore sp = PrefsStore.getInstance(null);
                if (pendingLoginRole == 101) {
                    String userInfo = sp.getString("LOGIN_ADMIN", "");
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
                            saveObject.put("auto_login", autoLogin);
                            sp.putString("LOGIN_ADMIN", saveObject.toString());
                            loginMethod = 101;
                            PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
                            loginPanel.setVisibility(View.GONE);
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
                            loginPanel.setVisibility(View.GONE);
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
            showClearDbDialog(0, 1);
        } else if (id == R.id.btn_db_export) { //导出数据库
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.exportPaintInfos(MainActivity.this, getPaintInfos(MainActivity.this));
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
            if (!connected) {   //说明当前状态不是双屏模式，切换成双屏
                fullscreenFlagIcon.setBackgroundResource(R.drawable.img_one);
            } else { //单屏模式
                DualModeView.getInstance(null).exitDualMode();
                fullscreenFlagIcon.setBackgroundResource(R.drawable.img_double);
            }
            connected = !connected;
        } else if (id == R.id.main_full_freeze//全屏界面的上方的暂停
                || id == R.id.main_freeze) {//暂停的，全屏和不全屏界面都有的，点击之后应该切换
            ProbeControl.toggleFreeze();
        } else if (id == R.id.main_screen_exit) {//退出全屏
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
            settingIntent.putExtra("channel", ProbeControl.getChannel());
            settingIntent.putExtra("is5g", ProbeControl.is5g());
            settingIntent.putExtra("information", BaseViewer.showInformation);
            settingIntent.putExtra(LOGIN_METHOD_KEY, loginMethod);
            settingIntent.putExtra("reviser_index", activeIndex);
            startActivityForResult(settingIntent, 10006);
        } else if (id == R.id.select_dicom1) { //选择dicom设备
            dcm1Layout.setVisibility(View.VISIBLE);
            dcm2Layout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.GONE);
            dicomTab1.setBackgroundResource(R.color.blue_light);
            dicomTab2.setBackground(null);
            selectWorkListButton.setBackground(null);
            dicomTab1.setTextColor(getResources().getColor(R.color.white));
            dicomTab2.setTextColor(getResources().getColor(R.color.blue_light));
            selectWorkListButton.setTextColor(getResources().getColor(R.color.blue_light));
        } else if (id == R.id.select_dicom2) {//选择dicom设备为服务器
            dcm1Layout.setVisibility(View.GONE);
            dcm2Layout.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.GONE);
            dicomTab1.setBackground(null);
            dicomTab2.setBackgroundResource(R.color.blue_light);
            selectWorkListButton.setBackground(null);
            dicomTab1.setTextColor(getResources().getColor(R.color.blue_light));
            dicomTab2.setTextColor(getResources().getColor(R.color.white));
            selectWorkListButton.setTextColor(getResources().getColor(R.color.blue_light));
        } else if (id == R.id.dcm2_ping) {//测试配置服务器是否联通
            if (isPinging) return;
            final String ipStr = dcm2IpEdit.getText().toString();
            if (ipStr.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.ip_null), Toast.LENGTH_LONG).show();
                return;
            }
            isPinging = true;
            loadingView = View.inflate(this, R.layout.loading_view, null);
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
                                Thread.sleep(6000L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 10016;
                            getUiHandler(MainActivity.this).sendMessage(msg);
                        }
                    }).start();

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
            final String mwlIpStr = mwlIpEdit.getText().toString();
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
            dcm1Layout.setVisibility(View.GONE);
            dcm2Layout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.VISIBLE);
            dicomTab1.setBackground(null);
            dicomTab2.setBackground(null);
            selectWorkListButton.setBackgroundResource(R.color.blue_light);
            dicomTab1.setTextColor(getResources().getColor(R.color.blue_light));
            dicomTab2.setTextColor(getResources().getColor(R.color.blue_light));
            selectWorkListButton.setTextColor(getResources().getColor(R.color.white));
        } else if (id == R.id.dcm_mwl_close) {
            if (dcmMwlPopup != null) {
                dcmMwlPopup.dismiss();
                dcmMwlPopup = null;
            }
        } else if (id == R.id.mid_line) {
            ProbeControl.setMidLineShown(!ProbeControl.isMidLineShown());
        } else if (id == R.id.main_patient) { //跳转到患者信息
            Intent intent_patient = new Intent(this, PatientActivity.class);
            intent_patient.putExtra("Patient", currentPatient);
            startActivityForResult(intent_patient, PATIENT_REQUEST_CODE);
        } else if (id == R.id.fullscreen) {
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
            if (!enhanceEnabled) {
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
                        data.putInt("image_index", getActiveCount(MainActivity.this));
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
                    if (pro > 255) {
                        pro = 255;
                    }
                    if (pro < 0) {
                        pro = 0;
                    }
                    AppHelper.setScreenBrightness(MainActivity.this, (int) pro);
                    setScaleFactor(MainActivity.this, pro);
                }
            });
        } else if (id == R.id.main_exam) {//检查
            examPopupView = View.inflate(this, R.layout.examination_pop, null);
            int location[] = new int[2];
            examButton.getLocationInWindow(location);
            int height = (int) (MyApplication.getDipUnitPx() * examList.size() * 40.0F);
            if (height > MyApplication.getDipUnitPx() * (250.0F)) {
                height = (int) (MyApplication.getDipUnitPx() * (250.0F));
            }
            if (MyApplication.isLargeScreen()) {
                examPopup = new PopupWindow(examPopupView, (int) (examButton.getWidth() * 1.5F), height, true);
                examPopup.showAtLocation(examButton, Gravity.TOP | Gravity.LEFT,
                        (int) (location[0] - examButton.getWidth() * 0.25F),
                        location[1] + examButton.getHeight());
            } else {
                examPopup = new PopupWindow(examPopupView, (int) (examButton.getWidth() * 2.0F), height, true);
                examPopup.showAtLocation(examButton, Gravity.TOP | Gravity.LEFT,
                        (int) (location[0] - examButton.getWidth() * 0.5F),
                        location[1] + examButton.getHeight());
            }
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
                    String tag = (String) getTags(MainActivity.this).get(son);
                    displayMessage(MainActivity.this, tag);
                    int resId = MainActivity.this.getResources()
                            .getIdentifier(tag, "string", MainActivity.this.getPackageName());
                    String newStudy = MainActivity.this.getResources().getString(resId);
                    getConfirmButton(MainActivity.this).setText(newStudy);

                    if (!BaseViewer.showInformation) {
                        getCameraController(MainActivity.this).update(true, false);
                    }
                    if (oldStudy.equals("cardiac")) {
                        if (!tag.equals("cardiac")) {
                            getStudies(MainActivity.this).clear();
                        }
                    } else {
                        if (tag.equals("cardiac")) {
                            getStudies(MainActivity.this).clear();
                        }
                    }
                    getMenuPopup(MainActivity.this).dismiss();
                    setMenuPopup(MainActivity.this, null);
                }
            });
        } else if (id == R.id.needle_enable_lay) {//开启穿刺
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
            if (enhanceEnabled) return;
            ProbeControl.toggleFreeze();
        } else if (id == R.id.enh_needle) {
            ParamSet.AngleSetting setting = (ParamSet.AngleSetting)
                    configManager.lookupNode(ParamKeys.ImageFeature.BIOPSY_ENHANCE.toString());
            setting.setExposure(!setting.isEnabled(), 20.0f, 5.0f);
        } else if (id == R.id.b_mode || id == R.id.b_mode_0 || id == R.id.b_mode_1) {
            // 在B模式与M模式之间切换
            Bitmap bitmap;
            DeviceLinkManager.getInstance(null);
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

            imageViewC.setImageBitmap(bitmap);
            imageLeft.setImageBitmap(bitmap);

            firstRun = !firstRun;
        }
    }
}
