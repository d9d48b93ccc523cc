package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** One mode page of the main screen's mode switcher (B, colour or PW): an image that takes clicks. */
public class Image3DView extends ImageView {
    public Image3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
