/*
 * Lets the user pick one setting, then returns that choice to the caller as the result. onCreate
 * shows the current channel and band from the intent's extras and routes eight buttons to one
 * click handler. Each click builds a result intent with one extra keyed by the choice, sets
 * RESULT_OK and closes the screen. The only click that keeps the screen open is a channel value
 * that does not parse.
 */
package com.mimero.pvus_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;

/**
 * The settings screen MainActivity opens: the probe's Wi-Fi channel (shown with its band), and the
 * settings MainActivity shows itself (DICOM, the login passwords, advanced, language, orientation).
 * Each choice finishes the screen with the extra MainActivity's onActivityResult reads.
 */
public class SettingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Kept in a field because onClick reads the typed channel from it.
     */
    public EditText channelInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Intent intent = getIntent();
        channelInput = findViewById(R.id.setting_channel);
        // If the caller passed no "channel" extra, the field shows 0.
        channelInput.setText(String.valueOf(intent.getIntExtra("channel", 0)));
        ((TextView) findViewById(R.id.setting_band)).setText(intent.getBooleanExtra("is5g", false) ? "5 GHz" : "2.4 GHz");
        // All eight buttons share this activity as their listener, and onClick tells them apart by
        // view id.
        int[] ids = {R.id.setting_channel_apply, R.id.setting_dicom, R.id.setting_admin, R.id.setting_operator,
                R.id.setting_advanced, R.id.setting_language, R.id.setting_portrait, R.id.setting_landscape};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        Intent result = new Intent();
        int id = view.getId();
        if (id == R.id.setting_channel_apply) {
            // The text is trimmed first, so " 36 " becomes 36. Text such as "" or "abc" throws
            // NumberFormatException.
            try {
                result.putExtra("channel", Integer.parseInt(channelInput.getText().toString().trim()));
            } catch (NumberFormatException e) {
                // On bad input, the field shows an error and the method returns before setResult,
                // so the screen stays open for a correction.
                channelInput.setError(getString(R.string.setting_channel));
                return;
            }
        } else if (id == R.id.setting_dicom) {
            result.putExtra("DCM_SETTING", 1);
        } else if (id == R.id.setting_admin) {
            result.putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_ADMIN);
        } else if (id == R.id.setting_operator) {
            result.putExtra(LoginActivity.KEY_LOGIN_METHOD, LoginActivity.METHOD_OPERATOR);
        } else if (id == R.id.setting_advanced) {
            result.putExtra("advanced", 1);
        } else if (id == R.id.setting_language) {
            result.putExtra("language", "choose");
        } else {
            // MainActivity reads 0 as landscape, 1 as reverse landscape and 2 as the vertical layout.
            result.putExtra("orientation", id == R.id.setting_portrait ? 2 : 0);
        }
        // Every branch that gets here puts exactly one extra into the result.
        setResult(RESULT_OK, result);
        finish();
    }
}
