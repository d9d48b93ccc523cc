package com.mimero.pvus_android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mimero.magneticpositiondemo.jni.Needle;
import com.mimero.pvus_android.ProbeControl;

import imaging.ImageSource;
import model.BData;
import model.FrameEvent;
import model.PwData;

/**
 * Shows a frame's B image as its source maps it (flipped left-right and upside down as the viewers
 * are), the colour (red towards the probe, blue away) or power (orange) box over it, and a PW
 * frame's spectrum under it in the lower 30%, newest line on the right; the needle's line
 * is drawn over the image. While the colour box is dragged it is drawn moved by the drag, and a
 * pan moves the whole image. The mid-line, when it is on, is drawn down the image's centre.
 */
public class USImageView extends ImageView {
    /** The frame's image, one column a line, one row a sample, before it is scaled to the screen. */
    public Bitmap source;
    public Needle.Line needleLine;
    public int liveState = 1;
    public boolean showSize;
    public boolean touching;
    /** The colour box's drag, in lines and samples, while it is being moved. */
    public int regionDx, regionDy;
    /** The image's pan, in lines and samples. */
    public int panX, panY;
    public final Paint paint = new Paint();

    public USImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void render(FrameEvent event, ImageSource imageSource, int displayMode, boolean reverted) {
        BData b = (BData) event.frame.data.get("b_data");
        byte[] image = b == null ? null : b.enhanced ? b.enhancedData : b.imageData != null ? b.imageData : b.image != null ? b.image : b.data != null ? b.data : b.raw;
        if (image == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        imageSource.setFrame(event.frame, image);
        ImageSource.current = imageSource;
        int lines = imageSource.lines, samples = imageSource.samples;
        int[] pixels = new int[lines * samples];
        for (int l = 0; l < lines; l++) {
            int x = BaseViewer.flipHorizontal ? lines - 1 - l : l;
            for (int s = 0; s < samples; s++) {
                int y = reverted ? samples - 1 - s : s;
                int v = image[l * samples + s] & 0xFF;
                pixels[y * lines + x] = Color.rgb(v, v, v);
            }
        }
        overlayFlow(event.frame.data, pixels, lines, samples, reverted);
        source = Bitmap.createBitmap(pixels, lines, samples, Bitmap.Config.ARGB_8888);

        Bitmap screen = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        float side = imageSource.getSide();
        // the pan is in the unflipped image, as the touch handler measures it
        float panLeft = imageSource.left() + (BaseViewer.flipHorizontal ? -panX : panX) * side / lines;
        float panTop = imageSource.top() + (reverted ? -panY : panY) * side / samples;
        canvas.drawBitmap(source, null, new RectF(panLeft, panTop, panLeft + side, panTop + side), null);
        PwData pw = (PwData) event.frame.data.get("pw_data");
        byte[] spectrum = event.spectrum != null ? event.spectrum : pw != null ? pw.spectrumData : null;
        if (spectrum != null && spectrum.length >= 128) {
            drawSpectrum(canvas, spectrum, displayMode);
        }
        drawFlowBox(canvas, event.frame.data, reverted);
        if (needleLine != null) {
            paint.setColor(Color.YELLOW);
            paint.setStrokeWidth(3);
            PointF a = imageSource.toScreen(new PointF(0, 0));
            a.offset(panLeft - imageSource.left(), panTop - imageSource.top());
            float perMm = imageSource.getPixelsPerMm();
            canvas.drawLine(a.x + needleLine.start.x * perMm, a.y + needleLine.start.y * perMm,
                    a.x + needleLine.end.x * perMm, a.y + needleLine.end.y * perMm, paint);
        }
        if (ProbeControl.isMidLineShown()) {
            // the mid-line: the image's centre line, top to bottom
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(2);
            canvas.drawLine(panLeft + side / 2, panTop, panLeft + side / 2, panTop + side, paint);
        }
        setImageBitmap(screen);
    }

    /**
     * Colours the colour or power box's lines (rows of the frame's colour or power data, one a
     * line of the box, a value a sample) over the image: signed velocities red and blue, power
     * orange, brighter for more; zero stays gray.
     */
    public void overlayFlow(java.util.Map<String, Object> data, int[] pixels, int lines, int samples, boolean reverted) {
        model.ColorData color = (model.ColorData) data.get("color_data");
        model.PowerData power = (model.PowerData) data.get("power_data");
        byte[] flow = color != null ? color.colorData : power != null ? power.powerData : null;
        if (flow == null || flow.length < samples) {
            return;
        }
        int[] box = flowBox(data);
        int first = box[0], last = box[1], top = box[2], bottom = box[3];
        int rows = flow.length / samples;
        // the lines a sample's depth moves a beam steered as the box's outline is
        double steer = Math.tan(Math.toRadians(ProbeControl.getBeamStart())) * lines / samples;
        for (int r = 0; r < rows; r++) {
            int beam = first + regionDx + r * Math.max(1, last - first + 1) / rows;
            for (int s = Math.max(0, top); s <= bottom && s < samples; s++) {
                int v = flow[r * samples + s];
                int sample = s + regionDy;
                int line = beam + (int) Math.round(sample * steer);
                if (v == 0 || line < 0 || line >= lines || sample < 0 || sample >= samples) {
                    continue;
                }
                int x = BaseViewer.flipHorizontal ? lines - 1 - line : line;
                int y = reverted ? samples - 1 - sample : sample;
                int a = Math.min(255, Math.abs(v) * 2);
                pixels[y * lines + x] = color == null ? Color.rgb(a, a * 5 / 8, 0) : v > 0 ? Color.rgb(a, 0, 0) : Color.rgb(0, 0, a);
            }
        }
    }

    /**
     * The colour or power box's outline where its touch handles are: its corners (lines, samples)
     * on the beams steered by the box's angle, flipped as the touch handlers flip a touch.
     */
    public void drawFlowBox(Canvas canvas, java.util.Map<String, Object> data, boolean reverted) {
        int[] box = flowBox(data);
        if (box == null) {
            return;
        }
        int first = box[0] + regionDx, last = box[1] + regionDx, top = box[2] + regionDy, bottom = box[3] + regionDy;
        int[][] corners = {{first, top}, {last, top}, {last, bottom}, {first, bottom}};
        float[] points = new float[8];
        for (int i = 0; i < 4; i++) {
            PointF p = toScreen(new PointF(corners[i][0], corners[i][1]), ProbeControl.getBeamStart());
            points[2 * i] = BaseViewer.flipHorizontal ? getWidth() - p.x : p.x;
            points[2 * i + 1] = reverted ? getHeight() - p.y : p.y;
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(points[2 * i], points[2 * i + 1], points[2 * j], points[2 * j + 1], paint);
        }
    }

    /**
     * The colour or power box of a frame: its lines (the quadrangle's first two corners), then its
     * samples (its last two); null without colour or power data.
     */
    public static int[] flowBox(java.util.Map<String, Object> data) {
        model.ColorData color = (model.ColorData) data.get("color_data");
        model.PowerData power = (model.PowerData) data.get("power_data");
        return color != null ? new int[]{color.quadVersion, color.colStride, color.rowStride, color.timeout}
                : power != null ? new int[]{power.quadVersion, power.colStride, power.rowStride, power.timeout} : null;
    }

    /** A point of the image on the beam steered by angle, where the panned image shows it (unflipped). */
    public PointF toScreen(PointF image, int angle) {
        ImageSource source = BaseViewer.imageSource;
        PointF p = source.toScreen(image, angle);
        p.offset(panX * (float) source.getSide() / source.lines, panY * (float) source.getSide() / source.samples);
        return p;
    }

    /**
     * The spectrum's 128-bin lines as columns across the lower 30% of the view, as PwViewer's
     * curve reads them: each half mirrored (bin 0 the zero), rotated by the baseline (the PW
     * viewers' display mode, the Baseline step); across the width the PW measures take (160 px less
     * than the view's).
     */
    public void drawSpectrum(Canvas canvas, byte[] spectrum, int baseline) {
        int columns = spectrum.length / 128;
        int[] lines = new int[columns * 128];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = spectrum[i - i % 128 + (i % 128 < 64 ? 63 - i % 128 : 191 - i % 128)] & 0xFF;
        }
        PwViewer.shiftSpectrum(lines, lines.length, baseline);
        int[] pixels = new int[columns * 128];
        for (int c = 0; c < columns; c++) {
            for (int s = 0; s < 128; s++) {
                int v = lines[c * 128 + s];
                pixels[s * columns + c] = Color.rgb(v, v, v);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, columns, 128, Bitmap.Config.ARGB_8888);
        int top = (int) (getHeight() * 0.7f);
        canvas.drawBitmap(bitmap, null, new Rect(0, top, getWidth() - 160, getHeight()), null);
    }

    /** Whether the colour box's size is shown (live only). */
    public void setShowSize(boolean show) {
        showSize = show;
    }

    public void setFrozenState(boolean frozen) {
        liveState = frozen ? 0 : 1;
    }

    public void setTouching(boolean isTouching) {
        touching = isTouching;
    }

    /** Draws the colour box moved by a drag (lines, samples) until finishMove. */
    public void moveRegion(int dx, int dy, boolean preview) {
        regionDx = dx;
        regionDy = dy;
    }

    public void finishMove(boolean done) {
        regionDx = 0;
        regionDy = 0;
    }

    /** Pans the image by a step (lines, samples); absolute sets the pan instead. */
    public void moveImage(int dx, int dy, boolean absolute) {
        panX = absolute ? dx : panX + dx;
        panY = absolute ? dy : panY + dy;
    }

    public void setNeedleLine(Needle.Line line) {
        needleLine = line;
    }

    /** 1 live, 0 frozen, 2 reviewing. */
    public void setLive(int state) {
        liveState = state;
    }

    public void release() {
        source = null;
        setImageBitmap(null);
    }
}
