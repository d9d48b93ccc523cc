package config;

import android.content.Context;

import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.ProbeControl;
import com.sonoHealth.microVUE.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ultrasound.TripleListener;

/**
 * The exams and their presets per probe model, from res/raw/exam_presets.json: each model's exam
 * list (string resource names) and hardware id, the preset values of each exam, and the scan type
 * of a transmit frequency. A model is looked up by its name's first word, "_PA" dropped, so
 * "SS-6C A-0001" and "SS-6C_PA" are "SS-6C"; an unlisted model has the default exams.
 */
public class ConfigStore {

    /** Told when a model's current exam changes. */
    public interface ConnectionCallback {
        void onDataUpdated();
    }

    /** Hears a USB/UDP profile's value changes: the current preset then differs from its data. */
    public static class ProbeCallback implements TripleListener {
        @Override
        public void onValues(String code, String key, String value) {
            getInstance(null).setChanged(true);
        }
    }

    public static ConfigStore instance;

    public JSONObject data;
    public Map<String, String> current = new HashMap<>();
    public boolean flowOn;
    public boolean changed;
    public ConnectionCallback listener;

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context != null ? context : MyApplication.appContext);
        }
        return instance;
    }

    public ConfigStore(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.exam_presets)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            data = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("exam_presets", e);
        }
    }

    public static String modelKey(String probe) {
        String key = probe == null ? "" : probe.trim();
        if (key.contains(" ")) {
            key = key.substring(0, key.indexOf(' '));
        }
        return key.contains("_PA") ? key.substring(0, key.indexOf("_PA")) : key;
    }

    public JSONObject model(String probe) {
        JSONObject models = data.optJSONObject("models");
        JSONObject model = models.optJSONObject(modelKey(probe));
        return model != null ? model : data.optJSONObject("default");
    }

    /** The exam names of a model; null without a probe. */
    public List<String> getExamItems(String probe) {
        if (modelKey(probe).isEmpty()) {
            return null;
        }
        JSONArray exams = model(probe).optJSONArray("exams");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < exams.length(); i++) {
            items.add(exams.optString(i));
        }
        return items;
    }

    /** The model's current exam: the one last chosen, else its first; null without a probe. */
    public String getPresetName(String probe) {
        List<String> exams = getExamItems(probe);
        if (exams == null || exams.isEmpty()) {
            return null;
        }
        String name = current.get(modelKey(probe));
        return name != null ? name : exams.get(0);
    }

    /** Makes an exam the model's current one; the listener hears of a change of exam. */
    public void setCurrent(String probe, String name) {
        String before = current.put(modelKey(probe), name);
        changed = false;
        if (listener != null && !name.equals(before)) {
            listener.onDataUpdated();
        }
    }

    public void setListener(ConnectionCallback callback) {
        listener = callback;
    }

    /** The exam's preset values (a copy, so callers may change it); null for an unknown exam. */
    public JSONObject getConfig(String probe, String name) {
        JSONObject preset = name == null ? null : data.optJSONObject("presets").optJSONObject(name);
        if (preset == null) {
            return null;
        }
        try {
            return new JSONObject(preset.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** "obstetric", a species, "VesselFlow" or "generic". */
    public String getHardwareId(String probe) {
        return model(probe).optString("hardware", "generic");
    }

    /** The scan type whose band holds the fundamental frequency ("3.5/7.0"), or null. */
    public String getScanType(String frequency) {
        float fundamental;
        try {
            fundamental = Float.parseFloat(frequency.split("/")[0]);
        } catch (RuntimeException e) {
            return null;
        }
        JSONArray types = data.optJSONArray("scan_types");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.optJSONObject(i);
            if (fundamental >= type.optDouble("min") && fundamental < type.optDouble("max")) {
                return type.optString("type");
            }
        }
        return null;
    }

    /** The name of the current model's exam at an index; null past its list. */
    public String getExamTypeName(int index) {
        List<String> exams = getExamItems(ProbeControl.getModelId());
        return exams != null && index >= 0 && index < exams.size() ? exams.get(index) : null;
    }

    public String getModeName(ProbeControl.ScanMode mode) {
        return mode.name();
    }

    public void setFlowOn(boolean on) {
        flowOn = on;
    }

    public boolean isFlowEnabled() {
        return flowOn;
    }

    public void setChanged(boolean isChanged) {
        changed = isChanged;
    }
}
