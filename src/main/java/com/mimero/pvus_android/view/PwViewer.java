/*
 * Shows pulsed-wave Doppler frames and lets the user place and move spectrum measurement marks on
 * them. drawFrame stores the frame in currentFrame, renders the image into the top 70% of the view
 * and fills the labels from the frame's B and PW data. When the frame freezes with flow enabled, a
 * background thread runs buildCurve, positions the valley mark from native peak data, then runs
 * measureRoi. measureRoi posts the detected angle to uiHandler, which calls updateAngle;
 * updateAngle redraws and rescales mark velocities. initViews must run before any other method,
 * because every view field and both touch listeners are set up there.
 */
package com.mimero.pvus_android.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.icu.text.DecimalFormat;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.MainActivity;
import com.mimero.pvus_android.MainTabFragment;
import com.mimero.pvus_android.MyApplication;
import com.mimero.pvus_android.USImageButton;
import com.mimero.pvus_android.measure.USMarkView;
import com.mimero.pvus_android.ndk.util;

import app.colorview.Acoustics;
import config.ConfigStore;
import model.BData;
import model.Frame;
import model.PwData;
import model.FrameEvent;
import app.fetal.Annotation;
import app.fetal.ArrowMark;
import app.fetal.EditableMeasure;
import app.fetal.Layout2;
import app.fetal.LayoutHelper;
import app.fetal.MarkGroup;
import app.fetal.PwMarkSet;
import app.fetal.TextAnnotation;
import rendering.ImageRenderer;
import probe.ProbeInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulsed-wave Doppler viewer: shows the PW image with its information labels,
 * the spectrum curve and the spectrum measurement marks.
 */
public class PwViewer extends BaseViewer implements View.OnClickListener {
    public static final String VIEW_TAG = "PW_VIEW_DSCOR";

    public static PwViewer instance;
    /**
     * Created on the first getInstance call and keyed "viewer_left" or "viewer_right", so each key
     * holds at most one viewer for the life of the process.
     */
    public static Map<String, PwViewer> viewers;

    // Five-directional pad buttons (up/left/sure/right/down),
    // plus out-left/out-right buttons.
    public RelativeLayout fiveButtonsLayout;
    /**
     * Each arrow button moves the selected mark's anchor 2 px in its direction, within the bounds
     * checked in onClick.
     */
    public USImageButton btnUp, btnLeft, btnRight, btnDown;
    /**
     * Resets the selected mark, drops the selection and hides the pad.
     */
    public ImageButton btnSure;
    /**
     * Deletes the selected mark, or the text being edited when no mark is selected. The
     * measure-view touch listener places it at the top-right corner of the selected mark's rect.
     */
    public ImageButton btnClean;
    /**
     * Hidden, along with btnOutLeft, every time setButtonsVisible(false) runs.
     */
    public USImageButton btnOutRight;
    public USImageButton btnOutLeft;

    // Column header labels
    public TextView pwLabel, timeLabel, gainLabel, enhLabel, drLabel, fLabel, pwGainLabel, steerLabel, volumeLabel,
            angleLabel, prfLabel, f0Label;

    // Spectrum curve from buildCurve(): one amplitude value per column.
    public int[] curve;

    /**
     * 10 mm in pixels, set in initViews. Mark placement and dragging shift the touch point up and
     * left by 0.7 of this, so a mark lands beside the fingertip instead of under it.
     */
    public float margin;
    /**
     * Same value as the literal case 61001 in uiHandler, which redraws measureView.
     */
    public final int invalidateWhat = 61001;
    /**
     * The message obj carries the detected vessel angle in whole degrees as an Integer.
     */
    public final int angleWhat = 62001;
    /**
     * Set true on a measure-view touch down, and false once a selected mark with an anchor gets a
     * move event.
     */
    public boolean touching = false;
    /**
     * The correction for which mark velocities were last recomputed. updateAngle recomputes only
     * when the new correction differs from it by at least one degree.
     */
    public float lastAngle = 0.0f;
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by measureRoi once it has set the valley mark's start and end points.
                case 61001:
                    measureView.invalidate();
                    break;

                // Sent by PwTicker. obj is a fade level from 0 to 10.
                case 20004:
                    setTextAlpha((Integer) msg.obj);
                    break;

