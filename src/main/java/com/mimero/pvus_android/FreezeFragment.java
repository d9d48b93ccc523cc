/*
 * Drives the freeze-mode toolbar of the scanner screen: it turns the save, play, measure,
 * annotate, database and DICOM controls on and off, picks the measurement panel that matches the
 * current viewer and probe, and adds the chosen measurement or annotation to the current
 * BaseViewer when a button is tapped. Every tap lands in onClick, which branches on the view id.
 * The DICOM button opens a popup with two tabs: one queries a worklist, the other uploads local
 * .dcm files. Those network steps run on plain threads that ping the host first and report back
 * only through the handler, which then updates popups and lists on the UI thread. The toolbar
 * layouts are static fields that the static enable and disable methods share, so onCreateView must
 * have bound them before those methods are called.
 */
package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ndk.util;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.PwView;
import com.mimero.pvus_android.view.PwViewer;

import app.colorview.CdViewer;
import app.fetal.AcMeasure;
import app.fetal.AngleMeasure;
import app.fetal.Annotation;
import app.fetal.AreaMeasure;
import app.fetal.ArrowMark;
import app.fetal.BaseMeasurePage;
import app.fetal.BmLvidMeasure;
import app.fetal.CanineGsdMeasure;
import app.fetal.CrlPage;
import app.fetal.DepthMeasure;
import app.fetal.DiameterMeasure;
import app.fetal.DualCursorMeasure;
import app.fetal.DueDateMark;
import app.fetal.EditableMeasure;
import app.fetal.EfwMark;
import app.fetal.EfwPage;
import app.fetal.EquineGsdHMeasure;
import app.fetal.EquineGsdVMeasure;
import app.fetal.FetalDatesMark;
import app.fetal.FlEfwPage;
import app.fetal.GsMeasure;
import app.fetal.DistanceMark;
import app.fetal.PwHeartMeasure;
import app.fetal.PwSdMeasure;
import app.fetal.PwSpeedMeasure;
import app.fetal.PwTameanMeasure;
import app.fetal.PwVtiMeasure;
import app.fetal.TextAnnotation;
import app.ultrasound.PrefsStore;

import model.FrameEvent;
import model.PatientInfo;

import dicom.DicomSender;
import network.NetworkTool;
import dicom.SentRecordStore;
import dicom.UploadResult;
import dicom.WorkListListener;

import config.ConfigStore;

import adapter.DcmFileItem;
import adapter.ListAdapter;
import adapter.ViewHolder;
import adapter.WorkListItem;

import model.PwData;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/**
 * Singleton fragment: getInstance hands out one shared object, and the host receives every user
 * action through the FreezeListener set by setListener.
 */
public class FreezeFragment extends MainTabFragment implements View.OnClickListener {
    /**
     * Creates the instance on first use and returns the same object after that. The method is
     * synchronized, so two threads calling at once still get one instance. clearInstance resets
     * the field, and the next call then builds a fresh fragment.
     */
    public static synchronized FreezeFragment getInstance() {
        if (instance == null) {
            instance = new FreezeFragment();
        }
        return instance;
    }

    /**
     * Dims to alpha 0.5 and disables, or restores and enables, every toolbar control in one step.
     * Unlike MSG_ENABLE_CONTROLS and onModeChanged, it enables save-video and play without
     * checking the frame count.
     */
    public static void setControlsEnabled(boolean enabled) {
        if (enabled) {
            saveImageLayout.setAlpha(1.0f);
            saveImageLayout.setEnabled(true);

            saveVideoLayout.setAlpha(1.0f);
            saveVideoLayout.setEnabled(true);

            measureLayout.setAlpha(1.0f);
            measureLayout.setEnabled(true);

            annotateLayout.setAlpha(1.0f);
            annotateLayout.setEnabled(true);

            playLayout.setAlpha(1.0f);
            playLayout.setEnabled(true);

            showDbLayout.setAlpha(1.0f);
            showDbLayout.setEnabled(true);

            dcmLayout.setAlpha(1.0f);
            dcmLayout.setEnabled(true);

            // The ruler only needs its click state toggled, since it has no alpha or enabled
            // change of its own here.
            rulerView.setClickable(true);

        } else {
            saveImageLayout.setAlpha(0.5f);
            saveImageLayout.setEnabled(false);

            saveVideoLayout.setAlpha(0.5f);
            saveVideoLayout.setEnabled(false);

            measureLayout.setAlpha(0.5f);
            measureLayout.setEnabled(false);

            annotateLayout.setAlpha(0.5f);
            annotateLayout.setEnabled(false);

            playLayout.setAlpha(0.5f);
            playLayout.setEnabled(false);

            showDbLayout.setAlpha(0.5f);
            showDbLayout.setEnabled(false);

            dcmLayout.setAlpha(0.5f);
            dcmLayout.setEnabled(false);

            rulerView.setClickable(false);
        }
    }

    /**
     * Only the measure and annotate buttons change; the save, play and DICOM controls keep
     * whatever state they had.
     */
    public static void disableMeasureAndAnnotate() {
        measureLayout.setAlpha(0.5f);
        measureLayout.setEnabled(false);
        annotateLayout.setAlpha(0.5f);
        annotateLayout.setEnabled(false);
    }

    /**
     * Counterpart of disableMeasureAndAnnotate; it does not check the lock flag or the viewer type
     * the way onModeChanged does.
     */
    public static void enableMeasureAndAnnotate() {
        measureLayout.setAlpha(1f);
        measureLayout.setEnabled(true);
        annotateLayout.setAlpha(1f);
        annotateLayout.setEnabled(true);
    }

