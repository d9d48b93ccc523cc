/*
 * Shows one ultrasound image pane: it inflates the general_viewer layout, binds its image, scale,
 * gray bar, label, mark and biopsy views, and on every frame event renders the image and refreshes
 * the time, gain and acoustic-output labels. Touches on the mark view place, select, drag and
 * free-draw measurement layouts and text annotations, and the direction buttons either move the
 * biopsy guide or nudge the selected mark's anchor. biopsyIsSeted decides which of the two the
 * buttons and mark touches serve. Freeze changes start a FadeThread that posts alpha steps to
 * uiHandler, which fades the labels. initViews must run first, since every other method uses the
 * views it assigns.
 */
package com.mimero.pvus_android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonoHealth.microVUE.R;
import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.USImageButton;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.AppHelper;
import com.mimero.pvus_android.measure.USMarkView;

import app.fetal.EditableMeasure;
import app.fetal.Layout2;
import app.fetal.LayoutHelper;
import app.fetal.PointMark;
import app.fetal.MarkGroup;
import app.fetal.Annotation;
import app.fetal.TextAnnotation;

import model.FrameEvent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import imaging.ImageSource;
import model.Frame;
import model.BData;

public class GeneralViewer extends BaseViewer implements View.OnClickListener {
	
	/**
	 * Layout kinds compared against the inherited viewType; only VIEW_DSCOR_TYPE changes behaviour
	 * in the image view's swipe handling below.
	 */
	public static final String LINE_VIEW_DSCOR_TYPE = "GENERAL_LINE_VIEW_DSCOR";
	public static final String VIEW_DSCOR_TYPE = "GENERAL_VIEW_DSCOR";
	public static final String VIEW_DSCOR_FULL_TYPE = "GENERAL_VIEW_DSCOR_FULL";
	public static final String VIEW_DOUBLE_DSCOR_TYPE = "GENERAL_VIEW_DOUBLE_DSCOR";
	public static final String VIEW_DOUBLE_DSCOR_1_TYPE = "GENERAL_VIEW_DOUBLE_DSCOR_1";
	public static final String VIEW_DOUBLE_DSCOR_2_TYPE = "GENERAL_VIEW_DOUBLE_DSCOR_2";
	public static final String VIEW_DSCOR_VERTICAL_TYPE = "GENERAL_VIEW_DSCOR_VERTICAL";
	public static final String VIEW_DSCOR_VERTICAL_FULL_TYPE = "GENERAL_VIEW_DSCOR_VERTICAL_FULL";

	// VIEW_HANDLER
	public static final int MSG_SWIPE_FORWARD = 0x2001;
	public static final int MSG_SWIPE_BACKWARD = 0x2002;
	public static final int MSG_SWIPE_ALT = 0x2003;
	/**
	 * Tap codes are sent on every ACTION_DOWN in the image view. Swipe codes are sent on a mostly
	 * horizontal ACTION_UP or on a fling.
	 */
	public static final int MSG_TAP_LEFT = 0x2004;
	public static final int MSG_TAP_RIGHT = 0x2005;

	// VIEWS
	public TextView timeLabel;
	public TextView gainLabel;
	public TextView biopsyPositionLabel;
	public TextView biopsyPositionXLabel;
	public TextView biopsyAngleLabel;

	// BIOPSY CONTROLS
	public RelativeLayout fiveButtonsLayout;
	public ImageButton cleanButton;
	public ImageButton sureButton;
	public USImageButton upButton;
	public USImageButton leftButton;
	public USImageButton rightButton;
	public USImageButton downButton;
	public USImageButton outLeftButton;
	public USImageButton outRightButton;

	public EditText annotationEditText;
	/**
	 * Becomes true when setBiopsyMode gets mode 1 or 2. The sure button, addAnnotation and
	 * onViewStateChanged with a state other than 1 clear it. While it is true, onClick moves the
	 * biopsy guide and touches on the mark view are passed through unhandled.
	 */
	public boolean biopsyIsSeted = false;
	/**
	 * Set once a multi-point layout has received move points, or a deletable multi-point mark is
	 * selected. The clean button then also resets the group's pendingMulti.
	 */
	public boolean isFreeDrawing = false;
	public String tempAnnote;

	public static GeneralViewer sInstance;
	/**
	 * Ten millimetres converted to pixels in initViews and shared by every viewer. Dragged marks
	 * are placed 0.7 of this up and to the left of the finger, so the finger does not cover them.
	 */
	public static float touchRadius;
	/**
	 * One viewer per display slot, created lazily by getInstance.
	 */
	public static Map<String, GeneralViewer> sViewersByName;

	public GestureDetector gestureDetector;

	public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
	/**
	 * Display height read once in initViews; the layout listener measures the keyboard against it.
	 */
	public float screenHeight;

	/**
	 * Last keyboard state the layout listener saw. The listener acts only when its fresh estimate
	 * differs from this.
	 */
	public boolean isKeyBoardShow;
	public boolean isTouching = false;

