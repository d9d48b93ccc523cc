/*
 * Shows pulsed-wave Doppler frames: it renders the image, scales the gray bar, fills the acoustic
 * and acquisition labels, and fades those labels in or out when the freeze state changes. The fade
 * runs on a short-lived thread that posts alpha levels to a handler, which recolours the labels.
 * Touches on the image view drag the probe offsets through ProbeControl. addAnnotation adds a
 * measurement or text mark and installs the touch logic that places, selects and moves marks. The
 * five-button pad and the clean button nudge, confirm or remove the selected mark. One viewer is
 * cached per screen side in a static map.
 */
package com.mimero.pvus_android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.USImageButton;
import com.mimero.pvus_android.measure.USMarkView;

import app.colorview.Acoustics;
import app.fetal.Annotation;
import app.fetal.ArrowMark;
import app.fetal.EditableMeasure;
import app.fetal.Layout2;
import app.fetal.LayoutHelper;
import app.fetal.MarkGroup;
import app.fetal.PwTameanMeasure;
import app.fetal.TextAnnotation;

import model.FrameEvent;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import probe.ProbeInfo;
import model.BData;
import model.Frame;
import imaging.ImageSource;
import model.PwData;

public class PwView extends BaseViewer implements View.OnClickListener
{
    public static final String VIEW_KEY = "PW_VIEW_DSCOR";
    /**
     * Created lazily by getInstance and keyed by "viewer_left" or "viewer_right". Entries are
     * never removed here, so each cached viewer lives as long as the class.
     */
    public static Map<String, PwView> viewers = null;
    public static PwView lastViewer = null;
    public TextView timeLabel, gainLabel;
    public TextView enhanceEnhLabel, enhanceDrLabel, enhanceFLabel;
    public TextView pwLabel, pwGainLabel;
    public TextView steerLabel, volumeLabel, angleLabel;

    /**
     * Ten millimetres in screen pixels, set in initViews. The touch code shifts points and bounds
     * by 0.7 of this value. For example, a scale of 100 px gives a 70 px shift.
     */
    public float scale;

    /**
     * Full-screen mode always uses the left key, so the full-screen viewer and the left
     * split-screen viewer are the same instance. Only split mode with isLeftScreen false yields
     * the right one. The activity is used only when a new viewer is created; a cached viewer keeps
     * the activity it was built with. Synchronized so that two callers cannot both miss the map
     * and create two viewers for one key.
     */
    public static synchronized PwView getInstance(Activity activity, boolean isHalf, boolean isLeftScreen)
    {
        if (viewers == null)
        {
            viewers = new HashMap<String, PwView>();
        }
        String key = "viewer_left"; // 全屏用单屏左边
        if (isHalf)
        {
            key = isLeftScreen ? "viewer_left" : "viewer_right"; // 分屏根据左右屏
        }

        PwView viewer = viewers.get(key);
        if (viewer == null)
        {
            viewer = new PwView(activity);
            viewers.put(key, viewer);
        }

        return viewer;
    }

    /**
     * A true isActive fades the labels in and a false one fades them out. Any fade already running
     * is stopped by startFade.
     */
    @Override
    public void onFreezeChanged(boolean isActive)
    {
        super.onFreezeChanged(isActive);

        startFade(isActive);
    }

    /**
     * Holds the current fade, if any. startFade stops the previous thread before replacing it, so
     * only the newest thread keeps posting levels.
     */
    public FadeThread fadeThread = null;

    /**
     * Set on touch-down in the measure listener and cleared when an anchored mark is dragged.
     */
    public boolean touching = false;

    @Override
    public void onViewStateChanged(int mode)
    {
        super.onViewStateChanged(mode);
        // In mode 1 the measure view stops taking clicks and the image view takes them, so touches
        // reach the drag listener. In other modes only the image view is disabled, and the measure
        // view keeps whatever clickability it had.
        if(mode == 1)
        {
            measureView.setClickable(false);
            imageView.setClickable(true);
        }
        else
        {
            imageView.setClickable(false);
        }
    }

    // 淡入淡出线程
    public class FadeThread extends Thread
    {
        public boolean fadeIn = false;
        public boolean running = true;

