/*
 * Shows composite colour-Doppler frames with a PW gate and lets the user drag the colour box
 * across the image. getInstance2 keeps one viewer per side key, and initViews inflates the layout,
 * binds its views and attaches a TouchHandler. drawFrame takes each FrameEvent, pulls the colour
 * frame out of a CompositeScan, keeps a minimum box height, centres the PW gate in the box, fills
 * the labels from the PW frame and renders. The colour frame last applied is kept in currentFrame;
 * the touch handler reads it to keep drags inside the image. A touch switches the probe to colour
 * or PDI mode, and a background thread switches it back to PW 1.5 s after release.
 */
package app.colorview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.icu.text.DecimalFormat;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.sonoHealth.microVUE.R;
import com.mimero.pvus_android.ProbeControl;
import com.mimero.pvus_android.view.BaseViewer;
import com.mimero.pvus_android.view.GeneralViewer;
import com.mimero.pvus_android.view.PwViewer;

import app.fetal.Annotation;

import model.CompositeScan;
import model.FrameEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import model.BData;
import model.Frame;
import model.PwData;
import model.ColorData;

public class CdViewer extends PwViewer {
    public static CdViewer instance;
    /**
     * Cached viewers, keyed "viewer_left" or "viewer_right" by getInstance2.
     */
    public static Map<String, CdViewer> instances;

    /**
     * Hides the superclass field of the same name: drawFrame keeps the FrameEvent in
     * super.currentFrame and the last applied colour frame here.
     */
    public Frame currentFrame;
    public Frame spareFrame;
    /**
     * Last frame that carried PW data; its PwData is reused for composites that arrive without a
     * PW frame.
     */
    public Frame pwFrame;
    public byte[] buffer;
    public boolean pdi = false;
    public boolean paused = false;

    public static boolean isPdi(CdViewer cdViewer) {
        return cdViewer.pdi;
    }

    public static Frame getCurrentFrame(CdViewer cdViewer) {
        return cdViewer.currentFrame;
    }

    /**
     * Synchronized, so creating the map and inserting a viewer happen together when several
     * threads call it. The side only matters when pdi is true: (pdi=false, left=false) still maps
     * to "viewer_left", and (true, false) maps to "viewer_right". The activity is used only when
     * the viewer is first created for a key.
     */
    public static synchronized CdViewer getInstance2(Activity activity, boolean pdi, boolean left) {
        if (instances == null) {
            instances = new HashMap<String, CdViewer>();
        }

        String key = "viewer_left";
        if (pdi) {
            key = (left ? "viewer_left" : "viewer_right");
        }

        CdViewer result = instances.get(key);
        if (result == null) {
            result = new CdViewer(activity);
            instances.put(key, result);
        }
        return result;
    }

    /**
     * Converts drags on the image into colour-region moves, and switches scan mode at the start
     * and end of a gesture.
     */
    public static class TouchHandler implements View.OnTouchListener {

        public final CdViewer viewer;
        public float touchX;
        public float touchY;

        public int zoom;

        public boolean dragging;
        public boolean pressed;

        public int startX;
        public int startY;
        public int startWidth;

        public int spare;

        public long downTime;
        public long lastTime;

        /**
         * Blocks for 1.5 s, so it runs on its own thread started at ACTION_UP, never on the UI
         * thread.
         */
        public static class DelayedRestart implements Runnable {
            public final TouchHandler touchHandler;

            public DelayedRestart(TouchHandler touchHandler) {
                this.touchHandler = touchHandler;
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A new ACTION_DOWN during the delay sets dragging again, so the probe stays in
                // colour mode while the user is still moving the box.
                if (TouchHandler.isDragging(touchHandler)) {
                    return;
                }
                if (ProbeControl.isPwEnabled()) {
                    ProbeControl.setScanMode(ProbeControl.ScanMode.PW);
                }
            }
        }

        public static boolean isDragging(TouchHandler touchHandler) {
            return touchHandler.dragging;
        }

