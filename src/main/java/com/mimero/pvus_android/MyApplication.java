/*
 * Keeps app-wide state in static fields that other classes read through getters: the application
 * context and resources, the pixel size of one dp, mm and sp, a storage path, a large-screen flag,
 * a shared thread pool and a set of icon bitmaps. onCreate fills them in order, since later steps
 * read earlier ones, and registers a callback that applies the saved language to each new
 * activity. The bitmaps are decoded on a separate thread, so their getters return null until it
 * has finished. attachBaseContext wraps the base context through LocaleApplier before onCreate
 * runs.
 */
package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.sonoHealth.microVUE.R;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import crash.CrashHandler;
import device.DeviceManager;
import locale.LocaleApplier;
import app.fetal.Annotation;
import app.ultrasound.PrefsStore;
import wifi.probe.PrinterManager;
import startup.AppInitializer;

/**
 * 屏幕尺寸、资源及图片等全局设置
 */

public class MyApplication extends Application {

    /**
     * Keeps the callback registered in onCreate reachable from this instance.
     */
    public Application.ActivityLifecycleCallbacks activityLifecycleCallback;

    /**
     * Process-wide flags with plain getters and setters; active starts true, running and recording
     * start false.
     */
    public static boolean active = true;

    public static boolean running;

    public static boolean recording;
    public static boolean largeScreen;
    public static Context appContext;
    public static float dipUnitPx;
    public static Bitmap shiBitmap;
    public static Bitmap quanBitmap;
    public static Bitmap miBitmap;
    public static Bitmap chaBitmap;
    /**
     * 高亮状态的图片
     */
    public static Bitmap shiLiangBitmap;
    public static Bitmap quanLiangBitmap;
    public static Bitmap miLiangBitmap;
    public static Bitmap chaLiangBitmap;
    public static Bitmap anchorAreaBitmap;
    public static Bitmap traceBitmap;
    public static float mmUnitPx;
    public static float spUnitPx;
    public static ExecutorService threadPool;
    @SuppressLint("StaticFieldLeak")
    public static Resources resources;
    /**
     * Set in onCreate to the app folder under external storage; null before that.
     */
    public static String appStoragePath;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first, since getAppContext and the screen-size getters depend on it.
        appContext = getApplicationContext();
        Annotation.setContext(appContext);
        // One worker per available processor; created before PrinterManager.setExecutor so that
        // call receives a non-null pool.
        threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        PrinterManager.setExecutor(MyApplication.threadPool);
        DeviceManager.getInstance().init(getApplicationContext());
        DeviceManager.getInstance().setEnabled(true);
        CrashHandler.init(this);
        new AppInitializer(this);
        this.activityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                // Runs for every activity created; a saved language is applied to an activity only
                // when hasAppliedLocale reports it has not been, and a blank language keeps the
                // current locale.
                String language = PrefsStore.getValue(MyApplication.this.getApplicationContext(), "locale_language");
                String country = PrefsStore.getValue(MyApplication.this.getApplicationContext(), "locale_country");
                if (!TextUtils.isEmpty(language) && !LocaleApplier.hasAppliedLocale(activity)) {
                    Locale locale = new Locale(language, country);
                    LocaleApplier.applyLocale(activity, locale, true);
                }
            }

            public void onActivityStarted(@NonNull Activity activity) {
            }

            public void onActivityResumed(@NonNull Activity activity) {
            }

            public void onActivityPaused(@NonNull Activity activity) {
            }

            public void onActivityStopped(@NonNull Activity activity) {
            }

            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        };
        this.registerActivityLifecycleCallbacks(this.activityLifecycleCallback);
        AppHelper.loadSettings(appContext);
        // Must be set before the decoding thread starts below, because that thread reads it
        // through getAppResources.
        resources = appContext.getResources();
        // Each holds the pixel count of one unit; e.g. at density 2.0 dipUnitPx is 2.0, and with
        // an xdpi of 254 mmUnitPx is 254 / 25.4 = 10. spUnitPx also follows the user's font scale.
        dipUnitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
        mmUnitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, resources.getDisplayMetrics());
        spUnitPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, resources.getDisplayMetrics());
        // Folder named by the app_name_mic string at the root of external storage; the mkdirs
        // result is not checked, so the path is stored even if creation fails.
        File appPath = new File(Environment.getExternalStorageDirectory(), appContext.getResources().getString(R.string.app_name_mic));
        if (!appPath.exists()) {
            appPath.mkdirs();
        }
        appStoragePath = appPath.getPath();

        int screenLayout = appContext.getResources().getConfiguration().screenLayout;
        // Masking keeps only the size class; LARGE and XLARGE compare at or above
        // SCREENLAYOUT_SIZE_LARGE and count as large, while SMALL and NORMAL do not.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        largeScreen = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // 初始化图片
        new Thread() {
            @Override
            public void run() {
                super.run();
                MyApplication.setShiBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.shi));
                MyApplication.setQuanBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.quan));
                MyApplication.setMiBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.mi));
                MyApplication.setChaBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.cha));
                MyApplication.setAnchorAreaBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.anchor_area));
                MyApplication.setShiLiangBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.shi_liang));
                MyApplication.setQuanLiangBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.quan_liang));
                MyApplication.setMiLiangBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.mi_liang));
                MyApplication.setChaLiangBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.cha_liang));
                MyApplication.setTraceBitmap(BitmapFactory.decodeResource(MyApplication.getAppResources(),
                        R.drawable.traceh));
            }

        } .start();
    }

    /**
     * bitmap get set;
     */

    public static Bitmap getShiLiangBitmap() {
        return shiLiangBitmap;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    public static Bitmap getAnchorAreaBitmap() {
        return anchorAreaBitmap;
    }

    public static Bitmap getTraceBitmap() {
        return traceBitmap;
    }

    public static boolean isRecording() {
        return recording;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isLargeScreen() {
        return largeScreen;
    }

    public static boolean isActive() {
        return active;
    }

    public static void setRecording(boolean value) {
        recording = value;
    }

    public static void setRunning(boolean value) {
        running = value;
    }


    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * Setters return the bitmap they stored, so a caller can assign and use it in one expression.
     */
    public static Bitmap setShiBitmap(Bitmap bitmap) {
        return shiBitmap = bitmap;
    }

    public static Resources getAppResources() {
        return resources;
    }

    public static Bitmap setTraceBitmap(Bitmap bitmap) {
        return traceBitmap = bitmap;
    }

    public static Bitmap setQuanBitmap(Bitmap bitmap) {
        return quanBitmap = bitmap;
    }

    public static Bitmap setMiBitmap(Bitmap bitmap) {
        return miBitmap = bitmap;
    }

    public static Bitmap setChaBitmap(Bitmap bitmap) {
        return chaBitmap = bitmap;
    }

    public static Bitmap setAnchorAreaBitmap(Bitmap bitmap) {
        return anchorAreaBitmap = bitmap;
    }

    public static Bitmap setShiLiangBitmap(Bitmap bitmap) {
        return shiLiangBitmap = bitmap;
    }

    public static Bitmap setQuanLiangBitmap(Bitmap bitmap) {
        return quanLiangBitmap = bitmap;
    }

    public static Bitmap setMiLiangBitmap(Bitmap bitmap) {
        return miLiangBitmap = bitmap;
    }

    public static Bitmap setChaLiangBitmap(Bitmap bitmap) {
        return chaLiangBitmap = bitmap;
    }

    public static String getAppStoragePath() {
        return appStoragePath;
    }

    public static Bitmap getChaBitmap() {
        return chaBitmap;
    }

    public static Bitmap getChaLiangBitmap() {
        return chaLiangBitmap;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Bitmap getMiBitmap() {
        return miBitmap;
    }

    public static Bitmap getMiLiangBitmap() {
        return miLiangBitmap;
    }

    public static float getDipUnitPx() {
        return dipUnitPx;
    }

    public static float getMmUnitPx() {
        return mmUnitPx;
    }

    public static float getSpUnitPx() {
        return spUnitPx;
    }

    public static Bitmap getQuanBitmap() {
        return quanBitmap;
    }

    public static Bitmap getQuanLiangBitmap() {
        return quanLiangBitmap;
    }

    /**
     * getRealSize measures the full display including system bars; needs appContext, so it works
     * only after onCreate.
     */
    public static int getScreenHeight() {  // 获取屏幕的高
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getRealSize(outSize);
        return outSize.y;
    }

    /**
     * Same measurement as getScreenHeight but returns x; both values follow the current display
     * rotation.
     */
    public static int getScreenWidth() {  // 获取屏幕的宽
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getRealSize(outSize);
        return outSize.x;
    }

    public static Bitmap getShiBitmap() {
        return shiBitmap;
    }

    /**
     * 应用保存的语言
     */
    public final void applySavedLocale() {
        Locale systemLocale = LocaleApplier.getLocale(this);
        String language = systemLocale.getLanguage();
        String country = systemLocale.getCountry();

        // 获取保存的值
        language = PrefsStore.getValue(getApplicationContext(), "locale_language");
        country = PrefsStore.getValue(getApplicationContext(), "locale_country");

        // Nothing happens when no language is saved or one has already been applied; otherwise the
        // saved language and country are applied to the application context.
        if (!TextUtils.isEmpty(language)) {
            // 如果已经应用过语言，则不再修改
            if (LocaleApplier.hasAppliedLocale(this)) {
                return;
            }

            // 更换语言
            Locale localeSetting = new Locale(language, country);
            LocaleApplier.applyLocale(getApplicationContext(), localeSetting, true);

        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // Runs before onCreate, so it cannot use appContext; the application is attached to the
        // context returned by LocaleApplier.wrapContext instead of the raw base.
        super.attachBaseContext(LocaleApplier.wrapContext(base));
    }
}
