package com.mimero.pvus_android.view;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.fetal.Annotation;
import model.FrameEvent;

/**
 * Two B images side by side (the dual display's left and right GeneralViewers). One side is
 * selected (mode 0 left, 1 right): it takes the new frames and the marks, while the other keeps
 * the image it last showed. A tap on either image sends MSG_TAP_LEFT or MSG_TAP_RIGHT to the
 * handler, whose owner selects that side with setMode.
 */
public class DualModeView extends BaseViewer {
    public static DualModeView instance;

    public GeneralViewer left;
    public GeneralViewer right;
    public int mode;

    /** The one dual view; a null activity gives the existing one. */
    public static synchronized DualModeView getInstance(Activity activity) {
        if (instance == null && activity != null) {
            instance = new DualModeView(activity);
        }
        return instance;
    }

    public DualModeView(Activity activity) {
        super(activity);
        left = GeneralViewer.getInstance(activity, true, true);
        right = GeneralViewer.getInstance(activity, true, false);
    }

    @Override
    public void initViews(Activity activity) {
        super.initViews(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (GeneralViewer viewer : new GeneralViewer[]{left, right}) {
            if (viewer.rootView == null) {
                viewer.initViews(activity);
            }
            if (viewer.rootView.getParent() instanceof ViewGroup) {
                ((ViewGroup) viewer.rootView.getParent()).removeView(viewer.rootView);
            }
            row.addView(viewer.rootView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        rootView = row;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public BaseViewer getSubViewer() {
        return mode == 0 ? left : right;
    }

    /** Back to one image: the left side selected, the right one cleared. */
    public void exitDualMode() {
        mode = 0;
        right.releaseImage();
    }

    @Override
    public void setHandler(Handler handler) {
        super.setHandler(handler);
        left.setHandler(handler);
        right.setHandler(handler);
    }

    @Override
    public void drawFrame(FrameEvent frameEvent) {
        super.drawFrame(frameEvent);
        getSubViewer().drawFrame(frameEvent);
    }

    @Override
    public void setDisplayState(int state) {
        super.setDisplayState(state);
        getSubViewer().setDisplayState(state);
    }

    @Override
    public boolean isEditable() {
        return getSubViewer().isEditable();
    }

    @Override
    public void addAnnotation(Annotation annotation) {
        getSubViewer().addAnnotation(annotation);
    }
}
