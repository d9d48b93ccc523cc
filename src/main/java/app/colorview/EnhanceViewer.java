/*
 * Builds and updates an image viewer whose overlay labels show enhancement, dynamic range,
 * frequency and acoustic output values read from each frame's "b_data" entry. Viewers are cached
 * in a static map, with one for the right 3D view and one shared by the left 3D view and the
 * non-3D view. initViews inflates the layout and binds the child views; until it runs, the labels
 * are null, so drawFrame and setTextAlpha rely on it having run first. A global layout listener
 * set up there moves the annotation editor out from under the soft keyboard.
 */
package app.colorview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;

import app.fetal.Layout2;
import app.fetal.TextAnnotation;
import model.FrameEvent;

import java.util.HashMap;
import java.util.Map;

import model.BData;
import model.Frame;
import imaging.ImageSource;

public class EnhanceViewer extends GeneralViewer {
    public static final String TAG = "ENHANCE_VIEW_DSCOR";

    public static EnhanceViewer instance = null;
    /**
     * Lazily created cache of viewers keyed "viewer_left" or "viewer_right", filled only by
     * getInstance3.
     */
    public static Map<String, EnhanceViewer> instances = null;

    public TextView enhLabel;

    public TextView drLabel;

    public TextView fLabel;

    /**
     * Holds the last value given to setBiopsyMode, but only for calls made while biopsyView
     * existed.
     */
    public boolean biopsyEnhance;

    /**
     * A non-3D request maps to the same "viewer_left" key as a left 3D request, so both get one
     * shared viewer. Synchronization keeps two callers from creating two viewers for one key. The
     * activity is used only when a viewer is first built for a key.
     */
    public static synchronized EnhanceViewer getInstance3(Activity activity, boolean is3D, boolean is3DLeft) {
        if (null == instances) {
            instances = new HashMap<>();
        }
        String key = null;
        if (is3D && is3DLeft) {
            key = "viewer_left";
        } else if (is3D && !is3DLeft) {
            key = "viewer_right";
        } else {
            key = "viewer_left";
        }
        EnhanceViewer instance = instances.get(key);
        if (null == instance) {
            instance = new EnhanceViewer(activity);
            instances.put(key, instance);
        }
        return instance;
    }

    @Override
    public void setTextAlpha(int alpha) {
        super.setTextAlpha(alpha);
        // alpha is on a 0–10 scale and the product is divided as ints before becoming a float, so
        // alpha 5 gives 1275/10 = 127, not 127.5.
        float r = 255 * alpha / 10;
        this.enhLabel.setTextColor(Color.argb((int) r, 245, 245, 220));
        this.drLabel.setTextColor(Color.argb((int) r, 245, 245, 220));
        this.fLabel.setTextColor(Color.argb((int) r, 245, 245, 220));
    }

    public EnhanceViewer(Activity activity) {
        super(activity);
    }

    @Override
    public void applyFrameParams(Frame frame) {
        // When there is no current image source or the zoom is exactly 1, the frame's parameters
        // are not applied and the scale view keeps its previous state.
        if (null == ImageSource.getCurrent() ||
                BaseViewer.imageSource.getZoom() == 1d) {
            return;
        }
        // Assumes the frame carries a BData under "b_data"; a missing entry makes data null and
        // the next line fails.
        BData data = (BData) frame.data.get("b_data");
        scaleView.setDepth((int) data.depth);
        scaleView.setFocus(data.focusPosition, -1);
        scaleView.setRevert(BaseViewer.isReverted());
        scaleView.setScale(BaseViewer.imageSource.getScale());
    }

    @Override
    public void initViews(Activity activity) {
        this.activity = activity;

        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.enhance_viewer, null);
        imageView = rootView.findViewById(R.id.enhance_image);
        scaleView = rootView.findViewById(R.id.enhance_scale);
        grayBarsView = rootView.findViewById(R.id.enhance_grayBars);
        miLabel = rootView.findViewById(R.id.enhance_mi_label);
        tisLabel = rootView.findViewById(R.id.enhance_tis_label);
        tibLabel = rootView.findViewById(R.id.enhance_tib_label);
        tisValue = rootView.findViewById(R.id.enhance_tis);
        timeLabel = rootView.findViewById(R.id.enhance_timelabel);
        gainLabel = rootView.findViewById(R.id.enhance_gainlabel);
        enhLabel = rootView.findViewById(R.id.enhance_enh);
        drLabel = rootView.findViewById(R.id.enhance_dr);
        fLabel = rootView.findViewById(R.id.enhance_f);
        liveLabel = rootView.findViewById(R.id.enhance_live_label);
        countLabel = rootView.findViewById(R.id.enhance_count_label);

