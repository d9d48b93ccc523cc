package com.mimero.pvus_android.view;

/** The lung B-line display switch the B-mode panel toggles (the lung exam's B-line row). */
public class USImageSurfaceView {
    public static boolean bLineEnabled;

    public static boolean isBLineEnabled() {
        return bLineEnabled;
    }

    public static void setEnableBLine(boolean enabled) {
        bLineEnabled = enabled;
    }
}
