/*
 * Shows colour-flow or power frames in a view inflated from the color_viewer layout and keeps its
 * labels and colour bar in step with each frame. obtain() hands out one cached instance per screen
 * key. initViews() must run before frames arrive, because it binds every widget and installs a
 * ColorBoxTouchHandler on the image. drawFrame() then routes each frame to showColorData() or
 * showPowerData() by the data entry it carries. The touch handler reads the flipped flag when
 * panning, and the frozen flag chooses the colour bar bitmap and the image's frozen state.
 */
package app.colorview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.USImageButton;
import com.mimero.pvus_android.measure.USMarkView;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.USImageView;
import com.mimero.pvus_android.view.USScaleView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import model.FrameEvent;
import model.BData;
import model.ColorData;
import model.Frame;
import model.PowerData;

public class ColorViewer2 extends EnhanceViewer {

    /**
     * Cache filled by obtain() and keyed "viewer_left" or "viewer_right"; it is created on first
     * use.
     */
    public static Map<String, ColorViewer2> instances2;
    public static ColorViewer2 instance4;
    public TextView gainLabel2 ;
    public TextView steerLabel ;
    public TextView modeLabel ;
    public ImageView colorBar;
    public TextView topLabel, bottomLabel;

    /**
     * Last power values copied from a power frame by showPowerData().
     */
    public float powerA, powerB, powerC, powerD;
    /**
     * Read by ColorBoxTouchHandler: when true, a pan resizes the ROI symmetrically instead of
     * moving it.
     */
    public boolean flipped = false;
    /**
     * Applied on the next showColorData(); setFrozen() only stores it.
     */
    public boolean frozen = false;
    public GestureDetector gestureDetector2;

    public ColorViewer2(Activity activity) {
        super(activity);
    }

    /**
     * Synchronized, so concurrent first calls cannot create two viewers for one key. Calls that
     * are not full screen, and full-screen calls for the first screen, share "viewer_left"; only
     * full screen with isFirstScreen false gets "viewer_right". The activity is used only when a
     * viewer is created, and later calls return the existing viewer.
     */
    public static synchronized ColorViewer2 obtain(Activity activity, boolean isFullScreen, boolean isFirstScreen) {
        if(instances2 == null) {
            instances2 = new HashMap<>();
        }

        String key = "viewer_left";
        if(isFullScreen) {
            if(isFirstScreen) {
                key = "viewer_left";
            }else {
                key = "viewer_right";
            }
        }

        ColorViewer2 viewer = instances2.get(key);
        if(viewer == null) {
            viewer = new ColorViewer2(activity);
            instances2.put(key, viewer);
        }
        return viewer;
    }

