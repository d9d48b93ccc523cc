/*
 * Static helpers that keep the app's worklist, DICOM and query settings in static fields mirrored
 * into PrefsStore, and that save and export captured images. They also handle keyboard, screen,
 * locale, location and dialog chores. loadSettings(context) fills the cached fields from
 * PrefsStore, and each setter writes the preference and the field together. Most getters return
 * only the field, so until loadSettings or a setter runs they return the field's initial value.
 * loadSettings is the only method here that passes a real Context to PrefsStore.getInstance; every
 * other call passes null. saveEncryptedImage and saveDicomFile save a capture as sibling files in
 * a folder named by a dot and the date, and exportPaintInfos later turns them back into plain
 * copies under a Dcm folder.
 */
package com.mimero.pvus_android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.sql.DBPaintInfo;
import com.mimero.pvus_android.view.BaseViewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dicom.DicomSender;
import media.ImageRenderer;
import model.FrameEvent;
import model.PatientInfo;
import app.ultrasound.PrefsStore;

public class AppHelper {

    /**
     * Cached copies of worklist and DICOM node settings; loadSettings fills them from PrefsStore
     * and the matching setters update preference and field together.
     */
    public static String mwlTheAeTitle = "";
    public static String mwlAeTitle = "";
    public static String mwlIp = "";
    public static String mwlPort = "";
    public static String dcm1TheAeTitle = "";
    public static String dcm1Hospital = "";
    public static String dcm1Ip = "";
    public static String dcm1Physician = "";
    public static String dcm2TheAeTitle = "";
    public static String dcm2AeTitle = "";
    public static String dcm2Ip = "";
    public static String dcm2Port = "";
    /**
     * Defaults to false, the same default loadSettings passes when reading KEY_DCM2_DELETE.
     */
    public static boolean dcm2Delete;
    /**
     * Query values held the same way; setDcmEndDate and getDcmEndDate are the accessors for
     * endDate.
     */
    public static String startDate = "";
    public static String endDate = "";
    public static String dcmPatientId = "";
    public static String dcmPatientName = "";
    public static String physician = "";
    /**
     * Request code sent with the fine-location request in checkLocationPermission, so an Activity
     * can match the permission result.
     */
    public static final int REQUEST_LOCATION_PERMISSION = 111;
    public static String storeStudyDate = "";
    /**
     * Written at the start of every file transformFile produces in MODE_ENCRYPT; its byte length
     * is what MODE_DECRYPT skips and what transformed subtracts when checking sizes.
     */
    public static final String FILE_HEADER_MAGIC = "HHHAAA555";
    public static String storePatientId = "";
    public static final String KEY_GPS_PERMISSION = "GPS_PERMISSION";
    public static String storePatientName = "";
    public static String storePhysician = "";

    /**
     * Preference keys for the cached fields above; loadSettings reads each with an empty default.
     */
    public static String KEY_START_DATE = "START_DATE";
    public static String KEY_END_DATE = "END_DATE";
    public static String KEY_DCM_PATIENT_ID = "DCM_PATIENT_ID";
    public static String KEY_DCM_PATIENT_NAME = "DCM_PATIENT_NAME";
    public static String KEY_PHYSICIAN = "PHYSICIAN";
    public static String KEY_STORE_STUDY_DATE = "STORE_STUDY_DATE";
    public static String KEY_STORE_PATIENT_ID = "STORE_PATIENT_ID";
    public static String KEY_STORE_PATIENT_NAME = "STORE_PATIENT_NAME";
    public static String KEY_STORE_PHYSICIAN = "STORE_PHYSICIAN";

    /**
     * Request code shareFile passes when starting the chooser.
     */
    public static final int REQUEST_SHARE_FILE = 10001;
    /**
     * One-shot guard for showBatteryDialog: it is cleared on the first call and nothing in this
     * class sets it back to true, so the dialog appears at most once per process.
     */
    public static boolean batteryDialogPending = true;

    public static String getMwlPort() {
        return mwlPort;
    }

    public static String getMwlTheAeTitle() {
        return mwlTheAeTitle;
    }

    /**
     * Unlike the other getters, this reads PrefsStore directly on each call, so it reflects the
     * latest savePatientInfo without a cached field.
     */
    public static String getPatientId() {
        PrefsStore pref = PrefsStore.getInstance(null);
        return pref.getString(KEY_PATIENT_ID, "");
    }

    /**
     * Same direct PrefsStore read as getPatientId, under KEY_PATIENT_NAME.
     */
    public static String getPatientName() {
        PrefsStore pref = PrefsStore.getInstance(null);
        return pref.getString(KEY_PATIENT_NAME, "");
    }

    public static String getPhysician() {
        return physician;
    }

