package com.mimero.pvus_android;

import config.ConfigStore;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import export.DicomExporter;
import com.mimero.pvus_android.sql.DBPaintInfo;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import model.Frame;

import wifi.probe.BaseDevice;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static int currentMode = 1;
    public static LinearLayout rootLayout;
    public static final int REQUEST_CODE_EXPORT = 102;
    public static final String LOGIN_METHOD_KEY = "LOGIN_METHOD";
    public static final int MSG_FAILURE = 10011;
    public boolean autoSaveEnabled;
    public Frame pwFrame;
    public Button examButton;
    public TextView titleText;
    public TextView registrationText;
    public ImageUpdateThread imageThread;
    public PopupWindow currentPopup;
    public TextView appNameText;
    public View ipPopupView;
    public NoticeWatcher noticeWatcher;
    public BaseDevice device;
    public Timer playbackTimer;
    public LinearLayout bottomPanel;
    public View dbListView;
    public PopupWindow dbListPopup;
    public com.mimero.pvus_android.list.ListItemAdapter<DBPaintInfo> paintAdapter;
    public ImageButton captureButton;
    public patient.PatientInfo currentPatient;
    public View displayView;
    public LinearLayout headerLayout;
    public EditText mwlIpEdit;
    public TextView headerLabel;
    public ProgressBar loadingBar;
    public EditText dcm1AeTitleEdit;
    public EditText dcm2AeTitleEdit;
    public TextView frameCountLabel;
    public EditText frameRateField;
    public TextView timeLabel;
    public EditText depthField;
    public EditText ageField;
    public EditText patientIdEdit;
    public StatusListener statusListener;
    public PopupWindow dialogPopup;
    public boolean canFreeze;
    public int activeIndex;
    public boolean isPinging;
    public final String logTag;
    public boolean isPlaying;
    public int loginRole;
    public int connectionState;
    public int colorBlueDark;
    public float lightLevel;
    public boolean awaitingColorData;
    public int colorGreenDark;
    public float progress;
    public int colorGreenLight;

    // Switches the imaging mode when the user swipes to another mode page.
    public class ModeSwitchListener implements Image3DSwitchView.OnImageSwitchListener {
        public ModeSwitchListener() {}

        @Override
        public void onImageSwitch(int position) {
            // When switching is not allowed, nothing changes: no flags, no thread stop, no
            // fragment change.
            if (!MainActivity.isModeSwitchAllowed(MainActivity.this)) {
                return;
            }
            MainActivity.setModeChanged(MainActivity.this, true);
            MainActivity.setParamsChanged(MainActivity.this, true);
            ProbeControl.setDuplex(false);
            // The running image thread is stopped and dropped before the mode changes.
            if (MainActivity.getImageThread(MainActivity.this) != null) {
                MainActivity.getImageThread(MainActivity.this).stopRunning();
                MainActivity.setImageThread(MainActivity.this, null);
            }
            // The pages repeat every three positions: 0 and 3 are B, 1 and 4 are colour, 2 and 5
            // are PW. Any other position keeps the current mode and only shows its name, but the
            // flags are already set and the image thread is already stopped.
            switch (position) {
                case 2:
                case 5:
                    ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
                    // Coming from colour mode with duplex enabled keeps colour and PW together (mode 6)
                    if (ProbeControl.isDuplexEnabled() && MainActivity.getCurrentMode() == 3) {
                        MainActivity.setCurrentMode(6);
                        ProbeControl.setDuplex(true);
                    } else {
                        MainActivity.setCurrentMode(5);
                    }
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.VISIBLE);
                    FragmentSwitcher.switchTo(com.mimero.pvus_android.PwFragment.newInstance());
                    break;
                case 1:
                case 4: {
                    ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
                    FragmentSwitcher.switchTo(ColorFragment.newInstance());
                    Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(),
                            com.sonoHealth.microVUE.R.drawable.mode_c);
                    MainActivity.getColorView(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.getColorMirrorView(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.setCurrentMode(3);
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.GONE);
                    // Leaving PW clears both PW frame references.
                    MainActivity.setPwFrame(MainActivity.this, null);
                    MainActivity.setPwFrameCopy(MainActivity.this, null);
                    break;
                }
                case 0:
                case 3: {
                    ProbeControl.setScanMode(ProbeControl.ScanMode.B);
                    FragmentSwitcher.switchTo(com.mimero.pvus_android.BModeFragment.newInstance());
                    Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.this.getResources(),
                            com.sonoHealth.microVUE.R.drawable.b_image);
                    MainActivity.getBModeView(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.getBModeMirrorView(MainActivity.this).setImageBitmap(bitmap);
                    MainActivity.setCurrentMode(1);
                    MainActivity.getPwLayout(MainActivity.this).setVisibility(View.GONE);
                    MainActivity.setPwFrame(MainActivity.this, null);
                    MainActivity.setPwFrameCopy(MainActivity.this, null);
                    break;
                }
                default: {
                    String modeName = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
                    MainActivity.showModeName(MainActivity.this, modeName);
                    return;
                }
            }
            String s1 = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            MainActivity.showModeName(MainActivity.this, s1);
            String s2 = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            MainActivity.showModeName(MainActivity.this, s2);
        }
    }

    // Handles the playback controls of the image review screen.
    public class PlaybackCallback implements com.mimero.pvus_android.PlaybackFragment.PlaybackListener {
        public PlaybackCallback() {}

        @Override
        public void onPrevious() {
            // The size guard keeps stepping from running on an empty image list.
            if (MainActivity.getImageList(MainActivity.this).size() <= 0) {
                return;
            }
            MainActivity.showPreviousImage(MainActivity.this);
        }

        @Override
        public void onOpenData() {
            Intent intent = new Intent(MainActivity.this, DataActivity.class);
            MainActivity.this.startActivity(intent);
        }

        @Override
        public void onPlayPause() {
            MainActivity activity = MainActivity.this;
            if (activity.isPlaying) {
                activity.isPlaying = false;
                activity.playbackTimer.cancel();
                MainActivity.updatePlayButtons(MainActivity.this);
            } else {
                // With no images there is nothing to play, so isPlaying stays false and no timer
                // is made.
                if (MainActivity.getImageList(activity).size() < 1) {
                    return;
                }
                // Restart from the first image when the last one is shown
                if (MainActivity.getImageIndex(MainActivity.this) >= MainActivity.getImageList(MainActivity.this).size() - 1) {
                    MainActivity.setImageIndex(MainActivity.this, 0);
                }
                MainActivity.this.isPlaying = true;
                service.AudioPlayer.getInstance().start();
                // The frame rate must be positive, or this integer division throws
                // ArithmeticException. For example, 25 fps gives a 40 ms period and 30 fps gives
                // 33 ms.
                int period = 1000 / MainActivity.getFrameRate(MainActivity.this);
                TimerTask playTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the timer thread, so all view work goes through the UI
                        // handler. When the index passes the last image, playback stops, the index
                        // is clamped back to the last image, and message 10002 is posted.
                        if (MainActivity.getImageIndex(MainActivity.this) >= MainActivity.getImageList(MainActivity.this).size()) {
                            MainActivity.this.playbackTimer.cancel();
                            MainActivity activity = MainActivity.this;
                            activity.playbackTimer = null;
                            activity.isPlaying = false;
                            MainActivity.setImageIndex(activity, MainActivity.getImageList(activity).size() - 1);
                            service.AudioController.getInstance().setEnabled(false);
                            com.mimero.pvus_android.PlaybackFragment.getInstance().refreshPlayState();
                            Message message = new Message();
                            message.what = 10002;
                            MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
                            return;
                        }
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putInt("image_index", MainActivity.getImageIndex(MainActivity.this));
                        bundle.putBoolean("open_audio", true);
                        bundle.putBoolean("update_pick", true);
                        message.what = 10001;
                        message.setData(bundle);
                        MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
                        // The index advances only after the bundle has captured it, so message
                        // 10001 carries the image being shown now.
                        MainActivity.nextImageIndex(MainActivity.this);
                    }
                };
                // A new Timer is made on each start, because a cancelled Timer cannot schedule
                // again.
                MainActivity.this.playbackTimer = new Timer();
                // The first frame comes after 20 ms, then one every period ms.
                MainActivity.this.playbackTimer.schedule(playTask, 20L, period);
            }
        }

        @Override
        public void onExport(patient.PatientInfo patientInfo) {
            MainActivity.setPatient(MainActivity.this, patientInfo);
            MainActivity.getExportButton(MainActivity.this).performClick();
        }

        @Override
        public void onPlayImage(int index) {
            // Picking the image already shown does nothing, which avoids a redundant redraw.
            if (MainActivity.getImageIndex(MainActivity.this) == index) {
                return;
            }
            MainActivity.setImageIndex(MainActivity.this, index);
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("image_index", index);
            // Unlike timed playback, a manual pick leaves audio off and does not update the pick
            // state.
            bundle.putBoolean("open_audio", false);
            bundle.putBoolean("update_pick", false);
            message.what = 10001;
            Log.e("TTTT", "onPlayImage: " + index);
            message.setData(bundle);
            MainActivity.getUiHandler(MainActivity.this).sendMessage(message);
        }

        @Override
        public void onNext() {
            if (MainActivity.getImageList(MainActivity.this).size() <= 0) {
                return;
            }
            MainActivity.showNextImage(MainActivity.this);
        }
    }

    // Polls for a new notice every 500 ms and shows it once on the UI thread.
    public class NoticeWatcher extends Thread {
        public boolean stopped = false;

        public NoticeWatcher() {}

        public final void stopRunning() {
            stopped = true;
        }

        @Override
        public void run() {
            // Only the stopped flag ends the loop, and an interrupt does not. After stopRunning
            // the thread may still sleep up to 500 ms before it exits.
            while (!this.stopped) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String notice = service.NoticeService.getInstance(null).getLatestNotice();
                // Empty notices and a repeat of the last shown notice are ignored.
                if (!notice.isEmpty() && !notice.equals(MainActivity.getLastNotice(MainActivity.this))) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.showNotice(notice);
                        }
                    });
                    // The watcher stops itself after the first new notice, so at most one notice
                    // is shown per watcher.
                    stopRunning();
                    MainActivity.setLastNotice(MainActivity.this, notice);
                }
            }
        }
    }

    // Supplies frames for the video export and stores the finished video.
    public class VideoExportCallback {
        public Bitmap getFrame(int index, int width, int height) {
            // An out-of-range index returns null without drawing anything.
            if (index >= 0 && index < MainActivity.getImageList(MainActivity.this).size()) {
                int size = MainActivity.getImageList(MainActivity.this).size();
                MainActivity activity = MainActivity.this;
                // The frame is drawn into rootLayout first, because the bitmap is a capture of
                // that view and not of the frame data.
                MainActivity.drawFrame(activity, MainActivity.getImageList(activity).size(), index, false);
                View view = MainActivity.rootLayout;
                Bitmap bitmap = ImageUtils.captureView(view);
                DicomExporter.getInstance().addFrame(bitmap);
                Matrix matrix = new Matrix();
                // The full-size capture goes to the DICOM exporter and the scaled copy is
                // returned. For example, a 1080x1920 view with a 540x960 request scales by 0.5 on
                // each axis.
                matrix.setScale((float) width / view.getWidth(), (float) height / view.getHeight());
                Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, view.getWidth(), view.getHeight(), matrix, false);
                MainActivity.getProgressText(MainActivity.this).setVisibility(View.VISIBLE);
                MainActivity.getProgressBar(MainActivity.this).setVisibility(View.VISIBLE);
                // Integer percent of frames done. Index 4 of 10 shows 50%, and the last frame
                // always shows 100%.
                MainActivity.getProgressText(MainActivity.this).setText((index + 1) * 100 / size + "%");
                return scaled;
            }
            return null;
        }

        public void onComplete(String videoName, String videoPath) {
            File file = new File(videoPath);
            // The video path must contain ".mp4", or substring gets an index of -1 and throws. For
            // example "/x/clip.mp4" becomes "/x/clip.b". The encoded copy is written before the
            // mp4 is deleted, so the footage is never without a copy on disk.
            File encodedFile = new File(file.getPath().substring(0, file.getPath().indexOf(".mp4")) + ".b");
            ImageUtils.encodeFile(new File(videoPath), encodedFile, ImageUtils.fileKey);
            file.delete();
            DicomExporter.getInstance().finish();
            MainActivity.getPlaybackBar(MainActivity.this).setProgress(0);
            MainActivity.getPlaybackBar(MainActivity.this)
                    .setPosition(MainActivity.getImageIndex(MainActivity.this) + 1, MainActivity.getImageList(MainActivity.this).size());
            MainActivity.getExportMask(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.setExporting(MainActivity.this, false);
            MainActivity.updatePlayButtons(MainActivity.this);
            MainActivity.getProgressBar(MainActivity.this).setVisibility(View.INVISIBLE);
            MainActivity.getProgressText(MainActivity.this).setVisibility(View.INVISIBLE);
            Context context = MainActivity.this;
            Toast toast = Toast.makeText(context, context.getString(com.sonoHealth.microVUE.R.string.success_complete),
                    0);
            // 17 is Gravity.CENTER. The duration of 0 above is Toast.LENGTH_SHORT.
            toast.setGravity(17, 0, 0);
            toast.show();
            com.mimero.pvus_android.PlaybackFragment.getInstance().refreshPlayState();
            DBPaintInfo info = new DBPaintInfo();
            // The patient must be set, because its id, name, sex, birthday and register date are
            // all read here.
            info.patientId = MainActivity.getPatient(MainActivity.this).getId();
            info.patientName = MainActivity.getPatient(MainActivity.this).getName();
            info.sex = MainActivity.getPatient(MainActivity.this).getSex();
            info.modeName = ConfigStore.getInstance(null).getModeName(ProbeControl.getMode());
            // Age in years from the birth year
            Date birthday = MainActivity.getPatient(MainActivity.this).getBirthday();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            // Field 1 is Calendar.YEAR. Only the years are subtracted, so a birthday not yet
            // reached this year still counts. Born in December and exported the next January gives
            // 1.
            int birthYear = calendar.get(1);
            calendar.setTime(new Date());
            info.age = calendar.get(1) - birthYear;
            // Creation time is stored as epoch milliseconds in text form.
            info.createTime = "" + System.currentTimeMillis();
            info.filePath = encodedFile.getPath();
            info.examType = MainActivity.getExamType(MainActivity.this);
            info.examTime = MainActivity.getPatient(MainActivity.this).registerDate.getTime();
            // Thumbnail at a fifth of the screen size
            Bitmap bitmap = ImageUtils.captureView(MainActivity.rootLayout);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            // The thumbnail is a fifth of the capture on each side, so 1080x1920 becomes 216x384.
            matrix.postScale(0.2F, 0.2F);
            info.thumbnail = ImageUtils.bitmapToBytes(Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false));
            dao.PaintInfoDao.getInstance(null).insert(info);
        }
    }
}
