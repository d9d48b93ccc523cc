package com.mimero.pvus_android;

import android.content.Context;
import android.util.AttributeSet;

/** The playback panel's value picker: a PickerView that shares the panel's scroll view. */
public class PlayPickerView extends PickerView {
    public PlayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The cine bar: progress of an export in percent, cleared with 0. */
    public void setProgress(int percent) {
        setText(percent > 0 ? percent + "%" : "");
    }

    /** The frame shown of the frames buffered, as "position/total". */
    public void setPosition(int position, int total) {
        setText(position + "/" + total);
    }
}