                // obj is unboxed from the Integer posted by measureRoi and passed on as a detected
                // angle.
                case angleWhat:
                    int a = (int) msg.obj;
                    updateAngle(a, true);
                    break;
            }
        }
    };

    /** Posts ten label-fade steps, 100 ms apart, counting up or down. */
    public class PwTicker extends Thread {
        /**
         * True posts levels 1 through 10, which fade the labels in. False posts 9 down to 0, which
         * fade them out.
         */
        public boolean countUp = false;
        /**
         * Read before each sleep and again before each post, so a ticker that has been told to
         * stop posts no later step once it reads false here.
         */
        public boolean running = true;

        public void stopRunning() {
            running = false;
        }

        public void setCountUp(boolean countUp) {
            this.countUp = countUp;
        }

        @Override
        public void run() {
            int count = 0;
            // The loop runs at most ten times, so a full fade takes about one second.
            while (running && count < 10) {
                try {
                    // An interrupted sleep is only printed. The step is still counted and posted.
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                count++;
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    // Example: on step 3 a counting-up ticker posts 3 (alpha 76), and a
                    // counting-down ticker posts 7 (alpha 178).
                    msg.obj = countUp ? count : (10 - count);
                    uiHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * The ticker that is currently fading. restartTimer stops it before starting a new one, so two
     * fades do not keep posting side by side.
     */
    public PwTicker timer = null;

    @Override
    public void onFreezeChanged(boolean active) {
        // Active fades the information labels in. Inactive fades them out.
        super.onFreezeChanged(active);
        restartTimer(active);
    }

    /**
     * Called when the frame state changes (1 = live, 0 = frozen).
     *
     * When frozen with flow enabled, the spectrum curve and the marks are
     * rebuilt on a background thread.
     */
    @Override
    public void onViewStateChanged(int lastLiveValue) {
        // Only 1 and 0 change the live label and clickability. Every state except 0 ends at the
        // bottom of the method and clears curve.
        imageView.setLive(lastLiveValue);
        if (lastLiveValue == 1) {
            String str = rootView.getResources().getString(R.string.live);
            liveLabel.setText(str);
            imageView.setClickable(true);
        } else if (lastLiveValue == 0) {
            String str = rootView.getResources().getString(R.string.freeze);
            liveLabel.setText(str);
            imageView.setClickable(false);

            // With flow disabled, freezing keeps the previous curve and leaves the marks
            // unchanged.
            if (ConfigStore.getInstance(null).isFlowEnabled()) {
                new Thread() {

                    @Override
                    public void run() {
                        super.run();

                        // This runs off the UI thread. Redraws triggered from here go through
                        // uiHandler messages.
                        if (buildCurve()) {

                            // The valley mark can be absent. In that case only measureRoi's work
                            // below touches the marks.
                            PwMarkSet pwMark = (PwMarkSet) measureView.markGroup.getValleyMark();
                            // These native results are read after buildCurve has run GenCurve.
                            // sd[0] and sd[1] are used below as column indices into curve.
                            int[] peakCurve = util.findPeak();
                            int[] sd = util.findSD();
                            final int[] curveData = curve;
                            if (pwMark != null && sd != null && curveData != null) {
                                // Maps curve columns to pixels: the image width minus 160 px,
                                // spread over the probe span. Example: width 1160 and span 250
                                // give 4 px per column.
                                float xscale = (imageView.getWidth() - 160.0f) / ProbeInfo.getInstance().getSpan();
                                // The 128 amplitude levels fill the 30% spectrum band. Example: a
                                // height of 1280 gives 384 / 128 = 3 px per level.
                                float yscale = (imageView.getHeight() * 0.3f) / 128;
                                PointF start, end;
                                start = new PointF(sd[0] * xscale, curveData[sd[0]] * yscale);
                                end = new PointF(sd[1] * xscale, curveData[sd[1]] * yscale);

                                // Adding 70% of the measure view height moves the point from curve
                                // coordinates down into the spectrum band under the image.
                                Layout2.MarkPoint startPoint = new Layout2.MarkPoint(start.x, start.y + measureView.getHeight() * 0.7f, pwMark.getKind());
                                Layout2.MarkPoint endPoint = new Layout2.MarkPoint(end.x, end.y + measureView.getHeight() * 0.7f, pwMark.getKind());

                                // The point at sd[0] becomes the mark's maxPoint and the point at
                                // sd[1] its minPoint. measureRoi later sets startPoint and
                                // endPoint separately.
                                pwMark.maxPoint = startPoint;
                                pwMark.minPoint = endPoint;
                                pwMark.applyPeakCurve(peakCurve);
                            }

                            // Runs on this same background thread. Its redraw and angle update
                            // reach the UI through uiHandler messages.
                            measureRoi();
                        }
                    }
                }.start();
            }
            // The freeze path returns here, so the curve just built is kept. Only live and other
            // states fall through and clear it.
            return;
        }
        curve = null;
    }

    /**
     * Cuts a region around the PW gate out of the rendered image and lets the native
     * code find the vessel in it. On success the start/end marks are placed at the
     * found vessel ends and the found angle is posted; otherwise a short line at the
     * gate is used.
     */
    public final void measureRoi() {
        // Screen distances below are divided by this scale to get a fixed image-space extent.
        float scale = imageSource.getScale();

        // Uses the frame that drawFrame stored last.
        Frame scan = currentFrame.frame;
        BData bData = (BData)scan.data.get("b_data");
        PwData pwData = (PwData)scan.data.get("pw_data");
        // Without PW data, no mark is moved and no angle is posted.
        if (pwData == null) {
            return;
        }

        // The frame's line count as the viewer's mapping takes it (lineCount, else the B max).
        int num_line = imageSource.lines;

        // The viewer's current image is rendered at the current zoom, so ROI coordinates below are
        // screen pixels of this bitmap.
        Bitmap sbm = ImageRenderer.renderBitmap(imageView.source, imageSource.getZoom());

        int[] buffer;
        buffer = new int[sbm.getWidth() * sbm.getHeight()];
        // Pixels are read row by row, so pixel (x, y) is at y * width + x.
        sbm.getPixels(buffer, 0, sbm.getWidth(), 0, 0, sbm.getWidth(), sbm.getHeight());

        // Mid-depth of the gate, truncated. Example: topY 100 and bottomY 121 give 110.5, which
        // becomes 110.
        float ym = (int) ((pwData.topY + pwData.bottomY) / 2.0);
        // The screen point of the gate's line at depth 0 is the origin that the steered gate
        // position is computed from.
        PointF seed = new PointF(pwData.startX, 0);
        PointF seedScreen = imageSource.toScreen(seed);

        // Gate position on screen
        seed = new PointF(pwData.startX, ym);
        // Acoustics.computeDepthPoint receives the screen point at mid-gate depth, the steer angle
        // and the depth-0 origin.
        PointF gate = Acoustics.computeDepthPoint(imageSource.toScreen(seed), pwData.steer, seedScreen);

        // Half-size of the ROI square, truncated. Example: scale 0.5 gives 20 px on each side of
        // the gate.
        float delta = (int) (10 / scale);
        int roiTopY, roiBottomY;
        int roiLeftX, roiRightX;

        // The top edge is kept no higher than the screen y of depth 0 on the gate line.
        seed = new PointF(gate.x, gate.y - delta);
        roiTopY = (int) (seed.y);
        seed = new PointF(pwData.startX, 0);
        seed = imageSource.toScreen(seed);
        if (roiTopY < seed.y)
            roiTopY = (int) (seed.y);

        // The bottom edge is kept no lower than the screen y of image row 500.
        seed = new PointF(gate.x, gate.y + delta);
        roiBottomY = (int) (seed.y);
        seed = new PointF(pwData.startX, 500);
        seed = imageSource.toScreen(seed);
        if (roiBottomY > seed.y)
            roiBottomY = (int) (seed.y);

        seed = new PointF(gate.x - delta, gate.y);
        roiLeftX = (int)(seed.x);
        seed = new PointF(gate.x + delta, gate.y);
        roiRightX = (int )(seed.x);
        seed = new PointF(0, ym);
        seed = imageSource.toScreen(seed);
        if (roiLeftX < seed.x)
            roiLeftX = (int)(seed.x);

        seed = new PointF(num_line-1, ym);
        seed = imageSource.toScreen(seed);
        if (roiRightX > seed.x)
            roiRightX = (int)(seed.x);

        // Example: edges 300 to 340 and 200 to 240 give a 40 × 40 ROI of 1600 bytes.
        int roiWidth = roiRightX - roiLeftX;
        int roiHeight = roiBottomY - roiTopY;

        // The gate position relative to the ROI is the seed for the native search.
        int startX = (int) (gate.x - roiLeftX);
        int startY = (int) (gate.y - roiTopY);
        // Only x is clamped, into [1, roiWidth - 2]. Example: width 40 and an offset of 45 give
        // 38.
        if (startX >= roiWidth) startX = roiWidth - 2;
        if (startX < 0) startX = 1;

        int bitmapWidth = sbm.getWidth();
        // The cast keeps the lowest byte of each ARGB pixel, which is its blue channel.
        int length = roiWidth * roiHeight;
        byte[] roi = new byte[length];
        int len = 0;
        for (int y = roiTopY; y < roiBottomY; y++) {
            for (int x = roiLeftX; x < roiRightX; x++) {
                // The ROI edges come from the clamps above and are used as indexes into buffer
                // without further checks.
                int pixel = buffer[y * bitmapWidth + x];
                roi[len] = (byte)pixel;
                // The write index advances only past non-zero pixels. A zero pixel is overwritten
                // by the next one, so non-zero values are packed at the front and the remaining
                // bytes stay zero.
                if (pixel != 0)
                    len++;
            }
        }

        PointF start, end;
        // True when the native search succeeded. The center and angle getters below are read only
        // in that case.
        boolean success = util.setROI(roi, roiWidth, roiHeight, startX, startY);
        // dealloc is called straight after setROI, before the center and angle getters are read.
        util.dealloc();

        if (success) {
            int centerX, centerY;
            centerX = util.getStartCenterX();
            centerY = util.getStartCenterY();
            // Native centers are relative to the ROI, so the ROI's left and top are added back to
            // get screen coordinates.
            start = new PointF(centerX + roiLeftX,  centerY + roiTopY);

            centerX = util.getEndCenterX();
            centerY = util.getEndCenterY();
            end = new PointF(centerX + roiLeftX, centerY + roiTopY);

            // The native angle is converted from radians to whole degrees, truncated. It is posted
            // through uiHandler so that updateAngle runs on the handler's thread and not on the
            // caller's.
            int angleResult = (int)(util.getAngle()/Math.PI*180);
            // Example: 0.5236 rad gives 30.0, which becomes 30. 0.52 rad gives 29.79, which
            // becomes 29.
            Message msg = new Message();
            msg.what = angleWhat;
            msg.obj = angleResult;
            uiHandler.sendMessage(msg);
        } else {
            // Fallback line in image coordinates, ±halfLength around mid-gate depth. Example:
            // scale 0.5 gives halfLength 5, so a gate at y 110 yields points at y 105 and 115.
            float halfLength = 2.5f / scale;
            // x1 is num_line and x2 is num_line - 2, both in image columns, before the steered
            // mapping below.
            int x1 = num_line;
            int x2 = x1 - 2;
            int y = (int)((pwData.topY + pwData.bottomY) / 2.0f);
            start = new PointF(x1, y - halfLength);
            end = new PointF(x2, y + halfLength);

            // Both fallback points go through the steered toScreen, so they end up in the same
            // screen space as the detected points.
            start = imageSource.toScreen(start, (int)pwData.steer);
            end = imageSource.toScreen(end, (int)pwData.steer);
        }


        // The same valley mark that onViewStateChanged gave maxPoint and minPoint. Here it
        // receives startPoint and endPoint.
        PwMarkSet peak = (PwMarkSet)measureView.markGroup.getValleyMark();
        if (peak != null) {
            Layout2.MarkPoint startPoint = new Layout2.MarkPoint(start.x, start.y, peak.getKind());
            Layout2.MarkPoint endPoint = new Layout2.MarkPoint(end.x, end.y, peak.getKind());

            // The new points are assigned directly on this thread. The redraw is requested by
            // message because this may run off the UI thread.
            peak.startPoint = startPoint;
            peak.endPoint = endPoint;

            // Sent only when a valley mark exists. Without one, only the angle message, if any, is
            // posted.
            Message msg = new Message();
            msg.what = invalidateWhat;
            uiHandler.sendMessage(msg);
        }
    }

    /** Rotates every 128-sample line to move the spectrum baseline for the given PW mode. */
    public static int[] shiftSpectrum(int[] buffer, int length, int pwMode) {
        // Each 128 entries form one spectrum line.
        int numsamples = length / 128;
        int shift = 0;

        // Baseline shift in samples per mode: 0 and 4 shift by 64, 1 by 96 and 3 by 32. Any other
        // mode, including 2, leaves shift at 0 and the buffer unchanged.
        switch (pwMode) {
            case 0:
                shift = (int) (128 * 2 / 4);
                break;

            case 1:
                shift = (int) (128 * 3 / 4);
                break;

            case 3:
                shift = (int) (128 * 1 / 4);
                break;

            case 4:
                shift = (int) (128 * 2 / 4);
                break;
        }

        // The rotation goes through a scratch array because it would otherwise overwrite samples
        // it still has to read.
        if (shift != 0) {
            int[] copy = new int[length];
            for (int i = 0; i < numsamples; i++) {
                for (int j = 0; j < shift; j++) {
                    // Rotates right by shift: the last shift samples of a line go to its front.
                    // Example with shift 32: out[0..31] = in[96..127].
                    copy[i * 128 + j] = buffer[i * 128 + (128 - shift) + j];
                }
                // The first 128 - shift samples follow. Example with shift 32: out[32..127] =
                // in[0..95].
                for (int j = 0; j < 128 - shift; j++) {
                    copy[i * 128 + j + shift] = buffer[i * 128 + j];
                }
            }

            // The result is copied back, so the caller's array is changed in place and is also the
            // returned value.
            System.arraycopy(copy, 0, buffer, 0, buffer.length);
        }
        return buffer;
    }

    public void restartTimer(boolean w) {
        // True starts a fade-in and false a fade-out. Either way the running ticker is told to
        // stop first.
        if (w) {
            if (timer != null)
                timer.stopRunning();

            timer = new PwTicker();
            timer.setCountUp(true);
            timer.start();
        } else {
            if (timer != null)
                timer.stopRunning();

            timer = new PwTicker();
            timer.setCountUp(false);
            timer.start();
        }
    }

    /**
     * Synchronized, so two callers cannot both create a viewer for the same key. The activity is
     * used only when the key has no viewer yet.
     */
    public static synchronized PwViewer getInstance(Activity activity, boolean isLeft, boolean isFirst) {
        if (viewers == null) {
            viewers = new HashMap<String, PwViewer>();
        }
        // Keys: left and first gives "viewer_left", left and not first gives "viewer_right", and
        // not left gives "viewer_left" whatever isFirst is.
        String key;
        if (isLeft) {
            key = isFirst ? "viewer_left" : "viewer_right";
        } else {
            key = "viewer_left";
        }

        // A later call with the same key returns the stored viewer and ignores the activity it was
        // given.
        PwViewer view = viewers.get(key);
        if (view == null) {
            key.startsWith("BM_VIEW_DOUBLE_DSCOR");
            view = new PwViewer(activity);
            viewers.put(key, view);
        }
        return view;
    }

    /**
     * Routes all eight buttons to onClick. It needs the fields set by initViews, which calls it
     * after the lookups.
     */
    public void bindButtons() {
        btnUp.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnSure.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnDown.setOnClickListener(this);
        btnClean.setOnClickListener(this);
        btnOutLeft.setOnClickListener(this);
        btnOutRight.setOnClickListener(this);

    }

    /**
     * Touch handling on imageView: dragging pans the image offset. A touch down
     * also notifies the host handler depending on which half of the screen the
     * gain label is on, and with flow enabled and the VesselFlow preset active it
     * applies the preset's PRF level.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void bindImageTouch() {
        imageView.setClickable(true);
        // The listener keeps the probe offsets and the down point between events of one drag.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            // Probe offsets captured at touch down. A move adds the drag delta to these values,
            // not to the current ones, so repeated move events do not add up.
            public int offsetX;
            public int offsetY;
            public int offsetZ;
            public int pendingIndex;
            public float downX;
            public float downY;
            public boolean dragging = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        int[] xy = new int[2];
                        gainLabel.getLocationOnScreen(xy);
                        Message msg = new Message();
                        // The tap is reported as right or left depending on whether the gain
                        // label's screen x lies past containerMiddle().
                        msg.what = containerMiddle() < xy[0] ? GeneralViewer.MSG_TAP_RIGHT : GeneralViewer.MSG_TAP_LEFT;
                        handler.sendMessage(msg);

                        // Snapshot of the offsets when the drag starts.
                        offsetX = ProbeControl.getOffsetX();
                        offsetY = ProbeControl.getOffsetY();
                        offsetZ = ProbeControl.getOffsetZ();

                        downX = event.getX();
                        downY = event.getY();
                        dragging = true;

                        // if need revert
                        if (flipHorizontal) {
                            // Horizontal flip mirrors x across the view width, so drags move the
                            // image in the direction shown.
                            downX = imageView.getWidth() - downX;
                        }
                        if (flipVertical) {
                            // Vertical flip mirrors y within the image band, the top 70% of the
                            // view, not the full height.
                            downY = (float) imageView.getHeight() * 0.7f - downY;
                        }

                        String mode = ConfigStore.getInstance(null).getPresetName(ProbeControl.getProbeName());
                        // Only the VesselFlow preset, with flow enabled, switches flow off and
                        // applies its PRF level on touch.
                        if (ConfigStore.getInstance(null).isFlowEnabled() && mode.equals("VesselFlow")) {
                            ConfigStore.getInstance(null).setFlowOn(false);
                            JSONObject preset = ConfigStore.getInstance(null).getConfig(ProbeControl.getProbeName(), mode);
                            int levelprf;
                            try {
                                // The bd_PRF value arrives as a string.
                                levelprf = Integer.parseInt(preset.getString("bd_PRF"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing or non-string bd_PRF falls back to level 3.
                                levelprf = 3;
                            }
                            // The level is capped at 3. Example: "5" gives 3 and "2" stays 2.
                            if (levelprf > 3)
                                levelprf = 3;
                            ProbeControl.setPwPrfIndex(levelprf);
                            // The current fragment is notified with the preset name.
                            MainTabFragment.getCurrentFragment().onTextReceived(mode);
                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        float moveX = event.getX();
                        float moveY = event.getY();

                        if (flipHorizontal) {
                            moveX = imageView.getWidth() - moveX;
                        }
                        if (flipVertical) {
                            moveY = imageView.getHeight() * 0.7f - moveY;
                        }

                        // Map both down and move positions through the display transform
                        // so dx/dy is expressed in image-data pixels.
                        PointF downMapped = imageSource.toImage(new PointF(downX, downY), imageSource.getZoom());
                        PointF moveMapped = imageSource.toImage(new PointF(moveX, moveY), imageSource.getZoom());
                        int dx = (int) (moveMapped.x - downMapped.x);
                        int dy = (int) (moveMapped.y - downMapped.y);

                        // Example: a down offset of 10 and a drag of 5 image pixels set offset 15.
                        ProbeControl.setOffset(offsetX + dx, offsetY + dy);
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        break;
                }
                // Returning false leaves the event to the view's own handling, which keeps the
                // clickable view receiving the rest of the gesture.
                return false;
            }
        });
    }

    /**
     * Runs the ROI detection on the caller's thread. Its UI effects still go through uiHandler.
     */
    public void updateRoi() {
        measureRoi();
    }

    public void setPwMode(int mode) {
        ProbeControl.setPwMode(mode);
    }

    /** Fades the information labels; level runs from 0 (transparent) to 10 (opaque). */
    public void setTextAlpha(int level) {
        // Integer arithmetic happens before the float conversion. Example: level 3 gives 765 / 10
        // = 76, and level 10 gives 255.
        float value = level * 255 / 10;
        int alpha = (int) value;
        timeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        enhLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        drLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        fLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        pwLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        pwGainLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        steerLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        volumeLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        angleLabel.setTextColor(Color.argb(alpha, 255, 255, 255));
        // The PRF label keeps a beige tint (245, 245, 220) at the same alpha. The gain and f0
        // labels are not faded.
        prfLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
    }

    /** Recomputes the velocity scale of all marks for the given correction angle. */
    public void updateVelocity(int angle, MarkGroup markGroup) {
        // Each level can be missing. Any null, an empty mark list or a frame without PW data
        // leaves the marks unchanged.
        if (markGroup != null) {
            LayoutHelper layoutHelper = markGroup.layoutHelper;
            if (layoutHelper != null) {
                ArrayList<Layout2> marks = layoutHelper.marks;
                if (marks != null && marks.size() > 0) {
                    PwData pwData = (PwData) currentFrame.frame.data.get("pw_data");
                    if (pwData == null) {
                        return;
                    }
                    // The PW velocity, angle corrected by the cosine, is divided by half the
                    // spectrum band height to give velocity per pixel. Example: a view height of
                    // 1000 gives a divisor of 150.
                    float velocity = pwData.prf * 154000.0f
                            / (pwData.centerFreq * 1E06f * 4.0f * (float) Math.cos((float) (angle / 180.0f * Math.PI)))
                            / (imageView.getHeight() * 0.3f / 2.0f);
                    // Every mark is deselected as it is rescaled, so no mark stays selected with
                    // an out-of-date scale.
                    for (int i = 0; i < markGroup.layoutHelper.marks.size(); i++) {
                        markGroup.layoutHelper.marks.get(i).setSelected(false);
                        markGroup.layoutHelper.marks.get(i).setVelocity(velocity);
                    }
                    // Redraws directly. This method is reached from uiHandler, from updateAngle.
                    measureView.invalidate();
                }
            }
        }
    }

    /** Turns a detected vessel angle into the PW correction angle, applies it and redraws. */
    public void updateAngle(float angle, boolean fromDetection) {
        PwData pwData = (PwData) currentFrame.frame.data.get("pw_data");
        if (pwData == null) {
            return;
        }
        // Java's % keeps the sign of the dividend, so the raw value lies in (-180, 180). The two
        // folds below bring it into [-90, 90]. Example: angle 30, steer 0 gives -(150) % 180 =
        // -150, and adding 180 gives a correction of 30.
        float correction = -(180.0f - angle + pwData.steer) % 180.0f;
        if (correction < -90.0f) {
            correction += 180.0f;
        }
        if (correction > 90.0f) {
            correction -= 180.0f;
        }
        if (correction < -90.0f) {
            correction = -85.0f;
        }
        if (correction > 90.0f) {
            correction = 85.0f;
        }
        // The redraw uses the activity's last frame, not currentFrame. Without one, nothing is
        // stored or redrawn.
        FrameEvent current = MainActivity.getLastFrame();
        if (current == null) {
            return;
        }
        // Built from the last frame's frame and mark group. Its mark group is the one whose
        // velocities get rescaled below.
        FrameEvent copy = new FrameEvent(current.frame, current.markGroup);
        // Truncates toward zero. Example: 30.7 gives 30 and -30.7 gives -30.
        int value = (int) correction;
        // The angle is stored in the frame data and sent to the probe before drawFrame, so the
        // redraw shows the new angle label.
        pwData.angle = value;
        ProbeControl.setPwAngle(value);
        drawFrame(current);
        // Example: lastAngle 30 and correction 30.5 skip the rescale. A correction of 31 rescales
        // and stores 31.
        if (Math.abs(lastAngle - correction) >= 1.0f) {
            updateVelocity(value, copy.markGroup);
            lastAngle = correction;
        }
    }

    @Override
    public void clearMarks() {
        // Without a mark group nothing is cleared and the pad keeps its visibility.
        MarkGroup group = measureView.markGroup;
        if (group != null) {
            group.removeAll();
            measureView.invalidate();
            // After removeAll, any pending multi-point flag is cleared so that the next multi-point mark is not
            // treated as a replacement.
            measureView.markGroup.pendingMulti = false;
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getDisplayMode() {
        // Passed to imageView.render in drawFrame and read by buildCurve, so the display and the
        // curve follow the same PW mode.
        return ProbeControl.getPwMode();
    }


    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        // Every view field used by the other methods is looked up in this layout, so nothing else
        // can run before this call.
        rootView = activity.getLayoutInflater().inflate(
                R.layout.pw_ex_viewer, null);

        scaleView = rootView.findViewById(R.id.pw_ex_scale);
        imageView = rootView.findViewById(R.id.pw_ex_image);

        grayBarsView = rootView.findViewById(R.id.pw_ex_grayBars);

        miLabel = rootView.findViewById(R.id.pw_ex_mi_label);
        tisLabel = rootView.findViewById(R.id.pw_ex_tis_label);
        tibLabel = rootView.findViewById(R.id.pw_ex_tib_label);
        tisValue = rootView.findViewById(R.id.pw_ex_tis);

        timeLabel = rootView.findViewById(R.id.pw_ex_timelabel);
        gainLabel = rootView.findViewById(R.id.pw_ex_gainlabel);
        enhLabel = rootView.findViewById(R.id.pw_ex_enhance_enh);
        drLabel = rootView.findViewById(R.id.pw_ex_enhance_dr);
        fLabel = rootView.findViewById(R.id.pw_ex_enhance_f);
        pwLabel = rootView.findViewById(R.id.pw_ex_pwlabel);
        pwGainLabel = rootView.findViewById(R.id.pw_ex_pwgainlabel);
        steerLabel = rootView.findViewById(R.id.pw_ex_steer);
        volumeLabel = rootView.findViewById(R.id.pw_ex_volume);
        angleLabel = rootView.findViewById(R.id.pw_ex_angle);
        f0Label = rootView.findViewById(R.id.pw_ex_f0);

        liveLabel = rootView.findViewById(R.id.pw_ex_livelabel);
        countLabel = rootView.findViewById(R.id.pw_ex_countlabel);

        prfLabel = rootView.findViewById(R.id.pw_ex_prf);

        infoLayout = rootView.findViewById(R.id.pw_ex_information);

        measureView = rootView.findViewById(R.id.pw_ex_measure);

        fiveButtonsLayout = rootView.findViewById(R.id.pw_ex_fivebuttons_layout);
        btnUp = rootView.findViewById(R.id.pw_ex_btn_up);
        btnLeft = rootView.findViewById(R.id.pw_ex_btn_left);
        btnSure = rootView.findViewById(R.id.pw_ex_btn_sure);
        btnRight = rootView.findViewById(R.id.pw_ex_btn_right);
        btnDown = rootView.findViewById(R.id.pw_ex_btn_down);
        btnOutLeft = rootView.findViewById(R.id.pw_ex_btn_out_left);
        btnOutRight = rootView.findViewById(R.id.pw_ex_btn_out_right);
        btnClean = rootView.findViewById(R.id.pw_ex_clean);

        // The finger offset used for mark placement is 0.7 of this 10 mm distance.
        margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,
                activity.getResources().getDisplayMetrics());

        // Listeners are bound last, after every field they reference has been looked up.
        bindImageTouch();
        bindButtons();

    }

    public PwViewer(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void releaseImage() {
        if (imageView != null)
            imageView.release();
    }

    @Override
    public  void drawFrame(FrameEvent event) {

        // Before layout the width is 0 and nothing is drawn. currentFrame is then also left
        // unchanged.
        if(imageView==null)
            return;
        if(imageView.getWidth()==0)
            return;

        // Stored before the PW-data check, so a frame without PW data still becomes the frame that
        // later measurements read.
        this.currentFrame = event;

        Frame scan = event.frame;
        // The image gets the top 70% of the view height. When updateSize reports false, nothing is
        // rendered and no label changes.
        if (!scan.data.containsKey("pw_data") ||
                !imageSource.updateSize(imageView.getWidth(), (int) (imageView.getHeight() * 0.7f))) {
            return;
        }

        BData bData = (BData) scan.data.get("b_data");
        PwData pwData = (PwData) scan.data.get("pw_data");

        // getDisplayMode passes the current PW mode to the renderer.
        imageView.render(event, imageSource, getDisplayMode(), isReverted());

        updateScaleView(scan);

        // The gray bar bitmap is scaled to the gray bar view's size. Before that view is laid out
        // it has no size and the step is skipped.
        Bitmap bitmap = imageSource.getGrayBar();
        float bmWidth = bitmap.getWidth();
        float bmHeight = bitmap.getHeight();
        float imageWidth = grayBarsView.getWidth();
        float imageHeight = grayBarsView.getHeight();
        // Both sizes must be positive, or the scale factors in the matrix would be zero.
        if (imageHeight > 0 && imageWidth > 0) {
            Matrix mat = new Matrix();
            mat.setScale(imageWidth / bmWidth, imageHeight / bmHeight);
            Bitmap processedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), mat, true);
            grayBarsView.setImageBitmap(processedBitmap);
        }

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        // A frame without a date shows the current time instead.
        if (scan.date != null)
            timeLabel.setText(""+formatter.format(scan.date));
        else
            timeLabel.setText(""+formatter.format(new Date()));

        gainLabel.setText(""+bData.gain);
        enhLabel.setText(""+bData.enhance);
        drLabel.setText(""+bData.dynamicRange);

        // Acoustic output values are shown only when the layout provides the MI label.
        if(miLabel != null) {
            ProbeControl.ColorResult res = ProbeControl.getAcousticOutput(ProbeControl.ScanMode.PW, bData.freqIndex, bData.depthIndex);
            miLabel.setText(""+res.mi);
            // In TIB mode the label pair reads "TIB" with the TIB value, otherwise "TIS" with the
            // TIS value. tibLabel shows TIB in both cases.
            if(ProbeControl.isTibMode()) {
                tisValue.setText("TIB");
                tisLabel.setText(""+res.tib);
            } else {
                tisValue.setText("TIS");
                tisLabel.setText(""+res.tis);
            }
            tibLabel.setText(""+res.tib);
        }

        fLabel.setText(Acoustics.formatFrequency(ProbeControl.getProbeName(), bData.freqIndex)+" MHz");
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        // A negative value from Acoustics makes the label use the probe's center frequency
        // instead.
        float frequency1 = Acoustics.getCenterFreq(ProbeControl.getProbeName());
        if (frequency1<0) {
            frequency1 = ProbeControl.getCenterFrequency();
        }
        f0Label.setText(decimalFormat.format(frequency1)+"MHz");
        pwGainLabel.setText(""+pwData.gain);
        steerLabel.setText(""+pwData.steer);
        // The sample volume is rounded half up to whole millimetres, so 12.5 shows as 13mm.
        volumeLabel.setText((int)(pwData.volume + 0.5)+"mm");
        angleLabel.setText(""+pwData.angle);

        // The converted PRF is truncated to whole hertz and then shown in kHz. Example: 3906.25
        // gives 3906, which shows as "3.906K".
        float prf = (int)ProbeControl.convertFreq(pwData.prf) / 1000.0f;
        prfLabel.setText(prf + "K");
    }

    @Override
    public void setDrawingRegion(MarkGroup markGroup) {
        // Drawing region for marks: a box in the top-right corner of the measure view, 20 px from
        // the top.
        int w = measureView.getWidth();
        int h = measureView.getHeight();

        float mw, mh;
        // Wide layouts get a 180 × 80 dp box, others 120 × 60 dp. Example: a width of 1080 px at 3
        // px per dp gives a 540 px wide box starting at x 540.
        if (isWide) {
            mw = 180 * MyApplication.getDipUnitPx();
            mh = 80 * MyApplication.getDipUnitPx();
        } else {
            mw = 120 * MyApplication.getDipUnitPx();
            mh = 60 * MyApplication.getDipUnitPx();
        }

        // The box is installed as the LayoutHelper default before the mark group is set.
        Layout2.MarkRect bounds = new Layout2.MarkRect(w-mw, 20, mw, mh);
        LayoutHelper.setDefaultRect(bounds);
        measureView.setMarkGroup(markGroup);
        // Setting a new group hides the pad, shows the count label and hides the clean button,
        // since no mark is selected yet.
        setButtonsVisible(false);
        btnClean.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the spectrum curve from the raw PW bytes: mirrors both halves of every
     * 128-sample line, shifts the baseline for the PW mode, then lets util.GenCurve
     * trace the curve.
     */
    public final boolean buildCurve() {
        // Cleared first, so any early return leaves curve null.
        curve = null;

        if (!currentFrame.frame.data.containsKey("pw_data"))
            return false;

        // Raw spectrum bytes of the current frame, 128 per line.
        byte[] b = currentFrame.spectrum;
        int length = b.length;
        int[] orgCurve = new int[length];

        for (int i = 0; i < length; i++) {
            // Masking reads the bytes as 0..255 instead of -128..127.
            orgCurve[i] = b[i] & 0xff;
        }

        int[] swapCurve = new int[length];
        // Each half of a line is reversed in place. Example: out[0] = in[63], out[63] = in[0],
        // out[64] = in[127] and out[127] = in[64].
        for (int i = 0; i < length / 128; i++) {
            for (int j = 0; j <= 63; j++) {
                swapCurve[i * 128 + j] = orgCurve[i * 128 + 63 - j];
            }

            for (int j = 64; j <= 127; j++) {
                swapCurve[i * 128 + j] = orgCurve[i * 128 + (127 - (j - 64))];
            }
        }

        int[] buffer;
        // Mode 2 skips shiftSpectrum, which would leave the buffer unchanged for that mode anyway.
        if (ProbeControl.getPwMode() != 2)
            buffer = shiftSpectrum(swapCurve, length, ProbeControl.getPwMode());
        else
            buffer = swapCurve;

        // Mode times 32: 0, 32, 64, 96, and for mode 4, 128 clipped to 127, which keeps the value
        // within a 0..127 line index.
        int line_length = ProbeControl.getPwMode() * 32;
        if (line_length == 128) {
            line_length = 127;
        }
        // A null result from GenCurve means no curve, and the method returns false.
        buffer = util.GenCurve(buffer, buffer.length, line_length);
        if (buffer != null) {
            // The curve is stored as a copy of the array GenCurve returned.
            int[] buf = new int[buffer.length];
            System.arraycopy(buffer, 0, buf, 0, buffer.length);
            curve = buf;
            // The valley mark receives the new curve. This runs on the background thread started
            // in onViewStateChanged.
            PwMarkSet mark = (PwMarkSet) measureView.markGroup.getValleyMark();
            if (mark != null && curve != null) {
                mark.setCurveData(curve);
            }
            return true;
        }
        curve = null;
        return false;
    }

    public void setButtonsVisible(boolean visible) {
        // The pad and the count label are shown one at a time, never together.
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            btnOutLeft.setVisibility(View.INVISIBLE);
            btnOutRight.setVisibility(View.INVISIBLE);
        }
    }

    public void updateScaleView(Frame scan) {
        // Nothing changes while the zoom is exactly 1, or before an image source exists.
        if (imageSource == null || imageSource.getZoom() == 1)
            return;

        BData bData = (BData) scan.data.get("b_data");
        scaleView.setDepth((int)bData.depth);

        PwData pData = (PwData) scan.data.get("pw_data");
        if (pData != null) {
            // The PW baseline is drawn on the scale in opaque green.
            scaleView.setOverlay(pData.baseLine, 0xFF009966);
        }

        boolean isRevert = isReverted();
        scaleView.setRevert(isRevert);
        scaleView.setScale(imageSource.getScale());

    }

    @Override
    public void onClick(View v) {
        // The PW buttons and the matching cd_ ids are handled the same way.
        switch (v.getId()) {
            case R.id.pw_ex_btn_up:
            case R.id.cd_btn_up: {
                Layout2 mark = measureView.selectedMark;
                if (mark == null)
                    return;
                Layout2.MarkPoint orgPoint = mark.getAnchor();
                if (orgPoint == null) return;
                // Moving up has no bound check. Each press subtracts 2 from the anchor's y.
                orgPoint.y -= 2;
                break;
            }

            case R.id.pw_ex_btn_left:
            case R.id.cd_btn_left: {
                Layout2 mark = measureView.selectedMark;
                // Left moves only while the anchor's x is above 10.
                if (mark == null || !(mark.getAnchor().x > 10))
                    return;
                Layout2.MarkPoint orgPoint = mark.getAnchor();
                if (orgPoint == null) return;
                orgPoint.x -= 2;
                break;
            }

            case R.id.pw_ex_btn_sure:
            case R.id.cd_btn_sure: {
                Layout2 mark = measureView.selectedMark;
                if (mark == null)
                    return;

                // Confirms the selected mark: reset, then deselect and hide the pad.
                mark.reset();

                measureView.selectedMark = null;
                setButtonsVisible(false);
                break;
            }

            case R.id.pw_ex_btn_right:
            case R.id.cd_btn_right: {
                Layout2 mark = measureView.selectedMark;
                // Right moves only while the anchor's x is below the view width minus 200.
                if (mark == null || !(mark.getAnchor().x < measureView.getWidth() - 200))
                    return;
                Layout2.MarkPoint orgPoint = mark.getAnchor();
                if (orgPoint == null) return;
                orgPoint.x += 2;
                break;
            }
            case R.id.pw_ex_btn_down:
            case R.id.cd_btn_down: {
                Layout2 mark = measureView.selectedMark;
                // Down moves only while the anchor's y is inside the view height.
                if (mark == null || !(mark.getAnchor().y < measureView.getHeight()))
                    return;
                Layout2.MarkPoint orgPoint = mark.getAnchor();
                if (orgPoint == null) return;
                orgPoint.y += 2;
                break;
            }

            case R.id.pw_ex_clean:
            case R.id.cd_clean: {
                // A selected mark takes priority over the text being edited. That branch redraws
                // and returns by itself.
                Layout2 mark = measureView.selectedMark;
                if (mark != null) {
                    measureView.markGroup.remove(mark);
                    btnClean.setVisibility(View.INVISIBLE);
                    measureView.invalidate();
                    fiveButtonsLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                // With no selected mark, the text being edited is removed instead, if there is
                // one.
                TextAnnotation text = measureView.editingText;
                if (text == null)
                    return;
                measureView.markGroup.remove(text);
                btnClean.setVisibility(View.INVISIBLE);
                break;
            }
            default:
                return;
        }

        // Any handled id other than a mark deletion ends with a redraw, so the moved anchor shows.
        // Unknown ids return earlier without one.
        measureView.invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void addAnnotation(Annotation measure) {
        // A new annotation is refused while text is waiting to be placed or a mark is still being
        // drawn.
        if (measureView == null) {
            return;
        }

        if (measureView.pendingText != null) {
            return;
        }

        Layout2 mark;
        TextAnnotation text = measureView.editingText;

        mark = measureView.drawingMark;

        if (mark != null)
            return;

        // At most four type-1 marks are kept. A fifth is refused with a toast.
        if (measure.getType() == 1 &&
                measureView.markGroup.countOfType(1) >= 4) {
            Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_SHORT).show();
            return;

        }

        // Measurements need PW data in the current frame
        if (!currentFrame.frame.data.containsKey("pw_data")) {
            return;
        }

        if (measure.getType() == 1) {
            Layout2 layout = (Layout2) measure;

            // When a replacement of the same kind is pending, the existing multi-point, arrow, TAMEAN,
            // valley or slope mark is removed first, so only one of each kind remains.
            if (measureView.markGroup.pendingMulti && layout.isMultiPoint() &&
                    measureView.markGroup.lastMultiMark() != null) {
                measureView.markGroup.remove(measureView.markGroup.lastMultiMark());
                measureView.markGroup.pendingMulti = false;
            }
            if (measureView.markGroup.pendingArrow && layout.isArrowMark() &&
                    measureView.markGroup.lastArrowMark() != null) {
                measureView.markGroup.remove(measureView.markGroup.lastArrowMark());
                measureView.markGroup.pendingArrow = false;
            }
            if (measureView.markGroup.pendingTamean && layout.isTameanMark() && measureView.markGroup.lastTameanMark() != null) {
                measureView.markGroup.remove(measureView.markGroup.lastTameanMark());
                measureView.markGroup.pendingTamean = false;
            }
            if (measureView.markGroup.pendingValley && layout.isValleyMark() && measureView.markGroup.getValleyMark() != null) {
                measureView.markGroup.remove(measureView.markGroup.getValleyMark());
                measureView.markGroup.pendingValley = false;
            }
            if (measureView.markGroup.pendingSlope && layout.isSlopeMark() && measureView.markGroup.getSlopeMark() != null) {
                measureView.markGroup.remove(measureView.markGroup.getSlopeMark());
                measureView.markGroup.pendingSlope = false;
            }
        }

        // Existing marks are cleared in the group before the new one is added.
        measureView.markGroup.clearAll();

        measureView.markGroup.add(measure);

        if (measure.getType() == 1) {
            Layout2 layout = (Layout2) measure;
            float scale = imageSource.getScale();
            // Scale is set here for every measure mark. Range measures get it again below.
            layout.setScale(scale);

            PwData pwData = (PwData) currentFrame.frame.data.get("pw_data");

            if (pwData == null)
                return;

            // Velocity per pixel, computed like updateVelocity, but with the converted PRF
            // truncated to whole hertz and the frame's current angle.
            float prf = (int)ProbeControl.convertFreq(pwData.prf);
            float velocity1 = prf * 154000.0f /
                    (pwData.centerFreq * 1E6f * 4.0f * (float)Math.cos((float) (pwData.angle / 180.0f * Math.PI)));

            layout.setVelocity(velocity1 / ((float) imageView.getHeight() * 0.3f / 2.0f));
            // Pixels per displayed time unit. Example: width 1160, span 1000 and PRF 4000 give
            // 1000 / (1000 / 500) = 500.
            layout.setPixelSpan((imageView.getWidth() - 160) / (ProbeInfo.getInstance().getSpan() / (pwData.prf / 8.0f)));
            layout.setPwMode(ProbeControl.getPwMode());
            layout.setWideLayout(isWide);

            // Range measures get no bitmaps. Other marks get their unselected and selected
            // bitmaps.
            if (layout.isRangeMeasure()) {
                layout.setScale(scale);
            } else {
                // A multi-point mark becomes the mark being drawn, to be completed by touches.
                if (layout.isMultiPoint()) {
                    measureView.drawingMark = layout;

                    // A multi-point mark uses the kind-4 unselected bitmap for both of its states.
                    Bitmap unselected = USMarkView.getMarkBitmap(4, false);
                    Bitmap selected = USMarkView.getMarkBitmap(4, false);
                    measureView.drawingMark.setBitmaps(unselected, selected);
                } else {
                    Bitmap unselected = USMarkView.getMarkBitmap(layout.getKind(), false);
                    Bitmap selected = USMarkView.getMarkBitmap(layout.getKind(), true);

                    layout.setBitmaps(unselected, selected);
                }
            }


            // drawingMark, set above only for multi-point marks, is cleared again for TAMEAN,
            // arrow, rise and valley marks.
            measureView.selectedMark = null;
            if (layout.isTameanMark()) {
                measureView.drawingMark = null;
            } else if (layout.isArrowMark()) {
                ArrowMark arrow = (ArrowMark) layout;
                measureView.drawingMark = null;
            } else {
                if (layout.isRiseMark() || layout.isValleyMark())
                    measureView.drawingMark = null;
            }
        } else if (measure.getType() == 2) {
            // Text annotations become pending text and are selected. Any text that was being
            // edited is dropped.
            measureView.pendingText = (TextAnnotation) measure;
            measureView.pendingText.select();
            measureView.editingText = null;
        }

        measureView.invalidate();

        // The view is clickable from here on, so it receives whole gestures until the listener
        // turns this off.
        measureView.setClickable(true);

        // Each added annotation replaces this listener.
        measureView.setOnTouchListener(new View.OnTouchListener() {
            public float startY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();

                PointF seed = new PointF(x, y);
                // The offset seed lies 0.7 margin up and to the left of the touch. Example: a 70
                // px margin moves it by 49 px.
                float newY = (float) (y - margin * 0.7);
                float newX = (float) (x - margin * 0.7);
                PointF newSeed = new PointF(newX, newY);

                int action = motionEvent.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        touching = true;
                        startY = motionEvent.getY();

                        Layout2 pendingMark = measureView.drawingMark;

                        Annotation obj = null;

                        // An unfinished mark takes the touch as its next point. Otherwise the
                        // touch selects the mark under it.
                        if (pendingMark != null && !pendingMark.isComplete()) {
                            // Multi-point marks take the raw touch point without the finger
                            // offset, and have no band check.
                            if (measureView.drawingMark.isMultiPoint()) {
                                measureView.drawingMark.addPoint(seed);
                            } else {
                                if (!measureView.drawingMark.isRangeMeasure() && !measureView.drawingMark.isArrowMark()) {
                                    // Marks that are not range measures and not arrow marks may only be
                                    // placed in the spectrum band, the lower 30% of the root
                                    // height (shifted by the same finger offset). Other marks go
                                    // in the image band above it.
                                    if (motionEvent.getY() > rootView.getHeight() * 0.7f + margin * 0.7f && motionEvent.getY() < rootView.getHeight() + margin * 0.7f) {
                                        measureView.drawingMark.addPoint(newSeed);
                                        measureView.invalidate();
                                        // A mark that completes with this point stops being the
                                        // drawing mark. The hit test then selects it if a measure
                                        // mark lies under the point.
                                        if (measureView.drawingMark.isComplete())
                                            measureView.drawingMark = null;
                                        obj = measureView.markGroup.findAt(newSeed);
                                        if (obj != null && obj.getType() == 1) {
                                            measureView.selectedMark = (Layout2) obj;

                                        }
                                    }
                                } else {
                                    if (motionEvent.getY() > 0 + margin * 0.7f && motionEvent.getY() < rootView.getHeight() * 0.7f + margin * 0.7f) {
                                        measureView.drawingMark.addPoint(newSeed);
                                        measureView.invalidate();
                                        if (measureView.drawingMark.isComplete())
                                            measureView.drawingMark = null;
                                        obj = measureView.markGroup.findAt(newSeed);
                                        if (obj != null && obj.getType() == 1) {
                                            measureView.selectedMark = (Layout2) obj;

                                        }
                                    }
                                }
                            }
                        } else {
                            // With nothing being drawn, the group is cleared and the raw touch
                            // point is hit-tested.
                            measureView.markGroup.clearAll();
                            measureView.selectedMark = null;
                            obj = measureView.markGroup.findAt(seed);

                            if (obj == null) {
                                measureView.selectedMark = null;
                            } else if (obj.getType() == 1) {
                                measureView.selectedMark = (Layout2) obj;
                            }
                        }

                        // The clean button is placed 40 px left of the mark rect's right edge and
                        // 10 px below its top, and only for deletable marks.
                        if (measureView.selectedMark != null) {
                            if (measureView.selectedMark.isDeletable()) {
                                btnClean.setX(measureView.selectedMark.getRect().left + measureView.selectedMark.getRect().width - 40);
                                btnClean.setY(measureView.selectedMark.getRect().top + 10);
                                btnClean.setVisibility(View.VISIBLE);
                            }
                        } else {
                            btnClean.setVisibility(View.INVISIBLE);
                        }
                        measureView.invalidate();

                        if (measureView.selectedMark == null) {
                            setButtonsVisible(false);
                            if (measureView.drawingMark != null) {
                                // A pending mark keeps the view clickable unless it is a multi-point mark that can finish
                                if (!measureView.drawingMark.isMultiPoint() || !((EditableMeasure) measureView.drawingMark).canFinish()) {
                                    // Returning here keeps the view clickable while a pending mark
                                    // is still being placed, unless it is a multi-point mark that can finish.
                                    return false;
                                }
                            }
                            // A non-clickable view that returns false on touch down gets no
                            // further events of that gesture, so no move or lift reaches this
                            // listener.
                            measureView.setClickable(false);
                        } else {
                            measureView.setClickable(true);

                            if (measureView.selectedMark.getAnchor() != null) {
                                setButtonsVisible(true);
                            }
                        }

                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Only a selected mark with an anchor is dragged.
                        Layout2 mark = measureView.selectedMark;
                        if (mark == null)
                            break;
                        Layout2.MarkPoint orgPoint = mark.getAnchor();
                        if (orgPoint == null)
                            break;

                        // Valley marks may be dragged over the full height. Range and arrow marks
                        // stay in the image band, and other marks in the spectrum band.
                        touching = false;

                        // The x limit keeps the touch at least 0.7 margin plus 20 px from the left
                        // edge.
                        if (measureView.selectedMark.isValleyMark()) {
                            if (motionEvent.getY() > 0 + margin * 0.7f && motionEvent.getY() < rootView.getHeight() + margin * 0.7f - 10 && motionEvent.getX() > 0 + margin * 0.7f + 20 && motionEvent.getX() < rootView.getWidth()) {
                                float orgX = (float) (motionEvent.getX() - margin * 0.7);
                                float orgY = (float) (motionEvent.getY() - margin * 0.7);
                                measureView.selectedMark.moveTo(orgX, orgY);
                                measureView.invalidate();
                            }
                        } else if (measureView.selectedMark.isRangeMeasure() || measureView.selectedMark.isArrowMark()) {
                            // The image band ends 10 px above 70% of the root height, plus the
                            // finger offset.
                            if (motionEvent.getY() > 0 + margin * 0.7f && motionEvent.getY() < rootView.getHeight() * 0.7f + margin * 0.7f - 10 && motionEvent.getX() > 0 + margin * 0.7f + 20 && motionEvent.getX() < rootView.getWidth()) {
                                float orgX = (float) (motionEvent.getX() - margin * 0.7);
                                float orgY = (float) (motionEvent.getY() - margin * 0.7);
                                measureView.selectedMark.moveTo(orgX, orgY);
                                measureView.invalidate();
                            }
                        } else {
                            // Spectrum-band marks are checked against the raw root height, without
                            // the finger offset.
                            if (motionEvent.getY() > rootView.getHeight() * 0.7f && motionEvent.getY() < rootView.getHeight() && motionEvent.getX() > 0 + margin * 0.7f + 20 && motionEvent.getX() < rootView.getWidth()) {
                                float orgX = (float) (motionEvent.getX() - margin * 0.7);
                                // Only x is offset here. y follows the finger directly within the
                                // spectrum band.
                                float orgY = motionEvent.getY();
                                measureView.selectedMark.moveTo(orgX, orgY);
                                measureView.invalidate();
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:
                        // A lift only finishes a multi-point mark when it happens in the lower
                        // part of the view, from 60% of the root height plus the finger offset
                        // down to the bottom plus that offset.
                        if (motionEvent.getY() < rootView.getHeight() * 0.6f + margin * 0.7f || motionEvent.getY() > rootView.getHeight() + margin * 0.7f)
                            break;

                        Layout2 pendingMark = measureView.drawingMark;
                        // Without a multi-point mark being drawn, a lift does nothing.
                        if (pendingMark == null) {
                            break;
                        }

                        if (!pendingMark.isMultiPoint()) {
                            break;
                        }

                        // A multi-point mark is finished at the raw lift point, without the finger
                        // offset used while it was placed.
                        pendingMark.addPoint(new PointF(motionEvent.getX(), motionEvent.getY()));
                        ((EditableMeasure) (measureView.drawingMark)).finish();
                        measureView.drawingMark = null;
                        break;
                }

                return false;
            }
        });
    }

}