        public void stopFade() // 线程结束
        {
            running = false;
        }

        public void setFadeDirection(boolean fadeIn) // true 淡入，false 淡出
        {
            this.fadeIn = fadeIn;
        }

        @Override
        public void run()
        {
            // Ten steps of 100 ms each. Fading in sends 1, 2, … 10 and fading out sends 9, 8, … 0.
            // For example, at i = 0 the level is 1 (in) or 9 (out), and at i = 9 it is 10 (in) or
            // 0 (out).
            for (int i = 0; running && i < 10; i++)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Checked again after the sleep because stopFade may have been called meanwhile.
                // Without this check, a replaced thread could post one stale level that fights the
                // new fade.
                if (running)
                {
                    Message msg = new Message();
                    msg.what = 20004; // 淡入淡出消息
                    msg.obj = (fadeIn ? i + 1 : 10 - i - 1);
                    messageHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Both branches stop the old thread and then start a fresh one; only the direction differs.
     * The old thread exits at its next running check, at most one 100 ms sleep later.
     */
    public void startFade(boolean fadeIn)
    {
        if (fadeIn)
        {
            if (fadeThread != null)
            {
                fadeThread.stopFade();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeDirection(true);
            fadeThread.start();
        }
        else
        {
            if (fadeThread != null)
            {
                fadeThread.stopFade();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeDirection(false);
            fadeThread.start();
        }

    }

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if (msg.what == 20004)   // 淡入淡出消息
            {
                setTextAlpha((Integer) msg.obj);
            }
        }
    };

    public PwView(Activity activity)
    {
        super(activity);
    }

    public RelativeLayout fiveButtonsLayout;

    public USImageButton upButton, downButton, leftButton, rightButton;

    public USImageButton outLeftButton, outRightButton;

    public ImageButton sureButton, cleanButton;

    /**
     * The PW display mode comes from ProbeControl and is passed to the image view on every render.
     */
    @Override
    public int getDisplayMode()
    {
        return ProbeControl.getPwMode();
    }

    @Override
    public void initViews(Activity activity)
    {
        this.activity = activity;

        rootView = activity.getLayoutInflater().inflate(R.layout.pw_viewer, null);
        scaleView = (USScaleView) rootView.findViewById(R.id.pw_scale);
        imageView = (USImageView) rootView.findViewById(R.id.pw_image);
        grayBarsView = (ImageView) rootView.findViewById(R.id.pw_grayBars);

        miLabel = (TextView) rootView.findViewById(R.id.pw_mi_label);
        tisLabel = (TextView) rootView.findViewById(R.id.pw_tis_label);
        tibLabel = (TextView) rootView.findViewById(R.id.pw_tib_label);
        tisValue = (TextView) rootView.findViewById(R.id.pw_tis);

        timeLabel = (TextView) rootView.findViewById(R.id.pw_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.pw_gainlabel);

        enhanceEnhLabel = (TextView) rootView.findViewById(R.id.pw_enhance_enh);
        enhanceDrLabel = (TextView) rootView.findViewById(R.id.pw_enhance_dr);
        enhanceFLabel = (TextView) rootView.findViewById(R.id.pw_enhance_f);

        pwLabel = (TextView) rootView.findViewById(R.id.pw_pwlabel);
        pwGainLabel = (TextView) rootView.findViewById(R.id.pw_pwgainlabel);

        steerLabel = (TextView) rootView.findViewById(R.id.pw_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_volume);
        angleLabel = (TextView) rootView.findViewById(R.id.pw_angle);

        liveLabel = (TextView) rootView.findViewById(R.id.pw_livelabel);
        countLabel = (TextView) rootView.findViewById(R.id.pw_countlabel);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.pw_information);
        measureView = (USMarkView) rootView.findViewById(R.id.pw_measure);

        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_fivebuttons_layout);

        upButton = (USImageButton) rootView.findViewById(R.id.pw_btn_up);
        leftButton = (USImageButton) rootView.findViewById(R.id.pw_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.pw_btn_sure);
        rightButton = (USImageButton) rootView.findViewById(R.id.pw_btn_right);
        downButton = (USImageButton) rootView.findViewById(R.id.pw_btn_down);

        outLeftButton = (USImageButton) rootView.findViewById(R.id.pw_btn_out_left);
        outRightButton = (USImageButton) rootView.findViewById(R.id.pw_btn_out_right);

        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_clean);