    /**
     * Reads the system-wide brightness setting on its 0–255 scale; if the setting can't be read,
     * the exception is logged and 0 is returned, which callers can't tell apart from a real 0.
     */
    public static int getScreenBrightness(Activity context) {
        int nowBrightnessValue = 0;
        ContentResolver resolver = context.getContentResolver();

        try {
            nowBrightnessValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    public static String getStartDate() {
        return startDate;
    }

    public static String getStorePatientId() {
        return storePatientId;
    }

    public static String getStorePatientName() {
        return storePatientName;
    }

    public static String getStorePhysician() {
        return storePhysician;
    }

    public static String getStoreStudyDate() {
        return storeStudyDate;
    }

    /**
     * Looks up this app's own package with no extra flags and returns its versionName.
     */
    public static String getAppVersionName(Context context) {
        PackageManager packageManager=context.getPackageManager();
        PackageInfo packageInfo=null;

        try{
            packageInfo=packageManager.getPackageInfo(context.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    /**
     * Reports whether the device offers a GPS provider at all, enabled or not; a missing
     * LocationManager or provider list counts as no GPS.
     */
    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        } else {
            List<String> providers = locationManager.getAllProviders();
            if (providers == null) {
                return false;
            } else  {
                return providers.contains(LocationManager.GPS_PROVIDER);
            }
        }
    }

    /**
     * Both keyboard helpers do nothing when given a null view or context; flag 0 asks for no
     * special hide or show behaviour.
     */
    public static void hideKeyboard(EditText editText, Context context) {
        if (editText == null || context == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context context) {
        if (editText == null || context == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText, 0);
    }

    public static boolean isDcm2Delete() {
        return dcm2Delete;
    }

    /**
     * True when either the GPS or the network location provider is switched on, so network-only
     * location counts as enabled.
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Returns true only when the hide call reports that the keyboard was hidden, and in that case
     * asks to show it again for the same view; otherwise nothing else is requested and false is
     * returned.
     */
    public static boolean toggleKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean ret = inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (ret) {
            inputMethodManager.showSoftInput(view, 0);
            return true;
        }
        return false;
    }

    /**
     * Fills info from the keys savePatientInfo writes, with sex defaulting to 1. Birth and LMP are
     * stored as decimal epoch-millisecond strings. The default "0", or any non-positive value,
     * becomes the current time, so a missing birth key gives today rather than the epoch. A stored
     * value that isn't a number makes Long.parseLong throw NumberFormatException.
     */
    public static void loadPatientInfo(PatientInfo info) {
        PrefsStore prefs = PrefsStore.getInstance(null);
        info.setPatientId(prefs.getString(KEY_PATIENT_ID, ""));
        info.setName(prefs.getString(KEY_PATIENT_NAME, ""));
        info.setSex(prefs.getInt(KEY_PATIENT_SEX, 1));
        long birth = Long.parseLong(prefs.getString(KEY_PATIENT_BIRTH, "0"));
        info.setBirth(birth > 0 ? new Date(birth) : new Date());
        long lmp = Long.parseLong(prefs.getString(KEY_PATIENT_LMP, "0"));
        info.lmp = lmp > 0 ? new Date(lmp) : new Date();
        info.setPhysicianName(prefs.getString(KEY_PATIENT_PHYSICIAN_NAME, ""));
        info.setAccessionNumber(prefs.getString(KEY_PATIENT_ACCESSION_NUMBER, ""));
        info.setModality(prefs.getString(KEY_PATIENT_MODALITY, ""));
        info.setBody(prefs.getString(KEY_PATIENT_BODY, ""));
    }

    /**
     * Thin wrapper; the grant result arrives later in the Activity's permission callback with
     * requestCode.
     */
    public static void requestPermissions(Activity activity ,String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Writes one frame as a DICOM file beside the image saved by saveEncryptedImage: same folder,
     * named as the image with its last ".jpg" replaced by ".dcm". imageName must contain ".jpg",
     * since a -1 from lastIndexOf makes substring throw.
     */
    public static String saveDicomFile(Context context, FrameEvent imageData, Bitmap bitmap, String imageName, PatientInfo patientInfo, boolean recordingFinish) {
        // The folder name is a dot followed by the current date in yyyy-MM-dd, inside the app's
        // external Pictures directory; saveEncryptedImage builds the same name, so both files of
        // one capture land together when saved on the same day.
        final String str = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String fileName = null;
        File imageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), str);
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        // For example "scan.jpg" becomes "scan.dcm".
        fileName = imageName.substring(0, imageName.lastIndexOf(".jpg")) + ".dcm";
        File imageFile = new File(imageDir, fileName);
        // ensureInstance is called before getCurrent, and the current viewer's
        // millimetres-per-pixel value is handed to the writer along with the frames.
        BaseViewer.ensureInstance();
        float mmPerPixel = BaseViewer.getCurrent().getMmPerPixel();
        // The writer takes a frame list, so a still image is sent as a one-element list.
        List<Bitmap> frames = new ArrayList<>();
        frames.add(bitmap);
        DicomSender.writeDicomFile(context, imageData, frames, imageFile.getPath(), patientInfo, mmPerPixel, recordingFinish);
        // This .dcm path is the one exportPaintInfos later derives from the sibling ".a" path.
        return imageFile.getPath();
    }

    /**
     * Mirror of loadPatientInfo: dates are saved as the decimal string of their epoch milliseconds
     * so loadPatientInfo can parse them back. getBirth() and lmp must be non-null, since getTime()
     * is called on both.
     */
    public static void savePatientInfo(PatientInfo info) {
        PrefsStore prefs = PrefsStore.getInstance(null);
        prefs.putString(KEY_PATIENT_ID, info.getPatientId());
        prefs.putString(KEY_PATIENT_NAME, info.getName());
        prefs.putInt(KEY_PATIENT_SEX, info.getSex());
        prefs.putString(KEY_PATIENT_BIRTH, new StringBuilder().append(info.getBirth().getTime()).toString());
        prefs.putString(KEY_PATIENT_LMP, new StringBuilder().append(info.lmp.getTime()).toString());
        prefs.putString(KEY_PATIENT_PHYSICIAN_NAME, info.getPhysicianName());
        prefs.putString(KEY_PATIENT_ACCESSION_NUMBER, info.getAccessionNumber());
        prefs.putString(KEY_PATIENT_MODALITY, info.getModality());
        prefs.putString(KEY_PATIENT_BODY, info.getBody());
    }

    /**
     * Each worklist and DICOM setter persists the value under its key and updates the cached
     * field, keeping the two in step for later getters and for the next loadSettings.
     */
    public static void setDcm1Hospital(String dcm1Hospital) {
        PrefsStore.getInstance(null).putString(KEY_DCM1_HOSPITAL, dcm1Hospital);
        AppHelper.dcm1Hospital = dcm1Hospital;
    }

    public static void setDcm1Ip(String dcm1Ip) {
        PrefsStore.getInstance(null).putString(KEY_DCM1_IP, dcm1Ip);
        AppHelper.dcm1Ip = dcm1Ip;
    }

    public static void setDcm1Physician(String dcm1Physician) {
        PrefsStore.getInstance(null).putString(KEY_DCM1_PHYSICIAN, dcm1Physician);
        AppHelper.dcm1Physician = dcm1Physician;
    }

    public static void setDcm1TheAeTitle(String dcm1TheAeTitle) {
        PrefsStore.getInstance(null).putString(KEY_DCM1_THE_AE_TITLE, dcm1TheAeTitle);
        AppHelper.dcm1TheAeTitle = dcm1TheAeTitle;
    }

    public static void setDcm2AeTitle(String dcm2AeTitle) {
        PrefsStore.getInstance(null).putString(KEY_DCM2_AE_TITLE, dcm2AeTitle);
        AppHelper.dcm2AeTitle = dcm2AeTitle;
    }

    /**
     * Copies every cached setting from PrefsStore into the static fields, with empty strings and
     * false as defaults. Patient fields are not loaded here; loadPatientInfo and the patient
     * getters read them separately.
     */
    public static void loadSettings(Context context) {
        PrefsStore pref = PrefsStore.getInstance(context);
        mwlTheAeTitle = pref.getString(KEY_MWL_THE_AE_TITLE, "");
        mwlAeTitle = pref.getString(KEY_MWL_AE_TITLE,"");
        mwlIp = pref.getString(KEY_MWL_IP,"");
        mwlPort = pref.getString(KEY_MWL_PORT,"");
        dcm1TheAeTitle = pref.getString(KEY_DCM1_THE_AE_TITLE,"");
        dcm1Hospital = pref.getString(KEY_DCM1_HOSPITAL,"");;
        dcm1Ip = pref.getString(KEY_DCM1_IP,"");;
        dcm1Physician = pref.getString(KEY_DCM1_PHYSICIAN,"");;
        dcm2TheAeTitle = pref.getString(KEY_DCM2_THE_AE_TITLE,"");
        dcm2AeTitle = pref.getString(KEY_DCM2_AE_TITLE,"");
        dcm2Ip = pref.getString(KEY_DCM2_IP,"");
        dcm2Port = pref.getString(KEY_DCM2_PORT,"");
        dcm2Delete = pref.getBoolean(KEY_DCM2_DELETE,false);

        startDate = pref.getString(KEY_START_DATE,"");
        endDate = pref.getString(KEY_END_DATE,"");
        dcmPatientId = pref.getString(KEY_DCM_PATIENT_ID,"");
        dcmPatientName = pref.getString(KEY_DCM_PATIENT_NAME,"");
        physician = pref.getString(KEY_PHYSICIAN,"");

        storeStudyDate = pref.getString(KEY_STORE_STUDY_DATE,"");
        storePatientId = pref.getString(KEY_STORE_PATIENT_ID,"");
        storePatientName = pref.getString(KEY_STORE_PATIENT_NAME,"");
        storePhysician = pref.getString(KEY_STORE_PHYSICIAN,"");
    }

    public static void setDcm2Ip(String dcm2Ip) {
        PrefsStore.getInstance(null).putString(KEY_DCM2_IP, dcm2Ip);
        AppHelper.dcm2Ip = dcm2Ip;
    }

    /**
     * Saves bitmap as a full-quality JPEG in the dated folder, rewrites it as a ".a" file with the
     * header prepended, and deletes the plain JPEG, so only the ".a" file remains. Returns null,
     * after deleting any partial file, if compression reports failure or the stream throws.
     */
    public static String saveEncryptedImage(Context context, Bitmap bitmap, String imageName) {
        final String str = "." + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File imageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), str);
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }
        File imageFile = new File(imageDir, imageName);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

