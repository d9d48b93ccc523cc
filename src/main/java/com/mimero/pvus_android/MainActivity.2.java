package com.mimero.pvus_android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.list.ListItemAdapter;
import com.mimero.pvus_android.list.SwipeListView;
import com.mimero.pvus_android.sql.DBPaintInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dao.PaintInfoDao;
import app.ultrasound.ImageMode;
import app.ultrasound.DeviceLinkManager;
import app.ultrasound.PrefsStore;
import app.ultrasound.Profile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen activity. Buttons in several popups call setOnClickListener(this), so their clicks
 * arrive in this activity's onClick rather than in listeners defined here.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int MODE_B_SCAN = 3, MODE_CODE_4 = 4, MODE_CODE_5 = 5, MODE_CODE_6 = 6, MODE_CODE_7 = 7;
    public static int currentMode = 1;
    public static LinearLayout rootLayout;
    public LinearLayout footerLayout;
    public LinearLayout leftPanel;
    public Timer pollTimer;
    public boolean enhanceEnabled;
    public ListItemAdapter<DBPaintInfo> paintAdapter;
    public boolean isBusy;
    public PopupWindow examPopup;
    public PopupWindow loginPopup;
    public PopupWindow dbListPopup;
    public PopupWindow dialogPopup, reviseDialogPopup;
    public View loginView, revisePasswordView, dbListView;
    public TextView adminLoginButton;
    public boolean autoLoginHidden;
    public int pendingLoginRole;
    public TextView gainAdjustLabel;
    public int currentMode2;


    public boolean canFreeze;
    public ImageButton freezeButton;
    public ImageButton startButtonTop, startButtonBottom, exitFullscreenButton;
    public Image3DView middleImage3D, flipView3D, image3DView, imageLeft, imageViewC, imageRight, cropView3D;
    public Image3DSwitchView image3DSwitch;
    public TextView timeLabel;

    public ImageView previewImage, rightIcon, fullscreenIcon, fullscreenFlagIcon;
    public File cacheFile;
    public long lastBackPressTime;
    public VideoView videoView;
    public BroadcastReceiver batteryReceiver;
    public EditText advancedSettingInput;
    public int activeIndex;
    public int loginMethod;
    public EditText loginPasswordEdit, adminPasswordEdit, adminConfirmEdit, newOperatorPassword, notesField, dcm1AeTitleEdit, dcm2AeTitleEdit;
    public int loginRole;

    /**
     * Opens the advanced settings dialog. It does nothing unless a probe is connected and
     * enhanceEnabled is false.
     */
    public final void showAdvancedSettings() {
        if (!ProbeControl.isConnected()) {
            return;
        }
        if (enhanceEnabled) {
            return;
        }
        {
            {
                DeviceLinkManager dashboard = DeviceLinkManager.getInstance(null);
                final Profile profile = dashboard.getProfile();
                final Profile.PatientInfo info1 = profile.getPatientInfo();

                View dialog = View.inflate(this, R.layout.advanced_settings_view, null);
                final androidx.appcompat.app.AlertDialog.Builder ab = new androidx.appcompat.app.AlertDialog.Builder(this);
                ab.setView(dialog);
                final androidx.appcompat.app.AlertDialog dialog2 = ab.create();
                dialog2.setCancelable(false);
                dialog2.show();
                // The window size is set after show(); the dialog sizes its own window when it is
                // shown and would otherwise overwrite this. The width is 300 dp in pixels: at 2 px
                // per dp it is 600 px, and the cast drops any fraction. -2 is WRAP_CONTENT for the
                // height.
                final Window window = dialog2.getWindow();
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
                advancedSettingInput = dialog.findViewById(R.id.advanced_setting_input);
                TextView sure = dialog.findViewById(R.id.advanced_setting_sure);
                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The match ignores case: both sides are lowercased before they are
                        // compared with profile.displayName. Only a match swaps the input row for
                        // the Wi-Fi mode row; any other text shows a toast and keeps the input
                        // row.
                        String input = getSearchInput(MainActivity.this).getText().toString().toLowerCase();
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
                // The radio buttons are checked here, before the change listener is attached, so
                // setting the initial state never calls setWifiMode. connectionMode 1 selects
                // Wi-Fi and any other value selects P2P. A null info leaves both buttons
                // unchecked.
                if (info1 != null){
                    if (info1.connectionMode == 1) {
                        radioWIFI.setChecked(true);
                    } else {
                        radioPPP.setChecked(true);
                    }
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        DeviceLinkManager deviceLinkManager = DeviceLinkManager.getInstance(null);
                        final ImageMode deviceSession = deviceLinkManager.getSession();
                        int mode = 1;
                        // With no current device session the dialog stays open and no mode is
                        // sent.
                        if (deviceSession == null) {
                            return;
                        }
                        // Mode 1 means Wi-Fi and 2 means P2P. The device is told the mode first,
                        // then switchMode runs. An unknown id skips both and only closes the
                        // dialog.
                        if(checkedId == R.id.radio_wifi){
                            mode = 1;
                            deviceSession.setWifiMode(mode);
                            switchMode(MainActivity.this, mode);
                        }else if(checkedId == R.id.radio_p2p){
                            mode = 2;
                            deviceSession.setWifiMode(mode);
                            switchMode(MainActivity.this, mode);
                        }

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
        // A mode other than 1 or 2 leaves the text set in the layout.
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
        // Any running timer is cancelled first so only one timer ever posts ticks. A cancelled
        // Timer cannot be scheduled again, so a new one is created.
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }

        pollTimer = new Timer();
        // Runs at once and then every 1000 ms on the Timer's own thread.
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Views must not be touched from the timer thread, so each tick sends a new
                // message with what 10010 to the UI handler, which does the update.
                Message completeMsg = new Message();
                completeMsg.what = 10010;
                getUiHandler(MainActivity.this).sendMessage(completeMsg);
            }
        }, 0, 1000);
    }
    //停止计时器
    public final void stopRefreshTimer(){
        // Safe to call when no timer is running; the null check makes repeated calls do nothing.
        if(pollTimer != null){
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    public final void unregisterEventReceiver(){
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this once for each registration.
        unregisterReceiver(batteryReceiver);
    }

    /**
     * Recomputes enabled state and alpha for the freeze and 3D controls from canFreeze,
     * enhanceEnabled and isBusy, then hides the preview and deletes the cache file.
     */
    public final void updateControlsState() {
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
        // enhanceEnabled turns on the 3D views and turns off both start buttons. When it is false
        // the reverse applies.
        if (enhanceEnabled) {

            freezeButton.setImageResource(R.drawable.freeze_live);
            exitFullscreenButton.setImageResource(R.drawable.freeze_live);
            image3DSwitch.setClickable(true);
            flipView3D.setEnabled(true);
            image3DView.setEnabled(true);
            imageLeft.setEnabled(true);
            imageViewC.setEnabled(true);
            imageRight.setEnabled(true);
            middleImage3D.setEnabled(true);
            cropView3D.setEnabled(true);
            startButtonTop.setEnabled(false);
            startButtonBottom.setEnabled(false);
            fullscreenFlagIcon.setAlpha(1f);
            fullscreenFlagIcon.setEnabled(true);

        } else {
            freezeButton.setImageResource(R.drawable.freeze);
            exitFullscreenButton.setImageResource(R.drawable.freeze);
            image3DSwitch.setClickable(false);
            flipView3D.setEnabled(false);
            image3DView.setEnabled(false);
            imageLeft.setEnabled(false);
            imageViewC.setEnabled(false);
            imageRight.setEnabled(false);
            middleImage3D.setEnabled(false);
            cropView3D.setEnabled(false);
            startButtonTop.setEnabled(true);
            startButtonBottom.setEnabled(true);
            fullscreenFlagIcon.setAlpha(0.5f);
            fullscreenFlagIcon.setEnabled(false);
        }
        // This block runs last, so a busy state overrides both branches above. It does not change
        // the start buttons or image3DSwitch's clickability.
        if (isBusy) {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            exitFullscreenButton.setAlpha(0.5f);
            exitFullscreenButton.setEnabled(false);
            flipView3D.setEnabled(false);
            image3DView.setEnabled(false);
            imageLeft.setEnabled(false);
            imageViewC.setEnabled(false);
            imageRight.setEnabled(false);
            middleImage3D.setEnabled(false);
            cropView3D.setEnabled(false);
        }
        // These views are hidden on every call. cacheFile is deleted but the field keeps its
        // reference.
        previewImage.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    //时间更新
    public final void showDate(java.util.Date date) {
        // A null date leaves the label unchanged.
        if(date == null){
            return;
        }
        // A new formatter is built for each call because SimpleDateFormat is not thread-safe. The
        // output is a four-digit year, then month, then day, with zero padding.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String str = formatter.format(date);
        timeLabel.setText(str);
    }

    /**
     * Shows the login popup for the given role and stores the role in both pendingLoginRole and
     * loginRole.
     */
    public final void showLoginDialog(int role) {
        this.pendingLoginRole = role;
        this.loginRole = role;
        footerLayout.setVisibility(View.GONE);
        loginView = View.inflate(this, R.layout.admin_password_view, null);
        final int width = (int) (300 * MyApplication.getDipUnitPx());
        // The last argument makes the popup focusable so the password field can take keyboard
        // input.
        loginPopup = new PopupWindow(loginView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        loginPopup.showAtLocation(adminLoginButton, Gravity.CENTER, 0, 0);
        // Dismissing the popup shows the sidebar. footerLayout, hidden above, stays hidden.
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
        loginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDialogShown(MainActivity.this, isChecked);
            }
        });
        TextView cancel = loginView.findViewById(R.id.login_cancel);
        TextView sure = loginView.findViewById(R.id.login_sure);
        cancel.setOnClickListener(this);
        sure.setOnClickListener(this);
        if (autoLoginHidden) {
            loginView.findViewById(R.id.login_auto_ly).setVisibility(View.GONE);
        }
        PrefsStore prefs = PrefsStore.getInstance(null);
        // A missing entry gives an empty string, and the JSON parse then throws. autoLogin stays
        // false in that case, and also when there is no "auto_login" key. For roles other than
        // 101, a LOGIN_OPERATOR value that parses replaces it.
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
            String param1 = prefs.getString("LOGIN_OPERATOR", "");
            try {
                autoLogin = new JSONObject(param1).getBoolean("auto_login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title.setText("操作员密码");
        }
        // The listener is already attached, so checking the box here calls setDialogShown(true).
        loginSwitch.setChecked(autoLogin);

    }

    public final void showRevisePasswordDialog(int type) {
        // The login popup is closed first so the two popups are never shown together.
        if (loginPopup != null && loginPopup.isShowing()) {
            loginPopup.dismiss();
            loginPopup = null;
        }
        activeIndex = type;
        loginMethod = type;
        PaintInfoDao.getInstance(null).saveLoginMethod(loginMethod);
        revisePasswordView = View.inflate(this, R.layout.revise_password_view, null);
        // The width is 400 dp, capped at the root width. For example, 800 px is cut to 720 px on a
        // 720 px root. Before rootLayout has been laid out its width is 0, and so is the popup's.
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

        // Same auto-login lookup as in showLoginDialog. Type 102 also hides the admin section;
        // other types show both sections.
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
            adminLay.setVisibility(View.GONE);
            String param1 = prefs.getString("LOGIN_OPERATOR", "");
            try {
                autoLogin = new JSONObject(param1).getBoolean("auto_login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Triggers the switch listener when autoLogin is true.
        reviseSwitch.setChecked(autoLogin);
    }

    //clear db list
    public final void showClearDbDialog(final int position, int from) {
        // from == 1 clears every record and uses the "clear form" label. Any other value deletes
        // only the record at position.
        View animView = View.inflate(this, R.layout.db_clear_view, null);
        final AlertDialog dialog1 = new AlertDialog.Builder(this).
                setView(animView).create();
        dialog1.show();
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
                    // position must be a valid index in getPaintInfos, and the item must be a
                    // DBPaintInfo.
                    DBPaintInfo info = (DBPaintInfo) getPaintInfos(MainActivity.this).get(position);
                    PaintInfoDao.getInstance(null).deleteById(info.id);
                }
                dialog1.dismiss();
            }
        });
    }

    public final void showDbListView() {
        dbListView = View.inflate(this, R.layout.db_list_view, null);
        final int width = (int) (300 * MyApplication.getDipUnitPx());
        // The list popup is as tall as rootLayout and sits on the right edge. The y offset is the
        // root's top on screen, so the popup lines up with the root layout.
        dbListPopup = new PopupWindow(dbListView, width, rootLayout.getHeight(), true);
        int[] location = new int[2];
        rootLayout.getLocationOnScreen(location);
        dbListPopup.showAtLocation(rootLayout, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
        SwipeListView listView = dbListView.findViewById(R.id.db_list_view);
        listView.setAdapter(paintAdapter);
        Button button1 = dbListView.findViewById(R.id.btn_db_export);
        Button button2 = dbListView.findViewById(R.id.btn_db_clear);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
    }

}
