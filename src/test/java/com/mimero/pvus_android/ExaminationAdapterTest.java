package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExaminationAdapterTest {

    @Test
    public void rowsInflateTheProjectLayoutAndShowTheStringNamedAfterTheKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String appName = activity.getString(R.string.app_name);
        ExaminationAdapter adapter = new ExaminationAdapter(activity,
                Arrays.asList("app_name", "app_name 2", "Unknown 3"));
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(0, null, parent);
        TextView name = row.findViewById(R.id.examination_name);
        assertEquals(appName, name.getText().toString());
        // A numbered key shows the string of its first word; a key with no string stays as it is.
        assertEquals(appName, text(adapter.getView(1, row, parent)));
        assertEquals("Unknown 3", text(adapter.getView(2, null, parent)));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.examination_name)).getText().toString();
    }
}
