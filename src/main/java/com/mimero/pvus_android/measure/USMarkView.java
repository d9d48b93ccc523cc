package com.mimero.pvus_android.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.pvus_android.MyApplication;

import app.fetal.Annotation;
import app.fetal.Layout2;
import app.fetal.MarkGroup;
import app.fetal.TextAnnotation;

/**
 * The view the viewers draw their marks in: it draws its mark group and holds the viewer's editing
 * state (the mark being drawn, the selected one, the text being edited and a new text waiting to be
 * placed). It hands out the mark icons MyApplication loads at start: a plus, a circle, an asterisk and a cross for the four marks a group holds (kinds 0 to
 * 3), highlighted when selected, and the trace point for the points of a trace (kind 4), its
 * anchor area when selected.
 */
public class USMarkView extends View {
    public MarkGroup markGroup = new MarkGroup();
    /** A mark still taking its points. */
    public Layout2 drawingMark;
    public Layout2 selectedMark;
    /** The text whose edit box is open. */
    public TextAnnotation editingText;
    /** A new text waiting for the tap that places it. */
    public TextAnnotation pendingText;

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkGroup(MarkGroup group) {
        markGroup = group;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Annotation item : markGroup.items) {
            if (item instanceof Layout2) {
                // the PW measures' strip is a share of this view's size, not the canvas's (the
                // window's, when the window is drawn)
                ((Layout2) item).viewWidth = getWidth();
                ((Layout2) item).viewHeight = getHeight();
            }
            item.draw(canvas);
        }
    }

    public static Bitmap getMarkBitmap(int kind, boolean selected) {
        // Kinds past the five icons wrap round.
        switch (Math.abs(kind) % 5) {
            case 0:
                return selected ? MyApplication.getShiLiangBitmap() : MyApplication.getShiBitmap();
            case 1:
                return selected ? MyApplication.getQuanLiangBitmap() : MyApplication.getQuanBitmap();
            case 2:
                return selected ? MyApplication.getMiLiangBitmap() : MyApplication.getMiBitmap();
            case 3:
                return selected ? MyApplication.getChaLiangBitmap() : MyApplication.getChaBitmap();
            default:
                return selected ? MyApplication.getAnchorAreaBitmap() : MyApplication.getTraceBitmap();
        }
    }
}
