package com.mimero.pvus_android.view;

import com.mimero.magneticpositiondemo.jni.Needle;

import imaging.ImageSource;

/** Puts the magnetic needle's line over the image of the viewer on show. */
public class OverlayManager {
    public static final OverlayManager instance = new OverlayManager();

    public static OverlayManager getInstance() {
        return instance;
    }

    public static ImageSource getImageSource() {
        return BaseViewer.imageSource;
    }

    /** A segment the tracker found (null: none) is drawn on the current viewer while the needle guide is on. */
    public void setNeedle(Needle.Segment segment) {
        BaseViewer viewer = BaseViewer.getCurrent();
        if (viewer != null) {
            viewer.setNeedle(segment == null || !com.mimero.pvus_android.ProbeControl.isNeedleEnabled() ? null : new Needle.Line(segment));
        }
    }
}
