/*
 * A Button that drops to 40% opacity while disabled and returns to full opacity when enabled, so
 * its state shows.
 */
package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The panels' text button, dimmed while disabled. */
public class USButton extends Button {

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
