/*
 * Text label annotation placed in a rectangle: it wraps its text to the rectangle's width and
 * draws it at the rectangle's corner. A successful hitTest marks it selected, and nothing is drawn
 * while it stays selected; reset clears the flag.
 */
package app.fetal;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.mimero.pvus_android.MyApplication;

public class TextAnnotation extends Annotation {
    public Layout2.MarkRect bounds;
    public boolean selected;
    public String text;
    /**
     * The default size is 14 scaled by MyApplication.getSpUnitPx().
     */
    public float textSize = 14 * MyApplication.getSpUnitPx();

    public TextAnnotation() {
        bounds = null;
        selected = false;
    }

    @Override
    public void reset() {
        selected = false;
    }

    @Override
    public void draw(Canvas canvas) {

        if (bounds == null)
            return;

        if (selected)
            return;

        String s = "ANNOTATE";
        // Null or empty text falls back to a fixed placeholder.
        if (text != null && text.length() > 0)
            s = text;

        TextPaint textPaint = new TextPaint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);

        // Lines wrap to the bounds width; the layout draws from its own origin, so the canvas is
        // translated to the bounds corner and restored afterwards so later drawing is not shifted.
        StaticLayout layout = new StaticLayout(s, textPaint, (int) bounds.width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        layout.draw(canvas);
        canvas.restore();
    }

    public void setBounds(Layout2.MarkRect bounds) {
        this.bounds = bounds;
    }

    public Layout2.MarkRect getBounds() {
        return bounds;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean isComplete() {
        // Complete once bounds are set, whether or not any text is.
        return bounds != null;
    }

    public void select() {
        selected = true;
    }

    @Override
    public Annotation hitTest(PointF pos) {
        if (bounds != null && pos != null && bounds.contains(pos.x, pos.y)) {
            selected = true;
            return this;
        }

        return null;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getType() {
        return Annotation.TYPE_TEXT;
    }
}
