/*
 * Pairs a name, which also serves as its label, with a settings group and a frame pipeline; Mode
 * gives the preset-key suffixes 'default' and 'build_in_pa'.
 */
package wifi.probe;

public class ProbePreset extends LabelHolder {
    public enum Mode {
        DEFAULT("default"),
        BUILD_IN_PA("build_in_pa");

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static Mode[] allModes() {
            return new Mode[]{DEFAULT, BUILD_IN_PA};
        }

        Mode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public String label;
    }

    public String name;
    public SettingGroup probeSettings;
    public FrameProcessor pipeline;

    public ProbePreset(String name, SettingGroup probeSettings) {
        this.name = name;
        this.probeSettings = probeSettings;
    }

    @Override
    public String getLabel() {
        return name;
    }
}
