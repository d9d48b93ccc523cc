/*
 * Builds and drives the B-mode control panel: onCreateView inflates the layout, sets this one
 * fragment as listener for every tappable view and all eight gain sliders, and fills the dynamic
 * range picker. A tap in onClick changes a setting through the static ProbeControl and updates the
 * matching label. It then redraws the current BaseViewer unless BaseViewer.skipUpdate is set.
 * onModeChanged reloads every label from ProbeControl, and onJsonReceived applies values from a
 * JSON message; both also decide whether the B-line row shows, and onModeChanged does the same for
 * the biopsy row. Gain values reach ProbeControl only through onProgressChanged, so any
 * setProgress call made in code also sends that gain. One shared instance comes from getInstance,
 * and every view field stays null until onCreateView has run.
 */
package com.mimero.pvus_android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.ColorModeView;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.USImageSurfaceView;

import app.colorview.Acoustics;
import config.ConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object handles both callback kinds: clicks for all tappable rows and texts, and seek bar
 * changes for all eight gain bars, so each callback tells its source apart by view id.
 */
public class BModeFragment extends MainTabFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Shared instance returned by getInstance; resetInstance sets it back to null so the next
     * getInstance call builds a fresh fragment.
     */
    public static BModeFragment instance = null;

    public LinearLayout drLayout;
    public LinearLayout hLayout;
    public LinearLayout enhanceLayout;
    public LinearLayout focusLayout;
    public LinearLayout compoundLayout;
    public LinearLayout bLineLayout;
    public LinearLayout tgcLayout;
    public LinearLayout biopsyLayout;

    public ImageView depthAddImage;
    public ImageView depthMinusImage;

    public PickerView drPicker;
    public TextView hValueText;
    public TextView h10Text;
    public TextView enhanceValue;
    public TextView focusValue;
    public TextView compoundValue;
    public TextView bLineValue;

    public ImageView tgcImage;
    public LinearLayout tgcGainLayout;
    public SeekBar vgainBar1;
    public SeekBar vgainBar2;
    public SeekBar vgainBar3;
    public SeekBar vgainBar4;
    public SeekBar vgainBar5;
    public SeekBar vgainBar6;
    public SeekBar vgainBar7;
    public SeekBar vgainBar8;
    public Button vgainResetButton;

    public ImageView biopsyImage;
    public LinearLayout biopsyLayoutPanel;
    public TextView biopsyInText;
    public TextView biopsyOutText;
    public TextView biopsyClearText;

    public TextView flipLrText;
    public TextView flipUbText;

    /**
     * Holds the same eight bars as vgainBar1 to vgainBar8 in that order, so index i is gain
     * channel i in onProgressChanged and key ENH_VGAIN_i in onJsonReceived.
     */
    public final SeekBar[] vgainBars = new SeekBar[8];
    /**
     * Open state of the gain slider panel and the biopsy panel; onClick flips these, and
     * onModeChanged applies them to the panels again, so the state lives in these fields rather
     * than in the views.
     */
    public boolean tgcExpanded = false;
    public boolean biopsyExpanded = false;

    /**
     * Creates the fragment lazily on first call; synchronized so two threads calling at once
     * cannot both see null and each build a fragment.
     */
    public static synchronized BModeFragment getInstance() {
        if (instance == null) instance = new BModeFragment();
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view field is assigned only in this method, so any other method that touches them
        // needs onCreateView to have run first.
        View view = inflater.inflate(R.layout.fragment_b_button, container, false);
        drLayout = (LinearLayout) view.findViewById(R.id.b_fragment_dr);
        drLayout.setOnClickListener(this);
        hLayout = (LinearLayout) view.findViewById(R.id.b_fragment_h);
        hLayout.setOnClickListener(this);
        enhanceLayout = (LinearLayout) view.findViewById(R.id.b_fragment_enh);
        enhanceLayout.setOnClickListener(this);
        focusLayout = (LinearLayout) view.findViewById(R.id.b_fragment_focus);
        focusLayout.setOnClickListener(this);
        compoundLayout = (LinearLayout) view.findViewById(R.id.b_fragment_compound);
        compoundLayout.setOnClickListener(this);
        bLineLayout = (LinearLayout) view.findViewById(R.id.b_fragment_b_line);
        bLineLayout.setOnClickListener(this);
        tgcLayout = (LinearLayout) view.findViewById(R.id.b_fragment_tgc);
        tgcLayout.setOnClickListener(this);

        biopsyLayout = (LinearLayout) view.findViewById(R.id.b_fragment_biopsy);
        biopsyLayout.setOnClickListener(this);

        depthAddImage = (ImageView) view.findViewById(R.id.b_fragment_depth_add);
        depthAddImage.setOnClickListener(this);
        depthMinusImage = (ImageView) view.findViewById(R.id.b_fragment_depth_minus);
        depthMinusImage.setOnClickListener(this);

        drPicker = (PickerView) view.findViewById(R.id.b_fragment_dr_pick);
        // The loop yields eight entries, the strings 40, 50, 60 up to 110, in steps of 10.
        List<String> drValues = new ArrayList<>();
        for (int i = 40; i <= 110; i += 10) {
            drValues.add(i + "");
        }
        drPicker.setData(drValues);
        drPicker.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(String text, int no) {
                // The picker passes back the chosen label, which is parsed straight to the integer
                // handed to ProbeControl, e.g. label 70 sets dynamic range 70.
                ProbeControl.setDr(Integer.parseInt(text));
                return;
            }
        });

        hValueText = (TextView) view.findViewById(R.id.b_fragment_h_value);
        h10Text = (TextView) view.findViewById(R.id.b_fragment_h_10);
        enhanceValue = (TextView) view.findViewById(R.id.b_fragment_enh_value);
        focusValue = (TextView) view.findViewById(R.id.b_fragment_focus_value);
        compoundValue = (TextView) view.findViewById(R.id.b_fragment_compound_value);
        bLineValue = (TextView) view.findViewById(R.id.b_fragment_b_line_value);

        tgcImage = (ImageView) view.findViewById(R.id.b_fragment_tgc_image);
        tgcGainLayout = (LinearLayout) view.findViewById(R.id.b_fragment_vgain_lay);
        biopsyLayoutPanel = (LinearLayout) view.findViewById(R.id.b_fragment_biopsy_lay);

        vgainBar1 = (SeekBar) view.findViewById(R.id.b_fragment_vgain1);
        vgainBar1.setOnSeekBarChangeListener(this);
        vgainBar2 = (SeekBar) view.findViewById(R.id.b_fragment_vgain2);
        vgainBar2.setOnSeekBarChangeListener(this);
        vgainBar3 = (SeekBar) view.findViewById(R.id.b_fragment_vgain3);
        vgainBar3.setOnSeekBarChangeListener(this);
        vgainBar4 = (SeekBar) view.findViewById(R.id.b_fragment_vgain4);
        vgainBar4.setOnSeekBarChangeListener(this);
        vgainBar5 = (SeekBar) view.findViewById(R.id.b_fragment_vgain5);
        vgainBar5.setOnSeekBarChangeListener(this);
        vgainBar6 = (SeekBar) view.findViewById(R.id.b_fragment_vgain6);
        vgainBar6.setOnSeekBarChangeListener(this);
        vgainBar7 = (SeekBar) view.findViewById(R.id.b_fragment_vgain7);
        vgainBar7.setOnSeekBarChangeListener(this);
        vgainBar8 = (SeekBar) view.findViewById(R.id.b_fragment_vgain8);
        vgainBar8.setOnSeekBarChangeListener(this);
        // Filled after the individual fields so code can loop over the bars by channel index.
        vgainBars[0] = vgainBar1;
        vgainBars[1] = vgainBar2;
        vgainBars[2] = vgainBar3;
        vgainBars[3] = vgainBar4;
        vgainBars[4] = vgainBar5;
        vgainBars[5] = vgainBar6;
        vgainBars[6] = vgainBar7;
        vgainBars[7] = vgainBar8;
        vgainResetButton = (Button) view.findViewById(R.id.b_fragment_vgain_reset);
        vgainResetButton.setOnClickListener(this);

        biopsyImage = (ImageView) view.findViewById(R.id.b_fragment_biopsy_image);

        biopsyInText = (TextView) view.findViewById(R.id.b_fragment_biopsy_in);
        biopsyInText.setOnClickListener(this);
        biopsyOutText = (TextView) view.findViewById(R.id.b_fragment_biopsy_out);
        biopsyOutText.setOnClickListener(this);
        biopsyClearText = (TextView) view.findViewById(R.id.b_fragment_biopsy_clear);
        biopsyClearText.setOnClickListener(this);

        flipLrText = (TextView) view.findViewById(R.id.b_fragment_flip_lr);
        flipLrText.setOnClickListener(this);

        flipUbText = (TextView) view.findViewById(R.id.b_fragment_flip_ub);
        flipUbText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onModeChanged(boolean isDualMode) {
        // With no probe connected only the six setting rows below are set to half alpha and
        // disabled, and no values are read; the depth buttons, B-line and biopsy rows are not
        // touched here.
        if (!ProbeControl.isConnected()) {
            drLayout.setAlpha(0.5f);
            drLayout.setEnabled(false);
            hLayout.setAlpha(0.5f);
            hLayout.setEnabled(false);
            enhanceLayout.setAlpha(0.5f);
            enhanceLayout.setEnabled(false);
            focusLayout.setAlpha(0.5f);
            focusLayout.setEnabled(false);
            compoundLayout.setAlpha(0.5f);
            compoundLayout.setEnabled(false);
            tgcLayout.setAlpha(0.5f);
            tgcLayout.setEnabled(false);
        } else {
            // Connected: restore full alpha and enable the six rows, then reload each label from
            // ProbeControl so the panel matches the probe state.
            drLayout.setAlpha(1.0f);
            drLayout.setEnabled(true);
            hLayout.setAlpha(1.0f);
            hLayout.setEnabled(true);
            enhanceLayout.setAlpha(1.0f);
            enhanceLayout.setEnabled(true);
            focusLayout.setAlpha(1.0f);
            focusLayout.setEnabled(true);
            compoundLayout.setAlpha(1.0f);
            compoundLayout.setEnabled(true);
            tgcLayout.setAlpha(1.0f);
            tgcLayout.setEnabled(true);
            int drValue = ProbeControl.getDrValue();
            drPicker.setSelected(drValue);
            String frequency = ProbeControl.getFrequency();
            // Both labels come from the same frequency string, passed to
            // Acoustics.getFrequencyText once with false and once with true.
            hValueText.setText(Acoustics.getFrequencyText(frequency, false) + " MHz");
            h10Text.setText(Acoustics.getFrequencyText(frequency, true) + " MHz");
            // The stroke outline marks the active label: the second one when harmonic is on, the
            // first one otherwise. onJsonReceived and onClick use the same rule.
            if (ProbeControl.isHarmonic()) {
                hValueText.setBackground(null);
                h10Text.setBackgroundResource(R.drawable.bg_shape_black_stroke);
            } else {
                hValueText.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                h10Text.setBackground(null);
            }
            enhanceValue.setText(ProbeControl.getEnhanceValue() + "");
            focusValue.setText(ProbeControl.getFocusValue() + "");

            // Compound shows on with a stroke outline or off with a filled black background, the
            // same pair onClick uses.
            if (ProbeControl.isCompound()) {
                compoundValue.setText(getResources().getString(R.string.switch_on) + "");
                compoundValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
            } else {
                compoundValue.setText(getResources().getString(R.string.switch_off) + "");
                compoundValue.setBackgroundResource(R.drawable.bg_shape_black);
            }


            // Each setProgress here fires onProgressChanged when the value differs, which sends
            // that gain back to ProbeControl for the same channel; a bar already at the value
            // fires nothing.
            int gain1 = ProbeControl.getVgain(0);
            vgainBar1.setProgress(gain1);

            int gain2 = ProbeControl.getVgain(1);
            vgainBar2.setProgress(gain2);
            int gain3 = ProbeControl.getVgain(2);
            vgainBar3.setProgress(gain3);
            int gain4 = ProbeControl.getVgain(3);
            vgainBar4.setProgress(gain4);
            int gain5 = ProbeControl.getVgain(4);
            vgainBar5.setProgress(gain5);
            int gain6 = ProbeControl.getVgain(5);
            vgainBar6.setProgress(gain6);
            int gain7 = ProbeControl.getVgain(6);
            vgainBar7.setProgress(gain7);
            int gain8 = ProbeControl.getVgain(7);
            vgainBar8.setProgress(gain8);
        }

        // Panel state is reapplied from the fields on every mode change, whether or not the probe
        // is connected.
        if (tgcExpanded) {
            tgcGainLayout.setVisibility(View.VISIBLE);
        } else {
            tgcGainLayout.setVisibility(View.GONE);
        }

        if (biopsyExpanded) {
            biopsyLayoutPanel.setVisibility(View.VISIBLE);
        } else {
            biopsyLayoutPanel.setVisibility(View.GONE);
        }

        // The biopsy row is hidden while the current viewer is a ColorModeView, or a DualModeView
        // whose sub viewer is one; for any other viewer it is shown.
        if(BaseViewer.getCurrent() instanceof ColorModeView
                || (BaseViewer.getCurrent() instanceof DualModeView && ((DualModeView)BaseViewer.getCurrent()).getSubViewer() instanceof ColorModeView)){
            biopsyLayout.setVisibility(View.GONE);
        }
        else{
            biopsyLayout.setVisibility(View.VISIBLE);
        }

        // The B-line row appears only when the scan type configured for the current frequency is
        // lung; a null scan type hides it like any other value.
        String curProbScanType = ConfigStore.getInstance(null).getScanType(ProbeControl.getFrequency());
        if (curProbScanType != null && curProbScanType.equals("lung")) {
            bLineLayout.setVisibility(View.VISIBLE);
            if (USImageSurfaceView.isBLineEnabled()) {
                bLineValue.setText(getResources().getString(R.string.switch_on) + "");
            } else {
                bLineValue.setText(getResources().getString(R.string.switch_off) + "");
            }
        } else {
            bLineLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onJsonReceived(JSONObject jsonObject) {
        // A null message changes nothing.
        if (jsonObject == null) {
            return;
        }
        // Each key is read in its own try block, so a missing or mistyped key only skips that
        // field and the remaining keys still apply.
        try {
            // dr is read as a string, so the String overload of setSelected is used here, unlike
            // the int overload in onModeChanged.
            String drValue = jsonObject.getString("dr");
            drPicker.setSelected(drValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            int i = jsonObject.getInt("harmonic");
            // Only the value 1 selects the harmonic highlight; 0 or any other integer selects the
            // first label.
            if (i == 1) {
                hValueText.setBackground(null);
                h10Text.setBackgroundResource(R.drawable.bg_shape_black_stroke);
            } else {
                hValueText.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                h10Text.setBackground(null);
            }
            // Frequency text comes from ProbeControl, not from the message, and is refreshed only
            // when the harmonic key was read.
            String frequency = ProbeControl.getFrequency();
            hValueText.setText(Acoustics.getFrequencyText(frequency, false) + " MHz");
            h10Text.setText(Acoustics.getFrequencyText(frequency, true) + " MHz");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Enhance and focus are shown as received and are not passed to ProbeControl.
            String enhanceValue = jsonObject.getString("enhance");
            this.enhanceValue.setText(enhanceValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String focusValue = jsonObject.getString("focus");
            this.focusValue.setText(focusValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The B-line row is checked again on every message, with the same lung rule as
        // onModeChanged.
        String currTrnasmitFreq = ProbeControl.getFrequency();
        // Mended: getScanType is null for an unknown frequency; compared as onModeChanged does.
        if ("lung".equals(ConfigStore.getInstance(null).getScanType(currTrnasmitFreq))) {
            bLineLayout.setVisibility(View.VISIBLE);
            if (USImageSurfaceView.isBLineEnabled()) {
                bLineValue.setText(getResources().getString(R.string.switch_on) + "");
            } else {
                bLineValue.setText(getResources().getString(R.string.switch_off) + "");
            }
        } else {
            bLineLayout.setVisibility(View.GONE);
        }

        // Keys ENH_VGAIN_0 to ENH_VGAIN_7 map to vgainBars by index; isNull is true for a key that
        // is absent or holds JSON null, so either case leaves that bar unchanged.
        for (int i = 0; i < 8; i++) {
            try {
                if (jsonObject.isNull("ENH_VGAIN_" + i)) {
                    continue;
                }

                String gain = jsonObject.getString("ENH_VGAIN_" + i);
                int k = Integer.parseInt(gain);
                // setProgress triggers onProgressChanged, which forwards the value to
                // ProbeControl.A received gain is therefore also pushed to the probe.
                vgainBars[i].setProgress(k);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears only the shared reference; this object stays usable, but getInstance will build a new
     * fragment on its next call.
     */
    public void resetInstance() {
        instance = null;
    }


    /**
     * Message code that messageHandler acts on.
     */
    public static final int MSG_SET_CONTROLS_VISIBLE = 10001;

    public void updateBiopsyVisibility(boolean bopsyReady, boolean isVisible){
        // drLayout is null before onCreateView, and biopsyLayout then is too, so nothing is
        // changed in that case.
        if (drLayout == null) {
            return;
        }
        // the second flag hides the biopsy controls when set
        if (isVisible){
            biopsyLayout.setVisibility(View.GONE);
        }
        else{
            biopsyLayout.setVisibility(View.VISIBLE);
        }
    }
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case  MSG_SET_CONTROLS_VISIBLE :
                    {
                        int visibility = ProbeControl.isPanelVisible() ? View.VISIBLE : View.GONE;
                        compoundLayout.setVisibility(visibility);
                        break;
                    }
            }
        }
    };


    /**
     * Only delegates; the view fields are not cleared, so they keep pointing at the old views
     * until the next onCreateView replaces them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Set by the probe setting branches when BaseViewer.skipUpdate is on, so the viewer redraw
        // at the end is skipped.
        boolean needSkipRefresh = false;
        // Each tap moves the depth index by exactly one, up or down, and the new index goes
        // straight to ProbeControl with no range check made here.
        if (view.getId() == R.id.b_fragment_depth_add) {
            int depth = ProbeControl.getDepthIndex();
            depth += 1;
            ProbeControl.setDepthIndex(depth);
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_depth_minus) {
            int depth = ProbeControl.getDepthIndex();
            depth -= 1;
            ProbeControl.setDepthIndex(depth);
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_dr) {
            // Each tap adds 10 to the dynamic range, e.g. 60 becomes 70. The picker is then set
            // from ProbeControl.getDrValue rather than from dr, so it shows whatever ProbeControl
            // reports after the set.
            int dr = ProbeControl.getDrValue();
            dr += 10;
            ProbeControl.setDr(dr);
            drPicker.setSelected(ProbeControl.getDrValue());
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_focus) {
            // Focus goes up by one per tap, and the label is read back from ProbeControl after the
            // set rather than taken from focus.
            int focus = ProbeControl.getFocusValue();
            focus += 1;
            ProbeControl.setFocus(focus);
            focusValue.setText(ProbeControl.getFocusValue() + "");
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_h) {
            // Harmonic is toggled, then read back from ProbeControl, so the outline follows the
            // state ProbeControl reports.
            ProbeControl.setHarmonic(!ProbeControl.isHarmonic());
            if (ProbeControl.isHarmonic()) {
                hValueText.setBackground(null);
                h10Text.setBackgroundResource(R.drawable.bg_shape_black_stroke);
            } else {
                hValueText.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                h10Text.setBackground(null);
            }
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_compound) {
            // Compound is toggled the same way, with its label and background read back from
            // ProbeControl.
            ProbeControl.setCompound(!ProbeControl.isCompound());
            if (ProbeControl.isCompound()) {
                compoundValue.setText(getResources().getString(R.string.switch_on) + "");
                compoundValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
            } else {
                compoundValue.setText(getResources().getString(R.string.switch_off) + "");
                compoundValue.setBackgroundResource(R.drawable.bg_shape_black);
            }
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_b_line) {
            // B-line is a flag on USImageSurfaceView rather than a probe setting, so this branch
            // returns without the viewer refresh.
            USImageSurfaceView.setEnableBLine(!USImageSurfaceView.isBLineEnabled());
            if (USImageSurfaceView.isBLineEnabled()) {
                bLineValue.setText(getResources().getString(R.string.switch_on) + "");
            } else {
                bLineValue.setText(getResources().getString(R.string.switch_off) + "");
            }
            return;
        } else if (view.getId() == R.id.b_fragment_enh) {
            // Enhance goes up by one per tap, with the label read back from ProbeControl.
            ProbeControl.setEnhance(ProbeControl.getEnhanceValue() + 1);
            enhanceValue.setText(ProbeControl.getEnhanceValue() + "");
            if (BaseViewer.skipUpdate) {
                needSkipRefresh = true;
            }
        } else if (view.getId() == R.id.b_fragment_tgc) {
            // Opening or closing the panel only swaps its visibility and the arrow drawable; the
            // flag is flipped afterwards, and the return skips the refresh.
            if (tgcExpanded) {
                tgcGainLayout.setVisibility(View.GONE);
                tgcImage.setBackgroundResource(R.drawable.xiala);
            } else {
                tgcGainLayout.setVisibility(View.VISIBLE);
                tgcImage.setBackgroundResource(R.drawable.shangla);
            }
            tgcExpanded = !tgcExpanded;
            return;
        } else if (view.getId() == R.id.b_fragment_biopsy) {
            // Same open and close pattern as the gain panel, using biopsyExpanded.
            if (biopsyExpanded) {
                biopsyLayoutPanel.setVisibility(View.GONE);
                biopsyImage.setBackgroundResource(R.drawable.xiala);
            } else {
                biopsyLayoutPanel.setVisibility(View.VISIBLE);
                biopsyImage.setBackgroundResource(R.drawable.shangla);
            }
            biopsyExpanded = !biopsyExpanded;
            return;
        } else if (view.getId() == R.id.b_fragment_biopsy_in) {
            // The biopsy buttons act on a GeneralViewer, either the current viewer itself or the
            // sub viewer of a DualModeView; in any other case the tap does nothing. In sends mode
            // 1, out sends 2 and clear sends 0.
            GeneralViewer viewer = null;
            if(BaseViewer.getCurrent() instanceof DualModeView){
                DualModeView subview = (DualModeView)BaseViewer.getCurrent();
                if(subview.getSubViewer() instanceof GeneralViewer){
                    viewer = (GeneralViewer)subview.getSubViewer();
                }
                else{
                    return;
                }
            }
            else if (BaseViewer.getCurrent() instanceof GeneralViewer) {
                viewer = (GeneralViewer) BaseViewer.getCurrent();
            }
            else{
                return;
            }
            viewer.setBiopsyMode(1);
            return;
        } else if (view.getId() == R.id.b_fragment_biopsy_out) {
            GeneralViewer viewer = null;
            if(BaseViewer.getCurrent() instanceof DualModeView){
                DualModeView subview = (DualModeView)BaseViewer.getCurrent();
                if(subview.getSubViewer() instanceof GeneralViewer){
                    viewer = (GeneralViewer)subview.getSubViewer();
                }
                else{
                    return;
                }
            }
            else if (BaseViewer.getCurrent() instanceof GeneralViewer) {
                viewer = (GeneralViewer) BaseViewer.getCurrent();
            }
            else{
                return;
            }
            viewer.setBiopsyMode(2);
            return;
        } else if (view.getId() == R.id.b_fragment_biopsy_clear) {
            GeneralViewer viewer = null;
            if(BaseViewer.getCurrent() instanceof DualModeView){
                DualModeView subview = (DualModeView)BaseViewer.getCurrent();
                if(subview.getSubViewer() instanceof GeneralViewer){
                    viewer = (GeneralViewer)subview.getSubViewer();
                }
                else{
                    return;
                }
            }
            else if (BaseViewer.getCurrent() instanceof GeneralViewer) {
                viewer = (GeneralViewer) BaseViewer.getCurrent();
            }
            else{
                return;
            }
            viewer.setBiopsyMode(0);
            return;
        } else if (view.getId() == R.id.b_fragment_flip_lr) {
            // Flip taps toggle only the static BaseViewer flags and return before the refresh
            // below.
            BaseViewer.setFlipLr(!BaseViewer.isFlipLr());
            return;
        } else if (view.getId() == R.id.b_fragment_flip_ub) {
            BaseViewer.setFlipUb(!BaseViewer.isFlipUb());
            return;
        } else if (view.getId() == R.id.b_fragment_vgain_reset) {
            // Puts all eight bars at 127. Each bar that changes fires onProgressChanged, which
            // sends 127 to ProbeControl for that channel; a bar already at 127 fires nothing.
            vgainBar1.setProgress(127);
            vgainBar2.setProgress(127);
            vgainBar3.setProgress(127);
            vgainBar4.setProgress(127);
            vgainBar5.setProgress(127);
            vgainBar6.setProgress(127);
            vgainBar7.setProgress(127);
            vgainBar8.setProgress(127);
            return;
        } else {
            return;
        }
        // Reached only by the depth, dynamic range, focus, harmonic, compound and enhance
        // branches; these redraw the current viewer unless skipUpdate was on.
        if (needSkipRefresh) {
            return;
        }
        BaseViewer.getCurrent().refresh(true, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps the bar's view id to channel 0 to 7; any other seek bar leaves -1 and is ignored.
        // fromUser is not checked, so setProgress calls from code send the gain just as a drag
        // does.
        int channel = -1;
        if (seekBar.getId() == R.id.b_fragment_vgain1) {
            channel = 0;
        } else if (seekBar.getId() == R.id.b_fragment_vgain2) {
            channel = 1;
        } else if (seekBar.getId() == R.id.b_fragment_vgain3) {
            channel = 2;
        } else if (seekBar.getId() == R.id.b_fragment_vgain4) {
            channel = 3;
        } else if (seekBar.getId() == R.id.b_fragment_vgain5) {
            channel = 4;
        } else if (seekBar.getId() == R.id.b_fragment_vgain6) {
            channel = 5;
        } else if (seekBar.getId() == R.id.b_fragment_vgain7) {
            channel = 6;
        } else if (seekBar.getId() == R.id.b_fragment_vgain8) {
            channel = 7;
        }
        if (channel != -1) {
            // setVgain takes the value first and the channel second, the reverse order of
            // getVgain.
            ProbeControl.setVgain(progress, channel);
        }
    }

    /**
     * No start or stop handling is needed, since every step is already sent from
     * onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
