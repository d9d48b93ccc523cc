/*
 * Shows an image through one shared Matrix that fitting, panning and zooming all change in place.
 * initMatrix switches the view to matrix scaling and creates the pinch detector. Until it is
 * called, touches go to the stock ImageView. Each change is applied with setImageMatrix, and
 * setting a new bitmap replaces the whole matrix, so earlier zoom and pan are lost.
 */
package com.mimero.pvus_android.matrix_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose picture can be moved with one finger and zoomed with two (initMatrix turns
 * this on). A new bitmap is shown whole, centred.
 */
public class MatrixView extends ImageView {

    /**
     * ImageView applies this matrix only under ScaleType.MATRIX, which initMatrix sets.
     */
    public Matrix matrix = new Matrix();
    /**
     * Null until initMatrix runs; onTouchEvent checks it to decide whether to handle gestures
     * itself.
     */
    public ScaleGestureDetector scaleDetector;
    /**
     * The last finger position; each one-finger move pans by the distance from it.
     */
    public float lastX;
    public float lastY;

    public MatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initMatrix() {
        setScaleType(ScaleType.MATRIX);
        // Resetting to identity shows the image at its own size, from the view's top-left corner.
        matrix.reset();
        setImageMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers still. The
                // factors multiply across events; for example, 1.05 twice gives about 1.10.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Fitting needs the view's size, so before layout the bitmap is shown under the current
        // matrix.
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            // CENTER scales evenly to fit, then centres. For example, an 800x600 bitmap in a
            // 400x400 view is scaled by 0.5 to 400x300 and moved down 50.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) {
            return super.onTouchEvent(event);
        }
        // The detector sees every event first, so during a pinch isInProgress blocks the
        // one-finger pan below.
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            // Adds only the movement since the last event, so pans build up from wherever the
            // image already sits.
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // The finger left on the screen moves the picture on from where it is now.
            int index = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(index);
            lastY = event.getY(index);
        }
        // Once gestures are on, the stock handling is skipped, so click listeners on this view do
        // not fire.
        return true;
    }
}
