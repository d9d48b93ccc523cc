package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** The viewers' arrow-pad button: an image button dimmed while disabled. */
public class USImageButton extends ImageButton {

    public USImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