    @Override
    public void onViewStateChanged(int state) {
        super.onViewStateChanged(state);
        // Only states 0 and 1 change clickability; any other state leaves it as it was.
        if(state == 0) {
            imageView.setClickable(false);
        }else if(state == 1) {
            imageView.setClickable(true);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupTouchListener() {
        imageView.setClickable(true);
        // A fresh handler is installed on each call and replaces any earlier listener on the
        // image.
        imageView.setOnTouchListener(new ColorBoxTouchHandler(this));


    }
    @Override
    public void setTextAlpha(int value) {
        super.setTextAlpha(value);
        // The product is computed in int arithmetic before it becomes a float, so the fraction is
        // lost: a value of 10 gives 255 and 5 gives 127.
        float scale = value * 255 / 10;
        gainLabel2.setTextColor(Color.argb((int)scale, 245, 245, 220));
        steerLabel.setTextColor(Color.argb((int)scale, 245, 245, 220));
        modeLabel.setTextColor(Color.argb((int)scale, 245, 245, 220));
    }

    @Override
    public void applyFrameParams(Frame f) {
        // Depth, overlay and scale go to the scale view only while a zoom other than 1.0 is
        // active, and b_data must then be present. When a frame has both colour and power data,
        // the power overlay is set last.
        if(BaseViewer.imageSource != null && BaseViewer.imageSource.getZoom() != 1.0) {
            BData bData = (BData) f.data.get("b_data");

            scaleView.setDepth((int) bData.depth);

            ColorData cData = (ColorData) f.data.get("color_data");
            PowerData pData = (PowerData) f.data.get("power_data");

            if(cData != null) {
                scaleView.setOverlay(cData.overlay, -16737946);
            }
            if(pData != null) {
                scaleView.setOverlay(pData.overlay, -16737946);
            }

            scaleView.setScale(BaseViewer.imageSource.getScale());
        }

    }

    public final void updateColorValues(Frame f) {

        // Requires a color_data entry, because the cast value is used at once.
        ColorData cData = (ColorData)f.data.get("color_data");

        // velocity shown at the ends of the colour bar, halved so the range is centred
        float val = cData.shift * 154000.0f
                / (cData.frequency * 1000000.0f * 4.0f * (float)Math.cos(1.0471976f)) / 2.0f;

        // The top and bottom labels show the same value with opposite signs and one decimal, so
        // 12.34 shows as "12.3" and "-12.3".
        NumberFormat dFormat = new DecimalFormat("##0.0");
        topLabel.setText("" + dFormat.format(val) );
        bottomLabel.setText("" + dFormat.format(-val));

    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public final void showColorData(Frame f) {

        BData bData = (BData) f.data.get("b_data");
        ColorData cData = (ColorData) f.data.get("color_data");

        // The colour bar bitmap below is also chosen by frozen, so the image and the bar follow
        // the same flag.
        imageView.setFrozenState(frozen);

        topLabel.setVisibility(View.VISIBLE);
        bottomLabel.setVisibility(View.VISIBLE);

        Matrix matrix = new Matrix();
        // The colour bar is stretched 15 times in width and 1.5 times in height, with filtering,
        // into a new bitmap before display.
        matrix.postScale(15, 1.5f );
        Bitmap bm = BaseViewer.imageSource.getColorBar(frozen);
        Bitmap bm2 = Bitmap.createBitmap(bm, 0,0, bm.getWidth(), bm.getHeight(),matrix ,true );
        colorBar.setImageBitmap(bm2 );
        updateColorValues(f);


        // Acoustic output labels are filled only when the layout provides miLabel. In TIB mode the
        // TIS slot is relabelled and shows the TIB value.
        if(miLabel != null) {
            ProbeControl.ColorResult colorResult = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.PDI,
                    bData.beamStart, bData.beamEnd);

            miLabel.setText("" + colorResult.mi);

            if(ProbeControl.isTibMode()) {
                tisValue.setText("TIB");
                tisLabel.setText("" + colorResult.tib);

            }else {
                tisValue.setText("TIS");
                tisLabel.setText("" + colorResult.tis);
            }

            tibLabel.setText("" + colorResult.tib);
        }

        modeLabel.setText("Color GN");

        // Gain and steer are printed as the raw values the frame carries.
        gainLabel2.setText("" + cData.gain);
        steerLabel.setText("" + cData.steer);


    }

    public final void showPowerData(Frame f) {
        BData bData = (BData)f.data.get("b_data");
        PowerData pData = (PowerData)f.data.get("power_data");

        BaseViewer.imageSource.getZoom();

        // The end labels are hidden for power frames and shown again by showColorData().
        topLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);
        Matrix matrix = new Matrix();
        matrix.postScale(15, 1.5f);
        Bitmap bm = BaseViewer.imageSource.getPowerBar();
        Bitmap bm2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        colorBar.setImageBitmap(bm2);

        // Kept on the viewer after this frame is drawn.
        powerA = pData.powerA;
        powerB = pData.powerB;
        powerC = pData.powerC;
        powerD = pData.powerD;
        // The steer value is truncated to an int before display.
        int steer = (int)pData.steer;

        if (miLabel != null) {
            ProbeControl.ColorResult colorResult = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.PDI,
                    bData.beamStart, bData.beamEnd);

            miLabel.setText("" + colorResult.mi);

            if (ProbeControl.isTibMode()) {
                tisValue.setText("TIB");
                tisLabel.setText("" + colorResult.tib);
            } else {
                tisValue.setText("TIS");
                tisLabel.setText("" + colorResult.tis);
            }
        }

        modeLabel.setText("PDI GN");
        gainLabel2.setText("" + pData.gain);
        steerLabel.setText("" + steer);
    }

    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        // Every widget below is looked up in this newly inflated view, so initViews must run
        // before any drawing or label update.
        rootView = activity.getLayoutInflater().inflate(R.layout.color_viewer, null);

