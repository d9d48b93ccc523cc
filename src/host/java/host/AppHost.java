package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.mimero.pvus_android.LoginActivity;

/**
 * The app's host for a run (not one of the tests; the README's start command runs it): Robolectric
 * plays the device. It creates the launcher activity, as a person's tap on the app's icon does,
 * runs the main looper for -Dseconds (20), creates each activity the app starts, and draws each
 * screen's window to target/screens/ as a PNG (again at the end). Halfway through it taps the main
 * screen's freeze button once, as a person does to start scanning (-Dtap= names another view id,
 * or none).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class AppHost {

    @Test
    public void run() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Activity shown = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int screen = 1;
        save(shown, new File(dir, screen++ + "-" + shown.getClass().getSimpleName() + ".png"));
        long start = System.currentTimeMillis();
        long end = start + Integer.getInteger("seconds", 20) * 1000L;
        String tap = System.getProperty("tap", "main_freeze");
        while (System.currentTimeMillis() < end) {
            if (tap != null && !tap.isEmpty() && System.currentTimeMillis() > (start + end) / 2) {
                View view = shown.findViewById(shown.getResources().getIdentifier(tap, "id", shown.getPackageName()));
                if (view != null) {
                    view.performClick();
                    System.out.println("tapped " + tap);
                    tap = null;
                }
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
                save(shown, new File(dir, screen++ + "-" + type.getSimpleName() + ".png"));
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        save(shown, new File(dir, screen + "-" + shown.getClass().getSimpleName() + "-end.png"));
    }

    static void save(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
