/*
 * Fills the form from the "Patient" extra, or from a new PatientInfo when there is none, and save
 * writes the edited fields back into that same object. A birth date that won't parse keeps the
 * form open with an error; otherwise the patient goes back to the caller as the result and the
 * activity finishes.
 */
package com.mimero.pvus_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import model.PatientInfo;

/**
 * The patient form MainActivity opens: id, name, sex, birth date (yyyy-MM-dd) and physician of the
 * current patient; Save returns the edited patient as the "Patient" extra.
 */
public class PatientActivity extends AppCompatActivity {
    /**
     * The format is lenient by default, so a date such as 2020-13-01 is rolled over into the next
     * year rather than rejected.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public PatientInfo patient;
    public EditText idInput, nameInput, birthInput, physicianInput;
    public RadioButton maleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient);
        patient = (PatientInfo) getIntent().getSerializableExtra("Patient");
        if (patient == null) {
            patient = new PatientInfo();
        }
        idInput = findViewById(R.id.patient_id);
        nameInput = findViewById(R.id.patient_name);
        birthInput = findViewById(R.id.patient_birth);
        physicianInput = findViewById(R.id.patient_physician);
        maleButton = findViewById(R.id.patient_male);
        idInput.setText(patient.getPatientId());
        nameInput.setText(patient.getName());
        birthInput.setText(dateFormat.format(patient.getBirth()));
        physicianInput.setText(patient.getPhysicianName());
        // Only sex 1 checks Male; any other value, 0 included, checks Female.
        maleButton.setChecked(patient.getSex() == 1);
        ((RadioButton) findViewById(R.id.patient_female)).setChecked(patient.getSex() != 1);
        findViewById(R.id.patient_save).setOnClickListener(this::save);
    }

    public void save(View view) {
        try {
            // The birth date is parsed first, so a bad date returns before any other field is
            // written to the patient.
            patient.setBirth(dateFormat.parse(birthInput.getText().toString().trim()));
        } catch (ParseException e) {
            birthInput.setError(getString(R.string.patient_birth));
            return;
        }
        patient.setPatientId(idInput.getText().toString().trim());
        patient.setName(nameInput.getText().toString().trim());
        patient.setPhysicianName(physicianInput.getText().toString().trim());
        // When Male is not checked, including when neither button is checked, the stored sex is 0.
        patient.setSex(maleButton.isChecked() ? 1 : 0);
        setResult(RESULT_OK, new Intent().putExtra("Patient", patient));
        finish();
    }
}
