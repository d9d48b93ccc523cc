package com.mimero.pvus_android.view;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.measure.USMarkView;

import app.fetal.Annotation;
import app.fetal.Layout2;
import app.fetal.MarkGroup;
import imaging.ImageSource;
import model.FrameEvent;

/**
 * The viewers' common base: the current viewer and the container it is shown in, the image source
 * that maps frames to the screen, the flip and freeze state they share, and the views and hooks
 * each viewer fills in (initViews inflates its layout, drawFrame shows a frame, addAnnotation
 * starts a mark on the frozen image ...).
 */
public class BaseViewer {
    public static BaseViewer instance;
    /** The view the current viewer is shown in. */
    public static ViewGroup mainContainer;

    /** The on-screen x of the middle of the container the viewers are shown in. */
    public static int containerMiddle() {
        int[] location = new int[2];
        mainContainer.getLocationOnScreen(location);
        return location[0] + mainContainer.getWidth() / 2;
    }
    public static ImageSource imageSource = ImageSource.findSource("GENERAL_VIEW_DSCOR");
    public static boolean frozen;
    /** Set while a control changes the probe without the viewer redrawing after it. */
    public static boolean skipUpdate;
    public static boolean flipHorizontal;
    public static boolean flipVertical;
    public static boolean showInformation = true;
    public static boolean dualSupported;
    public static boolean guideVisible;
    /** One image on screen (not the dual view). */
    public static boolean sOneDisplay = true;

    /** Told when a mark is moved or cleared. */
    public interface MarkCallback {
        void onUpdated(Layout2 layout);

        void onCleared();
    }

    public Activity activity;
    public View rootView;
    public USImageView imageView;
    public USScaleView scaleView;
    public USBiopsyView biopsyView;
    public ImageView grayBarsView;
    public TextView miLabel;
    public TextView tisLabel;
    public TextView tibLabel;
    /** Names the index tisLabel shows: TIS or TIB. */
    public TextView tisValue;
    public TextView liveLabel;
    public TextView countLabel;
    public LinearLayout infoLayout;
    public USMarkView measureView;
    public FrameEvent currentFrame;
    /** Where swipes and taps go (MainActivity's UI handler). */
    public Handler handler;
    public MarkCallback markCallback;
    public String viewType = "GENERAL_VIEW_DSCOR";
    public boolean isWide;
    public boolean colorBarFlipped;

    public BaseViewer() {
    }

    public BaseViewer(Activity activity) {
        this.activity = activity;
    }

    /** Makes a viewer the current one when there is none yet. */
    public static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new BaseViewer();
        }
    }

    public static BaseViewer getCurrent() {
        return instance;
    }

    /** Shows a viewer in a container (its views made on first use) and makes it the current one. */
    public static void attachView(ViewGroup container, BaseViewer viewer) {
        if (viewer.rootView == null) {
            viewer.initViews((Activity) container.getContext());
        }
        if (viewer.rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) viewer.rootView.getParent()).removeView(viewer.rootView);
        }
        container.removeAllViews();
        container.addView(viewer.rootView);
        mainContainer = container;
        // The viewer made current shows the live state the screen showed (setDisplayState told the one before).
        if (instance != viewer && instance != null && instance.liveLabel != null && viewer.liveLabel != null) {
            viewer.liveLabel.setText(instance.liveLabel.getText());
        }
        instance = viewer;
        if (viewer.infoLayout != null) {
            viewer.infoLayout.setVisibility(showInformation ? View.VISIBLE : View.GONE);
        }
    }

    public static void setFlipLr(boolean flip) {
        flipHorizontal = flip;
    }

    public static boolean isFlipLr() {
        return flipHorizontal;
    }

    public static void setFlipUb(boolean flip) {
        flipVertical = flip;
    }

    public static boolean isFlipUb() {
        return flipVertical;
    }

    /** The image is upside down, so the depth scale runs upward. */
    public static boolean isReverted() {
        return flipVertical;
    }

    public static void setDualSupported(boolean supported) {
        dualSupported = supported;
    }

    public static void setGuideVisible(boolean visible) {
        guideVisible = visible;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void initViews(Activity activity) {
        this.activity = activity;
    }

    public void drawFrame(FrameEvent frameEvent) {
        currentFrame = frameEvent;
    }

    public void releaseImage() {
    }

    /** Whether the viewer takes touches on its image. */
    public boolean isSupported() {
        return false;
    }

    public void onFreezeChanged(boolean isFrozen) {
    }

    public void onViewStateChanged(int newState) {
    }

    /**
     * The live state: 1 live, 0 frozen, 2 reviewing the buffered frames (frozen too). Each viewer
     * hears the change through onFreezeChanged and onViewStateChanged.
     */
    public void setDisplayState(int state) {
        frozen = state != 1;
        if (liveLabel != null) {
            liveLabel.setText(frozen ? "FREEZE" : "LIVE");
        }
        onFreezeChanged(frozen);
        onViewStateChanged(state);
    }

    /** Shown and frozen, so marks can be added. */
    public boolean isActive() {
        return instance == this && frozen;
    }

    public boolean isEditable() {
        return frozen && measureView != null;
    }

    public void addAnnotation(Annotation annotation) {
    }

    public void setDrawingRegion(MarkGroup group) {
    }

    public void resetMarks() {
    }

    /** Removes every mark from the image. */
    public void clearMarks() {
        if (measureView != null && measureView.markGroup != null) {
            measureView.markGroup.removeAll();
            measureView.selectedMark = null;
            measureView.drawingMark = null;
            measureView.invalidate();
        }
    }

    public int getDisplayMode() {
        return 0;
    }

    public void setNeedle(Needle.Line needle) {
    }

    /** Shows the current frame again (after a setting changed); resetting drops unfinished marks. */
    public void refresh(boolean redraw, boolean reset) {
        if (reset) {
            resetMarks();
        }
        if (redraw && currentFrame != null) {
            drawFrame(currentFrame);
        }
    }

    /** Shows which of the stored frames is on screen, as "index/count" (1-based). */
    public void setSequence(int index, int count) {
        if (countLabel != null) {
            countLabel.setText(index + "/" + count);
        }
    }

    /** Large screens lay the viewer's panels out wide. */
    public void setLargeScreen(boolean largeScreen) {
        isWide = largeScreen;
    }

    /** The PW spectrum's Baseline step (0 to 4), as the strip is drawn and the VTI's envelope taken. */
    public int getDensity() {
        return com.mimero.pvus_android.ProbeControl.getPwMode();
    }

    /** Millimetres per screen pixel of the image on show (the saved DICOM files' pixel spacing). */
    public float getMmPerPixel() {
        return imageSource.getScale();
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean isFrozen) {
        frozen = isFrozen;
    }

    public boolean isColorBarFlipped() {
        return colorBarFlipped;
    }

    public void setColorBarFlipped(boolean flipped) {
        colorBarFlipped = flipped;
    }
}
