/*
 * Shows the pulsed-wave Doppler extra controls and keeps them in step with ProbeControl,
 * ConfigStore and the current BaseViewer. onCreateView binds the rows and the angle and gain
 * pickers. onTextReceived reacts to the Doppler preset name, onModeChanged reloads every view from
 * ProbeControl, and onClick steps one setting per tap. The flowOn field holds the flow toggle and
 * is written to ConfigStore after each assignment. The PRF index rules depend on whether the probe
 * has 8 PRF entries, on its name prefix and on whether the preset is "VesselFlow".
 */
package com.mimero.pvus_android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sonoHealth.microVUE.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.DualModeView;
import com.mimero.pvus_android.view.PwViewer;
import config.ConfigStore;

public class PwexFragment extends MainTabFragment implements View.OnClickListener {

    /**
     * Shared instance; clearInstance nulls it so that getInstance builds a new fragment on its
     * next call.
     */
    public static PwexFragment instance;
    public LinearLayout volumeLayout, steerLayout, prfLayout, baselineLayout, flowLayout;
    public TextView volumeValue, steerValue, prfValue, flowOnValue;
    public ImageView depthAddView, depthMinusView;
    public PickerView anglePicker, gainPicker;
    /**
     * Flow toggle state. It starts off, is forced off by onTextReceived, is derived from the PRF
     * index in onModeChanged and is toggled by the flow row.
     */
    public boolean flowOn = false;

    public PwexFragment() {
    }