        imageView = (USImageView)rootView.findViewById(R.id.color_image);
        scaleView = (USScaleView)rootView.findViewById(R.id.color_scale);
        grayBarsView = (ImageView)rootView.findViewById(R.id.color_grayBars);
        measureView = (USMarkView)rootView.findViewById(R.id.color_mark_view);

        miLabel = (TextView)rootView.findViewById(R.id.color_mi_label);
        tisLabel = (TextView)rootView.findViewById(R.id.color_tis_label);
        tibLabel = (TextView)rootView.findViewById(R.id.color_tib_label);
        tisValue = (TextView)rootView.findViewById(R.id.color_tis);
        timeLabel = (TextView)rootView.findViewById(R.id.color_timelabel);
        gainLabel = (TextView)rootView.findViewById(R.id.color_gainlabel);
        enhLabel = (TextView)rootView.findViewById(R.id.color_enh);
        drLabel = (TextView)rootView.findViewById(R.id.color_dr);
        fLabel = (TextView)rootView.findViewById(R.id.color_f);
        liveLabel = (TextView)rootView.findViewById(R.id.color_live_label);
        countLabel = (TextView)rootView.findViewById(R.id.color_count_label);
        gainLabel2 = (TextView)rootView.findViewById(R.id.color_gain);
        steerLabel = (TextView)rootView.findViewById(R.id.color_steer);
        modeLabel = (TextView)rootView.findViewById(R.id.color_);
        colorBar = (ImageView)rootView.findViewById(R.id.color_colorbar);
        topLabel = (TextView)rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView)rootView.findViewById(R.id.colorbar_bottom_label);

        infoLayout = (LinearLayout)rootView.findViewById(R.id.color_information);


        fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.color_fivebuttons_layout);

// binding buttons
        upButton = (USImageButton)rootView.findViewById(R.id.color_btn_up);
        leftButton = (USImageButton)rootView.findViewById(R.id.color_btn_left);
        sureButton = (ImageButton)rootView.findViewById(R.id.color_btn_sure);
        rightButton = (USImageButton)rootView.findViewById(R.id.color_btn_right);
        downButton = (USImageButton)rootView.findViewById(R.id.color_btn_down);
        outLeftButton = (USImageButton)rootView.findViewById(R.id.color_btn_out_left);
        outRightButton = (USImageButton)rootView.findViewById(R.id.color_btn_out_right);
        cleanButton = (ImageButton)rootView.findViewById(R.id.color_clean);

        annotationEditText = (EditText)rootView.findViewById(R.id.color_annote_editext);


        // Sets the shared touch radius to 10 millimetres, converted to pixels for this display.
        GeneralViewer.touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        // The touch listener is installed last, after imageView has been bound.
        bindButtonListeners();
        setupTouchListener();
    }

    @Override
    public boolean isSupported() {
        // Always true for this viewer.
        return true;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public void drawFrame(FrameEvent fe) {
        // The base class draws first; the rest waits until the image view exists and has a
        // non-zero width.
        super.drawFrame(fe);


        if(imageView == null) return;
        if(imageView.getWidth() == 0) return;

        Frame f = fe.frame;

        // Colour data wins when a frame carries both entries; a frame with neither leaves the
        // labels and bar unchanged.
        if(f.data.containsKey("color_data")) {
            showColorData(f);
        }else if(f.data.containsKey("power_data")) {
            showPowerData(f);
        }

    }

    @Override
    public void setFrozen(boolean frozen) {
        // Stores the flag only; the display changes with the next colour frame.
        this.frozen = frozen;
    }


}
