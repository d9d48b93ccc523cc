package com.mimero.pvus_android.view;

/**
 * The viewers' common base (GeneralViewer and its siblings extend it). So far only the members
 * the build's callers use: the current viewer and the image scale it shows, which the saved DICOM
 * files carry as their pixel spacing.
 */
public class BaseViewer {
    public static BaseViewer instance;

    /** Millimetres per image pixel of the image on show; the viewer sets it with its image. */
    public float mmPerPixel;

    /** Makes a viewer the current one when there is none yet. */
    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new BaseViewer();
        }
    }

    public static BaseViewer getInstance() {
        return instance;
    }

    public float getMmPerPixel() {
        return mmPerPixel;
    }
}