        measureView = rootView.findViewById(R.id.enhance_mark_view);
        biopsyView = rootView.findViewById(R.id.enhance_biopsy);
        biopsyPositionLabel = rootView.findViewById(R.id.enhance_biopsy_position_label);
        biopsyPositionXLabel = rootView.findViewById(R.id.enhance_biopsy_position_x_label);
        biopsyAngleLabel = rootView.findViewById(R.id.enhance_biopsy_angel_label);

        fiveButtonsLayout = rootView.findViewById(R.id.enhance_fivebuttons_layout);
        upButton = rootView.findViewById(R.id.enhance_btn_up);
        leftButton = rootView.findViewById(R.id.enhance_btn_left);
        sureButton = rootView.findViewById(R.id.enhance_btn_sure);
        rightButton = rootView.findViewById(R.id.enhance_btn_right);
        downButton = rootView.findViewById(R.id.enhance_btn_down);

        outLeftButton = rootView.findViewById(R.id.enhance_btn_out_left);
        outRightButton = rootView.findViewById(R.id.enhance_btn_out_right);
        cleanButton = rootView.findViewById(R.id.enhance_clean);
        annotationEditText = rootView.findViewById(R.id.enhance_annote_editext);

        // Sets the static touch radius shared by every GeneralViewer to 10 mm converted to pixels
        // for this display.
        GeneralViewer.touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f,
                activity.getResources().getDisplayMetrics());
        infoLayout = rootView.findViewById(R.id.enhance_information);
        // Runs after every view above is bound, since the listeners refer to those fields.
        this.bindButtonListeners();
        this.setupTouchListener();

        //键盘弹出布局处理
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        isKeyBoardShow = false;
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                Rect r = new Rect();
                //获取当前窗口实际的可见区域
                EnhanceViewer.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                float h = (r.bottom - r.top);
                int softKeyboardHeight = 0;
                // For example, with screenHeight 1920 and a visible height of 1000, the keyboard
                // height is 920, which exceeds 1920/3 = 640, so it counts as shown.
                softKeyboardHeight = (int)(screenHeight - h);
                boolean visible = (softKeyboardHeight > screenHeight/3f);
                // Acts only when keyboard visibility changes, not on every layout pass.
                if ((isKeyBoardShow && !visible) ||
                        !isKeyBoardShow && visible) {
                    isKeyBoardShow = visible;
                    TextAnnotation t = measureView.editingText;
                    if (t != null) {
                        Layout2.MarkRect mr = t.getBounds();
                        // When the keyboard closes, the editor goes back to the annotation's own
                        // corner.
                        if (!visible) {
                            annotationEditText.setX(mr.left);
                            annotationEditText.setY(mr.top);
                        } else if (mr.top > r.bottom - r.top - 80) {
                            annotationEditText.setY(screenHeight - softKeyboardHeight - 150);
                        }
                    }
                }
            }
        };
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public void drawFrame(FrameEvent e) {
        // The base class draws first; the calls below only refresh the overlay text.
        super.drawFrame(e);
        BData data = (BData) e.frame.data.get("b_data");
        this.enhLabel.setText("" + data.enhance);
        this.drLabel.setText("" + data.dynamicRange);
        // Acoustic output is looked up only when the MI label was bound.
        if (null != this.miLabel) {
            ProbeControl.ColorResult result = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.B,
                    data.frequency, data.powerLevel);
            this.miLabel.setText("" + result.mi);
            // tisValue receives the index name and tisLabel its number, so in TIB mode both show
            // TIB and the TIS value is not displayed.
            if (ProbeControl.isTibMode()) {
                this.tisValue.setText("TIB");
                this.tisLabel.setText("" + result.tib);
            } else {
                this.tisValue.setText("TIS");
                this.tisLabel.setText("" + result.tis);
            }
            this.tibLabel.setText("" + result.tib);
        }
        this.fLabel.setText(Acoustics.formatFrequency(ProbeControl.getProbeName(), data.frequency) + " MHz");
    }

    /**
     * If biopsyView is null, the call does nothing and biopsyEnhance keeps its old value.
     */
    public void setBiopsyMode(boolean enhance) {
        if (null !=biopsyView) {
            this.biopsyEnhance = enhance;
            biopsyView.setBiopsyEnhance(enhance);
        }
    }


}