        // applyDimension converts millimetres using the display's horizontal density. For example,
        // at 254 dpi, 10 mm becomes 100 px.
        scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        setupDragListener();
        bindButtons();
    }

    @Override
    public boolean isSupported()
    {
        return true;
    }

    @Override
    public void releaseImage()
    {
        if(imageView != null)
        {
            imageView.release();
        }
    }

    @Override
    public void drawFrame(FrameEvent frame)
    {
        if(imageView == null)
            return;
        if(imageView.getWidth() == 0)
            return;
        if(!imageSource.updateSize(imageView.getWidth(),(int)(imageView.getHeight()*0.7f)))
            return;

        currentFrame = frame;
        Frame f = frame.frame;
        // Both entries are read later without null checks, so a frame drawn here is expected to
        // carry both b_data and pw_data.
        BData b = (BData) f.data.get("b_data");
        PwData pw = (PwData) f.data.get("pw_data");
        // applyFrameData updates the depth scale before the image is rendered from the same frame.
        applyFrameData(f);
        imageView.render(frame, imageSource, getDisplayMode(), isReverted());

        // The gray bar is rescaled every frame to fill grayBarsView exactly. For example, a 16×256
        // bar shown in a 32×512 view gets a scale of 2 on each axis.
        Bitmap bitmap = imageSource.getGrayBar();
        float widthOrg = bitmap.getWidth();
        float heightOrg = bitmap.getHeight();
        float width = grayBarsView.getWidth();
        float height = grayBarsView.getHeight();
        // Skipped until grayBarsView has a size, since scaling to a zero size is not possible.
        if (height > 0 && width > 0)
        {
            Matrix matrix = new Matrix();
            matrix.setScale(width / widthOrg, height / heightOrg);
            bitmap = Bitmap.createBitmap(
                    bitmap,
                    0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            grayBarsView.setImageBitmap(bitmap);
        }

        // The timestamp is formatted with the default locale and time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeLabel.setText("" + formatter.format(f.date));
        gainLabel.setText("" + b.gain);

        // The acoustic labels are optional in the layout, so everything they need is skipped when
        // miLabel is absent. The acoustic output is computed for PW mode at the B-mode position.
        if(miLabel != null)
        {
            ProbeControl.ColorResult colorResult =
                    ProbeControl.getAcousticOutput(ProbeControl.ScanMode.PW, b.posX, b.posY);
            miLabel.setText("" + colorResult.mi);
            // tisValue holds the caption and tisLabel the number. In TIB mode, tisLabel shows the
            // tib value, so tibLabel then repeats it.
            if (ProbeControl.isTibMode())
            {
                tisValue.setText("TIB");
                tisLabel.setText("" + colorResult.tib);
            }
            else
            {
                tisValue.setText("TIS");
                tisLabel.setText("" + colorResult.tis);
            }

            tibLabel.setText("" + colorResult.tib);
        }

        enhanceEnhLabel.setText("" + b.enhance);
        enhanceDrLabel.setText("" + b.dynamicRange);
        enhanceFLabel.setText(Acoustics.formatFrequency(ProbeControl.getProbeName(), b.posX)+" MHz");

        pwGainLabel.setText("" + pw.gain);

        steerLabel.setText("" + pw.steer);
        // Adding 0.5 before the int cast rounds a positive volume half up. For example, 2.5
        // becomes 3mm and 2.4 becomes 2mm.
        volumeLabel.setText((int) (pw.volume + 0.5) + "mm");
        angleLabel.setText("" + pw.angle);
    }

    public void applyFrameData(Frame frame)
    {
        // The scale view is left untouched when there is no image source or the zoom is exactly 1.
        if(imageSource == null || imageSource.getZoom() == 1f)
            return;

        BData b = (BData) frame.data.get("b_data");
        // Depth is truncated toward zero, so 4.9 shows as 4. A missing pw_data only skips the
        // overlay marker.
        scaleView.setDepth((int)(b.depth));
        PwData pw = (PwData) frame.data.get("pw_data");
        if (pw != null)
        {
            scaleView.setOverlay(pw.markValue, 0xFF009966);
        }
        scaleView.setRevert(isReverted());
        scaleView.setScale(imageSource.getScale());
    }

    @Override
    public void resetMarks()
    {
        // Does nothing until setDrawingRegion has given the measure view a mark group.
        if (measureView.markGroup == null) return;

        // Clearing pendingMulti means the next multi-point mark will not remove the previous one.
        // Hiding the pad matches an empty selection.
        measureView.markGroup.clearPending();
        measureView.invalidate();
        measureView.markGroup.pendingMulti = false;
        fiveButtonsLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void addAnnotation(Annotation mark)
    {
        // A new mark is refused while a text annotation waits to be placed, or while another mark
        // is still being drawn. In either case the touch listener is not reinstalled. lastText is
        // read but not used further.
        if (measureView == null)
            return;

        if(measureView.pendingText != null)
            return;

        TextAnnotation lastText = measureView.editingText;

        if (measureView.drawingMark != null)
            return;

        // 类型 1 为测量标记，2 为文字注释
        if(mark.getType() == 1 && measureView.markGroup.countOfType(1) >= 4)
        {
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_SHORT).show();
            return;
        }

        // For multi-point, arrow and TAmean marks, a new mark of the same kind replaces the last
        // one while that kind is still flagged pending. The flag is cleared only when a previous
        // mark was actually found.
        if (mark.getType() == 1)
        {
            if (measureView.markGroup.pendingMulti && ((Layout2)mark).isMultiPoint())
            {
                if (measureView.markGroup.lastMultiMark() != null)
                {
                    measureView.markGroup.remove(measureView.markGroup.lastMultiMark());
                    measureView.markGroup.pendingMulti = false;
                }
            }
            if (measureView.markGroup.pendingArrow &&
                    ((Layout2)mark).isArrowMark())
            {
                if (measureView.markGroup.lastArrowMark() != null)
                {
                    measureView.markGroup.remove(measureView.markGroup.lastArrowMark());
                    measureView.markGroup.pendingArrow = false;
                }
            }
            if (measureView.markGroup.pendingTamean &&
                    ((Layout2)mark).isTameanMark())
            {
                if (measureView.markGroup.lastTameanMark() != null)
                {
                    measureView.markGroup.remove(measureView.markGroup.lastTameanMark());
                    measureView.markGroup.pendingTamean = false;
                }
            }
        }

        measureView.markGroup.clearAll();
        measureView.markGroup.add(mark);
        if (mark.getType() == 1)
        {
            Layout2 measure = (Layout2) mark;
            PwData pw = (PwData) currentFrame.frame.data.get("pw_data");
            // Angle is in degrees and converted to radians for the cosine. As the angle nears 90
            // the divisor nears zero and the value grows very large. For example, at 60 degrees
            // cos is 0.5, so the base value is twice what it would be at 0 degrees.
            float baseValue = 154000.0f * pw.frequency
                    / (pw.centerFrequency * 1E06f * 4.0f * (float) Math.cos((float) (pw.angle / 180.0f * Math.PI)));
            // The base value is spread over half of 30% of the view height. For example, a 1000 px
            // tall view gives a divisor of 150 px.
            float scale1 = baseValue / (imageView.getHeight() * 0.3f / 2.0f);
            measure.setVelocity(scale1);
            // For example, a width of 1160, 1024 samples and a frequency of 16 give (1160 − 160) /
            // (1024 / 128 / 1) = 1000 / 8 = 125.
            float max = (imageView.getWidth() - 160) / (ProbeInfo.getInstance().getSampleCount() / 128 / (pw.frequency * 0.0625f));
            measure.setPixelSpan(max);
            measure.setPwMode(ProbeControl.getPwMode());
            measure.setWideLayout(this.isWide);
            // Range measures replace the velocity scale just set with the scale of the image
            // source registered as "BM_VIEW_DSCOR". A missing source would throw here.
            if (measure.isRangeMeasure())
            {
                ImageSource source = ImageSource.findSource("BM_VIEW_DSCOR");
                float baseV = source.getScale();
                measure.setVelocity(baseV);
            }
            // A multi-point mark becomes the drawing mark and collects points from later touches,
            // using the kind-4 bitmaps. Other marks get bitmaps chosen by their own kind.
            if (measure.isMultiPoint())
            {
                measureView.drawingMark = measure;
                Bitmap circle = USMarkView.getMarkBitmap(4, false);
                Bitmap circleSelected = USMarkView.getMarkBitmap(4, false);
                measureView.drawingMark.setBitmaps(circle, circleSelected);
            }
            else
            {
                Bitmap circle = USMarkView.getMarkBitmap(measure.getKind(), false);
                Bitmap circleSelected = USMarkView.getMarkBitmap(measure.getKind(), true);
                measure.setBitmaps(circle, circleSelected);
            }

            measureView.selectedMark = null;
            // A TAmean mark and an arrow mark are linked whichever arrives second. Both stop being
            // the drawing mark, so taps do not place points for them.
            if((measure.isTameanMark()))
            {
                PwTameanMeasure tameanMeasure = (PwTameanMeasure) measure;
                if(measureView.markGroup.lastArrowMark() != null)
                {
                    ((ArrowMark)measureView.markGroup.lastArrowMark()).attachTo(tameanMeasure);
                }
                measureView.drawingMark = null;
            }
            else if(measure.isArrowMark())
            {
                ArrowMark arrowMark = (ArrowMark) measure;
                if(measureView.markGroup.lastTameanMark() != null)
                {
                    arrowMark.attachTo((PwTameanMeasure)measureView.markGroup.lastTameanMark());
                }
                measureView.drawingMark = null;
            }
        }
        else if (mark.getType() == 2)
        {
            // A text mark is held as pending and selected, and any text being edited is dropped
            // from editing.
            measureView.pendingText = (TextAnnotation) mark;
            measureView.pendingText.select();
            measureView.editingText = null;
        }

        measureView.invalidate();
        measureView.setClickable(true);
        // Replaces any earlier listener on every call. onTouch always returns false, but the view
        // is clickable, so its own onTouchEvent claims the gesture and MOVE and UP still arrive.
        // After setClickable(false), later gestures deliver only their DOWN event.
        measureView.setOnTouchListener(new View.OnTouchListener()
        {
            float pressY;
            public boolean onTouch(View view, MotionEvent event)
            {
                float x = event.getX();
                float y = event.getY();
                PointF point = new PointF(x, y);
                // Points placed or hit-tested with newPoint sit 0.7 × scale up and to the left of
                // the finger, so the mark is not hidden under it.
                PointF newPoint = new PointF((float) (x - scale * 0.7), (float) (y - scale * 0.7));
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        pressY = event.getY();
                        if (measureView.drawingMark != null && !measureView.drawingMark.isComplete())
                        {
                            if (measureView.drawingMark.isMultiPoint())
                            {
                                measureView.drawingMark.addPoint(point);
                            }
                            else if(measureView.drawingMark.isRangeMeasure())
                            {
                                // Range points are accepted only in the upper band, from 0.7 ×
                                // scale down to 60% of the measure view height.
                                if(event.getY() > 0 + 0.7f * scale && event.getY() < measureView.getHeight() * 0.6f)
                                {
                                    measureView.drawingMark.addPoint(newPoint);
                                    measureView.invalidate();
                                    if (measureView.drawingMark.isComplete())
                                    {
                                        measureView.drawingMark = null;
                                    }
                                    Annotation mark = measureView.markGroup.findAt(newPoint);
                                    if (mark != null && mark.getType() == 1)
                                    {
                                        measureView.selectedMark = (Layout2) mark;
                                    }
                                }
                            }
                            else
                            {
                                // Other single points are accepted only in the lower band, from
                                // 70% of the root height to its bottom, both shifted by 0.7 ×
                                // scale. For example, with a root height of 1000 and a scale of
                                // 100, y must lie between 770 and 1070.
                                if (event.getY() > rootView.getHeight() * 0.7f + 0.7f * scale
                                        && event.getY() < rootView.getHeight() + 0.7f * scale)
                                {
                                    measureView.drawingMark.addPoint(newPoint);
                                    measureView.invalidate();
                                    if (measureView.drawingMark.isComplete())
                                    {
                                        measureView.drawingMark = null;
                                    }
                                    Annotation mark = measureView.markGroup.findAt(newPoint);
                                    if (mark != null && mark.getType() == 1)
                                    {
                                        measureView.selectedMark = (Layout2) mark;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // When no mark is being drawn, the tap is hit-tested at the raw finger
                            // point, not the shifted one. Only measurement marks can become
                            // selected.
                            measureView.markGroup.clearAll();
                            measureView.selectedMark = null;
                            Annotation foundMark = measureView.markGroup.findAt(point);
                            if (foundMark == null)
                            {
                                measureView.selectedMark = null;
                            }
                            else
                            {
                                if(foundMark.getType() == 1)
                                {
                                    measureView.selectedMark = (Layout2) foundMark;
                                }
                            }
                        }
                        // The clean button sits 40 px inside the right edge and 10 px below the
                        // top of the selected mark's box. A selected mark that is not deletable
                        // leaves the button's visibility as it was.
                        if(measureView.selectedMark != null)
                        {
                            if(measureView.selectedMark.isDeletable())
                            {
                                cleanButton.setX(measureView.selectedMark.getRect().left +
                                        measureView.selectedMark.getRect().width - 40);
                                cleanButton.setY(measureView.selectedMark.getRect().top + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }
                        measureView.invalidate();
                        // With no selection the pad is hidden. If a mark is still being drawn and
                        // is not a multi-point mark that can finish, the view stays clickable so
                        // the next taps keep arriving here.
                        if (measureView.selectedMark == null)
                        {
                            setButtonsVisible(false);
                            if (measureView.drawingMark != null)
                            {
                                if (!measureView.drawingMark.isMultiPoint() || !((EditableMeasure)measureView.drawingMark).canFinish())
                                {
                                    break;
                                }
                            }
                            measureView.setClickable(false);
                        }
                        else
                        {
                            measureView.setClickable(true);
                            if(measureView.selectedMark.getAnchor() != null)
                            {
                                setButtonsVisible(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only an anchored selected mark is dragged. It moves by the same shifted
                        // point as placement, and only inside the band that matches its kind.
                        if (measureView.selectedMark != null && measureView.selectedMark.getAnchor() != null)
                        {
                            touching = false;
                            if(measureView.selectedMark.isRangeMeasure())
                            {
                                if(event.getY() > 0 +0.7f * scale && event.getY() < measureView.getHeight() * 0.6f + 0.7f * scale)
                                {
                                    measureView.selectedMark.moveTo((float) (event.getX() - 0.7 * scale), (float) (event.getY() - 0.7 * scale));
                                    measureView.invalidate();
                                }
                            }
                            else
                            {
                                if (event.getY() > rootView.getHeight() * 0.7f + 0.7f * scale
                                        && event.getY() < rootView.getHeight() +0.7f * scale-10
                                        && event.getX() > 0 +0.7f * scale
                                        && event.getX() < rootView.getWidth())
                                {
                                    measureView.selectedMark.moveTo((float) (event.getX() - 0.7 * scale), (float) (event.getY() - 0.7 * scale));
                                    measureView.invalidate();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifts outside the band from 60% of the root height to its bottom,
                        // shifted by 0.7 × scale, are ignored.
                        if(event.getY() < rootView.getHeight()*0.6f + 0.7f * scale
                                || event.getY() > rootView.getHeight() + 0.7f * scale)
                        {
                            break;
                        }
                        if (measureView.drawingMark == null || !measureView.drawingMark.isMultiPoint())
                        {
                            break;
                        }

                        // A multi-point mark is finished by the lift. Its last point uses the
                        // unshifted finger position.
                        point = new PointF(event.getX(), event.getY());
                        measureView.drawingMark.addPoint(point);
                        ((EditableMeasure) measureView.drawingMark).finish();
                        measureView.drawingMark = null;
                        break;
                }
                return false;
            }
        });
    }

    public void applyDepth(int depth)
    {
        // The depth index is handed straight to ProbeControl; this viewer does not redraw here.
        ProbeControl.setDepthIndex(depth);
    }

    public void setTextAlpha(int alpha)
    {
        // Integer arithmetic maps the level 0–10 to an alpha of 0–255. For example, 5 gives 127
        // and 10 gives 255. tisValue, tibLabel and the live and count labels keep their colour.
        int alphaTemp = alpha*255/10;
        if(miLabel != null)
        {
            miLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
            tisLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        }
        timeLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        gainLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));

        enhanceEnhLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        enhanceDrLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        enhanceFLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));

        pwLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        pwGainLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));

        steerLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        volumeLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
        angleLabel.setTextColor(Color.argb((int)alphaTemp,245,245,220));
    }

    /**
     * The pad and the count label are shown alternately. Hiding the pad also hides the two outer
     * buttons, while showing it leaves them as they were.
     */
    public void setButtonsVisible(boolean isVisible)
    {
        if (isVisible)
        {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        }
        else
        {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

    public void bindButtons()
    {
        // Every button shares this viewer as its listener, and onClick tells them apart by view
        // id.
        upButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);

        outLeftButton.setOnClickListener(this);
        outRightButton.setOnClickListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupDragListener()
    {
        imageView.setClickable(true);
        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            float touchX;
            float touchY;
            boolean dragging = false;
            int startOffsetX;
            int startOffsetY;
            int startOffsetZ;
            int depth;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                float x ,y;
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // 根据增益标签所在的半屏，通知选择对应的底部滑条
                        Message mm = new Message();
                        int[] l1 = new int[2];
                        gainLabel.getLocationOnScreen(l1);
                        // MSG_TAP_RIGHT is sent when the gain label lies in the right half of the
                        // shared view, and MSG_TAP_LEFT otherwise.
                        mm.what = (l1[0] > containerMiddle()) ? GeneralViewer.MSG_TAP_RIGHT : GeneralViewer.MSG_TAP_LEFT;
                        handler.sendMessage(mm);
                        startOffsetX = ProbeControl.getOffsetX();
                        startOffsetY = ProbeControl.getOffsetY();
                        startOffsetZ = ProbeControl.getOffsetZ();

                        touchX = motionEvent.getX();
                        touchY = motionEvent.getY();
                        dragging = true;

                        // Touch points are mirrored when the image is flipped, so deltas follow
                        // the image. The vertical mirror uses 70% of the height, matching the size
                        // given to imageSource.
                        if (flipHorizontal)
                        {
                            touchX = imageView.getWidth() - touchX;
                        }
                        if (flipVertical)
                        {
                            touchY = imageView.getHeight() * 0.7f - touchY;
                        }
                        return false;

                    case MotionEvent.ACTION_MOVE:
                        x = motionEvent.getX();
                        y = motionEvent.getY();

                        if (flipHorizontal)
                        {
                            x = imageView.getWidth() - x;
                        }
                        if (flipVertical)
                        {
                            y = imageView.getHeight() * 0.7f - y;
                        }

                        PointF oldPoint = new PointF(touchX, touchY);
                        // Both points are converted to image coordinates through imageSource, so
                        // the delta is in image units, not pixels. The fractional part is
                        // truncated by the int cast.
                        PointF oldCoord = imageSource.toImage(oldPoint, depth);

                        PointF newPoint = new PointF(x, y);
                        PointF newCoord = imageSource.toImage(newPoint, depth);

                        int changeX = (int)(newCoord.x - oldCoord.x);
                        int changeY = (int)(newCoord.y - oldCoord.y);

                        ProbeControl.setOffsetX(startOffsetX + changeX);
                        ProbeControl.setOffsetY(startOffsetY + changeY);
                        return false;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        return false;
                }

                return false;
            }
        });
    }

    @Override
    public void setDrawingRegion(MarkGroup markGroup)
    {
        int markViewWidth = measureView.getWidth();
        int markViewHeight = measureView.getHeight();
        float mediumWidth = MyApplication.getDipUnitPx() * 180;

        float mediumHeight = isWide ?
                MyApplication.getDipUnitPx() * 80 : MyApplication.getDipUnitPx() * 60;

        if (!isWide)
        {
            mediumWidth = MyApplication.getDipUnitPx() * 120;
        }

        float startHeight = markViewHeight - mediumHeight * 4;
        if (startHeight < 10)
        {
            startHeight = 10;
        }
        Layout2.MarkRect rect = new Layout2.MarkRect(markViewWidth - mediumWidth, startHeight, mediumWidth, mediumHeight);
        LayoutHelper.setDefaultRect(rect);

        // Also resets the selection controls, since a new group starts with nothing selected.
        measureView.setMarkGroup(markGroup);
        setButtonsVisible(false);
        cleanButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View btn)
    {
        // Each case also accepts a pw_ex_ id and handles it the same way. Arrow buttons move the
        // selected mark's anchor by 2 px. Cases that break end with one invalidate; early returns
        // skip it.
        switch(btn.getId())
        {
            case R.id.pw_btn_up:
            case R.id.pw_ex_btn_up:
                if(measureView.selectedMark == null)
                    return;
                Layout2.MarkPoint upAnchor = measureView.selectedMark.getAnchor();
                if(upAnchor == null)
                    return;
                // The up button has no upper bound, unlike the other arrows.
                upAnchor.y -= 2;
                break;
            case R.id.pw_btn_left:
            case R.id.pw_ex_btn_left:
                if(measureView.selectedMark == null)
                    return;
                // Left moves stop once the anchor x is 10 or less, right moves at the view width
                // minus 200, and down moves at the view height minus 60.
                if (measureView.selectedMark.getAnchor().x > 10)
                {
                    Layout2.MarkPoint leftAnchor = measureView.selectedMark.getAnchor();
                    if (leftAnchor == null)
                        return;
                    leftAnchor.x -= 2;
                }
                else
                {
                    return;
                }
                break;
            case R.id.pw_btn_sure:
            case R.id.pw_ex_btn_sure:
                if(measureView.selectedMark == null)
                    return;
                // Confirming resets the mark, drops the selection and hides the pad.
                measureView.selectedMark.reset();
                measureView.selectedMark = null;
                setButtonsVisible(false);
                break;
            case R.id.pw_btn_right:
            case R.id.pw_ex_btn_right:
                if (measureView.selectedMark == null)
                    return;
                if (measureView.selectedMark.getAnchor().x < measureView.getWidth() - 200)
                {
                    Layout2.MarkPoint rightAnchor = measureView.selectedMark.getAnchor();
                    if (rightAnchor == null)
                        return;
                    rightAnchor.x += 2;
                }
                else
                {
                    return;
                }
                break;
            case R.id.pw_btn_down:
            case R.id.pw_ex_btn_down:
                if(measureView.selectedMark == null)
                    return;
                if(measureView.selectedMark.getAnchor().y < measureView.getHeight()-60)
                {

                    Layout2.MarkPoint downAnchor = measureView.selectedMark.getAnchor();
                    if (downAnchor == null)
                        return;
                    downAnchor.y += 2;
                }
                else
                {
                    return;
                }

                break;
            case R.id.pw_clean:
            case R.id.pw_ex_clean:

                // With no mark selected, the clean button removes the text being edited, if any.
                // Otherwise it removes the selected mark and hides the controls. The selectedMark
                // field still points at the removed mark.
                if(measureView.selectedMark == null)
                {
                    if(measureView.editingText == null)
                    {
                        return;
                    }
                    else
                    {
                        measureView.markGroup.remove((Annotation) measureView.editingText);
                        cleanButton.setVisibility(View.INVISIBLE);
                    }
                    break;
                }

                measureView.markGroup.remove((Annotation)measureView.selectedMark);
                cleanButton.setVisibility(View.INVISIBLE);
                measureView.invalidate();
                fiveButtonsLayout.setVisibility(View.INVISIBLE);
                return;
            default:
                return;
        }
        measureView.invalidate();
    }
}