        public TouchHandler(CdViewer viewer) {
            this.viewer = viewer;

            dragging = false;
            pressed = false;
        }

        /**
         * Always returns false, so the view's own touch handling still runs; because the view is
         * clickable it accepts the ACTION_DOWN, and later MOVE and UP events of the gesture reach
         * this listener too.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float newTouchX;
            float newTouchY;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (viewer.handler != null) {
                    Message msg = new Message();
                    int[] xy = new int[2];
                    viewer.gainLabel.getLocationOnScreen(xy);
                    // MSG_TAP_RIGHT when the gain label lies in the right half of the content view,
                    // else MSG_TAP_LEFT.
                    msg.what = (xy[0] > BaseViewer.containerMiddle()) ? GeneralViewer.MSG_TAP_RIGHT
                            : GeneralViewer.MSG_TAP_LEFT;
                    viewer.handler.sendMessage(msg);
                }

                System.currentTimeMillis();

                pressed = true;
                startX = ProbeControl.getPositionX();
                startY = ProbeControl.getPositionY();
                startWidth = ProbeControl.getSampleVolume();

                touchX = event.getX();
                touchY = event.getY();

                dragging = true;

                // Mirrors the point to match the flipped display. The vertical mirror uses 70% of
                // the view height, the same height passed to imageSource in drawFrame; with a 1000
                // px view, touchY 200 becomes 700 - 200 = 500.
                if (BaseViewer.flipHorizontal) {
                    touchX = viewer.imageView.getWidth() - touchX;
                }
                if (BaseViewer.flipVertical) {
                    touchY = (viewer.imageView.getHeight() * 0.7f) - touchY;
                }

                // Applies any pending line density before the switch to colour or PDI mode.
                int currentLineDensity = ProbeControl.getLineDensity();

                int nextLineDensity = ProbeControl.getNextLineDensity();
                if (nextLineDensity != currentLineDensity) {
                    ProbeControl.setLineDensity(nextLineDensity);
                }

                ProbeControl.setScanMode(CdViewer.isPdi(viewer) ? ProbeControl.ScanMode.PDI : ProbeControl.ScanMode.Color);

                lastTime = System.currentTimeMillis();
                break;
            // Finishes the region move, then starts the delayed return to PW mode.
            case MotionEvent.ACTION_UP:
                dragging = false;
                pressed = false;

                viewer.imageView.finishMove(true);
                new Thread(new DelayedRestart(this)).start();
                break;

            // The previous and new points are both converted to image coordinates, so dx and dy
            // are in image units rather than screen pixels.
            case MotionEvent.ACTION_MOVE:
                newTouchX = event.getX();
                newTouchY = event.getY();

                if (BaseViewer.flipHorizontal) {
                    newTouchX = viewer.imageView.getWidth() - newTouchX;
                }
                if (BaseViewer.flipVertical) {
                    newTouchY = (viewer.imageView.getHeight() * 0.7f) - newTouchY;
                }

                PointF touched = new PointF(touchX, touchY);
                touched = BaseViewer.imageSource.toImage(touched, zoom);

                PointF newTouched = new PointF(newTouchX, newTouchY);
                newTouched = BaseViewer.imageSource.toImage(newTouched, zoom);

                int dx = (int) (newTouched.x - touched.x);
                int dy = (int) (newTouched.y - touched.y);

                // With no colour frame applied yet, the move is dropped but the touch point still
                // advances.
                if (getCurrentFrame(viewer) != null) {
                    ColorData cd = ((ColorData) getCurrentFrame(viewer).data
                            .get("color_data"));
                    BData bd = ((BData) getCurrentFrame(viewer).data
                            .get("b_data"));

                    // Here max serves as the image width and min as the height.
                    int imageWidth = bd.max;
                    int imageHeight = bd.min;

                    int vl = cd.left;
                    int vr = cd.right;
                    int vt = cd.top;
                    int vb = cd.bottom;

                    // Ignore moves that would push the colour box out of the image
                    if (vl + dx < 0 || vr + dx > imageWidth || vt + dy < 10
                            || vb + dy > imageHeight - 1) {
                        // A rejected move returns before touchX and touchY are updated, so the
                        // next move is measured from the last accepted point. With left 10 and dx
                        // -15, left would become -5 and the move is ignored.
                        return false;
                    }

                    viewer.imageView.moveRegion(dx, dy, true);
                }

                touchX = newTouchX;
                touchY = newTouchY;
                break;

            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            }

            return false;
        }
    }

    public CdViewer(Activity activity) {
        super(activity);
    }

    @Override
    public void onViewStateChanged(int isLive) {
        super.onViewStateChanged(isLive);

        if (isLive == 1) {
            imageView.setClickable(true);
        } else if (isLive == 0) {
            imageView.setClickable(false);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void bindImageTouch() {
        // Clickable is needed so the gesture's MOVE and UP events are delivered after onTouch
        // returns false.
        imageView.setClickable(true);
        imageView.setOnTouchListener(new TouchHandler(this));
    }

    @Override
    public void addAnnotation(Annotation annotation) {
        super.addAnnotation(annotation);
    }

    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        super.initViews(activity);

        // Inflated with a null parent, so the layout is not attached here.
        rootView = this.activity.getLayoutInflater().inflate(R.layout.cd_viewer, null);

        scaleView = rootView.findViewById(R.id.cd_scale);
        imageView = rootView.findViewById(R.id.cd_image);
        grayBarsView = rootView.findViewById(R.id.cd_grayBars);

        miLabel = rootView.findViewById(R.id.cd_mi_label);
        tisLabel = rootView.findViewById(R.id.cd_tis_label);
        tisValue = rootView.findViewById(R.id.cd_tis);
        tibLabel = rootView.findViewById(R.id.cd_tib_label);
        timeLabel = rootView.findViewById(R.id.cd_timelabel);
        gainLabel = rootView.findViewById(R.id.cd_gainlabel);
        enhLabel = rootView.findViewById(R.id.cd_enhance_enh);
        drLabel = rootView.findViewById(R.id.cd_enhance_dr);
        fLabel = rootView.findViewById(R.id.cd_enhance_f);
        pwLabel = rootView.findViewById(R.id.cd_pwlabel);
        pwGainLabel = rootView.findViewById(R.id.cd_pwgainlabel);
        steerLabel = rootView.findViewById(R.id.cd_steer);
        volumeLabel = rootView.findViewById(R.id.cd_volume);
        angleLabel = rootView.findViewById(R.id.cd_angle);
        f0Label = rootView.findViewById(R.id.cd_f0);
        liveLabel = rootView.findViewById(R.id.cd_livelabel);
        countLabel = rootView.findViewById(R.id.cd_countlabel);
        prfLabel = rootView.findViewById(R.id.cd_prf);
        infoLayout = rootView.findViewById(R.id.cd_information);

        measureView = rootView.findViewById(R.id.cd_measure);

        fiveButtonsLayout = rootView
                .findViewById(R.id.cd_fivebuttons_layout);
        btnUp = rootView.findViewById(R.id.cd_btn_up);
        btnLeft = rootView.findViewById(R.id.cd_btn_left);
        btnSure = rootView.findViewById(R.id.cd_btn_sure);
        btnRight = rootView.findViewById(R.id.cd_btn_right);
        btnDown = rootView.findViewById(R.id.cd_btn_down);
        btnOutLeft = rootView.findViewById(R.id.cd_btn_out_left);
        btnOutRight = rootView.findViewById(R.id.cd_btn_out_right);
        btnClean = rootView.findViewById(R.id.cd_clean);

        // Must run after imageView is found above, because both calls work on the bound views.
        bindImageTouch();
        bindButtons();
    }

    @Override
    public void drawFrame(FrameEvent e) {
        if (imageView == null)
            return;
        if (imageView.getWidth() == 0)
            return;
        super.currentFrame = e;

        Frame f = super.currentFrame.frame;
        CompositeScan cset = null;

        // A plain frame without "pw_data" is ignored. A plain frame with it gets past this check,
        // but with cset null it only clears the colour state below and nothing is rendered.
        if (f instanceof CompositeScan) {
            cset = (CompositeScan) f;
            cset.getPwFrame();
        } else if (!f.data.containsKey("pw_data")) {
            return;
        }

        // The imageSource targets 70% of the view height, and the touch flip uses the same height.
        if (!BaseViewer.imageSource.updateSize(imageView.getWidth(),
                (int) (imageView.getHeight() * 0.7f))) {
            return;
        }

        Frame pdiFrame = null;

        if (cset != null) {
            // The colour frame is taken and then cleared from the composite, so it is read only
            // once.
            pdiFrame = cset.getColorFrame();
            cset.clearColorFrame();
        }

        int steerLineX = -1;
        int steerLineY = -1;

        if (pdiFrame != null) {
            pdi = false;
            // Compares the ColorData objects by reference, so the box and gate are recomputed only
            // when a new ColorData object arrives, not on every frame.
            if (currentFrame == null
                    || currentFrame.data.get("color_data") != pdiFrame.data
                    .get("color_data")) {

                if (currentFrame == null) {
                    ProbeControl.sendLineDensity(ProbeControl.getLineDensity());
                }

                BData bData = (BData) pdiFrame.data.get("b_data");
                ColorData colorData = (ColorData) pdiFrame.data.get("color_data");

                int vl = colorData.left;
                int vr = colorData.right;
                int vt = colorData.top;
                int vb = colorData.bottom;

                float steerAngle = colorData.steerAngle;

                // Keep the colour box at least 1.5 sample volumes tall
                int sampleVolume = ProbeControl.getSampleVolume();
                // Only the bottom edge moves, and the corrected region goes to the probe rather
                // than into colorData. With sampleVolume 20, vt 40 and vb 60, the height 20 is
                // below 30, so vb becomes 70.
                if (vb - vt < 1.5f * sampleVolume) {
                    vb = (int) (vt + 1.5f * sampleVolume);

                    ProbeControl.setColorRegion(vl, vr, vt, vb);
                }

                if (currentFrame == null) {
                    ProbeControl.sendLineDensity(ProbeControl.getLineDensity());
                }

                // cset is non-null here, because pdiFrame is only set from a composite. A PW steer
                // that differs from the colour steer makes the line density be sent again.
                if (cset.getPwFrame() != null) {
                    Frame tempFrame = cset.getPwFrame();
                    PwData pwData = (PwData) tempFrame.data.get("pw_data");
                    if (pwData != null) {
                        if (pwData.steer != steerAngle) {
                            ProbeControl.sendLineDensity(ProbeControl.getLineDensity());
                        }
                    }
                }

                // Centre the PW gate in the colour box, clamped to the image
                int px = (vl + vr) / 2;
                if (px > bData.max - 1) {
                    px = bData.max - 1;
                }

                int py = (vt + vb) / 2 - sampleVolume / 2;
                if (py > bData.min - 1) {
                    py = bData.min - 1;
                }
                if (py < 5) {
                    py = 5;
                }

                ProbeControl.setPwPosition(px, py);
                // Stored so that later frames with the same ColorData skip this block and the
                // touch handler can bound drags.
                currentFrame = pdiFrame;

                steerLineX = px;
                steerLineY = py;
            }
        } else if (currentFrame != null) {
            ColorData colorData = (ColorData) currentFrame.data.get("color_data");
            colorData.velocity = new byte[colorData.velocity.length];
            colorData.variance = new byte[colorData.variance.length];

            currentFrame = null;
        }

        if (cset != null) {
            if (cset.getPwFrame() != null) {
                Frame bFrame = cset.getPwFrame();
                BData bData = (BData) bFrame.data.get("b_data");
                PwData pwData = (PwData) bFrame.data.get("pw_data");

                // The gray bar is rescaled to the view's size, and only once that view has been
                // laid out.
                Bitmap bitmap = BaseViewer.imageSource.getGrayBar();
                float originalWidth = bitmap.getWidth();
                float originalHeight = bitmap.getHeight();

                float scaleWidth = grayBarsView.getWidth();
                float scaleHeight = grayBarsView.getHeight();

                if (scaleHeight > 0 && scaleWidth > 0) {
                    Matrix matrix = new Matrix();
                    matrix.setScale(scaleWidth / originalWidth,
                            scaleHeight / originalHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    grayBarsView.setImageBitmap(bitmap);
                }

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Falls back to the current time when the frame has no date.
                timeLabel.setText("" + (bFrame.date != null ? df.format(bFrame.date)
                        : df.format(new Date())));

                gainLabel.setText("" + bData.gain);
                enhLabel.setText("" + bData.enhance);
                drLabel.setText("" + bData.dynamicRange);
                if (miLabel != null) {
                    // Acoustic output is computed for PW mode from the B data's frequency and
                    // power. tisValue holds the index name and tisLabel its number.
                    ProbeControl.ColorResult cr = ProbeControl.getAcousticOutput(
                            ProbeControl.ScanMode.PW,
                            bData.frequency, bData.power);
                    miLabel.setText("" + cr.mi);
                    if (ProbeControl.isTibMode()) {
                        tisValue.setText("TIB");
                        tisLabel.setText("" + cr.tib);
                    } else {
                        tisValue.setText("TIS");
                        tisLabel.setText("" + cr.tis);
                    }
                    tibLabel.setText("" + cr.tib);
                }

                fLabel.setText(Acoustics.formatFrequency(ProbeControl.getProbeName(),
                        bData.frequency)
                        + " MHz");

                DecimalFormat df1 = new DecimalFormat("0.0");
                // A negative centre frequency from Acoustics falls back to the PW frequency, shown
                // with one decimal.
                float f0 = Acoustics.getCenterFreq(ProbeControl.getProbeName());
                if (f0 < 0)
                    f0 = pwData.frequency;
                f0Label.setText(df1.format(f0) + "MHz");

                pwGainLabel.setText("" + pwData.gain);
                steerLabel.setText("" + pwData.steer);
                // Adding 0.5 before truncating rounds the volume: 2.6 shows as "3mm".
                volumeLabel.setText("" + (int) ((pwData.volume + 0.5)) + "mm");
                angleLabel.setText("" + pwData.angle);
                // Hz to kHz: a prf of 4000 shows as "4.0K".
                float prfKHz = pwData.prf / 1000.0f;
                prfLabel.setText(prfKHz + "K");

                pwFrame = bFrame;
            } else {
                // Without a PW frame, the last PwData object is updated in place, since the map
                // returns the same object; a new PwData is used if none was seen. steerLineX is
                // positive only when a new colour box was centred above in this call.
                PwData pwData = new PwData();
                if (pwFrame != null) {
                    pwData = (PwData) pwFrame.data.get("pw_data");
                }

                if (steerLineX > 0) {
                    pwData.line = steerLineX;

                    // Keeps the old gate height, or the sample volume if that height is 0. Gate
                    // 30..50 with py 45 becomes 45..65.
                    int height = pwData.gateEnd - pwData.gateStart;
                    if (height == 0) {
                        height = ProbeControl.getSampleVolume();
                    }

                    pwData.gateStart = steerLineY;
                    pwData.gateEnd = steerLineY + height;
                }

                cset.setPwData(pwData);
            }

            // Renders the stored event, not only the colour frame, and only for composite frames.
            imageView.setShowSize(false);
            imageView.render(super.currentFrame, BaseViewer.imageSource, getDisplayMode(),
                    BaseViewer.isReverted());

            updateScaleView(e.frame);
        }
    }
}
