package com.mimero.pvus_android;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sonoHealth.microVUE.R;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.sql.DBPaintInfo;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.PwView;
import com.mimero.pvus_android.view.PwViewer;

import java.io.File;
import java.util.List;
import java.util.Map;

import config.ConfigStore;

import model.Frame;
import model.PwData;
import app.scan.ScanController;

import app.fetal.PwMarkSet;

import model.FrameEvent;
import model.PatientInfo;

import org.json.JSONException;
import org.json.JSONObject;

import wifi.probe.BaseDevice;
import wifi.probe.Descriptor;
import wifi.probe.LinkType;
import wifi.probe.PrinterManager;
import probe.ProbeParams.ParamKey;

import service.PatientProvider;
import probe.ProbeInfo;

import app.colorview.CdViewer;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * Posted by IdleTimeoutThread when the idle period runs out without a cancel.
     */
    public static final int  MSG_PANEL_CLOSE = 10009;

    public static final int MODE_CODE_4 = 4;
    public static final int MODE_CODE_5 = 5;
    public static final int MODE_CODE_6 = 6;

    public final int MSG_CHANGE_MODE;
    public final String imageIndexKey;
    public int activeIndex,currentIndex;


    public TextView versionText,headerLabel;
    public boolean isNeedleSwapped;
    public long lastClickTime;
    public boolean isPinging;
    public boolean firstRun;
    public boolean enhanceEnabled;
    public final String prefKeyGain;

    public boolean awaitingColorData;
    public ImageButton startButtonBottom, recordButton;
    public View examPopupView;
    public Button examButton;
    public PopupWindow examPopup;

    public View ipPopupView,displayView,loadingView,loginView;
    public PopupWindow dcmMwlPopup,infoPopup;
    public PopupWindow loadingPopup;
    public PopupWindow dialogPopup;
    public EditText frameRateField,depthField,ageField,notesField,commentField;

    /**
     * Waits 1500 ms, then empties the frame buffer and switches the probe to PW unless cancel()
     * was called first. Cancelling only sets the flag; the sleep is not cut short. An interrupt
     * ends the sleep early without cancelling.
     */
    public class DelayedClearThread extends Thread {
        public boolean cancelled = false;

        public DelayedClearThread() {}

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            super.run();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!cancelled) {
                getStudies(MainActivity.this).clear();
                ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
            }
        }
    }

    public List<String> examMenuItems;
    public LinearLayout dcm1Layout,headerLayout,footerLayout,bottomBar;
    public EditText dcm1AeTitleEdit, dcm1ServiceEdit, dcm2AeTitleEdit, dcm2IpEdit, mwlIpEdit;
    public TextView frameCountLabel,dicomTab1,dicomTab2,adminLoginButton;
    public ProgressBar loadingBar;
    public ImageView fullscreenExitIcon;
    public Image3DView image3DView;

    public int currentFrameRate;
    public int modeIndex, pageIndex;
    // Upper bound on the number of buffered frames
    public static int defaultLevel = 100;
    public boolean autoLogin;
    public boolean pendingRefresh;
    public static FrameEvent lastFrame;

    public File tempFile;

    public PatientInfo currentPatient;

    public static final int PATIENT_REQUEST_CODE = 10013;
    public List<DBPaintInfo> paintInfoList;

		public class ConnectionListener implements PrinterManager .PrinterListener {

        public ConnectionListener() {}

        @Override
        public void onNotice(Map<String, Object> data) {
            // The payload starts with a 4-byte header. Shorter payloads are ignored, and only the
            // bytes after the header are passed on: 20 bytes in gives 16 passed, and exactly 4
            // gives an empty array.
            byte[] rawData = (byte[]) data.get(ParamKey.MAGNETIC_CALIBRATION.toString());
            if (rawData == null || rawData.length < 4) {
                return;
            }
            byte[] trimmed = new byte[rawData.length - 4];
            System.arraycopy(rawData, 4, trimmed, 0, trimmed.length);
            Needle.i0(trimmed);
        }

        @Override
        public void onDevices(List<String> capabilities) {
            ProbeControl.updateParams(capabilities);

            if (capabilities.contains(ParamKey.TRANSDUCER.toString())) {
                String modelID = ProbeControl.getModelId();
                // Everything from the first "_PA" on is dropped, so "AB_PA2" becomes "AB". IDs
                // without it are kept whole.
                if (modelID.contains("_PA")) {
                    modelID = modelID.substring(0, modelID.indexOf("_PA"));
                }
                ProbeControl.setBaseModelId(modelID);
                // The anonymous Runnable can only capture an effectively final local, hence the
                // copy.
                final String baseModelID = modelID;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshView(MainActivity.this);
                        String itemTag = ConfigStore.getInstance(null).getPresetName(baseModelID);
                        List<String> menuItems = ConfigStore.getInstance(null).getExamItems(baseModelID);
                        if (menuItems != null && itemTag != null) {
                            getTags(MainActivity.this).clear();
                            getTags(MainActivity.this).addAll(menuItems);
                            getScanner(MainActivity.this).notifyDataSetChanged();
                            getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                            getConfirmButton(MainActivity.this).setEnabled(true);
                            // The exam tag must name a string resource. getIdentifier returns 0
                            // otherwise, and getString(0) throws Resources.NotFoundException.
                            int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                            String labelText = getResources().getString(resId);
                            getConfirmButton(MainActivity.this).setText(labelText);
                            displayMessage(MainActivity.this,itemTag);

                        } else {
                            getConfirmButton(MainActivity.this).setEnabled(false);
                            getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            // The list must be non-empty. Its first entry decides what is recorded: "live", "mode"
            // and "pw_focus" never enter the selected IDs.
            String mode = capabilities.get(0);
            if (mode.equals("live") || mode.equals("mode") || mode.equals("pw_focus")) {
                return;
            }

            // The set itself is the lock, so any other code touching it must synchronize on the
            // same object.
            synchronized (getSelectedIds(MainActivity.this)) {
                getSelectedIds(MainActivity.this).add(capabilities.get(0));
            }
        }

        @Override
        public void onRawImage(Frame frameData) {
            // Needle data is handed on before the frame is buffered.
            Map miscData = (Map) frameData.data.get("miscs");
            if (miscData != null && miscData.containsKey("needle_data")) {
                byte[] needleInfo = (byte[]) miscData.get("needle_data");
                processFrameData(MainActivity.this,needleInfo);
            }

            setConnected(MainActivity.this,true);
            FrameEvent wrappedFrame = new FrameEvent(frameData);
            // Frames form a bounded buffer: the oldest is dropped once the size passes
            // defaultLevel. With 100, the 101st frame removes index 0, the size stays at 100 and
            // the active count becomes 99.
            getStudies(MainActivity.this).add(wrappedFrame);
            if (getStudies(MainActivity.this).size() > defaultLevel) {
                getStudies(MainActivity.this).remove(0);
            }
            setActiveCount(MainActivity.this,getStudies(MainActivity.this).size() - 1);

            // A frame with "color_data" restarts the counter and arms awaitingColorData. Each
            // later frame with "pw_data" then has its spectrum and audio replaced by zero-filled
            // arrays of the same length, for counter values 0 to 14, so 15 frames in all. The 16th
            // such frame instead empties the buffer, resets ProbeInfo and disarms the flag, and
            // that frame keeps its own data. Another color frame restarts the count.
            if (frameData.data.containsKey("color_data")) {
                setPendingIndex(MainActivity.this,0);
                awaitingColorData = true;
            }

            if (frameData.data.containsKey("pw_data")) {
                PwData pwInfo = (PwData) frameData.data.get("pw_data");
                // The scale is taken before any blanking, so it always comes from the incoming PW
                // data.
                ProbeInfo.getInstance().update(pwInfo.scale);

                if (awaitingColorData) {
                    if (getPendingIndex(MainActivity.this) < 15) {
                        // Java zero-fills new arrays, so the trace computed below is built from
                        // zeros while blanking lasts.
                        pwInfo.spectrumData = new byte[pwInfo.spectrumData.length];
                        pwInfo.audioData = new byte[pwInfo.audioData.length];
                        incrementPendingIndex(MainActivity.this);
                    } else {
                        getStudies(MainActivity.this).clear();
                        ProbeInfo.getInstance().reset();
                        awaitingColorData = false;
                    }
                }
                wrappedFrame.pwTrace = ProbeInfo.getInstance().process(pwInfo.spectrumData);
            }

            // Message 10017 is posted for every frame, whatever it carries.
            Message uiMessage = getUiHandler(MainActivity.this).obtainMessage();
            uiMessage.what = 10017;
            getUiHandler(MainActivity.this).sendMessage(uiMessage);
        }

        @Override
        public void onConnectionState(boolean isConnected, BaseDevice device) {
            // Both connect and disconnect stop printer polling and reset ProbeInfo, reconfiguring
            // it with the same arguments each time.
            setScanning(MainActivity.this,isConnected);
            if (!isConnected) {
                PatientProvider.getInstance(null).setDirty(true);
                ProbeControl.setDeviceActive(false);
                setViewMode(1);
            } else {
                setDevice(MainActivity.this, device);
                ProbeControl.setDevice(device);
            }

            ProbeControl.setConnected(isConnected);
            PrinterManager.getInstance(null).stopPolling();

            ProbeInfo.getInstance().reset();
            ProbeInfo.getInstance().configure(8,4);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        // A device with no state is treated like a probe outside the SL-5P and
                        // SL-6P families: the guide is off and the frame container is dimmed and
                        // hidden.
                        Descriptor state = device.getState();
                        if (state == null) {
                            getHintText(MainActivity.this).setText("");
                            ProbeControl.setGuideEnabled(false);
                            getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                            getFrameContainer(MainActivity.this).setAlpha(0.5f);
                            getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                        } else {
                            // Only labels starting with "SL-5P" or "SL-6P" show the frame
                            // container. This branch does not restore the alpha.
                            if (!state.getLabel().startsWith("SL-5P") && !state.getLabel().startsWith("SL-6P")) {
                                ProbeControl.setGuideEnabled(false);
                                getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                                getFrameContainer(MainActivity.this).setAlpha(0.5f);
                                getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                            } else {
                                getFrameContainer(MainActivity.this).setVisibility(View.VISIBLE);
                            }
                            getHintText(MainActivity.this).setText(state.getLabel());
                            // Probes labelled "XR-8C…" skip the exam list reload, so the previous
                            // list stays.
                            if (!state.getLabel().startsWith("XR-8C")) {
                                String itemTag = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
                                List<String> menuItems = ConfigStore.getInstance(null).getExamItems(ProbeControl.getModelId());
                                if (menuItems != null && itemTag != null) {
                                    getTags(MainActivity.this).clear();
                                    getTags(MainActivity.this).addAll(menuItems);
                                    getScanner(MainActivity.this).notifyDataSetChanged();
                                    getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                                    getConfirmButton(MainActivity.this).setEnabled(true);
                                    int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                                    String labelText = getResources().getString(resId);
                                    getConfirmButton(MainActivity.this).setText(labelText);
                                    displayMessage(MainActivity.this,itemTag);
                                } else {
                                    getConfirmButton(MainActivity.this).setEnabled(false);
                                    getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                                }
                            }
                            BaseViewer.setGuideVisible(false);
                        }
                        if (ProbeControl.isDopplerProbe()) {
                            getSwitchView3d(MainActivity.this).setVisibility(View.VISIBLE);
                            getSeventhView3d(MainActivity.this).setVisibility(View.GONE);
                        } else {
                            getSwitchView3d(MainActivity.this).setVisibility(View.GONE);
                            getSeventhView3d(MainActivity.this).setVisibility(View.VISIBLE);
                        }
                        // The base model ID uses the same "_PA" trimming as onDevices.
                        String modelID = ProbeControl.getModelId();
                        if (modelID.contains("_PA")) {
                            modelID = modelID.substring(0, modelID.indexOf("_PA"));
                        }
                        ProbeControl.setBaseModelId(modelID);
                    } else {
                        setConnected(MainActivity.this,false);
                        getHintText(MainActivity.this).setText("");
                        ProbeControl.setGuideEnabled(false);
                        getLeftPanel(MainActivity.this).setVisibility(View.INVISIBLE);
                        getFrameContainer(MainActivity.this).setAlpha(0.5f);
                        getFrameContainer(MainActivity.this).setVisibility(View.GONE);
                        if (getCameraController(MainActivity.this) != null) {
                            getCameraController(MainActivity.this).setDisplayState(0);
                        }
                        getTags(MainActivity.this).clear();
                        getScanner(MainActivity.this).notifyDataSetChanged();
                        getConfirmButton(MainActivity.this).setEnabled(false);
                        getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
                        // On disconnect the base model ID becomes the empty string, not null.
                        ProbeControl.setBaseModelId("");
                        getFifthView3d(MainActivity.this).setImageResource(R.drawable.d_image);
                        getSixthView3d(MainActivity.this).setImageResource(R.drawable.d_image);
                        getSwitchView3d(MainActivity.this).reset();
                        MainTabFragment.setEnabledState(false);
                        getBottomPanel(MainActivity.this).setVisibility(View.GONE);
                    }
                    refreshView(MainActivity.this);
                }
            });
        }

        @Override
        public void onStatus(LinkType type) {

        }

        @Override
        public void onPower(boolean isPowerOn) {
            // While recording, a power-on event only applies a pending freeze and leaves the UI
            // untouched. Power off while recording goes through the normal path.
            if (isRecording(MainActivity.this) && isPowerOn) {
                if (ProbeControl.isFreezePending()) {
                    ProbeControl.applyFreeze();
                }
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPowerOn) {
                        getStudies(MainActivity.this).clear();
                        setKeepScreenOn(true);
                        setTimerRunning(false);
                        setPendingFrame(MainActivity.this,null);
                        setCurrentFrame(MainActivity.this,null);

                        getIconImage(MainActivity.this).setVisibility(View.VISIBLE);
                        getToolbar(MainActivity.this).setVisibility(View.VISIBLE);
                        BaseViewer.getCurrent().setDisplayState(1);

                        getStudies(MainActivity.this).clear();
                        if (BaseViewer.getCurrent() instanceof ColorModeView) {
                            ScanController.getInstance().reset();
                        }
                        if (BaseViewer.getCurrent() instanceof PwView || BaseViewer.getCurrent() instanceof PwViewer) {
                            ProbeInfo.getInstance().reset();
                        }
                        if (ProbeControl.isDopplerProbe()) {
                            // In PW mode at PRF index 8, with the exam tag "VesselFlow" and a PW
                            // viewer shown directly or as the dual view's sub view, the PRF index
                            // is reloaded from the preset's "bd_PRF". It falls back to 3 when the
                            // key is missing. modelID here holds the exam tag, not a model ID.
                            if (ProbeControl.getMode() == ProbeControl.ScanMode.PW && ProbeControl.getPwPrfIndex() == 8) {
                                String modelID = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
                                if (modelID.equals("VesselFlow")) {
                                    if (BaseViewer.getCurrent() instanceof PwViewer) {
                                        ConfigStore.getInstance(null).setChanged(false);
                                        JSONObject settings = ConfigStore.getInstance(null).getConfig(ProbeControl.getModelId(), modelID);
                                        try {
                                            ProbeControl.setPwPrfIndex(Integer.parseInt(settings.getString("bd_PRF")));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ProbeControl.setPwPrfIndex(3);
                                        }
                                    } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                                        if (((DualModeView) BaseViewer.getCurrent()).getSubViewer() instanceof PwViewer) {
                                            ConfigStore.getInstance(null).setChanged(false);
                                            JSONObject settings = ConfigStore.getInstance(null).getConfig(ProbeControl.getModelId(), modelID);
                                            try {
                                                ProbeControl.setPwPrfIndex(Integer.parseInt(settings.getString("bd_PRF")));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                ProbeControl.setPwPrfIndex(3);
                                            }
                                        }
                                    }
                                }
                            }
                            // View mode 6 switches to Color now and schedules the return to PW
                            // through DelayedClearThread. Any pending thread is cancelled first,
                            // so only the newest one acts after its 1.5 s delay.
                            if (getViewMode() == MODE_CODE_6) {
                                ProbeControl.setScanMode(ProbeControl.ScanMode.Color);
                                if (getClearTask(MainActivity.this) != null) {
                                    getClearTask(MainActivity.this).cancel();
                                    setClearTask(MainActivity.this, null);
                                }
                                setClearTask(MainActivity.this, new DelayedClearThread());
                                getClearTask(MainActivity.this).start();
                            }
                        }
                    } else {
                        setTimerRunning(true);
                        if (ProbeControl.isDopplerProbe()) {
                            // Marks are added on freeze only while measuring, in two cases. The
                            // first is PW mode with isPwMode set and a PRF index above 4. The
                            // second is any device whose name starts with "UL-1E".
                            if ((ProbeControl.getMode() == ProbeControl.ScanMode.PW && (ConfigStore.getInstance(null).isFlowEnabled() && ProbeControl.getPwPrfIndex() > 4)) || ProbeControl.getProbeName().startsWith("UL-1E")) {
                                PwMarkSet markInfo = new PwMarkSet();
                                if (BaseViewer.getCurrent().isActive()) {
                                    if (BaseViewer.getCurrent() instanceof CdViewer || BaseViewer.getCurrent() instanceof PwViewer || BaseViewer.getCurrent() instanceof PwView) {
                                        getCameraController(MainActivity.this).addAnnotation(markInfo);
                                    } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                                        ((DualModeView) getCameraController(MainActivity.this)).getSubViewer().addAnnotation(markInfo);
                                    }
                                }
                            }
                        }
                        getIconImage(MainActivity.this).setVisibility(View.INVISIBLE);
                        getToolbar(MainActivity.this).setVisibility(View.INVISIBLE);
                        BaseViewer.getCurrent().setDisplayState(0);
                    }
                    FreezeFragment.getInstance().setMeasureCount(getStudies(MainActivity.this).size());
                    // The tab is hidden for restricted probes and for model IDs with the listed
                    // prefixes. Each prefix is matched exactly as written, spaces included.
                    MainTabFragment.setHidden(ProbeControl.isRestricted() || ProbeControl.getModelId().startsWith("KX-1CTB") || ProbeControl.getModelId().startsWith("UX-1CTB "));
                    if (ProbeControl.hasPreset()) {
                        MainTabFragment.setReady(ProbeControl.getPreset());
                    }
                    // The tab stays locked while any frame is buffered.
                    MainTabFragment.setLocked(getStudies(MainActivity.this).size() > 0);
                    MainTabFragment.setEnabledState(isPowerOn);


                    // Auto snapshot and auto record fire only on power off while connected, more
                    // than 5000 ms after the last trigger, with more than 10 buffered frames. The
                    // timestamp is refreshed whenever these hold, even when neither auto option is
                    // on.
                    if (isConnected(MainActivity.this) && !isPowerOn && System.currentTimeMillis() - getLastUpdateTime(MainActivity.this) > 5000 && getStudies(MainActivity.this).size() > 10) {
                        if (ProbeControl.isAutoSaveImage()) {
                            triggerSaveSnapshot(MainActivity.this);
                        }
                        if (!isRecording(MainActivity.this) && ProbeControl.isAutoSaveCine()) {
                            triggerRecording(MainActivity.this);
                            FreezeFragment.setControlsEnabled(false);
                        }
                        setLastUpdateTime(MainActivity.this,System.currentTimeMillis());
                    }
                    setConnected(MainActivity.this,isPowerOn);
                    refreshView(MainActivity.this);
                }
            });


        }
    }


    /**
     * Counts up to 900 one-second sleeps, about 15 minutes, and then posts MSG_PANEL_CLOSE unless
     * cancel() was called. An interrupted sleep still counts as a tick, and cancel takes effect
     * within about one second.
     */
    public class IdleTimeoutThread extends Thread {
        public boolean running = true;

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            int elapsed = 0;
            boolean active;

            // active is assigned before the elapsed test, so it always holds the running value
            // from the final check. A cancel therefore suppresses the message even when it arrives
            // during the last sleep.
            while ((active = running) && elapsed < 900) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                elapsed++;
            }
            if (active) {
                Message timeoutMessage = new Message();
                timeoutMessage.what = MSG_PANEL_CLOSE;
                getUiHandler(MainActivity.this).sendMessage(timeoutMessage);
            }
        }
    }

    /**
     * Rebuilds the exam list from the full model ID, not the base ID, after the configuration data
     * changes. The current controller is refreshed only if one exists.
     */
    public class ListUpdateListener implements ConfigStore.ConnectionCallback {

        public ListUpdateListener() {}

        @Override
        public void onDataUpdated() {
            if (getCameraController(MainActivity.this) != null) {
                getCameraController(MainActivity.this).refresh();
            }
            String itemTag = ConfigStore.getInstance(null).getPresetName(ProbeControl.getModelId());
            List<String> menuItems = ConfigStore.getInstance(null).getExamItems(ProbeControl.getModelId());
            // A missing tag or item list hides and disables the confirm button instead of clearing
            // the list.
            if (menuItems != null && itemTag != null) {
                getTags(MainActivity.this).clear();
                getTags(MainActivity.this).addAll(menuItems);
                getScanner(MainActivity.this).notifyDataSetChanged();
                getConfirmButton(MainActivity.this).setVisibility(View.VISIBLE);
                getConfirmButton(MainActivity.this).setEnabled(true);
                int resId = getResources().getIdentifier(itemTag, "string", getPackageName());
                String labelText = getResources().getString(resId);
                getConfirmButton(MainActivity.this).setText(labelText);
                displayMessage(MainActivity.this,itemTag);
            } else {
                getConfirmButton(MainActivity.this).setEnabled(false);
                getConfirmButton(MainActivity.this).setVisibility(View.INVISIBLE);
            }
        }
    }

}
