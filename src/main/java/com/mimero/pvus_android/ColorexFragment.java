/*
 * Shows the color Doppler extra controls and keeps them in step with the probe settings in
 * ProbeControl and the current BaseViewer. onCreateView binds the rows and pickers and routes
 * their clicks to onClick, while picker selections write WF and gain straight to ProbeControl.
 * onModeChanged reloads the whole state into the views, and onJsonReceived applies values pushed
 * as JSON. Both touch the bound views, so onCreateView must have run first. Each click changes one
 * setting and then redraws the viewer unless it is frozen, and getInstance hands out one shared
 * instance until clearInstance drops it.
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

import app.ultrasound.DeviceLinkManager;
import app.ultrasound.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import com.mimero.pvus_android.view.BaseViewer;

public class ColorexFragment extends MainTabFragment implements View.OnClickListener {

    /**
     * Shared instance returned by getInstance; clearInstance sets it back to null so the next
     * getInstance call builds a new fragment.
     */
    public static ColorexFragment instance;
    public PickerView wfPicker, gainPicker;
    public LinearLayout prfLayout, wfLayout, colorBarFlipLayout, colorSteerLayout;
    public TextView prfValue, colorBarFlipValue, colorSteerValue;
    public ImageView depthAddView, depthMinusView;

    public ColorexFragment() {
    }

    /**
     * Synchronized on the class so concurrent first calls create only one fragment; later calls
     * return that same object.
     */
    public synchronized static ColorexFragment getInstance() {
        if (null == instance) {
            instance = new ColorexFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_colorex_button, container, false);
        prfLayout = view.findViewById(R.id.colorex_fragment_prf);
        prfLayout.setOnClickListener(this);
        wfLayout = view.findViewById(R.id.colorex_fragment_wf);
        // Mended: the WF row had no listener, so onClick's WF step never ran.
        wfLayout.setOnClickListener(this);
        colorBarFlipLayout = view.findViewById(R.id.colorex_fragment_color_bar_flip);
        colorBarFlipLayout.setOnClickListener(this);
        colorSteerLayout = view.findViewById(R.id.colorex_fragment_color_steer);
        colorSteerLayout.setOnClickListener(this);
        prfValue = view.findViewById(R.id.colorex_fragment_prf_value);
        colorBarFlipValue = view.findViewById(R.id.colorex_fragment_color_bar_flip_value);
        colorSteerValue = view.findViewById(R.id.colorex_fragment_color_steer_value);
        depthAddView = view.findViewById(R.id.colorex_fragment_depth_add);
        depthAddView.setOnClickListener(this);
        depthMinusView = view.findViewById(R.id.colorex_fragment_depth_minus);
        depthMinusView.setOnClickListener(this);

        //WF picker
        wfPicker = view.findViewById(R.id.colorex_fragment_wf_pick);
        List<String> wfData = new ArrayList<>();
        // Fills the WF picker with the strings "0" through "15", sixteen entries, so the selected
        // text parses back to the WF value sent to ProbeControl.
        for (int i = 0; i <= 15; i++) {
            wfData.add(i + "");
        }
        wfPicker.setData(wfData);
        wfPicker.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(String text, int pos) {
                ProbeControl.setColorWf(Integer.parseInt(text));
            }
        });
        //gain picker
        gainPicker = view.findViewById(R.id.colorex_fragment_gain_pic);
        List<String> gainData = new ArrayList<>();
        // Gain entries run from "0" to "99" here; outside advanced mode, onModeChanged replaces
        // them with 200 entries.
        for (int gainValue = 0; gainValue < 100; gainValue++) {
            gainData.add(gainValue + "");
        }
        gainPicker.setData(gainData);
        gainPicker.setOnSelectListener(new PickerView.OnSelectListener() {

            @Override
            public void onSelect(String text, int pos) {
                ProbeControl.setColorGain(Integer.parseInt(text));
            }
        });
        return view;
    }

    @Override
    public void onModeChanged(boolean resume) {
        // The label text and background follow the viewer's flip state, so the row matches it
        // after every mode change.
        if (BaseViewer.getCurrent().isColorBarFlipped()) {
            colorBarFlipValue.setText(getResources().getString(R.string.switch_on));
            colorBarFlipValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
        } else {
            colorBarFlipValue.setText(getResources().getString(R.string.switch_off));
            colorBarFlipValue.setBackgroundResource(R.drawable.bg_shape_black);
        }
        int gainStatus;
        // Only advanced mode shows the PRF and WF rows and refreshes their values; both branches
        // read steer and gain.
        if (ProbeControl.isAdvancedMode()) {
            prfLayout.setVisibility(View.VISIBLE);
            wfLayout.setVisibility(View.VISIBLE);
            // The table value for the current PRF index is divided by 1000 for display: 4000
            // becomes 4.0, printed as "4.0K".
            float prfValueFloat = ProbeControl.getColorPrf(ProbeControl.getColorPrfIndex()) / 1000.0f;
            // With a live probe whose preset name begins with "PA-2C " and whose profile mode is
            // 1, the shown PRF is halved, so 4.0 becomes "2.0K". Demo mode skips the profile
            // lookup entirely. The same rule is repeated in onJsonReceived and in the PRF click.
            if (!ProbeControl.isDemoMode()) {
                Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                if (profile.presetName.startsWith("PA-2C ") && profile.getMode() == 1) {
                    prfValueFloat = prfValueFloat / 2;
                }
            }
            prfValue.setText(prfValueFloat + "K");
            wfPicker.setSelected(ProbeControl.getColorWf());
            colorSteerValue.setText(ProbeControl.getColorSteer() + "");
            gainStatus = ProbeControl.getColorGain();
        } else {
            prfLayout.setVisibility(View.GONE);
            wfLayout.setVisibility(View.GONE);
            colorSteerValue.setText(ProbeControl.getColorSteer() + "");
            gainStatus = ProbeControl.getColorGain();

            // Outside advanced mode the gain picker is rebuilt with 200 entries, "0" to "199",
            // before the current gain is selected.
            List<String> data = new ArrayList<>();
            for (int gainValue = 0; gainValue < 200; gainValue++) {
                data.add(gainValue + "");
            }
            gainPicker.setData(data);
        }
        // Selection happens after any data swap, so the highlight lands on the current gain in the
        // new list.
        gainPicker.setSelected(gainStatus);
    }

    @Override
    public void onJsonReceived(JSONObject jsonObject) {
        // A missing or mistyped key throws JSONException, which is only printed. Views set before
        // the failing key keep their new values, and later ones keep their old values.
        if (ProbeControl.isAdvancedMode()) {
            try {
                // "bc_PRF" holds a PRF index, looked up through getColorPrf and shown with the
                // same kHz and halving rule as onModeChanged.
                float prfValueFloat = ProbeControl.getColorPrf(jsonObject.getInt("bc_PRF")) / 1000.0f;
                if (!ProbeControl.isDemoMode()) {
                    Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                    if (profile.presetName.startsWith("PA-2C ") && profile.getMode() == 1) {
                        prfValueFloat = prfValueFloat / 2;
                    }
                }
                prfValue.setText(prfValueFloat + "K");
                // WF is read as a string and selected by its text, which matches the "0" to "15"
                // picker entries.
                String wf = jsonObject.getString("bc_WF");
                wfPicker.setSelected(wf);
                int gain = jsonObject.getInt("bc_gain");
                gainPicker.setSelected(gain);
                // In advanced mode the steer index is converted through toColorSteer. The
                // non-advanced branch converts it the same way.
                colorSteerValue.setText(ProbeControl.toColorSteer(jsonObject.getInt("COLOR_BC_STEER_INDEX")) + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Outside advanced mode only gain and steer are applied, since the PRF and WF rows are
            // hidden.
            try {
                int gain = jsonObject.getInt("bc_gain");
                gainPicker.setSelected(gain);
                int colorSteer = jsonObject.getInt("COLOR_BC_STEER_INDEX");
                colorSteerValue.setText(ProbeControl.toColorSteer(colorSteer) + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the shared reference only; this fragment object and its views are left as they are.
     */
    public void clearInstance() {
        instance = null;
    }

    @Override
    public void onClick(View v) {
        // Each step adds or subtracts one on a ProbeControl index, with no bounds checked here.
        // When BaseViewer.frozen is set, the new value is stored but no refresh is requested.
        switch (v.getId()) {
            case R.id.colorex_fragment_depth_add:
                // Depth moves by one index step; the viewer picks up the change through
                // refresh(true, false).
                ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() + 1);
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.colorex_fragment_depth_minus:
                ProbeControl.setDepthIndex(ProbeControl.getDepthIndex() - 1);
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.colorex_fragment_color_steer:
                ProbeControl.setColorSteerIndex(ProbeControl.getColorSteerIndex() + 1);
                // The label is read back from ProbeControl after the step, so it shows whatever
                // value the new index maps to.
                colorSteerValue.setText(ProbeControl.getColorSteer() + "");
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.colorex_fragment_prf:
                ProbeControl.setColorPrfIndex(ProbeControl.getColorPrfIndex() + 1);
                float prfValueFloat = ProbeControl.getColorPrf(ProbeControl.getColorPrfIndex()) / 1000.0f;
                if (!ProbeControl.isDemoMode()) {
                    Profile profile = DeviceLinkManager.getInstance(null).getProfile();
                    if (profile.presetName.startsWith("PA-2C ") && profile.getMode() == 1) {
                        prfValueFloat = prfValueFloat / 2;
                    }
                }
                prfValue.setText(prfValueFloat + "K");
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.colorex_fragment_wf:
                // WF steps by one and the picker is moved to match, since this row and the picker
                // drive the same value.
                ProbeControl.setColorWf(ProbeControl.getColorWf() + 1);
                wfPicker.setSelected(ProbeControl.getColorWf());
                if (BaseViewer.frozen) {
                    break;
                }
                BaseViewer.getCurrent().refresh(true, false);
                break;
            case R.id.colorex_fragment_color_bar_flip:
                // Flipping changes only the viewer's flip state and the label; no refresh is
                // requested here.
                BaseViewer.getCurrent().setColorBarFlipped(!BaseViewer.getCurrent().isColorBarFlipped());
                if (BaseViewer.getCurrent().isColorBarFlipped()) {
                    colorBarFlipValue.setText(getResources().getString(R.string.switch_on));
                    colorBarFlipValue.setBackgroundResource(R.drawable.bg_shape_black_stroke);
                } else {
                    colorBarFlipValue.setText(getResources().getString(R.string.switch_off));
                    colorBarFlipValue.setBackgroundResource(R.drawable.bg_shape_black);
                }
                break;
            default:
                break;
        }
    }
}
