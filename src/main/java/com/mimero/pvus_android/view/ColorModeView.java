package com.mimero.pvus_android.view;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The B-mode viewer the colour and PW records are shown in (MainActivity shows stored PW records
 * in it, and the B-mode panel serves it): a GeneralViewer of its own, one per screen side.
 */
public class ColorModeView extends GeneralViewer {
    public static Map<String, ColorModeView> viewers = new HashMap<>();

    public static synchronized ColorModeView getInstance(Activity activity, boolean dualDisplay, boolean left) {
        String key = dualDisplay && !left ? "viewer_right" : "viewer_left";
        ColorModeView viewer = viewers.get(key);
        if (viewer == null) {
            viewer = new ColorModeView(activity);
            viewers.put(key, viewer);
        }
        return viewer;
    }

    public ColorModeView(Activity activity) {
        super(activity);
    }
}