	/**
	 * Synchronized, so two callers cannot both create a viewer for one key. Without dualDisplay
	 * the key is always "viewer_left", whatever left is, so the single-display viewer and the left
	 * dual-display viewer are the same object.
	 */
	public synchronized static GeneralViewer getInstance(Activity activity, boolean dualDisplay,boolean left) {
		if (sViewersByName == null) {
			sViewersByName = new HashMap<String, GeneralViewer>();
		}

		String key = "viewer_left";
		if (dualDisplay) {
			key = left?"viewer_left":"viewer_right";
		}
		GeneralViewer viewer = sViewersByName.get(key);
		if (viewer == null) {
			viewer = new GeneralViewer(activity);
			sViewersByName.put(key, viewer);
		}
		return viewer;
	}
	
	public GeneralViewer(Activity activity) {
		super(activity);
	}

	@Override
	public void initViews(Activity activity) {
		super.initViews(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		rootView = inflater.inflate(R.layout.general_viewer, null);

		scaleView = (USScaleView) rootView.findViewById(R.id.general_scale);
		imageView = (USImageView) rootView.findViewById(R.id.general_image);
		grayBarsView = (ImageView) rootView.findViewById(R.id.general_grayBars);
		miLabel = (TextView) rootView.findViewById(R.id.general_mi_label);
		tisLabel = (TextView) rootView.findViewById(R.id.general_tis_label);
		tibLabel = (TextView) rootView.findViewById(R.id.general_tib_label);
		tisValue = (TextView) rootView.findViewById(R.id.general_tis);
		timeLabel = (TextView) rootView.findViewById(R.id.general_timelabel);
		gainLabel = (TextView) rootView.findViewById(R.id.general_gainlabel);
		liveLabel = (TextView) rootView.findViewById(R.id.general_live_label);
		countLabel = (TextView) rootView.findViewById(R.id.general_count_label);
		measureView = (USMarkView) rootView.findViewById(R.id.mark_view);

		// BIOPSY CONTROLS
		biopsyView = (USBiopsyView) rootView.findViewById(R.id.general_biopsy);
		biopsyPositionLabel = (TextView) rootView.findViewById(R.id.general_biopsy_position_label);
		biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.general_biopsy_position_x_label);
		biopsyAngleLabel = (TextView) rootView.findViewById(R.id.general_biopsy_angel_label);
		fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.general_fivebuttons_layout);
		upButton = (USImageButton) rootView.findViewById(R.id.general_btn_up);
		leftButton = (USImageButton) rootView.findViewById(R.id.general_btn_left);
		sureButton = (ImageButton) rootView.findViewById(R.id.general_btn_sure);
		rightButton = (USImageButton) rootView.findViewById(R.id.general_btn_right);
		downButton = (USImageButton) rootView.findViewById(R.id.general_btn_down);
		outLeftButton = (USImageButton) rootView.findViewById(R.id.general_btn_out_left);
		outRightButton = (USImageButton) rootView.findViewById(R.id.general_btn_out_right);

		cleanButton = (ImageButton) rootView.findViewById(R.id.general_clean);
		annotationEditText = (EditText) rootView.findViewById(R.id.general_annote_editext);
		infoLayout = (LinearLayout) rootView.findViewById(R.id.general_information);

