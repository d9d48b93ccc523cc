/*
 * Gates entry to MainActivity behind a role choice and a password kept in PrefsStore. onCreate
 * first checks the system language: outside Chinese it launches MainActivity as admin and stops.
 * Otherwise it creates any missing admin and operator records as JSON strings, launches
 * MainActivity at once when a stored auto-login flag is set, and starts a polling thread. Tapping
 * a role opens a popup whose confirm button checks the typed password against that role's stored
 * record and saves the switch state as its new auto-login flag. The thread watches the connected
 * device name and, on each change, refreshes the product labels on the UI thread.
 */
package com.mimero.pvus_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.annotation.NonNull;

import com.sonoHealth.microVUE.R;

import app.ultrasound.DeviceLinkManager;
import app.ultrasound.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key that tells MainActivity which role logged in; its value is one of the
     * METHOD_ constants below.
     */
    public static final String KEY_LOGIN_METHOD = "LOGIN_METHOD";
    public static final int METHOD_ADMIN = 101;
    public static final int METHOD_OPERATOR = 102;
    public static final int METHOD_DEFAULT = 103;
    public static final int METHOD_NON_CHINESE = 104;
    /**
     * Static, so the value set by the language check outlives this instance; it becomes
     * METHOD_NON_CHINESE only on the non-Chinese path.
     */
    public static int defaultMethod = METHOD_DEFAULT;
    /**
     * Role whose popup is open; set by showLoginPopup and read by the confirm handler to pick
     * which stored record to check.
     */
    public int currentMethod = METHOD_ADMIN;

    /**
     * PrefsStore keys for each role's record, a JSON object string holding the password and
     * auto_login fields.
     */
    public static final String KEY_LOGIN_ADMIN = "LOGIN_ADMIN";
    public static final String KEY_LOGIN_OPERATOR = "LOGIN_OPERATOR";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_AUTO_LOGIN = "auto_login";

    public LinearLayout layout;
    /**
     * 登录方式按钮：管理员和操作员
     */
    public TextView adminButton, operatorButton;
    public PopupWindow popupWindow;
    public View popupView;
    public EditText passwordInput;
    /**
     * Mirrors the popup's auto-login switch; written only by its change listener and saved on a
     * successful login.
     */
    public boolean autoLogin;

    /**
     * 线程轮询设备名称，更新界面信息
     */
    public StatusPollThread statusThread; // 线程，用于轮询
    /**
     * Last non-empty device name shown, so labels are rebuilt only when the name changes; touched
     * only by the polling thread.
     */
    public String lastStatus = "";

    /**
     * 注册证，应用名称，产品名称，产品型号
     */
    public TextView registrationView, appNameView, productNameView, productTypeView;


    @Override
    public void onCreate(@NonNull Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login_activity);
        this.layout = findViewById(R.id.login_lay);
        this.adminButton = findViewById(R.id.login_admin); // 管理员登录按钮
        this.adminButton.setOnClickListener(this);
        this.operatorButton = findViewById(R.id.login_operator); // 操作员登录按钮
        this.operatorButton.setOnClickListener(this);

        this.registrationView = findViewById(R.id.registration); // 注册证
        this.appNameView = findViewById(R.id.the_app_name); // app name
        this.productNameView = findViewById(R.id.product_name); // 产品名称
        this.productTypeView = findViewById(R.id.product_type); // 产品型号

        Locale locale = getResources().getConfiguration().locale;
        String language = locale.getLanguage();// 中文 zh
        // The language code is the same for every Chinese variant, e.g. "zh" for both simplified
        // and traditional locales, so any of them shows the login screen.
        if (language.startsWith("zh")) {
            layout.setVisibility(View.VISIBLE);

        } else {
            // This path returns before the thread is created, so statusThread stays null and
            // onDestroy has to check for it.
            defaultMethod = METHOD_NON_CHINESE;
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtra(KEY_LOGIN_METHOD, METHOD_ADMIN);
            startActivity(intent);
            return;
        }

        PrefsStore prefs = PrefsStore.getInstance(this);
        String admin = prefs.getString(KEY_LOGIN_ADMIN, "");
        String operator = prefs.getString(KEY_LOGIN_OPERATOR, "");
        // With auto-login on for both, the operator's is taken, as MainActivity's login views do.
        int autoMethod = -1;
        // A stored record is parsed only to read its flag; a missing or non-boolean auto_login
        // makes getBoolean throw, which is logged and leaves autoMethod unchanged.
        if (!admin.isEmpty()) {
            try {
                JSONObject adminObj = new JSONObject(admin);
                if (adminObj.getBoolean(KEY_AUTO_LOGIN)) {
                    autoMethod = METHOD_ADMIN;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // First run for this role: store a record with a fixed initial password and auto-login
            // off, so the confirm handler finds a record to check.
            JSONObject adminObj = new JSONObject();
            try {
                adminObj.put(KEY_PASSWORD, "123456"); // 默认密码
                adminObj.put(KEY_AUTO_LOGIN, false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.putString(KEY_LOGIN_ADMIN, adminObj.toString());

        }
        if (!operator.isEmpty()) {
            try {
                JSONObject operatorObj = new JSONObject(operator);
                if (operatorObj.getBoolean(KEY_AUTO_LOGIN)) {
                    autoMethod = METHOD_OPERATOR;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject operatorObj = new JSONObject();
            try {
                operatorObj.put(KEY_PASSWORD, "123456"); // 默认密码
                operatorObj.put(KEY_AUTO_LOGIN, false);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.putString(KEY_LOGIN_OPERATOR, operatorObj.toString());
        }
        // Launching MainActivity does not finish this activity, so the code below still runs and
        // the poll thread starts either way.
        if (autoMethod != -1) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(getIntent().getAction());
            intent.putExtra(KEY_LOGIN_METHOD, autoMethod);
            startActivity(intent);
        }

        this.statusThread = new StatusPollThread();
        this.statusThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stopPolling only sets a flag, so the thread may finish one more sleep of up to 500 ms
        // after the activity is gone.
        if (this.statusThread != null) {
            this.statusThread.stopPolling(); // 结束线程
            this.statusThread = null;
        }
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        // One listener serves the role buttons here and the popup's confirm and cancel buttons
        // wired in showLoginPopup, told apart by view id.
        if (viewID == R.id.login_admin) { // 管理员登录
            this.showLoginPopup(METHOD_ADMIN);

        } else if (viewID == R.id.login_operator) { // 操作员登录
            this.showLoginPopup(METHOD_OPERATOR);

        } else if (viewID == R.id.login_sure) { // 确认输入的登录密码
            String password = this.passwordInput.getText().toString();
            // Passes null; onCreate has already called getInstance with this activity before any
            // click can arrive.
            PrefsStore prefs = PrefsStore.getInstance(null);
            try {
                if (this.currentMethod == METHOD_ADMIN) {
                    String admin = prefs.getString(KEY_LOGIN_ADMIN, "");
                    // An empty record leaves nothing to compare against, so the tap is ignored
                    // with no message.
                    if (admin.isEmpty()) {
                        return;
                    }

                    JSONObject adminObj = new JSONObject(admin);
                    // Exact string match against the stored password; e.g. on first run the
                    // initial password succeeds. On success the switch state replaces the stored
                    // flag, so auto-login changes only after a correct password. A failed match
                    // leaves the record untouched and shows a centred toast.
                    if (password.equals(adminObj.getString(KEY_PASSWORD))) {
                        adminObj.put(KEY_AUTO_LOGIN, this.autoLogin);
                        prefs.putString(KEY_LOGIN_ADMIN, adminObj.toString());
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setAction(getIntent().getAction());
                        intent.putExtra(KEY_LOGIN_METHOD, METHOD_ADMIN);
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    // The operator branch covers every method other than METHOD_ADMIN.
                    String operator = prefs.getString(KEY_LOGIN_OPERATOR, "");
                    if (operator.isEmpty()) {
                        return;
                    }

                    JSONObject operatorObj = new JSONObject(operator);
                    if (password.equals(operatorObj.getString(KEY_PASSWORD))) {
                        operatorObj.put(KEY_AUTO_LOGIN, this.autoLogin);
                        prefs.putString(KEY_LOGIN_OPERATOR, operatorObj.toString());
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setAction(getIntent().getAction());
                        intent.putExtra(KEY_LOGIN_METHOD, METHOD_OPERATOR);
                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (viewID == R.id.login_cancel) { // 取消按钮
            // Nulling the popup after dismissing it lets a later showLoginPopup build a fresh one;
            // the dismiss listener restores the main layout.
            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    /**
     * 输入登录密码的弹窗，管理员和操作员
     */
    public final void showLoginPopup(int method) {
        // Saved first so the confirm handler, which runs later, knows which record to check.
        this.currentMethod = method;
        this.layout.setVisibility(View.GONE);
        this.popupView = View.inflate(this, R.layout.admin_password_view, null);
        // Width is 300 dp turned into pixels, e.g. 600 px when dipUnitPx is 2.0; the last argument
        // makes the popup focusable so the password field can take keyboard input.
        this.popupWindow = new PopupWindow(popupView, (int) (300 * MyApplication.getDipUnitPx()), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.showAtLocation(this.adminButton, Gravity.CENTER, 0, 0);
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                layout.setVisibility(View.VISIBLE);
            }
        });
        TextView title = this.popupView.findViewById(R.id.login_title); // 密码提示标题
        this.passwordInput = this.popupView.findViewById(R.id.login_password_input);
        Switch autoLoginSwitch = this.popupView.findViewById(R.id.login_switch);
        // The listener is attached before setChecked below, so restoring a stored true flag also
        // updates the autoLogin field.
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean autoLogin) {
                LoginActivity.this.autoLogin = autoLogin;
            }
        });
        TextView cancel = this.popupView.findViewById(R.id.login_cancel);
        cancel.setOnClickListener(this);
        TextView sure = this.popupView.findViewById(R.id.login_sure);
        sure.setOnClickListener(this);

        PrefsStore prefs = PrefsStore.getInstance(null);
        // The admin record is read first for both roles, then replaced for the operator; an empty
        // or malformed string makes the JSONObject constructor or getBoolean throw, leaving the
        // switch off.
        String info = prefs.getString(KEY_LOGIN_ADMIN, "");
        boolean autoLogin = false;
        try {
            JSONObject obj = new JSONObject(info);
            autoLogin = obj.getBoolean(KEY_AUTO_LOGIN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (this.currentMethod == METHOD_ADMIN) {
            title.setText("管理员密码");
        } else {
            info = prefs.getString(KEY_LOGIN_OPERATOR, "");
            try {
                JSONObject obj = new JSONObject(info);
                autoLogin = obj.getBoolean(KEY_AUTO_LOGIN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            title.setText("操作员密码");
        }
        autoLoginSwitch.setChecked(autoLogin);

    }

    public class StatusPollThread extends Thread {
        /**
         * Volatile so the flag set on the UI thread by stopPolling is seen by this loop.
         */
        public volatile boolean stopped = false;

        public final void stopPolling() {
            this.stopped = true;
        }

        @Override
        public void run() {
            while (!this.stopped) {
                try {
                    // An interruption is only logged and the loop goes on, so the flag is the sole
                    // way to end it.
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceLinkManager manager = DeviceLinkManager.getInstance(null);
                String deviceName = manager.getDeviceName();// 探头名称
                // Empty names are skipped, so the labels keep the last device's info when the name
                // goes blank. The Runnable captures this tick's deviceName, so the posted update
                // uses it even if lastStatus moves on before it runs.
                if (!deviceName.isEmpty() && !deviceName.equals(lastStatus)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.updateProductInfo(deviceName);
                        }
                    });
                    lastStatus = deviceName;
                }

            }
        }
    }

    /**
     * 根据探头名称设置注册证、产品名称和产品型号
     */
    public void updateProductInfo(String deviceName) {
        // Prefix checks run in order and the first match wins; e.g. "UX-8C..." and "UX-8P..."
        // reach different branches. A name that matches none resets all three labels to their bare
        // prefixes.
        if (deviceName.startsWith("UL-1C")
                || deviceName.startsWith("US-1C")
                || deviceName.startsWith("UL-1H")) {
            this.registrationView.setText("注册证：粤械注准20212060226");
            this.productNameView.setText("产品名称：掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：P5L、P6L、P5C、P6C");

        } else if (deviceName.startsWith("SL-5C")
                || deviceName.startsWith("SL-5H")
                || deviceName.startsWith("SS-5C")
                || deviceName.startsWith("SS-5H")
                || deviceName.startsWith("SS-5HS")) {
            this.registrationView.setText("注册证：粤械注准20212060093");
            this.productNameView.setText("产品名称：无线掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：H5L、H6L、H5C、H6C");

        } else if (deviceName.startsWith("SX-1CT")
                || deviceName.startsWith("SX-2CT")) {
            this.registrationView.setText("注册证：粤械注准20212060227");
            this.productNameView.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：D5CL、D6CL、D5CE、D6CE");

        } else if (deviceName.startsWith("UX-8C")) {
            this.registrationView.setText("注册证：粤械注准20212061136");
            this.productNameView.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：D2CL、D3CL");

        } else if (deviceName.startsWith("US-2T")) {
            this.registrationView.setText("注册证：粤械注准20212061137");
            this.productNameView.setText("产品名称：腔内无线掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：P5E、P6E");

        } else if (deviceName.startsWith("UL-1E")
                || deviceName.startsWith("US-1E")) {
            // These branches fill in product name and model but leave the registration value
            // blank.
            this.registrationView.setText("注册证：");
            this.productNameView.setText("产品名称：掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：P1L、P2L、P1C、P2C");

        } else if (deviceName.startsWith("PA-2C")) {
            this.registrationView.setText("注册证：");
            this.productNameView.setText("产品名称：相控掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：P3H、P4H");

        } else if (deviceName.startsWith("UX-8P")) {
            this.registrationView.setText("注册证：");
            this.productNameView.setText("产品名称：双探头无线掌上彩色多普勒超声显像仪");
            this.productTypeView.setText("产品型号：D1CP、D2CP、D3CP");

        } else {

            this.registrationView.setText("注册证：");
            this.productNameView.setText("产品名称：");
            this.productTypeView.setText("产品型号：");
        }
    }
}
