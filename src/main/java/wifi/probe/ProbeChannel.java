/*
 * One transducer's presets, keyed by label in a LinkedHashMap so getKeys lists DEFAULT before
 * BUILD_IN_PA. The constructor fills the map, and getByName, getPrimary and getSecondary read from
 * it or from the two preset fields.
 */
package wifi.probe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One transducer of a probe: its key, its settings tree and its presets, the DEFAULT one and, on
 * probes with a built-in PA, the BUILD_IN_PA one.
 */
public class ProbeChannel extends ProbeInfo {

    public enum TransportKind {
        TRANS_DEFAULT("trans_default"),
        TRANS_A("trans_a"),
        TRANS_B("trans_b"),
        TRANS_C("trans_c"),
        TRANS_D("trans_d"),
        TRANS_E("trans_e"),
        TRANS_F("trans_f"),
        TRANS_G("trans_g"),
        TRANS_H("trans_h"),
        TRANS_I("trans_i"),
        TRANS_J("trans_j"),
        TRANS_M("trans_m");

        public final String value;

        TransportKind(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public String name;
    public SettingGroup settings;
    public ProbePreset defaultPreset;
    public ProbePreset buildInPreset;
    public Map<String, ProbePreset> presets = new LinkedHashMap<>();

    public ProbeChannel(String name, SettingGroup settings, ProbePreset defaultPreset) {
        this(name, settings, defaultPreset, null);
    }

    public ProbeChannel(String name, SettingGroup settings, ProbePreset defaultPreset, ProbePreset buildInPreset) {
        this.name = name;
        this.settings = settings;
        this.defaultPreset = defaultPreset;
        this.buildInPreset = buildInPreset;
        // defaultPreset must not be null, since its label is read here. If buildInPreset has the
        // same label, the second put replaces the default's map entry while defaultPreset still
        // holds it.
        presets.put(defaultPreset.getLabel(), defaultPreset);
        if (buildInPreset != null) {
            presets.put(buildInPreset.getLabel(), buildInPreset);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return name;
    }

    public SettingGroup getSettings() {
        return settings;
    }

    @Override
    public LabelHolder getPrimary() {
        // Null on a channel built with the three-argument constructor, so callers must check it
        // before use.
        return buildInPreset;
    }

    @Override
    public LabelHolder getSecondary() {
        return defaultPreset;
    }

    @Override
    public LabelHolder getByName(String name) {
        return presets.get(name);
    }

    @Override
    public Set<String> getKeys() {
        // The map's live key view, in insertion order.
        return presets.keySet();
    }
}
