package com.mimero.pvus_android.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.mimero.pvus_android.MyApplication;

/**
 * The view the viewers draw their marks in. So far it hands out the mark icons MyApplication loads
 * at start: a plus, a circle, an asterisk and a cross for the four marks a group holds (kinds 0 to
 * 3), highlighted when selected, and the trace point for the points of a trace (kind 4), its
 * anchor area when selected.
 */
public class USMarkView extends View {

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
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
