/*
 * Defines string-valued enums for wifi modules, wifi keys, parameter keys, imaging modes, image
 * features, color parameters and pw parameters, plus a base node class. Every enum stores its
 * string in value, returns that string from toString, and offers all(), which builds a new array
 * of its constants in declaration order. Callers such as ProbeProfile use these strings as keys:
 * ImageFeature.COMPOUND gives "compound" for a settings lookup, and WifiModule.WIFI_MODUAL_BM23
 * gives the module string. ConfigNode itself has no fields and answers every query with a fixed
 * default.
 */
package wifi.probe;

import java.util.List;

public class ConfigNode {

    public enum WifiModule {
        WIFI_MODUAL_3200("wifi_modual_3200"),
        WIFI_MODUAL_BM23("wifi_modual_bm23"),
        WIFI_MODUAL_3235("wifi_modual_3235")  ;

        /**
         * Reading value directly and calling toString give the same string.
         */
        public final String value;

        WifiModule(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Returns a new array on each call, so a caller that edits it does not change what later
         * calls return. A constant added to the enum must also be added here, or all() leaves it
         * out.
         */
        public static WifiModule[] all(){
            return new WifiModule[]{WIFI_MODUAL_3200, WIFI_MODUAL_BM23, WIFI_MODUAL_3235};
        }

    }

    public enum ProbeWifiKey {
        WIFI_CHANNEL("wifi_channel"),
        /**
         * Unlike the other strings in these enums, this one is upper case, "PROBE_SN", so a lookup
         * by it must match that case.
         */
        PROBE_SN("PROBE_SN");

        public final String value;

        ProbeWifiKey(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        public static ProbeWifiKey[] all(){
            return new ProbeWifiKey[]{WIFI_CHANNEL, PROBE_SN};
        }

    }

    public enum ParamKey{
        TRANSDUCER("transducer"),
        BUILD_IN_PA("build_in_pa"),
        BASE("base"),
        GRAY_MAP("gray_map"),
        MODE("mode"),
        LIVE("live"),
        ZOOM("zoom"),
        GAIN("gain"),
        BM_LINE("bm_line"),
        AP("ap"),
        MAGNETIC_READ("magnetic_read"),
        MAGNETIC_CALIBRATION_SET("magnetic_calibration_set"),
        MAGNETIC_CALIBRATION("magnetic_calibration"),
        /**
         * The constant name drops the underscores that its string keeps: "image_unit_checker".
         */
        IMAGEUNITCHECKER("image_unit_checker");



        public final String value;

        ParamKey(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Lists all fourteen constants in the order they are declared, so it matches values().
         */
        public static ParamKey[] all(){
            return new ParamKey[]{
                    TRANSDUCER,
                    BUILD_IN_PA,
                    BASE,
                    GRAY_MAP,
                    MODE,
                    LIVE,
                    ZOOM,
                    GAIN,
                    BM_LINE,
                    AP,
                    MAGNETIC_READ,
                    MAGNETIC_CALIBRATION_SET,
                    MAGNETIC_CALIBRATION,
                    IMAGEUNITCHECKER
            };
        }
    }

    public enum ImagingMode{
        MODE_B("mode_b"),
        MODE_BC("mode_bc"),
        MODE_BP("mode_bp"),
        MODE_BD("mode_bd"),
        MODE_BM("mode_bm"),
        MODE_CW("mode_cw");

        public final String value;

        ImagingMode(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Six modes ending with MODE_CW; the trailing comma in the initializer is legal Java and
         * adds no element.
         */
        public static ImagingMode[] all(){
            return new ImagingMode[]{
                    MODE_B,
                    MODE_BC,
                    MODE_BP,
                    MODE_BD,
                    MODE_BM,
                    MODE_CW,
            };
        }
    }

    public enum ImageFeature{
        IMAGE_ENHANCE("image_enhance"),
        DYNAMIC_RANGE("dynamic_range"),
        HARMONIC("harmonic"),
        FOCUS("focus"),
        COMPOUND("compound"),
        VGAIN("vgain"),
        BIOPSY_ENHANCE("biopsy_enhance");

        /**
         * toString returns this field, and ProbeProfile reads it that way as the key for the
         * COMPOUND settings lookup.
         */
        public String value;

        ImageFeature(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Seven features in declaration order, with COMPOUND fifth.
         */
        public static ImageFeature[] all(){
            return new ImageFeature[]{
                    IMAGE_ENHANCE, DYNAMIC_RANGE, HARMONIC, FOCUS, COMPOUND, VGAIN, BIOPSY_ENHANCE
            };
        }
    }

    public enum ColorParam{
        COLOR_POWER_FOCUS("color_power_focus"),
        COLOR_F0("color_f0"),
        COLOR_POWER_GAIN("color_power_gain"),
        COLOR_POWER_WF("color_power_wf"),
        COLOR_POWER_PRF("color_power_prf"),
        COLOR_POWER_QUADRANGLE("color_power_quadrangle") ;

        public final String value;

        ColorParam(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Six color constants in declaration order.
         */
        public static ColorParam[] all(){
            return new ColorParam[]{
                    COLOR_POWER_FOCUS,
                    COLOR_F0,
                    COLOR_POWER_GAIN,
                    COLOR_POWER_WF,
                    COLOR_POWER_PRF,
                    COLOR_POWER_QUADRANGLE
            };
        }
    }

    public enum PowerParam{
        PW_FOCUS("pw_focus"),
        PW_F0("pw_f0"),
        PW_PRF("pw_prf"),
        PW_VOLUME("pw_volume"),
        PW_STEER("pw_steer"),
        PW_GAIN("pw_gain"),
        PW_DYNAMIC_RANGE("pw_dynamic_range"),
        PW_ANGLE("pw_angle"),
        PW_SINGLE_TASK("pw_single_task");

        public final String value;

        PowerParam(String value) {
            this.value = value;
        }

        @Override
        public String toString(){
            return value;
        }

        /**
         * Nine pw constants in declaration order.
         */
        public static PowerParam[] all(){
            return new PowerParam[]{
                    PW_FOCUS,
                    PW_F0,
                    PW_PRF,
                    PW_VOLUME,
                    PW_STEER,
                    PW_GAIN,
                    PW_DYNAMIC_RANGE,
                    PW_ANGLE,
                    PW_SINGLE_TASK
            };
        }
    }

    /**
     * A node made here reports no parent, an empty label, null keys and value, and inactive.
     */
    public ConfigNode(){}

    /**
     * Discards the argument, so getParent still returns null afterwards.
     */
    public void setParent(ConfigNode parent){}
    public ConfigNode getParent(){return null;}
    public String getLabel(){return "";}
    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    public List<String> getKeys(){return null;}
    public Object getValue(){return null;}
    /**
     * Fixed at false for this base class.
     */
    public boolean isActive(){
        return false;
    }
}
