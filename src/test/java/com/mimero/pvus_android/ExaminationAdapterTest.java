/*
 * Robolectric checks of two widgets on a plain Activity: ExaminationAdapter's rows, read through
 * getView and the examination_name TextView, and BatteryView's drawing, rendered into a bitmap at
 * set power levels and sampled at one pixel. The battery test lays the view out at 100 x 40 px
 * before drawing, so the helper's bitmap of the same size maps view coordinates one to one.
 */
package com.mimero.pvus_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

        // With no convertView the adapter inflates a new row; that row is then handed back as
        // convertView for position 1.
        View row = adapter.getView(0, null, parent);
        TextView name = row.findViewById(R.id.examination_name);
        assertEquals(appName, name.getText().toString());
        // A numbered key shows the string of its first word; a key with no string stays as it is.
        assertEquals(appName, text(adapter.getView(1, row, parent)));
        assertEquals("Unknown 3", text(adapter.getView(2, null, parent)));
    }

    @Test
    public void theBatteryViewFillsToItsLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryView battery = new BatteryView(activity);
        battery.layout(0, 0, 100, 40);
        // The body is 20 x 10 dip in the middle; half power fills its left part, none leaves it empty.
        int x = (100 - 20 * (int) MyApplication.getDipUnitPx()) / 2 + 5 * (int) MyApplication.getDipUnitPx();
        // x lies 5 dip into the body from its left edge, a quarter of its 20 dip width; with 1 px
        // per dip that is (100 - 20) / 2 + 5 = 45, and y 20 is the view's vertical middle.
        assertEquals(Color.GREEN, drawn(battery, 50).getPixel(x, 20));
        assertNotEquals(Color.GREEN, drawn(battery, 0).getPixel(x, 20));
    }

    private static Bitmap drawn(BatteryView battery, int power) {
        battery.setPower(power);
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        battery.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.examination_name)).getText().toString();
    }
}