    public synchronized static PwexFragment getInstance() {
        if (null == instance) {
            instance = new PwexFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pwex_button, container, false);
        volumeLayout = view.findViewById(R.id.pwex_fragment_volume);
        volumeLayout.setOnClickListener(this);
        steerLayout = view.findViewById(R.id.pwex_fragment_steer);
        steerLayout.setOnClickListener(this);
        prfLayout = view.findViewById(R.id.pwex_fragment_prf);
        prfLayout.setOnClickListener(this);
        baselineLayout = view.findViewById(R.id.pwex_fragment_baseline);
        baselineLayout.setOnClickListener(this);
        flowLayout = view.findViewById(R.id.pwex_fragment_flow);
        flowLayout.setOnClickListener(this);

        volumeValue = view.findViewById(R.id.pwex_fragment_volume_value);
        steerValue = view.findViewById(R.id.pwex_fragment_steer_value);
        prfValue = view.findViewById(R.id.pwex_fragment_prf_value);
        flowOnValue = view.findViewById(R.id.pwex_fragment_flow_on);
        depthAddView = view.findViewById(R.id.pwex_fragment_depth_add);
        depthAddView.setOnClickListener(this);
        depthMinusView = view.findViewById(R.id.pwex_fragment_depth_minus);
        depthMinusView.setOnClickListener(this);

        // Both angle rows click through to onClick: one steps by 5 degrees, and the other jumps
        // among 0, 60 and -60.
        view.findViewById(R.id.pwex_fragment_angle).setOnClickListener(this);
        view.findViewById(R.id.pwex_fragment_angle_e).setOnClickListener(this);
        anglePicker = view.findViewById(R.id.pwex_fragment_angle_pick);
        List<String> data = new ArrayList<>();
        // Angles from -85 to 85 in steps of 5 give 35 entries, and the picker text parses straight
        // back to the angle sent to ProbeControl.
        for (int i = -85; i <= 85; i += 5) {
            data.add(i + "");
        }

        anglePicker.setTextSize(14 * MyApplication.getSpUnitPx());
        anglePicker.setData(data);
        anglePicker.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(String text, int pos) {
                int angle = Integer.parseInt(text);
                ProbeControl.setPwAngle(angle);
            }
        });
        //gain picker
        gainPicker = view.findViewById(R.id.pwex_fragment_gain_pic);
        List<String> gainData = new ArrayList<>();
        // Gain starts with "0" to "99"; outside advanced mode, onModeChanged swaps in 200 entries.
        for (int gainValue = 0; gainValue < 100; gainValue++) {
            gainData.add(gainValue + "");
        }
        gainPicker.setData(gainData);
        gainPicker.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(String text, int pos) {
                ProbeControl.setPwGain(Integer.parseInt(text));
            }
        });
        return view;
    }

    @Override
    public void onTextReceived(String dopplerModeName) {
        super.onTextReceived(dopplerModeName);
        // Only probes with 8 PRF entries, or whose name starts with "UL-1E", get the split PRF
        // index and the flow row. All other probes just hide the flow row.
        if (ProbeControl.getPwPrfCount() == 8 || ProbeControl.getProbeName().startsWith("UL-1E")) {
            int newPrfIndex = ProbeControl.getPwPrfIndex();
            // For VesselFlow any index above 4 drops to 3 and flow is forced off: index 6 becomes
            // 3, while index 4 stays 4.
            if (dopplerModeName.equals("VesselFlow")) {
                if (newPrfIndex > 4) {
                    newPrfIndex = 3;
                }
                flowLayout.setVisibility(View.VISIBLE);
                flowOn = false;
                flowOnValue.setBackground(null);
                flowOnValue.setText(getResources().getString(R.string.switch_off));
                ConfigStore.getInstance(null).setFlowOn(flowOn);
            } else {
                //prf
                if (newPrfIndex > 4) {
                    // Other presets fold the upper indices onto the lower ones by subtracting 4,
                    // so 6 becomes 2 and 7 becomes 3. Index 4 is not above 4 and stays.
                    newPrfIndex = newPrfIndex - 4;
                }
                flowLayout.setVisibility(View.GONE);
            }
            // The adjusted index is stored before the PRF label is rebuilt from
            // getPwPrfTableIndex.
            ProbeControl.setPwPrfIndex(newPrfIndex);
            int index = ProbeControl.getPwPrfTableIndex();
            float prfValueFloat = ProbeControl.getPwPrf(index) / 1000.0f;
            prfValue.setText(prfValueFloat + "K");
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onModeChanged(boolean resume) {
        if (ProbeControl.isAdvancedMode()) {
            prfLayout.setVisibility(View.VISIBLE);
            volumeValue.setText(ProbeControl.getPwVolume() + "mm");
            steerValue.setText(ProbeControl.getPwSteer() + "");
            anglePicker.setSelected(ProbeControl.getPwAngle());
            // PRF is looked up through the table index and divided by 1000 for display: 4000 gives
            // "4.0K".
            int index = ProbeControl.getPwPrfTableIndex();
            float prfValueFloat = ProbeControl.getPwPrf(index) / 1000.0f;
            prfValue.setText(prfValueFloat + "K");
            // && binds tighter than ||. The flow row is therefore hidden when the probe has at
            // most 4 PRF entries and is not a UL-1E, or whenever the preset is not VesselFlow.
            if (ProbeControl.getPwPrfCount() <= 4 && !ProbeControl.getProbeName().startsWith("UL-1E")
                    || !ConfigStore.getInstance(null).getPresetName(ProbeControl.getProbeName()).equals("VesselFlow")) {
                flowLayout.setVisibility(View.GONE);
            } else {
                int newPrfIndex = ProbeControl.getPwPrfIndex();
                // The flow state is derived from the PRF index: indices 0 to 3 mean off, 4 and
                // above mean on, and ConfigStore is updated to match.
                if (newPrfIndex < 4) {
                    flowOn = false;
                    flowOnValue.setBackground(null);
                    flowOnValue.setText(getResources().getString(R.string.switch_off));
                    ConfigStore.getInstance(null).setFlowOn(flowOn);
                } else {
                    flowOn = true;
                    flowOnValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                    flowOnValue.setText(getResources().getString(R.string.switch_on));
                    ConfigStore.getInstance(null).setFlowOn(flowOn);
                }
                flowLayout.setVisibility(View.VISIBLE);
            }
            // With fewer than 2 PRF entries the steer row is dimmed to half opacity and disabled,
            // so taps on it no longer reach onClick.
            if (ProbeControl.getPwPrfCount() < 2) {
                steerLayout.setAlpha(0.5f);
                steerLayout.setEnabled(false);
            } else {
                steerLayout.setAlpha(1.0f);
                steerLayout.setEnabled(true);
            }
            anglePicker.setSelected(ProbeControl.getPwAngle());
        } else {
            prfLayout.setVisibility(View.GONE);
            flowLayout.setVisibility(View.GONE);
            volumeValue.setText(ProbeControl.getPwVolume() + "mm");
            steerValue.setText(ProbeControl.getPwSteer() + "");
            anglePicker.setSelected(ProbeControl.getPwAngle());
            // Outside advanced mode the PRF and flow rows are hidden and the gain picker gets 200
            // entries, "0" to "199".
            List<String> data = new ArrayList<>();
            for (int gainValue = 0; gainValue < 200; gainValue++) {
                data.add(gainValue + "");
            }
            gainPicker.setData(data);
        }
        // Gain is selected last, so it lands in whichever data set the picker now holds.
        gainPicker.setSelected(ProbeControl.getPwGain());
    }

    /**
     * PW values are not taken from pushed JSON; this callback leaves every view unchanged.
     */
    @Override
    public void onJsonReceived(JSONObject jsonObject) {
    }

    /**
     * Drops only the shared reference; this object and its views are untouched.
     */
    public void clearInstance() {
        instance = null;
    }

    @Override
    public void onClick(View v) {
        // Most steps store the new value in ProbeControl and call refresh(true, false) only when
        // BaseViewer.frozen is false. A frozen image therefore keeps the settings change without a
        // redraw.
        switch (v.getId()) {
            case R.id.pwex_fragment_depth_add:
                ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() + 1);
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.pwex_fragment_depth_minus:
                ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() - 1);
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.pwex_fragment_angle_e:
                int angle = ProbeControl.getPwAngle();
                // cycle the angle: negative -> 0, 0..59 -> 60, 60 and above -> -60
                if (angle >= 60) {
                    angle = -60;
                } else if (angle < 0) {
                    angle = 0;
                } else {
                    angle = 60;
                }
                ProbeControl.setPwAngle(angle);
                if (!BaseViewer.frozen) {
                    BaseViewer.getCurrent().refresh(true, false);
                }
                // The picker is moved after the refresh, and it is moved even when frozen.
                anglePicker.setSelected(ProbeControl.getPwAngle());
                break;
            case R.id.pwex_fragment_angle:
                int angle2 = ProbeControl.getPwAngle();
                // Integer division truncates toward zero before 5 is added: 42 gives 8*5+5 = 45,
                // -7 gives -1*5+5 = 0, and 85 gives 90, which wraps to -85. This row does not
                // refresh the viewer.
                int dataNum = angle2 / 5;
                angle2 = (dataNum * 5) + 5;
                if (angle2 > 85) {
                    angle2 = -85;
                }
                ProbeControl.setPwAngle(angle2);
                anglePicker.setSelected(ProbeControl.getPwAngle());
                break;
            case R.id.pwex_fragment_volume:
                // The volume index steps by one, and the label then shows the volume it maps to,
                // in millimetres.
                ProbeControl.setPwVolumeIndex(ProbeControl.getPwVolumeIndex() + 1);
                if (!BaseViewer.frozen) {
                    BaseViewer.getCurrent().refresh(true, false);
                }
                volumeValue.setText(ProbeControl.getPwVolume() + "mm");
                break;
            case R.id.pwex_fragment_steer:
                ProbeControl.setPwSteerIndex(ProbeControl.getPwSteerIndex() + 1);
                steerValue.setText(ProbeControl.getPwSteer() + "");
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.pwex_fragment_prf:
                // With 8 PRF entries the index wraps modulo 8. While flow is on with a VesselFlow
                // preset on a probe not named PA-3C, the index stays in 4 to 7, so 7 steps to 0
                // and is lifted to 4. Probes with other counts cycle 0 to 3.
                int newPrfIndex = 0;
                if (ProbeControl.getPwPrfCount() == 8) {
                    String prfName = ProbeControl.getProbeName();
                    if (prfName.startsWith("PA-3C") || !flowOn
                            || !ConfigStore.getInstance(null).getPresetName(ProbeControl.getProbeName()).equals("VesselFlow")) {
                        newPrfIndex = (ProbeControl.getPwPrfIndex() + 1) % 8;
                    } else {
                        newPrfIndex = (ProbeControl.getPwPrfIndex() + 1) % 8;
                        if (newPrfIndex < 4) {
                            newPrfIndex = newPrfIndex + 4;
                        }
                    }
                } else {
                    newPrfIndex = (ProbeControl.getPwPrfIndex() + 1) % 4;
                }
                ProbeControl.setPwPrfIndex(newPrfIndex);
                // On a PA-3C probe, indices 4 and above reset the PW angle to 0 in both the picker
                // and ProbeControl.
                if (ProbeControl.getProbeName().startsWith("PA-3C") && newPrfIndex > 3) {
                    anglePicker.setSelected(0);
                    ProbeControl.setPwAngle(0);
                }
                if (!BaseViewer.frozen) {
                    BaseViewer.getCurrent().refresh(true, false);
                }
                // The label converts the PRF index through toPwPrfTableIndex before reading the
                // table.
                prfValue.setText(ProbeControl.getPwPrf(ProbeControl.toPwPrfTableIndex(newPrfIndex)) / 1000.0f + "K");
                break;
            case R.id.pwex_fragment_baseline:
                // Baseline cycles through 0 to 4 and gets no label update or refresh here.
                ProbeControl.setPwBaseline((ProbeControl.getPwBaseline() + 1) % 5);
                break;
            case R.id.pwex_fragment_flow:
                // The flow row acts only for VesselFlow presets; other presets just step the PRF
                // index modulo 4.
                String instanceName = ConfigStore.getInstance(null).getPresetName(ProbeControl.getProbeName());
                if (instanceName.equals("VesselFlow")) {
                    int newPrfIndex1 = 0;
                    // With more than 4 PRF entries, the half the index sits in decides the toggle.
                    // Below 4 turns flow on and jumps to the preset's "bd_PRF_flow" index.
                    // Otherwise flow goes off and the "bd_PRF" index is used, capped at 3.
                    if (ProbeControl.getPwPrfCount() > 4) {
                        if (ProbeControl.getPwPrfIndex() < 4) {
                            flowOn = true;
                            flowOnValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                            flowOnValue.setText(getResources().getString(R.string.switch_on));
                            // The ROI update goes to the PwViewer, whether it is the current
                            // viewer itself or the sub-viewer of a DualModeView; other viewers get
                            // no update.
                            if (BaseViewer.getCurrent() instanceof PwViewer) {
                                PwViewer pwViewer = (PwViewer) BaseViewer.getCurrent();
                                pwViewer.updateRoi();
                            } else {
                                if (BaseViewer.getCurrent() instanceof DualModeView) {
                                    DualModeView dualModeView = (DualModeView) BaseViewer.getCurrent();
                                    if (dualModeView.getSubViewer() instanceof PwViewer) {
                                        PwViewer pwViewer = (PwViewer) dualModeView.getSubViewer();
                                        pwViewer.updateRoi();
                                    }
                                }
                            }

                            ConfigStore.getInstance(null).setFlowOn(flowOn);
                            JSONObject jsonObject = ConfigStore.getInstance(null).getConfig(ProbeControl.getProbeName(), instanceName);
                            try {
                                newPrfIndex1 = Integer.parseInt(jsonObject.getString("bd_PRF_flow"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Index 6 is used when the preset config has no readable
                                // "bd_PRF_flow" key.
                                newPrfIndex1 = 6;
                            }
                            ProbeControl.setPwPrfIndex(newPrfIndex1);
                            ProbeControl.setPwFlow(true);
                        } else {
                            flowOn = false;
                            flowOnValue.setBackground(null);
                            flowOnValue.setText(getResources().getString(R.string.switch_off));
                            ConfigStore.getInstance(null).setFlowOn(flowOn);
                            JSONObject jsonObject = ConfigStore.getInstance(null).getConfig(ProbeControl.getProbeName(), instanceName);
                            try {
                                newPrfIndex1 = Integer.parseInt(jsonObject.getString("bd_PRF"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Index 3 is used when "bd_PRF" cannot be read, and the cap below
                                // keeps the off state among the lower indices.
                                newPrfIndex1 = 3;
                            }
                            if (newPrfIndex1 > 3) {
                                newPrfIndex1 = 3;
                            }
                            ProbeControl.setPwPrfIndex(newPrfIndex1);
                            ProbeControl.setPwFlow(false);
                        }
                    } else {
                        // With 4 or fewer entries, only a UL-1E probe toggles flow. Switching on
                        // also sets index 2, mode 5, and both the PW and color flow flags.
                        if ((ProbeControl.getProbeName().startsWith("UL-1E"))) {
                            if (!flowOn) {
                                flowOn = true;
                                flowOnValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                                flowOnValue.setText(getResources().getString(R.string.switch_on));
                                newPrfIndex1 = 2;
                                MainActivity.setCurrentMode(5);
                                ProbeControl.setPwPrfIndex(newPrfIndex1);
                                ProbeControl.setPwFlow(true);
                                ProbeControl.setColorFlow(true);
                            } else {
                                flowOn = false;
                                flowOnValue.setBackground(null);
                                flowOnValue.setText(getResources().getString(R.string.switch_off));
                            }
                        }
                        // This step runs for every probe in this branch, including right after the
                        // UL-1E switch-on, so index 2 with 4 entries ends at 3.
                        newPrfIndex1 = (ProbeControl.getPwPrfIndex() + 1) % ProbeControl.getPwPrfCount();
                        ProbeControl.setPwPrfIndex(newPrfIndex1);
                    }
                    // Every VesselFlow path stores the final flowOn and shows the PRF for the
                    // index it set.
                    ConfigStore.getInstance(null).setFlowOn(flowOn);
                    prfValue.setText(ProbeControl.getPwPrf(ProbeControl.toPwPrfTableIndex(newPrfIndex1)) / 1000.0f + "K");
                } else {
                    int temPrfIndex = 0;
                    // Non-VesselFlow presets only cycle the PRF index from 0 to 3, and flowOn is
                    // stored unchanged.
                    temPrfIndex = (ProbeControl.getPwPrfIndex() + 1) % 4;
                    ProbeControl.setPwPrfIndex(temPrfIndex);
                    ConfigStore.getInstance(null).setFlowOn(flowOn);
                    prfValue.setText(ProbeControl.getPwPrf(ProbeControl.toPwPrfTableIndex(temPrfIndex)) / 1000.0f + "K");
                }
                break;
            default:
                break;
        }
    }
}
