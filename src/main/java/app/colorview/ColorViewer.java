/*
 * Shows one colour Doppler or power Doppler image in a single or split screen. initViews inflates
 * the layout and binds the labels, buttons and images. drawFrame then sends each frame to
 * showColorData or showPowerData, depending on which data block the frame carries. Those methods
 * redraw the colour bar, the velocity scale labels and the text readouts, and copy the frame's
 * min, max, mid and range into public fields. obtain caches one instance per screen side, and a
 * TouchHandler handles touches on the image, reading markLocked, frozen and several inherited
 * views from this class.
 */
package app.colorview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import model.FrameEvent;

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

import model.BData;
import model.ColorData;
import model.Frame;
import model.PowerData;

public class ColorViewer extends EnhanceViewer {
	public static ColorViewer instance;
	/**
	 * Cache of viewers keyed by screen side, filled lazily by obtain; being static, it hands back
	 * the same viewer on every later request for that side.
	 */
	public static Map<String, ColorViewer> viewers;
	public TextView frequencyText;
	public TextView gainText;
	public TextView steerText;
	public TextView gainNameText;
	public TextView prfText;
	public TextView wallFilterText;
	/**
	 * Range values of the most recently shown colour or power frame, overwritten by showColorData
	 * and showPowerData.
	 */
	public float minValue;
	public float maxValue;
	public float midValue;
	public float rangeValue;
	public TextView topScaleLabel;
	public TextView bottomScaleLabel;
	public ImageView colorBarView;
	/**
	 * When true, a one-finger drag in TouchHandler resizes the ROI instead of moving the image.
	 */
	public boolean markLocked = false;
	/**
	 * Passed to the image view and to the colour bar lookup in showColorData; TouchHandler also
	 * ignores swipes while it is set.
	 */
	public boolean frozen = false;
	
	public ColorViewer(Activity activity) {
		super(activity);
	}
	
	@Override
	public boolean isSupported() {
		return true;
	}
    
	@Override
	public boolean isFrozen() {
		return this.frozen;
	}
	