		// COMPLEX_UNIT_MM scales by the display's xdpi over 25.4; at 254 dpi this gives 100 px.
		touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, activity.getResources().getDisplayMetrics());
		
		bindButtonListeners();
		setupTouchListener();
		// With more than one display the labels start fully transparent; setTextAlpha, driven by
		// the fade thread, makes them visible again.
		if(!sOneDisplay)
			setTextAlpha(0);
		
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		isKeyBoardShow = false;

		// Keyboard height is estimated as screen height minus the visible frame height. With a
		// screen of 1920 and a visible frame of 1000 the estimate is 920, which is above 640, so
		// the keyboard counts as shown.
		globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				// the soft keyboard counts as shown when it hides more than a third of the screen
				int heightKeyboard = (int) (screenHeight - (rect.bottom - rect.top));
				boolean isKeyboardShow = heightKeyboard > screenHeight / 3;
				// True exactly when the stored state and the new estimate disagree.
				if ((isKeyBoardShow && !isKeyboardShow) || (!isKeyBoardShow && isKeyboardShow)) {
					isKeyBoardShow = isKeyboardShow;
					// Only a text annotation being edited is moved. When the keyboard hides, the
					// edit box returns to the annotation's own bounds.
					TextAnnotation annotation = measureView.editingText;
					if(annotation != null) {
						Layout2.MarkRect position = annotation.getBounds();
						if(!isKeyBoardShow) {
							annotationEditText.setX(position.left);
							annotationEditText.setY(position.top);
						}else {
							// When the annotation's top lies within 80 px of the visible bottom,
							// the box is lifted to 150 px above the keyboard top. Example: screen
							// 1920, keyboard 920, so y = 850.
							if(position.top > rect.bottom - rect.top - 80)
								annotationEditText.setY(screenHeight - heightKeyboard - 150);
						}
					}
				}
			}
		};
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@Override
	public void setDrawingRegion(MarkGroup group) {
		USMarkView measureView = this.measureView;

		int w=measureView.getWidth();
		measureView.getHeight();

		float innerWidth=120*MyApplication.getDipUnitPx();
		float innerHeight=60*MyApplication.getDipUnitPx();

		if(isWide) {
			innerWidth=180*MyApplication.getDipUnitPx();
			innerHeight=80*MyApplication.getDipUnitPx();
		}

		float innerX=w-innerWidth;
		float innerY=20;

		Layout2.MarkRect drawingRegion=new Layout2.MarkRect(innerX,innerY,innerWidth,innerHeight);
		LayoutHelper.setDefaultRect(drawingRegion);

		measureView.setMarkGroup(group);

		// Biopsy buttons stay visible while a biopsy adjustment is active; otherwise they are
		// hidden along with the clean button and edit box.
		if(!this.biopsyIsSeted) {

			setButtonsVisible(false);
		}
		cleanButton.setVisibility(View.INVISIBLE);
		annotationEditText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Updates the scale view's depth, reversal and scale only while a current ImageSource exists
	 * and the field imageSource reports a zoom other than 1.0.
	 */
	public void applyFrameParams(Frame frame) {
		if (ImageSource.getCurrent() != null && imageSource.getZoom() != 1.0) {
			BData bData = (BData)frame.data.get("b_data");
			scaleView.setDepth((int) bData.depth);
			scaleView.setRevert(BaseViewer.isReverted());
			scaleView.setScale(imageSource.getScale());
		}
	}

	@Override
	public void resetMarks() {
		MarkGroup group = measureView.markGroup;
		if ( group != null) {

			group.clearPending();
			commitAnnotation();

			measureView.invalidate();
			measureView.markGroup.pendingMulti = false;


			isFreeDrawing = false;

			setButtonsVisible(false);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void addAnnotation(Annotation annotation) {
		if(this.biopsyIsSeted) {
			this.biopsyIsSeted = false;
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);
		}
		if (measureView == null) return;
		if (measureView.pendingText != null) return;
		if ( measureView.editingText != null) {
			commitAnnotation();
		}
		if(measureView.drawingMark !=null){
			if(annotation instanceof PointMark){
				measureView.markGroup.add(annotation);
			}
			return;
		}

		// The group holds at most four type-1 layouts; a fifth shows the measure_max toast and is
		// not added.
		if((annotation.getType() == 1) && (measureView.markGroup.countOfType(1) >= 4)) {
			Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_SHORT).show();
			return;
		}

		if (annotation.getType() == 1) {
			// A new multi-point layout replaces an unfinished one rather than stacking on it. A
			// new point measure likewise replaces a pending point.
			if(measureView.markGroup.pendingMulti && ((Layout2) annotation).isMultiPoint() && measureView.markGroup.lastMultiMark() != null) {
				measureView.markGroup.remove(measureView.markGroup.lastMultiMark());
				measureView.markGroup.pendingMulti = false;
				isFreeDrawing = false;
			}
			if(measureView.markGroup.pointPending && ((Layout2) annotation).isPointMeasure() && measureView.markGroup.getLastPoint() != null) {
				measureView.markGroup.remove(measureView.markGroup.getLastPoint());
				measureView.markGroup.pointPending = false;
			}

		}

		measureView.markGroup.clearAll();
		measureView.markGroup.add(annotation);

		if (annotation.getType() == 1) {
			Layout2 layout = (Layout2)annotation;
			layout.setScale(imageSource.getScale());
			layout.setWideLayout(isWide);
			// A multi-point layout becomes the drawing target, and both of its bitmaps use mark
			// kind 4. Other layouts take their bitmaps from getKind, once unselected and once
			// selected.
			if(layout.isMultiPoint()){
				measureView.drawingMark = layout;
				Bitmap bitmap1 = USMarkView.getMarkBitmap(4, false);
				Bitmap bitmap2 = USMarkView.getMarkBitmap(4, false);
				measureView.drawingMark.setBitmaps(bitmap1, bitmap2);
			}else{
				int count = layout.getKind();
				layout.setBitmaps(USMarkView.getMarkBitmap(count, false), USMarkView.getMarkBitmap(count, true));
			}
			measureView.selectedMark = null;
		}else if (annotation.getType() == 2) {
			// A text annotation waits in pendingText until the next ACTION_DOWN gives it bounds.
			measureView.pendingText = (TextAnnotation)annotation;
			measureView.pendingText.reset();
			measureView.editingText = null;
		}

		measureView.invalidate();
		// Immediate layouts are complete on insertion. They return before a touch listener is
		// installed, so any listener set by an earlier call stays active.
		if (annotation.getType() == 1 && ((Layout2) annotation).isImmediate()) {
			measureView.drawingMark = null;
			return;
		}
		measureView.setClickable(true);
		// Each call installs a fresh listener, replacing the one from the previous call.
		measureView.setOnTouchListener(new View.OnTouchListener() {
			private float lastY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the mark view first hides the soft keyboard opened for the
				// annotation edit box.
				InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(annotationEditText.getWindowToken(), 0);
				if (biopsyIsSeted) {
					return onTouchIgnored(v,event);
				}
				return onTouchMarks(v,event);
			}

			private boolean onTouchMarks(View v, MotionEvent event) {

				float x = event.getX();
				float y = event.getY();

				PointF point = new PointF(x, y);
				// The hit point shifted 0.7 touchRadius up and left; with touchRadius 100, a touch
				// at (500, 400) gives (430, 330). The same shift is used by moveTo during drags,
				// so hit tests and drags agree.
				PointF offset = new PointF((float) (x - (touchRadius * 0.7)), (float) (y - (touchRadius * 0.7)));
				switch (event.getAction()) {
					// A multi-point drawing gains a point for every move sample. Otherwise the
					// selected mark follows the finger, but only if it has an anchor.
					case MotionEvent.ACTION_MOVE: {

						Layout2 c = measureView.drawingMark;
						if(c != null && c.isMultiPoint()){
							PointF p = new PointF(event.getX(), event.getY());
							measureView.drawingMark.addPoint(p);
							measureView.invalidate();
							isFreeDrawing = true;
						} else {
							Layout2 layout = measureView.selectedMark;
							if (layout != null && layout.getAnchor() != null) {
								isTouching = false;

								// While MyApplication.isActive, the mark also gets a round
								// magnifier icon cropped from the image view. The crop centre is
								// shifted a further 0.25 touchRadius, so x 500 with touchRadius
								// 100 gives cropX 405. ACTION_UP drops the icon again.
								if (MyApplication.isActive()) {
									measureView.selectedMark.moveTo((float) (event.getX() - (touchRadius * 0.7)), (float) (event.getY() - (touchRadius * 0.7)));

									Bitmap bitmap = AppHelper.captureView(imageView);
									float cropX = event.getX() - touchRadius * 0.7F - touchRadius * 0.25F;
									float cropY = event.getY() - 0.7F * touchRadius - touchRadius * 0.25F;
									Bitmap bm = AppHelper.cropAroundPoint(bitmap, cropX, cropY);
									Bitmap circleBitmap =   AppHelper.toCircleBitmap(bm);
									measureView.selectedMark.icon = circleBitmap;
								} else {
									measureView.selectedMark.moveTo((float) (event.getX() - (touchRadius * 0.7)), (float) (event.getY() - (touchRadius * 0.7)));
								}
								if (markCallback != null) markCallback.onUpdated(measureView.selectedMark);

								measureView.invalidate();
							}
						}
						break;
					} case MotionEvent.ACTION_DOWN: {
						isTouching = true;

						lastY = event.getY();

						if ( measureView.pendingText != null && !measureView.pendingText.isComplete()) {
							// Clamps the text box inside the root view. y is at most the root
							// height minus the box height, and x is at most the root width minus
							// the box width minus 80. With root width 1080 and box width 400, x is
							// capped at 600.
							if (y > rootView.getHeight() - annotationEditText.getHeight()) {
								y = rootView.getHeight() - annotationEditText.getHeight();
							}
							if (x > rootView.getWidth() - annotationEditText.getWidth() - 80) {
								x = rootView.getWidth() - annotationEditText.getWidth() - 80;
							}
							Layout2.MarkRect rect = new Layout2.MarkRect(x, y, annotationEditText.getWidth(), 50);
							float textSize = annotationEditText.getTextSize();
							measureView.pendingText.setTextSize(textSize);
							measureView.pendingText.setBounds(rect);
							measureView.invalidate();

							// Once its bounds are set the text is complete and moves from pending
							// to editing. The edit box placement further down then shows it.
							if (measureView.pendingText.isComplete()) {
								measureView.editingText = measureView.pendingText;
								measureView.pendingText = null;
							}
						} else if (measureView.drawingMark != null && !measureView.drawingMark.isComplete()) {
							// A multi-point (free) layout only collects points here; it completes on
							// ACTION_UP. Other layouts finish once they reach their point count,
							// and the tapped layout becomes selected.
							if(measureView.drawingMark.isMultiPoint()){
								measureView.drawingMark.addPoint(point);
							}else {
								measureView.drawingMark.addPoint(point);
								measureView.invalidate();

								if (measureView.drawingMark.isComplete()) {
									measureView.drawingMark = null;
								}
								// After a non-free point is added, the offset point is hit-tested
								// so the tapped layout becomes selected.
								Annotation annotation = measureView.markGroup.findAt(offset);
								if (annotation != null && annotation.getType() == 1) {

									measureView.selectedMark = (Layout2) annotation;
								}
							}

						} else {

							// Hit-tests at the raw point, not the offset. An empty spot deselects
							// and commits any text being edited. A text annotation commits the
							// previous one and becomes the edited text, and a type-1 hit becomes
							// selected.
							measureView.markGroup.clearAll();
							measureView.selectedMark = null;
							Annotation annotation = measureView.markGroup.findAt(point);

							if (annotation == null) {
								if (isFreeDrawing) {
									EditableMeasure measure = (EditableMeasure) measureView.markGroup.lastMultiMark();
									if (measure != null && isNearPoints(GeneralViewer.this, measure.getMeasurePoints(), point)) {
										PointF pointF = new PointF(measure.getRect().left + 5, measure.getRect().top + 5);
										measureView.markGroup.findAt(pointF);
									}
								}
								measureView.selectedMark = null;
								commitAnnotation();
							} else if (annotation.getType() != 1) {

								if (annotation.getType() == 2) {
									commitAnnotation();
									measureView.editingText = (TextAnnotation)annotation;
								}
							} else {

								measureView.selectedMark = (Layout2)annotation;

							}
						}
						// The clean button sits 40 px left of a deletable mark's right edge and 10
						// px below its top; rect left 100, width 200 and top 50 give (260, 60).
						// For edited text it sits at the bounds' top-right corner.
						if (measureView.selectedMark != null) {
							if (measureView.selectedMark.isDeletable()) {
								cleanButton.setX(measureView.selectedMark.getRect().left + measureView.selectedMark.getRect().width - 40);
								cleanButton.setY(measureView.selectedMark.getRect().top + 10);
								cleanButton.setVisibility(View.VISIBLE);

								if(measureView.selectedMark.isMultiPoint() ){
									isFreeDrawing = true;
								}
							}
						} else {
							TextAnnotation annotation = measureView.editingText;
							if (annotation != null) {
								cleanButton.setX(annotation.getBounds().left +measureView.editingText.getBounds().width);
								cleanButton.setY(measureView.editingText.getBounds().top);
								cleanButton.setVisibility(View.VISIBLE);
							} else {
								cleanButton.setVisibility(View.INVISIBLE);
							}
						}

						measureView.invalidate();
						// Without a selection the view turns non-clickable. The exception is an
						// unfinished drawing, which stays clickable unless it is multi-point and
						// canFinish. A selected mark keeps the view clickable and shows the
						// direction buttons when it has an anchor.
						if(measureView.selectedMark == null){

							setButtonsVisible(false);

							if(measureView.drawingMark!=null){
								if(measureView.drawingMark.isMultiPoint() && ((EditableMeasure)measureView.drawingMark).canFinish()) {
									measureView.setClickable(false);
								}
							}else{
								measureView.setClickable(false);
							}
						}else{
							measureView.setClickable(true);
							if(measureView.selectedMark.getAnchor() != null){
								{
									setButtonsVisible(true);
								}
							}
						}

						// The edit box is laid over the edited text's bounds. An empty text shows
						// the ANNOTATE hint instead of text.
						if(measureView.editingText != null) {
							Layout2.MarkRect position = measureView.editingText.getBounds();
							annotationEditText.setX(position.left);
							annotationEditText.setY(position.top);
							annotationEditText.setWidth((int) position.width);
							String text =  measureView.editingText.getText();
							if ( text == null|| text.length() <= 0) {
								annotationEditText.setHint("ANNOTATE");
							}else {
								annotationEditText.setText(text);
							}
							annotationEditText.setVisibility(View.VISIBLE);
						}
						break;
					} case MotionEvent.ACTION_UP: {
						Layout2 layout = measureView.drawingMark;
						if(layout != null && layout.isMultiPoint()) {

							PointF point1 = new PointF(event.getX(), event.getY());
							measureView.drawingMark.addPoint(point1);

							EditableMeasure measure = (EditableMeasure) measureView.drawingMark;
							measure.finish();
							measureView.drawingMark = null;

						}
						{
							Layout2 arrowLayout = measureView.selectedMark;
							if (arrowLayout != null) {
								arrowLayout.icon = null;
								measureView.invalidate();
							}
						}

						isTouching = false;
						break;
					}

				}
				// Returning false lets the view's own onTouchEvent run. A clickable view consumes
				// the gesture, so MOVE and UP still reach this listener; a non-clickable view lets
				// later touches fall through to the views behind it.
				return false;
			}

			private boolean onTouchIgnored(View v, MotionEvent event) {
				return false;
			}
		});
	}

	@Override
	public void setNeedle(Needle.Line needle) {
		imageView.setNeedleLine(needle);
	}


	// LIFECYCLE
	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void releaseImage() {
		if(imageView==null)
			return;
		imageView.release();
	}

	@Override
	public void drawFrame(FrameEvent frameEvent) {
		// Frames are skipped until the image view has been laid out, the source accepts the view
		// size, and a nonzero pixels-per-mm is known. currentFrame is stored before the null-frame
		// check.
		if(imageView==null)
			return;
		if(imageView.getWidth()==0)
			return;
		currentFrame = frameEvent;
		Frame frame = frameEvent.frame;
		if (frame == null) return;
		if (frame.date == null) return;

		if ( !imageSource.updateSize(imageView.getWidth(), imageView.getHeight()))	{
			return;
		}
		if(imageSource.getPixelsPerMm()==0) {
			return;
		}
		// The cast assumes every frame's data map holds a BData under "b_data"; gain and probe
		// indices are read from it below.
		BData bData = (BData)frame.data.get("b_data");

		applyFrameParams(frame);

		imageView.render(frameEvent, imageSource, getDisplayMode(), isReverted());

		// The gray bar is stretched to the gray bar view's size; a 20 by 256 bar in a 40 by 512
		// view is scaled by 2 on both axes. Before layout the view's size is zero and the step is
		// skipped.
		Bitmap bitmap = imageSource.getGrayBar();
		float width1=bitmap.getWidth();
		float height1=bitmap.getHeight();
		float width=grayBarsView.getWidth();
		float height=grayBarsView.getHeight();
		if(height> 0&&width>0){
			Matrix matrix = new Matrix();
			matrix.setScale(width / width1, height / height1);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			grayBarsView.setImageBitmap(bitmap);
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timeLabel.setText(format.format(frame.date)+"");
		gainLabel.setText(bData.gain + "dB");
		if(miLabel != null){
			// In TIB mode the label pair shows "TIB" and the tib value, otherwise "TIS" and tis.
			// tibLabel always gets tib.
			ProbeControl.ColorResult r = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.B, bData.probeIndexA, bData.probeIndexB);
			miLabel.setText(r.mi + "");
			if(ProbeControl.isTibMode()) {
				tisValue.setText("TIB");
				tisLabel.setText(r.tib+"");
			} else {
				tisValue.setText("TIS");
				tisLabel.setText(r.tis+"");
			}
			tibLabel.setText(r.tib+"");
		}
		if (biopsyView != null) {
			biopsyView.updateFromFrame(frame);
		}
	}

	@Override
	public void onFreezeChanged(boolean isFrozen) {
		super.onFreezeChanged(isFrozen);
		startFade(isFrozen);
	}

	@Override
	public void onViewStateChanged(int newState) {
		super.onViewStateChanged(newState);
		USMarkView mark;
		if (newState == 1) {
			mark = this.measureView;
			if (mark != null) {
				isFreeDrawing = false;
			}
		} else {
			USBiopsyView biopsy = this.biopsyView;
			if (biopsy != null) {
				this.biopsyIsSeted = false;
				biopsyAngleLabel.setVisibility(View.INVISIBLE);
				biopsyPositionLabel.setVisibility(View.INVISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);

				setButtonsVisible(false);
			}
		}
	}


	// UTIL
	public static boolean isNearPoints(GeneralViewer viewer, ArrayList<PointF> points, PointF p) {
		return viewer.isNearPoint(points, p);
	}

	/**
	 * Returns true when any point lies closer than 20 px to p; an empty list returns false. The
	 * inner bound of 50 only filters candidates and does not change the result. Example: points
	 * (0,0) and (30,0) with p at (15,10) are both about 18.0 px away, so the result is true.
	 */
	public final boolean isNearPoint(ArrayList<PointF> points, PointF p){
		float distanceMin = 10000.0f;
		boolean result = false;
		for(int i = 0; i<points.size(); i++) {
			PointF point = points.get(i);
			float distance = (float)Math.sqrt((point.x - p.x) * (point.x - p.x) + (point.y - p.y) * (point.y - p.y));
			if (distance < 50 && distance < distanceMin){
				distanceMin = distance;
			}
		}
		if (distanceMin < 20){
			result = true;
		}
		return result;
	}

	/**
	 * Copies the edit box's text, measured width, height and text size into the edited annotation,
	 * then ends editing and hides the box and clean button. Nothing happens when no text is being
	 * edited.
	 */
	public void commitAnnotation() {
		TextAnnotation annotation = measureView.editingText;
		if (annotation != null) {

			String text = annotationEditText.getText().toString();
			measureView.editingText.setText(text);
			int width = annotationEditText.getWidth();
			int height = annotationEditText.getHeight();
			Layout2.MarkRect rect = measureView.editingText.getBounds();
			rect.width = width;
			rect.height = height;
			measureView.editingText.setBounds(rect);
			float textSize = annotationEditText.getTextSize();
			measureView.editingText.setTextSize(textSize);
			measureView.editingText = null;
			annotationEditText.setText("");
			annotationEditText.setVisibility(View.INVISIBLE);
			cleanButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The thread last started by startFade; it is replaced on every call.
	 */
	public FadeThread fadeThread = null;
	public boolean depthTouched = false;
	/**
	 * Finger-down position in the image view, read on ACTION_UP to tell a swipe's direction and
	 * reset to 0 afterwards.
	 */
	public float downX;
	public float downY;
	public float touchOffset;
	public int touchMode;
	/**
	 * Any running fade is cancelled before a new one starts, so two threads never post alpha steps
	 * at the same time. The branches differ only in direction.
	 */
	public void startFade(boolean isFreeze) {
		if(isFreeze) {
			if(this.fadeThread != null) {
				this.fadeThread.cancel();
			}
			this.fadeThread = new FadeThread();
			fadeThread.setForward(true);
			fadeThread.start();
		}else {
			if(this.fadeThread != null) {
				this.fadeThread.cancel();
			}
			this.fadeThread = new FadeThread();
			fadeThread.setForward(false);
			fadeThread.start();
		}
	}

	/**
	 * All eight buttons share onClick, which tells them apart by view id.
	 */
	public void bindButtonListeners() {
		upButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		cleanButton.setOnClickListener(this);
		outLeftButton.setOnClickListener(this);
		outRightButton.setOnClickListener(this);
	}

	/**
	 * The listener returns true, so the image view consumes every gesture. On ACTION_UP a move
	 * that is more horizontal than vertical, while not frozen, becomes a swipe; diffX 120 with
	 * diffY 30 is MSG_SWIPE_FORWARD. Non-DSCOR views swipe only while the layout helper has no
	 * active item.
	 */
	public void setupTouchListener() {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						Message msg = new Message();
						int[] location = new int[2];
						gainLabel.getLocationOnScreen(location);
						// Left or right is chosen by which half of the viewers' container the gain
						// label sits in, not by where the finger landed.
						if (location[0] > BaseViewer.containerMiddle()) {
							msg.what = MSG_TAP_RIGHT;
						} else {
							msg.what = MSG_TAP_LEFT;
						}
						handler.sendMessage(msg);
						downX = event.getX();
						downY = event.getY();
						break;
					case MotionEvent.ACTION_UP:
						float diffX = event.getX() - downX;
						float diffY = event.getY() - downY;
						if(Math.abs(diffX) > Math.abs(diffY) && !frozen) {
							if(viewType.equals(VIEW_DSCOR_TYPE)) {
								if(diffX > 0){
									msg = new Message();
									msg.what = MSG_SWIPE_FORWARD;
								}else{
									msg = new Message();
									msg.what = MSG_SWIPE_BACKWARD;
								}
								handler.sendMessage(msg);
							} else if (measureView.markGroup.layoutHelper.activeItem == null) {
								if(diffX > 0){
									msg = new Message();
									msg.what = MSG_SWIPE_FORWARD;
								}else{
									msg = new Message();
									msg.what = MSG_SWIPE_BACKWARD;
								}
								handler.sendMessage(msg);
							}
						}
						downX = 0;
						downY = 0;
						break;
				}
				return true;
			}
		});
		imageView.setClickable(true);
		imageView.setLongClickable(true);
	}

	@SuppressLint("HandlerLeak")
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 20004:
					Integer alpha = (Integer) msg.obj;
					setTextAlpha(alpha);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Maps a 0 to 10 step onto 0 to 255 with integer division, so 5 becomes 127. Only the time,
	 * gain, MI and TIS labels are faded.
	 */
	public void setTextAlpha(int alpha) {
		alpha = alpha * 255 / 10;
		timeLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		gainLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		if(miLabel != null){
			miLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
			tisLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		}
	}

	/**
	 * Modes 1 and 2 turn on biopsy adjustment; only mode 2 shows the outer buttons. Any other mode
	 * leaves the flag unchanged. updateBiopsyLabels reads the static USBiopsyView.biopsyMode, not
	 * this argument.
	 */
	public void setBiopsyMode(int biopsyMode) {
		USBiopsyView biopsyView = this.biopsyView;
		if (biopsyView != null) {
			biopsyView.setBiopsy(biopsyMode);
			biopsyView.invalidate();

			if(biopsyMode == 1) {
				outLeftButton.setVisibility(View.INVISIBLE);
				outRightButton.setVisibility(View.INVISIBLE);
				biopsyIsSeted = true;
			}else if(biopsyMode == 2) {
				outLeftButton.setVisibility(View.VISIBLE);
				outRightButton.setVisibility(View.VISIBLE);
				biopsyIsSeted = true;
			}
			updateBiopsyLabels();
		}
	}

	/**
	 * Showing reveals only the five-button layout; hiding also hides both outer buttons. The outer
	 * buttons therefore reappear only through setBiopsyMode.
	 */
	public void setButtonsVisible(boolean Eisible) {
		if(Eisible) {
			fiveButtonsLayout.setVisibility(View.VISIBLE);
		}else{
			fiveButtonsLayout.setVisibility(View.INVISIBLE);
			outLeftButton.setVisibility(View.INVISIBLE);
			outRightButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (biopsyIsSeted) {
			int id = v.getId();
			if(id == R.id.general_btn_up || id == R.id.enhance_btn_up){
				biopsyView.moveBiopsy(0);
			}else if(id == R.id.general_btn_left|| id == R.id.enhance_btn_left){
				if(USBiopsyView.biopsyMode != 2) {
					biopsyView.moveBiopsy(2);
				}else {
					biopsyView.moveBiopsy(5);
				}
			}else if(id == R.id.general_btn_sure || id == R.id.enhance_btn_sure){
				this.biopsyIsSeted = false;

				biopsyAngleLabel.setVisibility(View.INVISIBLE);
				biopsyPositionLabel.setVisibility(View.INVISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				setButtonsVisible(false);
				return;
			}else if(id == R.id.general_btn_right || id == R.id.enhance_btn_right){
				if(USBiopsyView.biopsyMode != 2) {
					biopsyView.moveBiopsy(3);
				}else {
					biopsyView.moveBiopsy(4);
				}
			}else if(id == R.id.general_btn_down|| id == R.id.enhance_btn_down){
				biopsyView.moveBiopsy(1);
			}else if(id == R.id.general_btn_out_left|| id == R.id.enhance_btn_out_left){
				biopsyView.moveBiopsy(3);
			}else if(id == R.id.general_btn_out_right|| id == R.id.enhance_btn_out_right){
				biopsyView.moveBiopsy(2);
			}else{
				return;
			}
			updateBiopsyLabels();
		}else {
			if (biopsyIsSeted) return;
			Layout2.MarkPoint point;
			switch (v.getId()) {
				case R.id.general_btn_up:
				case R.id.enhance_btn_up:
				case R.id.color_btn_up:
				case R.id.color_ex_btn_up:
					if (measureView.selectedMark == null) return;
					point = measureView.selectedMark.getAnchor();
					if (point == null) return;
					// Arrow steps move the anchor by 2 px, so a y of 100 becomes 98. The view is
					// redrawn after the switch.
					point.y -= 2;
					break;
				case R.id.general_btn_left:
				case R.id.enhance_btn_left:
				case R.id.color_btn_left:
				case R.id.color_ex_btn_left:
					if (measureView.selectedMark == null) return;
					point = measureView.selectedMark.getAnchor();
					if (point == null) return;
					point.x -= 2;
					break;
				case R.id.general_btn_sure:
				case R.id.enhance_btn_sure:
				case R.id.color_btn_sure:
				case R.id.color_ex_btn_sure:
					if (measureView.selectedMark == null) return;
					measureView.selectedMark.reset();
					measureView.selectedMark = null;
					setButtonsVisible(false);
					break;
				case R.id.general_btn_right:
				case R.id.enhance_btn_right:
				case R.id.color_btn_right:
				case R.id.color_ex_btn_right:
					if (measureView.selectedMark == null) return;
					point = measureView.selectedMark.getAnchor();
					if (point == null) return;
					point.x += 2;
					break;
				case R.id.general_btn_down:
				case R.id.enhance_btn_down:
				case R.id.color_btn_down:
				case R.id.color_ex_btn_down:
					if (measureView.selectedMark == null) return;
					point = measureView.selectedMark.getAnchor();
					if (point == null) return;
					point.y += 2;
					break;
				case R.id.general_clean:
				case R.id.enhance_clean:
				case R.id.color_clean:
				case R.id.color_ex_clean:
					// A selected mark takes priority over edited text. Its removal returns early
					// with its own redraw and the onCleared callback, while text removal falls
					// through to the shared redraw.
					if ( measureView.selectedMark != null) {
						measureView.markGroup.remove(measureView.selectedMark);
						cleanButton.setVisibility(View.INVISIBLE);
						measureView.invalidate();
						fiveButtonsLayout.setVisibility(View.INVISIBLE);

						if (isFreeDrawing) {
							measureView.markGroup.pendingMulti = false;
							isFreeDrawing = false;
						}
						if (markCallback != null) {
							markCallback.onCleared();
						}
						return;
					} else if ( measureView.editingText != null) {
						measureView.markGroup.remove(measureView.editingText);
						measureView.editingText = null;
						annotationEditText.setText("");
						annotationEditText.setHint("ANNOTATE");
						annotationEditText.setVisibility(View.INVISIBLE);
						cleanButton.setVisibility(View.INVISIBLE);
					} else {
						return;
					}
					break;
				default:
					return;
			}
			measureView.invalidate();
		}
	}

	/**
	 * dX is start minus end, the reverse of the ACTION_UP swipe in setupTouchListener. Here a
	 * leftward fling of more than 10 px is forward, and any other horizontal fling is backward. A
	 * mostly vertical fling calls ProbeControl.resetScan instead.
	 */
	public class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float dX = e1.getX() - e2.getX();
			float dY = e1.getY() - e2.getY();
			if(Math.abs(dX) > Math.abs(dY)) {
				Message msg;
				if(dX > 10){
					msg = new Message();
					msg.what = MSG_SWIPE_FORWARD;
				}else{
					msg = new Message();
					msg.what = MSG_SWIPE_BACKWARD;
				}
				handler.sendMessage(msg);
			} else {
				ProbeControl.resetScan();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}

	/**
	 * Mode 1 shows the polar position with one decimal and the raw angle; mode 2 shows the
	 * Cartesian Y, X and radius. With the "##0.0" pattern, 12.345 prints as "12.3". Any other mode
	 * hides the labels and buttons and returns early.
	 */
	public void updateBiopsyLabels() {
		NumberFormat format = new DecimalFormat("##0.0");
		if(USBiopsyView.biopsyMode == 1) {
			biopsyPositionLabel.setText(activity.getResources().getString(R.string.position)+"："+format.format(USBiopsyView.sPolarPoint.position)+"mm");
			biopsyAngleLabel.setText(activity.getResources().getString(R.string.angle)+USBiopsyView.sPolarPoint.angle+"°");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.invalidate();
		}else if(USBiopsyView.biopsyMode == 2) {
			biopsyPositionLabel.setText(activity.getResources().getString(R.string.position)+"Y："+format.format(USBiopsyView.sCartesianPoint.positionY)+"mm");
			biopsyPositionXLabel.setText(activity.getResources().getString(R.string.position)+"X："+format.format(USBiopsyView.sCartesianPoint.positionX)+"mm");
			biopsyAngleLabel.setText(activity.getResources().getString(R.string.radius)+format.format(USBiopsyView.sCartesianPoint.radius)+"mm");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
		}else {
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);
			return;
		}
		setButtonsVisible(true);
	}

	/**
	 * Runs up to ten steps 100 ms apart, about one second in all. Each step posts alpha = step,
	 * counting 1 to 10 forward, or 10 minus step, counting 9 to 0 backward.
	 */
	public class FadeThread extends Thread {
		public boolean forward = false;
		public boolean running = true;

		public FadeThread() {
			super();
		}
		public void cancel(){
			running = false;
		}
		public void setForward(boolean forward) {
			this.forward = forward;
		}
		@Override
		public void run() {
			int max = 10;
			int index = 0;
			int alpha = 0;
			// running is checked again after each sleep, so a cancelled thread stops posting
			// steps.
			while(running && index < max) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				index++;
				if (running) {
					Message msg = new Message();
					msg.what = 20004;
					alpha = forward?index:max-index;
					msg.obj = alpha;
					uiHandler.sendMessage(msg);
				}
			}
		}
	}
}
