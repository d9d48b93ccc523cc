/*
 * Shows one patient's report, read only. onCreate takes the patient record and the list of image
 * file paths from the starting intent's "data" bundle. It fills the header text views from the
 * record, then adds one image view per path to the image strip. Nothing is kept in fields, so the
 * screen shows the data as it was when it opened.
 */
package com.mimero.pvus_android;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.sql.DBPaintInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * The report DataActivity opens: the patient of the selected records and their (up to 4) images,
 * handed over in the Bundle "data" as "patient" (DBPaintInfo) and "images" (decoded .jpg paths).
 */
public class ReportActivity extends AppCompatActivity {

    /** DataActivity's sex labels by code: 0 female, 1 male, 2 and 3 the neutered kinds. */
    public static final int[] SEX_LABELS = {R.string.Female, R.string.Male, R.string.mc, R.string.fs};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Everything the screen shows comes from this one bundle, which the opening screen fills
        // before it starts this activity.
        Bundle data = getIntent().getBundleExtra("data");
        DBPaintInfo patient = data.getParcelable("patient");
        ArrayList<String> images = data.getStringArrayList("images");

        ((TextView) findViewById(R.id.report_patient_id)).setText(patient.patientId);
        ((TextView) findViewById(R.id.report_patient_name)).setText(patient.patientName);
        ((TextView) findViewById(R.id.report_patient_age)).setText(patient.age > 0 ? patient.age + "" : "--");
        ((TextView) findViewById(R.id.report_patient_sex)).setText(
                patient.sex >= 0 && patient.sex < SEX_LABELS.length ? getString(SEX_LABELS[patient.sex]) : "");
        ((TextView) findViewById(R.id.report_time)).setText(
                new SimpleDateFormat("yyyy-MM-dd").format(Long.parseLong(patient.createTime)));

        // Each path in the list adds one view to this strip, in list order.
        LinearLayout imageLayout = (LinearLayout) findViewById(R.id.report_images);
        for (String path : images) {
            ImageView imageView = new ImageView(this);
            // A width of 0 with weight 1 gives every image an equal share of the strip's width;
            // for example, four images take a quarter each, and the height fills the strip.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The file is decoded at full size. If it cannot be decoded, decodeFile returns null
            // and the view stays empty.
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            imageLayout.addView(imageView);
        }
    }
}