	@Override
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}
	
	public static synchronized ColorViewer obtain(Activity activity,
			boolean isSplit, boolean isLeft) {
		// The method is synchronized, so two callers cannot create two maps or two viewers for one
		// key. A non-split request always uses the left key, so it shares its viewer with the left
		// half of a split screen.
		if (viewers == null) viewers = new HashMap<String, ColorViewer>();
		String key = "viewer_left";
		if (isSplit) {
			key = isLeft ? "viewer_left" : "viewer_right";
		}
		ColorViewer viewer = viewers.get(key);
		// The activity argument is used only when a viewer is created here; a cached viewer is
		// returned as is.
		if (viewer == null) {
			viewer = new ColorViewer(activity);
			viewers.put(key, viewer);
		}
		return viewer;
	}
	
	@Override
	public void onViewStateChanged(int state) {
		super.onViewStateChanged(state);
		// State 1 makes the image clickable and shows its size, state 0 undoes both, and any other
		// state leaves them as they are.
		if (state == 1) {
			imageView.setClickable(true);
			imageView.setShowSize(true);
		} else if (state == 0) {
			imageView.setClickable(false);
			imageView.setShowSize(false);
		}
	}
	
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void setupTouchListener() {
		imageView.setClickable(true);
		// Each call attaches a new handler, so its pointer count and ROI snapshot start fresh.
		imageView.setOnTouchListener(new TouchHandler(this));
	}
	
	@Override
	public void setTextAlpha(int alpha) {
		super.setTextAlpha(alpha);
		// Integer arithmetic runs before the float conversion: 10 gives 2550 / 10 = 255, and 5
		// gives 1275 / 10 = 127.
		float a = alpha * 255 / 10;
		gainText.setTextColor(Color.argb((int) a, 245, 245, 220));
		steerText.setTextColor(Color.argb((int) a, 245, 245, 220));
		gainNameText.setTextColor(Color.argb((int) a, 245, 245, 220));
		prfText.setTextColor(Color.argb((int) a, 245, 245, 220));
		wallFilterText.setTextColor(Color.argb((int) a, 245, 245, 220));
	}
	
	@Override
	public void applyFrameParams(Frame frame) {
		// Overlay and scale change only while the image is zoomed; at zoom 1.0 the scale view is
		// left untouched. The frame must carry b_data here, since its depth is read without a
		// check.
		if (imageSource != null && imageSource.getZoom() != 1.0) {
			BData bData = (BData) frame.data.get("b_data");
			scaleView.setDepth((int) bData.depth);
			ColorData cData = (ColorData) frame.data.get("color_data");
			PowerData pData = (PowerData) frame.data.get("power_data");
			if (cData != null) scaleView.setOverlay(cData.colorMap, 0xFF009966);
			// When a frame carries both blocks, the power overlay is set after the colour one,
			// with the same fixed colour.
			if (pData != null) scaleView.setOverlay(pData.colorMap, 0xFF009966);
			scaleView.setRevert(BaseViewer.isReverted());
			scaleView.setScale(imageSource.getScale());
		}
	}
	
	
	/**
	 * Requires color_data in the frame. Worked example: prf 4000 and frequency 5 (freq 5e6) give
	 * 154000 * 4000 / (5e6 * 4 * 0.5) / 2 = 30.8, shown as 30.8 and -30.8. With a PA-2C probe in
	 * scan mode 1 the PRF is halved first, giving 15.4.
	 */
	public final void updateColorScale(Frame frame) {
			ColorData d = (ColorData) frame.data.get("color_data");
			int prf = d.prf;
			float freq = d.frequency * 1000000;
			
			// maximum velocity at a 60 degree beam angle
			float velocity = 154000 * 
					((ProbeControl.getProbeName().startsWith("PA-2C")
					&& ProbeControl.getScanMode() == 1)
					? (float)prf/2 : prf)
					/ (freq * 4 * (float)Math.cos(60 * Math.PI / 180.0f)) / 2;
			// The pattern keeps exactly one decimal and no grouping, so 30.8 prints as 30.8 and
			// zero as 0.0.
			NumberFormat df = new DecimalFormat("##0.0");
			topScaleLabel.setText("" + df.format(velocity));
			bottomScaleLabel.setText("" + df.format(-velocity));
	}
	
	public void setMarkLocked(boolean locked) {
		markLocked = locked;
	}
	
	public boolean getMarkLocked() {
		return markLocked;
	}
	
	/**
	 * Expects both b_data and color_data in the frame; drawFrame calls it only when color_data is
	 * present, and b_data is read without a check for the acoustic output.
	 */
	public final void showColorData(Frame frame) {
		BData bData = (BData) frame.data.get("b_data");
		ColorData cData = (ColorData) frame.data.get("color_data");
		imageView.setFrozenState(frozen);
		topScaleLabel.setVisibility(View.VISIBLE);
		bottomScaleLabel.setVisibility(View.VISIBLE);
		Matrix matrix = new Matrix();
		// Stretches the bar 15 times horizontally and 1.5 times vertically, with filtering, before
		// display.
		matrix.postScale(15.0f, 1.5f);
		// The bar depends on the frozen state and is rebuilt on every call.
		Bitmap colorBar = imageSource.getColorBar(frozen);
		Bitmap bitmap = Bitmap.createBitmap(colorBar, 0, 0, colorBar.getWidth(), 
				colorBar.getHeight(), matrix, true);
		colorBarView.setImageBitmap(bitmap);
			updateColorScale(frame);
		minValue = cData.min;
		maxValue =cData.max;
		midValue = cData.mid;
		rangeValue = cData.range;
		int steer = (int) cData.steer;
		// The acoustic labels are optional in the layout; when miLabel is absent the MI, TIS and
		// TIB readouts are all skipped. In TIB mode the TIS slot shows the TIB name and value,
		// while tibLabel shows TIB in both modes.
		if (miLabel != null) {
			ProbeControl.ColorResult MITIS = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.Color, bData.transmitLevel, bData.transmitCycles);
			miLabel.setText("" + MITIS.mi);
			if (ProbeControl.isTibMode()) {
				tisValue.setText("TIB");
				tisLabel.setText("" + MITIS.tib);
			} else {
				tisValue.setText("TIS");
				tisLabel.setText("" + MITIS.tis);
			}
			tibLabel.setText("" + MITIS.tib);
		}
		android.icu.text.DecimalFormat df = new android.icu.text.DecimalFormat("0.0");
		// a negative test frequency falls back to the frame's frequency
		float testFreq = Acoustics.getCenterFreq(ProbeControl.getProbeName());
		float displayFreq = testFreq < 0 ? cData.frequency : testFreq;
		// One decimal, so a frequency of 5 shows as 5.0MHz.
		frequencyText.setText(df.format(displayFreq) + "MHz"); 
		gainNameText.setText("Color GN");
		gainText.setText("" + cData.gain);
		steerText.setText("" + steer);
		// PRF in kHz, halved for PA-2C probes in scan mode 1 to match the velocity scale: 4000
		// shows as 4.0K, or 2.0K when halved.
		float fprf = (float) cData.prf / 1000;
		if (ProbeControl.getProbeName().startsWith("PA-2C")
				&& ProbeControl.getScanMode() == 1)
			fprf /= 2;
		prfText.setText("" + fprf + "K");
		wallFilterText.setText("" + cData.wallFilter);
	}
	
	/**
	 * Power counterpart of showColorData; expects b_data and power_data in the frame. It hides the
	 * velocity labels and uses the power bar, which does not depend on the frozen state. It
	 * reports the acoustic output for PDI mode.
	 */
	public final void showPowerData(Frame frame) {
		BData bData = (BData) frame.data.get("b_data");
		PowerData pData = (PowerData) frame.data.get("power_data");
		imageSource.getZoom();
		topScaleLabel.setVisibility(View.INVISIBLE);
		bottomScaleLabel.setVisibility(View.INVISIBLE);
		Matrix matrix = new Matrix();
		matrix.postScale(15.0f, 1.5f);
		Bitmap powerBar = imageSource.getPowerBar();
		Bitmap bitmap = Bitmap.createBitmap(powerBar, 0, 0, 
				powerBar.getWidth(), powerBar.getHeight(), 
				matrix, true);
		colorBarView.setImageBitmap(bitmap);
		
		minValue = pData.min;
		maxValue = pData.max;
		midValue = pData.mid;
		rangeValue = pData.range;
		
		// Unlike the colour path, tibLabel is left unchanged here.
		if (miLabel != null) {
			ProbeControl.ColorResult MITIS = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.PDI, bData.transmitLevel, bData.transmitCycles);
			miLabel.setText("" + MITIS.mi);
			if (ProbeControl.isTibMode()) {
				tisValue.setText("TIB");
				tisLabel.setText("" + MITIS.tib);
			} else {
				tisValue.setText("TIS");
				tisLabel.setText("" + MITIS.tis);
			}
			
		}
		
		android.icu.text.DecimalFormat df = new android.icu.text.DecimalFormat("0.0");
		// a negative test frequency falls back to the probe's frequency
		float testFreq = Acoustics.getCenterFreq(ProbeControl.getProbeName());
		float displayFreq = testFreq < 0 ? ProbeControl.getCenterFrequency() : testFreq;
		frequencyText.setText(df.format(displayFreq) + "MHz"); 
		gainNameText.setText("PDI GN");
		gainText.setText("" + pData.gain);
		steerText.setText("" + pData.steer);
		// PRF in kHz with no probe-dependent halving: 4000 shows as 4.0K.
		float fprf = (float) pData.prf / 1000;
		ProbeControl.getProbeName().startsWith("PA-2C ");
		prfText.setText("" + fprf + "K");
		wallFilterText.setText("" + pData.wallFilter);
	}
	
	@Override
	public void initViews(Activity context) {
		activity = context;
		rootView = context.getLayoutInflater().
				inflate(R.layout.color_ex_viewer, null);
		imageView = (USImageView) rootView.findViewById(R.id.color_ex_image);
		scaleView = (USScaleView) rootView.findViewById(R.id.color_ex_scale);
		grayBarsView = (ImageView) rootView.findViewById(R.id.color_ex_grayBars);
		measureView = (USMarkView) rootView.findViewById(R.id.color_ex_mark_view);
		miLabel = (TextView) rootView.findViewById(R.id.color_ex_mi_label);
		tisLabel = (TextView) rootView.findViewById(R.id.color_ex_tis_label);
		tibLabel = (TextView) rootView.findViewById(R.id.color_ex_tib_label);
		tisValue = (TextView) rootView.findViewById(R.id.color_ex_tis);
		timeLabel = (TextView) rootView.findViewById(R.id.color_ex_timelabel);
		gainLabel = (TextView) rootView.findViewById(R.id.color_ex_gainlabel);
		liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
		enhLabel = (TextView) rootView.findViewById(R.id.color_ex_enh);
		drLabel = (TextView) rootView.findViewById(R.id.color_ex_dr);
		fLabel = (TextView) rootView.findViewById(R.id.color_ex_f);
		gainText = (TextView) rootView.findViewById(R.id.color_ex_gain);
		frequencyText = (TextView) rootView.findViewById(R.id.color_ex_f0);
		steerText = (TextView) rootView.findViewById(R.id.color_ex_steer);
		gainNameText = (TextView) rootView.findViewById(R.id.color_ex_);
		liveLabel = (TextView) rootView.findViewById(R.id.color_ex_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.color_ex_count_label);
		prfText = (TextView) rootView.findViewById(R.id.color_ex_prf);
		wallFilterText = (TextView) rootView.findViewById(R.id.color_ex_wf);
		colorBarView = (ImageView) rootView.findViewById(R.id.color_ex_colorbar);
		topScaleLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
		bottomScaleLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.color_ex_information);
		fiveButtonsLayout = (RelativeLayout) rootView.
				findViewById(R.id.color_ex_fivebuttons_layout);
		upButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_up);
		leftButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_left);
		sureButton = (ImageButton) rootView.findViewById(R.id.color_ex_btn_sure);
		rightButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_right);
		downButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_down);
		outLeftButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_out_left);
		outRightButton = (USImageButton) rootView.findViewById(R.id.color_ex_btn_out_right);
		cleanButton = (ImageButton) rootView.findViewById(R.id.color_ex_clean);
		annotationEditText = (EditText) rootView.findViewById(R.id.color_ex_annote_editext);
		// Static touch radius shared by all viewers: 10 mm converted to pixels for this display.
		GeneralViewer.touchRadius = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_MM, 10,
				context.getResources().getDisplayMetrics());
		
		// Listeners are attached last, once the image view and the buttons are bound.
		bindButtonListeners();
		setupTouchListener();
	}
	
	@Override
	public void drawFrame(FrameEvent event) {
		super.drawFrame(event);
		if (imageView == null || imageView.getWidth() == 0) 
			return;
		Frame frame = event.frame;
		if (frame.data.containsKey("color_data")) {
			showColorData(frame);
		} else if (frame.data.containsKey("power_data")) {
			showPowerData(frame);
		}
	}
}