            fos.close();
            if (!saved) {
                imageFile.delete();
                return null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            imageFile.delete();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            imageFile.delete();
            return null;
        }
        // Cuts the path at its first ".jpg" and appends ".a", so ".../.yyyy-MM-dd/scan.jpg"
        // becomes ".../.yyyy-MM-dd/scan.a"; the path must contain ".jpg".
        File encryptedFile = new File(imageFile.getPath().substring(0, imageFile.getPath().indexOf(".jpg")) + ".a");
        transformFile(imageFile, encryptedFile, MODE_ENCRYPT);
        // The plain JPEG is deleted only after transformFile has finished reading it.
        imageFile.delete();
        return encryptedFile.getPath();
    }

    public static void setDcm2Port(String dcm2Port) {
        PrefsStore.getInstance(null).putString(KEY_DCM2_PORT, dcm2Port);
        AppHelper.dcm2Port = dcm2Port;
    }

    /**
     * Forwards to buildWifiPermissionDialog; checkLocationPermission calls it on the UI thread.
     */
    public static void showWifiPermissionDialog(Activity activity) {
        buildWifiPermissionDialog(activity);
    }

    public static void setDcm2TheAeTitle(String dcm2TheAeTitle) {
        PrefsStore.getInstance(null).putString(KEY_DCM2_THE_AE_TITLE,dcm2TheAeTitle);
        AppHelper.dcm2TheAeTitle = dcm2TheAeTitle;
    }

    /**
     * Base64.DEFAULT decoding also accepts the single-line NO_WRAP output of encodeBitmapToBase64.
     * Invalid Base64 throws IllegalArgumentException, while valid Base64 that isn't an image gives
     * a null bitmap from BitmapFactory.
     */
    public static Bitmap decodeBase64Bitmap(String baseString) {
        byte[] decodeByte = Base64.decode(baseString, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);
        return bitmap;
    }

    public static void setDcmPatientId(String dcmPatientId) {
        AppHelper.dcmPatientId = dcmPatientId;
        PrefsStore.getInstance(null).putString(KEY_DCM_PATIENT_ID, dcmPatientId);
    }

    /**
     * Returns null for a null bitmap or on an IOException. Otherwise it returns the bitmap
     * compressed as JPEG at quality 100 and Base64-encoded on one line. JPEG keeps no alpha
     * channel, so transparency is lost in the round trip.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap) {
        String base64Str = null;
        if (bitmap != null){
            // 通过 ByteArrayOutputStream::toByteArray() 将 bitmap 转换为 base64 字符串
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                // toByteArray still works after close, because closing a ByteArrayOutputStream has
                // no effect on its buffer.
                byte[] bitmapBytes = bos.toByteArray();
                base64Str = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return base64Str;
    }

    public static void setDcmPatientName(String dcmPatientName) {
        AppHelper.dcmPatientName = dcmPatientName;
        PrefsStore.getInstance(null).putString(KEY_DCM_PATIENT_NAME, dcmPatientName);
    }

    /**
     * context must be an Activity. -1 passes through, which tells the window to follow the system
     * brightness. Any other value is scaled from 0–255 to 0–1, with 0 and negatives raised to 1:
     * for example 128 gives about 0.502, and 0 gives 1/255, about 0.0039.
     */
    public static void setScreenBrightness(Context context, int value) {
        Window window = ((Activity)context).getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = value == -1 ? -1f : (value > 0 ? value : 1) / 255f;
        window.setAttributes(layoutParams);
    }

    /**
     * Setter for endDate; it pairs with getDcmEndDate and KEY_END_DATE.
     */
    public static void setDcmEndDate(String dcmEndDate) {
        AppHelper.endDate = dcmEndDate;
        PrefsStore.getInstance(null).putString(KEY_END_DATE, dcmEndDate);
    }

    /**
     * True only when every listed permission is granted; the loop stops at the first missing one.
     * An empty array returns false, because the flag starts false and the loop never runs.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        boolean permissionsEnough = false;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                permissionsEnough = true;
            } else {
                permissionsEnough = false;
                break;
            }
        }
        return permissionsEnough;
    }

    public static void setDcm2Delete(boolean dcm2Delete) {
        PrefsStore.getInstance(null).putBoolean(KEY_DCM2_DELETE, dcm2Delete);
        AppHelper.dcm2Delete = dcm2Delete;
    }

    /**
     * Starts an asynchronous request for fine location if it isn't granted yet. If the device has
     * a GPS provider but neither GPS nor network location is on, it queues the settings dialog on
     * the UI thread. The request's outcome is not awaited, so the method returns true in every
     * case.
     */
    public static boolean checkLocationPermission(final Activity activity) {
        String permission = null;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }

        if (permission != null) {
            requestPermissions(activity, new String[]{permission}, REQUEST_LOCATION_PERMISSION);
        }

        if (hasGpsProvider(activity) && !isLocationEnabled(activity)){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWifiPermissionDialog(activity);
                }
            });
        }
        return true;
    }

    public static void setMwlAeTitle(String mwlAeTitle) {
        PrefsStore.getInstance(null).putString(KEY_MWL_AE_TITLE, mwlAeTitle);
        AppHelper.mwlAeTitle = mwlAeTitle;
    }

    /**
     * Rounds to the nearest pixel for positive input by adding 0.5 before truncating. For example
     * 10 dp at density 2.75 is 27.5 + 0.5 = 28.0, giving 28; at density 2.0 it gives 20.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Returns a square bitmap whose side is the shorter source side, holding a circle of that
     * diameter filled from the source, with transparent corners. The CLAMP shader is anchored at
     * the source's top-left, so the circle shows the top-left square, not the centre: a 400×300
     * source gives a 300×300 result taken from source columns 0–299.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int diameter = Math.min(width, height);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap targetBitmap =  Bitmap.createBitmap(diameter,diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        canvas.drawColor(Color.TRANSPARENT);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        int radius = diameter / 2;
        // Centre coordinates and radius are all half the diameter, so the circle touches all four
        // edges of the square.
        canvas.drawCircle(radius, radius, radius, paint);
        return targetBitmap;
    }

    public static void setStartDate(String startDate) {
        AppHelper.startDate = startDate;
        PrefsStore.getInstance(null).putString(KEY_START_DATE, startDate);
    }

    /**
     * Draws the view into a new ARGB bitmap of its current size, after painting its background
     * drawable, or black when it has none, so transparent areas come out black. The view must
     * already be laid out, since Bitmap.createBitmap throws for zero width or height.
     */
    public static Bitmap captureView(View view) {
        Bitmap target = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Drawable backgroundDrawable = view.getBackground();
        if (backgroundDrawable != null)
            backgroundDrawable.draw(canvas);
        else
            canvas.drawColor(Color.BLACK);
        view.draw(canvas);
        return target;
    }

    /**
     * Crops a square whose side is five times MyApplication.getMmUnitPx() and whose top-left
     * corner is the given point, shifted left or up as needed to stay inside the bitmap. With a
     * 1000-pixel-wide image, a 50-pixel side and x = 980, startX = min(980, 949) = 949, so columns
     * 949–998 are taken. A negative start is clamped to 0. The source must be at least one side
     * long in each direction, or createBitmap throws.
     */
    public static Bitmap cropAroundPoint(Bitmap origin, float x, float y) {
        int radiusPx = (int)(5 * MyApplication.getMmUnitPx());
        int startX = Math.min((int) x, origin.getWidth() - radiusPx - 1);
        int startY = Math.min((int) y, origin.getHeight() - radiusPx - 1);
        return Bitmap.createBitmap(origin, startX < 0 ? 0 : startX, startY < 0 ? 0 : startY, radiusPx, radiusPx, null, false);
    }

    /**
     * Returns a view-sized bitmap that keeps only a circle of radius 100 pixels around the given
     * centre. The opaque circle is drawn first, then SRC_IN draws the capture only where that
     * circle already has pixels, so everything outside it stays transparent; reversing the two
     * draws would lose the mask.
     */
    public static Bitmap captureCircularView(View view, float centerX, float centerY) {
        float radius = 100;
        Bitmap source = captureView(view);
        Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return target;
    }

    public static void setMwlIp(String mwlIp) {
        PrefsStore.getInstance(null).putString(KEY_MWL_IP, mwlIp);
        AppHelper.mwlIp = mwlIp;
    }

    public static void setMwlPort(String mwlPort) {
        PrefsStore.getInstance(null).putString(KEY_MWL_PORT, mwlPort);
        AppHelper.mwlPort = mwlPort;
    }

    public static void setMwlTheAeTitle(String mwlTheAeTitle) {
        PrefsStore.getInstance(null).putString(KEY_MWL_THE_AE_TITLE, mwlTheAeTitle);
        AppHelper.mwlTheAeTitle = mwlTheAeTitle;
    }

    /**
     * Modes for transformFile: MODE_ENCRYPT prepends FILE_HEADER_MAGIC, MODE_DECRYPT drops that
     * many leading bytes, and MODE_COPY copies bytes unchanged.
     */
    public static int MODE_COPY = -1;
    public static int MODE_ENCRYPT = 1;
    public static int MODE_DECRYPT = 2;

    /**
     * Patient preference keys shared by loadPatientInfo, savePatientInfo and the two patient
     * getters.
     */
    public static String KEY_PATIENT_SEX = "PATIENT_SEX";
    public static String KEY_PATIENT_NAME = "PATIENT_NAME";
    public static String KEY_PATIENT_ID = "PATIENT_ID";
    public static String KEY_PATIENT_BIRTH = "PATIENT_BIRTH";
    public static String KEY_PATIENT_PHYSICIAN_NAME = "PATIENT_PHYSICIAN_NAME";
    public static String KEY_PATIENT_ACCESSION_NUMBER = "PATIENT_ACCESSION_NUMBER";
    public static String KEY_PATIENT_MODALITY = "PATIENT_MODALITY";
    public static String KEY_PATIENT_BODY = "PATIENT_BODY";
    public static String KEY_PATIENT_LMP = "PATIENT_LMP";


    /**
     * Keys for the worklist and DICOM node settings; each is read in loadSettings and written by
     * the matching setter.
     */
    public static final String KEY_MWL_THE_AE_TITLE = "MWL_THE_AE_TITLE";
    public static final String KEY_MWL_AE_TITLE = "MWL_AE_TITLE";
    public static final String KEY_MWL_IP = "MWL_IP";
    public static final String KEY_MWL_PORT = "MWL_PORT";

    public static final String KEY_DCM1_THE_AE_TITLE = "DCM1_THE_AE_TITLE";
    public static final String KEY_DCM1_HOSPITAL = "DCM1_HOSPITAL";
    public static final String KEY_DCM1_IP = "DCM1_IP";
    public static final String KEY_DCM1_PHYSICIAN = "DCM1_PHYSICIAN";

    public static final String KEY_DCM2_THE_AE_TITLE = "DCM2_THE_AE_TITLE";
    public static final String KEY_DCM2_AE_TITLE = "DCM2_AE_TITLE";
    public static final String KEY_DCM2_IP = "DCM2_IP";
    public static final String KEY_DCM2_PORT = "DCM2_PORT";
    public static final String KEY_DCM2_DELETE = "DCM2_DELETE";

    /**
     * Returns false and changes nothing when the current locale's language already starts with the
     * argument, for example English with "en". Otherwise "zh" maps to Simplified Chinese, "en" to
     * English and anything else to the default locale. The new configuration is applied to these
     * Resources, and the argument is stored under "language".
     */
    public static boolean setLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Locale locale = configuration.locale;
        if (locale.getLanguage().startsWith(language)) {
            return false;
        }
        locale = null;
        if (language.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equals("en")) {
            locale = Locale.ENGLISH;
        } else {
            locale = Locale.getDefault();
        }
        configuration.locale = locale;
        resources.updateConfiguration(configuration, dm);

        PrefsStore pref = PrefsStore.getInstance(null);
        pref.putString("language", language);
        return true;
    }

    /**
     * Streams fromFile into toFile in 1024-byte chunks, first creating toFile's parent folder,
     * found by cutting the path at its last "/". exportPaintInfos relies on that, because its
     * targets include the dated subfolder. IOExceptions, including a missing source, are logged
     * and swallowed, so callers check the outcome with transformed or File.exists.
     */
    public static void transformFile(File fromFile, File toFile, final int mode){
        String targetPath = toFile.getPath().substring(0, toFile.getPath().lastIndexOf("/"));
        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        try {
            InputStream is = new FileInputStream(fromFile);
            FileOutputStream fos = new FileOutputStream(toFile);
            int len = -1;
            byte[] bytes = new byte[1024];
            // Encrypt writes the header before any data, decrypt reads header-length bytes into a
            // throwaway array to move past them, and copy does neither.
            if (mode == MODE_ENCRYPT)
                fos.write(FILE_HEADER_MAGIC.getBytes());
            else if (mode == MODE_DECRYPT)
                is.read(FILE_HEADER_MAGIC.getBytes());
            // read returns -1 only at end of stream, which is what ends the loop.
            while ((len = is.read(bytes)) >= 0) {

                fos.write(bytes, 0, len);
            }
            is.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports each record's saved files into a Dcm folder under the app's external files
     * directory. ".a" images become ".jpg" and ".b" videos become ".mp4", with the header removed,
     * and both are added to the gallery; a sibling ".dcm" file is copied when present. Returns
     * false if any size check fails, and true for an empty list.
     */
    public static boolean exportPaintInfos(Context context, List<DBPaintInfo> paintInfos) {
        boolean succeed = true;
        String extension;
        File dcmDir = new File(context.getExternalFilesDir(null), "Dcm");
        if (!dcmDir.exists()) {
            dcmDir.mkdirs();
        }

        for (int i = 0; i < paintInfos.size(); i++) {
            String path = paintInfos.get(i).filePath;
            // Takes the part after "Pictures" and drops two more characters, the slash and the dot
            // that starts the dated folder's name. For example ".../Pictures/.yyyy-MM-dd/scan.a"
            // gives "yyyy-MM-dd/scan.a", so the export keeps one subfolder per date.
            String fileName = path.substring(path.indexOf(Environment.DIRECTORY_PICTURES) + Environment.DIRECTORY_PICTURES.length()).substring(2);
            if (fileName.endsWith(".a")) {
                extension = fileName.substring(0,fileName.indexOf(".a")) + ".jpg";
                File targetFile = new File(dcmDir, extension);
                transformFile(new File(path), targetFile, MODE_DECRYPT);
                // transformed compares sizes: the output must be the source length minus the
                // header, so a 1009-byte ".a" file must give a 1000-byte JPEG.
                if (!transformed(new File(path), targetFile, MODE_DECRYPT)) succeed = false;
                // The file is handed to the gallery whether or not the size check passed.
                ImageRenderer.saveImageToGallery(context,targetFile.getPath(),targetFile.getName());
            }
            else if (fileName.endsWith(".b")) {
                extension = fileName.substring(0,fileName.indexOf(".b")) + ".mp4";
                File targetFile = new File(dcmDir, extension);
                transformFile(new File(path), targetFile, MODE_DECRYPT);
                if (!transformed(new File(path), targetFile, MODE_DECRYPT)) succeed = false;
                ImageRenderer.saveVideoToGallery(context,targetFile.getPath(),targetFile.getName());
            }

            // The DICOM file written by saveDicomFile shares the capture's base name, so its path
            // is the record path with the two-character ".a" or ".b" suffix swapped for ".dcm";
            // "scan.a" gives "scan.dcm".
            if (path.endsWith(".a") || path.endsWith(".b")) {
                String dcmFileName = path.substring(path.indexOf(Environment.DIRECTORY_PICTURES) + Environment.DIRECTORY_PICTURES.length()).substring(2);
                extension = dcmFileName.substring(0, dcmFileName.length() - 2) + ".dcm";
                File targetDcmFile = new File(dcmDir, extension);
                String dcmPath = path.substring(0, path.length() - 2) + ".dcm";
                transformFile(new File(dcmPath), targetDcmFile, MODE_COPY);
                // A missing ".dcm" source does not count as a failure: transformFile logs the
                // error and the size check is skipped.
                if (new File(dcmPath).exists() && !transformed(new File(dcmPath), targetDcmFile, MODE_COPY)) succeed = false;
            }
        }

        return succeed;
    }

    /**
     * True when both files exist and the output length equals the input length, less the header
     * bytes in MODE_DECRYPT.
     */
    private static boolean transformed(File fromFile, File toFile, int mode) {
        long expected = fromFile.length() - (mode == MODE_DECRYPT ? FILE_HEADER_MAGIC.getBytes().length : 0);
        return fromFile.exists() && toFile.exists() && toFile.length() == expected;
    }

    public static String getDcm1Hospital() {
        return dcm1Hospital;
    }

    public static String getDcm1Ip() {
        return dcm1Ip;
    }

    public static String getDcm1Physician() {
        return dcm1Physician;
    }

    public static String getDcm1TheAeTitle() {
        return dcm1TheAeTitle;
    }

    public static String getDcm2AeTitle() {
        return dcm2AeTitle;
    }

    public static String getDcm2Ip() {
        return dcm2Ip;
    }

    public static String getDcm2Port() {
        return dcm2Port;
    }

    public static String getDcm2TheAeTitle() {
        return dcm2TheAeTitle;
    }

    public static String getDcmPatientId() {
        return dcmPatientId;
    }

    public static String getDcmPatientName() {
        return dcmPatientName;
    }

    public static String getDcmEndDate() {
        return endDate;
    }

    public static String getMwlAeTitle() {
        return mwlAeTitle;
    }

    public static String getMwlIp() {
        return mwlIp;
    }

    /**
     * Walks dir recursively, depth first, and returns the absolute paths of files whose path ends
     * with suffix; a non-directory argument gives an empty list. Order follows File.listFiles,
     * which does not sort.
     */
    public static List<String> listFilesWithSuffix(File dir, String suffix){
        List<String> result = new ArrayList<>();
        if(dir.isDirectory()){
            for (File file: dir.listFiles()) {
                if(file.isDirectory()) result.addAll(listFilesWithSuffix(file, suffix));
                else {
                    String absolutePath = file.getAbsolutePath();
                    if(absolutePath.endsWith(suffix)) result.add(absolutePath);
                }
            }
        }
        return result;
    }

    /**
     * Shares an existing file through a FileProvider URI inside a chooser, started for result with
     * REQUEST_SHARE_FILE; a missing file only shows a short toast. The MIME type is set for ".jpg"
     * and ".mp4" only; any other extension is sent without a type.
     */
    public static void shareFile( Activity activity, final String shareFilePath){
        File shareFile = new File(shareFilePath);
        if(shareFile.exists()){
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(activity, "com.sonoHealth.microVUE.fileprovider", shareFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (shareFilePath.endsWith(".jpg")) {
                intent.setType("image/jpeg");
            }else if (shareFilePath.endsWith(".mp4")){
                intent.setType("video/mp4");
            }
            // setFlags replaces every flag set so far, so the read-URI grant is added again on the
            // next line; without it the receiving app could not open the URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooserIntent = Intent.createChooser(intent, "分享文件");

            activity.startActivityForResult(chooserIntent, REQUEST_SHARE_FILE);
        }
        else{
            Toast.makeText(activity, "分享文件不存在", Toast.LENGTH_SHORT).show();
        }
    }

    public static void setPhysician(String physician) {
        AppHelper.physician = physician;
        PrefsStore.getInstance(null).putString(KEY_PHYSICIAN,physician);
    }

    /**
     * Store-query setters persist first, then update the cached field that the matching getters
     * return.
     */
    public static void setStorePatientId(String storePatientId) {
        PrefsStore.getInstance(null).putString(KEY_STORE_PATIENT_ID, storePatientId);
        AppHelper.storePatientId = storePatientId;
    }

    public static void setStorePatientName(String storePatientName) {
        PrefsStore.getInstance(null).putString(KEY_STORE_PATIENT_NAME, storePatientName);
        AppHelper.storePatientName = storePatientName;
    }

    public static void setStorePhysician(String storePhysician) {
        PrefsStore.getInstance(null).putString(KEY_STORE_PHYSICIAN, storePhysician);
        AppHelper.storePhysician = storePhysician;
    }

    public static void setStoreStudyDate(String storeStudyDate) {
        PrefsStore.getInstance(null).putString(KEY_STORE_STUDY_DATE, storeStudyDate);
        AppHelper.storeStudyDate = storeStudyDate;
    }

    /**
     * Shows a non-cancellable dialog from the wifi_permission_view layout, so only its two buttons
     * close it. One just dismisses; the other opens the system location settings for result and
     * then dismisses.
     */
    public static void buildWifiPermissionDialog(final Activity activity) {
        View wifiPermissionView = View.inflate(activity, R.layout.wifi_permission_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(wifiPermissionView);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        // Width is set after show(), on the window the dialog has created, as 300 times
        // MyApplication.getDipUnitPx(); height wraps the content.
        dialog.getWindow().setLayout((int)(300.0f * MyApplication.getDipUnitPx()), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvWifiPermissionCancel = (TextView) wifiPermissionView.findViewById(R.id.wifi_permission_not_open);
        TextView tvWifiPermissionOpen = (TextView) wifiPermissionView.findViewById(R.id.wifi_permission_open);
        tvWifiPermissionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvWifiPermissionOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Uses the same request code as the settings button in showBatteryDialog.
                activity.startActivityForResult(intent, 1315);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the battery dialog only on the first call; the flag is cleared before the dialog is
     * built, so later calls return at once. Layout, sizing and button handling match
     * buildWifiPermissionDialog.
     */
    public static void showBatteryDialog(final Activity activity) {
        if (!batteryDialogPending)
            return;
        batteryDialogPending = false;

        View batteryView = View.inflate(activity, R.layout.battery_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(batteryView);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setLayout((int)(300.0f * MyApplication.getDipUnitPx()), ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvBatteryCancel = (TextView) batteryView.findViewById(R.id.not_open);
        TextView tvBatteryOpen = (TextView) batteryView.findViewById(R.id.open);
        tvBatteryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvBatteryOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the top-level system settings screen.
                intent.setAction(Settings.ACTION_SETTINGS);
                activity.startActivityForResult(intent, 1315);
                dialog.dismiss();
            }
        });
    }
}