    /**
     * Binds every control and registers this fragment as its click listener, so all taps are
     * routed by id through onClick. It ends by applying the current mode so the controls start in
     * the right state.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field because the handler later inflates result popups and toasts with it,
        // outside any lifecycle callback.
        context = getContext();

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.fragment_freeze, container, false);

        Locale locale = getResources().getConfiguration().locale;

        measureLayout = view.findViewById(R.id.freeze_fragment_measure);
        measureLayout.setOnClickListener(this);

        annotateLayout = view.findViewById(R.id.freeze_fragment_annotate);
        annotateLayout.setOnClickListener(this);

        playLayout = view.findViewById(R.id.freeze_fragment_play);
        playLayout.setOnClickListener(this);

        saveImageLayout = view.findViewById(R.id.freeze_fragment_save_image);
        saveImageLayout.setOnClickListener(this);

        saveVideoLayout = view.findViewById(R.id.freeze_fragment_save_video);
        saveVideoLayout.setOnClickListener(this);

        showDbLayout = view.findViewById(R.id.freeze_fragment_show_db);
        showDbLayout.setOnClickListener(this);

        dcmLayout = view.findViewById(R.id.freeze_fragment_dcm);
        dcmLayout.setOnClickListener(this);

        // The frame holding all measurement panels is bound but gets no listener;
        // showMeasureLayout works on the individual child panels.
        measureFrame = view.findViewById(R.id.freeze_fragment_measure_lay);

        measureChild1Layout = view.findViewById(R.id.freeze_fragment_measure_lay_child1);
        measureChild2Layout = view.findViewById(R.id.freeze_fragment_measure_lay_child2);
        measureChild3Layout = view.findViewById(R.id.freeze_fragment_measure_lay_child3);
        // The PW flow panel is an alternative to child3, and updateMeasureLayout picks between
        // them from the flow setting in ConfigStore.
        pwFlowLayout = view.findViewById(R.id.freeze_fragment_measure_lay_pw_flow);
        measureChild4Layout = view.findViewById(R.id.freeze_fragment_measure_lay_child4);
        measureChild5Layout = view.findViewById(R.id.freeze_fragment_measure_lay_child5);

        // The double-mode length and clear buttons reuse the generic distance and clear branches
        // in onClick.
        doubleLengthText = view.findViewById(R.id.freeze_fragment_measure_double_length);
        doubleLengthText.setOnClickListener(this);
        doubleClearText = view.findViewById(R.id.freeze_fragment_measure_double_clear);
        doubleClearText.setOnClickListener(this);

        // One panel per species. updateMeasureLayout shows at most one of them, chosen from the
        // probe's hardware id.
        felineLayout = view.findViewById(R.id.freeze_fragment_measure_lay_feline);
        canineLayout = view.findViewById(R.id.freeze_fragment_measure_lay_canine);
        bovineLayout = view.findViewById(R.id.freeze_fragment_measure_lay_bovine);
        equineLayout = view.findViewById(R.id.freeze_fragment_measure_lay_equine);
        ovineLayout = view.findViewById(R.id.freeze_fragment_measure_lay_ovine);

        reverseImage = view.findViewById(R.id.freeze_fragment_measure_reverse_image);

        // The numbered button sets in the generic panels and in each species panel all lead to the
        // same shared annotation branches in onClick.
        length1Text = view.findViewById(R.id.freeze_fragment_measure_length1);
        length1Text.setOnClickListener(this);
        angle1Text  = view.findViewById(R.id.freeze_fragment_measure_angle1);
        angle1Text.setOnClickListener(this);
        area1Text   = view.findViewById(R.id.freeze_fragment_measure_area1);
        area1Text.setOnClickListener(this);
        trace1Text  = view.findViewById(R.id.freeze_fragment_measure_trace1);
        trace1Text.setOnClickListener(this);
        depth1Text  = view.findViewById(R.id.freeze_fragment_measure_depth1);
        depth1Text.setOnClickListener(this);
        clear1Text  = view.findViewById(R.id.freeze_fragment_measure_clear1);
        clear1Text.setOnClickListener(this);

        length2Text = view.findViewById(R.id.freeze_fragment_measure_length2);
        length2Text.setOnClickListener(this);
        angle2Text  = view.findViewById(R.id.freeze_fragment_measure_angle2);
        angle2Text.setOnClickListener(this);
        area2Text   = view.findViewById(R.id.freeze_fragment_measure_area2);
        area2Text.setOnClickListener(this);
        trace2Text  = view.findViewById(R.id.freeze_fragment_measure_trace2);
        trace2Text.setOnClickListener(this);
        depth2Text  = view.findViewById(R.id.freeze_fragment_measure_depth2);
        depth2Text.setOnClickListener(this);
        clear2Text  = view.findViewById(R.id.freeze_fragment_measure_clear2);
        clear2Text.setOnClickListener(this);

        // Obstetric measurements for child2, each mapped to its own page or measure class in
        // onClick.
        crlText = view.findViewById(R.id.freeze_fragment_measure_crl);
        crlText.setOnClickListener(this);
        bpdText  = view.findViewById(R.id.freeze_fragment_measure_bpd);
        bpdText.setOnClickListener(this);
        gsText   = view.findViewById(R.id.freeze_fragment_measure_gs);
        gsText.setOnClickListener(this);
        flText   = view.findViewById(R.id.freeze_fragment_measure_fl);
        flText.setOnClickListener(this);
        hcText  = view.findViewById(R.id.freeze_fragment_measure_hc);
        hcText.setOnClickListener(this);
        acText  = view.findViewById(R.id.freeze_fragment_measure_ac);
        acText.setOnClickListener(this);

        // PW Mode
        pwTameanText = view.findViewById(R.id.freeze_fragment_measure_pw_tamean);
        pwTameanText.setOnClickListener(this);
        pwDiamText   = view.findViewById(R.id.freeze_fragment_measure_pw_diam);
        pwDiamText.setOnClickListener(this);
        pwSpeedText  = view.findViewById(R.id.freeze_fragment_measure_pw_speed);
        pwSpeedText.setOnClickListener(this);
        pwTimeText   = view.findViewById(R.id.freeze_fragment_measure_pw_time);
        pwTimeText.setOnClickListener(this);
        pwHeartText  = view.findViewById(R.id.freeze_fragment_measure_pw_heart);
        pwHeartText.setOnClickListener(this);
        pwSdText     = view.findViewById(R.id.freeze_fragment_measure_pw_sd);
        pwSdText.setOnClickListener(this);
        pwVtiText    = view.findViewById(R.id.freeze_fragment_measure_pw_vti);
        pwVtiText.setOnClickListener(this);
        pwDepthText  = view.findViewById(R.id.freeze_fragment_measure_pw_depth);
        pwDepthText.setOnClickListener(this);
        pwClearText  = view.findViewById(R.id.freeze_fragment_measure_pw_clear);
        pwClearText.setOnClickListener(this);

        //PW flow mode
        view.findViewById(R.id.freeze_fragment_measure_pw_flow_heart).setOnClickListener(this);
        view.findViewById(R.id.freeze_fragment_measure_pw_flow_speed).setOnClickListener(this);
        view.findViewById(R.id.freeze_fragment_measure_pw_flow_time).setOnClickListener(this);
        view.findViewById(R.id.freeze_fragment_measure_pw_flow_clear).setOnClickListener(this);

        // M Mode
        bmHeartText = view.findViewById(R.id.freeze_fragment_measure_bm_heart);
        bmHeartText.setOnClickListener(this);
        bmTimeText = view.findViewById(R.id.freeze_fragment_measure_bm_time);
        bmTimeText.setOnClickListener(this);
        bmDepthText = view.findViewById(R.id.freeze_fragment_measure_bm_depth);
        bmDepthText.setOnClickListener(this);
        bmLvidText = view.findViewById(R.id.freeze_fragment_measure_bm_lvid);
        bmLvidText.setOnClickListener(this);
        bmClearText = view.findViewById(R.id.freeze_fragment_measure_bm_clear);
        bmClearText.setOnClickListener(this);

        felineBdText = view.findViewById(R.id.freeze_fragment_measure_feline_bd);
        felineBdText.setOnClickListener(this);
        felineHdText = view.findViewById(R.id.freeze_fragment_measure_feline_hd);
        felineHdText.setOnClickListener(this);
        felineLengthText = view.findViewById(R.id.freeze_fragment_measure_feline_length);
        felineLengthText.setOnClickListener(this);
        felineAngleText = view.findViewById(R.id.freeze_fragment_measure_feline_angle);
        felineAngleText.setOnClickListener(this);
        felineAreaText = view.findViewById(R.id.freeze_fragment_measure_feline_area);
        felineAreaText.setOnClickListener(this);
        felineTraceText = view.findViewById(R.id.freeze_fragment_measure_feline_trace);
        felineTraceText.setOnClickListener(this);
        felineDepthText = view.findViewById(R.id.freeze_fragment_measure_feline_depth);
        felineDepthText.setOnClickListener(this);
        felineClearText = view.findViewById(R.id.freeze_fragment_measure_feline_clear);
        felineClearText.setOnClickListener(this);

        canineBdText = view.findViewById(R.id.freeze_fragment_measure_canine_bd);
        canineBdText.setOnClickListener(this);
        canineCrlText = view.findViewById(R.id.freeze_fragment_measure_canine_crl);
        canineCrlText.setOnClickListener(this);
        canineGsdText = view.findViewById(R.id.freeze_fragment_measure_canine_gsd);
        canineGsdText.setOnClickListener(this);
        canineHdText = view.findViewById(R.id.freeze_fragment_measure_canine_hd);
        canineHdText.setOnClickListener(this);
        canineLengthText = view.findViewById(R.id.freeze_fragment_measure_canine_length);
        canineLengthText.setOnClickListener(this);
        canineAngleText = view.findViewById(R.id.freeze_fragment_measure_canine_angle);
        canineAngleText.setOnClickListener(this);
        canineAreaText = view.findViewById(R.id.freeze_fragment_measure_canine_area);
        canineAreaText.setOnClickListener(this);
        canineTraceText = view.findViewById(R.id.freeze_fragment_measure_canine_trace);
        canineTraceText.setOnClickListener(this);
        canineDepthText = view.findViewById(R.id.freeze_fragment_measure_canine_depth);
        canineDepthText.setOnClickListener(this);
        canineClearText = view.findViewById(R.id.freeze_fragment_measure_canine_clear);
        canineClearText.setOnClickListener(this);

        bovineCrlText = view.findViewById(R.id.freeze_fragment_measure_bovine_crl);
        bovineCrlText.setOnClickListener(this);
        bovineHdText = view.findViewById(R.id.freeze_fragment_measure_bovine_hd);
        bovineHdText.setOnClickListener(this);
        bovineTdText = view.findViewById(R.id.freeze_fragment_measure_bovine_td);
        bovineTdText.setOnClickListener(this);
        bovineLengthText = view.findViewById(R.id.freeze_fragment_measure_bovine_length);
        bovineLengthText.setOnClickListener(this);
        bovineAngleText = view.findViewById(R.id.freeze_fragment_measure_bovine_angle);
        bovineAngleText.setOnClickListener(this);
        bovineAreaText = view.findViewById(R.id.freeze_fragment_measure_bovine_area);
        bovineAreaText.setOnClickListener(this);
        bovineTraceText = view.findViewById(R.id.freeze_fragment_measure_bovine_trace);
        bovineTraceText.setOnClickListener(this);
        bovineDepthText = view.findViewById(R.id.freeze_fragment_measure_bovine_depth);
        bovineDepthText.setOnClickListener(this);
        bovineClearText = view.findViewById(R.id.freeze_fragment_measure_bovine_clear);
        bovineClearText.setOnClickListener(this);

        equineGsdHText = view.findViewById(R.id.freeze_fragment_measure_equine_gsd_h);
        equineGsdHText.setOnClickListener(this);
        equineGsdVText = view.findViewById(R.id.freeze_fragment_measure_equine_gsd_v);
        equineGsdVText.setOnClickListener(this);
        equineLengthText = view.findViewById(R.id.freeze_fragment_measure_equine_length);
        equineLengthText.setOnClickListener(this);
        equineAngleText = view.findViewById(R.id.freeze_fragment_measure_equine_angle);
        equineAngleText.setOnClickListener(this);
        equineAreaText = view.findViewById(R.id.freeze_fragment_measure_equine_area);
        equineAreaText.setOnClickListener(this);
        equineTraceText = view.findViewById(R.id.freeze_fragment_measure_equine_trace);
        equineTraceText.setOnClickListener(this);
        equineDepthText = view.findViewById(R.id.freeze_fragment_measure_equine_depth);
        equineDepthText.setOnClickListener(this);
        equineClearText = view.findViewById(R.id.freeze_fragment_measure_equine_clear);
        equineClearText.setOnClickListener(this);

        ovineBpdText = view.findViewById(R.id.freeze_fragment_measure_ovine_bpd);
        ovineBpdText.setOnClickListener(this);
        ovineCrlText = view.findViewById(R.id.freeze_fragment_measure_ovine_crl);
        ovineCrlText.setOnClickListener(this);
        ovineLengthText = view.findViewById(R.id.freeze_fragment_measure_ovine_length);
        ovineLengthText.setOnClickListener(this);
        ovineAngleText = view.findViewById(R.id.freeze_fragment_measure_ovine_angle);
        ovineAngleText.setOnClickListener(this);
        ovineAreaText = view.findViewById(R.id.freeze_fragment_measure_ovine_area);
        ovineAreaText.setOnClickListener(this);
        ovineTraceText = view.findViewById(R.id.freeze_fragment_measure_ovine_trace);
        ovineTraceText.setOnClickListener(this);
        ovineDepthText = view.findViewById(R.id.freeze_fragment_measure_ovine_depth);
        ovineDepthText.setOnClickListener(this);
        ovineClearText = view.findViewById(R.id.freeze_fragment_measure_ovine_clear);
        ovineClearText.setOnClickListener(this);

        // The ruler acts as the frame scrubber; its listener turns a ruler value into a frame
        // index for the host.
        rulerView = view.findViewById(R.id.freeze_fragment_play_pic);
        RulerView.RulerListener rulerListener = new RulerView.RulerListener() {
            @Override
            public void onValueChanged(float value) {
                // Scrubbing is ignored while MainTabFragment.enabled is set, the same flag that
                // onModeChanged receives as its isLive argument.
                if (MainTabFragment.enabled) {
                    return;
                }

                // The value is truncated before the check, so 0 up to measureCount passes. For
                // example, with 30 frames a value of 29.7 seeks frame 29, and -0.5 also truncates
                // to 0 and passes.
                if ((int)value < 0 || (int)value > measureCount) {
                    return;
                }

                if (listener != null) {
                    listener.onSeekFrame((int)value);
                }
            }
        };
        rulerView.setOnValueChangeListener(rulerListener);
        // Scrolling is turned off, so the ruler only reports values through its own value-change
        // mechanism.
        rulerView.setScrollEnabled(false);

        angleLayout = view.findViewById(R.id.freeze_fragment_angle);
        angleButton = view.findViewById(R.id.freeze_fragment_angle_btn);
        angleButton.setOnClickListener(this);

        // Applies the lock, frame-count and viewer rules once the views exist, because earlier
        // calls to onModeChanged return at once.
        onModeChanged(MainTabFragment.enabled);

        return view;
    }

    /**
     * Re-evaluates every control for the current state. It returns early until onCreateView has
     * bound the panels. The viewer-type block for annotate runs after the lock block on purpose,
     * so it can dim annotate again even when the lock state would enable it.
     */
    @Override
    public void onModeChanged(boolean isLive) {
        if (measureChild1Layout == null) {
            return;
        }

        // An expanded measure area follows the current viewer type; a collapsed one hides every
        // panel.
        if (measureExpanded) {
            updateMeasureLayout(BaseViewer.getCurrent());
        } else {
            showMeasureLayout(null);
        }

        // Measure, annotate and save-image are usable only while MainTabFragment.locked is set.
        if (!MainTabFragment.locked) {
            measureLayout.setAlpha(0.5f);
            measureLayout.setEnabled(false);
            annotateLayout.setAlpha(0.5f);
            annotateLayout.setEnabled(false);
            saveImageLayout.setAlpha(0.5f);
            saveImageLayout.setEnabled(false);
        } else {
            measureLayout.setAlpha(1f);
            measureLayout.setEnabled(true);
            annotateLayout.setAlpha(1.0f);
            annotateLayout.setEnabled(true);
            saveImageLayout.setAlpha(1.0f);
            saveImageLayout.setEnabled(true);
        }

        // More than 10 frames enables video, play and the ruler. The ruler's range is rebuilt from
        // measureCount, so a count set through setMeasureCount takes effect on the ruler only when
        // this method runs again.
        if (measureCount > 10) {
            saveVideoLayout.setAlpha(1.0f);
            saveVideoLayout.setEnabled(true);
            playLayout.setAlpha(1.0f);
            playLayout.setEnabled(true);
            rulerView.setClickable(true);
            rulerView.setRange(measureCount, 0.0f, measureCount - 1, 1.0f, false);
        } else {
            saveVideoLayout.setAlpha(0.5f);
            saveVideoLayout.setEnabled(false);
            playLayout.setAlpha(0.5f);
            playLayout.setEnabled(false);
            rulerView.setClickable(false);
        }

        // PW and color-mode viewers never allow text annotation, whatever the lock state.
        BaseViewer b = BaseViewer.getCurrent();
        if ((b instanceof PwView) || (b instanceof PwViewer) || (b instanceof ColorModeView)) {
                annotateLayout.setAlpha(0.5f);
                annotateLayout.setEnabled(false);
        }

        // The hardware id comes from ConfigStore for the current probe name and decides whether
        // the PW angle row is shown.
        String currentProbeName = ProbeControl.getProbeName();
        ConfigStore configStore = ConfigStore.getInstance(null);
        String currentHardwareId = configStore.getHardwareId(currentProbeName);
        // The angle row is touched only when the PW PRF count is 8 or the probe name starts with
        // "UL-1E"; otherwise its visibility is left as it was. Inside that case it is shown only
        // for a VesselFlow hardware id on a PwViewer.
        if (ProbeControl.getPwPrfCount() == 8 || ProbeControl.getProbeName().startsWith("UL-1E")) {
            if (currentHardwareId.startsWith("VesselFlow") && (b instanceof PwViewer)) {
                angleLayout.setVisibility(View.VISIBLE);
            } else {
                angleLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drops the static reference, so the next getInstance builds a new fragment; views still held
     * in the static fields are not cleared here.
     */
    public void clearInstance() {
        instance = null;
    }

    /**
     * Goes through the handler, so callers on any thread can re-enable the controls that
     * disableControls dimmed after a video save or playback.
     */
    public void requestEnableControls() {
        Message message = new Message();
        message.what = MSG_ENABLE_CONTROLS;
        handler.sendMessage(message);
    }

    /**
     * Dispatches on the tapped view's id. Each branch returns, so the first matching id wins.
     * Except for annotate, the measurement branches assume BaseViewer.getCurrent() is non-null.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Saving an image leaves the controls active; video saving and playback dim them until
        // requestEnableControls is called.
        if (id == R.id.freeze_fragment_save_image) {
            listener.onSaveImage();
            return;
        }
        if (id == R.id.freeze_fragment_save_video) {
            listener.onSaveVideo();
            disableControls();
            return;
        }
        if (id == R.id.freeze_fragment_play) {
            listener.onPlay();
            disableControls();
            return;
        }
        if (id == R.id.freeze_fragment_show_db) {
            listener.onShowDb();
            return;
        }

        // Builds the DICOM popup at 350dp wide. On a screen that is not large and not in
        // MainActivity orientation 2, it swaps in the horizontal layout at 500dp instead.
        if (id == R.id.freeze_fragment_dcm) {
            dcmView = View.inflate(getContext(), R.layout.dcm_view, null);
            int width = (int)(MyApplication.getDipUnitPx() * 350);
            if (!MyApplication.isLargeScreen() && MainActivity.getScreenOrientation() != 2) {
                dcmView = View.inflate(getContext(), R.layout.dcm_view_h, null);
                width = (int)(MyApplication.getDipUnitPx() * 500);
            }

            // The popup is focusable so its EditTexts can take input, and the background drawable
            // is set together with outside-touchable.
            dcmPopup = new PopupWindow(dcmView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            dcmPopup.setTouchable(true);
            dcmPopup.setBackgroundDrawable(new BitmapDrawable());
            dcmPopup.setOutsideTouchable(true);
            // Compares the touch with dcmView's position and size in the window. A touch outside
            // is consumed and only hides the keyboard if it is showing; a touch inside is passed
            // on normally.
            dcmPopup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int[] location = new int[2];
                    dcmView.getLocationInWindow(location);
                    if (event.getX() < location[0] || event.getX() > location[0] + dcmView.getWidth()
                            || event.getY() < location[1] || event.getY() > location[1] + dcmView.getHeight()) {
                        if (AppHelper.toggleKeyboard(getContext(), dcmView)) {
                            AppHelper.hideKeyboard(nameEdit, getContext());
                        }
                        return true;
                    }
                    return false;
                }
            });
            dcmPopup.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

            ListView listView = dcmView.findViewById(R.id.dcm_list);
            TextView closeView = dcmView.findViewById(R.id.dcm_close);
            closeView.setOnClickListener(this);

            // Labels and the end-date row are kept so the two tabs can relabel and hide them.
            endDateLayout = dcmView.findViewById(R.id.end_date_ly);
            dateLabel = dcmView.findViewById(R.id.tx_dcm_date);
            startDateLabel = dcmView.findViewById(R.id.tx_dcm_start_date);

            nameEdit = dcmView.findViewById(R.id.et_dcm_name);
            idEdit = dcmView.findViewById(R.id.et_dcm_id);

            startDateEdit = dcmView.findViewById(R.id.et_dcm_start_date);
            endDateEdit = dcmView.findViewById(R.id.et_dcm_end_date);

            physicianEdit = dcmView.findViewById(R.id.et_dcm_physician);
            // The popup opens in worklist mode, so the fields start from the AppHelper worklist
            // values; the upload tab keeps a separate set under the Store getters.
            nameEdit.setText(AppHelper.getDcmPatientName());
            idEdit.setText(AppHelper.getDcmPatientId());
            startDateEdit.setText(AppHelper.getStartDate());
            endDateEdit.setText(AppHelper.getDcmEndDate());
            physicianEdit.setText(AppHelper.getPhysician());

            TextView refreshView = dcmView.findViewById(R.id.dcm_refresh);
            refreshView.setOnClickListener(this);
            TextView uploadView = dcmView.findViewById(R.id.dcm_upload);
            uploadView.setOnClickListener(this);

            TextView requestWorkList = dcmView.findViewById(R.id.request_worklist);
            // Starts a worklist query. The text fields are read here on the UI thread before the
            // worker starts, because the thread must not touch the EditTexts.
            requestWorkList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Old results are cleared at once. New ones arrive through WorkListCallback,
                    // which appends them on the UI thread.
                    workListItems.clear();

                    String n = nameEdit.getText().toString();
                    String i = idEdit.getText().toString();
                    String sd = startDateEdit.getText().toString();
                    String ed = endDateEdit.getText().toString();
                    String p = physicianEdit.getText().toString();

                    // An empty worklist IP stops the query with a toast, before any loading popup
                    // is shown.
                    if(AppHelper.mwlIp.isEmpty()){
                        Toast.makeText(getContext(), getResources().getString(R.string.ip_null), Toast.LENGTH_LONG).show();
                        return;
                    }

                    loadingView = View.inflate(getContext(), R.layout.loading_view, null);
                    loadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
                    loadingPopup.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

                    // A missing or non-numeric port parses to 0 instead of aborting.
                    int p1 = 0;
                    try { p1 = Integer.parseInt(AppHelper.mwlPort); } catch (Exception ignore) { }
                    final int port = p1;

                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            {
                                // While the ping runs, busy makes the upload button refuse to
                                // start.
                                busy = true;
                                // try ping dest ip;
                                NetworkTool.PingResult pingResult = NetworkTool.ping(AppHelper.mwlIp);
                                // The host counts as reachable when ping exits with 0, or when the
                                // output is non-empty and does not report "100% packet loss". For
                                // example, an exit code of 1 with "66% packet loss" still counts
                                // as reachable.
                                boolean ok = (pingResult.exitCode == 0);
                                if (! ok) {
                                    ok = !((pingResult.output.isEmpty()) ||
                                            (pingResult.output.indexOf("100% packet loss") != -1));
                                }
                                busy = false;

                                // An unreachable host goes to MSG_PING_DONE, which dismisses the
                                // loading popup and shows the failure popup; the query is not
                                // attempted.
                                if (! ok) {
                                    Message msg = new Message();
                                    msg.what = MSG_PING_DONE;
                                    msg.obj = pingResult;
                                    handler.sendMessage(msg);
                                    return;
                                }
                            }

                            // The query runs on this worker thread. Its results and errors come
                            // back through WorkListCallback, whose refresh or error message
                            // dismisses the loading popup.
                            DicomSender.queryWorkList(
                                    getContext(),
                                    AppHelper.mwlIp, port, AppHelper.mwlAeTitle, AppHelper.getDcm1TheAeTitle(),
                                    n, i, sd, ed, p,
                                    new WorkListCallback());
                        }
                    }.start();
                }
            });

            // Handled in onClick under work_list_use, which opens the detail view of the selected
            // worklist entry.
            TextView selDcm = dcmView.findViewById(R.id.work_list_use);
            selDcm.setOnClickListener(this);


            TextView selectWorkList = dcmView.findViewById(R.id.select_work_list);
            TextView selectDicom = dcmView.findViewById(R.id.select_dicom);
            // Switches to the worklist tab. The current field values are saved as the upload-tab
            // set before the worklist values overwrite the fields, so neither tab's filters are
            // lost. Selections are cleared before the list is rebound.
            selectWorkList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workListMode = true;
                    selectWorkList.setBackgroundResource(R.drawable.white_shape);
                    selectDicom.setBackgroundResource(R.drawable.gray_shape);
                    refreshView.setVisibility(View.GONE);
                    uploadView.setVisibility(View.GONE);
                    requestWorkList.setVisibility(View.VISIBLE);
                    selDcm.setVisibility(View.VISIBLE);

                    AppHelper.setStoreStudyDate(startDateEdit.getText().toString());
                    AppHelper.setStorePatientId(idEdit.getText().toString());
                    AppHelper.setStorePatientName(nameEdit.getText().toString());
                    AppHelper.setStorePhysician(physicianEdit.getText().toString());

                    dateLabel.setText("Date Scheduled");
                    endDateLayout.setVisibility(View.VISIBLE);
                    startDateLabel.setVisibility(View.VISIBLE);
                    startDateEdit.setText(AppHelper.getStartDate());
                    endDateEdit.setText(AppHelper.getDcmEndDate());
                    idEdit.setText(AppHelper.getDcmPatientId());
                    nameEdit.setText(AppHelper.getDcmPatientName());
                    physicianEdit.setText(AppHelper.getPhysician());
                    for (int i = 0; i < workListItems.size(); ++i) {
                        workListItems.get(i).selected = false;
                    }
                    listView.setAdapter(workListAdapter);
                    workListAdapter.notifyDataSetChanged();
                }
            });
            // Switches to the upload tab, mirroring the worklist switch: it saves the worklist
            // values, restores the upload values, and then reloads the file list with those
            // restored values as filters.
            selectDicom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    workListMode = false;
                    selectWorkList.setBackgroundResource(R.drawable.gray_shape);
                    selectDicom.setBackgroundResource(R.drawable.white_shape);
                    refreshView.setVisibility(View.VISIBLE);
                    uploadView.setVisibility(View.VISIBLE);
                    requestWorkList.setVisibility(View.GONE);
                    selDcm.setVisibility(View.GONE);

                    AppHelper.setStartDate(startDateEdit.getText().toString());
                    AppHelper.setDcmEndDate(endDateEdit.getText().toString());
                    AppHelper.setDcmPatientId(idEdit.getText().toString());
                    AppHelper.setDcmPatientName(nameEdit.getText().toString());
                    AppHelper.setPhysician(physicianEdit.getText().toString());

                    dateLabel.setText("Study Date");
                    endDateLayout.setVisibility(View.INVISIBLE);
                    startDateLabel.setVisibility(View.INVISIBLE);
                    startDateEdit.setText(AppHelper.getStoreStudyDate());
                    idEdit.setText(AppHelper.getStorePatientId());
                    nameEdit.setText(AppHelper.getStorePatientName());
                    physicianEdit.setText(AppHelper.getStorePhysician());

                    loadDcmFiles(startDateEdit.getText().toString(), idEdit.getText().toString(), nameEdit.getText().toString(), physicianEdit.getText().toString());

                    listView.setAdapter(dcmAdapter);
                    dcmAdapter.notifyDataSetChanged();
                }
            });

            // Each file row shows only the part of the path after the last '/', and the check
            // image marks selection.
            dcmAdapter = new ListAdapter<DcmFileItem>(getContext()) {
                @Override
                public void convert(ViewHolder holder, DcmFileItem item) {
                    if (item.path != null) {
                        holder.setText(R.id.item_text, item.path.substring(item.path.lastIndexOf("/") + 1));
                        holder.setText(R.id.item_text2, "");
                    }
                    if (item.selected) {
                        holder.getView(R.id.item_image).setVisibility(View.VISIBLE);
                    } else {
                        holder.getView(R.id.item_image).setVisibility(View.INVISIBLE);
                    }
                }
            };
            dcmAdapter.setData(dcmFiles);

            // Each worklist row joins the first scheduled step's start date, the patient ID, the
            // patient name and the scheduled physician with '_'. This requires the step sequence
            // to have at least one item.
            workListAdapter = new ListAdapter<WorkListItem>(getContext())  {
                @Override
                public void convert(ViewHolder holder, WorkListItem item) {

                    if(item != null && item.attributes != null){
                        Attributes attrs = item.attributes;
                        Sequence seq = attrs.getSequence(Tag.ScheduledProcedureStepSequence);
                        holder.setText(R.id.item_text, seq.get(0).getString(Tag.ScheduledProcedureStepStartDate) + "_" + attrs.getString(Tag.PatientID) + "_" + attrs.getString(Tag.PatientName) +"_"+ seq.get(0).getString(Tag.ScheduledPerformingPhysicianName));
                    }

                    if(item != null && item.selected){
                        holder.getView(R.id.item_image).setVisibility(View.VISIBLE);
                    }else{
                        holder.getView(R.id.item_image).setVisibility(View.INVISIBLE);
                    }
                }
            };
            workListAdapter.setData(workListItems);

            // Must match the adapter set just below and the fields filled above, since the
            // item-click and dismiss handlers branch on this flag.
            workListMode = true;

            listView.setAdapter(workListAdapter);

            // In worklist mode, a second tap on the same row within 500 ms opens its details
            // instead of toggling it. For example, a tap at 0 ms selects row 2 and a tap on row 2
            // at 300 ms opens the detail view. Otherwise a row with attributes is toggled and all
            // others are cleared, so at most one stays selected. In file mode, rows toggle on
            // their own, so any number can be selected for upload.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    if (workListMode) {
                        // Mended: pos == size is past the end too (was pos > size()).
                        if(pos >= workListItems.size()){
                            return;
                        }
                        // lastClickTime is refreshed only on a toggle, so the 500 ms window is
                        // measured from the last selection change.
                        if (lastIndex == pos && System.currentTimeMillis() - lastClickTime < 500) {
                            showWorkListDetail(workListItems.get(pos));
                            return;
                        }
                        lastIndex = pos;
                        workListItems.get(pos).selected = !workListItems.get(pos).selected;
                        if(workListItems.get(pos).attributes != null){
                            for (int i = 0; i < workListItems.size(); ++i) {
                                if (i != pos) {
                                    workListItems.get(i).selected = false;
                                }
                            }
                        }
                        lastClickTime = System.currentTimeMillis();
                        workListAdapter.notifyDataSetChanged();
                    } else {
                        // Mended as above (was pos > size()).
                        if(pos >= dcmFiles.size()){
                            return;
                        }
                        dcmFiles.get(pos).selected = !dcmFiles.get(pos).selected;
                        dcmAdapter.notifyDataSetChanged();
                    }
                }
            });

            // On dismissal the fields are saved into the set that belongs to the tab showing at
            // that moment, so reopening the popup restores them. Any loading popup still showing
            // is closed as well.
            dcmPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    String sd = startDateEdit.getText().toString();
                    String ed = endDateEdit.getText().toString();
                    String i = idEdit.getText().toString();
                    String n = nameEdit.getText().toString();
                    String p = physicianEdit.getText().toString();

                    if (workListMode) {
                        AppHelper.setStartDate(sd);
                        AppHelper.setDcmEndDate(ed);
                        AppHelper.setDcmPatientId(i);
                        AppHelper.setDcmPatientName(n);
                        AppHelper.setPhysician(p);
                    } else {
                        AppHelper.setStoreStudyDate(sd);
                        AppHelper.setStorePatientId(i);
                        AppHelper.setStorePatientName(n);
                        AppHelper.setStorePhysician(p);
                    }

                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                }
            });

            return;
        }

        // Clearing dcmPopup after the dismissal lets showWorkListDetail's use button skip a second
        // dismissal.
        if (id == R.id.dcm_close) {
            if (dcmPopup != null) {
                dcmPopup.dismiss();
                dcmPopup = null;
            }
            return;
        }

        // Reloads the file list with the fields' current values as prefix filters; loadDcmFiles
        // clears the list again itself.
        if (id == R.id.dcm_refresh) {
            dcmFiles.clear();
            dcmAdapter.notifyDataSetChanged();

            String sd = startDateEdit.getText().toString();
            String i = idEdit.getText().toString();
            String n = nameEdit.getText().toString();
            String p = physicianEdit.getText().toString();
            loadDcmFiles(sd, i, n, p);

            return;
        }

        // Opens the details of the first selected worklist entry. A toast appears if the list is
        // empty, or once the last entry has been checked with none selected.
        if (id == R.id.work_list_use) {
            if (workListItems.size() < 1) {
                Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.no_content_selected), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            for (int i = 0; i < workListItems.size(); ++i) {
                if(workListItems.get(i).selected){
                    showWorkListDetail(workListItems.get(i));
                    return;
                }
                if (i == workListItems.size() - 1) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.no_content_selected), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            }
            return;
        }

        if (id == R.id.dcm_upload) {

            // An upload is refused while a worklist or upload ping holds busy, and while an
            // earlier upload is still sending.
            if (busy) {
                return;
            }

            if (uploading) {
                return;
            }

            String ip = AppHelper.getDcm2Ip();
            String port = AppHelper.getDcm2Port();
            String localaetitle = AppHelper.getDcm1TheAeTitle();
            String destaetitle = AppHelper.getDcm2AeTitle();


            // The condition reduces to a non-empty IP; an empty or non-numeric port is sent as 0.
            if ((!ip.isEmpty() && !port.isEmpty()) || !ip.isEmpty() ) {
                loadingView = View.inflate(getContext(), R.layout.loading_view, null);
                loadingPopup = new PopupWindow(loadingView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, false);
                loadingPopup.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

                int p = 0;
                try { p = Integer.parseInt(port); } catch (Exception ignore) { }
                final int port2 = p;
                // The counters are reset on the UI thread before the worker starts. The worker
                // increments them, and the result message is built from them.
                sentCount = 0;
                successCount = 0;
                // busy is set here, before the worker starts, so a second tap is refused at once.
                busy = true;
                // The worker reads a copy of the list, because refresh and the tab switch clear and
                // rebuild dcmFiles on the UI thread while it runs.
                final List<DcmFileItem> files = new ArrayList<>(dcmFiles);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        {
                            // try ping dest ip;
                            NetworkTool.PingResult pingResult = NetworkTool.ping(ip);
                            boolean ok = (pingResult.exitCode == 0);
                            if (! ok) {
                                ok = !((pingResult.output.isEmpty()) ||
                                    (pingResult.output.indexOf("100% packet loss") != -1));
                            }
                            // busy is cleared after the ping whatever its outcome, so a failed
                            // ping does not block the next upload.
                            busy = false;

                            if (! ok) {
                                Message msg = new Message();
                                msg.what = MSG_PING_DONE;
                                msg.obj = pingResult;
                                handler.sendMessage(msg);
                                return;
                            }

                            // uploading is set only after a successful ping, and MSG_UPLOAD_DONE
                            // clears it again.
                            uploading = true;

                            UploadResult uploadResult = null;
                            // Selected files are sent one after another. Only a successful send
                            // with the delete setting on records the file name in SentRecordStore,
                            // and loadDcmFiles then leaves recorded names out of the list.
                            for (int i = 0; i < files.size(); ++i) {
                                DcmFileItem dcm = files.get(i);
                                if (dcm.selected) {
                                    ++sentCount;
                                    String name = dcm.path.substring(dcm.path.lastIndexOf("/") + 1);
                                    if (DicomSender.sendFile(getContext(),
                                            ip, port2,
                                            destaetitle,localaetitle,
                                            files.get(i).path)) {
                                        if (AppHelper.isDcm2Delete()) {
                                            SentRecordStore.getInstance(null).addSentName(name);
                                        }
                                        successCount++;
                                    }
                                }
                            }
                            // For example, 3 selected files with 2 successful sends give total 3,
                            // success 2 and failure 1; nothing selected gives total 0, which the
                            // handler reports as nothing selected.
                            if (uploadResult == null) {
                                uploadResult = new UploadResult();
                                uploadResult.total = sentCount;
                                uploadResult.success = successCount;
                                uploadResult.failure = uploadResult.total - uploadResult.success;
                            }

                            Message msg = new Message();
                            msg.what = MSG_UPLOAD_DONE;
                            msg.obj = uploadResult;
                            handler.sendMessage(msg);
                        }
                    }
                }.start();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.ip_null), Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Toggles the measurement panel area and swaps the arrow image. Expanding picks the panel
        // from the current viewer; collapsing hides every panel.
        if (id == R.id.freeze_fragment_measure) {
            if (!measureExpanded) {
                updateMeasureLayout(BaseViewer.getCurrent());
                reverseImage.setBackgroundResource(R.drawable.shangla);
            } else {
                showMeasureLayout(null);
                reverseImage.setBackgroundResource(R.drawable.xiala);
            }
            measureExpanded = !measureExpanded;
            return;
        }

        // A text annotation is added only when a viewer exists and accepts edits.
        if (id == R.id.freeze_fragment_annotate) {
            if (BaseViewer.getCurrent() == null) {
                return;
            }
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }

            Annotation annotation = new TextAnnotation();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }
        // Filled only by the VTI branch and handed to its annotation; every other branch leaves it
        // null.
        int[] curve = null;
        // Length buttons from every panel share one DistanceMark, added through BaseViewer without
        // a cast.
        if ((id == R.id.freeze_fragment_measure_length1) ||
                (id == R.id.freeze_fragment_measure_length2) ||
                (id == R.id.freeze_fragment_measure_bovine_length) ||
                (id == R.id.freeze_fragment_measure_canine_length) ||
                (id == R.id.freeze_fragment_measure_equine_length) ||
                (id == R.id.freeze_fragment_measure_feline_length) ||
                (id == R.id.freeze_fragment_measure_ovine_length) ||
                (id == R.id.freeze_fragment_measure_double_length)) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DistanceMark lengthMeasure = new DistanceMark();
            BaseViewer.getCurrent().addAnnotation(lengthMeasure);
            return;
        }

        if ((id == R.id.freeze_fragment_measure_angle1) ||
                (id == R.id.freeze_fragment_measure_angle2) ||
                (id == R.id.freeze_fragment_measure_bovine_angle) ||
                (id == R.id.freeze_fragment_measure_canine_angle) ||
                (id == R.id.freeze_fragment_measure_equine_angle) ||
                (id == R.id.freeze_fragment_measure_feline_angle) ||
                (id == R.id.freeze_fragment_measure_ovine_angle)) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            // addAnnotation needs the current viewer to be a GeneralViewer; any other viewer type fails
            // the cast.
            AngleMeasure angleMeasure = new AngleMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(angleMeasure);
            return;
        }

        // Area buttons from every panel create an AreaMeasure, through the same GeneralViewer cast
        // as the angle branch.
        if ((id == R.id.freeze_fragment_measure_area1) ||
                (id == R.id.freeze_fragment_measure_area2) ||
                (id == R.id.freeze_fragment_measure_bovine_area) ||
                (id == R.id.freeze_fragment_measure_canine_area) ||
                (id == R.id.freeze_fragment_measure_equine_area) ||
                (id == R.id.freeze_fragment_measure_feline_area) ||
                (id == R.id.freeze_fragment_measure_ovine_area)) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            AreaMeasure areaMeasure = new AreaMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(areaMeasure);
            return;
        }

        // Trace buttons create an EditableMeasure, also through the GeneralViewer cast.
        if ((id == R.id.freeze_fragment_measure_trace1) ||
                (id == R.id.freeze_fragment_measure_trace2) ||
                (id == R.id.freeze_fragment_measure_bovine_trace) ||
                (id == R.id.freeze_fragment_measure_canine_trace) ||
                (id == R.id.freeze_fragment_measure_equine_trace) ||
                (id == R.id.freeze_fragment_measure_feline_trace) ||
                (id == R.id.freeze_fragment_measure_ovine_trace)) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            EditableMeasure measure = new EditableMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(measure);
            return;
        }

        // Depth buttons in the generic and species panels check editability; the PW and M-mode
        // depth buttons further down do not.
        if ((id == R.id.freeze_fragment_measure_depth1) ||
                (id == R.id.freeze_fragment_measure_depth2) ||
                (id == R.id.freeze_fragment_measure_bovine_depth) ||
                (id == R.id.freeze_fragment_measure_canine_depth) ||
                (id == R.id.freeze_fragment_measure_equine_depth) ||
                (id == R.id.freeze_fragment_measure_feline_depth) ||
                (id == R.id.freeze_fragment_measure_ovine_depth)) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DepthMeasure depthMeasure = new DepthMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(depthMeasure);
            return;
        }

        // In the obstetric panel, BPD creates an EfwPage, CRL a CrlPage with its default mode, GS
        // a GsMeasure, FL an FlEfwPage, HC an EfwMark and AC an AcMeasure.
        if (id == R.id.freeze_fragment_measure_bpd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            EfwPage page = new EfwPage();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(page);
            return;
        }
        if (id == R.id.freeze_fragment_measure_crl) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            CrlPage page = new CrlPage();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(page);
            return;
        }
        if (id == R.id.freeze_fragment_measure_gs) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            GsMeasure gs = new GsMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(gs);
            return;
        }
        if (id == R.id.freeze_fragment_measure_fl) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            FlEfwPage fl = new FlEfwPage();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(fl);
            return;
        }
        if (id == R.id.freeze_fragment_measure_hc) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            EfwMark efwMark = new EfwMark();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(efwMark);
            return;
        }
        if (id == R.id.freeze_fragment_measure_ac) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            AcMeasure acMeasure = new AcMeasure();
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(acMeasure);
            return;
        }

        // PW TAMEAN is the only PW button that checks editability; the annotation is created first
        // and dropped if the viewer refuses edits.
        if (id == R.id.freeze_fragment_measure_pw_tamean) {
            Annotation annotation = new PwTameanMeasure();
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // The PW and M-mode buttons from here down to LVID add their annotation without checking
        // isEditable.
        if (id == R.id.freeze_fragment_measure_pw_diam) {
            Annotation annotation = new ArrowMark();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // The flow panel's speed, time and heart buttons share the PW annotations.
        if ((id == R.id.freeze_fragment_measure_pw_speed) || (id == R.id.freeze_fragment_measure_pw_flow_speed)) {
            Annotation annotation = new PwSpeedMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if ((id == R.id.freeze_fragment_measure_pw_time) || (id == R.id.freeze_fragment_measure_pw_flow_time)) {
            Annotation annotation = new DualCursorMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if ((id == R.id.freeze_fragment_measure_pw_heart) || (id == R.id.freeze_fragment_measure_pw_flow_heart)) {
            Annotation annotation = new PwHeartMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_pw_sd) {
            PwSdMeasure annotation = new PwSdMeasure();

            // The SD measure is given the last frame from MainActivity, not the frame shown on the
            // ruler.
            annotation.setFrame(MainActivity.getLastFrame());

            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // The VTI curve is computed from the last frame's spectrum only when that frame carries
        // pw_data; otherwise the measure gets a null curve.
        if (id == R.id.freeze_fragment_measure_pw_vti) {
            PwVtiMeasure annotation = new PwVtiMeasure();

            FrameEvent frameRaws = MainActivity.getLastFrame();
            if (frameRaws.frame.data.containsKey("pw_data")) {
                byte[] data = frameRaws.spectrum;
                int data_len = data.length;
                int[] newData = new int[data_len];
                // Only whole 128-sample blocks are rearranged, so when the length is not a
                // multiple of 128 the trailing entries of newData stay 0.
                int blocks = frameRaws.spectrum.length / 128;
                int n = 127;
                // mirror each half of every 128-sample block
                for (int i = 0; i < blocks; i++) {
                    // Each half of a block is reversed in place. In the first half, index j takes
                    // sample 63 - j, so 0 gets 63 and 63 gets 0. In the second half, index j takes
                    // 191 - j, so 64 gets 127 and 127 gets 64.
                    for (int j = 0; j <= 63; ++j) {
                        newData[i * 128 + j] = data[i * 128 + n - 64 - j];
                    }
                    for (int j = 64; j <= 127; ++j) {
                        newData[i * 128 + j] = data[i * 128 + n - (j - 64)];
                    }
                }

                int density = BaseViewer.getCurrent().getDensity();
                // The density is the spectrum's Baseline step; at 2 (the middle) the lines are
                // taken as they are, at any other step each is rotated to its baseline as the
                // strip is drawn.
                if (density != 2) {
                    int[] npValue = PwViewer.shiftSpectrum(newData, data_len, density);
                    newData = npValue;
                }
                // The focus index (the baseline's sample) is 32 samples per step, e.g. step 2
                // gives 64. Step 4 would give 128, one past the last index of a block, so it is
                // pulled back to 127.
                int foc = density * 32;
                if (foc == 128) {
                    foc = n;
                }

                // The native curve is copied into a new array; a null result leaves curve null.
                int[] str = util.GenCurve(newData, newData.length, foc);

                if (str != null) {
                    curve = new int[str.length];
                    System.arraycopy(str, 0, curve, 0, str.length);
                }
            }
            annotation.setCurve(curve);

            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_pw_depth) {
            DepthMeasure annotation = new DepthMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // M-mode heart, time and depth reuse the PW heart, dual-cursor and depth annotations; only
        // LVID has its own class.
        if (id == R.id.freeze_fragment_measure_bm_heart) {
            Annotation annotation = new PwHeartMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bm_time) {
            Annotation annotation = new DualCursorMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bm_depth) {
            Annotation annotation = new DepthMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bm_lvid) {
            Annotation annotation = new BmLvidMeasure();
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // The species buttons reuse a few annotation classes with a mode per panel. For example,
        // DueDateMark gets mode 0 for feline HD, 1 for canine and 2 for bovine, and CrlPage gets 1
        // for canine, 2 for bovine and 3 for ovine.
        if (id == R.id.freeze_fragment_measure_feline_bd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DiameterMeasure measure = new DiameterMeasure();
            measure.setMode(0);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }
        if (id == R.id.freeze_fragment_measure_feline_hd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DueDateMark annotation = new DueDateMark();
            annotation.setMode(0);
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // The canine BD measure is added through the GeneralViewer cast, while the feline BD goes
        // through BaseViewer.
        if (id == R.id.freeze_fragment_measure_canine_bd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DiameterMeasure measure = new DiameterMeasure();
            measure.setMode(1);
            ((GeneralViewer)BaseViewer.getCurrent()).addAnnotation(measure);
            return;
        }
        if (id == R.id.freeze_fragment_measure_canine_crl) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            CrlPage measure = new CrlPage();
            measure.setMode(1);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }
        if (id == R.id.freeze_fragment_measure_canine_gsd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            CanineGsdMeasure measure = new CanineGsdMeasure();
            measure.setMode(0);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }

        if (id == R.id.freeze_fragment_measure_canine_hd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DueDateMark annotation = new DueDateMark();
            annotation.setMode(1);
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bovine_crl) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            CrlPage measure = new CrlPage();
            measure.setMode(2);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bovine_hd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            DueDateMark annotation = new DueDateMark();
            annotation.setMode(2);
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_bovine_td) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            FetalDatesMark annotation = new FetalDatesMark();
            annotation.setMode(0);
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        if (id == R.id.freeze_fragment_measure_equine_gsd_h) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            EquineGsdHMeasure measure = new EquineGsdHMeasure();
            measure.setMode(0);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }

        if (id == R.id.freeze_fragment_measure_equine_gsd_v) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            EquineGsdVMeasure measure = new EquineGsdVMeasure();
            measure.setMode(0);
            BaseViewer.getCurrent().addAnnotation(measure);
            return;
        }

        // The ovine BPD button uses the base measure page with mode 1, not the EfwPage used by the
        // obstetric BPD.
        if (id == R.id.freeze_fragment_measure_ovine_bpd) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            BaseMeasurePage page = new BaseMeasurePage();
            page.setMode(1);
            BaseViewer.getCurrent().addAnnotation(page);
            return;
        }

        if (id == R.id.freeze_fragment_measure_ovine_crl) {
            if (!BaseViewer.getCurrent().isEditable()) {
                return;
            }
            CrlPage annotation = new CrlPage();
            annotation.setMode(3);
            BaseViewer.getCurrent().addAnnotation(annotation);
            return;
        }

        // All clear buttons share one branch, which removes the marks only when the current viewer
        // accepts edits.
        if ((id == R.id.freeze_fragment_measure_clear1) ||
                (id == R.id.freeze_fragment_measure_clear2) ||
                (id == R.id.freeze_fragment_measure_bm_clear) ||
                (id == R.id.freeze_fragment_measure_pw_clear) ||
                (id == R.id.freeze_fragment_measure_pw_flow_clear) ||
                (id == R.id.freeze_fragment_measure_bovine_clear) ||
                (id == R.id.freeze_fragment_measure_canine_clear) ||
                (id == R.id.freeze_fragment_measure_equine_clear) ||
                (id == R.id.freeze_fragment_measure_feline_clear) ||
                (id == R.id.freeze_fragment_measure_ovine_clear) ||
                (id == R.id.freeze_fragment_measure_double_clear)) {
            BaseViewer b = BaseViewer.getCurrent();
            if (b.isEditable()) {
                b.clearMarks();
            }
            return;
        }

        // Steps the PW angle for the last frame. Without a last frame nothing changes.
        if (id == R.id.freeze_fragment_angle_btn) {
            FrameEvent frameEvent = MainActivity.getLastFrame();
            if (frameEvent == null) {
                return;
            }
            int angle = ProbeControl.getPwAngle();
            // Integer division rounds toward zero to a multiple of 5 before the step. For example,
            // 37 becomes 35 and then 40, -37 becomes -35 and then -30, and 87 becomes 85 and then
            // wraps to -85.
            angle = (angle / 5) * 5;

            // step the angle by 5 degrees, wrapping from 85 back to -85
            if (angle < 85) {
                angle += 5;
            } else {
                angle = -85;
            }
            // The new angle is stored in ProbeControl before pw_data is checked, so it is kept
            // even when the frame has no pw_data and nothing is redrawn.
            ProbeControl.setPwAngle(angle);

            // pw_data is read through a FrameEvent built from the last frame's frame and
            // markGroup, then written back into the last frame's data map before the redraw.
            FrameEvent frame = new FrameEvent(frameEvent.frame, frameEvent.markGroup);
            PwData pwData = (PwData)((frame.frame).data.get("pw_data"));
            if (pwData == null) {
                return;
            }
            pwData.angle = angle;
            (frameEvent.frame).data.put("pw_data", pwData);

            // After the redraw, velocities are recomputed for the new angle on a PwViewer, on a
            // CdViewer, or on a CdViewer held as the sub viewer of a DualModeView.
            BaseViewer.getCurrent().drawFrame(frameEvent);

            if (BaseViewer.getCurrent() instanceof PwViewer) {
                ((PwViewer)BaseViewer.getCurrent()).updateVelocity(angle, frame.markGroup);
            }

            if (BaseViewer.getCurrent() instanceof CdViewer) {
                ((CdViewer)BaseViewer.getCurrent()).updateVelocity(angle, frame.markGroup);
            } else if (BaseViewer.getCurrent() instanceof DualModeView) {
                DualModeView dmv = (DualModeView)BaseViewer.getCurrent();
                if (dmv.getSubViewer() instanceof CdViewer) {
                    ((CdViewer)dmv.getSubViewer()).updateVelocity(angle, frame.markGroup);
                }
            }


        }
    }

    /**
     * Callbacks to the host. onSeekFrame comes from the ruler and onSaveWorkList from the worklist
     * detail's use button; the rest come from toolbar taps.
     */
    public interface FreezeListener {
        void onSaveImage();
        void onSaveVideo();
        void onPlay();
        void onSeekFrame(int index);
        void onShowDb();
        void onSaveWorkList(PatientInfo patientInfo);
    }

    /**
     * Must be set before the toolbar is used: onClick and the detail view call the listener
     * without a null check, and only the ruler checks it.
     */
    public void setListener(FreezeListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the count. The controls and the ruler's range pick it up on the next
     * onModeChanged or MSG_ENABLE_CONTROLS.
     */
    public void setMeasureCount(int measureCount) {
        this.measureCount = measureCount;
    }

    /**
     * Moves the ruler to a frame, ignoring indexes at or past measureCount. With 30 frames, index
     * 29 moves it and index 30 is dropped.
     */
    public void seekFrame(int index) {
        if (index >= measureCount) {
            return;
        }
        rulerView.setCurrentValue(index, false, true);
    }

    /**
     * Shows the panel that matches the viewer. A null viewer leaves the panels unchanged.
     */
    public void updateMeasureLayout(BaseViewer viewer) {
        if (viewer == null) {
            return;
        }

        View show = measureChild1Layout;

        if (viewer instanceof  DualModeView) {
            DualModeView dualModeView = (DualModeView)viewer;
            BaseViewer sub = dualModeView.getSubViewer();
            // A dual view whose sub viewer is not a GeneralViewer is resolved through the sub
            // viewer, so a PW sub viewer gets the PW panel; a GeneralViewer sub viewer gets
            // child5.
            if (! (sub instanceof GeneralViewer)) {
                updateMeasureLayout(sub);
                return;
            }

            show = measureChild5Layout;
        } else if (viewer instanceof  ColorModeView) {
            show = measureChild4Layout;
        } else if (viewer instanceof PwView || viewer instanceof PwViewer) {
            // PW viewers get the flow panel when ConfigStore enables flow, and child3 otherwise.
            if (ConfigStore.getInstance(null).isFlowEnabled()) {
                show = pwFlowLayout;
            } else {
                show = measureChild3Layout;
            }
        } else {
            String currentProbeName = ProbeControl.getProbeName();
            ConfigStore configStore = ConfigStore.getInstance(null);

            String currentHardwareId = configStore.getHardwareId(currentProbeName);

            // Plain viewers choose by hardware id: "obstetric" gives child2, any "Canine" prefix
            // or "Others" gives the canine panel, and the exact species names give theirs. A null
            // or unknown id keeps child1.
            if (currentHardwareId != null) {
                if (currentHardwareId.equals("obstetric")) {
                    show = measureChild2Layout;
                } else if (currentHardwareId.startsWith("Canine")) {
                    show = canineLayout;
                } else if (currentHardwareId.equals("Feline")) {
                    show = felineLayout;
                } else if (currentHardwareId.equals("Bovine")) {
                    show = bovineLayout;
                } else if (currentHardwareId.equals("Equine")) {
                    show = equineLayout;
                } else if (currentHardwareId.equals("Ovine")) {
                    show = ovineLayout;
                } else if (currentHardwareId.equals("Others")) {
                    show = canineLayout;
                }
            }
        }

        showMeasureLayout(show);
    }

    /**
     * Hides all eleven panels and then shows the one given, so at most one panel is visible; null
     * leaves them all hidden.
     */
    public final void showMeasureLayout(View show) {
        measureChild1Layout.setVisibility(View.GONE);
        measureChild2Layout.setVisibility(View.GONE);
        measureChild3Layout.setVisibility(View.GONE);
        pwFlowLayout.setVisibility(View.GONE);
        measureChild4Layout.setVisibility(View.GONE);
        measureChild5Layout.setVisibility(View.GONE);
        felineLayout.setVisibility(View.GONE);
        canineLayout.setVisibility(View.GONE);
        bovineLayout.setVisibility(View.GONE);
        equineLayout.setVisibility(View.GONE);
        ovineLayout.setVisibility(View.GONE);

        if (show != null) {
            show.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every background result reaches the views through this handler. The no-argument Handler
     * constructor binds it to the looper of the thread that creates the fragment.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Set by the result cases to a thread that waits 2 seconds and then posts
            // MSG_HIDE_RESULT. It is started only after the switch finishes.
            Thread next = null;

            switch (msg.what) {

                // Re-enables the controls after video saving or playback. Video, play and the
                // ruler follow the same more-than-10-frames rule as onModeChanged, but the lock
                // state is not checked here.
                case MSG_ENABLE_CONTROLS:
                    saveImageLayout.setAlpha(1.0f);
                    saveImageLayout.setEnabled(true);
                    measureLayout.setAlpha(1.0f);
                    measureLayout.setEnabled(true);
                    annotateLayout.setAlpha(1.0f);
                    annotateLayout.setEnabled(true);
                    showDbLayout.setAlpha(1.0f);
                    showDbLayout.setEnabled(true);
                    dcmLayout.setAlpha(1.0f);
                    dcmLayout.setEnabled(true);
                    if (measureCount > 10) {
                        saveVideoLayout.setAlpha(1.0f);
                        saveVideoLayout.setEnabled(true);
                        playLayout.setAlpha(1.0f);
                        playLayout.setEnabled(true);
                        rulerView.setClickable(true);
                    }
                    break;

                // Closes the loading popup and shows a 200dp result popup with success and failure
                // counts, or a nothing-selected notice when the total is 0.
                case MSG_UPLOAD_DONE: {
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }

                    UploadResult uploadResult = (UploadResult)msg.obj;

                    popupView = View.inflate(context, R.layout.upload_success_view, null);
                    popupWindow = new PopupWindow(popupView, (int)(200 * MyApplication.getDipUnitPx()), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

                    ImageView imageView = popupView.findViewById(R.id.upload_success_img);
                    TextView textView = popupView.findViewById(R.id.upload_success_tx);

                    String text;
                    if (uploadResult.total == 0) {
                        imageView.setImageResource(R.drawable.ic_icon_failure);
                        text = context.getResources().getString(R.string.no_content_selected);
                    } else {
                        imageView.setImageResource(R.drawable.ic_tishi);
                        text = getResources().getString(R.string.success) + " " + uploadResult.success + " " +
                            getResources().getString(R.string.failure) + " " + uploadResult.failure;
                    }
                    textView.setText(text);

                    // The file list is reloaded with the current fields so files recorded as sent
                    // disappear. uploading is cleared only after that reload.
                    String sd = startDateEdit.getText().toString();
                    String i = idEdit.getText().toString();
                    String n = nameEdit.getText().toString();
                    String p = physicianEdit.getText().toString();
                    loadDcmFiles(sd, i, n, p);
                    uploading = false;

                    next = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message =new Message();
                            message.what = MSG_HIDE_RESULT;
                            handler.sendMessage(message);
                        }
                    };
                    break;
                }

                // Both workers post this on an unreachable host. The reachability is judged again
                // here with the same rule as in the workers.
                case MSG_PING_DONE: {
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }

                    NetworkTool.PingResult pingResult = (NetworkTool.PingResult) msg.obj;
                    boolean ok = (pingResult.exitCode == 0);
                    if (!ok) {
                        ok = !((pingResult.output.isEmpty()) ||
                                (pingResult.output.indexOf("100% packet loss") != -1));
                    }

                    popupView = View.inflate(context, R.layout.upload_success_view, null);
                    popupWindow = new PopupWindow(popupView, (int)(200 * MyApplication.getDipUnitPx()), LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

                    ImageView imageView = popupView.findViewById(R.id.upload_success_img);
                    TextView textView = popupView.findViewById(R.id.upload_success_tx);

                    if (ok) {
                        imageView.setImageResource(R.drawable.ic_success);
                        // On success the text after the last "---" in the ping output is shown,
                        // and the pinged address is saved under DicomSender.HOST_KEY.
                        String out = pingResult.output;
                        int end = out.lastIndexOf("---");
                        textView.setText(out.substring(end + 3, out.length()));
                        PrefsStore.getInstance(null).putString(DicomSender.HOST_KEY, pingResult.address);
                    } else {
                        imageView.setImageResource(R.drawable.ic_icon_failure);
                        textView.setText(context.getResources().getString(R.string.ping_failure) + " " + pingResult.address);
                    }

                    // busy is cleared here as well as in the workers, so the upload button is free
                    // again once the ping result is shown.
                    busy = false;
                    next = new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Message message =new Message();
                            message.what = MSG_HIDE_RESULT;
                            handler.sendMessage(message);
                        }
                    };
                    break;
                }

                // Closes only the popup currently held in popupWindow, which a later result may
                // already have replaced.
                case MSG_HIDE_RESULT: {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    break;
                }

                // Sent once for each worklist result, so the first result already dismisses the
                // loading popup. The append posted by WorkListCallback runs before this refresh
                // because it is queued ahead of it.
                case MSG_LIST_REFRESH:
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }

                    workListAdapter.notifyDataSetChanged();
                    break;

                case MSG_DISMISS_LOADING:
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    break;

                // The text is the exception message that WorkListCallback.onError puts in msg.obj.
                case MSG_SHOW_ERROR:
                    if (loadingPopup != null) {
                        loadingPopup.dismiss();
                        loadingPopup = null;
                    }
                    String errorMsg = (String) msg.obj;
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }

            if (next != null) {
                next.start();
            }
        }
    };

    /**
     * Shows a worklist entry's fields in a popup the size of dcmView, so the DICOM popup must have
     * been opened at least once. Its use button hands the patient data to the host and closes both
     * popups.
     */
    public final void showWorkListDetail(WorkListItem item) {

        View childView = View.inflate(context, R.layout.work_list_item_view, null);
        final PopupWindow detailWindow = new PopupWindow(childView, dcmView.getWidth(), dcmView.getHeight(), true);
        detailWindow.showAtLocation(saveImageLayout, Gravity.CENTER, 0, 0);

        childView.findViewById(R.id.work_list_item_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailWindow.dismiss();
            }
        });

        View useView = childView.findViewById(R.id.work_list_item_view_use);
        useView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Patient fields are read from the top-level dataset; the modality comes from the
                // first scheduled step, so the step sequence must have at least one item.
                Attributes ds1 = item.attributes;
                String name  = ds1.getString(Tag.PatientName);
                String sex = ds1.getString(Tag.PatientSex);
                String patientId = ds1.getString(Tag.PatientID);
                String birth = ds1.getString(Tag.PatientBirthDate);

                Sequence ds2 = ds1.getSequence(Tag.ScheduledProcedureStepSequence);
                Attributes ds = ds2.get(0);

                String accessionNumber = ds1.getString(Tag.AccessionNumber);
                String referringPhysician = ds1.getString(Tag.ReferringPhysicianName);
                String modality = ds.getString(Tag.Modality);

                DateFormat format = new SimpleDateFormat("yyyyMMdd");
                Date birthDate = new Date();
                try {
                    // Birth dates are read as yyyyMMdd. Without one, or if parsing fails, the birth
                    // date stays the current time.
                    if (birth != null) {
                        birthDate = format.parse(birth);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                PatientInfo patientInfo = new PatientInfo();
                patientInfo.setName(name);
                patientInfo.setPatientId(patientId);
                // Any sex value starting with "M" maps to 1 and everything else, an empty one too,
                // to 0.
                if (sex != null && sex.startsWith("M")) {
                    patientInfo.setSex(1);
                } else {
                    patientInfo.setSex(0);
                }
                patientInfo.setBirth(birthDate);
                patientInfo.setPhysicianName(referringPhysician);

                patientInfo.setAccessionNumber(accessionNumber);
                patientInfo.setModality(modality);

                // The host receives the filled PatientInfo before the detail popup and the DICOM
                // popup are dismissed.
                listener.onSaveWorkList(patientInfo);
                detailWindow.dismiss();
                if (dcmPopup != null) {
                    dcmPopup.dismiss();
                    dcmPopup = null;
                }
            }
        });

        LinearLayout layout = childView.findViewById(R.id.item_lay);
        Attributes ds = item.attributes;
        // Patient rows come first, then a blank row and a heading row that separate them from the
        // first scheduled step's fields.
        layout.addView(createInfoRow("AccessNumber", ds.getString(Tag.AccessionNumber)));
        layout.addView(createInfoRow("PatientName", ds.getString(Tag.PatientName)));
        layout.addView(createInfoRow("PatientID", ds.getString(Tag.PatientID)));
        layout.addView(createInfoRow("BirthDate", ds.getString(Tag.PatientBirthDate)));
        layout.addView(createInfoRow("Sex", ds.getString(Tag.PatientSex)));
        layout.addView(createInfoRow("RequestingPhysician", ds.getString(Tag.RequestingPhysician)));
        layout.addView(createInfoRow("MedicalAlerts", ds.getString(Tag.MedicalAlerts)));
        layout.addView(createInfoRow("Allergies", ds.getString(Tag.Allergies)));
        layout.addView(createInfoRow("", ""));
        layout.addView(createInfoRow("Scheduled Procedure", ""));

        Sequence sequence = ds.getSequence(Tag.ScheduledProcedureStepSequence);
        Attributes ons = sequence.get(0);
        layout.addView(createInfoRow("Modality", ons.getString(Tag.Modality)));
        layout.addView(createInfoRow("PerformingPhysicianName", ons.getString(Tag.ScheduledPerformingPhysicianName)));
        layout.addView(createInfoRow("StepStartDate", ons.getString(Tag.ScheduledProcedureStepStartDate)));
        layout.addView(createInfoRow("StepStartTime", ons.getString(Tag.ScheduledProcedureStepStartTime)));
        layout.addView(createInfoRow("StepDescription", ons.getString(Tag.ScheduledProcedureStepDescription)));
        layout.addView(createInfoRow("StepID", ons.getString(Tag.ScheduledProcedureStepID)));
        layout.addView(createInfoRow("StationName", ons.getString(Tag.ScheduledStationName)));
    }

    /**
     * Inflates one label and value row; a null label or value leaves that TextView with its layout
     * text.
     */
    public final View createInfoRow(String label, String value) {
        View view = View.inflate(context, R.layout.work_list_item, null);
        TextView labelView = view.findViewById(R.id.tx1);
        if (label != null) {
            labelView.setText(label);
        }
        TextView valueView = view.findViewById(R.id.tx2);
        if (value != null) {
            valueView.setText(value);
        }
        return view;
    }


    /**
     * Set by setListener and called without a null check from onClick and the worklist detail.
     */
    public FreezeListener listener;
    /**
     * The shared instance handed out by getInstance and reset by clearInstance.
     */
    public static FreezeFragment instance;
    /**
     * The toolbar layouts are static so the static enable and disable methods can reach them. They
     * stay null until onCreateView binds them.
     */
    public static LinearLayout measureLayout;
    public static LinearLayout annotateLayout;
    public static LinearLayout playLayout;
    public static LinearLayout saveImageLayout;
    public static LinearLayout saveVideoLayout;
    public static LinearLayout showDbLayout;
    public static LinearLayout dcmLayout;
    public static RulerView rulerView;
    /**
     * Measurement panels, of which showMeasureLayout keeps at most one visible.
     */
    public LinearLayout measureChild1Layout;
    public LinearLayout measureChild2Layout;
    public LinearLayout measureChild3Layout;
    public LinearLayout pwFlowLayout;
    public LinearLayout measureChild4Layout;
    public LinearLayout measureChild5Layout;
    public LinearLayout felineLayout;
    public LinearLayout canineLayout;
    public LinearLayout bovineLayout;
    public LinearLayout equineLayout;
    public LinearLayout ovineLayout;
    public LinearLayout endDateLayout;
    public FrameLayout measureFrame;
    public TextView length1Text;
    public TextView length2Text;
    public TextView angle1Text;
    public TextView angle2Text;
    public TextView area1Text;
    public TextView area2Text;
    public TextView trace1Text;
    public TextView trace2Text;
    public TextView depth1Text;
    public TextView depth2Text;
    public TextView clear1Text;
    public TextView clear2Text;
    public TextView doubleLengthText;
    public TextView doubleClearText;
    public TextView crlText;
    public TextView bpdText;
    public TextView gsText;
    public TextView gsdText;
    public TextView flText;
    public TextView hcText;
    public TextView acText;
    public TextView pwTameanText;
    public TextView pwDiamText;
    public TextView pwSpeedText;
    public TextView pwTimeText;
    public TextView pwHeartText;
    public TextView pwSdText;
    public TextView pwVtiText;
    public TextView pwDepthText;
    public TextView pwClearText;
    public TextView bmHeartText;
    public TextView bmTimeText;
    public TextView bmDepthText;
    public TextView bmLvidText;
    public TextView bmClearText;
    public TextView felineBdText;
    public TextView felineHdText;
    public TextView felineLengthText;
    public TextView felineAngleText;
    public TextView felineAreaText;
    public TextView felineTraceText;
    public TextView felineDepthText;
    public TextView felineClearText;
    public TextView canineBdText;
    public TextView canineCrlText;
    public TextView canineGsdText;
    public TextView canineHdText;
    public TextView canineLengthText;
    public TextView canineAngleText;
    public TextView canineAreaText;
    public TextView canineTraceText;
    public TextView canineDepthText;
    public TextView canineClearText;
    public TextView bovineCrlText;
    public TextView bovineHdText;
    public TextView bovineTdText;
    public TextView bovineLengthText;
    public TextView bovineAngleText;
    public TextView bovineAreaText;
    public TextView bovineTraceText;
    public TextView bovineDepthText;
    public TextView bovineClearText;
    public TextView equineGsdHText;
    public TextView equineGsdVText;
    public TextView equineLengthText;
    public TextView equineAngleText;
    public TextView equineAreaText;
    public TextView equineTraceText;
    public TextView equineDepthText;
    public TextView equineClearText;
    public TextView ovineBpdText;
    public TextView ovineCrlText;
    public TextView ovineLengthText;
    public TextView ovineAngleText;
    public TextView ovineAreaText;
    public TextView ovineTraceText;
    public TextView ovineDepthText;
    public TextView ovineClearText;
    /**
     * Views of the DICOM popup, rebuilt each time it opens. showWorkListDetail sizes its popup
     * from dcmView.
     */
    public View dcmView;
    public PopupWindow dcmPopup;
    public EditText nameEdit;
    public EditText idEdit;
    public EditText startDateEdit;
    public EditText endDateEdit;
    public EditText physicianEdit;
    public ImageView reverseImage;
    public TextView dateLabel;
    public TextView startDateLabel;
    public USButton angleButton;
    /**
     * Decides which AppHelper value set the dismissal saves and how a list tap behaves.
     */
    public boolean workListMode = true;
    /**
     * Toggled by the measure button; onModeChanged uses it to choose between refreshing the panel
     * and hiding all of them.
     */
    public boolean measureExpanded = false;
    /**
     * Number of frames. Values above 10 enable video, play and the ruler, and the ruler also uses
     * it as its range bound.
     */
    public int measureCount = 1;
    /**
     * Counters written by the upload worker and turned into the UploadResult at the end of the
     * upload.
     */
    public int sentCount = 0;
    public int successCount = 0;
    /**
     * True while a background ping runs, for an upload from the tap on; uploads are refused until
     * it clears.
     */
    public boolean busy = false;
    /**
     * Set after a successful upload ping and cleared in MSG_UPLOAD_DONE; while set, new uploads
     * are refused.
     */
    public boolean uploading = false;
    /**
     * Loading popup shared by the worklist query and the upload. The result, refresh, error and
     * dismiss paths all close it.
     */
    public PopupWindow loadingPopup;
    public View loadingView;
    public Context context;
    /**
     * Result popup from the last ping or upload, closed by MSG_HIDE_RESULT.
     */
    public PopupWindow popupWindow;
    public View popupView;
    public ListAdapter<DcmFileItem> dcmAdapter;
    public ListAdapter<WorkListItem> workListAdapter;
    /**
     * Backs dcmAdapter. loadDcmFiles rebuilds it, and the upload worker reads a copy of it.
     */
    public List<DcmFileItem> dcmFiles = new ArrayList<>();
    /**
     * Message codes dispatched by the handler.
     */
    public static final int MSG_ENABLE_CONTROLS = 10001;
    public static final int MSG_UPLOAD_DONE = 10010;
    public static final int MSG_PING_DONE = 10011;
    public static final int MSG_HIDE_RESULT = 10012;
    public static final int MSG_UNUSED = 10013;
    public static final int MSG_LIST_REFRESH = 10014;
    public static final int MSG_DISMISS_LOADING = 10015;
    public static final int MSG_SHOW_ERROR = 10016;
    /**
     * Backs workListAdapter. Items are appended on the UI thread by WorkListCallback, and the
     * request button and tab switches clear it or reset its selection.
     */
    public List<WorkListItem> workListItems = new ArrayList<>();
    /**
     * Time and row of the last worklist toggle, used to detect a second tap within 500 ms.
     */
    public long lastClickTime;
    public int lastIndex;
    public LinearLayout angleLayout;

    /**
     * Lists .dcm files from the app's Pictures folder followed by those in its ".dcm" folder, and
     * drops every name recorded in SentRecordStore. It needs dcmAdapter, so the DICOM popup must
     * have been opened first.
     */
    public final void loadDcmFiles(String s, String i, String n, String p) {
        File files1 = new File(getContext().getExternalFilesDir(null), ".dcm");
        File files2 = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        List<String> lists1 = AppHelper.listFilesWithSuffix(files1, ".dcm");
        List<String> lists2 = AppHelper.listFilesWithSuffix(files2, ".dcm");
        lists2.addAll(lists1);

        List<String> sent = SentRecordStore.getInstance(null).getSentNames();

        dcmFiles.clear();
        for (int i2 = 0; i2 < lists2.size(); ++i2) {
            String a = lists2.get(i2);
            String name = a.substring(a.lastIndexOf("/") + 1);
            if (sent.contains(name)) {
                continue;
            }
            // Only names that split into exactly four '_' parts are filtered, each non-empty
            // filter having to be a prefix of its part. For example, with the ID filter "12",
            // "x_123_y_z.dcm" is kept, "x_45_y_z.dcm" is dropped and "scan.dcm" is always kept.
            String[] f = name.split("_");

            // only names of the form date_id_name_physician are filtered
            if (f != null && f.length == 4) {
                if ((! s.isEmpty() && ! f[0].startsWith(s)) ) {
                    continue;
                }
                if ((! i.isEmpty() && ! f[1].startsWith(i)) ) {
                    continue;
                }
                if ((! n.isEmpty() && ! f[2].startsWith(n)) ) {
                    continue;
                }
                if ((! p.isEmpty() && ! f[3].startsWith(p)) ) {
                    continue;
                }
            }

            DcmFileItem dcmFileItem = new DcmFileItem();
            dcmFileItem.path = a;
            dcmFileItem.selected = false;
            dcmFiles.add(dcmFileItem);
        }

        dcmAdapter.notifyDataSetChanged();

    }

    /**
     * Dims every control while a video is saved or played; requestEnableControls restores them
     * through the handler.
     */
    private void disableControls() {
                    saveImageLayout.setAlpha(0.5f);
                    saveImageLayout.setEnabled(false);
                    saveVideoLayout.setAlpha(0.5f);
                    saveVideoLayout.setEnabled(false);
                    measureLayout.setAlpha(0.5f);
                    measureLayout.setEnabled(false);
                    annotateLayout.setAlpha(0.5f);
                    annotateLayout.setEnabled(false);
                    playLayout.setAlpha(0.5f);
                    playLayout.setEnabled(false);
                    showDbLayout.setAlpha(0.5f);
                    showDbLayout.setEnabled(false);
                    dcmLayout.setAlpha(0.5f);
                    dcmLayout.setEnabled(false);
                    rulerView.setClickable(false);
    }

    /**
     * Receives worklist query results. Each result is appended to workListItems, and the append,
     * the list refresh and the error toast go through the handler rather than touching the list
     * or views directly.
     */
    public class WorkListCallback implements WorkListListener {
        /**
         * Holds no state; it reads the fragment's handler and list.
         */
        public WorkListCallback() {
        }

        @Override
        public void onResult(Attributes ds) {
            if (ds != null) {
                WorkListItem item = new WorkListItem();
                item.selected = false;
                item.attributes = ds;
                // A null result adds nothing but still triggers the refresh that dismisses the
                // loading popup. The item is added on the UI thread, which reads the list, ahead
                // of the refresh message below.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        workListItems.add(item);
                    }
                });
            }

            // Sent even for a null result, so the loading popup is dismissed even when nothing was
            // appended.
            Message msg = handler.obtainMessage();
            msg.what = MSG_LIST_REFRESH;
            handler.sendMessage(msg);
        }

        /**
         * Reports a failed query as a toast through MSG_SHOW_ERROR, which also closes the loading
         * popup.
         */
        @Override
        public void onError(Exception ex) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_SHOW_ERROR;
            msg.obj = ex.getLocalizedMessage();
            handler.sendMessage(msg);
        }
    }
}
